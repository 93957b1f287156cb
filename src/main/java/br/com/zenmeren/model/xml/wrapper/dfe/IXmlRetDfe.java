package br.com.zenmeren.model.xml.wrapper.dfe;

import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.me.reader.TIPO_DOCUMENTO;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.util.UF;

import org.apache.xmlbeans.XmlObject;

/**
 * Retorno sincrono da recepcao de um documento (retCTe, retMDFe): dados do retorno e, quando
 * houver, o protocolo.
 */
public interface IXmlRetDfe {

	/** O documento de retorno (XMLBeans) da versao, ex.: RetCTeDocument. */
	XmlObject getRetDocumentXmlObject();

	VERSAO_ME getVersaoType();

	/**
	 * Tells which kind of return (retCTe, retMDFe) was read.
	 */
	TIPO_DOCUMENTO getTipoDocumentoType();

	String getVersao();

	TIPO_AMBIENTE getTipoAmbienteType();

	String getVersaoAplicativoSefaz();

	/**
	 * cStat mapped to a Mensagem, unlike IXmlProtDFe.getCstat, which keeps the text.
	 */
	Mensagem getCstatType();

	String getXMotivo();

	UF getUfRecepcaoType();

	/** O protocolo do retorno, ou null. */
	IXmlProtDFe getXmlProtDFe();

}
