package br.com.zenmeren.me.recepcao.nd;

import br.com.zenmeren.conversor.txt.FalhaArquivoException;
import br.com.zenmeren.nfe.TIpi;
import br.com.zenmeren.nfe.TNFe;

import org.apache.commons.lang3.StringUtils;

/**
 * Each grupoNNNN method handles one record of the layout. It attaches the record's data to the
 * last det of this.inf, so a record must come after the item line it belongs to.
 */
public class ConversorNDV4_00 extends AbstractConversorND {

	@Override
	protected void grupo3181(String[] campos) throws FalhaArquivoException {
		//validar preenchimento do layout
    	String estrutura = "3181;CST;vBC;pIPI;vIPI";
    	// Validation runs before any lookup, so a record with missing required fields fails before
    	// the document is touched. The "\\;" argument is a regex, with the semicolon escaped.
    	this.conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
    	TIpi ipi = null;
    	try {
	    	//conversão dos dados do layout para o XML
	    	int sizeDet = this.inf.getDetArray().length;
	    	// sizeDet-1 selects the most recent item. With no items this is getDetArray(-1), which
	    	// lands in the IndexOutOfBoundsException handler below.
	    	ipi = this.inf.getDetArray(sizeDet-1).getImposto().getIPI();
    	} catch (IndexOutOfBoundsException e) {
    		String msg = "problema na conversão do grupo '3181'";
    		this.log.error(msg, e);
    		throw new IndexOutOfBoundsException(msg);
    	} catch (NullPointerException e) {
    		this.log.error("Erro na conversão do grupo '3181': obrigatória informação do grupo '3180'", e);
    		throw new FalhaArquivoException("Erro na conversão do grupo '3181': obrigatória informação do grupo '3180'");
    	}
    	// addNewIPITrib adds a new child each time it is called, so it runs once per 3181 record,
    	// after the lookup has succeeded.
    	TIpi.IPITrib ipiTrib = ipi.addNewIPITrib();
    	//varrer campos do layout
		int i = 1; //começar após TAG
    	// Index 0 holds the record tag, so data starts at 1. Fields are read in the order of
    	// estrutura: CST=1, vBC=2, pIPI=3, vIPI=4.
    	ipiTrib.setCST(TIpi.IPITrib.CST.Enum.forString(campos[i++]));
    	ipiTrib.setVBC(campos[i++]);
    	ipiTrib.setPIPI(campos[i++]);
    	// This is the last field, so the index is read without the post-increment.
    	ipiTrib.setVIPI(campos[i  ]);
	}
	@Override
	protected void grupo3182(String[] campos) throws FalhaArquivoException {
		//validar preenchimento do layout
    	String estrutura = "3182;CST;qUnid;vUnid;vIPI";
    	// Same validation as 3181, but with the quantity-based IPI fields.
    	this.conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
    	TIpi ipi = null;
    	try {
	    	//conversão dos dados do layout para o XML
	    	int sizeDet = this.inf.getDetArray().length;
	    	// Same lookup as 3181. 3182 also depends on the IPI block that group 3180 creates.
	    	ipi = this.inf.getDetArray(sizeDet-1).getImposto().getIPI();
    	} catch (IndexOutOfBoundsException e) {
    		String msg = "problema na conversão do grupo '3182'";
    		this.log.error(msg, e);
    		throw new IndexOutOfBoundsException(msg);
    	} catch (NullPointerException e) {
    		this.log.error("Erro na conversão do grupo '3182': obrigatória informação do grupo '3180'", e);
    		throw new FalhaArquivoException("Erro na conversão do grupo '3182': obrigatória informação do grupo '3180'");
    	}
    	// This builds the same IPITrib element as 3181, filled with qUnid/vUnid instead of
    	// vBC/pIPI.
    	TIpi.IPITrib ipiTrib = ipi.addNewIPITrib();
    	//varrer campos do layout
		int i = 1; //começar após TAG
    	ipiTrib.setCST(TIpi.IPITrib.CST.Enum.forString(campos[i++]));
    	ipiTrib.setQUnid(campos[i++]);
    	ipiTrib.setVUnid(campos[i++]);
    	ipiTrib.setVIPI(campos[i  ]);
    }
    @Override
    protected void grupo3190(String[] campos) throws FalhaArquivoException {
    	//validar preenchimento do layout
    	String estrutura = "3190;CST";
    	// Only the CST field follows the tag in this record.
    	this.conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
    	TIpi.IPINT ipiNT = null;
    	try {
	    	//conversão dos dados do layout para o XML
	    	int sizeDet = this.inf.getDetArray().length;
	    	// Here the IPINT child is created inside the try. A missing IPI block therefore
	    	// reaches the NullPointerException handler and is reported as a missing 3180.
	    	ipiNT = this.inf.getDetArray(sizeDet-1).getImposto().getIPI().addNewIPINT();
    	} catch (IndexOutOfBoundsException e) {
    		String msg = "problema na conversão do grupo '3190'";
    		this.log.error(msg, e);
    		throw new IndexOutOfBoundsException(msg);
    	} catch (NullPointerException e) {
    		this.log.error("Erro na conversão do grupo '3190': obrigatória informação do grupo '3180'", e);
    		throw new FalhaArquivoException("Erro na conversão do grupo '3190': obrigatória informação do grupo '3180'");
    	}
    	//varrer campos do layout
    	ipiNT.setCST(TIpi.IPINT.CST.Enum.forString(campos[1]));
    }
    @Override
	protected void grupo3195(String[] campos) throws FalhaArquivoException {
		//validar preenchimento do layout
    	String estrutura = "3195;vBC;vDespAdu;vII;vIOF";
    	// 3195 fills the import tax (II) of the current item. All four values are required.
    	this.conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
    	TNFe.InfNFe.Det.Imposto imp = null;
    	try {
	    	//conversão dos dados do layout para o XML
	    	int sizeDet = this.inf.getDetArray().length;
	    	// A null imposto here is reported as a missing ICMS group. The other handlers name
	    	// group 3000 or 3180 instead.
	    	imp = this.inf.getDetArray(sizeDet-1).getImposto();
    	} catch (IndexOutOfBoundsException e) {
    		String msg = "problema na conversão do grupo '3195'";
    		this.log.error(msg, e);
    		throw new IndexOutOfBoundsException(msg);
    	} catch (NullPointerException e) {
    		this.log.error("Erro na conversão do grupo '3195': obrigatória informação de um grupo ICMS", e);
    		throw new FalhaArquivoException("Erro na conversão do grupo '3195': obrigatória informação de um grupo ICMS");
    	}
    	// Adds one II element to the item's imposto for each 3195 record.
    	TNFe.InfNFe.Det.Imposto.II impImport = imp.addNewII();
    	//varrer campos do layout
		int i = 1; //começar após TAG
    	impImport.setVBC(campos[i++]);
    	impImport.setVDespAdu(campos[i++]);
    	impImport.setVII(campos[i++]);
    	impImport.setVIOF(campos[i  ]);
	}
    @Override
	protected void grupo3197(String[] campos) throws FalhaArquivoException {
		//validar preenchimento do layout
    	String estrutura = "3197;vBC;vAliq;vISSQN;cMunFG;cListServ;vDeducao?;vOutro?;vDescIncond?;vDescCond?;vISSRet?;indISS;cServico?;cMun?;cPais?;nProcesso?;indIncentivo";
    	// In estrutura, fields ending in "?" are optional for validarCamposObrigatorios. The
    	// values are still read by fixed position, so the record must keep all 16 slots, with
    	// optional ones left empty.
    	this.conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
    	TNFe.InfNFe.Det det = null;
    	// This handler catches only IndexOutOfBoundsException. The imposto comes from
    	// getImposto(det), not from det.getImposto().
    	try {
	    	//conversão dos dados do layout para o XML
	    	int sizeDet = this.inf.getDetArray().length;
	    	det = this.inf.getDetArray(sizeDet-1);
    	} catch (IndexOutOfBoundsException e) {
    		String msg = "problema na conversão do grupo '3197'";
    		this.log.error(msg, e);
    		throw new IndexOutOfBoundsException(msg);
    	}
    	// addNewISSQN creates the ISSQN element under whatever imposto getImposto(det) returns for
    	// this item.
    	TNFe.InfNFe.Det.Imposto.ISSQN issqn = this.getImposto(det).addNewISSQN();
    	//varrer campos do layout
		int i = 0; //começar após TAG
		//Valor da Base de Cálculo do ISSQN
		i++;   issqn.setVBC(campos[i]);
		//Alíquota do ISSQN
		i++;   issqn.setVAliq(campos[i]);
		//Valor do ISSQN
		i++;   issqn.setVISSQN(campos[i]);
		//Código de Município de Ocorrência do Fato Gerador do ISSQN
		i++;   issqn.setCMunFG(campos[i]);
		//Lista de Serviços, conforme Código Tributário Municipal
		i++;   issqn.setCListServ(campos[i]);
		//Valor Dedução para Redução da Base de Cálculo
		i++;   if(StringUtils.isNotBlank(campos[i])) issqn.setVDeducao(campos[i]);
		//Valor Outras Retenções
		i++;   if(StringUtils.isNotBlank(campos[i])) issqn.setVOutro(campos[i]);
		//Valor Desconto Incondicionado
		i++;   if(StringUtils.isNotBlank(campos[i])) issqn.setVDescIncond(campos[i]);
		//Valor Desconto Condicionado
		i++;   if(StringUtils.isNotBlank(campos[i])) issqn.setVDescCond(campos[i]);
		//Valor Retenção ISS
		i++;   if(StringUtils.isNotBlank(campos[i])) issqn.setVISSRet(campos[i]);
		//Indicador da Exigibilidade do ISS
		i++;   issqn.setIndISS(TNFe.InfNFe.Det.Imposto.ISSQN.IndISS.Enum.forString(campos[i]));
		//Código do Serviço Prestado
		i++;   if(StringUtils.isNotBlank(campos[i])) issqn.setCServico(campos[i]);
		//Código do Município de incidência
		i++;   if(StringUtils.isNotBlank(campos[i])) issqn.setCMun(campos[i]);
		//Código do País de Incidência do Serviço
		i++;   if(StringUtils.isNotBlank(campos[i])) issqn.setCPais(campos[i]);
		//Número do Processo Jurídico/Administrativo de Suspensão da Exigibilidade do ISS
		i++;   if(StringUtils.isNotBlank(campos[i])) issqn.setNProcesso(campos[i]);
		//Indicador de Incentivo Fiscal
		i++;   issqn.setIndIncentivo(TNFe.InfNFe.Det.Imposto.ISSQN.IndIncentivo.Enum.forString(campos[i]));
	}

