/*
 * Loads the MICA native library from target/libmica.so, prints its version, the card serial and
 * the card type, then checks that the card still has that serial before signing. Any MicaException
 * ends the run with its code, its message and exit status 1.
 */
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

import com.raltafen.clm.mica.MICA;
import com.raltafen.clm.mica.MicaException;
import com.raltafen.clm.mica.MicaResponse;

/**
 * Exemple : ouvre MICA, lit la carte Vitale du lecteur PC/SC et signe le texte donné en argument.
 */
public class Exemple {

    public static void main(String[] args) {
        try {
            MICA mica = new MICA(new File("target/libmica.so").getAbsolutePath());
            System.out.println("Version MICA : " + mica.lireVersion().trim());
            String numSerie = mica.lireNumSerieVitale();
            System.out.println("Numéro de série : " + numSerie);
            System.out.println("Type de carte : " + mica.getTypeCarte());
            mica.testPresenceCarte(numSerie);
            // Arguments are joined with single spaces and encoded as UTF-8, so with no arguments
            // an empty array is signed.
            MicaResponse reponse = mica.signeAssertion(String.join(" ", args).getBytes(StandardCharsets.UTF_8));
            System.out.println("Signature : " + HexFormat.of().formatHex(reponse.getSignature()));
        } catch (MicaException e) {
            System.err.println("Erreur MICA " + e.getCode() + " : " + e.getMessage());
            System.exit(1);
        }
    }
}
