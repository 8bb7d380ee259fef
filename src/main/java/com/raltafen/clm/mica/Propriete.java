/*
 * Holds one ini property as an unchangeable name and value pair, which Section files in its map
 * under getNom.
 */
package com.raltafen.clm.mica;

/**
 * Propriété d'une section de fichier ini : nom=valeur.
 */
public class Propriete {

    private final String nom;
    private final String valeur;

    public Propriete(String nom, String valeur) {
        this.nom = nom;
        this.valeur = valeur;
    }

    public String getNom() {
        return nom;
    }

    public String getValeur() {
        return valeur;
    }
}
