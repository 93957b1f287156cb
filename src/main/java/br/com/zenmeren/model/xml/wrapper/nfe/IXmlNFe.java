package br.com.zenmeren.model.xml.wrapper.nfe;

import br.com.zenmeren.model.dfe.support.IDocPessoa;
import br.com.zenmeren.model.xml.wrapper.dfe.IXmlDFe;
import br.com.zenmeren.util.UF;

/**
 * NF-e ou NFC-e.
 */
public interface IXmlNFe extends IXmlDFe {

	/**
	 * Leading zeros are lost: "001" becomes 1.
	 */
	Integer getSerie();

	Long getNumero();

	/** dhEmi (ou dEmi nas versoes antigas) como escrito. */
	String getDataEmissaoString();

	/** cUF. */
	UF getUfRecepcaoType();

	/**
	 * vNF of ICMSTot, or null when blank.
	 */
	Double getValorTotal();

	/**
	 * vICMS of ICMSTot, or null when blank.
	 */
	Double getValorIcms();

	/** CNPJ, CPF ou idEstrangeiro do destinatario, ou null sem destinatario. */
	IDocPessoa getDocumentoDestinatarioType();

	String getRazaoSocialDestinatario();

	String getInscricaoEstadualDestinatario();

	String getLogradouroDestinatario();

	String getNumeroDestinatario();

	String getBairroDestinatario();

	String getNomeMunicipioDestinatario();

	UF getUfDestinatarioType();

	String getCepDestinatario();

	String getTelefoneDestinatario();

	/**
	 * True when a Signature element exists. Its validity is not checked.
	 */
	boolean isDocumentoAssinado();

	/** DigestValue da assinatura, ou null sem assinatura. */
	String getDigestValueSignature();

	/** Grava a URL de consulta por chave de acesso (urlChave) da NFC-e. */
	void setUrlChave(String urlChave);

}
