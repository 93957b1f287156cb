/*
 * Converts simplified pipe-delimited text into version 4.00 NF-e or NFC-e data by extending the
 * 3.10 converter and overriding only the hooks whose fields changed. getLeitor first normalizes
 * the raw content against a configured field map, then wraps it in a delimited reader. The
 * inherited flow then calls the overridden setters per group, which fill ComplementoProdutoBean,
 * CombustivelBean and OrderBean from positional constants. The versao field drives both
 * getVersaoME and isCompativel, so one class serves NFe or NFCe 4.00 depending on the constructor
 * used.
 */
package br.com.zenmeren.me.recepcao.txtsimplificado;

import br.com.zenmeren.conversor.txt.ConversorTxtUtil;
import br.com.zenmeren.conversor.txt.FalhaArquivoException;
import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.orderprocessor.complementadores.ComplementoProdutoBean;
import br.com.zenmeren.me.orderprocessor.model.CombustivelBean;
import br.com.zenmeren.me.orderprocessor.model.OrderBean;
import br.com.zenmeren.nfe.TNFe;
import br.com.zenmeren.util.LeitorTextoDelimitado;
import br.com.zenmeren.util.LeitorTextoDelimitado.Grupo;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.config.ConfigPool;
import br.com.zenmeren.xml.ApacheXmlbeansUtil;

import org.apache.commons.lang3.StringUtils;

import static br.com.zenmeren.me.recepcao.txtsimplificado.ConstantesPosicionaisTxtSimplificado.*;

public class PreConversorEnvioNFCeTxtSimplToXmlOobjV4_00 extends PreConversorEnvioNFCeTxtSimplToXmlOobjV3_10 {

	/**
	 * Leaves versao at its NFCE_4_00 default.
	 */
	PreConversorEnvioNFCeTxtSimplToXmlOobjV4_00() {
		super();
	}
	
	public PreConversorEnvioNFCeTxtSimplToXmlOobjV4_00(boolean fazerValidacao) {
		super(fazerValidacao);
	}

	public PreConversorEnvioNFCeTxtSimplToXmlOobjV4_00(MODELO_ME modeloDocumento, boolean fazerValidacao) {
		super(modeloDocumento, fazerValidacao);
		// Field initializers run before this constructor body, so the NFCE_4_00 default is set
		// first and this assignment replaces it; an NFe model gives NFE_4_00.
		versao = modeloDocumento.isNfe() ? VERSAO_ME.NFE_4_00 : VERSAO_ME.NFCE_4_00;
	}
	
	private static final String MAPA_DE_CAMPOS_TXT_SIMPLIFICADO = "map-campos-txtsimpl-V4_00";
	private static final String DESCRICAO_EAN_DEFAULT = "SEM GTIN";
	private static final String NOME_CAMPO_IND_ESCALA = "indEscala";

	@Override
	protected LeitorTextoDelimitado getLeitor(EMensagemCrua emsg) throws FalhaArquivoException {
		// Normalization uses the plain "|" while the reader gets the escaped "\\|", the form a
		// regular-expression split needs to treat the pipe literally.
		String txt = ConversorTxtUtil.normalizarTxt(emsg.getConteudo(), "|", ConfigPool.getConfig(MAPA_DE_CAMPOS_TXT_SIMPLIFICADO));
		return new LeitorTextoDelimitado(txt, "\\|");
	}
	
	@Override
	protected void processarGrupoDeCombustivelBase(CombustivelBean combustivelBean, Grupo grupoComb) {
		combustivelBean.setcProdANP(getLongOrNull(grupoComb.getCampo(GRUPO_COMB_CODIGO_PRODUTO_ANP)));
		combustivelBean.setDescANP(getStringOrNull(grupoComb.getCampo(GRUPO_COMB_DESC_ANP)));
		combustivelBean.setpGLP(getDoubleOrNull(grupoComb.getCampo(GRUPO_COMB_P_GLP)));
		combustivelBean.setpGNn(getDoubleOrNull(grupoComb.getCampo(GRUPO_COMB_P_GNN)));
		combustivelBean.setpGNi(getDoubleOrNull(grupoComb.getCampo(GRUPO_COMB_P_GNI)));
		combustivelBean.setvPart(getDoubleOrNull(grupoComb.getCampo(GRUPO_COMB_VPART)));
		// CODIF, qTemp and UFCons read from the _V_400 positions of the 4.00 layout, while the
		// fields above keep the shared group positions.
		combustivelBean.setCODIF(getIntegerOrNull(grupoComb.getCampo(GRUPO_COMB_CODIF_V_400)));
		combustivelBean.setqTemp(getDoubleOrNull(grupoComb.getCampo(GRUPO_COMB_QTEMP_V_400)));
		combustivelBean.setUFCons(getStringOrNull(grupoComb.getCampo(GRUPO_COMB_UF_CONS_V_400)));
	}
	
