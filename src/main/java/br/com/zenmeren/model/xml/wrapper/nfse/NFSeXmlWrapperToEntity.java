/*
 * Builds an NFSe entity from a fiscal-document XML wrapper. It copies the key, version,
 * environment, emission type, issuer document and issuer state, then attaches a new DocumentoNFe
 * that carries the raw XML text as the entity's document. One stateless instance is shared through
 * getInstance.
 */
package br.com.zenmeren.model.xml.wrapper.nfse;

import br.com.zenmeren.me.reader.TIPO_DOCUMENTO;
import br.com.zenmeren.model.entidades.nfe.DocumentoNFe;
import br.com.zenmeren.model.entidades.nfse.NFSe;
import br.com.zenmeren.model.xml.wrapper.dfe.IXmlDFe;

import java.util.Date;

/**
 * Monta a entidade NFSe (modelo novo de dados) com os dados do XML da nota, que fica como o seu
 * documento vigente.
 */
public class NFSeXmlWrapperToEntity {

	private static final NFSeXmlWrapperToEntity INSTANCE = new NFSeXmlWrapperToEntity();

	private NFSeXmlWrapperToEntity() {
	}

	public static NFSeXmlWrapperToEntity getInstance() {
		return INSTANCE;
	}

	public NFSe buildDFe(IXmlDFe xml) {
		NFSe nfse = new NFSe();
		// Typed values are copied only when present, so a missing one leaves its field unset; with
		// no key, chaveAcesso stays null and the attached document gets null too.
		if (xml.getChaveAcessoType() != null) {
			nfse.setChaveAcesso(xml.getChaveAcessoType().getNoMask());
		}
		nfse.setVersao(xml.getVersao());
		nfse.setTipoAmbiente(xml.getTipoAmbiente());
		if (xml.getTipoEmissaoType() != null) {
			nfse.setTipoEmissao(xml.getTipoEmissaoType().getValue());
		}
		if (xml.getDocumentoEmitenteType() != null) {
			nfse.setDocumentoEmitente(xml.getDocumentoEmitenteType().getNoMask());
		}
		if (xml.getUfEmitenteType() != null) {
			nfse.setUfEmitente(xml.getUfEmitenteType().getCodIbge());
		}
		DocumentoNFe documento = new DocumentoNFe();
		documento.setDFe(nfse);
		// Read back from the entity after the fields above are set, so the document mirrors the
		// entity's key and environment.
		documento.setChaveAcesso(nfse.getChaveAcesso());
		documento.setTipoAmbiente(nfse.getTipoAmbiente());
		documento.setTipoDocumentoType(TIPO_DOCUMENTO.ABRASF_NFSE);
		documento.setDados(xml.getXmlText());
		documento.setDataCriacao(new Date());
		nfse.getDocumentos().add(documento);
		return nfse;
	}
}
