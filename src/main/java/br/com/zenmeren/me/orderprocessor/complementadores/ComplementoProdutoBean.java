/*
 * Holds one order item's product data and its ICMS, ICMS-ST, FCP, ISS, PIS and COFINS tax data as
 * a mutable bean seen through IComplementoProduto. Almost all fields are boxed and start as null,
 * and null means "not given". mergeWith uses that: it copies values from another bean into any
 * property still null here. clone copies the bean with BeanUtils, then sets by hand the two flags
 * that bean introspection cannot pair. The three Boolean flags are the only fields that start
 * non-null, as FALSE.
 */
package br.com.zenmeren.me.orderprocessor.complementadores;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;

import org.apache.commons.beanutils.BeanUtils;

public class ComplementoProdutoBean implements IComplementoProduto, Cloneable {

	/**
	 * Boxed types let null mean "not set", and mergeWith depends on that. A primitive field would
	 * default to 0 and never be filled from the other bean.
	 */
	private String cProd, cEAN, xProd, NCM, CEST,
		EXTIPI, CFOP, uCom;

	private Double vUnCom;

	private String cEANTrib, uTrib;

	private Double vUnTrib, vDesc, vOutro;

	private Integer indTot;

	private Integer icmsOrig;

	private String icmsCSOSN, icmsCST;

	private Integer icmsModBC;
	private Double icmsPRedBC, icmsVBC, icmsPICMS,icmsPST;
	private String icmsUFST;

	private Integer icmsModBCST;
	private Double icmsPMVAST, icmsPRedBCST, icmsVBCST, icmsPICMSST;

	private Double icmsVICMSOp, icmsPDif, icmsVICMSDif;

	private Double icmsPCredSN, icmsVCredSN, icmsvICMSDeson;

	private Integer icmsMotDesICMS;

	private String issCListServ;
	private Integer issIndISS, issIndIncentivo;
	private Double vTotTrib;

	private String infAdProd;
	private String arredondamento;

	public String getcProd() {
		return cProd;
	}

	public String getcEAN() {
		return cEAN;
	}

	public String getxProd() {
		return xProd;
	}

	public String getNCM() {
		return NCM;
	}

	public String getCEST() {
		return CEST;
	}

	public String getEXTIPI() {
		return EXTIPI;
	}

	public String getCFOP() {
		return CFOP;
	}

	public String getuCom() {
		return uCom;
	}

	public Double getvUnCom() {
		return vUnCom;
	}

	public String getcEANTrib() {
		return cEANTrib;
	}

	public String getuTrib() {
		return uTrib;
	}

	public Double getvUnTrib() {
		return vUnTrib;
	}

	public Double getvDesc() {
		return vDesc;
	}

	public Double getvOutro() {
		return vOutro;
	}

	public Integer getIndTot() {
		return indTot;
	}

	public Integer getIcmsOrig() {
		return icmsOrig;
	}

	public String getIcmsCSOSN() {
		return icmsCSOSN;
	}

	public String getIcmsCST() {
		return icmsCST;
	}

	public Integer getIcmsModBC() {
		return icmsModBC;
	}

	public Double getIcmsPRedBC() {
		return icmsPRedBC;
	}

	public Double getIcmsPICMS() {
		return icmsPICMS;
	}

	// ICMSST

	public Integer getIcmsModBCST() {
		return icmsModBCST;
	}

	public Double getIcmsPMVAST() {
		return icmsPMVAST;
	}

	public Double getIcmsPRedBCST() {
		return icmsPRedBCST;
	}

	public Double getIcmsPICMSST() {
		return icmsPICMSST;
	}

	public Double getIcmsPCredSN() {
		return icmsPCredSN;
	}

	public Integer getIcmsMotDesICMS() {
		return icmsMotDesICMS;
	}

	public String getInfAdProd() {
		return infAdProd;
	}

	public String getArredondamento() {
		return arredondamento;
	}

	public void setcProd(String cProd) {
		this.cProd = cProd;
	}

	public void setcEAN(String cEAN) {
		this.cEAN = cEAN;
	}

	public void setxProd(String xProd) {
		this.xProd = xProd;
	}

	public void setNCM(String nCM) {
		NCM = nCM;
	}

	public void setCEST(String cEST) {
		CEST = cEST;
	}

