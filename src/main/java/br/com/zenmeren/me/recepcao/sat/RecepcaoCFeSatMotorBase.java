/*
 * Receiving service that serializes each SAT envelope into XML text and places it on the
 * "oobj_cfe_sat_entrada" queue. Each instance builds its own enqueuer through the factory when it
 * is constructed. processar rejects any message that is not an EEnvelopeSat. Binding and
 * enqueueing errors are rethrown wrapped in a RecepcaoException.
 */
package br.com.zenmeren.me.recepcao.sat;

import br.com.zenmeren.afp.FactoryUtil;
import br.com.zenmeren.me.entidade.envelope.EMensagemProcessavel;
import br.com.zenmeren.me.entidade.envelope.sat.EEnvelopeSat;
import br.com.zenmeren.me.entidade.envelope.xmlbind.sat.EnvelopeCFeSatXmlBind;
import br.com.zenmeren.me.recepcao.ServicoTemplate;
import br.com.zenmeren.me.recepcao.exception.DescartarException;
import br.com.zenmeren.me.recepcao.exception.RecepcaoException;
import br.com.zenmeren.me.recepcao.exception.ValidacaoException;
import br.com.zenmeren.util.exception.BindingException;
import br.com.zenmeren.util.fila.EnfileiradorInsistente;
import br.com.zenmeren.util.fila.EnfileiramentoException;

import org.dom4j.Element;

public class RecepcaoCFeSatMotorBase extends ServicoTemplate {

	/**
	 * Created once per service instance, using the queue name as the only constructor argument.
	 */
	private EnfileiradorInsistente enfileiradorCfeSat = FactoryUtil
	    .getFactory().create(EnfileiradorInsistente.class,
	        new Object[] { "oobj_cfe_sat_entrada" });

	public RecepcaoCFeSatMotorBase(Element xReceptor) {
		super(xReceptor);
	}

	@Override
	public void processar(EMensagemProcessavel msg) throws RecepcaoException,
	    ValidacaoException, DescartarException {

		try {
			// This RecepcaoException is thrown inside the try, but the catch handles only binding
			// and enqueue errors, so it reaches the caller as is.
			if (!(msg instanceof EEnvelopeSat))
				throw new RecepcaoException(
				    "Mensagem recebida nao e uma instancia de EEnvelopeSat");
			// The envelope is turned into text before queueing; a BindingException here means
			// nothing is enqueued.
			String bind = EnvelopeCFeSatXmlBind.bind((EEnvelopeSat) msg);
			enfileiradorCfeSat.enfileirar(bind);
		} catch (BindingException | EnfileiramentoException ex) {
			throw new RecepcaoException(ex);
		}
	}

}
