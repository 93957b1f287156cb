package br.com.zenmeren.model.xml.wrapper.dfe;

import br.com.zenmeren.mensagem.Mensagem;

import java.util.Date;

/**
 * Retorno do registro de um evento (retEvento/infEvento).
 */
public interface IXmlRetEventoDFe {

	Mensagem getCstatType();

	String getVersaoAplicativoSefaz();

	String getProtocolo();

	/**
	 * dhRegEvento parsed; getDataRegistroEventoString keeps it as written.
	 */
	Date getDataRegistroEvento();

	String getDataRegistroEventoString();

}
