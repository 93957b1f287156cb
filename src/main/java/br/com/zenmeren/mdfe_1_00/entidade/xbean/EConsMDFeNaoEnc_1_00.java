/*
 * Holds an XMLBeans query document that is either built from UF, version, environment and CNPJ, or
 * parsed from existing XML. The building constructor writes those values into the document and
 * keeps only the UF in a field. The version, environment and CNPJ getters read lazily from the
 * document and cache the result, so both construction paths answer them the same way. getXmlText
 * serializes the document on first use.
 */
package br.com.zenmeren.mdfe_1_00.entidade.xbean;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.nfe.util.XmlBeanUtil;
import br.com.zenmeren.nfe1_10.entidade.xbean.XbeanParseException;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;
import br.inf.portalfiscal.mdfe.ConsMDFeNaoEncDocument;
import br.inf.portalfiscal.mdfe.TAmb;
import br.inf.portalfiscal.mdfe.TConsMDFeNaoEnc;

import org.apache.commons.lang3.StringUtils;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;

public class EConsMDFeNaoEnc_1_00 implements ConsMDFeNaoEnc {


	private ConsMDFeNaoEncDocument consMDFeNaoEncDocument;

	private UF uf;
	
	private VERSAO_ME versao;

	private TIPO_AMBIENTE tpAmb;

	private UCpfCnpj cnpj;
	
	private String xmlText;

	/**
	 * Use ao criar uma Consulta de MDFe nao encerrado
	 * 
	 */
	public EConsMDFeNaoEnc_1_00(UF ufEmitente, VERSAO_ME versao, TIPO_AMBIENTE tpAmb, UCpfCnpj cnpj) {

		if (ufEmitente == null) {
			throw new IllegalArgumentException("uf obrigatorio");
		}
		if (versao == null) {
			throw new IllegalArgumentException("versao obrigatorio");
		}
		if (tpAmb == null) {
			throw new IllegalArgumentException("tpAmb obrigatorio");
		}
		if (cnpj == null) {
			throw new IllegalArgumentException("cnpj obrigatorio");
		}

		this.uf = ufEmitente;

		this.consMDFeNaoEncDocument = ConsMDFeNaoEncDocument.Factory.newInstance(new XmlOptions().setDocumentType(ConsMDFeNaoEncDocument.type));

		TConsMDFeNaoEnc consMDFeNaoEnc = consMDFeNaoEncDocument.addNewConsMDFeNaoEnc();
		// versao
		consMDFeNaoEnc.setVersao(versao.getVersao());
		// tpAmb
		consMDFeNaoEnc.setTpAmb(TAmb.Enum.forString(tpAmb.getValueString()));
		
		// cnpj
		consMDFeNaoEnc.setCNPJ(cnpj.getNoMask());
		
		consMDFeNaoEnc.setXServ("CONSULTAR NÃO ENCERRADOS");
		
	}

	/**
	 * Parsing passes no document-type option. Nothing here sets uf, so getUf returns null for
	 * instances built this way.
	 */
	public EConsMDFeNaoEnc_1_00(String xml) throws XbeanParseException {

		if (StringUtils.isBlank(xml)) {
			throw new IllegalArgumentException("Xml consulta MDFe nao encerrado obrigatorio!");
		}

		try {
			this.consMDFeNaoEncDocument = ConsMDFeNaoEncDocument.Factory.parse(xml);
		} catch (XmlException e) {
			throw new XbeanParseException(String.format("Falha ao Instanciar %s",	EConsMDFeNaoEnc_1_00.class.getName()), e);
		}

	}

	@Override
	public UF getUf() {
		return uf;
	}

	@Override
	public VERSAO_ME getVersao() {

		if (versao == null) {

			String v = consMDFeNaoEncDocument.getConsMDFeNaoEnc().getVersao().toString();

			versao = VERSAO_ME.from(v, MODELO_ME.MDFE);

		}

		return versao;
	}

	/**
	 * Replaces only the cached value; the document, and therefore the XML text, keeps the version
	 * already stored there.
	 */
	@Override
	public void setVersao(String versao) {
		this.versao = VERSAO_ME.from(versao, MODELO_ME.MDFE);
	}

	@Override
	public TIPO_AMBIENTE getTpAmb() {
		
		if(tpAmb == null) {
			tpAmb = TIPO_AMBIENTE.fromValue(consMDFeNaoEncDocument.getConsMDFeNaoEnc().getTpAmb().toString());			
		}
		
		return tpAmb;
	}
	
	@Override
	public UCpfCnpj getCnpj() {
		
		if(cnpj == null) {
			cnpj = new UCpfCnpj(consMDFeNaoEncDocument.getConsMDFeNaoEnc().getCNPJ());
		}
		
		return cnpj;
	}
	
	@Override
	public String getXmlText() {

		// Serialized on first call and cached while the text is non-blank.
		if (StringUtils.isBlank(xmlText)) {

			xmlText = XmlBeanUtil.xmlText(consMDFeNaoEncDocument);
		}

		return xmlText;
	}

}
