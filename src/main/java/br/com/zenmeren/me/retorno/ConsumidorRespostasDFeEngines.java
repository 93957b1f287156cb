package br.com.zenmeren.me.retorno;

import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.entidade.envelope.EMetaMensagem;
import br.com.zenmeren.me.retorno.exception.RetornoException;
import br.com.zenmeren.me.util.MotorUtil;
import br.com.zenmeren.util.Arquivo;
import br.com.zenmeren.util.fila.EnfileiramentoException;
import br.com.zenmeren.util.fila.jms.JMSUtils;

import java.io.Serializable;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.TextMessage;

import org.apache.log4j.Logger;

/**
 * Consumes DF-e engine responses from JMS and hands them to the response service.
 */
public class ConsumidorRespostasDFeEngines extends AbstractConsumidorRetorno<RespostaService> {

	private static final Logger LOG = Logger.getLogger(ConsumidorRespostasDFeEngines.class);
	
	public ConsumidorRespostasDFeEngines(MotorUtil.FilaInfo[] arrFilaSelector, String mecanismoGeral, RespostaService service)
			throws EnfileiramentoException {
		super(arrFilaSelector, mecanismoGeral, service);
	}

	@Override
	public boolean novaMensagem(String fila, Message msg) {

		String text;
		try {

			//resgatando o conteudo da mensagem (byte[], String, etc)
			if (msg instanceof TextMessage) {
				text = ((TextMessage) msg).getText();
			} else {
				// Anything that is not a TextMessage is cast to ObjectMessage; a byte array is
				// unzipped, and any other payload type throws.
				Serializable obj = ((ObjectMessage) msg).getObject();
				if (obj instanceof byte[]) {
					text = Arquivo.unzipString((byte[]) obj);
				} else if (obj instanceof String) {
					text = (String) obj;
				} else {
					throw new RuntimeException("Mensagem com tipo inesperado na fila de respostas: " + obj.getClass().getName());
				}
			}
		} catch (JMSException e) {
			LOG.error(e.getMessage(), e);
			// Returning false keeps the message in the queue for a later delivery.
			return false;
		}
		
		LOG.debug("Fazendo unbind de mensagem de resposta...");
		// The file_name property becomes the envelope's name; a missing property leaves it null.
		Map<String, Object> properties = JMSUtils.getProperties(msg);

		//binding da EMensagemCrua
		EMensagemCrua env = new EMensagemCrua();
		env.setConteudo(text);
		
		EMetaMensagem metaMensagem = new EMetaMensagem();
		metaMensagem.setNome((String) properties.get("file_name"));
		
		env.setMetaMensagem(metaMensagem);

		/*
		* O boolean informa se a mensagem será erradicada da fila com base na resposta da tentativa de entrega
		* O protocolo é simples:
		* <ul>
		* <li>Retorna false ao testar que não possui condições de atender à mensagem no momento (BD parado, conectividade, disco cheio, etc)</li>
		* <li>Retorna true <i>somente</i> após a entrega com sucesso ao ERP</li>
		* </ul>
		*/
		boolean erradicarDaFila = false;

		LOG.debug("Nova mensagem de resposta: " + env.getIdentificacao());

		try {
			
			service.responder(env, properties);
			erradicarDaFila = true;

		} catch (RuntimeException e) {
			LOG.error(String.format("Erro no unbind da mensagem. Permanece na fila: %s. XMLMsg: \n%s", e.getMessage(), text), e);
			
			try {
				//Ciclo de 2 segundos entre tentativas
				Thread.sleep(2000);
			} catch (InterruptedException e1) {
			}

		} catch (RetornoException e) {
			LOG.error(String.format("Erro no retorno ao ERP. Permanece na fila: %s. Mensagem: %s", e.getMessage(), env.getIdentificacao()), e);
		}

		return erradicarDaFila;
	}

	@Override
	public String getFilaRejeitos() {
		return "engine_resp_dfe_client_MTP_rejeitos";
	}

}
