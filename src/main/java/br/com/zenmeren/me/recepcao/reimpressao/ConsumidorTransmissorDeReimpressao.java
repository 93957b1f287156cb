/*
 * Consumes reprint requests from the local queue oobj_reimpressao_MTP and routes each one. If the
 * first access key of a text message is a CF-e with a successful result in the local SAT database,
 * that result becomes a print payload on the local print queue. Other text messages are forwarded
 * unchanged to the remote reception queue. Non-text messages and messages with no keys go to the
 * rejects queue. Nothing is consumed until start() runs the consumer, which was built with this
 * object as its listener, on its own thread.
 */
package br.com.zenmeren.me.recepcao.reimpressao;

import br.com.zenmeren.afp.FactoryUtil;
import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.localdatabase.repository.ResultadoSATRepository;
import br.com.zenmeren.me.entidade.EReimpressao;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeReimpressao;
import br.com.zenmeren.me.entidade.envelope.sat.EEnvelopeRetornoSAT;
import br.com.zenmeren.me.entidade.envelope.xmlbind.EEnvelopeReimpressaoXmlBind;
import br.com.zenmeren.me.processamento.sat.AbstractProcessadorSat;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.util.Tempo;
import br.com.zenmeren.util.exception.BindingException;
import br.com.zenmeren.util.fila.ConsumidorListener;
import br.com.zenmeren.util.fila.ConsumidorNotificante;
import br.com.zenmeren.util.fila.ConsumidorNotificanteBuilder;
import br.com.zenmeren.util.fila.Enfileirador;
import br.com.zenmeren.util.fila.EnfileiradorInsistente;
import br.com.zenmeren.util.fila.EnfileiramentoException;
import br.com.zenmeren.util.fila.exception.ReenfileirarException;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TextMessage;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlException;

public class ConsumidorTransmissorDeReimpressao implements ConsumidorListener {

	private static final Logger LOG = Logger.getLogger(ConsumidorTransmissorDeReimpressao.class);
	
	/**
	 * Pause in milliseconds (one minute) applied after a failed remote enqueue, before the message
	 * is reported as not handled.
	 */
	private static final int INTERVALO_EM_CASO_DE_FALHA = 60000;

	/**
	 * Remote reception queue, created by the factory from the arguments motorcentral and
	 * oobj_nfe_recepcao.
	 */
	private final EnfileiradorInsistente filaRemota;

	/**
	 * Local print queue that receives CF-e print payloads rebuilt from the local database.
	 */
	private final EnfileiradorInsistente filaImpressao;

	/**
	 * Rejects queue, built directly rather than through the factory.
	 */
	private final Enfileirador filaRejeitos;
	
	private ResultadoSATRepository resultadoSATRepository = ResultadoSATRepository.getInstance();

	/**
	 * Built when the object is created, but it reads oobj_reimpressao_MTP only after start() hands
	 * it to a thread.
	 */
	private ConsumidorNotificante consumidorDaFilaLocal = new ConsumidorNotificanteBuilder("oobj_reimpressao_MTP", null, this).build();

	public ConsumidorTransmissorDeReimpressao() {
		filaRemota = FactoryUtil.getFactory().create(EnfileiradorInsistente.class,
				new Object[] { "motorcentral", "oobj_nfe_recepcao", });

		filaImpressao = FactoryUtil.getFactory().create(EnfileiradorInsistente.class,
				new Object[] { "oobj_nfe_impressao_MTP" });
		
		filaRejeitos = new EnfileiradorInsistente("oobj_nfe_rejeitos_impressao");
	}
	
	/**
	 * Trata as mensagens de reimpressao: CFe encontrado no banco local vai direto pra fila de impressao local,
	 * as demais sao enfileiradas na fila remota de recepcao.
	 */
	public boolean novaMensagem(String fila, Message msg) throws ReenfileirarException {
		// A non-text message cannot be parsed, so the result of rejecting it is returned directly:
		// true once it is on the rejects queue, false if that enqueue failed.
		if (!(msg instanceof TextMessage)) {
			return rejeitarInesperada(msg);
		}
		
		// True here means the message was either printed locally or rejected. False means it still
		// needs the remote route.
		if(tratarCFeBancoLocal(msg)){
			return true;
		}
				
		try {
			LOG.info("Reimpressao: Enfileirando na fila remota de recepcao...");
			filaRemota.enfileirar(msg);
			return true;
		}
		catch (Exception ex) {
			LOG.error("Falha ao tratar reimpressao, tentarei novamente em 1 minuto", ex);
			// Blocks the consumer thread for a minute before returning false, so repeated failures
			// are spaced out.
			Tempo.esperar(INTERVALO_EM_CASO_DE_FALHA);
			return false;
		}
	}
	
	public final void start() {
		Thread t = new Thread(consumidorDaFilaLocal, ConsumidorTransmissorDeReimpressao.class.getSimpleName());
		// Non-daemon, so this consumer thread keeps the JVM running.
		t.setDaemon(false);
		t.start();
	}
	
