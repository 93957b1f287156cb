/*
 * Acts as the third wizard screen: it collects the issuing company's CNPJ in a masked field and
 * embeds a DadosContribuinteView for the remaining contributor data. The constructor lays out an
 * identification panel, the embedded view and a row of previous and next buttons, then packs the
 * window. Going forward runs through seguirFluxo, which validates the CNPJ and then the embedded
 * view. Only when both pass does it save the CNPJ to the shared configuration and let the embedded
 * view save its fields. Both buttons dispose this window and show a neighbour set by the
 * configuration manager's chaining.
 */
package br.com.zenmeren.me.gui.configurador.telas;

import br.com.zenmeren.me.gui.MotorPerifericoConfigHandle;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.util.UCpfCnpj;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.ParseException;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.text.MaskFormatter;

import net.miginfocom.swing.MigLayout;

public class DadosConfiguracaoEmpresaView extends TelaDeConfiguracaoAbstrata{

	private static final long serialVersionUID = 1L;
	JFormattedTextField formattedTextField;
	DadosContribuinteView dados;


	public DadosConfiguracaoEmpresaView(){
		// The 3/5 in the title matches this screen's third position in the manager's list of five
		// screens.
		super("Assistente de Configuração - Motor Periférico 3/5");
		setFont(new Font("Verdana", Font.PLAIN, 12));
		setIconImage(Toolkit.getDefaultToolkit().getImage(DadosConfiguracaoEmpresaView.class.getResource("/br/com/zenmeren/me/gui/resources/icon/icone.png")));
		//inicializando
		JPanel panel = new JPanel();
		panel.setSize(new Dimension(200, 300));
		this.setResizable(false);
		getContentPane().add(panel);
		// The outer grid's rows hold, from top to bottom, the identification panel, a separator,
		// the contributor panel and the buttons, all in column 0.
		panel.setLayout(new MigLayout("", "[][][grow]", "[][][][]"));

		JPanel panelIdentificacao = new JPanel();
		panel.add(panelIdentificacao, "cell 0 0, growx");
		panelIdentificacao.setLayout(new MigLayout("", "[][][grow]", "[][][]"));

		JLabel label = new JLabel("Identificação da Empresa");
		label.setFont(new Font("Verdana", Font.PLAIN, 11));
		panelIdentificacao.add(label, "cell 0 0");
		label.setPreferredSize(new Dimension(30, 14));

		JButton bt_help = new JButton("");
		bt_help.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				String[] botao = new String[]{"Fechar"};
				// The help text is HTML, with accented letters written as entities so they render
				// inside the Swing dialog.
				help(botao, "<html><p style=\"font-family:verdana\">Preencha aqui as informa&ccedil;&otilde;es da empresa que ir&aacute; emitir Documentos Fiscais Eletr&ocirc;nicos.<br>Informe o Certificado Digital que ser&aacute; utilizado para assinar o documento eletronicamente<br>e o(s) C&oacute;digo(s) de Seguran&ccedil;a do Contribuinte (para emissores de NFC-e).</p><p style=\"font-family:verdana\">Se voc&ecirc; n&atilde;o possui um Certificado Digital, clique <a href=\"http://ajuda.example/pub/periferico/#certificado\">aqui</a> para informa&ccedil;&otilde;es mais detalhadas.</p><p style=\"font-family:verdana\">Vai emitir NFC-e? Se voc&ecirc; n&atilde;o possui um CSC clique <a href=\"http://ajuda.example/pub/periferico/#csc\">aqui</a> para mais informa&ccedil;&otilde;es.</p></html>");
			}
		});
		bt_help.setToolTipText("<html>Digite o CNPJ completo da empresa que ir&aacute; emitir os documentos fiscais eletr&ocirc;nicos.</html>");
		bt_help.setIcon(new ImageIcon(DadosConfiguracaoEmpresaView.class.getResource("/br/com/zenmeren/me/gui/resources/icon/question_menor.png")));
		bt_help.setBorder(BorderFactory.createEmptyBorder());
		bt_help.setContentAreaFilled(false);
		panelIdentificacao.add(bt_help, "cell 1 0");

		JSeparator separator = new JSeparator();
		panelIdentificacao.add(separator, "cell 0 1 3 1,growx,aligny top");

		JLabel labelCnpj = new JLabel("CNPJ: ");
		labelCnpj.setFont(new Font("Verdana", Font.PLAIN, 11));
		panelIdentificacao.add(labelCnpj, "cell 0 2");

		try {
			// Each # accepts one digit, so the field takes exactly the 14 digits of a CNPJ with
			// the dots, slash and hyphen fixed in place; unfilled positions show an underscore.
			MaskFormatter mascaraCnpj = new MaskFormatter("##.###.###/####-##");
			mascaraCnpj.setPlaceholderCharacter('_');
			formattedTextField = new JFormattedTextField(mascaraCnpj);
			formattedTextField.setFont(new Font("Verdana", Font.PLAIN, 11));
		} catch (ParseException ex) {
		}

		formattedTextField.setToolTipText("<html>Digite o CNPJ completo da empresa que ir&aacute; emitir os documentos fiscais eletr&ocirc;nicos.</html>");
		panelIdentificacao.add(formattedTextField, "cell 1 2");
		// Shows the empty mask, with an underscore at every digit position.
		formattedTextField.setText("__.___.___/____-__");
		formattedTextField.setPreferredSize(new Dimension(130, 20));
		formattedTextField.setMinimumSize(new Dimension(6, 30));
		formattedTextField.setAutoscrolls(false);
		formattedTextField.setBounds(95, 70, 75, 20);
		formattedTextField.requestFocus();

		JSeparator separadorDados = new JSeparator();
		panel.add(separadorDados, "cell 0 1, growx");

		JPanel panelDados = new JPanel();
		panel.add(panelDados, "cell 0 2");

		// The contributor view is built with a reference to this window; seguirFluxo later calls
		// its validar and salvarCampos.
		dados = new DadosContribuinteView(this);
		dados.setFont(new Font("Verdana", Font.PLAIN, 11));
		dados.setPreferredSize(new Dimension(682, 400));		
		panelDados.add(dados);

		JPanel panelBotoes = new JPanel();
		panel.add(panelBotoes, "cell 0 3, growx");

		JButton botaoAnterior = new JButton("<< Anterior");
		botaoAnterior.setFont(new Font("Verdana", Font.PLAIN, 11));
		botaoAnterior.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// As the third screen in the manager's chain, this window has a previous screen to
				// return to; it is disposed rather than kept open.
				dispose();
				getTelaAnterior().setVisible(true);
			}
		});
		panelBotoes.add(botaoAnterior);

		// botaoSegueOFluxo is not declared in this class, so it is an inherited field. It is set
		// during construction, before the manager asks each screen for its flow button.
		botaoSegueOFluxo = new JButton("Próximo >>");
		botaoSegueOFluxo.setFont(new Font("Verdana", Font.PLAIN, 11));
		botaoSegueOFluxo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				seguirFluxo();
			}
		});
		panelBotoes.add(botaoSegueOFluxo);

		// pack sizes the window from the preferred sizes set above, including the 682 by 400
		// contributor panel.
		pack();
		encerrarAoFecharJanela()
		.aparecerNoMeioDaTela();
	}

	private void seguirFluxo(){
		// The text keeps the mask punctuation, shaped like NN.NNN.NNN/NNNN-NN, and that formatted
		// string is what gets validated and stored.
		String cnpj = formattedTextField.getText();	

		// The checks run in order: an invalid CNPJ shows a warning and stops before the
		// contributor data is checked; if dados.validar() returns false, nothing more happens
		// here.
		if(!UCpfCnpj.isValidCNPJ(cnpj)){
			JOptionPane.showMessageDialog(null, "CNPJ inválido", "Dado inválido", JOptionPane.WARNING_MESSAGE);
		}else if(dados.validar()){
			// Saving and navigation happen only after both checks pass; this screen is in the
			// middle of the chain, so getProximaTela has a screen to show.
			MotorPerifericoConfigHandle.addPropriedade(MTPConfig.MTP_KEYS.CNPJ_DO_CLIENTE, cnpj);
			dados.salvarCampos();
			dispose();
			getProximaTela().setVisible(true);
		}
	}
}
