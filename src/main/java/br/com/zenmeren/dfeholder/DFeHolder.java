package br.com.zenmeren.dfeholder;

import java.util.Set;

import br.com.zenmeren.dfeholder.enums.STATUS_DOCUMENTO;
import br.com.zenmeren.dfeholder.enums.TIPO_EMISSAO;
import br.com.zenmeren.me.reader.TIPO_DOCUMENTO;

/**
 * Documento fiscal eletronico (NF-e, NFC-e, CT-e, MDF-e) com os seus eventos.
 */
public interface DFeHolder extends DocumentoFiscal {

	/**
	 * Events of this document; each is itself a DocumentoFiscal with its own processed xml.
	 */
	Set<EventoDFeHolder> getEventos();

	Double getValorTotal();

	TIPO_EMISSAO getTipoEmissao();

	STATUS_DOCUMENTO getStatusDocumento();

	String getRazaoSocialEmitente();

	TIPO_DOCUMENTO getTipoDocumento();
}