	/**
	 * Returns true when the message was fully handled here, and false when it should go to the
	 * remote queue. Every parsing or lookup error also yields false.
	 */
	private boolean tratarCFeBancoLocal(Message msg) {
		try {
			// A body that fails to unbind, or whose processable content is not an EReimpressao,
			// throws and ends in the catch below.
			EEnvelopeReimpressao env = EEnvelopeReimpressaoXmlBind.unbind(((TextMessage) msg).getText());
			final Set<ChaveAcesso> listaChavesAcesso = ((EReimpressao) env.getProcessavel()).getChaves();
			
			// A null set and an empty set are both treated as a malformed request.
			if(CollectionUtils.isEmpty(listaChavesAcesso)){
				LOG.warn("Reimpressao: Chegou uma mensagem com lista de chaves de acesso vazia");
				// If the rejects enqueue fails, this returns false, and novaMensagem then forwards
				// the message to the remote queue.
				return rejeitarInesperada(msg);
			}
			
			/* Usa apenas a primeira chave da lista */
			ChaveAcesso chaveAcesso = listaChavesAcesso.iterator().next();
			LOG.info("Reimpressao: Modelo detectado '" + chaveAcesso.getModelo() + "'");
			// Any model other than SAT CF-e is left for the remote queue.
			if(!MODELO_ME.SAT_CFE.equals(chaveAcesso.getModelo())){
				return false;
			}
			
			LOG.info("Reimpressao: Modelo CFe detectado, verificando se o conteudo consta no bd local...");
			EEnvelopeRetornoSAT envelopeRetornoSAT = buscaRetornoSatBancoLocal(chaveAcesso);
			return enfileiraImpressaoLocal(envelopeRetornoSAT);
		} catch (Exception ex) {
			
			// Errors from the print enqueue in enfileiraImpressaoLocal also land here, so those
			// messages fall back to the remote queue too.
			LOG.warn("Reimpressao: Houve um erro ao verificar se trata de CFe pra consultar banco local, mas tudo certo - vou ignorar e enfileirar no servidor mesmo...", ex);
			return false;
		}	
	}

	/**
	 * Returns the last successful result in list order, or null if none exists. For results
	 * [success A, failure B, success C], C is returned.
	 */
	private EEnvelopeRetornoSAT buscaRetornoSatBancoLocal(ChaveAcesso chaveAcesso) {
		// The lookup uses the access key without its mask.
		List<String> resultadosNoBdLocal = resultadoSATRepository.getResultadosOperacaoPorChaveAcesso(chaveAcesso.getNoMask());
		EEnvelopeRetornoSAT envelopeRetornoSAT = null;
				
		if(CollectionUtils.isNotEmpty(resultadosNoBdLocal)){
			/* Caso haja mais de um resultado com a mesma chave de acesso no banco local,
			 * fica o ultimo emitido com sucesso. */
			for (String res : resultadosNoBdLocal) {
				EEnvelopeRetornoSAT auxEnvSAT = new EEnvelopeRetornoSAT(res);
				if(auxEnvSAT.isSucesso()){
					envelopeRetornoSAT = auxEnvSAT;
				}
			}
		}
		return envelopeRetornoSAT;
	}

	private boolean enfileiraImpressaoLocal(EEnvelopeRetornoSAT envelopeRetornoSAT) throws ConversaoException, BindingException, EnfileiramentoException, XmlException {
		
		// Null means no successful result was found, so the caller routes the message remotely.
		if(envelopeRetornoSAT == null){
			LOG.info("Reimpressao: Nenhum conteudo de CFe emitido com sucesso foi encontrado em bd local...");
			return false;
		}
		
		LOG.info("Reimpressao de CFe: conteudo encontrado em banco local para chave '"+ envelopeRetornoSAT.getChaveConsulta() +"'. Vou mandar direto pra fila de impressao local...");

		byte[] impressao = AbstractProcessadorSat.obterBindImpressao(envelopeRetornoSAT, false);

		// as propriedades da impressao do SAT (AbstractProcessadorSat), que o consumidor de impressao seleciona
		Map<String, Object> props = new HashMap<String, Object>();
		// The emitter CNPJ is sent without mask. The peripheral id is this installation's unique
		// identification from the default config.
		props.put("cnpjEmit", envelopeRetornoSAT.getIChaveAcesso().getCnpjEmitente().getNoMask());
		props.put("idPeriferico", MTPConfig.getInstancePadrao().getIdentificacaoUnica());
		filaImpressao.enfileirar(impressao, props);
		return true;
	}
	
	private boolean rejeitarInesperada(Message message) {
		try {
			// Builds the text that gets rejected: the message class name and, for a text message,
			// CRLF followed by its body. A non-text message yields only the class name.
			Serializable msg = message.getClass().getName() + (message instanceof TextMessage ? 
					":\r\n" + ((TextMessage) message).getText() : "");
			LOG.error("Encontrei na fila de impresao mensagem inesperada. Vai pra fila de rejeitos:\n" + msg);
			this.filaRejeitos.enfileirar(msg);
			return true;
		} catch (EnfileiramentoException | JMSException e) {
			// Returning false tells the caller the message was not moved to the rejects queue.
			LOG.error("Erro ao enfileirar na fila de rejeitos. A mensagem ficara na fila de impressao: " + e.getMessage(), e);
			return false;
		}
	}
}
