/*
 * Records a message rejected by validation and then queues its response through the inherited
 * enfileirar. Where the record goes depends on configuration. In bureau mode it is serialized to
 * XML with XStream and placed on the rejected-messages queue; otherwise NMensagemRejeitada
 * includes it directly. Any exception from either step is rethrown wrapped in
 * ValidacaoHandlingException.
 */
package br.com.zenmeren.me.recepcao;

import br.com.zenmeren.me.entidade.EMensagemRejeitada;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.exception.ValidacaoHandlingException;
import br.com.zenmeren.nfe.negocio.NMensagemRejeitada;
import br.com.zenmeren.util.config.sistemaproperties.SistemaProperties;
import br.com.zenmeren.util.fila.EnfileiradorInsistente;

import com.thoughtworks.xstream.XStream;

/**
 * Ao ocorrer uma exception de validacao,
 * registra a mensagem rejeitada e enfileira a resposta
 *
 */
public class EnfileiraRespostaValidacaoExceptionHandlerBureau extends EnfileiraRespostaValidacaoExceptionHandler {

	private static final SistemaProperties sistema = SistemaProperties.getInstance();
	private final EnfileiradorInsistente filaRejeitadas = new EnfileiradorInsistente("oobj_nfe_mensagensrejeitadas");

	public EnfileiraRespostaValidacaoExceptionHandlerBureau() {
		super();
	}

	public EnfileiraRespostaValidacaoExceptionHandlerBureau(METODO_IDENTIFICACAO metodo, String mecanismo) {
		super(metodo, mecanismo);
	}

	@Override
	public void handle(EMensagemCrua emsg) throws ValidacaoHandlingException {
		try {
			EMensagemRejeitada erej = makeEMensagemRejeitada(emsg);
			if (sistema.isBureau()) {
				filaRejeitadas.enfileirar(new XStream().toXML(erej));
			} else {
				NMensagemRejeitada.getInstance().incluir(erej, true);
			}
			// This runs only after the rejection was recorded, so a failure while recording means
			// no response is queued.
			this.enfileirar(emsg);

		} catch (Exception e) {
			throw new ValidacaoHandlingException(e);
		}
	}

	@Override
	protected boolean isCentral() {
		return sistema.isCentral();
	}

	@Override
	protected String getSufixoFilaResp() {
		return "_MTP";
	}

}