    /**
     * For PIS, groups 3200, 3210, 3220, 3230 and 3231 each create one PIS variant through
     * getPIS(det). Which group is sent decides which variant appears.
     */
    @Override
    protected void grupo3200(String[] campos) throws FalhaArquivoException {
    	//validar preenchimento do layout
    	String estrutura = "3200;CST;vBC;pPIS;vPIS";
    	// Fields: tag, CST, vBC, pPIS, vPIS, read from index 1 onward.
    	this.conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
    	TNFe.InfNFe.Det det = null;
    	try {
	    	//conversão dos dados do layout para o XML
	    	int sizeDet = this.inf.getDetArray().length;
	    	// Only the item is looked up here. PIS itself is reached through getPIS(det) after the
	    	// try.
	    	det = this.inf.getDetArray(sizeDet-1);
    	} catch (IndexOutOfBoundsException e) {
    		String msg = "problema na conversão do grupo '3200'";
    		this.log.error(msg, e);
    		throw new IndexOutOfBoundsException(msg);
    	} catch (NullPointerException e) {
    		this.log.error("Erro na conversão do grupo '3200': obrigatória informação do grupo '3000' e de ISSQN ou ICMS", e);
    		throw new FalhaArquivoException("Erro na conversão do grupo '3200': obrigatória informação do grupo '3000' e de ISSQN ou ICMS");
    	}
    	// The rate-based PIS variant (PISAliq) is built from base and percentage.
    	TNFe.InfNFe.Det.Imposto.PIS.PISAliq pisAliq = this.getPIS(det).addNewPISAliq();
    	//varrer campos do layout
		int i = 1; //começar após TAG
    	pisAliq.setCST(TNFe.InfNFe.Det.Imposto.PIS.PISAliq.CST.Enum.forString(campos[i++]));
    	pisAliq.setVBC(campos[i++]);
    	pisAliq.setPPIS(campos[i++]);
    	pisAliq.setVPIS(campos[i  ]);
	}
	@Override
	protected void grupo3210(String[] campos) throws FalhaArquivoException {
		//validar preenchimento do layout
    	String estrutura = "3210;CST;qBCProd;vAliqProd;vPIS";
    	// This is the quantity-based PIS layout: qBCProd, vAliqProd, vPIS.
    	this.conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
    	TNFe.InfNFe.Det det = null;
    	try {
	    	//conversão dos dados do layout para o XML
	    	int sizeDet = this.inf.getDetArray().length;
	    	det = this.inf.getDetArray(sizeDet-1);
    	} catch (IndexOutOfBoundsException e) {
    		String msg = "problema na conversão do grupo '3210'";
    		this.log.error(msg, e);
    		throw new IndexOutOfBoundsException(msg);
    	} catch (NullPointerException e) {
    		this.log.error("Erro na conversão do grupo '3210': obrigatória informação do grupo '3000' e de ISSQN ou ICMS", e);
    		throw new FalhaArquivoException("Erro na conversão do grupo '3210': obrigatória informação do grupo '3000' e de ISSQN ou ICMS");
    	}
    	// The PISQtde variant uses quantity times the value per unit instead of a percentage.
    	TNFe.InfNFe.Det.Imposto.PIS.PISQtde pisQtde = this.getPIS(det).addNewPISQtde();
    	//varrer campos do layout
		int i = 1; //começar após TAG
    	pisQtde.setCST(TNFe.InfNFe.Det.Imposto.PIS.PISQtde.CST.Enum.forString(campos[i++]));
    	pisQtde.setQBCProd(campos[i++]);
    	pisQtde.setVAliqProd(campos[i++]);
    	pisQtde.setVPIS(campos[i  ]);
	}
	@Override
	protected void grupo3220(String[] campos) throws FalhaArquivoException {
		//validar preenchimento do layout
    	String estrutura = "3220;CST";
    	// Only CST follows the tag.
    	this.conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
    	TNFe.InfNFe.Det det = null;
    	try {
	    	//conversão dos dados do layout para o XML
	    	int sizeDet = this.inf.getDetArray().length;
	    	det = this.inf.getDetArray(sizeDet-1);
    	} catch (IndexOutOfBoundsException e) {
    		String msg = "problema na conversão do grupo '3220'";
    		this.log.error(msg, e);
    		throw new IndexOutOfBoundsException(msg);
    	} catch (NullPointerException e) {
    		this.log.error("Erro na conversão do grupo '3220': obrigatória informação do grupo '3000' e de ISSQN ou ICMS", e);
    		throw new FalhaArquivoException("Erro na conversão do grupo '3220': obrigatória informação do grupo '3000' e de ISSQN ou ICMS");
    	}
    	// The PISNT variant carries only the CST.
    	TNFe.InfNFe.Det.Imposto.PIS.PISNT pisNT = this.getPIS(det).addNewPISNT();
    	//varrer campos do layout
    	pisNT.setCST(TNFe.InfNFe.Det.Imposto.PIS.PISNT.CST.Enum.forString(campos[1]));
	}
	@Override
	protected void grupo3230(String[] campos) throws FalhaArquivoException {
		//validar preenchimento do layout
    	String estrutura = "3230;CST;vBC;pPIS;vPIS";
    	// Same fields as 3200, but the values go into the PISOutr variant.
    	this.conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
    	TNFe.InfNFe.Det det = null;
    	try {
	    	//conversão dos dados do layout para o XML
	    	int sizeDet = this.inf.getDetArray().length;
	    	det = this.inf.getDetArray(sizeDet-1);
    	} catch (IndexOutOfBoundsException e) {
    		String msg = "problema na conversão do grupo '3230'";
    		this.log.error(msg, e);
    		throw new IndexOutOfBoundsException(msg);
    	} catch (NullPointerException e) {
    		this.log.error("Erro na conversão do grupo '3230': obrigatória informação do grupo '3000' e de ISSQN ou ICMS", e);
    		throw new FalhaArquivoException("Erro na conversão do grupo '3230': obrigatória informação do grupo '3000' e de ISSQN ou ICMS");
    	}
    	// PISOutr is filled with base and percentage here. 3231 fills the same element type with
    	// quantity fields.
    	TNFe.InfNFe.Det.Imposto.PIS.PISOutr pisOutr = this.getPIS(det).addNewPISOutr();
    	//varrer campos do layout
		int i = 1; //começar após TAG
    	pisOutr.setCST(TNFe.InfNFe.Det.Imposto.PIS.PISOutr.CST.Enum.forString(campos[i++]));
    	pisOutr.setVBC(campos[i++]);
    	pisOutr.setPPIS(campos[i++]);
    	pisOutr.setVPIS(campos[i  ]);
	}
	@Override
	protected void grupo3231(String[] campos) throws FalhaArquivoException {
		//validar preenchimento do layout
    	String estrutura = "3231;CST;qBCProd;vAliqProd;vPIS";
    	// This is the quantity form of PISOutr: qBCProd, vAliqProd, vPIS.
    	this.conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
    	TNFe.InfNFe.Det det = null;
    	try {
	    	//conversão dos dados do layout para o XML
	    	int sizeDet = this.inf.getDetArray().length;
	    	det = this.inf.getDetArray(sizeDet-1);
    	} catch (IndexOutOfBoundsException e) {
    		String msg = "problema na conversão do grupo '3231'";
    		this.log.error(msg, e);
    		throw new IndexOutOfBoundsException(msg);
    	} catch (NullPointerException e) {
    		this.log.error("Erro na conversão do grupo '3231': obrigatória informação do grupo '3000' e de ISSQN ou ICMS", e);
    		throw new FalhaArquivoException("Erro na conversão do grupo '3231': obrigatória informação do grupo '3000' e de ISSQN ou ICMS");
    	}
    	// This creates a new PISOutr, just as 3230 does. The record's quantity fields replace
    	// vBC/pPIS.
    	TNFe.InfNFe.Det.Imposto.PIS.PISOutr pisOutr = this.getPIS(det).addNewPISOutr();
    	//varrer campos do layout
		int i = 1; //começar após TAG
    	pisOutr.setCST(TNFe.InfNFe.Det.Imposto.PIS.PISOutr.CST.Enum.forString(campos[i++]));
    	pisOutr.setQBCProd(campos[i++]);
    	pisOutr.setVAliqProd(campos[i++]);
    	pisOutr.setVPIS(campos[i  ]);
	}
	@Override
	protected void grupo3240(String[] campos) throws FalhaArquivoException {
		//validar preenchimento do layout
    	String estrutura = "3240;vBC;pPIS;vPIS;indSomaPISST?";
    	// indSomaPISST is optional. The slot must still exist, because it is read at index 4.
    	this.conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
    	TNFe.InfNFe.Det det = null;
    	try {
	    	//conversão dos dados do layout para o XML
	    	int sizeDet = this.inf.getDetArray().length;
	    	// The PISST lookup goes through getImposto(det), in the same way as 3197.
	    	det = this.inf.getDetArray(sizeDet-1);
    	} catch (IndexOutOfBoundsException e) {
    		String msg = "problema na conversão do grupo '3240'";
    		this.log.error(msg, e);
    		throw new IndexOutOfBoundsException(msg);
    	} catch (NullPointerException e) {
    		this.log.error("Erro na conversão do grupo '3240': obrigatória informação do grupo '3000' e de ISSQN ou ICMS", e);
    		throw new FalhaArquivoException("Erro na conversão do grupo '3240': obrigatória informação do grupo '3000' e de ISSQN ou ICMS");
    	}
    	// PISST is a sibling of PIS under imposto, not a variant inside it.
    	TNFe.InfNFe.Det.Imposto.PISST pisST = this.getImposto(det).addNewPISST();
    	//varrer campos do layout
		int i = 1; //começar após TAG
    	pisST.setVBC(campos[i++]);
    	pisST.setPPIS(campos[i++]);
    	pisST.setVPIS(campos[i++]);
    	// The flag is set only when the field has text. A blank field leaves indSomaPISST absent
    	// from the element.
    	if(StringUtils.isNotBlank(campos[i])) {
			pisST.setIndSomaPISST(TNFe.InfNFe.Det.Imposto.PISST.IndSomaPISST.Enum.forString(campos[i]));
    	}
	}
	@Override
	protected void grupo3250(String[] campos) throws FalhaArquivoException {
		//validar preenchimento do layout
    	String estrutura = "3250;qBCProd;vAliqProd;vPIS;indSomaPISST?";
    	// This is the quantity form of PIS ST, with the same optional trailing indSomaPISST slot.
    	this.conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
    	TNFe.InfNFe.Det.Imposto imp = null;
    	try {
	    	//conversão dos dados do layout para o XML
	    	int sizeDet = this.inf.getDetArray().length;
	    	// Unlike 3240, this reads det.getImposto() directly inside the try. A missing imposto
	    	// is therefore caught here and reported as a layout error.
	    	imp = this.inf.getDetArray(sizeDet-1).getImposto();
    	} catch (IndexOutOfBoundsException e) {
    		String msg = "problema na conversão do grupo '3250'";
    		this.log.error(msg, e);
    		throw new IndexOutOfBoundsException(msg);
    	} catch (NullPointerException e) {
    		this.log.error("Erro na conversão do grupo '3250': obrigatória informação do grupo '3000' e de ISSQN ou ICMS", e);
    		throw new FalhaArquivoException("Erro na conversão do grupo '3250': obrigatória informação do grupo '3000' e de ISSQN ou ICMS");
    	}
    	// Each 3250 record adds a new PISST element to the current item.
    	TNFe.InfNFe.Det.Imposto.PISST pisST = imp.addNewPISST();
    	//varrer campos do layout
		int i = 1; //começar após TAG
    	pisST.setQBCProd(campos[i++]);
    	pisST.setVAliqProd(campos[i++]);
    	pisST.setVPIS(campos[i++]);
    	// Blank means the flag is omitted. A non-blank value is converted through the enum's
    	// forString.
    	if(StringUtils.isNotBlank(campos[i])) {
			pisST.setIndSomaPISST(TNFe.InfNFe.Det.Imposto.PISST.IndSomaPISST.Enum.forString(campos[i]));
    	}
	}

