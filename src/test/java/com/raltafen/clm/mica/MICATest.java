/*
 * Runs each MICA card job against reader files in the MICA_LECTEURS folder. Each test writes a
 * file named after a reader (PCSC or a Galss reader name) with a card's type, nature, serial,
 * maker, key and state. It then checks what MICA returns, or the code and label of the
 * MicaException it throws. A version file sets the library version. Reflection reads the private
 * semaphore to check permits after interrupted calls, and micaGalss swaps system properties so
 * MICA builds its reader routes from the GALSS ini.
 */
package com.raltafen.clm.mica;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Semaphore;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The card jobs through MICA, on the stand-in target/libmica.so, whose reader files are written in
 * the folder that MICA_LECTEURS names (under target/).
 */
public class MICATest {

    /**
     * Two serials that share their first eight digits and differ after them; testPresenceCarte
     * tells them apart.
     */
    private static final String SERIE = "19780542123456789123";
    private static final String AUTRE_SERIE = "19780542999999999999";
    /** Serial numbers are read padded to 21 digits. */
    private static final String SERIE_LUE = "0" + SERIE;
    /**
     * Key written into every card file; signature below XORs data with its characters, and a V2
     * response returns it as getCleMere.
     */
    private static final String CLE = "C9E4A1F07B3D";

    /**
     * One canal with two PADs: PAD1 has LECTEUR1 at LAD 0 and LECTEUR1B at LAD 2, PAD2 has
     * LECTEUR2 at LAD 0; each NomLAD is also the name of the reader file that carte writes.
     */
    private static final String GALSS = "[CONFIG]\nNbCanaux=1\n[CANAL1]\nNbPAD=2\n[CANAL1.PAD1]\nNbLAD=2\n"
            + "[CANAL1.PAD1.LAD1]\nLAD=0\nNomLAD=LECTEUR1\n[CANAL1.PAD1.LAD2]\nLAD=2\nNomLAD=LECTEUR1B\n"
            + "[CANAL1.PAD2]\nNbLAD=1\n[CANAL1.PAD2.LAD1]\nLAD=0\nNomLAD=LECTEUR2\n";

    /**
     * With MICA_LECTEURS unset, Paths.get receives null and throws, so every test fails when its
     * instance is built.
     */
    private final Path dossier = Paths.get(System.getenv("MICA_LECTEURS"));

    @BeforeEach
    public void viderLecteurs() throws Exception {
        // Deletes every file a previous test left, so a test sees only the cards it writes, then
        // resets the version; one level is enough because the Galss ini is a single file whose
        // backslashes are part of its name.
        Files.createDirectories(dossier);
        for (File fichier : dossier.toFile().listFiles()) {
            Files.delete(fichier.toPath());
        }
        version("04.20.01");
    }

    private void version(String version) throws Exception {
        Files.writeString(dossier.resolve("version"), version);
    }

    private void carte(String ressource, String type, String serie, String etat) throws Exception {
        // One key=value line per card field; etat 0 reads normally, while etat 4 makes the read
        // fail with MICA_ERREUR_TECHNIQUE, as testPresenceCarte shows.
        Files.writeString(dossier.resolve(ressource),
                "type=" + type + "\nnature=V\nserie=" + serie + "\nfabricant=4242\ncle=" + CLE + "\netat=" + etat + "\n");
    }

    /** Permits left in MICA's semaphore. */
    private static int permis(MICA mica) throws Exception {
        // available is private, so it is read by reflection; renaming that field breaks the
        // interrupt checks.
        Field available = MICA.class.getDeclaredField("available");
        available.setAccessible(true);
        return ((Semaphore) available.get(mica)).availablePermits();
    }

    private MICA mica() throws Exception {
        return new MICA(new File("target/libmica.so").getAbsolutePath());
    }

