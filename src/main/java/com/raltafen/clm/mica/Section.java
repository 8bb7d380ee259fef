package com.raltafen.clm.mica;

import java.util.HashMap;
import java.util.Map;

/**
 * Section d'un fichier ini : son nom et ses propriétés, par nom de propriété.
 */
public class Section {

    private final String nom;
    /**
     * Keyed by property name, with no order kept between properties.
     */
    private final Map<String, Propriete> proprietes = new HashMap<String, Propriete>();

    public Section(String nom) {
        this.nom = nom;
    }

    public String getNom() {
        return nom;
    }

    /**
     * The live map, not a copy: edits made through it change this section.
     */
    public Map<String, Propriete> getProprietes() {
        return proprietes;
    }

    /**
     * A property with the same name replaces the earlier one.
     */
    public void addPropriete(Propriete propriete) {
        proprietes.put(propriete.getNom(), propriete);
    }
}
