package br.com.zenmeren.nfe.entidade.xml;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Retorno da consulta do recibo de um lote de NF-e: a situacao do lote, a origem da resposta e os
 * protocolos das notas.
 */
public class ERetConsReciNFe implements Serializable {

	private static final long serialVersionUID = 2712286004532658016L;

	/** De onde veio a resposta. */
	public static enum ORIGEM_RESPOSTA {

		/**
		 * SEFAZ is the only origin, so contigencia holds "S" when it is set from this enum.
		 */
		SEFAZ("S");

		private final String codigo;

		private ORIGEM_RESPOSTA(String codigo) {
			this.codigo = codigo;
		}

		public String getCodigoString() {
			return codigo;
		}
	}

	/**
	 * Primitive fields: an unset lot id, status or UF code reads as 0.
	 */
	private long idLote;
	private String contigencia;
	private int cStat;
	private int cUf;
	private String xMotivo;
	/**
	 * Starts empty, so the getter never returns null unless setArrayProtNFe is given null.
	 */
	private List<EProtNFe> arrayProtNFe = new ArrayList<EProtNFe>();

	public long getIdLote() {
		return idLote;
	}

	public void setIdLote(long idLote) {
		this.idLote = idLote;
	}

	/** O codigo de ORIGEM_RESPOSTA. */
	public String getContigencia() {
		return contigencia;
	}

	public void setContigencia(String contigencia) {
		this.contigencia = contigencia;
	}

	public int getCStat() {
		return cStat;
	}

	public void setCStat(int cStat) {
		this.cStat = cStat;
	}

	public int getCUf() {
		return cUf;
	}

	public void setCUf(int cUf) {
		this.cUf = cUf;
	}

	public String getXMotivo() {
		return xMotivo;
	}

	public void setXMotivo(String xMotivo) {
		this.xMotivo = xMotivo;
	}

	public List<EProtNFe> getArrayProtNFe() {
		// Returns the live list, not a copy, so callers add protocols to it directly.
		return arrayProtNFe;
	}

	public void setArrayProtNFe(List<EProtNFe> arrayProtNFe) {
		this.arrayProtNFe = arrayProtNFe;
	}
}
