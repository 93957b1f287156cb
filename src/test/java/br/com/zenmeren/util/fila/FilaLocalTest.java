package br.com.zenmeren.util.fila;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import br.com.zenmeren.me.entrega.ConsumidorExecutor;
import br.com.zenmeren.me.util.InicializacaoFila;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.util.fila.exception.ReenfileirarException;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TextMessage;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Filas locais no broker que o InicializacaoFila inicia (uma vez por JVM, como no programa: a porta
 * e fixa, e outras classes de teste usam o mesmo broker).
 */
public class FilaLocalTest
{
	private static final long ESPERA_S = 20;

	@BeforeClass
	public static void iniciarBroker() throws Exception
	{
		File raiz = Files.createTempDirectory("fila-local").toFile();
		MTPConfig.setPastaRaiz(raiz);
		InicializacaoFila.inicializarFila();
	}

	/**
	 * Guarda o texto e as propriedades de cada mensagem e responde conforme a resposta dada.
	 */
	private static class Ouvinte implements ConsumidorListener
	{
		final BlockingQueue<Message> recebidas = new LinkedBlockingQueue<Message>();

		volatile int devolver;

		volatile boolean reenfileirar;

		@Override
		public boolean novaMensagem(String fila, Message mensagem) throws ReenfileirarException
		{
			recebidas.add(mensagem);
			if (reenfileirar)
			{
				reenfileirar = false;
				try
				{
					mensagem.clearProperties();
					mensagem.setIntProperty("numTentativa", 1);
				}
				catch (JMSException e)
				{
					throw new IllegalStateException(e);
				}
				throw new ReenfileirarException("de novo");
			}
			if (devolver > 0)
			{
				devolver--;
				return false;
			}
			return true;
		}
	}

	private static ConsumidorNotificante iniciar(ConsumidorNotificante consumidor)
	{
		Thread thread = new Thread(consumidor, "teste-" + consumidor.getIdFila());
		thread.setDaemon(true);
		thread.start();
		return consumidor;
	}

	@Test
	public void mensagemEnfileiradaChegaAoListenerComAsPropriedades() throws Exception
	{
		Map<String, Object> props = new HashMap<String, Object>();
		props.put("unidade", "12345678000195");
		props.put("data_mensagem", 1234L);
		new EnfileiradorInsistente("teste_entrega").enfileirar("<lote/>", props);

		Ouvinte ouvinte = new Ouvinte();
		ConsumidorNotificante consumidor = iniciar(new ConsumidorNotificanteBuilder("teste_entrega", null, ouvinte).build());
		try
		{
			TextMessage recebida = (TextMessage) ouvinte.recebidas.poll(ESPERA_S, TimeUnit.SECONDS);
			assertNotNull(recebida);
			assertEquals("<lote/>", recebida.getText());
			assertEquals("12345678000195", recebida.getStringProperty("unidade"));
			assertEquals(1234L, recebida.getLongProperty("data_mensagem"));
			assertNull("confirmada, nao volta", ouvinte.recebidas.poll(2, TimeUnit.SECONDS));
		}
		finally
		{
			consumidor.parar();
		}
	}

	@Test
	public void mensagemRecusadaVoltaParaAFilaEReenfileiradaVaiComAsNovasPropriedades() throws Exception
	{
		new EnfileiradorInsistente("teste_devolucao").enfileirar("conteudo");
		Ouvinte ouvinte = new Ouvinte();
		ouvinte.devolver = 1;
		ConsumidorNotificante consumidor = iniciar(new ConsumidorNotificanteBuilder("teste_devolucao", null, ouvinte).build());
		try
		{
			assertNotNull(ouvinte.recebidas.poll(ESPERA_S, TimeUnit.SECONDS));
			TextMessage devolvida = (TextMessage) ouvinte.recebidas.poll(ESPERA_S, TimeUnit.SECONDS);
			assertNotNull("devolvida, e entregue de novo", devolvida);
			assertEquals("conteudo", devolvida.getText());
		}
		finally
		{
			consumidor.parar();
		}

		new EnfileiradorInsistente("teste_reenfileirar").enfileirar("outro");
		Ouvinte segundo = new Ouvinte();
		segundo.reenfileirar = true;
		consumidor = iniciar(new ConsumidorNotificanteBuilder("teste_reenfileirar", null, segundo).build());
		try
		{
			assertNotNull(segundo.recebidas.poll(ESPERA_S, TimeUnit.SECONDS));
			Message reenfileirada = segundo.recebidas.poll(ESPERA_S, TimeUnit.SECONDS);
			assertNotNull(reenfileirada);
			assertEquals(1, reenfileirada.getIntProperty("numTentativa"));
			assertNull(segundo.recebidas.poll(2, TimeUnit.SECONDS));
		}
		finally
		{
			consumidor.parar();
		}
	}

	/** O ConsumidorExecutor ja consumiu a mensagem: quando o listener pede, ela volta ao final da fila. */
	@Test
	public void consumidorExecutorReenfileiraQuandoOListenerPede() throws Exception
	{
		new EnfileiradorInsistente("teste_executor").enfileirar("executor");
		Ouvinte ouvinte = new Ouvinte();
		ouvinte.reenfileirar = true;
		new ConsumidorExecutor("teste_executor", null, ouvinte).start();
		assertNotNull(ouvinte.recebidas.poll(ESPERA_S, TimeUnit.SECONDS));
		Message reenfileirada = ouvinte.recebidas.poll(ESPERA_S, TimeUnit.SECONDS);
		assertNotNull("reenfileirada, e entregue de novo", reenfileirada);
		assertEquals(1, reenfileirada.getIntProperty("numTentativa"));
	}

	@Test
	public void agendadaSoEEntregueDepoisDoNotBefore() throws Exception
	{
		long notBefore = System.currentTimeMillis() + 3000;
		Map<String, Object> props = new HashMap<String, Object>();
		props.put("notBefore", notBefore);
		new EnfileiradorInsistente("teste_agendada").enfileirar("agendada", props);

		Ouvinte ouvinte = new Ouvinte();
		ConsumidorNotificante consumidor = iniciar(new SchedulingConsumidorNotificante("teste_agendada", ouvinte, "notBefore", true));
		try
		{
			Message recebida = ouvinte.recebidas.poll(ESPERA_S, TimeUnit.SECONDS);
			assertNotNull(recebida);
			assertTrue("entregue antes do notBefore", System.currentTimeMillis() >= notBefore);
		}
		finally
		{
			consumidor.parar();
		}
	}

	@Test
	public void limiteDeMensagensEsperaAFilaEsvaziar() throws Exception
	{
		EnfileiradorInsistente enfileirador = new EnfileiradorInsistente("teste_limite");
		enfileirador.setLimiteMensagens(1, 200, 0);
		enfileirador.enfileirar("primeira");
		Thread esvaziar = new Thread(() -> {
			try
			{
				Thread.sleep(1500);
				Consumidor consumidor = FilaFactory.getInstance().getConsumidor("teste_limite", true);
				consumidor.consumir(5000);
				consumidor.fechar();
			}
			catch (Exception e)
			{
				throw new IllegalStateException(e);
			}
		});
		long inicio = System.currentTimeMillis();
		esvaziar.start();
		enfileirador.enfileirar("segunda");
		assertTrue("enfileirou com a fila cheia", System.currentTimeMillis() - inicio >= 1500);
		assertEquals(1, enfileirador.contarMensagens());
	}
}
