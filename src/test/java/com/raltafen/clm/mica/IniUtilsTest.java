/*
 * Checks IniUtils parsing and writing: load reads a stream or a path, get looks a value up by
 * section and key, and save followed by a fresh load shows what survives.
 */
package com.raltafen.clm.mica;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

public class IniUtilsTest {

    @Test
    public void loadEtGet() throws Exception {
        // Covers a comment line, spaces around '=', a commented-out key, an empty value and a
        // blank line; the asserts show an empty value reads back as null.
        String ini = "; commentaire\r\n[CONFIG]\r\nNbCanaux = 2\r\n;NbPAD=9\r\nVide=\r\n\r\n[CANAL1]\r\nNbPAD=1\r\n";
        IniUtils prefs = new IniUtils();
        prefs.load(new ByteArrayInputStream(ini.getBytes(StandardCharsets.UTF_8)));

        assertEquals("2", prefs.get("CONFIG", "NbCanaux"));
        assertEquals("1", prefs.get("CANAL1", "NbPAD"));
        assertNull(prefs.get("CONFIG", "NbPAD"));
        assertNull(prefs.get("CONFIG", "Vide"));
        assertNull(prefs.get("CANAL2", "NbPAD"));
    }

    @Test
    public void saveRelu() throws Exception {
        IniUtils prefs = new IniUtils();
        prefs.addSection("CANAL1");
        prefs.set("CANAL1", "NbPAD", "1");
        // The second set replaces the first, so 2 is read back.
        prefs.set("CANAL1", "NbPAD", "2");
        // CANAL2 was never added with addSection and is absent after the reload.
        prefs.set("CANAL2", "NbPAD", "3");
        File fichier = new File("target/saveRelu.ini");
        prefs.save(fichier.getPath());

        IniUtils relu = new IniUtils();
        relu.load(fichier.getPath());
        assertEquals("2", relu.get("CANAL1", "NbPAD"));
        assertNull(relu.get("CANAL2", "NbPAD"));
    }
}
