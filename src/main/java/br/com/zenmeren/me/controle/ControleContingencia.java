/*
 * Routes message batches through contingency. loteContingencia puts one print envelope per
 * electronic message on the responses queue and then puts the whole bound batch on the local
 * contingency queue. A daemon consumer thread started by the constructor reads that local queue
 * and forwards each message to the HTTP reception queue. When forwarding fails, it waits a minute
 * before reporting failure. The reception queue is created lazily on its first use, from the
 * consumer thread.
 */
package br.com.zenmeren.me.controle;

import br.com.zenmeren.me.EnfileiramentoUtil;
import br.com.zenmeren.me.entidade.ELoteMensagemEletronicaPojo;
import br.com.zenmeren.me.entidade.EMensagemEletronicaPojo;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeEnvioImpressao;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeImpressao;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeLote;
import br.com.zenmeren.me.entidade.envelope.xmlbind.EnvelopeEnvioEmissaoComImpressaoXmlBind;
import br.com.zenmeren.me.entidade.envelope.xmlbind.EnvelopeLoteXmlBind;
import br.com.zenmeren.util.exception.BindingException;
import br.com.zenmeren.util.fila.ConsumidorListener;
import br.com.zenmeren.util.fila.ConsumidorNotificanteBuilder;
import br.com.zenmeren.util.fila.EnfileiradorInsistente;
import br.com.zenmeren.util.fila.EnfileiramentoException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jms.Message;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class ControleContingencia implements ConsumidorListener{

	private static final Logger LOG = Logger.getLogger(ControleContingencia.class);

	/**
	 * 60000 ms, so there is a one-minute pause after each failed forwarding attempt.
	 */
	private static final int TEMPO_DE_ESPERA_ENFILEIRAMENTO = 60000;

	private EnfileiradorInsistente filaLocal = new EnfileiradorInsistente("oobj_nfe_contingencia");

	private EnfileiradorInsistente filaHttpRecepcao;

	private EnfileiradorInsistente filaRespostas = new EnfileiradorInsistente("oobj_nfe_respostas_MTP");


	/**
	 * Construction immediately starts consuming "oobj_nfe_contingencia" with this instance as
	 * listener. The thread is a daemon, so it does not keep the JVM alive.
	 */
	public ControleContingencia() throws EnfileiramentoException {
		Thread t = new Thread(
				new ConsumidorNotificanteBuilder(
					"oobj_nfe_contingencia",
						null,
						this)
				.build(),
				"ConsumidorContingencia");
		t.setDaemon(true);
		t.start();
	}

	public void loteContingencia(EEnvelopeLote env) throws BindingException, EnfileiramentoException {
		LOG.info("Lote sera emitido em contingencia: " + env.getIdentificacao());
		EMensagemEletronicaPojo primeiraME = env.getLote().getPrimeiraME();
		// When the first message has a blank origin id, the origin falls back to the envelope's
		// meta-message origin.
		String idOrigem = StringUtils.defaultIfBlank(primeiraME.getIdOrigem(),env.getMetaMensagem().getIdOrigem());
		// The mark is added before the batch is bound on the next step, so the serialized batch
		// carries it.
		primeiraME.addMarcacao(EMensagemEletronicaPojo.MARCACAO.NAO_IMPRIMIR);
		String bind = EnvelopeLoteXmlBind.bind(env,true);
		Map<String,Object> props = new HashMap<>();
		props.put("unidade",primeiraME.getCnpjEmit().getNoMask());
		props.put("idPeriferico",primeiraME.getIdOrigem());
		props.put("origem",idOrigem);

		//Enfileirando a impressão de cada mensagem eletronica do lote
		List<? extends ELoteMensagemEletronicaPojo> list = env.getLote().getListLoteMensagemEletronica();
		// Every print message reuses the unit, CNPJ, series and origin of the first message in the
		// batch, whichever message it prints.
		for (ELoteMensagemEletronicaPojo lme : list) {
			EMensagemEletronicaPojo eme = lme.getMensagemEletronica();
			EEnvelopeEnvioImpressao envEnvio = EEnvelopeEnvioImpressao.newEEnvioImpressao(eme,env.getMetaMensagem());
			EEnvelopeImpressao envImpressao = EEnvelopeImpressao.newEEnvelopeImpressao(eme,false);
			String envBind = EnvelopeEnvioEmissaoComImpressaoXmlBind.bind(envEnvio, envImpressao);
			HashMap<String, Object> map = new HashMap<>();
			map.put("unidade",primeiraME.getCnpjEmit().getNoMask());
			map.put("cnpjEmit",primeiraME.getCnpjEmitString());
			map.put("serie",primeiraME.getSerie());
			map.put("origem",idOrigem);
			map.put("idPeriferico",idOrigem);
			// Adds the contingency-observation attributes of the current message to the properties
			// of its print message.
			EnfileiramentoUtil.mapearAtributosObsCont(map, eme);
			LOG.info("Enfileirando mensagem de impressão em contingencia para fila: " + filaRespostas.getNomeFila());
			filaRespostas.enfileirar(envBind,map);
		}

		LOG.info("Enfileirando transmissão da emissão em contingencia para fila transferidora: " + filaLocal.getNomeFila());
		// The batch is queued only after all of its print messages have been queued, and only if
		// none of those enqueues threw.
		filaLocal.enfileirar(bind,props);
	}

	private EnfileiradorInsistente getFilaHttpRecepcao(){
		if (this.filaHttpRecepcao == null){
			// Built on first call and then reused by every later forwarding attempt.
			this.filaHttpRecepcao = new EnfileiradorInsistente("motorcentral", "oobj_nfe_recepcao", 2);
		}
		return this.filaHttpRecepcao;
	}

	@Override
	public boolean novaMensagem(String fila, Message obj) {
		try {
			LOG.info("Consumindo mensagem de contingencia da fila: " + fila + " para enfileirar na fila de recepcao do bus: " + this.getFilaHttpRecepcao().getNomeFila());
			getFilaHttpRecepcao().enfileirar(obj);
			LOG.info("Mensagem de contingencia enfileirada com sucesso na fila de recepcao do bus: " + this.getFilaHttpRecepcao().getNomeFila());
			return true;
		} catch (Exception e) {
			LOG.warn(String.format("Ainda nao consegui enfileirar mensagem de contingencia: %s", e.getMessage()));
			try {
				Thread.sleep(TEMPO_DE_ESPERA_ENFILEIRAMENTO);
			} catch (InterruptedException ie) {
				LOG.warn(ie.getMessage(), ie);
				// Restores the interrupt flag so the consumer thread can still see the
				// interruption.
				Thread.currentThread().interrupt();
			}
			return false;
		}
	}

}
