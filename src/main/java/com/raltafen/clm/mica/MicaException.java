/*
 * Checked exception that carries an integer status code alongside the usual message and optional
 * cause, which callers compare with the MICA_* constants. Message text is separate: getErrorLabel
 * builds localized labels from a bundle keyed by CODE constant names.
 */
package com.raltafen.clm.mica;

import java.util.ResourceBundle;

public class MicaException extends Exception {
	private static final long serialVersionUID = -4275381882889483964L;

	public enum CODE {
		MICA_001, MICA_002, MICA_003, MICA_004, MICA_005, MICA_006
	}

	/**
	 * Loaded once when the class initializes; if the bundle is absent, getBundle throws and the
	 * class fails to load.
	 */
	private static final ResourceBundle bundle = ResourceBundle.getBundle("com.raltafen.clm.mica.i18n.exception");

	/**
	 * These int codes are what getCode returns and are unrelated to the CODE enum.
	 */
	public static final int MICA_ABSENTE = 3;
	public static final int MICA_DIFFERENTE = 2;
	public static final int MICA_INCONNUE = 1;
	public static final int MICA_INIT = 0;
	public static final int MICA_ERREUR_TECHNIQUE = 4;

	private final int code;

	public MicaException(int code, String message, Throwable cause) {
		super(message, cause);
		this.code = code;
	}

	public MicaException(int code, String message) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return this.code;
	}

	/**
	 * Uses code.name() as the bundle key and String.format to fill the template's placeholders
	 * from args; a missing key throws MissingResourceException.
	 */
	public static String getErrorLabel(CODE code, Object... args) {
		return String.format(bundle.getString(code.name()), args);
	}
}