	public void setEXTIPI(String eXTIPI) {
		EXTIPI = eXTIPI;
	}

	public void setCFOP(String cFOP) {
		CFOP = cFOP;
	}

	public void setuCom(String uCom) {
		this.uCom = uCom;
	}

	public void setvUnCom(Double vUnCom) {
		this.vUnCom = vUnCom;
	}

	public void setcEANTrib(String cEANTrib) {
		this.cEANTrib = cEANTrib;
	}

	public void setuTrib(String uTrib) {
		this.uTrib = uTrib;
	}

	public void setvUnTrib(Double vUnTrib) {
		this.vUnTrib = vUnTrib;
	}

	public void setvDesc(Double vDesc) {
		this.vDesc = vDesc;
	}

	public void setvOutro(Double vOutro) {
		this.vOutro = vOutro;
	}

	public void setIndTot(Integer indTot) {
		this.indTot = indTot;
	}

	/**
	 * indEscala and CNPJFab are declared near the end of the class. Their getters and setters
	 * still match by name and type, so mergeWith fills them like any other property.
	 */
	public void setIndEscala(String indEscala) {
		this.indEscala = indEscala;
	}

	public void setCNPJFab(String CNPJFab) {
		this.CNPJFab = CNPJFab;
	}

	public void setcBenef(String cBenef) {
		this.cBenef = cBenef;
	}

	public void setIcmsOrig(Integer icmsOrig) {
		this.icmsOrig = icmsOrig;
	}

	public void setIcmsCSOSN(String icmsCSOSN) {
		this.icmsCSOSN = icmsCSOSN;
	}

	public void setIcmsCST(String icmsCST) {
		this.icmsCST = icmsCST;
	}

	public void setIcmsModBC(Integer icmsModBC) {
		this.icmsModBC = icmsModBC;
	}

	public void setIcmsPRedBC(Double icmsPRedBC) {
		this.icmsPRedBC = icmsPRedBC;
	}

	public void setIcmsPICMS(Double icmsPICMS) {
		this.icmsPICMS = icmsPICMS;
	}

	// ICMS_ST

	public void setIcmsModBCST(Integer icmsModBCST) {
		this.icmsModBCST = icmsModBCST;
	}

	public void setIcmsPMVAST(Double icmsPMVAST) {
		this.icmsPMVAST = icmsPMVAST;
	}

	public void setIcmsPRedBCST(Double icmsPRedBCST) {
		this.icmsPRedBCST = icmsPRedBCST;
	}

	public void setIcmsPICMSST(Double icmsPICMSST) {
		this.icmsPICMSST = icmsPICMSST;
	}

	public void setIcmsPCredSN(Double icmsPCredSN)
	{
		this.icmsPCredSN = icmsPCredSN;
	}

	public void setIcmsMotDesICMS(Integer icmsMotDesICMS)
	{
		this.icmsMotDesICMS = icmsMotDesICMS;
	}

	public void setInfAdProd(String infAdProd) {
		this.infAdProd = infAdProd;
	}

	public void setArredondamento(String arredondamento)
	{
		this.arredondamento = arredondamento;
	}

	public Double getIcmsVBC()
	{
		return icmsVBC;
	}

	public void setIcmsVBC(Double icmsVBC)
	{
		this.icmsVBC = icmsVBC;
	}

	public Double getIcmsVBCST()
	{
		return icmsVBCST;
	}

	public void setIcmsVBCST(Double icmsVBCST)
	{
		this.icmsVBCST = icmsVBCST;
	}

