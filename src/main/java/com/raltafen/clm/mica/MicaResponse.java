package com.raltafen.clm.mica;

public class MicaResponse {
	private String typeVitale = null;
	private String nature = null;
	private String numSerieLogique = null;
	private String numFabricant = null;
	private String cleMere = null;
	/**
	 * Stays null until setSignature is called.
	 */
	private byte[] signature;

	public String getTypeVitale() {
		return typeVitale;
	}

	public void setTypeVitale(String typeVitale) {
		this.typeVitale = typeVitale;
	}

	public String getNature() {
		return nature;
	}

	public void setNature(String nature) {
		this.nature = nature;
	}

	public String getNumSerieLogique() {
		return numSerieLogique;
	}

	public void setNumSerieLogique(String numSerieLogique) {
		this.numSerieLogique = numSerieLogique;
	}

	public String getCleMere() {
		return cleMere;
	}

	public void setCleMere(String cleMere) {
		this.cleMere = cleMere;
	}

	/**
	 * Returns the stored array itself, so changing its bytes changes this response.
	 */
	public byte[] getSignature() {
		return signature;
	}

	/**
	 * Keeps the caller's array, so later writes to it by the caller show up here.
	 */
	public void setSignature(byte[] signature) {
		this.signature = signature;
	}

	public String getNumFabricant() {
		return numFabricant;
	}

	public void setNumFabricant(String numFabricant) {
		this.numFabricant = numFabricant;
	}

}
