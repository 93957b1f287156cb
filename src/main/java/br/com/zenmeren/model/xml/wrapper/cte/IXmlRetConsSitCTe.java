package br.com.zenmeren.model.xml.wrapper.cte;

import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.util.UF;

import java.util.List;

/**
 * Retorno da consulta da situacao de um CT-e (retConsSitCTe).
 */
public interface IXmlRetConsSitCTe {

	/**
	 * Read from retConsSitCTe of any layout; both CT-e factories return the same class.
	 */
	String getVersao();

	String getCstat();

	String getXMotivo();

	String getVersaoAplicativoSefaz();

	TIPO_AMBIENTE getTipoAmbienteType();

	UF getUfRecepcaoType();

	/** O protocolo de autorizacao, ou null. */
	IXmlProtCTe getProtDFe();

	/** Os eventos processados, vazia se nao houver. */
	List<IXmlProcEventoCTe> getProcsEventoDFe();

	String getXmlText();

}