	@Override
	public VERSAO_ME getVersaoME() {
		return versao;
	}
	
	private VERSAO_ME versao = VERSAO_ME.NFCE_4_00;

	@Override
	public boolean isCompativel(VERSAO_ME versao) {
		// Matches only the version fixed at construction, so an instance built for the NFe model
		// rejects NFCE_4_00.
		return versao == this.versao;
	}
	
	@Override
	protected void setCean(Grupo grupoProd, ComplementoProdutoBean compl) {
		super.setCean(grupoProd, compl);
		// The raw field is checked after super has run, so an empty or whitespace-only code ends
		// as "SEM GTIN" whatever super stored.
		if(StringUtils.isBlank(grupoProd.getCampo(GRUPO_PROD_CODIGO_EAN))){//se o gtin não for enviado, deve-se utilizar 'sem gtin'
			compl.setcEAN(DESCRICAO_EAN_DEFAULT);
		}
	}
	@Override
	protected void setCeanTrib(Grupo grupoProd, ComplementoProdutoBean compl) {
		super.setCeanTrib(grupoProd, compl);
		// Copies compl's current cEAN, so the result depends on setCean having run first; for
		// example, with both codes blank, cEAN becomes "SEM GTIN" and cEANTrib copies it.
		if(StringUtils.isBlank(grupoProd.getCampo(GRUPO_PROD_CODIGO_EAN_TRIB))){//se o gtinTrib não for enviado, deve-se utilizar o mesmo gtin da tag cEAN
			compl.setcEANTrib(compl.getcEAN());
		}
	}
	
	@Override
	protected void setvTroco(Grupo ide, OrderBean<String, UCpfCnpj> bean) {
		// The change value is stored as text, with no numeric parsing.
		bean.setvTroco(getStringOrNull(ide.getCampo(GRUPO_IDE_VTROCO)));
	}
	
	@Override
	protected void setIndEscala(Grupo grupoProd, ComplementoProdutoBean compl) throws FalhaArquivoException {
		//indEscala (OPCIONAL)
		final String indEscala = grupoProd.getCampo(GRUPO_PROD_IND_ESCALA);
		// A blank field means the optional tag is omitted, and nothing is set.
		if(StringUtils.isNotBlank(indEscala)) {
			// XMLBeans forString gives null for a value outside the schema enumeration; that
			// result, the raw text, the group "PROD" and the field name are passed on so
			// validation can report the offending field.
			final TNFe.InfNFe.Det.Prod.IndEscala.Enum enumIndEscala = TNFe.InfNFe.Det.Prod.IndEscala.Enum.forString(indEscala);
			ApacheXmlbeansUtil.validarCampoEnumerado(
					enumIndEscala, TNFe.InfNFe.Det.Prod.IndEscala.class, indEscala, "PROD", NOME_CAMPO_IND_ESCALA);
			
			// The original string, not the enum, is what gets stored.
			compl.setIndEscala(indEscala);
		}
	}
	
	@Override
	protected void setCnpjFab(Grupo grupoProd, ComplementoProdutoBean compl) {
		compl.setCNPJFab(getStringOrNull(grupoProd.getCampo(GRUPO_PROD_CNPJ_FAB)));
	}
	
	@Override
	protected void setcBenef(Grupo grupoProd, ComplementoProdutoBean compl) {
		compl.setcBenef(getStringOrNull(grupoProd.getCampo(GRUPO_PROD_CBENEF)));
	}
	
	@Override
	protected void setpST(Grupo grupoProd, ComplementoProdutoBean compl) {
		compl.setIcmsPST(getDoubleOrNull(grupoProd.getCampo(GRUPO_PROD_ICMS_PST)));		
	}
	
	@Override
	protected void setPFCP(Grupo grupoProd, ComplementoProdutoBean compl) {
		compl.setIcmsPFCP(getDoubleOrNull(grupoProd.getCampo(GRUPO_PROD_ICMS_PFCP)));
	}
	
	@Override
	protected void setVBCFCP(Grupo grupoProd, ComplementoProdutoBean compl) {
		compl.setIcmsVBCFCP(getDoubleOrNull(grupoProd.getCampo(GRUPO_PROD_ICMS_VBCFCP)));
	}
}