    /** A MICA that reads galss.ini through Galss's Windows path, user.home + "\WINDOWS\galss.ini". */
    private MICA micaGalss() throws Exception {
        mica(); // JNA reads os.name when it first loads
        // On Linux the backslashes are ordinary filename characters, so user.home dossier/galss
        // plus \WINDOWS\galss.ini names exactly this file.
        Files.writeString(dossier.resolve("galss\\WINDOWS\\galss.ini"), GALSS);
        String osName = System.getProperty("os.name");
        String userHome = System.getProperty("user.home");
        System.setProperty("os.name", "Windows 10");
        System.setProperty("user.home", dossier.resolve("galss").toString());
        try {
            return mica();
        } finally {
            System.setProperty("os.name", osName);
            System.setProperty("user.home", userHome);
        }
    }

    @Test
    public void lireVersion() throws Exception {
        // new MICA() finds the functions in the process, where surefire's LD_PRELOAD puts the stand-in.
        assertEquals("04.20.01", new MICA().lireVersion());

        // Without a version file the version read fails and the message is the MICA_002 label.
        Files.delete(dossier.resolve("version"));
        MicaException e = assertThrows(MicaException.class, () -> mica().lireVersion());
        assertEquals(MicaException.getErrorLabel(MicaException.CODE.MICA_002), e.getMessage());

        // An interrupted wait takes no permit and gives none back.
        MICA mica = mica();
        // The interrupt flag is set before the call, so the wait inside lireVersion is interrupted
        // and reported as MICA_ERREUR_TECHNIQUE.
        Thread.currentThread().interrupt();
        assertEquals(MicaException.MICA_ERREUR_TECHNIQUE, assertThrows(MicaException.class, mica::lireVersion).getCode());
        assertEquals(1, permis(mica));
    }

    @Test
    public void lireNumSerieVitale() throws Exception {
        carte("PCSC", "3", SERIE, "0");
        assertEquals(SERIE_LUE, mica().lireNumSerieVitale());

        // With no PCSC file there is no card: code MICA_ABSENTE with the MICA_003 label.
        Files.delete(dossier.resolve("PCSC"));
        MicaException e = assertThrows(MicaException.class, () -> mica().lireNumSerieVitale());
        assertEquals(MicaException.MICA_ABSENTE, e.getCode());
        assertEquals(MicaException.getErrorLabel(MicaException.CODE.MICA_003), e.getMessage());

        MICA mica = mica();
        Thread.currentThread().interrupt();
        assertEquals(MicaException.MICA_ERREUR_TECHNIQUE, assertThrows(MicaException.class, mica::lireNumSerieVitale).getCode());
        assertEquals(1, permis(mica));
    }

    @Test
    public void testPresenceCarte() throws Exception {
        MICA mica = mica();
        // A blank serial passes without a throw even though no card file exists yet.
        mica.testPresenceCarte(" ");

        carte("PCSC", "3", SERIE, "0");
        mica.testPresenceCarte(SERIE);
        MicaException autre = assertThrows(MicaException.class, () -> mica.testPresenceCarte(AUTRE_SERIE));
        assertEquals(MicaException.MICA_DIFFERENTE, autre.getCode());
        // The message masks the card's 21-digit serial and keeps only its last three digits.
        assertEquals(MicaException.getErrorLabel(MicaException.CODE.MICA_004, "XXXXXXXXXXXXXXXXXX123"), autre.getMessage());

        // State 4 turns the same serial into a read failure, reported as MICA_ERREUR_TECHNIQUE and
        // not as a mismatch.
        carte("PCSC", "3", SERIE, "4");
        MicaException lecture = assertThrows(MicaException.class, () -> mica.testPresenceCarte(SERIE));
        assertEquals(MicaException.MICA_ERREUR_TECHNIQUE, lecture.getCode());
    }

