package com.raltafen.clm.mica;

import com.sun.jna.ptr.ByteByReference;

public class VitaleContext {

	private String numSerie = null;
	private String nomRessourceVitale = null;
	/**
	 * Created eagerly, so getEtatCarte returns a usable reference unless setEtatCarte was given
	 * null.
	 */
	private ByteByReference etatCarte = new ByteByReference();
	/**
	 * Defaults to 0 until setValeurEtatCarte is called.
	 */
	private byte valeurEtatCarte;

	public VitaleContext() {
	}

	public VitaleContext(String numSerie) {
		this.numSerie = numSerie;
	}

	public String getNumSerie() {
		return this.numSerie;
	}

	public void setNumSerie(String numSerie) {
		this.numSerie = numSerie;
	}

	public String getNomRessourceVitale() {
		return this.nomRessourceVitale;
	}

	public void setNomRessourceVitale(String nomRessourceVitale) {
		this.nomRessourceVitale = nomRessourceVitale;
	}

	public ByteByReference getEtatCarte() {
		return etatCarte;
	}

	public void setEtatCarte(ByteByReference etatCarte) {
		this.etatCarte = etatCarte;
	}

	public byte getValeurEtatCarte() {
		return this.valeurEtatCarte;
	}

	public void setValeurEtatCarte(byte valeurEtatCarte) {
		this.valeurEtatCarte = valeurEtatCarte;
	}
}
