/*
 * Swing implementation of IPainelConfiguracao, which the factory returns when a display is
 * available. It uses dialogs to ask whether to reuse a detected installation, lets the user pick a
 * configuration folder, and collects the first-run CNPJ and an instance label.
 * obterConfiguracoesIniciais repeats the CNPJ prompt until a valid value is entered or the user
 * chooses to exit. It then stores the label in the default MTPConfig and creates the preferences
 * file for that CNPJ in the root folder.
 */
package br.com.zenmeren.me.gui;

import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.util.Arquivo;
import br.com.zenmeren.util.UCpfCnpj;

import java.io.File;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

@SuppressWarnings("deprecation")
@Deprecated
public class PainelConfiguracao implements IPainelConfiguracao {
	
	private static final Logger LOGGER = Logger.getLogger(PainelConfiguracao.class);
	
	@Override
	public boolean perguntarUsarDiretorioDetectado(File diretorioDetectado) {
		final int resp = JOptionPane.showConfirmDialog(
				null, "Foi detectada uma instalação do Módulo Periférico no diretório:\n" + diretorioDetectado.getAbsolutePath() + ".\n\nDeseja utilizar esta instalação?",
				"Instalacao", JOptionPane.YES_NO_OPTION);
		
		// Closing the dialog returns a value other than YES_OPTION, so it counts as no.
		return resp == JOptionPane.YES_OPTION;
	}
	
	@Override
	public File pedirDiretorioInstalacao() {
		JOptionPane.showMessageDialog(null, "Selecione o diretório de configuração.", "Configuração",
				JOptionPane.INFORMATION_MESSAGE);
		
		JFileChooser chooser = new JFileChooser();
		chooser.setDialogTitle("Diretório de Configuração");
		chooser.setApproveButtonText("Selecionar");
		chooser.setApproveButtonToolTipText("Seleciona o diretório de configuração");
		// Only directories can be chosen, one at a time, and the chooser shows no accept-all
		// filter.
		chooser.setAcceptAllFileFilterUsed(false);
		chooser.setMultiSelectionEnabled(false);
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		
		File diretorioPadrao = new File(MTPConfig.getSistemaProperties().getDiretorioInstalacaoPadrao());
		
		try {
			// Tries to create the default folder so the chooser can open in it; if the folder is
			// not a directory afterwards, the chooser opens at the first filesystem root instead.
			Arquivo.garantirExistencia(diretorioPadrao, true);
		} catch(IOException e) {
			LOGGER.trace(e);
			LOGGER.info("Falha na criacao do diretorio padrao: " + e.getMessage());
		}
		
		if (diretorioPadrao.isDirectory()) {
			chooser.setCurrentDirectory(diretorioPadrao);
		} else {
			chooser.setCurrentDirectory(File.listRoots()[0]);
		}
		
		final int openDialog = chooser.showOpenDialog(null);
		// Cancelling or closing the chooser returns the default folder rather than null, even if
		// creating that folder failed.
		return openDialog == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile() : diretorioPadrao;
	}
	
	@Override
	public void obterConfiguracoesIniciais() throws IOException {
		PerifericoTrayIcon.exibirMensagem("Esta é a primeira vez que você utiliza o DFE-Connect - Motor Periférico.\nÉ necessário que sejam feitas as devidas configurações.");
		
		String cnpj = null;
		
		// Repeats until a valid CNPJ is entered. A null from obterInput means the user cancelled,
		// which triggers the exit question; answering no shows the prompt again, with the previous
		// value as the suggestion.
		while (true) {
			// o valor informado anteriormente e oferecido como sugestao
			cnpj = PerifericoTrayIcon.obterInput("Informe o CNPJ de um estabelecimento que emitirá NF-e/CT-e/NFC-e: ", cnpj);
			
			if (cnpj == null) {
				int resp = JOptionPane.showConfirmDialog(null, "É necessário informar o CNPJ. Deseja finalizar a aplicação?", "Confirmação", JOptionPane.YES_NO_OPTION);
				
				if (resp == JOptionPane.YES_OPTION) {
					System.exit(0);
				}
				
			} else if (UCpfCnpj.isValidCNPJ(cnpj)) {
				break;
			} else {
				PerifericoTrayIcon.exibirMensagem("CNPJ Inválido! Por favor digite um CNPJ válido");
			}
		}

		final String id = PerifericoTrayIcon.obterInput(
				"Informe uma identificação para esta instância (Ex: Companhia LTDA - filial GYN)", System.getenv("COMPUTERNAME"));

		// A blank or cancelled answer leaves ID_CLIENTE unchanged.
		if (StringUtils.isNotBlank(id)) {
			MTPConfig.getInstancePadrao().setProperty(MTPConfig.MTP_KEYS.ID_CLIENTE, id);
		}

		// cria o arquivo onde as configurações vao ser setadas
		new File(MTPConfig.getPastaRaiz(), "preferencias-" + UCpfCnpj.retiraMascara(cnpj) + ".properties").createNewFile();
	}
}
