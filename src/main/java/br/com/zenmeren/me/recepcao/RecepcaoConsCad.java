package br.com.zenmeren.me.recepcao;

import br.com.zenmeren.me.entidade.envelope.EEnvelopeConsCad;
import br.com.zenmeren.me.entidade.envelope.EMensagemProcessavel;
import br.com.zenmeren.me.recepcao.exception.DescartarException;
import br.com.zenmeren.me.recepcao.exception.RecepcaoException;
import br.com.zenmeren.me.recepcao.exception.ValidacaoException;
import br.com.zenmeren.util.fila.Enfileirador;
import br.com.zenmeren.util.fila.EnfileiradorInsistente;
import br.com.zenmeren.util.fila.EnfileiramentoException;

import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * Recepcao que recebe um envelope de consulta cadastro e o coloca em forma de texto em uma fila
 */
public class RecepcaoConsCad extends ServicoTemplate {
	public RecepcaoConsCad(Element xReceptor) {
		super(xReceptor);
	}
	
	@Override
	public void processar(EMensagemProcessavel msg) throws RecepcaoException, ValidacaoException, DescartarException {
		// The cast assumes only consultation envelopes reach this service.
		EEnvelopeConsCad envelope = (EEnvelopeConsCad) msg;
		try {
			enfileirador.enfileirar(envelope.bind());
		} catch (EnfileiramentoException e) {
			// An enqueue failure is logged and propagated so the caller knows the
			// consultation was not queued.
			LOG.error(e.getMessage(), e);
			throw new RecepcaoException(e.getMessage(), e);
		}
	}
	
	// VARIABLES
	
	private static final Logger  LOG = Logger.getLogger(RecepcaoConsCad.class);
	/**
	 * A fixed queue name with the default mechanism, created once per instance.
	 */
	private Enfileirador enfileirador = new EnfileiradorInsistente("oobj_dfe_cons_cad");
}
