/*
 * Second step of a configuration wizard: the user picks an emission environment with two radio
 * buttons and types a user name and password. The radio-button listeners only write the static
 * AMBIENTE_ESCOLHIDO, and guardarDadosESeguirFluxo reads it when the forward button is pressed.
 * That method then stores the chosen queue address and both credentials through
 * MotorPerifericoConfigHandle.addPropriedade, disposes this window and shows the next screen. The
 * back button disposes this window and reopens the earlier one without storing anything.
 */
package br.com.zenmeren.me.gui.configurador.telas;

import br.com.zenmeren.me.gui.MotorPerifericoConfigHandle;
import br.com.zenmeren.me.util.MTPConfig;

import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public class DadosEmissaoView extends TelaDeConfiguracaoAbstrata {
	private static final long serialVersionUID = 1L;
	private JTextField textField;
	private JPasswordField passwordField;
	private static final String URL_PRODUCAO = "http://emissao.example/nfe-motor-bus";
	private static final String URL_HOMOLOGACAO = "http://teste.example/nfe-motor-bus";
	/**
	 * Static, so one value is shared by every instance of this class. It starts at the
	 * test-environment address because that radio button is preselected below, and
	 * JRadioButton.setSelected fires no ActionEvent, so no listener would set it for the initial
	 * choice.
	 */
	private static String AMBIENTE_ESCOLHIDO = URL_HOMOLOGACAO;

	/**
	 * Create the frame.
	 */
	public DadosEmissaoView() {
		setIconImage(Toolkit.getDefaultToolkit().getImage(DadosEmissaoView.class.getResource("/br/com/zenmeren/me/gui/resources/icon/icone.png")));
		setTitle("Assistente de Configura\u00E7\u00E3o - Motor Perif\u00E9rico 2/5");
		// One growing column and eight row specs. The cell indexes in the add calls below refer to
		// these rows: 0 title and help icon, 1 separator, 2 environment panel, 3 separator, 4
		// credentials, 5 separator, 6 buttons.
		getContentPane().setLayout(new MigLayout("", "[434px,grow]", "[17px][][grow][][grow][grow][][]"));
		
		JLabel lblTitulo = new JLabel("Como deseja emitir Documentos Fiscais Eletr\u00F4nicos?");
		lblTitulo.setFont(new Font("Verdana", Font.PLAIN, 14));
		// flowx lets the help button, added later to the same cell 0 0, sit beside the title on
		// one line instead of taking another row.
		getContentPane().add(lblTitulo, "flowx,cell 0 0,alignx center,aligny top");

		// Grouping makes the two radio buttons mutually exclusive, so selecting one deselects the
		// other and at most one environment is marked at a time.
		final ButtonGroup bgroup = new ButtonGroup();

		JSeparator separator_1 = new JSeparator();
		getContentPane().add(separator_1, "cell 0 1, grow");

		JPanel panel = new JPanel();
		getContentPane().add(panel, "cell 0 2,growx,aligny center");
		panel.setLayout(new MigLayout("", "[][]", "[][][]"));

		JLabel lblAmbienteDeEmissao = new JLabel("Ambiente de Emiss\u00E3o:");
		lblAmbienteDeEmissao.setToolTipText("<html><b>Ambiente de Emiss&atilde;o:</b> Ambiente em que ocorrer&aacute; a emiss&atilde;o de Documentos Fiscais Eletr&ocirc;nicos.<br> Documentos emitidos em homologa&ccedil;&atilde;o s&atilde;o apenas para testes, n&atilde;o possuindo valor fiscal.<br> Documentos em produ&ccedil;&atilde;o s&atilde;o documentos reais, e possuem valor fiscal.</html>");
		panel.add(lblAmbienteDeEmissao, "cell 1 0");
		lblAmbienteDeEmissao.setFont(new Font("Verdana", Font.PLAIN, 12));

		JRadioButton rdbtnProducao = new JRadioButton("Quero emitir Documentos Reais! ( Produ\u00E7\u00E3o )");
		rdbtnProducao.setFont(new Font("Verdana", Font.PLAIN, 11));
		// Only the static field changes here; nothing reaches the configuration until the forward
		// button is pressed.
		rdbtnProducao.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				AMBIENTE_ESCOLHIDO = URL_PRODUCAO;
			}
		});
		panel.add(rdbtnProducao, "cell 1 1");
		bgroup.add(rdbtnProducao);

		JRadioButton rdbtnHomologacao = new JRadioButton("Quero emitir Documentos apenas para Testes! ( Homologa\u00E7\u00E3o )");
		rdbtnHomologacao.setFont(new Font("Verdana", Font.PLAIN, 11));
		rdbtnHomologacao.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				AMBIENTE_ESCOLHIDO = URL_HOMOLOGACAO;
			}
		});
		// This preselection does not run the listener above, so it depends on AMBIENTE_ESCOLHIDO
		// already holding the test address.
		rdbtnHomologacao.setSelected(true);
		panel.add(rdbtnHomologacao, "cell 1 2");
		bgroup.add(rdbtnHomologacao);

		JSeparator separator = new JSeparator();
		getContentPane().add(separator, "cell 0 3,grow");

		JPanel panel_1 = new JPanel();
		getContentPane().add(panel_1, "cell 0 4,grow");
		panel_1.setLayout(new MigLayout("", "[][][grow]", "[][]"));

		JLabel lblUsuario = new JLabel("Usu\u00E1rio:");
		lblUsuario.setFont(new Font("Verdana", Font.PLAIN, 11));
		lblUsuario.setToolTipText("<html><b>Usu&aacute;rio:</b> Usu&aacute;rio do Painel de Gest&atilde;o com permiss&atilde;o para emiss&atilde;o de<br> DF-es. Caso esteja em uma vers&atilde;o de testes, utilize o usu&aacute;rio que foi enviado &agrave; sua <br>conta de e-mail ap&oacute;s preencher o formul&aacute;rio de uso do sistema. Caso n&atilde;o tenha <br>recebido esse e-mail, entre em contato com a equipe de Suporte atrav&eacute;s do <b>site:</b> http://suporte.example/ ou do telefone &nbsp;(00) 5555-0100.</html>");
		panel_1.add(lblUsuario, "cell 1 0");

		textField = new JTextField();
		textField.setToolTipText("<html><b>Usu&aacute;rio:</b> Usu&aacute;rio do Painel de Gest&atilde;o com permiss&atilde;o para emiss&atilde;o de<br> DF-es. Caso esteja em uma vers&atilde;o de testes, utilize o usu&aacute;rio que foi enviado &agrave; sua <br>conta de e-mail ap&oacute;s preencher o formul&aacute;rio de uso do sistema. Caso n&atilde;o tenha <br>recebido esse e-mail, entre em contato com a equipe de Suporte atrav&eacute;s do <b>site:</b> http://suporte.example/ ou do telefone &nbsp;(00) 5555-0100.</html>");
		panel_1.add(textField, "cell 2 0");
		textField.setColumns(20);
		textField.requestFocus();

		JLabel lblSenha = new JLabel("Senha:");
		lblSenha.setFont(new Font("Verdana", Font.PLAIN, 11));
		lblSenha.setToolTipText("<html><b>Senha:</b> Senha do usu&aacute;rio do Painel de Gest&atilde;o com permiss&atilde;o para emiss&atilde;o de DF-es.</html>");
		panel_1.add(lblSenha, "cell 1 1,alignx trailing");

		passwordField = new JPasswordField();
		passwordField.setToolTipText("<html><b>Senha:</b> Senha do usu&aacute;rio do Painel de Gest&atilde;o com permiss&atilde;o para emiss&atilde;o de DF-es.</html>");
		passwordField.setColumns(20);
		panel_1.add(passwordField, "cell 2 1");

		JPanel panel_2 = new JPanel();
		getContentPane().add(panel_2, "cell 0 6,grow");
		panel_2.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 5));
		
		// Stored in the field inherited from TelaDeConfiguracaoAbstrata rather than in a local
		// variable.
		botaoSegueOFluxo = new JButton("Pr\u00F3ximo >>");
		botaoSegueOFluxo.setFont(new Font("Verdana", Font.PLAIN, 11));
		botaoSegueOFluxo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				guardarDadosESeguirFluxo();
			}
		});

		JButton button = new JButton("<< Anterior");
		button.setFont(new Font("Verdana", Font.PLAIN, 11));
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Disposes this window before showing the earlier one; any user name, password or
				// environment change made here is not saved on going back.
				DadosEmissaoView.this.dispose();
				getTelaAnterior().setVisible(true);
			}
		});
		panel_2.add(button);
		panel_2.add(botaoSegueOFluxo);

		JSeparator separator_2 = new JSeparator();
		getContentPane().add(separator_2, "cell 0 5,grow");

		// Icon-only button: empty text, an empty border and no filled content area leave just the
		// question-mark image visible. Clicking it passes a single Fechar button label and the
		// HTML text to the inherited help method.
		final JButton bt_help = new JButton("");
		bt_help.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String[] botao = {"Fechar"};
				help(botao, "<html><p style=\"font-family:verdana\">" +
									"Atrav&eacute;s do Motor Perif&eacute;rico &eacute; poss&iacute;vel emitir documentos reais (com valor fiscal)<br>" +
									"ou para testes entre sistemas (sem valor fiscal)." +
									"</p><p style=\"font-family:verdana\">" +
									"Selecione o Ambiente de Emiss&atilde;o desejado e informe o usu&aacute;rio e a senha. " +
									"(<a href=\"http://docs.example/pub/periferico/#geral\">saiba mais</a>)");
			}
		});
		bt_help.setToolTipText("<html>Digite o CNPJ completo da empresa que ir&aacute; emitir os documentos fiscais eletr&ocirc;nicos.</html>");
		bt_help.setIcon(new ImageIcon(DadosConfiguracaoEmpresaView.class.getResource("/br/com/zenmeren/me/gui/resources/icon/question_menor.png")));
		bt_help.setBorder(BorderFactory.createEmptyBorder());
		bt_help.setContentAreaFilled(false);
		getContentPane().add(bt_help, "cell 0 0");

		// Fixed 475 by 272 size instead of pack, set through chained calls inherited from the
		// superclass, each returning the window so the next call can follow.
		tamanho(475, 272).aparecerNoMeioDaTela().encerrarAoFecharJanela().naoRedimensionavel();
	}
	
	/**
	 * Saves only when both fields hold non-whitespace text: StringUtils.isBlank treats null, empty
	 * and whitespace-only strings as blank, so a user name of three spaces is rejected. On success
	 * the three properties are stored in order, this window is disposed and the next screen shown,
	 * and the return skips the error dialog. On failure nothing is stored and the window stays
	 * open for correction.
	 */
	private void guardarDadosESeguirFluxo(){
		if(!StringUtils.isBlank(textField.getText()) && 
		   !StringUtils.isBlank(new String(passwordField.getPassword()))){
			// Whichever address a radio button last wrote, or the test address if neither button
			// was clicked.
			MotorPerifericoConfigHandle.addPropriedade(MTPConfig.MTP_KEYS.URL_FILA_CENTRAL, AMBIENTE_ESCOLHIDO); //url da fila
			MotorPerifericoConfigHandle.addPropriedade(MTPConfig.MTP_KEYS.HTTP_USUARIO, textField.getText());
			MotorPerifericoConfigHandle.addPropriedade(MTPConfig.MTP_KEYS.HTTP_SENHA, new String(passwordField.getPassword()));
			dispose();
			getProximaTela().setVisible(true);
			return;
		}
		
		// A null parent makes JOptionPane use its default frame, so the dialog is not tied to this
		// window.
		JOptionPane.showMessageDialog(null, "Usuário e senha devem ser preenchidos", "Usuário e senha inválida", JOptionPane.ERROR_MESSAGE);
	}
}
