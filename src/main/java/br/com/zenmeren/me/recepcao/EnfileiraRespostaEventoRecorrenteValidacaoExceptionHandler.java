/*
 * Sends a recurring event's failed validation to the recurring-events queue by binding the raw
 * message to XML. A message that arrives without an exception is treated as a communication
 * failure. For that case a generic rejection exception is attached, a response is queued through
 * the inherited enfileirar, and the message also goes to the recurring queue. A message that
 * already has an exception gets no response and is only placed on the recurring queue.
 */
package br.com.zenmeren.me.recepcao;

import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.entidade.envelope.xmlbind.MensagemCruaXmlBind;
import br.com.zenmeren.me.recepcao.exception.ValidacaoException;
import br.com.zenmeren.me.recepcao.exception.ValidacaoHandlingException;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.util.config.sistemaproperties.SistemaProperties;
import br.com.zenmeren.util.fila.EnfileiradorInsistente;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EnfileiraRespostaEventoRecorrenteValidacaoExceptionHandler
		extends EnfileiraRespostaValidacaoExceptionHandler {

	private final static Logger LOG = LoggerFactory.getLogger(EnfileiraRespostaEventoRecorrenteValidacaoExceptionHandler.class);
	private static final SistemaProperties SISTEMA_PROPERTIES = SistemaProperties.getInstance();
	private final EnfileiradorInsistente filaRecorrente = new EnfileiradorInsistente("oobj_evento_recorrentes");
	
	public EnfileiraRespostaEventoRecorrenteValidacaoExceptionHandler(METODO_IDENTIFICACAO metodo,
			String mecanismo) {
		super(metodo, mecanismo);
	}

	public void handle(EMensagemCrua emsg) throws ValidacaoHandlingException {
		try {
			if (emsg.getException() == null) {
				String messageError = "Falha de comunicação, evento será colocado em recorrencia até voltar conexão.";
				LOG.warn(messageError);
				emsg.setException(new ValidacaoException(MensagemBuilder
						.mensagemRejeicaoErroNaoCatalogadoOobj(), messageError));
				// The exception is set before enfileirar so the queued response carries the
				// rejection. The return below keeps the message from being put on the recurring
				// queue twice.
				this.enfileirar(emsg);
				filaRecorrente.enfileirar(MensagemCruaXmlBind.bind(emsg));
				return;
			}
			
			// Evento recorrente nao responde
			filaRecorrente.enfileirar(MensagemCruaXmlBind.bind(emsg));
		} catch (Exception e) {
			// Steps that already ran are not undone, so if the recurring queue fails after
			// enfileirar, the response has already been queued when this exception is thrown.
			throw new ValidacaoHandlingException(e);
		}
	}

	@Override
	protected boolean isCentral() {
		return SISTEMA_PROPERTIES.isCentral();
	}

	@Override
	protected String getSufixoFilaResp() {
		return "_MTP";
	}

}
