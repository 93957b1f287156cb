package br.com.zenmeren.me.processamento.sat;

import br.com.zenmeren.afp.FactoryUtil;
import br.com.zenmeren.util.fila.ConsumidorListener;
import br.com.zenmeren.util.fila.ConsumidorNotificante;
import br.com.zenmeren.util.fila.ConsumidorNotificanteBuilder;
import br.com.zenmeren.util.fila.EnfileiradorInsistente;

import javax.jms.Message;

import org.apache.log4j.Logger;

/**
 *  {@link ConsumidorTransmissorDeNotificacaoSAT} consome mensagens presentes em uma fila local (LOCAL) para realizar 
 *  a transmissão para servidor de destino (DC1). 
 */
public class ConsumidorTransmissorDeNotificacaoSAT implements ConsumidorListener {
	private static final Logger LOG = Logger.getLogger(ConsumidorTransmissorDeNotificacaoSAT.class);
	
	/**
	 * Five minutes, in milliseconds (1000 * 60 * 5 = 300000).
	 */
	private static final int INTERVALO_EM_CASO_DE_FALHA = 1000 * 60 * 5;

	private final EnfileiradorInsistente filaNotificacao;
	
	/**
	 * Built at field initialisation with this instance as the listener; nothing consumes until
	 * start() runs it on a thread.
	 */
	private ConsumidorNotificante consumidor = new ConsumidorNotificanteBuilder("oobj_cfe_sat_notificacao_MTP", null, this).build();
	
	
	public ConsumidorTransmissorDeNotificacaoSAT() {
		this.filaNotificacao = FactoryUtil
			.getFactory()
			.create(EnfileiradorInsistente.class, new Object[] { "motorcentral", "oobj_cfe_sat_notificacao" });
	}

	/** Transmite a mensagem recebida para outro servidor
	 *  @param fila Nome da Fila utilizada
	 *  @param msg Mensagem a ser consumida
	 *  @return true quando a mensagem foi transmitida; false em caso de falha, após aguardar o intervalo
	 */  
	public boolean novaMensagem(String fila, Message msg) {
		try {
			LOG.info("Iniciando transmissao do CFe/MFe (ou cancelamento) para o DC1.");
			this.filaNotificacao.enfileirar(msg);
			return true;
		} catch(Exception e) {
			LOG.error("Falha ao enviar o CFe para o servidor, tentarei em 5 minutos", e);
			try {
				Thread.sleep(INTERVALO_EM_CASO_DE_FALHA);
			} catch (InterruptedException e1) {
				LOG.warn("Falha ao dormir thread de envio", e1);
				// Restores the interrupt flag so the consumer loop can see the interruption.
				Thread.currentThread().interrupt();
			}
		}
		
		return false;
	}
	
	public final void start() {
		Thread t = new Thread(this.consumidor, ConsumidorTransmissorDeNotificacaoSAT.class.getSimpleName());
		// Not a daemon thread, so a running consumer keeps the JVM alive.
		t.setDaemon(false);
		t.start();
	}
}
