/*
 * Each call blocks the caller's thread in the same order: publish a command file in the input
 * folder, then poll the output folder until an XML file carries the same session number. SAT calls
 * go through executarSat, which turns a timeout, an I/O failure or a reply without retorno into a
 * pipe-separated string shaped like a SAT reply. VFP-e calls take a ready command file and go
 * through executarVfpe, which returns a ResponseData instead. A response is picked only by its
 * session number, so calls in flight at the same time must use different numbers.
 */
package br.com.zenmeren.dll.lib.integradormfe;

import br.com.zenmeren.dll.facade.SatFacade;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;

/**
 * MF-e pelo Integrador (troca de arquivos): cada comando e gravado como XML na pasta de entrada do
 * Integrador, e a resposta e o XML da pasta de saida com o mesmo identificador (numero da sessao),
 * esperado ate o tempo configurado (em segundos). As funcoes do SAT devolvem o texto separado por
 * "|" da resposta do componente MF-e; sem resposta no tempo, um retorno com "timeout", que leva o
 * processador a consultar a sessao. As funcoes do VFP-e devolvem a resposta inteira.
 */
public class SatFacadeIntegradorMFeImpl implements SatFacade {

	private static final Logger LOG = Logger.getLogger(SatFacadeIntegradorMFeImpl.class);

	private static final String COMPONENTE_MFE = "MF-e";

	private static final String COMPONENTE_VFPE = "VFP-e";

	/**
	 * This is the pause between scans of the output folder. With a 30-second timeout, that means
	 * at most about 150 scans.
	 */
	private static final long INTERVALO_LEITURA_MS = 200;

	private final File pastaEntrada;

	private final File pastaSaida;

	private final int timeoutSegundos;

	public SatFacadeIntegradorMFeImpl(File pastaEntrada, File pastaSaida, int timeoutSegundos) throws IOException {
		if (!pastaEntrada.isDirectory() || !pastaSaida.isDirectory()) {
			throw new IOException(String.format("Pastas do Integrador MF-e inexistentes: entrada [%s], saida [%s]",
					pastaEntrada.getAbsolutePath(), pastaSaida.getAbsolutePath()));
		}
		this.pastaEntrada = pastaEntrada;
		this.pastaSaida = pastaSaida;
		this.timeoutSegundos = timeoutSegundos;
	}

	/** Entrega o comando ao Integrador e espera a resposta; null quando nao vem no tempo. */
	protected String executar(File comando, int numeroSessao) throws IOException {
		// The command is first copied under a .tmp name and then renamed atomically, so the final
		// .xml name never points at a half-written file. ATOMIC_MOVE throws an IOException when
		// the file system cannot rename atomically, and the callers report that as a communication
		// failure.
		File temporario = new File(pastaEntrada, comando.getName() + ".tmp");
		Files.copy(comando.toPath(), temporario.toPath(), StandardCopyOption.REPLACE_EXISTING);
		Files.move(temporario.toPath(), new File(pastaEntrada, comando.getName()).toPath(), StandardCopyOption.ATOMIC_MOVE);
		// The source command file is deleted only after the move succeeds. If an IOException is
		// thrown above, the file stays where it was.
		comando.delete();
		// For example, a timeout of 30 gives limite = now + 30000 ms.
		long limite = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(timeoutSegundos);
		// The do-while means at least one scan runs, even when timeoutSegundos is zero or
		// negative.
		do {
			// Only names ending in .xml are read, compared case-insensitively. A null listing,
			// which happens when the folder cannot be read, just waits for the next pass.
			File[] respostas = pastaSaida.listFiles((pasta, nome) -> nome.toLowerCase().endsWith(".xml"));
			if (respostas != null) {
				for (File resposta : respostas) {
					String xml = new String(Files.readAllBytes(resposta.toPath()), StandardCharsets.UTF_8);
					// Files from other sessions are left in place for their own callers. A file
					// that does not parse yet makes getIdentificador return null and is tried
					// again on the next pass.
					if (String.valueOf(numeroSessao).equals(getIdentificador(xml))) {
						// The matched file is deleted before returning, so a later call with the
						// same session number cannot pick it up again.
						resposta.delete();
						return xml;
					}
				}
			}
			try {
				Thread.sleep(INTERVALO_LEITURA_MS);
			} catch (InterruptedException e) {
				// This restores the interrupt flag and returns null, which callers report like a
				// timeout, but without the warning log.
				Thread.currentThread().interrupt();
				return null;
			}
		} while (System.currentTimeMillis() < limite);
		LOG.warn(String.format("Integrador MF-e nao respondeu a sessao %d em %d segundos", numeroSessao, timeoutSegundos));
		return null;
	}

	private static String getIdentificador(String xml) {
		try {
			Document doc = DocumentHelper.parseText(xml);
			return doc.getRootElement().element("Identificador") != null
					? doc.getRootElement().element("Identificador").elementTextTrim("Valor") : null;
		} catch (DocumentException e) {
			// arquivo ainda sendo gravado ou de outro comando
			return null;
		}
	}

