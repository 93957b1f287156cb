/*
 * Fourth step of the configuration wizard: the user sets an input folder, where the billing system
 * drops files for processing, and an output folder for processing results. Both text fields start
 * with the default values of their MTPConfig.MTP_KEYS entries. Each Selecionar button has a
 * ProcurarListener that gets this window and the matching text field, with the chooser limited to
 * directories. The forward button runs validarDadosEProsseguirFluxo, which stores both folders
 * through MotorPerifericoConfigHandle and moves to the next screen. The back button returns to the
 * earlier screen without storing anything.
 */
package br.com.zenmeren.me.gui.configurador.telas;

import br.com.zenmeren.me.gui.MotorPerifericoConfigHandle;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.util.ProcurarListener;

import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public class DadosIntegracaoView extends TelaDeConfiguracaoAbstrata {
	private static final long serialVersionUID = 1L;
	private JTextField textPastaEntrada;
	private JTextField textPastaSaida;

	/**
	 * Create the frame.
	 */
	public DadosIntegracaoView() {
		// The window title goes to the superclass constructor here, not through setTitle.
		super("Assistente de Configura\u00E7\u00E3o - Motor Perif\u00E9rico 4/5");
		setIconImage(Toolkit.getDefaultToolkit().getImage(DadosIntegracaoView.class.getResource("/br/com/zenmeren/me/gui/resources/icon/icone.png")));
		setFont(new Font("Verdana", Font.PLAIN, 12));
		// Eleven row specs. Rows 1, 4 and 6 receive no component and only add spacing, and the
		// grow rows share the extra height.
		getContentPane().setLayout(new MigLayout("", "[434px,grow]", "[17px][][][][grow][][grow][grow][grow][grow][grow]"));
		
		JLabel lblTitulo = new JLabel("Integra\u00E7\u00E3o com o sistema de faturamento / PDV");
		lblTitulo.setFont(new Font("Verdana", Font.PLAIN, 13));
		getContentPane().add(lblTitulo, "flowx,cell 0 0,alignx center,aligny top");
		
		JSeparator separator = new JSeparator();
		getContentPane().add(separator, "cell 0 2,grow");
		
		JTextArea txtrEmQuePasta = new JTextArea();
		txtrEmQuePasta.setFont(new Font("Verdana", Font.PLAIN, 13));
		// A non-editable text area with the panel's background and word wrapping works as a
		// multi-line label that wraps the question at word boundaries.
		txtrEmQuePasta.setBackground(UIManager.getColor("Panel.background"));
		txtrEmQuePasta.setLineWrap(true);
		txtrEmQuePasta.setWrapStyleWord(true);
		txtrEmQuePasta.setEditable(false);
		txtrEmQuePasta.setText("Em que pasta o Motor Perif\u00E9rico receber\u00E1 os arquivos gerados pelo seu sistema de faturamento / PDV?");
		getContentPane().add(txtrEmQuePasta, "cell 0 3,grow");
		
		JPanel panel = new JPanel();
		getContentPane().add(panel, "cell 0 5");
		panel.setLayout(new MigLayout("", "[][][grow][]", "[]"));
		
		JLabel lblPastaEntrada = new JLabel("Pasta Entrada:");
		lblPastaEntrada.setToolTipText("<html><b>Pasta Entrada:</b> Diret&oacute;rio no qual ser&atilde;o alocados os Documentos Fiscais Eletr&ocirc;nicos gerados pelo sistema de faturamento para realizar a valida&ccedil;&atilde;o, convers&atilde;o, processamento e envio para a Sefaz.</html>");
		lblPastaEntrada.setFont(new Font("Verdana", Font.BOLD, 13));
		panel.add(lblPastaEntrada, "cell 1 0,alignx trailing");
		
		textPastaEntrada = new JTextField();
		textPastaEntrada.setToolTipText("<html><b>Pasta Entrada:</b> Diret&oacute;rio no qual ser&atilde;o alocados os Documentos Fiscais Eletr&ocirc;nicos gerados pelo sistema de faturamento para realizar a valida&ccedil;&atilde;o, convers&atilde;o, processamento e envio para a Sefaz.</html>");
		panel.add(textPastaEntrada, "cell 2 0,alignx right");
		textPastaEntrada.setColumns(28);
		// Prefilled with the key's default so the user can keep it without browsing. The value
		// reaches the configuration only when the forward button is pressed.
		textPastaEntrada.setText(MTPConfig.MTP_KEYS.PASTA_ENTRADA.getValorDefault());
		
		JButton btnSelecionarPastaEntrada = new JButton("Selecionar");
		btnSelecionarPastaEntrada.setFont(new Font("Verdana", Font.PLAIN, 11));
		// The listener gets this window, a dialog title and the field to fill. DIRECTORIES_ONLY
		// keeps the chooser from accepting plain files.
		ProcurarListener pl = new ProcurarListener(DadosIntegracaoView.this, "Pasta de Entrada", null, textPastaEntrada);
		pl.setSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		btnSelecionarPastaEntrada.addActionListener(pl);
		panel.add(btnSelecionarPastaEntrada, "cell 3 0");
		
		JTextArea txtrEmQuePasta1 = new JTextArea();
		txtrEmQuePasta1.setFont(new Font("Verdana", Font.PLAIN, 13));
		txtrEmQuePasta1.setWrapStyleWord(true);
		txtrEmQuePasta1.setText("Em que pasta o Motor Perif\u00E9rico dever\u00E1 disponibilizar os arquivos com o retorno de processamento dado pela Sefaz?");
		txtrEmQuePasta1.setLineWrap(true);
		txtrEmQuePasta1.setEditable(false);
		txtrEmQuePasta1.setBackground(UIManager.getColor("Panel.background"));
		getContentPane().add(txtrEmQuePasta1, "cell 0 7,grow");
		
		JPanel panel1 = new JPanel();
		getContentPane().add(panel1, "cell 0 8,grow");
		panel1.setLayout(new MigLayout("", "[][][grow][]", "[]"));
		
		JLabel lblPastaSaida = new JLabel("Pasta Sa\u00EDda:");
		lblPastaSaida.setToolTipText("<html><b>Pasta Retorno:</b> Diret&oacute;rio no qual ser&aacute; alocado o arquivo de retorno da Sefaz j&aacute; convertido para o layout de origem, que ser&aacute; consumido pelo ERP.</html>");
		lblPastaSaida.setFont(new Font("Verdana", Font.BOLD, 13));
		panel1.add(lblPastaSaida, "cell 1 0,alignx trailing");
		
		textPastaSaida = new JTextField();
		textPastaSaida.setToolTipText("<html><b>Pasta Retorno:</b> Diret&oacute;rio no qual ser&aacute; alocado o arquivo de retorno da Sefaz j&aacute; convertido para o layout de origem, que ser&aacute; consumido pelo ERP.</html>");
		textPastaSaida.setColumns(28);
		panel1.add(textPastaSaida, "cell 2 0,alignx right");
		textPastaSaida.setText(MTPConfig.MTP_KEYS.PASTA_SAIDA.getValorDefault());
		
		JButton button = new JButton("Selecionar");
		panel1.add(button, "cell 3 0, grow");
		// Same setup as the input-folder button, but bound to textPastaSaida.
		ProcurarListener pl2 = new ProcurarListener(DadosIntegracaoView.this, "Pasta de Saída", null, textPastaSaida);
		pl2.setSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		button.addActionListener(pl2);
		
		JSeparator separator1 = new JSeparator();
		getContentPane().add(separator1, "cell 0 9,grow");
		
		JPanel panel2 = new JPanel();
		getContentPane().add(panel2, "cell 0 10,grow");
		panel2.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 5));
		
		JButton button1 = new JButton("<< Anterior");
		button1.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Goes back without storing either folder; the defaults or typed paths are lost
				// with this window.
				DadosIntegracaoView.this.dispose();
				getTelaAnterior().setVisible(true);
			}
		});
		panel2.add(button1);
		
		botaoSegueOFluxo = new JButton("Pr\u00F3ximo >>");
		botaoSegueOFluxo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				validarDadosEProsseguirFluxo();
			}
		});
		panel2.add(botaoSegueOFluxo);
		
		// Icon-only help button, styled like the other wizard screens; clicking it shows the
		// integration help text with a single Fechar button.
		final JButton bt_help = new JButton("");
		bt_help.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String[] botao = {"Fechar"};
				help(botao, "<html><p style=\"font-family:verdana\">" +
									"Para emitir Documentos Fiscais, o seu sistema de faturamento dever&aacute; gerar o<br>"+
									"arquivo de envio do DF-e na Pasta de Entrada do Perif&eacute;rico (<a href=\"http://docs.example/pub/periferico/#integracao\">saiba mais</a> sobre os layouts suportados)."+
									"<br>Ap&oacute;s isso, o documento ser&aacute; processado e enviado &agrave; Sefaz." +
									"</p><p style=\"font-family:verdana\">" +
									"O arquivo contendo o retorno da Sefaz ser&aacute; gerado na Pasta<br>" +
									"de Sa&iacute;da do Perif&eacute;rico para que seu Sistema de Faturamento o processe.</p></html>");
			}
		});
		bt_help.setToolTipText("<html>Digite o CNPJ completo da empresa que ir&aacute; emitir os documentos fiscais eletr&ocirc;nicos.</html>");
		bt_help.setIcon(new ImageIcon(DadosConfiguracaoEmpresaView.class.getResource("/br/com/zenmeren/me/gui/resources/icon/question_menor.png")));
		bt_help.setBorder(BorderFactory.createEmptyBorder());
		bt_help.setContentAreaFilled(false);
		getContentPane().add(bt_help, "cell 0 0");
		// pack sizes the window to its components' preferred sizes before the chained calls, so
		// any placement they do works from the final size.
		pack();
		encerrarAoFecharJanela().naoRedimensionavel().aparecerNoMeioDaTela();
	}
	
	
	/**
	 * The input folder is checked first, then the output folder, and only the first failing field
	 * gets a warning: with both fields blank, only the input-folder message appears. The text is
	 * stored exactly as typed, with no check that the folder exists. Only when both pass is the
	 * window disposed and the next screen shown.
	 */
	private void validarDadosEProsseguirFluxo() {
		if(StringUtils.isBlank(textPastaEntrada.getText())){
			JOptionPane.showMessageDialog(null, "Pasta de Entrada inválida", "Dado inválido", JOptionPane.WARNING_MESSAGE);
		}else if(StringUtils.isBlank(textPastaSaida.getText())){
			JOptionPane.showMessageDialog(null, "Pasta de Saída inválida", "Dado inválido", JOptionPane.WARNING_MESSAGE);
		}else{
			MotorPerifericoConfigHandle.addPropriedade(MTPConfig.MTP_KEYS.PASTA_ENTRADA, textPastaEntrada.getText());
			MotorPerifericoConfigHandle.addPropriedade(MTPConfig.MTP_KEYS.PASTA_SAIDA, textPastaSaida.getText());
			dispose();
			getProximaTela().setVisible(true);
		}
	}
}
