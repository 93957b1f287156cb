/*
 * Wraps the enqueuer that FilaFactory returns for one queue and sends every overload through one
 * synchronized retry loop. The connection, the attempt count and an optional queue-size throttle
 * are therefore state shared under the object's lock. Before each attempt the throttle may block
 * until the counted size falls below the limit.
 */
package br.com.zenmeren.util.fila;

import java.io.Serializable;
import java.util.Map;

import javax.jms.Message;

import org.apache.log4j.Logger;

/**
 * Enfileirador que insiste: a cada falha descarta a conexao com a fila, espera e tenta de novo, ate o
 * numero de tentativas; entao repassa a ultima falha. Uma recusa de permissao nao e repetida. A
 * conexao so e aberta no primeiro envio. Sem mecanismo, usa as filas locais.
 */
public class EnfileiradorInsistente implements Enfileirador
{
	private static final Logger LOG = Logger.getLogger(EnfileiradorInsistente.class);

	private static final int TENTATIVAS_PADRAO = 3;

	private static final long ESPERA_PADRAO_MS = 1000L;

	private final String mecanismo;

	private final String nomeFila;

	private final int tentativas;

	private final long esperaMs;

	/**
	 * Null until the first send or count, and reset to null after each failed attempt so that the
	 * next attempt opens a new connection.
	 */
	private Enfileirador enfileirador;

	private int maxMensagens;

	private long esperaSeFilaCheiaMs;

	private long validadeContagemMs;

	/**
	 * Estimated queue size: set by each count and raised by one for each send let through, so
	 * sends between counts see their own messages.
	 */
	private int quantidadeContada;

	private long momentoContagem;

	public EnfileiradorInsistente(String nomeFila)
	{
		this(null, nomeFila);
	}

	public EnfileiradorInsistente(String nomeFila, int tentativas)
	{
		this(null, nomeFila, tentativas);
	}

	public EnfileiradorInsistente(String mecanismo, String nomeFila)
	{
		this(mecanismo, nomeFila, TENTATIVAS_PADRAO);
	}

	public EnfileiradorInsistente(String mecanismo, String nomeFila, int tentativas)
	{
		this(mecanismo, nomeFila, tentativas, ESPERA_PADRAO_MS);
	}

	public EnfileiradorInsistente(String mecanismo, String nomeFila, int tentativas, long esperaMs)
	{
		this.mecanismo = mecanismo;
		this.nomeFila = nomeFila;
		// At least one attempt always runs, so ultimaFalha is set whenever the loop ends without
		// returning.
		this.tentativas = Math.max(1, tentativas);
		this.esperaMs = esperaMs;
	}

	/**
	 * Com maxMensagens maior que zero, cada envio espera enquanto a fila tiver maxMensagens ou mais,
	 * contando de novo a cada espera; uma contagem vale pelo tempo de validade dado.
	 */
	public synchronized void setLimiteMensagens(int maxMensagens, int esperaSeFilaCheiaMs, int validadeContagemMs)
	{
		this.maxMensagens = maxMensagens;
		this.esperaSeFilaCheiaMs = esperaSeFilaCheiaMs;
		this.validadeContagemMs = validadeContagemMs;
		this.momentoContagem = 0L;
	}

	private void aguardarEspacoNaFila(Enfileirador destino) throws EnfileiramentoException
	{
		if (maxMensagens <= 0)
		{
			return;
		}
		// Example: with a validity of 5000 ms, a count taken 3000 ms ago is reused and one taken
		// 6000 ms ago is redone; a zeroed momentoContagem always forces a count.
		if (System.currentTimeMillis() - momentoContagem > validadeContagemMs)
		{
			contar(destino);
		}
		while (quantidadeContada >= maxMensagens)
		{
			LOG.info(String.format("Fila %s cheia (%d mensagens), aguardando %d ms", nomeFila, quantidadeContada, esperaSeFilaCheiaMs));
			try
			{
				Thread.sleep(esperaSeFilaCheiaMs);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
				// insistir treats this like any other failure; because the interrupt flag is
				// restored, its esperar returns false at once and the retries stop.
				throw new EnfileiramentoException("Interrompido aguardando espaco na fila " + nomeFila, e);
			}
			contar(destino);
		}
		// Example: with a limit of 10 and a count of 8, the next two sends raise the estimate to 9
		// and 10, and the third waits and recounts.
		quantidadeContada++;
	}

