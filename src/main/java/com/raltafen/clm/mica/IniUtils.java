/*
 * Parses and writes simple INI text, keeping each section by name in a map and its entries as
 * Propriete objects keyed by name. load reads lines into sections, get and set look up or add
 * entries, and save writes every section back with CRLF line ends. Galss only loads and reads
 * values.
 */
package com.raltafen.clm.mica;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class IniUtils {

    /**
     * A HashMap, so save writes sections in hash order rather than file order, and a repeated
     * header replaces the earlier section.
     */
    private Map<String, Section> fichierIni = new HashMap<String, Section>();

    public void load(InputStream is) throws Exception {
        InputStreamReader isr = new InputStreamReader(is);
        BufferedReader br = new BufferedReader(isr);
        String line;
        String[] parts;
        Section section = null;
        while ((line = br.readLine()) != null) {
            // Empty lines and lines whose first character is ';' are skipped; a ';' after leading
            // spaces is not treated as a comment.
            if (line.length() > 0 && !line.substring(0, 1).equals(";")) { // si ce n'est pas un commentaire
                if (line.substring(0, 1).equals("[")) { // on a un bloc :
                    // "[CANAL1]" becomes "CANAL1]" and then ["CANAL1"]; "[]" splits to no parts,
                    // so the previous section stays current.
                    parts = line.substring(1).split("]");
                    if (parts.length > 0) {
                        section = new Section(parts[0]);
                        fichierIni.put(parts[0], section);
                    }
                } else if (section != null) {
                    // Only the text between the first and second '=' is kept: "a=b=c" stores "b",
                    // and "key=" has one part and is skipped.
                    parts = line.split("=");
                    if (parts.length > 1) {
                        section.addPropriete(new Propriete(parts[0].trim(), parts[1].trim()));
                    }
                }
            }
        }

        // Closing the BufferedReader also closes the wrapped reader and stream.
        br.close();
        isr.close();
    }

    public void load(String iniFilePath) throws Exception {
        // A missing file throws FileNotFoundException here; Galss relies on that to report the
        // file as absent.
        load(new FileInputStream(iniFilePath));
    }

    public void save(String iniFilePath) throws Exception {
        OutputStream os = new FileOutputStream(iniFilePath);
        OutputStreamWriter osw = new OutputStreamWriter(os);
        BufferedWriter bw = new BufferedWriter(osw);
        Section section;
        Iterator<Section> i = fichierIni.values().iterator();
        while (i.hasNext()) {
            section = i.next();
            bw.write("[" + section.getNom() + "]\r\n");
            bw.flush();
            for (Propriete propriete : section.getProprietes().values()) {
                bw.write(propriete.getNom() + "=" + propriete.getValeur() + "\r\n");
                bw.flush();
            }
            // Puts a blank line between sections but not after the last one.
            if (i.hasNext()) {
                bw.write("\r\n");
                bw.flush();
            }
        }
        bw.close();
        osw.close();
        os.close();
    }

    /**
     * Replaces any existing section of that name, dropping its entries.
     */
    public void addSection(String name) {
        Section section = new Section(name);
        fichierIni.put(name, section);
    }

    public void set(String section, String name, String value) {
        Section s = fichierIni.get(section);
        // Setting into an unknown section does nothing, so addSection must come first.
        if (s != null) {
            s.addPropriete(new Propriete(name, value));
        }
    }

    public String get(String section, String name) {
        Section s = fichierIni.get(section);
        if (s != null) {
            Propriete p = s.getProprietes().get(name);
            if (p != null) {
                return p.getValeur();
            }
        }
        // Null when the section or key is missing; callers that parse numbers then get an
        // exception.
        return null;
    }

}