	@Override
	protected void grupo3300(String[] campos) throws FalhaArquivoException {
		//validar preenchimento do layout
    	String estrutura = "3300;CST;vBC;pCOFINS;vCOFINS";
    	// For COFINS, groups 3300, 3310 and 3320 mirror the PIS groups 3200, 3210 and 3220, with
    	// COFINS field names.
    	this.conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
    	TNFe.InfNFe.Det det = null;
    	try {
	    	//conversão dos dados do layout para o XML
	    	int sizeDet = this.inf.getDetArray().length;
	    	// Only the item is looked up inside the try. COFINS is reached through getCOFINS(det)
	    	// afterwards.
	    	det = this.inf.getDetArray(sizeDet-1);
    	} catch (IndexOutOfBoundsException e) {
    		String msg = "problema na conversão do grupo '3300'";
    		this.log.error(msg, e);
    		throw new IndexOutOfBoundsException(msg);
    	} catch (NullPointerException e) {
    		this.log.error("Erro na conversão do grupo '3300': obrigatória informação do grupo '3000' e de ISSQN ou ICMS", e);
    		throw new FalhaArquivoException("Erro na conversão do grupo '3300': obrigatória informação do grupo '3000' e de ISSQN ou ICMS");
    	}
    	// The rate-based COFINS variant is built from vBC and pCOFINS.
    	TNFe.InfNFe.Det.Imposto.COFINS.COFINSAliq cofinsAliq = this.getCOFINS(det).addNewCOFINSAliq();
    	//varrer campos do layout
		int i = 1; //começar após TAG
    	cofinsAliq.setCST(TNFe.InfNFe.Det.Imposto.COFINS.COFINSAliq.CST.Enum.forString(campos[i++]));
    	cofinsAliq.setVBC(campos[i++]);
    	cofinsAliq.setPCOFINS(campos[i++]);
    	cofinsAliq.setVCOFINS(campos[i  ]);
	}
	@Override
	protected void grupo3310(String[] campos) throws FalhaArquivoException {
		//validar preenchimento do layout
    	String estrutura = "3310;CST;qBCProd;vAliqProd;vCOFINS";
    	// This is the quantity-based COFINS layout: qBCProd, vAliqProd, vCOFINS.
    	this.conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
    	TNFe.InfNFe.Det det = null;
    	try {
	    	//conversão dos dados do layout para o XML
	    	int sizeDet = this.inf.getDetArray().length;
	    	det = this.inf.getDetArray(sizeDet-1);
    	} catch (IndexOutOfBoundsException e) {
    		String msg = "problema na conversão do grupo '3310'";
    		this.log.error(msg, e);
    		throw new IndexOutOfBoundsException(msg);
    	} catch (NullPointerException e) {
    		this.log.error("Erro na conversão do grupo '3310': obrigatória informação do grupo '3000' e de ISSQN ou ICMS", e);
    		throw new FalhaArquivoException("Erro na conversão do grupo '3310': obrigatória informação do grupo '3000' e de ISSQN ou ICMS");
    	}
    	// The COFINSQtde variant uses quantity times the value per unit.
    	TNFe.InfNFe.Det.Imposto.COFINS.COFINSQtde cofinsQtde = this.getCOFINS(det).addNewCOFINSQtde();
    	//varrer campos do layout
		int i = 1; //começar após TAG
    	cofinsQtde.setCST(TNFe.InfNFe.Det.Imposto.COFINS.COFINSQtde.CST.Enum.forString(campos[i++]));
    	cofinsQtde.setQBCProd(campos[i++]);
    	cofinsQtde.setVAliqProd(campos[i++]);
    	cofinsQtde.setVCOFINS(campos[i  ]);
	}
	@Override
	protected void grupo3320(String[] campos) throws FalhaArquivoException {
		//validar preenchimento do layout
    	String estrutura = "3320;CST";
    	// Only CST follows the tag.
    	this.conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
    	TNFe.InfNFe.Det det = null;
    	try {
	    	//conversão dos dados do layout para o XML
	    	int sizeDet = this.inf.getDetArray().length;
	    	det = this.inf.getDetArray(sizeDet-1);
    	} catch (IndexOutOfBoundsException e) {
    		String msg = "problema na conversão do grupo '3320'";
    		this.log.error(msg, e);
    		throw new IndexOutOfBoundsException(msg);
    	} catch (NullPointerException e) {
    		this.log.error("Erro na conversão do grupo '3320': obrigatória informação do grupo '3000' e de ISSQN ou ICMS", e);
    		throw new FalhaArquivoException("Erro na conversão do grupo '3320': obrigatória informação do grupo '3000' e de ISSQN ou ICMS");
    	}
    	// The COFINSNT variant holds only the CST, read from index 1 because index 0 is the tag.
    	TNFe.InfNFe.Det.Imposto.COFINS.COFINSNT cofinsNT = this.getCOFINS(det).addNewCOFINSNT();
    	cofinsNT.setCST(TNFe.InfNFe.Det.Imposto.COFINS.COFINSNT.CST.Enum.forString(campos[1]));
	}
	
	
}
