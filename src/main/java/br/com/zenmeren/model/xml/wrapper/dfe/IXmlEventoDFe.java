/*
 * Read-only view over an event request's infEvento for NF-e, CT-e or MDF-e. It exposes the
 * identifying data mostly as project enums and value types, plus the event detail and the raw XML
 * text. The event date is offered both as a parsed Date and as a string.
 */
package br.com.zenmeren.model.xml.wrapper.dfe;

import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.TIPO_EVENTO_DFE;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.dfeholder.util.IChaveAcesso;
import br.com.zenmeren.model.xml.wrapper.dfe.support.IXmlDetEvento;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;

import java.util.Date;

/**
 * Pedido de um evento (evento/infEvento) de NF-e, CT-e ou MDF-e.
 */
public interface IXmlEventoDFe {

	IChaveAcesso getChaveAcessoType();

	/** cOrgao. */
	UF getUfRecepcaoType();

	TIPO_AMBIENTE getTipoAmbienteType();

	/** CNPJ ou CPF do autor. */
	UCpfCnpj getDocumentoAutorType();

	Date getDataEvento();

	String getDataEventoString();

	TIPO_EVENTO_DFE getTipoEventoType();

	Integer getSequencial();

	VERSAO_ME getVersaoType();

	IXmlDetEvento getDetEvento();

	String getXmlText();

}
