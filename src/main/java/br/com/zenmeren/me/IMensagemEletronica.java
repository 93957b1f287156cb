package br.com.zenmeren.me;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.TIPO_EMISSAO;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.entidade.MensagemEletronicaXml;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;

import java.util.Date;

import javax.persistence.Transient;

/**
 * Common contract for electronic fiscal messages: identification, issuer, XML content and totals.
 */
public interface IMensagemEletronica {

	// Tipo de Ambiente (TPAMB)
	TIPO_AMBIENTE getAmbiente();
	/**
	 * The comment words in capitals give the XML tag each value maps to.
	 */
	void setAmbiente(TIPO_AMBIENTE ambiente);

	/**
	 * The access key identifying the document.
	 */
	ChaveAcesso getChaveAcesso();
	void setChaveAcesso(ChaveAcesso chaveAcesso);

	// CNPJ do Emitente
	UCpfCnpj getCnpjEmit();
	void setCnpjEmit(UCpfCnpj cnpjEmit);

	// Data da Emissão (DHEMI)
	Date getDataEmissao();
	void setDataEmissao(Date d);

	// Código do Municipio da Emissão do Documento (CMUNEI)
	String getMunicipio();
	void setMunicipio(String municipio);

	// Número da Nota
	Integer getNumrDocumentoFiscal();
	void setNumrDocumentoFiscal(Integer num);

	// Série da Nota
	Integer getSerie();

	void setSerie(Integer serie);

	// Razão Social do Emitente (XNOME)
	String getRazaoSocialEmit();
	void setRazaoSocialEmit(String razaoSocialEmit);

	/**
	 * Insc. Estadual do Emitente
	 */
	String getInscricaoEstadualEmit();

	// Tipo de Emissão da Nota
	TIPO_EMISSAO getTipoEmissao();
	void setTipoEmissao(TIPO_EMISSAO tipoEmissao);

	// UF Emitente (CUF)
	UF getUfReceptora();
	void setUfReceptora(UF uf);

	// Versao do Documento (VERSAO)
	String getVersao();
	void setVersao(String versao);

	
	// Modelo de Mensagem Eletronica
	MODELO_ME getModelo();

	// Valor verificador do XML modelo de mensagem eletrônica
	String getDigestValue();
	void setDigestValue(String digestValue);

	/**
	 * The XML currently in force, kept apart from the normal and contingency versions below.
	 */
	String getXmlVigente();
	void setXmlVigente(String xml);

	/**
	 * Separate XML texts for normal and contingency issuance.
	 */
	String getXmlNormalString();
	String getXmlContingenciaString();

	void setXmlNormalString(String xmlNormal);
	void setXmlContingenciaString(String xmlContingencia);

	Double getValorTotal();
	void setValorTotal(Double valorTotal);

	String getVersaoAplicativoProcessador();
	void setVersaoAplicativoProcessador(String versao);

	@Transient
	String getCodModelo();

	/**
	 * The related MensagemEletronicaXml entity.
	 */
	MensagemEletronicaXml getMeXml();
}