	/**
	 * Fills, in place, each null property of this bean with the other bean's value and leaves
	 * non-null values alone. For example, if this has xProd "A" and CFOP null, and complProv has
	 * xProd "B" and CFOP "C", the result has xProd "A" and CFOP "C". Each Method comes from this
	 * object's class, so Method.invoke needs complProv to be an instance of the class that
	 * declares the getter.
	 */
	public ComplementoProdutoBean mergeWith(IComplementoProduto complProv)
	{
		// getMethods also returns public methods inherited from Object. getClass matches the "get"
		// prefix but never returns null, so it is skipped. Only "get" methods are scanned, so the
		// is-flags are never merged.
		Method[] methods = getClass().getMethods();
		for (Method method : methods)
		{
			if (method.getName().startsWith("get"))
			{
				String settername = null;
				try
				{
					Object value = method.invoke(this);
					// Only null counts as missing. A zero, an empty string or a FALSE already here
					// is kept, even if complProv has something else.
					if (value == null)
					{
						// If complProv's value is also null, the setter simply stores null again.
						value = method.invoke(complProv);
						// invocar o set correspondente
						settername = "set" + method.getName().substring(3);
						// The setter is looked up by the exact name and the getter's return type.
						// A getter with no matching setter fails only when its value here is null,
						// because only then is the lookup reached.
						Method setter = getClass().getMethod(settername, method.getReturnType());
						setter.invoke(this, value);
					}
				}
				catch (Exception e)
				{
					// Any reflection failure stops the loop partway. Properties filled before the
					// failure stay changed, since this bean is modified directly rather than
					// through a copy.
					throw new RuntimeException("Erro inesperado (provavelmente getter '"
							+ method.getName() + "' e setter '"
							+ settername + "' nao seguem mesma nomenclatura: "
							+ e.getMessage(),
							e);
				}
			}
		}
		// Returns the same mutated instance, not a new bean, so calls can be chained.
		return this;
	}

	public Double getIcmsVICMSOp()
	{
		return icmsVICMSOp;
	}

	public Double getIcmsPDif()
	{
		return icmsPDif;
	}

	public Double getIcmsVICMSDif()
	{
		return icmsVICMSDif;
	}

	public Double getIcmsVCredSN()
	{
		return icmsVCredSN;
	}

	public Double getIcmsvICMSDeson()
	{
		return icmsvICMSDeson;
	}

	public String getIssCListServ()
	{
		return issCListServ;
	}

	public Integer getIssIndISS()
	{
		return issIndISS;
	}

	public Integer getIssIndIncentivo()
	{
		return issIndIncentivo;
	}

	public Double getVTotTrib()
	{
		return vTotTrib;
	}

	public Double getIcmsPST()
	{
		return icmsPST;
	}

	public String getIcmsUFST()
	{
		return icmsUFST;
	}

	public Double getIcmsVBCSTDest()
	{
		return icmsVBCSTDest;
	}

	public void setIcmsVICMSOp(Double icmsVICMSOp)
	{
		this.icmsVICMSOp = icmsVICMSOp;
	}

	public void setIcmsPDif(Double icmsPDif)
	{
		this.icmsPDif = icmsPDif;
	}

	public void setIcmsVICMSDif(Double icmsVICMSDif)
	{
		this.icmsVICMSDif = icmsVICMSDif;
	}

	public void setIcmsVCredSN(Double icmsVCredSN)
	{
		this.icmsVCredSN = icmsVCredSN;
	}

	public void setIcmsvICMSDeson(Double icmsvICMSDeson)
	{
		this.icmsvICMSDeson = icmsvICMSDeson;
	}

	public void setIcmsPST(Double icmsPST)
	{
		this.icmsPST = icmsPST;
	}

	public void setIcmsUFST(String icmsUFST)
	{
		this.icmsUFST = icmsUFST;
	}

	public void setIssCListServ(String issCListServ)
	{
		this.issCListServ = issCListServ;
	}

	public void setIssIndISS(Integer issIndISS)
	{
		this.issIndISS = issIndISS;
	}

	public void setIssIndIncentivo(Integer issIndIncentivo)
	{
		this.issIndIncentivo = issIndIncentivo;
	}

	public void setVTotTrib(Double vTotTrib)
	{
		this.vTotTrib = vTotTrib;
	}

	public void setIcmsVBCSTDest(Double icmsVBCSTDest)
	{
		this.icmsVBCSTDest = icmsVBCSTDest;
	}

	public Integer getPisCST()
	{
		return pisCST;
	}

	public Double getPisVBC()
	{
		return pisVBC;
	}

	public Double getPisAliq()
	{
		return pisAliq;
	}

	public Double getPisQBCProd()
	{
		return pisQBCProd;
	}

	public Double getPisVAliqProd()
	{
		return pisVAliqProd;
	}

	/**
	 * pisVPIS is the only BigDecimal property. Its getter and setter share that type, so the
	 * setter lookup in mergeWith still matches.
	 */
	public BigDecimal getPisVPIS()
	{
		return pisVPIS;
	}

