/*
 * Holds the recipient's identification and address for an order, all as nullable references with
 * no validation or cross-field checks. CNPJ and CPF are separate fields of the same UCpfCnpj type,
 * and nothing here stops both, or neither, from being set. IdEstrangeiro is another independent
 * identifier.
 */
package br.com.zenmeren.me.orderprocessor.model;

import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;

public class OrderDestinataryBean {
	private UCpfCnpj CNPJ;
	private UCpfCnpj CPF;
	private String IdEstrangeiro;
	private String xNome;
	private String IE;
	private String ISUF;
	private String Email;
	private Integer indIEDest;
	private String IMDest;


	/**
	 * Address fields follow; only uf uses a dedicated type, UF, and the rest are Strings or
	 * Integers.
	 */
	private String XLgr;
	private String Nro;
	private String XCpl;
	private String XBairro;
	/**
	 * Numeric codes such as CMun, indIEDest and cPais are boxed Integers, so absent values stay
	 * null.
	 */
	private Integer CMun;
	private String XMun;
	private UF uf;
	/**
	 * CEP and Fone are Strings, so leading zeros and any punctuation are kept as given.
	 */
	private String CEP;
	private Integer cPais;//? ou string
	private String xPais;//? ou string
	private String Fone;

	public UCpfCnpj getCNPJ() {
		return CNPJ;
	}

	public void setCNPJ(UCpfCnpj cNPJ) {
		// Fields are capitalised and parameters lower-cased, so the bare assignment targets the
		// field; renaming a parameter to the exact field name would turn these setters into
		// self-assignments that leave the field unchanged.
		CNPJ = cNPJ;
	}

	public UCpfCnpj getCPF() {
		return CPF;
	}

	public void setCPF(UCpfCnpj cPF) {
		CPF = cPF;
	}

	public String getIdEstrangeiro() {
		return IdEstrangeiro;
	}

	public void setIdEstrangeiro(String idEstrangeiro) {
		IdEstrangeiro = idEstrangeiro;
	}

	public String getxNome() {
		return xNome;
	}

	public void setxNome(String xNome) {
		this.xNome = xNome;
	}

	public String getEmail() {
		return Email;
	}

	public void setEmail(String email) {
		Email = email;
	}

	public Integer getIndIEDest() {
		return indIEDest;
	}

	public void setIndIEDest(Integer indIEDest) {
		this.indIEDest = indIEDest;
	}

	public String getXLgr() {
		return XLgr;
	}

	public void setXLgr(String xLgr) {
		XLgr = xLgr;
	}

	public String getNro() {
		return Nro;
	}

	public void setNro(String nro) {
		Nro = nro;
	}

	public String getXCpl() {
		return XCpl;
	}

	public void setXCpl(String xCpl) {
		XCpl = xCpl;
	}

	public String getXBairro() {
		return XBairro;
	}

	public void setXBairro(String xBairro) {
		XBairro = xBairro;
	}

	public Integer getCMun() {
		return CMun;
	}

	public void setCMun(Integer cMun) {
		CMun = cMun;
	}

	public String getXMun() {
		return XMun;
	}

	public void setXMun(String xMun) {
		XMun = xMun;
	}

	public UF getUf() {
		return uf;
	}

	public void setUf(UF uf) {
		this.uf = uf;
	}

	public String getCEP() {
		return CEP;
	}

	public void setCEP(String cEP) {
		CEP = cEP;
	}

	public String getFone() {
		return Fone;
	}

	public void setFone(String fone) {
		Fone = fone;
	}

	public String getIE() {
		return IE;
	}

	public String getISUF() {
		return ISUF;
	}

	public String getIMDest() {
		return IMDest;
	}

	public void setIE(String iE) {
		IE = iE;
	}

	public void setISUF(String iSUF) {
		ISUF = iSUF;
	}

	public void setIMDest(String iMDest) {
		IMDest = iMDest;
	}

	public Integer getcPais() {
		return cPais;
	}

	public String getxPais() {
		return xPais;
	}

	public void setcPais(Integer cPais) {
		this.cPais = cPais;
	}

	public void setxPais(String xPais) {
		this.xPais = xPais;
	}
}
