/*
 * Console counterpart of PainelConfiguracao for headless environments; it reads each answer as one
 * line from standard input through a single shared Scanner. It performs the same three steps.
 * First, it confirms whether to reuse a detected installation. Next, it chooses an installation
 * folder, falling back to the configured default. Last, it collects a valid CNPJ and an optional
 * instance label, then creates the preferences file for that CNPJ in the root folder.
 */
package br.com.zenmeren.me.gui;

import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.util.Arquivo;
import br.com.zenmeren.util.UCpfCnpj;

import java.io.File;
import java.io.IOException;
import java.util.Scanner;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

@SuppressWarnings("deprecation")
@Deprecated
public class PainelConfiguracaoConsole implements IPainelConfiguracao {

	private static Logger log = Logger.getLogger(PainelConfiguracaoConsole.class);
	private Scanner scanner = new Scanner(System.in);

	@Override
	public boolean perguntarUsarDiretorioDetectado(File diretorioDetectado) {
		return this.perguntarSimOuNao("Foi detectada uma instalação do Módulo Periférico no diretório '%s'. Deseja utilizar esta instalação? (s/n): ",
				diretorioDetectado.getAbsolutePath());
	}

	private boolean perguntarSimOuNao(String pergunta, Object... args) {
		final String line = readLine(pergunta, args);
		// Accepts s, y, sim or yes in any letter case; anything else, including an empty line,
		// counts as no.
		return line != null && (line.equalsIgnoreCase("s") || line.equalsIgnoreCase("y") || line.equalsIgnoreCase("sim")
				|| line.equalsIgnoreCase("yes"));
	}

	private String readLine(String pergunta, Object... args) {
		// The question is a String.format pattern, which is how the detected path fills the %s
		// placeholder.
		System.out.print(String.format(pergunta, args));

		return this.scanner.nextLine();
	}

	@Override
	public File pedirDiretorioInstalacao() {
		File diretorioPadrao;

		System.out.println("Digite o diretório de instalação:");
		final String line = readLine("Informe o diretório desejado para instalacao: ");

		diretorioPadrao = new File(MTPConfig.getSistemaProperties().getDiretorioInstalacaoPadrao());

		// A blank answer goes straight to the default folder. A typed path is created if needed
		// and returned, and if creating it fails the default folder is used.
		if (StringUtils.isNotBlank(line)) {
			File dir = new File(line);
			try {
				Arquivo.garantirExistencia(dir, true);
				return dir;
			} catch (IOException e) {
				log.error("Falha ao criar o diretorio informado (sera usado o diretorio padrao): " + e.getMessage());
			}
		}

		// Se passou para ca eh porque usará o diretorio padrao

		try {
			Arquivo.garantirExistencia(diretorioPadrao, true);
			log.debug("Instalacao será feita no diretorio padrao: " + diretorioPadrao.getAbsolutePath());
			return diretorioPadrao;
		} catch (IOException e) {
			log.error("Falha ao criar diretorio de instalacao padrao: " + e.getMessage());
			// Returns null when neither the typed folder nor the default folder could be created.
			return null;
		}
	}

	@Override
	public void obterConfiguracoesIniciais() throws IOException {
		System.out.println(
				"Esta é a primeira vez que você utiliza o DFE-Connect - Motor Periférico. É necessário que sejam feitas as devidas configurações.");

		String cnpj = null;

		// An invalid CNPJ is reset to null so the loop asks again; declining to exit also repeats
		// the question.
		do {
			cnpj = readLine("Informe o CNPJ de um estabelecimento que emitirá NF-e/CT-e/NFC-e: ");

			if (cnpj == null) {
				if (perguntarSimOuNao("É necessário informar o CNPJ. Deseja finalizar a aplicação?")) {
					System.exit(0);
				}
			} else if (!UCpfCnpj.isValidCNPJ(cnpj)) {
				System.out.println("CNPJ Inválido! Por favor digite um CNPJ válido");
				cnpj = null;
			}
		} while (cnpj == null);

		// Unlike the Swing version, no default label is offered.
		final String id = readLine("Informe uma identificação para esta instância (Ex: Companhia LTDA - filial GYN)");

		// Blank input leaves ID_CLIENTE unchanged.
		if (StringUtils.isNotBlank(id)) {
			MTPConfig.getInstancePadrao().setProperty(MTPConfig.MTP_KEYS.ID_CLIENTE, id);
		}

		// cria o arquivo onde as configurações vao ser setadas
		new File(MTPConfig.getPastaRaiz(), "preferencias-" + UCpfCnpj.retiraMascara(cnpj) + ".properties").createNewFile();
	}
}
