package com.raltafen.clm.mica;

import com.sun.jna.Library;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.ByteByReference;
import com.sun.jna.ptr.IntByReference;

/**
 * Interface native vers la librairie MICA
 * 
 *
 */
public interface MICAInterface extends Library {

    /* Ouverture de la session avec le serveur Mica. */
    short MICA_Init(Pointer callback);

    /**
     * The caller provides an 8-byte buffer that the library fills.
     */
    short MICA_LireVersion(final byte[] version);

    /**
     * The serial number buffer must hold 21 bytes; a null resource name selects PC/SC.
     */
    short MICA_ControlePresenceCarteVitale(String ressourceVitale, byte[] numeroSerie, ByteByReference etatCarte);

    /* Fermeture de la session avec le serveur Mica. */
    short MICA_Terminer();

    /**
     * The two overloads map onto the same native function; which one to call depends on the
     * library version, checked in getInfoCarte.
     */
    short MICA_SignatureVitale(String ressourceVitale, Integer typeSignature, Integer lgdonnee, byte[] donnee, InfosCarte infosCarte);

    short MICA_SignatureVitale(String ressourceVitale, Integer typeSignature, Integer lgdonnee, byte[] donnee, IntByReference longueurResult, byte[] resultat,
            InfosCarte infosCarte);
}