	public Integer getCofinsCST()
	{
		return cofinsCST;
	}

	public Double getCofinsVBC()
	{
		return cofinsVBC;
	}

	public Double getCofinsAliq()
	{
		return cofinsAliq;
	}

	public Double getCofinsQBCProd()
	{
		return cofinsQBCProd;
	}

	public Double getCofinsVAliqProd()
	{
		return cofinsVAliqProd;
	}

	public Double getCofinsVCOFINS()
	{
		return cofinsVCOFINS;
	}

	private Integer pisCST;
	private Double pisVBC;
	private Double pisAliq;
	private Double pisQBCProd;
	private Double pisVAliqProd;
	private BigDecimal pisVPIS;

	public void setPisCST(Integer pisCST)
	{
		this.pisCST = pisCST;
	}

	public void setPisVBC(Double pisVBC)
	{
		this.pisVBC = pisVBC;
	}

	public void setPisAliq(Double pisAliq)
	{
		this.pisAliq = pisAliq;
	}

	public void setPisQBCProd(Double pisQBCProd)
	{
		this.pisQBCProd = pisQBCProd;
	}

	public void setPisVAliqProd(Double pisVAliqProd)
	{
		this.pisVAliqProd = pisVAliqProd;
	}

	public void setPisVPIS(BigDecimal pisVPIS)
	{
		this.pisVPIS = pisVPIS;
	}

	private Integer cofinsCST;
	private Double cofinsVBC;
	private Double cofinsAliq;
	private Double cofinsQBCProd;
	private Double cofinsVAliqProd;
	private Double cofinsVCOFINS;

	public void setCofinsCST(Integer cofinsCST)
	{
		this.cofinsCST = cofinsCST;
	}

	public void setCofinsVBC(Double cofinsVBC)
	{
		this.cofinsVBC = cofinsVBC;
	}

	public void setCofinsAliq(Double cofinsAliq)
	{
		this.cofinsAliq = cofinsAliq;
	}

	public void setCofinsQBCProd(Double cofinsQBCProd)
	{
		this.cofinsQBCProd = cofinsQBCProd;
	}

	public void setCofinsVAliqProd(Double cofinsVAliqProd)
	{
		this.cofinsVAliqProd = cofinsVAliqProd;
	}

	public void setCofinsVCOFINS(Double cofinsVCOFINS)
	{
		this.cofinsVCOFINS = cofinsVCOFINS;
	}

	/**
	 * Copies through public getters and setters, plus the FCP-CST20 and any-CST deduction flags,
	 * whose setters do not match their getters; values are shared by reference, not deep copied.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		try
		{
			// cloneBean creates a new instance through the no-argument constructor and copies each
			// property that has a matching getter and setter. deveDeduzirVICMSdoPISeCOFINS needs
			// no manual step, because its is-getter and setter both use boolean.
			ComplementoProdutoBean copia = (ComplementoProdutoBean) BeanUtils.cloneBean(this);
			copia.preencherFcpCst20 = this.preencherFcpCst20;
			copia.deducaoQualquerCst = this.deducaoQualquerCst;
			return copia;
		}
		catch (IllegalAccessException | InstantiationException | InvocationTargetException
				| NoSuchMethodException e)
		{
			// Each checked reflection failure becomes a CloneNotSupportedException that keeps only
			// the exception's simple class name and message; the original cause is not attached.
			throw new CloneNotSupportedException(
					e.getClass().getSimpleName() + ": " + e.getMessage());
		}
	}

	private Double descTot;

	public Double getDescTot()
	{
		return descTot;
	}

	public void setDescTot(Double descTot)
	{
		this.descTot = descTot;
	}

	/**
	 * Flag que indica se o valor do ICMS do produto deve ser deduzido do
	 * PIS e COFINS.
	 */
	private Boolean deveDeduzirVICMSdoPISeCOFINS = Boolean.FALSE;

	/**
	 * Unboxes the field. It cannot become null, because the setter takes a primitive boolean,
	 * which is autoboxed on assignment.
	 */
	public boolean isDeveDeduzirVICMSdoPISeCOFINS()
	{
		return deveDeduzirVICMSdoPISeCOFINS;
	}

