/*
 * Builds the first screen of the setup wizard, a read-only welcome text above one button. Pressing
 * the button runs init on the event thread. On a new installation, init asks for a non-blank name
 * for this install and stores it. It then saves the installation root into the system config and
 * opens the linked next screen. In every other case it clears the running flag on the shared lock
 * and wakes one waiting thread.
 */
package br.com.zenmeren.me.gui.configurador.telas;

import br.com.zenmeren.me.controle.InstaladorMotorPeriferico;
import br.com.zenmeren.me.gui.MotorPerifericoConfigHandle;
import br.com.zenmeren.me.gui.MotorPerifericoGui;
import br.com.zenmeren.me.gui.PerifericoTrayIcon;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.util.config.Config;
import br.com.zenmeren.util.config.sistemaproperties.SistemaPropertiesParams;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * For a new installation this screen must be linked to a next one through setProximaTela before
 * the button is pressed, because init calls getProximaTela().setVisible directly.
 */
@Deprecated
public class DadosTelaInicial extends TelaDeConfiguracaoAbstrata {

	private static final long serialVersionUID = 7437259099739340478L;
	private static final Logger LOG = Logger.getLogger(DadosTelaInicial.class);

	public DadosTelaInicial() {
		super("Assistente de Configuração - Motor Periférico 1/5");

		this.setIconImage(Toolkit.getDefaultToolkit().getImage(
				DadosTelaInicial.class.getResource("/br/com/zenmeren/me/gui/resources/icon/icone.png")));

		setFont(new Font("Verdana", Font.PLAIN, 12));

		JPanel panel = new JPanel();
		getContentPane().add(panel, BorderLayout.CENTER);
		// One growing column lets the text span the width, and the growing first row pushes the
		// button to the bottom.
		panel.setLayout(new MigLayout("", "[grow]", "[grow][]"));

		JTextArea txtrBemVindoaAo = new JTextArea();
		txtrBemVindoaAo
				.setText("Bem vindo(a) ao Assistente de Configuração do Motor Periférico!\n"
						+ "Siga as instruções a seguir para iniciar a aplicação.\n\n"
						+ "Nota: Não se preocupe se precisar mudar alguma configuração depois! "
						+ "Todas as configurações a seguir poderão ser alteradas a qualquer momento na aplicação.");
		txtrBemVindoaAo.setFont(new Font("Verdana", Font.PLAIN, 14));
		// Using the panel colour makes the text area look like a label rather than an input box.
		txtrBemVindoaAo.setBackground(UIManager.getColor("Panel.background"));
		txtrBemVindoaAo.setEditable(false);
		// Wrapping at word boundaries keeps the long message inside the fixed 542-pixel width
		// without a horizontal scroll.
		txtrBemVindoaAo.setLineWrap(true);
		txtrBemVindoaAo.setWrapStyleWord(true);
		panel.add(txtrBemVindoaAo, "cell 0 0,grow");

		// Assigns the inherited field, so getBotaoDeSequenciaDoFluxo returns this button.
		botaoSegueOFluxo = new JButton("Entendi, vamos lá!");
		botaoSegueOFluxo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The qualified this reaches the outer screen's private init from the anonymous
				// listener.
				DadosTelaInicial.this.init();
			}
		});
		botaoSegueOFluxo.setFont(new Font("Verdana", Font.PLAIN, 14));
		panel.add(botaoSegueOFluxo, "cell 0 2,alignx center");

		// Size is set before centering so the position is computed from the final dimensions;
		// closing the window instead of pressing the button exits the JVM.
		tamanho(542, 288).naoRedimensionavel().aparecerNoMeioDaTela()
				.encerrarAoFecharJanela();
	}

	/**
	 * Runs when the button is pressed: the window is disposed first, then home directory,
	 * installation, instance and configuration are resolved in that order. An IOException is logged
	 * and the lock below is notified, so no next screen opens but the waiting thread continues.
	 */
	private void init() {
		try {
			this.dispose();

			// preencher @MotorPerifericoGui.diretorioHome
			MotorPerifericoGui.determinarHomeDir();

			// Garantir a instalação
			boolean novaInstalacao = InstaladorMotorPeriferico.getInstance()
					.garantirInstalacao();

			// Identificar instância
			MTPConfig.identificarInstancia();

			if (novaInstalacao) {
				// usar a pasta raiz da instalação como diretório home
				MotorPerifericoGui.setDiretorioHome(MTPConfig.getPastaRaiz());

				String id = "";
				
				// The prompt repeats while the answer is null, empty or whitespace. Each attempt,
				// blank ones included, is written to ID_CLIENTE, so the last write holds the
				// accepted name.
				do {
					id = PerifericoTrayIcon
							.obterInput(
									"Nome deste Periférico",
									"Informe um nome que permita uma fácil identificação desta instalação. (Ex: Companhia LTDA - Loja GYN)",
									System.getenv("COMPUTERNAME"));
					MotorPerifericoConfigHandle
							.addPropriedade(MTPConfig.MTP_KEYS.ID_CLIENTE, id);
				} while (StringUtils.isBlank(id));

				// Stores the absolute path of the installation root as the default install
				// directory; nothing is persisted until salvar runs.
				Config sistema = MTPConfig.getConfigSistema();
				sistema.setProperty(
						SistemaPropertiesParams.DIRETORIO_INSTALACAO_PADRAO
								.getProperty(), MTPConfig.getPastaRaiz()
								.getAbsolutePath());
				sistema.salvar();

				// próxima tela
				getProximaTela().setVisible(true);
			} else {
				// quando não for uma nova instalação
				synchronized (MotorPerifericoGui.getLock()) {
					// The flag is cleared before notify and inside the same monitor, so the woken
					// thread reads false. notify wakes only one waiter.
					MotorPerifericoGui.setConfiguradorRodando(false);
					MotorPerifericoGui.getLock().notify();
				}
			}
		} catch (IOException e1) {
			LOG.error("ERRO AO INICIALIZAR A CONFIGURAÇÃO!", e1);
			// Same release as the non-new path, so a failure still lets the waiting thread
			// proceed.
			synchronized (MotorPerifericoGui.getLock()) {
				MotorPerifericoGui.setConfiguradorRodando(false);
				MotorPerifericoGui.getLock().notify();
			}
		}
	}

}
