/*
 * Holds the fuel data of one item as a mutable bean. Each field has a getter that returns it and a
 * setter that stores the given value, with no checks, no conversion and no derived values, so any
 * combination of fields can be set, including none. Every field is a wrapper or String type, so
 * each starts as null and stays null until its setter is called.
 */
package br.com.zenmeren.me.orderprocessor.model;

/**
 * Dados de combustivel (grupo comb da NF-e) de um item: produto ANP, encerrante e CIDE.
 */
public class CombustivelBean {

	/**
	 * Long rather than Integer, so this code is not limited to the int range.
	 */
	private Long cProdANP;

	private String descANP;

	private Double pMixGN;

	private Double pGLP;

	private Double pGNn;

	private Double pGNi;

	private Double vPart;

	/**
	 * CODIF and UFCons begin with capitals, and their accessors keep that spelling after get and
	 * set.
	 */
	private Integer CODIF;

	private Double qTemp;

	private String UFCons;

	private Integer nBico;

	private Integer nBomba;

	private Integer nTanque;

	/**
	 * vEncIni and vEncFin are stored independently; nothing here checks their order or derives a
	 * value from them.
	 */
	private Double vEncIni;

	private Double vEncFin;

	private Double qBCProd;

	private Double vAliqProd;

	/**
	 * Values are Double, which is binary floating point, so a value such as 0.1 is held only
	 * approximately.
	 */
	private Double vCIDE;

	public Long getcProdANP() {
		return cProdANP;
	}

	public void setcProdANP(Long cProdANP) {
		this.cProdANP = cProdANP;
	}

	public String getDescANP() {
		return descANP;
	}

	public void setDescANP(String descANP) {
		this.descANP = descANP;
	}

	public Double getpMixGN() {
		return pMixGN;
	}

	public void setpMixGN(Double pMixGN) {
		this.pMixGN = pMixGN;
	}

	public Double getpGLP() {
		return pGLP;
	}

	public void setpGLP(Double pGLP) {
		this.pGLP = pGLP;
	}

	public Double getpGNn() {
		return pGNn;
	}

	public void setpGNn(Double pGNn) {
		this.pGNn = pGNn;
	}

	public Double getpGNi() {
		return pGNi;
	}

	public void setpGNi(Double pGNi) {
		this.pGNi = pGNi;
	}

	public Double getvPart() {
		return vPart;
	}

	public void setvPart(Double vPart) {
		this.vPart = vPart;
	}

	public Integer getCODIF() {
		return CODIF;
	}

	public void setCODIF(Integer CODIF) {
		this.CODIF = CODIF;
	}

	public Double getqTemp() {
		return qTemp;
	}

	public void setqTemp(Double qTemp) {
		this.qTemp = qTemp;
	}

	public String getUFCons() {
		return UFCons;
	}

	public void setUFCons(String UFCons) {
		this.UFCons = UFCons;
	}

	public Integer getnBico() {
		return nBico;
	}

	public void setnBico(Integer nBico) {
		this.nBico = nBico;
	}

	public Integer getnBomba() {
		return nBomba;
	}

	public void setnBomba(Integer nBomba) {
		this.nBomba = nBomba;
	}

	public Integer getnTanque() {
		return nTanque;
	}

	public void setnTanque(Integer nTanque) {
		this.nTanque = nTanque;
	}

	public Double getvEncIni() {
		return vEncIni;
	}

	public void setvEncIni(Double vEncIni) {
		this.vEncIni = vEncIni;
	}

	public Double getvEncFin() {
		return vEncFin;
	}

	public void setvEncFin(Double vEncFin) {
		this.vEncFin = vEncFin;
	}

	public Double getqBCProd() {
		return qBCProd;
	}

	public void setqBCProd(Double qBCProd) {
		this.qBCProd = qBCProd;
	}

	public Double getvAliqProd() {
		return vAliqProd;
	}

	public void setvAliqProd(Double vAliqProd) {
		this.vAliqProd = vAliqProd;
	}

	public Double getvCIDE() {
		return vCIDE;
	}

	public void setvCIDE(Double vCIDE) {
		this.vCIDE = vCIDE;
	}
}