    @Test
    public void getTypeCarte() throws Exception {
        MICA mica = mica();
        // Index 0 is unused, so types[n] is the name for card type n: 1 V1IGEA, 2 V1SCOT, 3 V2.
        String[] types = { null, "V1IGEA", "V1SCOT", "V2" };
        for (int type = 1; type <= 3; type++) {
            carte("PCSC", Integer.toString(type), SERIE, "0");
            assertEquals(types[type], mica.getTypeCarte());
        }
        // A type outside 1 to 3 throws.
        carte("PCSC", "7", SERIE, "0");
        assertThrows(MicaException.class, () -> mica.getTypeCarte());
    }

    private static byte[] signature(byte[] donnees) {
        byte[] signature = new byte[donnees.length];
        for (int i = 0; i < donnees.length; i++) {
            // Byte i is XORed with CLE character i mod 12, so byte 12 reuses character 0; this
            // gives the expected signature for any data.
            signature[i] = (byte) (donnees[i] ^ CLE.charAt(i % CLE.length()));
        }
        return signature;
    }

    @Test
    public void signeAssertion() throws Exception {
        byte[] donnees = "assertion à signer".getBytes(StandardCharsets.UTF_8);

        carte("PCSC", "3", SERIE, "0");
        // The data is cloned because before version 04 the signature is written over the input,
        // and donnees must stay intact to build the expected signature.
        MicaResponse v2 = mica().signeAssertion(donnees.clone());
        assertArrayEquals(signature(donnees), v2.getSignature());
        assertEquals("V2", v2.getTypeVitale());
        assertEquals("V", v2.getNature());
        // The logical serial is the last 12 digits of SERIE; a V2 card gives its key but no maker
        // number.
        assertEquals("123456789123", v2.getNumSerieLogique());
        assertEquals(CLE, v2.getCleMere());
        assertNull(v2.getNumFabricant());

        // Before version 04 the signature comes back in place of the data.
        version("03.10.00");
        carte("PCSC", "2", SERIE, "0");
        MicaResponse scot = mica().signeAssertion(donnees.clone());
        assertArrayEquals(signature(donnees), scot.getSignature());
        assertEquals("V1SCOT", scot.getTypeVitale());
        // A V1SCOT card gives the maker number and no key, the reverse of V2.
        assertEquals("4242", scot.getNumFabricant());
        assertNull(scot.getCleMere());
    }

    @Test
    public void routesGalss() throws Exception {
        MICA mica = micaGalss();
        carte("LECTEUR2", "3", AUTRE_SERIE, "0");
        // Canal 1, lecteur 2 routes to PAD2, whose only LAD is LECTEUR2.
        mica.testPresenceCarte(AUTRE_SERIE, 1, 2);

        // Canal 1 lecteur 1 has no card: the jobs fall back to PC/SC.
        carte("PCSC", "3", SERIE, "0");
        assertEquals(SERIE_LUE, mica.lireNumSerieVitale());
        assertArrayEquals(signature(new byte[] { 1, 2 }), mica.signeAssertion(new byte[] { 1, 2 }).getSignature());
        mica.testPresenceCarte(SERIE);

        // A read error on the Galss reader tries the LAD 2 reader of canal 1 lecteur 1 before PC/SC.
        carte("LECTEUR1", "3", SERIE, "4");
        carte("LECTEUR1B", "3", AUTRE_SERIE, "0");
        // LECTEUR1 fails with state 4, so the card in LECTEUR1B, LAD 2 of PAD1, answers and
        // AUTRE_SERIE matches.
        mica.testPresenceCarte(AUTRE_SERIE);

        carte("LECTEUR1", "3", AUTRE_SERIE, "0");
        // Once LECTEUR1 reads, the Galss reader is used ahead of PCSC, which holds SERIE;
        // setMode(PCSC) then skips Galss.
        assertEquals("0" + AUTRE_SERIE, mica.lireNumSerieVitale());
        mica.setMode(MICA.Mode.PCSC);
        assertEquals(SERIE_LUE, mica.lireNumSerieVitale());
    }
}
