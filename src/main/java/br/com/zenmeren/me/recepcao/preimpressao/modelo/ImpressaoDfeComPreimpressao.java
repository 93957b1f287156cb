/*
 * Queues a compressed print request, with its documents and pre-print entries, onto a print queue
 * for a given printer. The constructors store the values and choose the queue; imprimir() then
 * serializes the envelope, enqueues it with routing parameters taken from the same fields, and
 * logs the uncompressed form. Any failure inside imprimir() is logged and not thrown.
 */
package br.com.zenmeren.me.recepcao.preimpressao.modelo;

import br.com.zenmeren.me.entidade.EImpressaoComPreImpressao;
import br.com.zenmeren.me.entidade.envelope.xmlbind.EnvelopeImpressaoComPreImpressaoXmlBind;
import br.com.zenmeren.model.entidades.dfe.DFe;
import br.com.zenmeren.util.fila.Enfileirador;
import br.com.zenmeren.util.fila.EnfileiramentoException;
import br.com.zenmeren.util.fila.FilaFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ImpressaoDfeComPreimpressao {
	
	private static final Logger LOG = Logger.getLogger(ImpressaoDfeComPreimpressao.class);

	private String impressora;

	private List<? extends DFe> dfes;

	private Enfileirador filaImpressao;

	private String documentoEmitente;

	private Integer serie;

	private String rota;

	private List<EImpressaoComPreImpressao> impressaoComPreImpressoes;

	public ImpressaoDfeComPreimpressao(String impressora, String documentoEmitente, Integer serie, String rota,
			List<DFe> dfes, List<EImpressaoComPreImpressao> impressaoComPreImpressao) throws EnfileiramentoException {
		this(impressora, documentoEmitente, serie, rota, dfes, impressaoComPreImpressao, null);
	}

	public ImpressaoDfeComPreimpressao(String impressora, String documentoEmitente, Integer serie, String rota,
			List<? extends DFe> dfes, List<EImpressaoComPreImpressao> impressaoComPreImpressoes,
			Enfileirador filaImpressao) throws EnfileiramentoException {
		this.impressora = impressora;
		this.dfes = dfes;
		// A null queue falls back to the named pre-print queue from FilaFactory, which the
		// six-argument constructor always triggers.
		if (filaImpressao == null) {
			this.filaImpressao = FilaFactory.getInstance().getEnfileirador("oobj_nfe_pre_impressao");
		} else {
			this.filaImpressao = filaImpressao;
		}
		this.documentoEmitente = documentoEmitente;
		this.serie = serie;
		this.rota = rota;
		this.impressaoComPreImpressoes = impressaoComPreImpressoes;
	}

	public void imprimir() {
		try {
			// The compressed bytes are what is enqueued. The log below binds the envelope a second
			// time in plain form, so the envelope is serialized twice on each successful call.
			byte[] dadosEnvelope = EnvelopeImpressaoComPreImpressaoXmlBind.getInstance().bindCompactado(impressora,
					dfes, impressaoComPreImpressoes);

			filaImpressao.enfileirar(dadosEnvelope, getParametros());

			LOG.info(String.format("Mensagem de Impressão com Pré-Impressão enfileirada %n %s",
					EnvelopeImpressaoComPreImpressaoXmlBind.getInstance().bind(impressora, dfes,
					impressaoComPreImpressoes)));
		} catch (Exception e) {
			// Because every exception is caught here, a failed bind or enqueue leaves the caller
			// with no signal.
			LOG.error(String.format("Ocorreu uma falha insperada e nao sera impresso com pre impressao: %s", impressora), e);
		}
	}

	/**
	 * Only non-blank strings and a non-null series become entries. For example, with rota "" and
	 * serie 1, the map has no PREFIXO_ROTA key and holds serie as the Integer 1.
	 */
	private Map<String, Object> getParametros() {

		Map<String, Object> parametros = new HashMap<>();

		if (StringUtils.isNotBlank(impressora)) {
			parametros.put("impressora", impressora);
		}

		if (StringUtils.isNotBlank(documentoEmitente)) {
			parametros.put("cnpjEmit", documentoEmitente);
		}

		if (serie != null) {
			parametros.put("serie", serie);
		}

		if (StringUtils.isNotBlank(rota)) {
			parametros.put("PREFIXO_ROTA", rota);
		}

		return parametros;
	}

}
