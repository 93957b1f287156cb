package br.com.zenmeren.model.xml.wrapper.dfe;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.TIPO_EMISSAO;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.dfeholder.util.IChaveAcesso;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;

/**
 * Um documento fiscal eletronico (NFe, CTe, MDFe, CFe): identificacao, emitente e o QR Code, que
 * pode ser preenchido.
 */
public interface IXmlDFe {

	/**
	 * Taken from the Id attribute of the inf* group; null when it has no digits.
	 */
	IChaveAcesso getChaveAcessoType();

	/** Codigo do modelo (55, 65, 57 ...). */
	Integer getModelo();

	MODELO_ME getModeloType();

	String getVersao();

	/**
	 * Depends on both versao and modelo, since the same version string is used by different
	 * models.
	 */
	VERSAO_ME getVersaoType();

	/** Codigo do ambiente (1 producao, 2 homologacao). */
	Integer getTipoAmbiente();

	TIPO_AMBIENTE getTipoAmbienteType();

	/**
	 * Null when tpEmis is absent.
	 */
	TIPO_EMISSAO getTipoEmissaoType();

	UCpfCnpj getDocumentoEmitenteType();

	String getRazaoSocialEmitente();

	String getInscricaoEstadualEmitente();

	String getLogradouroEmitente();

	String getNumeroEmitente();

	String getBairroEmitente();

	String getNomeMunicipioEmitente();

	UF getUfEmitenteType();

	String getCepEmitente();

	String getTelefoneEmitente();

	/**
	 * The qrCode of the NF-e, or qrCod plus the root name for the other models, read inside the
	 * supplementary group; null when absent.
	 */
	String getQRCode();

	/** Grava o QR Code no grupo suplementar do documento (infNFeSupl, infCTeSupl, infMDFeSupl). */
	void setQRCode(String qrCode);

	String getXmlText();

	/** O documento como XmlObject (XMLBeans). */
	Object getXmlObject();

	/**
	 * @param declaracao com a declaracao XML no inicio
	 */
	String getXmlText(boolean declaracao);

}
