/*
 * Reads galss.ini once, when the object is built, into three 15 by 15 tables of resource names
 * indexed by channel and reader number. The constructor calls readGalss, which loads the file
 * through IniUtils from a path chosen by MICA.getOSType. It walks the nested CANAL, PAD and LAD
 * sections and files each NomLAD under the table chosen by its LAD type (0, 1 or 2). Any exception
 * during reading, such as a missing file or key, leaves present false. MICA then asks isPresent
 * and the getters, indexed [canal][lecteur], to choose a reader resource.
 */
package com.raltafen.clm.mica;

import java.io.File;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Lecture de la configuration Galss (galss.ini) : ressources lecteur, PS et
 * lecteur 2 par canal et par lecteur.
 *
 */
public class Galss {

    private static final Logger LOGGER = LogManager.getLogger(Galss.class.getName());

    /**
     * Only indices 1 to 14 can be filled, because the parsing loops start at 1; entries never set
     * stay "" here and in ressourcePS, but stay null in ressourceLecteur2.
     */
    private String[][] ressourceLecteur = new String[15][15];
    private String[][] ressourceLecteur2 = new String[15][15];
    private String[][] ressourcePS = new String[15][15];

    /**
     * Stays false when reading throws, even if some entries were already filled before the
     * failure.
     */
    private boolean present = false;

    public Galss() {
        present = readGalss();
    }

    private boolean readGalss() {
        int i;
        int j;
        try {
            IniUtils prefs = new IniUtils();
            prefs.load(getIniFilePath());

            // Filling with "" lets the debug loop below call equals on every entry of these two
            // tables without meeting null.
            for (int k = 0; k < 15; ++k) {
                for (int m = 0; m < 15; ++m) {
                    ressourceLecteur[k][m] = "";
                    ressourcePS[k][m] = "";
                }
            }

            // A missing key makes prefs.get return null, so parseInt throws and the method returns
            // false; a count above 14 overflows the arrays and is caught the same way.
            int nbCanaux = Integer.parseInt(prefs.get("CONFIG", "NbCanaux"));
            for (i = 1; i <= nbCanaux; ++i) {
                int nbPad = Integer.parseInt(prefs.get("CANAL" + i, "NbPAD"));
                for (j = 1; j <= nbPad; ++j) {
                    // For NbCanaux=2 and CANAL1 NbPAD=1, this reads key NbLAD from section
                    // "CANAL1.PAD1".
                    int nbLad = Integer.parseInt(prefs.get("CANAL" + i + ".PAD" + j, "NbLAD"));
                    // When several LADs under one PAD share a type, the last one read overwrites
                    // the earlier ones.
                    for (int k = 1; k <= nbLad; ++k) {
                        int typeLad = Integer.parseInt(prefs.get("CANAL" + i + ".PAD" + j + ".LAD" + k, "LAD"));
                        String nomLad = prefs.get("CANAL" + i + ".PAD" + j + ".LAD" + k, "NomLAD");

                        if (typeLad == 0) {
                            ressourceLecteur[i][j] = nomLad;
                        } else if (typeLad == 1) {
                            ressourcePS[i][j] = nomLad;
                        } else if (typeLad == 2) {
                            ressourceLecteur2[i][j] = nomLad;
                        }
                    }
                }
            }

            // Only slots with a type-0 reader resource are logged.
            for (i = 0; i < 15; ++i) {
                for (j = 0; j < 15; ++j) {
                    if (!ressourceLecteur[i][j].equals("")) {
                        LOGGER.debug("Canal n°{} Lecteur n°{} - ressource Lecteur : {} - PS : {} - ressource Lecteur 2 : {}", i, j,
                                ressourceLecteur[i][j], ressourcePS[i][j], ressourceLecteur2[i][j]);
                    }
                }
            }

            return true;
        } catch (Exception ex) {
            // fichier Galss.ini non accessible -> pas de log nécessaire
            return false;
        }
    }

    private String getIniFilePath() {
        switch (MICA.getOSType()) {
            case 1:
                // On Windows, the file under the user's home WINDOWS folder is preferred, and
                // WINDIR is used only when that file does not exist.
                String path = System.getProperty("user.home") + "\\WINDOWS\\galss.ini";
                if (!new File(path).exists()) {
                    path = System.getenv("WINDIR") + "\\galss.ini";
                }
                return path;
            case 2:
                return "/Library/Preferences/galss.ini";
            case 3:
            default:
                return "/usr/local/galss/galss.ini";
        }
    }

    public String getRessourceLecteur(int canal, int lecteur) {
        LOGGER.debug("Ressource vitale : canal={}, lecteur={}", canal, lecteur);
        // No bounds check: a canal or lecteur outside 0 to 14 throws
        // ArrayIndexOutOfBoundsException.
        return ressourceLecteur[canal][lecteur];
    }

    public String getRessourceLecteur2(int canal, int lecteur) {
        LOGGER.debug("Ressource vitale2 : canal={}, lecteur={}", canal, lecteur);
        return ressourceLecteur2[canal][lecteur];
    }

    public String getRessourcePS(int canal, int lecteur) {
        LOGGER.debug("Ressource PS : canal={}, lecteur={}", canal, lecteur);
        return ressourcePS[canal][lecteur];
    }

    public boolean isPresent() {
        return present;
    }
}
