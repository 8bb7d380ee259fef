package com.raltafen.clm.mica;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * typedef struct
 * 
 * { unsigned short type_carte; unsigned char nature_carte; unsigned char
 * atr_carte[33]; unsigned short lg_atr_carte; unsigned char
 * numero_de_serie[21]; //[Cle(7 car) Annee Mac NumOrdre] unsigned short
 * numeroFabriquant; // v1 scot unsigned char CleMere[256]; // v2 }
 * SIgnSignatVitale;
 * 
 */

public class InfosCarte extends Structure {

    /**
     * JNA lays these fields out in the order from getFieldOrder, which has to follow the native
     * struct field by field, or every later field reads the wrong bytes.
     */
    public short type_carte;
    public byte nature_carte;
    /**
     * Array lengths set the native struct size; changing one shifts all the fields after it.
     */
    public byte atr_carte[] = new byte[33];
    public short longueurAtr;
    public byte numero_de_serie[] = new byte[21];
    public short numero_Fabricant;
    public byte cleMere[] = new byte[256];

    @Override
    protected List<String> getFieldOrder() {
        return Arrays.asList("type_carte", "nature_carte", "atr_carte", "longueurAtr", "numero_de_serie", "numero_Fabricant", "cleMere");
    }
}
