/*
 * Starts the queue broker under a temporary root and builds two one-note lotes that differ only in
 * emission type and number. Both are passed to SeparadorLoteTpEmisAware, and the test then listens
 * on each destination queue for its own note. Normal emission with number 10 must reach
 * oobj_nfe_proc_lote as text containing the envLote header. SVC_AN with number 20 must reach
 * oobj_nfe_proc_lote_contingencia.
 */
package br.com.zenmeren.me.separacao;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.TIPO_EMISSAO;
import br.com.zenmeren.me.entidade.ELoteNFe;
import br.com.zenmeren.me.entidade.ENFe;
import br.com.zenmeren.me.entidade.ENFeLoteNFePojo;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeLote;
import br.com.zenmeren.me.entidade.envelope.EMetaMensagem;
import br.com.zenmeren.me.util.InicializacaoFila;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;
import br.com.zenmeren.util.fila.ConsumidorNotificante;
import br.com.zenmeren.util.fila.ConsumidorNotificanteBuilder;

import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.Message;
import javax.jms.TextMessage;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Separacao de lotes: o lote em emissao normal na primeira tentativa vai para oobj_nfe_proc_lote, o lote em
 * contingencia para oobj_nfe_proc_lote_contingencia, com o envelope em XML e o cabecalho do lote.
 */
public class SeparadorLoteTpEmisAwareTest {

	/**
	 * Runs once for the class: the root folder is set first, then the queue is initialised under
	 * it.
	 */
	@BeforeClass
	public static void iniciarBroker() throws Exception {
		MTPConfig.setPastaRaiz(Files.createTempDirectory("separacao").toFile());
		InicializacaoFila.inicializarFila();
	}

	/**
	 * Builds an envelope holding exactly one NF-e, with CNPJ, series, environment, UF and version
	 * fixed. Only the emission type and number vary, and the number also appears in the file name
	 * lote-N.txt.
	 */
	private static EEnvelopeLote envelope(TIPO_EMISSAO tipoEmissao, int numero) {
		ELoteNFe lote = new ELoteNFe(MODELO_ME.NFE);
		ENFe nfe = lote.newMensagemEletronica();
		nfe.setCnpjEmit(new UCpfCnpj("12345678000195"));
		nfe.setSerie(1);
		nfe.setNumrDocumentoFiscal(numero);
		nfe.setTipoEmissao(tipoEmissao);
		ENFeLoteNFePojo item = lote.newLoteMensagemEletronica();
		item.setMensagemEletronica(nfe);
		lote.setListLoteMensagemEletronica(Collections.singletonList(item));
		lote.setAmbiente(TIPO_AMBIENTE.HOMOLOGACAO);
		lote.setUfReceptora(UF.fromSigla("SP"));
		lote.setVersao("4.00");
		EEnvelopeLote env = new EEnvelopeLote();
		env.setLote(lote);
		EMetaMensagem meta = new EMetaMensagem();
		meta.setNome("lote-" + numero + ".txt");
		meta.setModelo(MODELO_ME.NFE);
		env.setMetaMensagem(meta);
		return env;
	}

	/** A mensagem deste teste (pelo numero do documento) na fila dada. */
	private static Message receber(String fila, int numero) throws InterruptedException {
		// Collects messages handed over by the callback, which runs on the consumer thread.
		BlockingQueue<Message> recebidas = new LinkedBlockingQueue<Message>();
		// The selector on cnpjEmit and numrMe matches the values set in envelope, so each receiver
		// takes only its own note. This requires the separator to set those properties on each
		// message.
		ConsumidorNotificante consumidor = new ConsumidorNotificanteBuilder(fila, null, (f, m) -> recebidas.add(m))
				.withSelector("cnpjEmit = '12345678000195' AND numrMe = " + numero).build();
		// The thread is a daemon because the consumer is never stopped, and it must not keep the
		// JVM alive after the tests.
		Thread thread = new Thread(consumidor, "teste-" + fila);
		thread.setDaemon(true);
		thread.start();
		// Waits up to 20 seconds; null means nothing matched in time, which the assertNotNull in
		// the test then reports.
		return recebidas.poll(20, TimeUnit.SECONDS);
	}

	@Test
	public void separaPorTipoDeEmissao() throws Exception {
		SeparadorLoteTpEmisAware separador = new SeparadorLoteTpEmisAware();
		// Both envelopes are separated before any consumer exists, so the messages must stay
		// queued until received.
		separador.separar(envelope(TIPO_EMISSAO.SEFAZ_NORMAL, 10));
		separador.separar(envelope(TIPO_EMISSAO.SVC_AN, 20));

		Message normal = receber("oobj_nfe_proc_lote", 10);
		assertNotNull(normal);
		// Confirms the envelope went as XML text beginning the lote header with model 55.
		assertTrue(((TextMessage) normal).getText().contains("<envLote><mod>55</mod>"));

		Message contingencia = receber("oobj_nfe_proc_lote_contingencia", 20);
		assertNotNull(contingencia);
	}
}
