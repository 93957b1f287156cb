package br.com.zenmeren.model.xml.wrapper.mdfe;

import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.util.UF;

import java.util.List;

/**
 * Retorno da consulta da situacao de um MDF-e (retConsSitMDFe).
 */
public interface IXmlRetConsSitMDFe {

	/**
	 * This is the versao attribute of the root.
	 */
	String getVersao();

	String getCstat();

	String getXMotivo();

	String getVersaoAplicativoSefaz();

	TIPO_AMBIENTE getTipoAmbienteType();

	UF getUfRecepcaoType();

	/** O protocolo de autorizacao, ou null. */
	IXmlProtMDFe getProtDFe();

	/** Os eventos processados, vazia se nao houver. */
	List<IXmlProcEventoMDFe> getProcsEventoDFe();

	/**
	 * The whole retorno as text.
	 */
	String getXmlText();

}
