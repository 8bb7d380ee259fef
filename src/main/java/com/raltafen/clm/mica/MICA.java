/*
 * Wraps the native MICA library, loaded through JNA, to read a Vitale card's serial number and
 * type and to sign data with it. Each card operation first builds a VitaleContext whose resource
 * name is the caller's, one looked up in Galss, or null when neither applies or mode is PCSC.
 * Under the one-permit fair semaphore it then opens a session with MICA_Init, makes the native
 * call, and in a finally closes with MICA_Terminer before releasing the permit. Serial reading,
 * presence tests and signing retry with a null resource when a Galss-based attempt fails and mode
 * is not PCSC.
 */
package com.raltafen.clm.mica;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

import java.io.File;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.concurrent.Semaphore;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MICA {

    /**
     * getMicaPath checks this path first, then the local one below.
     */
    private static final String MICA_MAC_PATH = "/usr/lib/libmica.dylib";
    private static final String MICA_MAC_LOCAL_PATH = "/usr/local/lib/libmica.dylib";
    /**
     * Appended to the Program Files directory taken from the environment.
     */
    private static final String MICA_WIN32_PATH = "/santesocial/mica/mica.dll";
    private static final String MICA_WIN64_PATH = "/santesocial/mica/mica64.dll";
    private static final String PROGRAM_FILES_32 = "ProgramFiles(X86)";
    private static final String PROGRAM_FILES_64 = "ProgramFiles";

    private static final Logger LOGGER = LogManager.getLogger(MICA.class);

    private MICAInterface cInterface;
    private final Galss galss;

    /**
     * Semaphore to prevent from using mica in parallel
     */
    private final Semaphore available = new Semaphore(1, true);

    public enum Mode {
        AUTO, PCSC
    }

    /**
     * AUTO allows Galss lookups and the null-resource retries; PCSC disables both.
     */
    private Mode mode = Mode.AUTO;

    /**
     * constructor
     *
     * @throws MicaException
     */
    public MICA() throws MicaException {
        // The library path depends on the OS; on Windows and macOS it is resolved before the
        // one-argument constructor runs.
        this(getMicaPath());
        // With debug logging on, lireVersion opens and closes a full native session during
        // construction.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Type OS : {}, is 64 bits ? {}", MICA.getOSType(), MICA.is64Bits());
            LOGGER.debug("Mica is installed : {}, path {}", MICA.isMicaInstalled(), MICA.getMicaPath());
            LOGGER.debug("version : {}", lireVersion());
        }
    }

    /**
     * constructor
     *
     * @throws MicaException
     */
    public MICA(String path) throws MicaException {
        try {
            // Galss is read first; its own failures only leave isPresent false and do not abort
            // construction.
            galss = new Galss();
            cInterface = Native.load(path, MICAInterface.class);

        } catch (Exception e) {
            // Exceptions from reading Galss or loading the library are rethrown as MICA_INIT
            // errors.
            throw new MicaException(MicaException.MICA_INIT, e.getMessage(), e);
        }
    }

    /**
     * force reading vitale card directly via pcsc (skip galss)
     *
     * @param mode PCSC if forced
     */
    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public Mode getMode() {
        return mode;
    }

    /**
     * @return true if mica is installed in the system
     */
    public static boolean isMicaInstalled() {
        try {
            // On macOS a missing library makes getMicaPath throw; on other non-Windows systems it
            // returns null and new File(null) throws NullPointerException. Both end in false here.
            return new File(getMicaPath()).exists();
        } catch (Exception e) {
            return false;
        }
    }

    public String lireVersion() throws MicaException {
        try {
            // acquire sits outside the inner try, so an interrupted wait never reaches the finally
            // and never releases a permit it did not get.
            available.acquire();
            try {
                ouvertureSession();
                return lireVersionInternal();
            } finally {
                fermetureSession();
                available.release();
            }
        } catch (InterruptedException e) {
            throw new MicaException(MicaException.MICA_ERREUR_TECHNIQUE, MicaException.getErrorLabel(MicaException.CODE.MICA_006, e.getMessage()), e);
        }
    }

    private String lireVersionInternal() throws MicaException {
        // Eight bytes for the native version text; the String uses the default charset and keeps
        // any zero bytes, and getInfoCarte checks it for a "04" prefix.
        byte[] version = new byte[8];
        short resultMica = cInterface.MICA_LireVersion(version);
        if (resultMica != 0) {
            LOGGER.warn(String.format("MICA_LireVersion: 0x%04X", resultMica));
            throw new MicaException(MicaException.MICA_INIT, MicaException.getErrorLabel(MicaException.CODE.MICA_002));
        }
        String versionStr = new String(version);
        LOGGER.debug("MICA version = {}", versionStr);
        return versionStr;
    }

    /**
     * control car presence if number
     *
     * @param numeroSerie numéro de serie de la vitale utilisée
     */
    public synchronized void testPresenceCarte(String numeroSerie) throws MicaException {
        // The no-resource overload lets getVitaleContext pick the Galss entry for channel 1,
        // reader 1, or null in PCSC mode.
        testPresenceCarteInternal(numeroSerie, null, null, null);
    }

    /**
     * control car presence if number
     *
     * @param numeroSerie numéro de serie de la vitale utilisée
     */
    public synchronized void testPresenceCarte(String numeroSerie, Integer canal, Integer lecteur) throws MicaException {
        testPresenceCarteInternal(numeroSerie, null, canal, lecteur);
    }

    /**
     * control car presence if number
     *
     * @param numeroSerie numéro de serie de la vitale utilisée
     */
    public synchronized void testPresenceCarte(String numeroSerie, String resource) throws MicaException {
        testPresenceCarteInternal(numeroSerie, resource, null, null);
    }

    public String lireNumSerieVitale() throws MicaException {
        return lireNumSerieVitale(null);
    }

    public synchronized String lireNumSerieVitale(String resource) throws MicaException {
        // The context is kept so the retry can reuse it with a null resource; a second failure
        // propagates.
        VitaleContext ctx = getVitaleContext(resource, null, null);
        try {
            return lireNumSerieInternal(ctx).getNumSerie();
        } catch (MicaException e) {
            if (galss.isPresent() && !mode.equals(Mode.PCSC)) {
                LOGGER.warn("Galss is present but lireNumSerieVitale failed, try again using PCSC");
                ctx.setNomRessourceVitale(null);
                return lireNumSerieInternal(ctx).getNumSerie();
            } else {
                throw e;
            }
        }
    }

    public String getTypeCarte() throws MicaException {
        return getTypeCarte(null);
    }

    public synchronized String getTypeCarte(String resource) throws MicaException {
        final VitaleContext ctx = getVitaleContext(resource, null, null);
        // Unlike serial reading and signing, this has no null-resource retry.
        return getTypeCarteInternal(ctx.getNomRessourceVitale());
    }

    public MicaResponse signeAssertion(byte[] bytes) throws MicaException {
        return signeAssertion(null, bytes);
    }

    public synchronized MicaResponse signeAssertion(String resource, byte[] bytes) throws MicaException {
        final VitaleContext ctx = getVitaleContext(resource, null, null);
        String nomRessourceVitale = ctx.getNomRessourceVitale();

        try {
            // A failure with the Galss resource in AUTO mode is retried once with a null resource.
            return signeAssertionInternal(nomRessourceVitale, bytes);
        } catch (MicaException e) {
            if (galss.isPresent() && !mode.equals(Mode.PCSC)) {
                LOGGER.warn("Galss is present but sign assertion failed, try again using PCSC");
                return signeAssertionInternal(null, bytes);
            } else {
                throw e;
            }
        }
    }

    /**
     * @return type de l'OS
     */
    public static int getOSType() {
        // The codes 1 Windows, 2 macOS and 3 other are also used by Galss and getMicaPath to
        // choose file paths.
        String os = System.getProperty("os.name").toUpperCase();
        if (os.contains("WINDOWS")) {
            return 1;
        }
        if (os.contains("MAC")) {
            return 2;
        }
        return 3;
    }

    /**
     * @return true si l'OS est en 64bits
     */
    public static boolean is64Bits() {
        // This reads the JVM's data model, so a 32-bit JVM gives false and getMicaPath uses the
        // 32-bit DLL.
        return System.getProperty("sun.arch.data.model").equals("64");
    }

    /**
     * Ouvre une session sur la carte Vitale
     */
    private void ouvertureSession() throws MicaException {
        short resultMica = cInterface.MICA_Init(Pointer.NULL);
        if (resultMica != 0) {
            // This return code is treated as a session already open: terminate it, then call Init
            // again recursively.
            if (resultMica == -24562) {
                LOGGER.warn("mica already initialized, close then init again");
                short result = cInterface.MICA_Terminer();
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("MICA_Terminer: 0x%04X%n", result));
                }
                ouvertureSession();
            } else {
                if (LOGGER.isDebugEnabled()) {
                    // The warning is written only when debug logging is enabled, although it logs
                    // at warn level.
                    LOGGER.warn(String.format("MICA_Init: 0x%04X", resultMica));
                }
                throw new MicaException(MicaException.MICA_INIT, MicaException.getErrorLabel(MicaException.CODE.MICA_001));
            }
        }
    }

    /**
     * test presence carte
     */
    private void testPresenceCarteInternal(String numeroSerie, String resource, Integer canal, Integer lecteur) throws MicaException {
        // A blank serial makes the test a no-op instead of an error.
        if (StringUtils.isBlank(numeroSerie)) {
            LOGGER.warn("testPresenceCardVitale without numSerie : return");
            return;
        }
        VitaleContext ctx = getVitaleContext(resource, canal, lecteur);
        // First try the context resource, with its LAD 2 retry; if that still fails and Galss is
        // used, try once more with a null resource.
        try {
            testPresenceCarteVitaleLad2(ctx, numeroSerie);
        } catch (MicaException e) {
            if (!galss.isPresent() || mode.equals(Mode.PCSC)) {
                throw e;
            }
            ctx.setNomRessourceVitale(null);
            testPresenceCarteVitale(ctx, numeroSerie);
        }
    }

    /**
     * test presence carte
     */
    private void testPresenceCarteVitaleLad2(VitaleContext ctx, String numeroSerie) throws MicaException {
        try {
            testPresenceCarteVitale(ctx, numeroSerie);
        } catch (MicaException e) {
            // Only technical errors move to the type-2 resource, and always to channel 1, reader
            // 1, whatever canal and lecteur were asked for.
            if (e.getCode() == MicaException.MICA_ERREUR_TECHNIQUE && galss.isPresent() && !mode.equals(Mode.PCSC)) {
                LOGGER.debug("Appel PSS with LAD=2");
                ctx.setNomRessourceVitale(galss.getRessourceLecteur2(1, 1));
                testPresenceCarteVitale(ctx, numeroSerie);
            } else {
                throw e;
            }
        }
    }

    private String anonymize(String numero) {
        // Only the last three characters are kept and left-padded with X to 21 characters, so "…123"
        // becomes 18 X's followed by "123".
        return StringUtils.leftPad(StringUtils.right(numero, 3), 21, 'X');
    }

    private String pad(String numero) {
        // Leading zeros are normalised, so "00123" and "123" both become 18 zeros followed by
        // "123" and compare equal.
        try {
            // Pads to 21 digits, the width of the serial number buffer; non-numbers are returned
            // as they are.
            return String.format("%021d", new BigInteger(numero));
        } catch (NumberFormatException nfe) {
            return numero;
        }
    }

    private void testPresenceCarteVitale(VitaleContext ctx, String numeroSerie) throws MicaException {
        readCardFromReader(ctx);
        // Both sides go through pad, so the comparison is insensitive to leading zeros.
        if (!pad(numeroSerie).equalsIgnoreCase(ctx.getNumSerie())) {
            LOGGER.warn("testPresenceCarteVitale ressourceVitale={} : numéro série recherché {}, lu {}", ctx.getNomRessourceVitale(), anonymize(numeroSerie),
                    anonymize(ctx.getNumSerie()));
            // Only the anonymized serial read is put in the message.
            throw new MicaException(MicaException.MICA_DIFFERENTE, MicaException.getErrorLabel(MicaException.CODE.MICA_004, anonymize(ctx.getNumSerie())));
        }
    }

    private void readCardFromReader(VitaleContext ctx) throws MicaException {
        try {
            available.acquire();
            try {
                ouvertureSession();
                byte[] numSerie = new byte[21];
                // The card state comes back through the ByteByReference held in the context; only
                // that state is tested, not resultMica.
                short resultMica = cInterface.MICA_ControlePresenceCarteVitale(ctx.getNomRessourceVitale(), numSerie, ctx.getEtatCarte());
                ctx.setValeurEtatCarte(ctx.getEtatCarte().getValue());
                if (ctx.getValeurEtatCarte() != 0) {
                    if (LOGGER.isWarnEnabled()) {
                        LOGGER.warn(String.format("MICA_ControlePresenceCarteVitale: 0x%04X, etatCarte=0x%02X", resultMica, ctx.getValeurEtatCarte()));
                    }
                    // State 3 maps to an absent card, -1 to several cards, and any other non-zero
                    // state to a generic technical error.
                    if (ctx.getValeurEtatCarte() == 3) {
                        throw new MicaException(MicaException.MICA_ABSENTE, MicaException.getErrorLabel(MicaException.CODE.MICA_003));
                    }
                    if (ctx.getValeurEtatCarte() == -1) {
                        throw new MicaException(MicaException.MICA_ERREUR_TECHNIQUE, MicaException.getErrorLabel(MicaException.CODE.MICA_006, "multiple card found"));
                    }
                    throw new MicaException(MicaException.MICA_ERREUR_TECHNIQUE, MicaException.getErrorLabel(MicaException.CODE.MICA_006, "Read error B ;-)"));
                }
                // Non-digits, including the buffer's zero padding, are stripped before padding to
                // 21 digits; a buffer with no digits yields "".
                ctx.setNumSerie(pad(new String(numSerie).replaceAll("[^\\d]", "")));
            } finally {
                fermetureSession();
                available.release();
            }
        } catch (InterruptedException e) {
            LOGGER.error("MICA_ControlePresenceCarteVitale : exception {}", e.getMessage());
            throw new MicaException(MicaException.MICA_ERREUR_TECHNIQUE, MicaException.getErrorLabel(MicaException.CODE.MICA_006, e.getMessage()), e);
        }

    }

    private VitaleContext lireNumSerieInternal(VitaleContext ctx) throws MicaException {
        readCardFromReader(ctx);
        return ctx;
    }

    private String getTypeCarteInternal(String resource) throws MicaException {
        try {
            available.acquire();
            try {
                ouvertureSession();
                // No data is passed, so only the card information is read and no signature is
                // made.
                return getInfoCarte(resource, null).getTypeVitale();
            } finally {
                fermetureSession();
                available.release();
            }
        } catch (InterruptedException e) {
            LOGGER.error(e.getMessage(), e);
            throw new MicaException(MicaException.MICA_ERREUR_TECHNIQUE, MicaException.getErrorLabel(MicaException.CODE.MICA_006, e.getMessage()), e);
        }
    }

    private VitaleContext getVitaleContext(String ressource, Integer canal, Integer lecteur) {
        VitaleContext ctx = new VitaleContext();
        // An explicit resource wins; otherwise the Galss reader entry is used, with canal and
        // lecteur defaulting to 1.
        if (galss.isPresent() && !mode.equals(Mode.PCSC) && StringUtils.isBlank(ressource)) {
            ressource = galss.getRessourceLecteur(canal == null ? 1 : canal, lecteur == null ? 1 : lecteur);
        }
        // A blank resource becomes null, the same value PCSC mode and the fallbacks pass to the
        // native calls.
        ctx.setNomRessourceVitale(StringUtils.isNotBlank(ressource) ? ressource : null);
        return ctx;
    }

    private MicaResponse signeAssertionInternal(String ressourceVitale, byte[] datas) throws MicaException {
        try {
            available.acquire();
            try {
                ouvertureSession();
                return getInfoCarte(ressourceVitale, datas);
            } finally {
                fermetureSession();
                available.release();
            }
        } catch (InterruptedException e) {
            LOGGER.error(e);
            throw new MicaException(MicaException.MICA_ERREUR_TECHNIQUE, MicaException.getErrorLabel(MicaException.CODE.MICA_006, e.getMessage()), e);
        }
    }

    /**
     * Signature with or without MICA_ISO21c
     */
    private InfosCarte nativeSignVitale(boolean isoMica, String ressourceVitale, byte[] donnees, byte[] outBuffer, IntByReference outLength) throws MicaException {
        short resultMica;
        LOGGER.debug("call nativeSignVitale with donnees : {}", donnees != null ? donnees.length : 0);

        InfosCarte infoCarte = new InfosCarte();

        // Pre-ISO libraries receive donnees as their only buffer; JNA copies the array back after
        // the call, and its contents are then copied to outBuffer with length donnees.length.
        if (!isoMica) {
            resultMica = cInterface.MICA_SignatureVitale(ressourceVitale, 1, donnees != null ? donnees.length : 0, donnees, infoCarte);
            if (donnees != null && outBuffer != null) {
                System.arraycopy(donnees, 0, outBuffer, 0, donnees.length);
                outLength.setValue(donnees.length);
            }
        } else {
            // The ISO variant writes into a separate output buffer and sets its length through
            // outLength.
            resultMica = cInterface.MICA_SignatureVitale(ressourceVitale, 1, donnees != null ? donnees.length : 0, donnees, outLength, outBuffer,
                    infoCarte);
        }

        if (resultMica != 0) {
            if (LOGGER.isWarnEnabled()) {
                LOGGER.warn("MICA_Signature_vitale : {}", String.format("%04X", resultMica));
            }
            // The native return code itself becomes the exception code.
            throw new MicaException(resultMica, MicaException.getErrorLabel(MicaException.CODE.MICA_006, String.format("%04X", resultMica)));
        }
        return infoCarte;
    }

    /**
     * call MICA_SignatureVitale
     */
    private MicaResponse getInfoCarte(String ressourceVitale, byte[] donnees) throws MicaException {
        MicaResponse response = new MicaResponse();
        String typeVitale = null;

        // The version is read inside the session already open; a "04" prefix selects the ISO
        // signature call.
        String micaVersion = lireVersionInternal();
        boolean isoMica = StringUtils.isNotBlank(micaVersion) && micaVersion.startsWith("04");

        IntByReference writtenLength = new IntByReference();
        // This first call passes no data and only fills the card structure.
        InfosCarte infoCarte = nativeSignVitale(isoMica, ressourceVitale, null, null, writtenLength);

        // Types 1, 2 and 3 map to labels; any other value aborts with a technical error.
        switch (infoCarte.type_carte) {
            case 1:
                typeVitale = "V1IGEA";
                break;
            case 2:
                typeVitale = "V1SCOT";
                response.setNumFabricant(Integer.toString(infoCarte.numero_Fabricant));
                break;
            case 3:
                typeVitale = "V2";
                String cleMere = convertAndClean(infoCarte.cleMere);
                cleMere = cleMere.length() > 256 ? cleMere.substring(0, 255) : cleMere;
                response.setCleMere(cleMere);
                break;
            default:
                throw new MicaException(MicaException.MICA_ERREUR_TECHNIQUE, "Type de carte Vitale" + infoCarte.type_carte + "invalide");
        }

        LOGGER.debug("Type carte vitale {}", typeVitale);
        response.setTypeVitale(typeVitale);
        response.setNature("" + (char) infoCarte.nature_carte);
        String numSerieComplet = convertAndClean(infoCarte.numero_de_serie);

        // For a serial of at least 20 characters, the twelve at indices 8 to 19 are kept; a
        // shorter one is kept whole.
        response.setNumSerieLogique(numSerieComplet.length() >= 20 ? numSerieComplet.substring(8, 20) : numSerieComplet);

        if (donnees != null) {
            byte[] signature = new byte[donnees.length];
            // A second native call signs the data; the buffer is as long as the input and is then
            // cut to the length the call reports.
            nativeSignVitale(isoMica, ressourceVitale, donnees, signature, writtenLength);
            response.setSignature(Arrays.copyOf(signature, writtenLength.getValue()));
        }
        return response;
    }

    /**
     * Drops zero bytes wherever they occur; each byte is cast to char with sign extension, so
     * bytes at or above 0x80 become chars from U+FF80 upward.
     */
    private String convertAndClean(byte[] input) {
        StringBuilder value = new StringBuilder();
        for (int j = 0; j < input.length; j++) {
            byte current = input[j];
            if (current != 0) {
                value.append((char) current);
            }
        }
        return value.toString();
    }

    /**
     * ferme session Carte Vitale
     */
    public void fermetureSession() {
        // Called from every finally block; a failure here is only logged, so the original result
        // or exception is not replaced.
        short resultMica = cInterface.MICA_Terminer();
        if (resultMica != 0 && LOGGER.isWarnEnabled()) {
            LOGGER.warn(String.format("MICA_Terminer: 0x%04X", resultMica));
        }
    }

    /**
     * @return chemin de Mica
     * @throws MicaException
     */
    private static String getMicaPath() throws MicaException {
        String micaPath = null;
        int osType = getOSType();
        if (osType == 1) {
            // The 64-bit DLL is used only if it exists; otherwise the 32-bit path is returned
            // without an existence check.
            if (is64Bits()) {
                micaPath = getMica64Path();
            }
            micaPath = micaPath != null ? micaPath : getMica32Path();
        } else if (osType == 2) {
            if (new File(MICA_MAC_PATH).exists()) {
                micaPath = MICA_MAC_PATH;
            } else if (new File(MICA_MAC_LOCAL_PATH).exists()) {
                micaPath = MICA_MAC_LOCAL_PATH;
            } else {
                throw new MicaException(MicaException.MICA_INIT, "libmica.dylib does not exist");
            }
        }
        // For OS type 3 no path is chosen and null is returned.
        return micaPath;
    }

    private static String getMica64Path() {
        String programFiles = System.getenv(PROGRAM_FILES_64);
        if (programFiles != null) {
            String path = programFiles.concat(MICA_WIN64_PATH);
            return new File(path).exists() ? path : null;
        }
        return null;
    }

    private static String getMica32Path() {
        String programFiles = System.getenv(PROGRAM_FILES_64);
        String path = System.getenv(PROGRAM_FILES_32);
        // Prefers ProgramFiles(X86), falls back to ProgramFiles, and returns null if neither
        // variable is set.
        path = path != null ? path : programFiles;
        return path == null ? null : path.concat(MICA_WIN32_PATH);
    }

}