	private void contar(Enfileirador destino) throws EnfileiramentoException
	{
		quantidadeContada = destino.contarMensagens();
		momentoContagem = System.currentTimeMillis();
	}

	/**
	 * Each public overload passes its send as one of these, so all of them share the same retry
	 * loop.
	 */
	private interface Envio
	{
		void enviar(Enfileirador destino) throws EnfileiramentoException;
	}

	@Override
	public void enfileirar(Serializable conteudo) throws EnfileiramentoException
	{
		insistir(destino -> destino.enfileirar(conteudo));
	}

	@Override
	public void enfileirar(Serializable conteudo, Map<String, ? extends Object> propriedades) throws EnfileiramentoException
	{
		insistir(destino -> destino.enfileirar(conteudo, propriedades));
	}

	@Override
	public void enfileirar(Message mensagem) throws EnfileiramentoException
	{
		insistir(destino -> destino.enfileirar(mensagem));
	}

	@Override
	public void enfileirar(Message mensagem, Map<String, ? extends Object> propriedades) throws EnfileiramentoException
	{
		insistir(destino -> destino.enfileirar(mensagem, propriedades));
	}

	private synchronized void insistir(Envio envio) throws EnfileiramentoException
	{
		EnfileiramentoException ultimaFalha = null;
		for (int tentativa = 1; tentativa <= tentativas; tentativa++)
		{
			try
			{
				if (enfileirador == null)
				{
					enfileirador = FilaFactory.getInstance(mecanismo).getEnfileirador(nomeFila);
				}
				aguardarEspacoNaFila(enfileirador);
				envio.enviar(enfileirador);
				return;
			}
			catch (FalhaPermissaoFilaException e)
			{
				// Caught before its superclass, so a permission refusal leaves at once, keeping
				// the connection and skipping the retries.
				throw e;
			}
			catch (EnfileiramentoException e)
			{
				ultimaFalha = e;
				LOG.warn(String.format("Falha ao enfileirar na fila %s (tentativa %d de %d): %s", nomeFila, tentativa, tentativas,
						e.getMessage()));
				descartar();
				// No wait follows the last attempt; an interrupted wait ends the loop early and
				// throws the latest failure.
				if (tentativa < tentativas && !esperar())
				{
					break;
				}
			}
		}
		throw ultimaFalha;
	}

	private boolean esperar()
	{
		try
		{
			Thread.sleep(esperaMs);
			return true;
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
			return false;
		}
	}

	private void descartar()
	{
		if (enfileirador != null)
		{
			try
			{
				enfileirador.fechar();
			}
			catch (EnfileiramentoException e)
			{
				// A failure while closing the broken connection is only traced, so the caller
				// still gets the send failure.
				LOG.trace(e);
			}
			enfileirador = null;
		}
	}

	@Override
	public synchronized int contarMensagens() throws EnfileiramentoException
	{
		if (enfileirador == null)
		{
			enfileirador = FilaFactory.getInstance(mecanismo).getEnfileirador(nomeFila);
		}
		return enfileirador.contarMensagens();
	}

	@Override
	public String getNomeFila()
	{
		return nomeFila;
	}

	@Override
	public synchronized void fechar() throws EnfileiramentoException
	{
		if (enfileirador != null)
		{
			Enfileirador aberto = enfileirador;
			// Cleared before closing, so even if close throws, the next call opens a new
			// connection.
			enfileirador = null;
			aberto.fechar();
		}
	}
}
