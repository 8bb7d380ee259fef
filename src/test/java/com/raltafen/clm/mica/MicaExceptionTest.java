/*
 * Checks that getErrorLabel puts its argument at the end of the MICA_006 label, after some label
 * text of its own.
 */
package com.raltafen.clm.mica;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

public class MicaExceptionTest {

    @Test
    public void getErrorLabelFormateSonArgument() {
        String label = MicaException.getErrorLabel(MicaException.CODE.MICA_006, "détail");
        assertTrue(label.endsWith("détail"), label);
        assertTrue(label.length() > "détail".length(), label);
    }
}