	/**
	 * nomesValores must alternate name and value. An odd count throws
	 * ArrayIndexOutOfBoundsException at i + 1.
	 */
	private String executarSat(int numeroSessao, String metodo, Object... nomesValores) {
		IntegradorMFeComandoBuilder builder = new IntegradorMFeComandoBuilder(COMPONENTE_MFE, metodo, numeroSessao);
		for (int i = 0; i < nomesValores.length; i += 2) {
			builder.putParam((String) nomesValores[i], nomesValores[i + 1]);
		}
		try {
			String xml = executar(builder.build(), numeroSessao);
			if (xml == null) {
				// For example, session 123 timing out on EnviarDadosVenda returns
				// "123|06099|Timeout na comunicacao com o Integrador MF-e||".
				return String.format("%d|%s|Timeout na comunicacao com o Integrador MF-e||", numeroSessao, codigoErro(metodo));
			}
			ResponseData resposta = ResponseData.fromXml(xml);
			String retorno = resposta.getValue("retorno");
			// When retorno is missing or blank, the message is the ResponseData error if there is
			// one, otherwise a fixed text. A non-blank retorno is returned as is, even when the
			// reply also holds an error.
			if (StringUtils.isBlank(retorno)) {
				String msg = resposta.isFail() ? resposta.getError().getMsg() : "Resposta do Integrador MF-e sem retorno";
				return String.format("%d|%s|%s||", numeroSessao, codigoErro(metodo), msg);
			}
			return retorno;
		} catch (IOException e) {
			LOG.error("Falha na troca de arquivos com o Integrador MF-e: " + e.getMessage(), e);
			return String.format("%d|%s|Falha na comunicacao com o Integrador MF-e: %s||", numeroSessao, codigoErro(metodo), e.getMessage());
		}
	}

	/** Codigo de erro desconhecido (EEE99) da funcao, como o SAT o daria. */
	private static String codigoErro(String metodo) {
		// ConsultarNumeroSessao has no case of its own, so it takes the default branch and gets
		// 11099.
		switch (metodo) {
			case "EnviarDadosVenda":
				return "06099";
			case "CancelarUltimaVenda":
				return "07099";
			case "ConsultarSAT":
				return "08099";
			default:
				return "11099";
		}
	}

	/**
	 * Timeout and I/O failure become ResponseData.falha, so VFP-e callers check isFail instead of
	 * catching exceptions. The caller's command file is deleted once it is moved into the input
	 * folder.
	 */
	private ResponseData executarVfpe(File comando, int numeroSessao) {
		try {
			String xml = executar(comando, numeroSessao);
			return xml == null ? ResponseData.falha("Timeout na comunicacao com o Integrador MF-e") : ResponseData.fromXml(xml);
		} catch (IOException e) {
			LOG.error("Falha na troca de arquivos com o Integrador MF-e: " + e.getMessage(), e);
			return ResponseData.falha("Falha na comunicacao com o Integrador MF-e: " + e.getMessage());
		}
	}

	@Override
	public String enviarDadosVenda(int numeroSessao, String codigoAtivacao, byte[] dadosVenda) {
		return enviarDadosVenda(numeroSessao, codigoAtivacao, new String(dadosVenda, StandardCharsets.UTF_8));
	}

	@Override
	public String enviarDadosVenda(int numeroSessao, String codigoAtivacao, String dadosVenda) {
		return executarSat(numeroSessao, "EnviarDadosVenda", "numeroSessao", numeroSessao, "codigoDeAtivacao", codigoAtivacao,
				"dadosVenda", dadosVenda);
	}

	@Override
	public String cancelarUltimaVenda(int numeroSessao, String codigoAtivacao, String chave, byte[] dadosCancelamento) {
		return cancelarUltimaVenda(numeroSessao, codigoAtivacao, chave, new String(dadosCancelamento, StandardCharsets.UTF_8));
	}

	@Override
	public String cancelarUltimaVenda(int numeroSessao, String codigoAtivacao, String chave, String dadosCancelamento) {
		return executarSat(numeroSessao, "CancelarUltimaVenda", "numeroSessao", numeroSessao, "codigoDeAtivacao", codigoAtivacao,
				"chave", chave, "dadosCancelamento", dadosCancelamento);
	}

	@Override
	public String consultarSAT(int numeroSessao) {
		return executarSat(numeroSessao, "ConsultarSAT", "numeroSessao", numeroSessao);
	}

	@Override
	public String consultarNumeroSessao(int numeroSessao, String codigoAtivacao, int numeroSessaoConsultar) {
		return executarSat(numeroSessao, "ConsultarNumeroSessao", "numeroSessao", numeroSessao, "codigoDeAtivacao", codigoAtivacao,
				"cNumeroDeSessao", numeroSessaoConsultar);
	}

	public ResponseData enviarPagamento(File comando, int numeroSessao) {
		return executarVfpe(comando, numeroSessao);
	}

	public ResponseData enviarStatusPagamento(File comando, int numeroSessao) {
		return executarVfpe(comando, numeroSessao);
	}

	public ResponseData verificarStatusValidador(File comando, int numeroSessao) {
		return executarVfpe(comando, numeroSessao);
	}

	public ResponseData respostaFiscal(File comando, int numeroSessao) {
		return executarVfpe(comando, numeroSessao);
	}
}
