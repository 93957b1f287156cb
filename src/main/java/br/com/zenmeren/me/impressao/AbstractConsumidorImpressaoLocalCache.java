/*
 * Buffers JMS print messages on local disk and prints them from there on a background timer.
 * novaMensagem takes the byte[] payload of an ObjectMessage, writes it to a temp file and renames
 * it into a folder named after the message selector. A daemon Timer runs CacheReader every 1.5 s;
 * it reads that folder in name order and hands each payload to the print service. Subclasses
 * supply the default folder, the file name, payload decoding and the bookkeeping for failed
 * attempts. A file is deleted once printed or discarded; otherwise it is stamped again and left
 * for a later pass.
 */
package br.com.zenmeren.me.impressao;

import br.com.zenmeren.me.entidade.envelope.EEnvelopeImpressao;
import br.com.zenmeren.me.impressao.exception.ImpressaoException;
import br.com.zenmeren.me.impressao.servicos.InterfaceImpressao;
import br.com.zenmeren.util.Arquivo;
import br.com.zenmeren.util.Texto;
import br.com.zenmeren.util.email.exception.EnfileiramentoRuntimeException;
import br.com.zenmeren.util.exception.BindingException;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.TextMessage;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public abstract class AbstractConsumidorImpressaoLocalCache extends ConsumidorImpressao {
	private static final Logger LOG = Logger.getLogger(AbstractConsumidorImpressaoLocalCache.class);

	/**
	 * Root of the cache: the configured folder, or the subclass default under
	 * Arquivo.getWritableRootDir() when the configured one cannot be found or made.
	 */
	private File localCacheDir;
	/**
	 * Static and shared by all instances; used only to number the timer threads.
	 */
	private static int timerCount = 1;
	/**
	 * localCacheDir plus the URL-encoded selector, or noselector when the selector is blank, so
	 * consumers with different selectors read and write separate folders.
	 */
	private File thisCacheDir;
	protected Integer localCacheTentativas;


	/**
	 * Localtentativas será ignorado.
	 */
	public AbstractConsumidorImpressaoLocalCache(String idFile, InterfaceImpressao servico,
			ConfigImpressao config) {
		this(idFile, servico,
				config.getMessageSelector(), config.getFilaIdleManagerEnabled(), config.getTimeToSleep(), config.getSleepingTime(),
				config.getImpressoraNormal().getNomeImpressora(), config.isUsarCache(), config.getLocalCacheDiretorio(), null);
	}


	public AbstractConsumidorImpressaoLocalCache(
			String idFila, InterfaceImpressao servico, String messageSelector, boolean filaIdleManagerEnabled,
			Integer timeToSleep, Long sleepingTime, String nomeImpressora,
			boolean usarCache, String localCacheDiretorio, Integer localCacheTentativas) {
		super(idFila, servico, messageSelector, filaIdleManagerEnabled, timeToSleep, sleepingTime, nomeImpressora);
		// With usarCache false, no cache folder is set and no timer is started.
		if (usarCache) {
			this.localCacheTentativas = localCacheTentativas;
			initLocalCacheDir(localCacheDiretorio);

			try {
				this.thisCacheDir = new File(localCacheDir,
						StringUtils.isBlank(messageSelector) ? "noselector" : URLEncoder.encode(messageSelector, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				throw new EnfileiramentoRuntimeException("Shouldn't happen", e);	// UTF-8 e sempre suportado
			}

			// Daemon timer, so it does not keep the JVM alive; its name carries a running count
			// and the printer name cut to 10 by Texto.truncar.
			Timer t = new Timer(new StringBuilder("impTimer-").append(timerCount++).append("-")
					.append(Texto.truncar(nomeImpressora, 10)).toString(), true);
			// The first pass runs at once, then every 1500 ms. The waits inside CacheReader run on
			// this timer's single thread and hold up later passes.
			t.scheduleAtFixedRate(new CacheReader(), 0, 1500);
		}
	}

	private void initLocalCacheDir(String diretorioLocalCache) {
		boolean criou = false;
		try {
			localCacheDir = new File(diretorioLocalCache);
			if (!localCacheDir.exists()){
				LOG.info("Diretorio customizado local cache nao existe. Solicitando criacao...");
				criou = localCacheDir.mkdirs();
				if (criou) {
					LOG.info("Diretorio customizado local cache criado com sucesso em " + diretorioLocalCache);
				}
			} else {
				criou = true;
			}
		} catch (Exception e) {
			LOG.error("Falha ao preparar o diretorio customizado do local cache. Utilizando o padrao...", e);
		}

		// Reached when mkdirs returned false or any exception was thrown; the default folder is
		// not created here.
		if (!criou){
			LOG.info("Nao foi possivel criar o diretorio customizado local cache. Usando o default 'raizDoDisco/temp/...'");
			localCacheDir = new File(Arquivo.getWritableRootDir(), getDiretorioPadraoLocalCache());
		}
	}

	protected abstract String getDiretorioPadraoLocalCache();

	protected abstract String getFileName(Message msg);

	/**
	 * Epoch millis zero-padded to 18 digits, e.g. 1700000000000 (13 digits) gets five leading
	 * zeros; the fixed width makes string order match time order.
	 */
	protected String getDataHoraAtual18Caracteres() {
		return StringUtils.leftPad(String.valueOf(new Date().getTime()), 18, "0");
	}

	@Override
	public boolean novaMensagem(String fila, Message msg) {
		idleRegisterActivity();
		final Serializable obj;
		try {
			// Any other message type goes to rejeitarInesperada, with the body appended when it is
			// a TextMessage.
			if (!(msg instanceof ObjectMessage)) {
				return rejeitarInesperada(msg.getClass().getName() +
						((msg instanceof TextMessage) ? ":\r\n" + ((TextMessage) msg).getText() : ""));
			}
			obj = ((ObjectMessage) msg).getObject();
		} catch (JMSException e) {
			LOG.error(e.getMessage(), e);
			return false;
		}

		// The payload is written under temp, a sibling of the selector folder, and only then
		// renamed in, so it shows up where CacheReader looks only after being fully written.
		try {
			File tempdir = new File(localCacheDir, "temp");
			Arquivo.garantirExistencia(tempdir, true);
			File tmp = File.createTempFile("impcache", ".bin", tempdir);
			Arquivo.salvarArquivoBinario(tmp, (byte[]) obj);
			Arquivo.renomear(tmp, new File(thisCacheDir, getFileName(msg)));
			return true;
		} catch (IOException e) {
			LOG.error(e.getMessage(), e);
			// On a disk failure it waits 5 s before returning false, which slows down repeated
			// failures.
			try {
				Thread.sleep(5000);
			} catch (final InterruptedException ie) {
				Thread.currentThread().interrupt();
			}

			return false;
		}
	}

	protected abstract EEnvelopeImpressao getEnvelopeImpressao(byte[] bytes) throws BindingException;

	protected abstract String processarTentativaImpressao(String nome, File arquivo);

	private class CacheReader extends TimerTask {
		private int emptyCount = 0;

		@Override
		public void run() {
			// list() returns null if the folder is missing or unreadable, and ArrayUtils.isEmpty
			// treats that the same as an empty folder.
			final String[] names = thisCacheDir.list();
			final TreeSet<String> sorted = new TreeSet<>();

			if (verificarPastaVazia(names)) {
				return;
			}

			// The TreeSet orders names lexically, so files are printed in name order.
			Collections.addAll(sorted, names);

			for (String name : sorted) {
				File f = new File(thisCacheDir, name);
				final String absolutePath = f.getAbsolutePath();
				if (!f.isFile() || !f.canRead()) {
					LOG.error("Arquivo nao existe ou nao pode ser lido: " + absolutePath);
					continue;
				}

				processarArquivo(sorted, name, f, absolutePath);
			}
		}

		private void processarArquivo(TreeSet<String> sorted, String name, File f, final String absolutePath) {
			try {
				LOG.info("Processando o arquivo " + absolutePath);
				if (processarImpressao(Arquivo.toByteArray(f))) {
					LOG.info("Arquivo " + absolutePath + " processado com sucesso. Solicitando delete do arquivo...");
					Files.delete(f.toPath());
				} else {
					// The subclass may rename, move or delete the file. The returned name is used
					// for the new stamp, and nothing more is done if the file no longer exists.
					name = processarTentativaImpressao(name, f);
					if (f.exists()) {
						tratarProcessamentoMultiplosArquivos(sorted, name, f);
					}
				}
			} catch (final IOException e) {
				// Failures are only logged and the file stays in place, so the next pass tries it
				// again.
				LOG.error(e.getMessage());
			} catch (final RuntimeException e) {
				LOG.error(MessageFormat.format(
						"Falha no processamento do arquivo ''{0}'': {1}",
						absolutePath, e.getMessage()), e);
			}
		}

		private boolean verificarPastaVazia(final String[] names) {
			// se a pasta está vazia, só loga algumas vezes e vai embora
			if (ArrayUtils.isEmpty(names)) {
				emptyCount++;
				// The counter is not reset by non-empty passes, so the message is logged on every
				// 40th empty pass, at least 60 s apart at the 1500 ms period.
				emptyCount %= 40;	// loga a cada 40 ciclos
				if (emptyCount == 0) {
					LOG.info("Pasta vazia ha 40 ciclos");
				}
				return true;
			}
			return false;
		}

		private void tratarProcessamentoMultiplosArquivos(TreeSet<String> sorted, String name, File f)
				throws IOException {
			// Replaces only the first run of 18 digits with the current stamp; a name without such
			// a run keeps its name.
			final String novoNomeArquivo =
					name.replaceFirst("[0-9]{18}", getDataHoraAtual18Caracteres());
			Arquivo.renomear(f, new File(thisCacheDir, novoNomeArquivo));
			// The size counts every name listed in this pass, including names already handled, so
			// the longer wait applies only when this file was the only one listed.
			if (sorted.size() == 1) {
				// significa que não tem outras mensagens para serem processadas
				// vamos dar um sleep pra não insistir muito
				aguardarProximasMensagens();
			} else {
				// significa que tem outras mensagens para serem impressas, mas que a impressao
				// deste arquivo falhou, então aqui vai um sleep mais curto
				aguardarImpressao();
			}
		}

		private void aguardarProximasMensagens() {
			LOG.debug("Nao tem outras mensagens, durmo por 10 segundos");
			try {
				Thread.sleep(10000);
			} catch (final InterruptedException ie) {
				Thread.currentThread().interrupt();
			}
		}

		private void aguardarImpressao() {
			try {
				LOG.debug("Tem mais mensagens, durmo por 5 segundos pois a impressora pode estar fora");
				Thread.sleep(5000);
			} catch (final InterruptedException ie) {
				Thread.currentThread().interrupt();
			}
		}

		/**
		 * True means the file can be deleted, either because it was printed or because it was
		 * dropped for invalid boleto data. For an undecodable payload, the result of
		 * rejeitarInesperada decides. False leaves the file for a retry.
		 */
		private boolean processarImpressao(byte[] obj) {
			final EEnvelopeImpressao env;
			try {
				env = getEnvelopeImpressao(obj);
			} catch (BindingException e) {
				LOG.error(e.getMessage(), e);
				return rejeitarInesperada(obj);
			}

			try {
				getServicoImpressao().processar(env);
				return true;
			} catch (BoletoComDadosInvalidosException e) {
				LOG.warn(String.format(
						"Vou descartar essa impressao porque o boleto possui dados invalidos: %s. ME: %n %s ",
						e.getMessage(), env.getChaveAcesso()), e);
				return true;
			} catch (final ImpressaoException e) {
				LOG.warn(String.format(
						"Falha no servico de impressao: %s. ME: %n %s ",
						e.getMessage(), env.getChaveAcesso()), e);
				return false;
			} catch (final RuntimeException e) {
				LOG.error(String.format("Falha inesperada na impressao da ME %s: %s",
						env.getChaveAcesso(), e.getMessage()), e);
				return false;
			}
		}
	}
}
