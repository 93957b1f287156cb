/*
 * Holds one protocol entry from a receipt query answer as a plain serializable bean. The outer
 * object only carries an InfProt, and the caller fills that InfProt field by field through its
 * setters.
 */
package br.com.zenmeren.nfe.entidade.xml;

import java.io.Serializable;

/**
 * Protocolo de uma NF-e no retorno da consulta do recibo (ERetConsReciNFe), com a serie e o numero
 * da nota.
 */
public class EProtNFe implements Serializable {

	private static final long serialVersionUID = -395247610981556219L;

	/**
	 * Created with the object and final, so getInfProt never returns null and callers fill it in
	 * place instead of replacing it.
	 */
	private final InfProt infProt = new InfProt();

	public InfProt getInfProt() {
		return infProt;
	}

	/**
	 * Also Serializable, because the serializable outer class holds it.
	 */
	public static class InfProt implements Serializable {

		private static final long serialVersionUID = 4830390442806618345L;

		private String chNFe;
		private String dhRecbto;
		/**
		 * An int, so a status that was never set reads as 0 rather than null.
		 */
		private int cStat;
		private String xMotivo;
		private String serie;
		private String nNF;
		private String nProt;

		public String getChNFe() {
			return chNFe;
		}

		public void setChNFe(String chNFe) {
			this.chNFe = chNFe;
		}

		public String getDhRecbto() {
			return dhRecbto;
		}

		public void setDhRecbto(String dhRecbto) {
			this.dhRecbto = dhRecbto;
		}

		public int getCStat() {
			return cStat;
		}

		public void setCStat(int cStat) {
			this.cStat = cStat;
		}

		public String getXMotivo() {
			return xMotivo;
		}

		public void setXMotivo(String xMotivo) {
			this.xMotivo = xMotivo;
		}

		public String getSerie() {
			return serie;
		}

		public void setSerie(String serie) {
			this.serie = serie;
		}

		public String getNNF() {
			return nNF;
		}

		public void setNNF(String nNF) {
			this.nNF = nNF;
		}

		public String getNProt() {
			return nProt;
		}

		public void setNProt(String nProt) {
			this.nProt = nProt;
		}
	}
}