	public void setDeveDeduzirVICMSdoPISeCOFINS(boolean deveDeduzirVICMSdoPISeCOFINS)
	{
		this.deveDeduzirVICMSdoPISeCOFINS = deveDeduzirVICMSdoPISeCOFINS;
	}

	/**
	 * Indica se a dedução do ICMS do PIS e COFINS se aplica a qualquer CST.
	 */
	private Boolean deducaoQualquerCst = Boolean.FALSE;

	/**
	 * Unboxes the field on read. The setter accepts a Boolean, so passing it null makes this
	 * getter throw NullPointerException.
	 */
	public boolean isDeducaoQualquerCst()
	{
		return deducaoQualquerCst;
	}

	public void setDeducaoQualquerCst(Boolean deducaoQualquerCst)
	{
		this.deducaoQualquerCst = deducaoQualquerCst;
	}

	/**
	 * Indica que o CST 20 deve ser preenchido com FCP.
	 */
	private Boolean preencherFcpCst20 = Boolean.FALSE;

	/**
	 * Unboxes the field on read, so a null stored through setPreecherFcpCst20 makes this getter
	 * throw NullPointerException.
	 */
	public boolean isPreencherFcpCst20()
	{
		return preencherFcpCst20;
	}

	/**
	 * The misspelled name means bean introspection does not treat this as the writer of
	 * isPreencherFcpCst20. Code that sets this flag by property name will not reach this method.
	 */
	public void setPreecherFcpCst20(Boolean preencherFcpQualquerCst)
	{
		this.preencherFcpCst20 = preencherFcpQualquerCst;
	}

	public Double getIcmsPFCP()
	{
		return this.icmsPFCP;
	}

	public void setIcmsPFCP(Double icmsPFCP)
	{
		this.icmsPFCP = icmsPFCP;
	}

	public Double getIcmsVBCFCP()
	{
		return icmsVBCFCP;
	}

	public void setIcmsVBCFCP(Double icmsVBCFCP)
	{
		this.icmsVBCFCP = icmsVBCFCP;
	}

	public Double getpRedBCEfet()
	{
		return pRedBCEfet;
	}

	public void setpRedBCEfet(Double pRedBCEfet)
	{
		this.pRedBCEfet = pRedBCEfet;
	}

	public Double getvBCEfet()
	{
		return vBCEfet;
	}

	public void setvBCEfet(Double vBCEfet)
	{
		this.vBCEfet = vBCEfet;
	}

	public Double getpICMSEfet()
	{
		return pICMSEfet;
	}

	public void setpICMSEfet(Double pICMSEfet)
	{
		this.pICMSEfet = pICMSEfet;
	}

	public Double getvICMSEfet()
	{
		return vICMSEfet;
	}

	public void setvICMSEfet(Double vICMSEfet)
	{
		this.vICMSEfet = vICMSEfet;
	}

	/* pFCP */
	private Double icmsPFCP;

	/* vBCFCP */
	private Double icmsVBCFCP;

	private Double pRedBCEfet;
	private Double vBCEfet;
	private Double pICMSEfet;
	private Double vICMSEfet;

	private Double icmsVBCSTDest;
	/**
	 * These fields are written by setIndEscala and setCNPJFab, declared earlier in the class.
	 */
	private String indEscala, CNPJFab;

	public String getIndEscala()
	{
		return indEscala;
	}

	@Override
	public String getCNPJFab()
	{
		return CNPJFab;
	}

	@Override
	public String getcBenef()
	{
		return cBenef;
	}

	private String cBenef;

	private String indDeduzDeson;

	/**
	 * indDeduzDeson and cBenefRBC are the only properties whose setters belong to
	 * IComplementoProduto. A caller holding only the interface can still change these two values.
	 */
	@Override
	public String getIndDeduzDeson()
	{
		return this.indDeduzDeson;
	}

	@Override
	public void setIndDeduzDeson(String indDeduzDeson)
	{
		this.indDeduzDeson = indDeduzDeson;
	}

	/**
	 * Like the other properties, cBenefRBC starts null, so mergeWith fills it from the other bean
	 * until a value is set here.
	 */
	private String cBenefRBC;

	@Override
	public String getcBenefRBC()
	{
		return cBenefRBC;
	}

	@Override
	public void setcBenefRBC(String cBenefRBC)
	{
		this.cBenefRBC = cBenefRBC;
	}
}
