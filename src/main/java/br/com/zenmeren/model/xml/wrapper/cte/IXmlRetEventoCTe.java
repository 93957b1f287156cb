package br.com.zenmeren.model.xml.wrapper.cte;

import br.com.zenmeren.dfeholder.util.IChaveAcesso;

/**
 * Retorno do registro de um evento de CT-e (retEventoCTe/infEvento), com os valores como escritos.
 */
public interface IXmlRetEventoCTe {

	/**
	 * cStat as text, unlike IXmlRetEventoDFe, which gives a Mensagem.
	 */
	String getCstat();

	String getProtocolo();

	/** dhRegEvento como escrito. */
	String getDataRegistroEvento();

	IChaveAcesso getChaveAcessoType();

}
