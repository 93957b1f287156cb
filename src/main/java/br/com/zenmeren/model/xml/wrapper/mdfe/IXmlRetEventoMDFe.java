package br.com.zenmeren.model.xml.wrapper.mdfe;

import br.com.zenmeren.dfeholder.util.IChaveAcesso;

/**
 * Retorno do registro de um evento de MDF-e (retEventoMDFe/infEvento), com os valores como escritos.
 */
public interface IXmlRetEventoMDFe {

	String getCstat();

	String getProtocolo();

	/** dhRegEvento como escrito. */
	String getDataRegistroEvento();

	/**
	 * The key from infEvento, or null.
	 */
	IChaveAcesso getChaveAcessoType();

}
