package br.com.zenmeren.me.orderprocessor.complementadores;

import java.math.BigDecimal;

/**
 * Read-only view of a product complement used to fill the NF-e item; apart from indDeduzDeson and
 * cBenefRBC it exposes no setters, so consumers cannot change other values through it.
 */
public interface IComplementoProduto
{

	String getcProd();

	String getcEAN();

	String getxProd();

	String getNCM();

	String getCEST();

	String getEXTIPI();

	String getCFOP();

	String getuCom();

	Double getvUnCom();

	String getcEANTrib();

	String getuTrib();

	Double getvUnTrib();

	Double getvDesc();

	Double getvOutro();

	Integer getIndTot();

	Double getVTotTrib();

	String getIndEscala();

	String getCNPJFab();

	String getcBenef();

	Integer getIcmsOrig();

	String getIcmsCSOSN();

	String getIcmsCST();

	Integer getIcmsModBC();

	Double getIcmsPRedBC();

	Double getIcmsPICMS();

	// ICMS ST

	Integer getIcmsModBCST();

	Double getIcmsPMVAST();

	Double getIcmsPRedBCST();
	
	Double getIcmsPICMSST();

	Double getIcmsPCredSN();

	Integer getIcmsMotDesICMS();

	String getInfAdProd();

	String getArredondamento();

	Double getIcmsVBC();

	Double getIcmsVBCST();

	Double getIcmsvICMSDeson();

	Double getIcmsVCredSN();

	Double getIcmsVICMSDif();

	Double getIcmsPDif();

	Double getIcmsVICMSOp();

	Double getIcmsPST();

	String getIcmsUFST();

	Double getIcmsVBCSTDest();

	/**
	 * Retorna {@code pFCP}.
	 */
	Double getIcmsPFCP();

	/**
	 * Retorna {@code vBCFCP}.
	 */
	Double getIcmsVBCFCP();

	// ISS

	Integer getIssIndIncentivo();

	Integer getIssIndISS();

	String getIssCListServ();

	// PIS e COFINS

	Integer getPisCST();

	Double getPisVBC();

	Double getPisAliq();

	Double getPisQBCProd();

	Double getPisVAliqProd();

	BigDecimal getPisVPIS();

	Integer getCofinsCST();

	Double getCofinsVBC();

	Double getCofinsAliq();

	Double getCofinsQBCProd();

	Double getCofinsVAliqProd();

	/**
	 * Every value returned here may be null meaning "not informed"; callers must check before
	 * unboxing or arithmetic.
	 */
	Double getCofinsVCOFINS();

	Double getDescTot();

	/**
	 * Flag que indica se o valor do ICMS do produto deve ser deduzido do
	 * PIS e COFINS.
	 */
	boolean isDeveDeduzirVICMSdoPISeCOFINS();

	/**
	 * Indica se a dedução do ICMS do PIS e COFINS se aplica a qualquer CST.
	 */
	boolean isDeducaoQualquerCst();

	/**
	 * Indica que o CST 20 deve ser preenchido com FCP.
	 */
	boolean isPreencherFcpCst20();

	String getIndDeduzDeson();

	void setIndDeduzDeson(String indDeduzDeson);

	String getcBenefRBC();

	void setcBenefRBC(String cBenefRBC);
}
