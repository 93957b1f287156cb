package br.com.zenmeren.model.xml.wrapper.dfe;

import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.util.IChaveAcesso;

import java.util.Date;

/**
 * Protocolo (infProt) de um documento fiscal eletronico.
 */
public interface IXmlProtDFe {

	TIPO_AMBIENTE getAmbienteType();

	String getVersaoAplicativoSefaz();

	IChaveAcesso getChaveAcessoType();

	/** dhRecbto, com o fuso escrito respeitado. */
	Date getDataProcessamento();

	/** O fuso escrito em dhRecbto (ex.: -03:00), ou null. */
	String getTimezoneDataProcessamento();

	/**
	 * nProt, the number that identifies the authorization.
	 */
	String getNumeroProtocolo();

	/** digVal em base64, ou null. */
	String getDigestValue();

	/**
	 * cStat as text; 100 means the use is authorized.
	 */
	String getCstat();

	String getXMotivo();

	String getXmlText();

}
