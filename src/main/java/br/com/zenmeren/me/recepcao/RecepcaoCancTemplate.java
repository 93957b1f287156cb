/*
 * Queues cancellation envelopes. Each processed message is cast to EEnvelopeCancelamento, bound to
 * XML and enqueued on the "oobj_nfe_cancelamento" queue. Binding and enqueue failures are both
 * rethrown as RecepcaoException.
 */
package br.com.zenmeren.me.recepcao;

import br.com.zenmeren.me.entidade.envelope.EEnvelopeCancelamento;
import br.com.zenmeren.me.entidade.envelope.EMensagemProcessavel;
import br.com.zenmeren.me.entidade.envelope.xmlbind.EnvelopeCancelamentoXmlBind;
import br.com.zenmeren.me.recepcao.exception.RecepcaoException;
import br.com.zenmeren.util.exception.BindingException;
import br.com.zenmeren.util.fila.Enfileirador;
import br.com.zenmeren.util.fila.EnfileiradorInsistente;
import br.com.zenmeren.util.fila.EnfileiramentoException;

import org.dom4j.Element;

public class RecepcaoCancTemplate extends ServicoTemplate {
	public RecepcaoCancTemplate(Element xReceptor) throws RecepcaoException {
		super(xReceptor);
	}
	
	@Override
	public void processar(EMensagemProcessavel msg) throws RecepcaoException {
		// The cast assumes this template receives only cancellation envelopes; any other type
		// throws ClassCastException, which is not caught here.
		EEnvelopeCancelamento env = (EEnvelopeCancelamento) msg;
		
		try {
			this.fila.enfileirar(EnvelopeCancelamentoXmlBind.bind(env));
		} catch (EnfileiramentoException e) {
			throw new RecepcaoException(e);
		} catch (BindingException e) {
			throw new RecepcaoException(e);
		}
	}
	
	// VARIABLES
	
	private final Enfileirador fila = new EnfileiradorInsistente("oobj_nfe_cancelamento");
}
