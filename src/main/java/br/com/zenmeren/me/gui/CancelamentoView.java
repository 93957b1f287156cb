/*
 * Swing window that collects an access key, an environment and a justification, and writes a
 * cancellation event request as a text file into the configured input folder. The constructor
 * builds the components, then fills the environment combo from the TIPO_AMBIENTE constants. A
 * click on the button runs validar, then confirmar, where the user retypes the document number. It
 * then picks the NFe or CTe text format from the key's model and writes the file through
 * Arquivo.salvarArquivo. The two text fields are the only user state, and they are cleared after a
 * successful write or an unsupported model.
 */
package br.com.zenmeren.me.gui;

import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.util.Arquivo;
import br.com.zenmeren.util.Data;

import java.awt.EventQueue;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;

import org.apache.commons.lang3.StringUtils;
import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

import rachel.ResMan;

/**
 * Standalone frame; all behaviour is driven by the single button listener wired in initComponents.
 */
public class CancelamentoView extends JFrame {

	private JButton btnGerarCanc;
	/**
	 * Holds TIPO_AMBIENTE constants; the selected one's getValue() becomes the tpAmb field in both
	 * output formats.
	 */
	private JComboBox cmbCancAmb;
	private JLabel jLabel1;
	private JLabel jLabel2;
	private JLabel jLabel3;
	private JLabel jLabel4;
	private JScrollPane jScrollPane1;
	private JPanel pnlCanc;
	/**
	 * Access key typed by the user; it is trimmed before every use and parsed into ChaveAcesso
	 * again in each step that needs it.
	 */
	private JTextField txtCancChave;
	/**
	 * Justification text; after trimming it must have at least 15 characters, and line breaks and
	 * the format's separator are replaced before it is written.
	 */
	private JTextArea txtCancJust;

	/** Creates new form CancelamentoView */
	public CancelamentoView() {
		initComponents();
		// Must run after initComponents, because cmbCancAmb is created there.
		carregarCombos();
	}

	private void initComponents() {

		pnlCanc = new JPanel();
		jLabel1 = new JLabel();
		cmbCancAmb = new JComboBox<>();
		jLabel3 = new JLabel();
		txtCancChave = new JTextField();
		jLabel4 = new JLabel();
		jScrollPane1 = new JScrollPane();
		txtCancJust = new JTextArea();
		btnGerarCanc = new JButton();
		jLabel2 = new JLabel();

		setName("Form"); // NOI18N

		// Labels, titles and the button text come from the resource map of this class, looked up
		// by keys named after each component.
		ResourceMap resourceMap = Application
				.getInstance(MotorPerifericoGuiMain.class)
				.getContext()
				.getResourceMap(CancelamentoView.class);
		pnlCanc.setBorder(BorderFactory.createTitledBorder(resourceMap
				.getString("pnlCanc.border.title"))); // NOI18N
		pnlCanc.setName("pnlCanc"); // NOI18N
		setTitle(resourceMap.getString("pnlCanc.title")); // NOI18N
		// Window icon is loaded from the classpath; the frame is fixed-size, so the pack() result
		// is final.
		Image icon = ResMan
				.getIcon("br/com/zenmeren/me/gui/resources/icon/icone.png")
				.getImage();
		this.setIconImage(icon);
		this.setResizable(false);

		jLabel1.setText(resourceMap.getString("jLabel1.text")); // NOI18N
		jLabel1.setName("jLabel1"); // NOI18N

		cmbCancAmb.setName("cmbCancAmb"); // NOI18N

		jLabel3.setText(resourceMap.getString("jLabel3.text")); // NOI18N
		jLabel3.setName("jLabel3"); // NOI18N

		txtCancChave.setText(resourceMap.getString("txtCancChave.text")); // NOI18N
		txtCancChave.setName("txtCancChave"); // NOI18N

		jLabel4.setText(resourceMap.getString("jLabel4.text")); // NOI18N
		jLabel4.setName("jLabel4"); // NOI18N

		jScrollPane1.setName("jScrollPane1"); // NOI18N

		txtCancJust.setColumns(20);
		txtCancJust.setRows(5);
		txtCancJust.setName("txtCancJust"); // NOI18N
		jScrollPane1.setViewportView(txtCancJust);

		btnGerarCanc.setText(resourceMap.getString("btnGerarCanc.text")); // NOI18N
		btnGerarCanc.setName("btnGerarCanc"); // NOI18N
		// Delegates to btnGerarCancActionPerformed, which holds the whole validate, confirm and
		// write flow.
		btnGerarCanc.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				btnGerarCancActionPerformed(evt);
			}
		});

		jLabel2.setText(resourceMap.getString("jLabel2.text")); // NOI18N
		jLabel2.setName("jLabel2"); // NOI18N

		// Inner panel: jLabel2 on top, then rows for environment, key and justification, with the
		// button under the fields. The key field and the justification area stretch from a default
		// width of 317.
		GroupLayout pnlCancLayout = new GroupLayout(pnlCanc);
		pnlCanc.setLayout(pnlCancLayout);
		pnlCancLayout
				.setHorizontalGroup(pnlCancLayout
						.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(
								pnlCancLayout
										.createSequentialGroup()
										.addContainerGap()
										.addGroup(
												pnlCancLayout
														.createParallelGroup(
																GroupLayout.Alignment.LEADING)
														.addGroup(
																pnlCancLayout
																		.createSequentialGroup()
																		.addGap(38,
																				38,
																				38)
																		.addComponent(
																				jLabel1)
																		.addPreferredGap(
																				LayoutStyle.ComponentPlacement.UNRELATED)
																		.addComponent(
																				cmbCancAmb,
																				GroupLayout.PREFERRED_SIZE,
																				142,
																				GroupLayout.PREFERRED_SIZE))
														.addGroup(
																GroupLayout.Alignment.TRAILING,
																pnlCancLayout
																		.createSequentialGroup()
																		.addGroup(
																				pnlCancLayout
																						.createParallelGroup(
																								GroupLayout.Alignment.TRAILING)
																						.addComponent(
																								jLabel4)
																						.addComponent(
																								jLabel3))
																		.addPreferredGap(
																				LayoutStyle.ComponentPlacement.UNRELATED)
																		.addGroup(
																				pnlCancLayout
																						.createParallelGroup(
																								GroupLayout.Alignment.LEADING)
																						.addComponent(
																								btnGerarCanc)
																						.addComponent(
																								txtCancChave,
																								GroupLayout.DEFAULT_SIZE,
																								317,
																								Short.MAX_VALUE)
																						.addComponent(
																								jScrollPane1,
																								GroupLayout.DEFAULT_SIZE,
																								317,
																								Short.MAX_VALUE)))
														.addComponent(jLabel2,
																GroupLayout.PREFERRED_SIZE,
																GroupLayout.DEFAULT_SIZE,
																GroupLayout.PREFERRED_SIZE))
										.addContainerGap()));
		// Vertical order matches the horizontal groups; the flexible 22px gap below jLabel2
		// absorbs extra height.
		pnlCancLayout
				.setVerticalGroup(pnlCancLayout
						.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(
								GroupLayout.Alignment.TRAILING,
								pnlCancLayout
										.createSequentialGroup()
										.addComponent(jLabel2,
												GroupLayout.PREFERRED_SIZE,
												GroupLayout.DEFAULT_SIZE,
												GroupLayout.PREFERRED_SIZE)
										.addPreferredGap(
												LayoutStyle.ComponentPlacement.RELATED,
												22, Short.MAX_VALUE)
										.addGroup(
												pnlCancLayout
														.createParallelGroup(
																GroupLayout.Alignment.BASELINE)
														.addComponent(
																cmbCancAmb,
																GroupLayout.PREFERRED_SIZE,
																GroupLayout.DEFAULT_SIZE,
																GroupLayout.PREFERRED_SIZE)
														.addComponent(jLabel1))
										.addPreferredGap(
												LayoutStyle.ComponentPlacement.RELATED)
										.addGroup(
												pnlCancLayout
														.createParallelGroup(
																GroupLayout.Alignment.BASELINE)
														.addComponent(jLabel3)
														.addComponent(
																txtCancChave,
																GroupLayout.PREFERRED_SIZE,
																GroupLayout.DEFAULT_SIZE,
																GroupLayout.PREFERRED_SIZE))
										.addPreferredGap(
												LayoutStyle.ComponentPlacement.RELATED)
										.addGroup(
												pnlCancLayout
														.createParallelGroup(
																GroupLayout.Alignment.LEADING)
														.addComponent(jLabel4)
														.addComponent(
																jScrollPane1,
																GroupLayout.PREFERRED_SIZE,
																GroupLayout.DEFAULT_SIZE,
																GroupLayout.PREFERRED_SIZE))
										.addPreferredGap(
												LayoutStyle.ComponentPlacement.UNRELATED)
										.addComponent(btnGerarCanc)
										.addContainerGap()));

		// Frame content holds only pnlCanc, inset by container gaps on every side.
		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(layout.createParallelGroup(
				GroupLayout.Alignment.LEADING).addGroup(
				layout.createSequentialGroup()
						.addContainerGap()
						.addComponent(pnlCanc, GroupLayout.DEFAULT_SIZE,
								GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						.addContainerGap()));
		layout.setVerticalGroup(layout.createParallelGroup(
				GroupLayout.Alignment.LEADING).addGroup(
				layout.createSequentialGroup()
						.addContainerGap()
						.addComponent(pnlCanc, GroupLayout.DEFAULT_SIZE,
								GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						.addContainerGap()));

		pack();
	}

	/**
	 * Clears the combo, then adds every TIPO_AMBIENTE in declaration order, so the first constant
	 * becomes the initial selection.
	 */
	private void carregarCombos() {
		cmbCancAmb.removeAllItems();
		TIPO_AMBIENTE[] ambientes = TIPO_AMBIENTE.values();
		for (int i = 0; i < ambientes.length; i++) {
			cmbCancAmb.addItem(ambientes[i]);
		}
	}

	/**
	 * Shows a modal dialog whose title follows the JOptionPane message type; an unknown level
	 * keeps an empty title but is still passed through as the dialog type.
	 */
	private void msg(String msg, int level) {
		String titulo = "";
		switch (level) {
		case JOptionPane.PLAIN_MESSAGE:
			titulo = "Mensagem";
			break;
		case JOptionPane.ERROR_MESSAGE:
			titulo = "Erro";
			break;
		case JOptionPane.INFORMATION_MESSAGE:
			titulo = "Informação";
			break;
		case JOptionPane.WARNING_MESSAGE:
			titulo = "Alerta";
			break;
		case JOptionPane.QUESTION_MESSAGE:
			titulo = "Pergunta";
			break;
		default:
			break;// custom
		}
		JOptionPane.showMessageDialog(this, msg, titulo, level);
	}

	/**
	 * Shortcut for error dialogs used by validation and file writing.
	 */
	private void msgerro(String msg) {
		msg(msg, JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Checks the key first and the justification second, and stops at the first failure with one
	 * error dialog. Example: a justification of "  cancelado  " trims to 9 characters and is
	 * rejected.
	 */
	private boolean validar() {
		String chave = txtCancChave.getText();
		// isBlank catches null and whitespace before the trimmed key reaches
		// ChaveAcesso.isValidChaveAcesso.
		if (StringUtils.isBlank(chave)
				|| !ChaveAcesso.isValidChaveAcesso(chave.trim())) {
			msgerro("Chave de acesso invalida");
			return false;
		}
		String just = txtCancJust.getText();
		if (StringUtils.isBlank(just) || just.trim().length() < 15) {
			msgerro("Informe uma justificativa com pelo menos 15 caracteres!");
			return false;
		}
		return true;
	}

	/**
	 * Asks the user to retype the document number and compares it with the number held in the key;
	 * returns false on cancel, on a mismatch or on unparsable input.
	 */
	private boolean confirmar() {
		String resp = JOptionPane
				.showInputDialog(this,
						"Por favor confirme o cancelamento informando o número da NFe/CTe",
						"Confirmação",
						JOptionPane.WARNING_MESSAGE);
		// A null reply means the dialog was cancelled or closed; nothing is shown and nothing is
		// written.
		if (resp == null) {
			return false;
		}
		try {
			// Non-digits are stripped before parsing, so "NF 001.234" becomes 1234 and leading
			// zeros do not matter. A reply with no digits leaves "", which makes parseLong throw
			// and reach the catch below.
			long nnf = Long.parseLong(resp.trim().replaceAll("[^0-9]", ""));
			ChaveAcesso chave = new ChaveAcesso(txtCancChave.getText().trim());
			// Compares the typed number with the number extracted from the trimmed key;
			// ChaveAcesso construction failures are caught by the same RuntimeException handler.
			if (nnf != chave.getNumrDocFiscal()) {
				msgerro("O numero digitado não corresponde ao número da NFe/CTe da chave de acesso informada!");
				return false;
			}
		} catch (RuntimeException e) {
			// Any runtime failure in parsing or key construction is reported as an invalid number.
			msgerro("Numero digitado invalido!");
			return false;
		}
		return true;
	}

	private void limpar() {
		txtCancChave.setText("");
		txtCancJust.setText("");
	}

	/**
	 * validar must pass before confirmar is shown, and the && skips the confirmation dialog when
	 * validation fails.
	 */
	private void btnGerarCancActionPerformed(ActionEvent evt) {
		if (validar() && confirmar()) {
			// Output folder comes from the default MTPConfig under PASTA_ENTRADA; the file name
			// depends on the document number.
			String pasta = MTPConfig.getInstancePadrao().getString(
					MTPConfig.MTP_KEYS.PASTA_ENTRADA);
			String chave = txtCancChave.getText().trim();
			ChaveAcesso chaveAcesso = new ChaveAcesso(chave);
			File dest = null;
			String conteudoCanc = null;
			// The model decides both content and name: for number 1234, NFe writes
			// "loteEvento-1234.txt" and CTe writes "1234-ped-evt-cte2.txt".
			if (chaveAcesso.getModelo().isNfe()) {
				conteudoCanc = getConteudoCancelamentoNFe(chaveAcesso);
				dest = new File(pasta, "loteEvento-"
						+ chaveAcesso.getNumrDocFiscal() + ".txt");
			} else if (chaveAcesso.getModelo().isCte()) {
				conteudoCanc = getConteudoCancelamentoCTe(chaveAcesso);
				dest = new File(pasta, chaveAcesso.getNumrDocFiscal()
						+ "-ped-evt-cte2.txt");
			} else {
				// Keys of any other model give an error and clear the fields without writing a
				// file.
				msg("Modelo de DFe não existente ou não implementado.",
						JOptionPane.ERROR_MESSAGE);
				limpar();
				return;
			}
			try {
				// Fields are cleared only after a successful write; on IOException they stay
				// filled so the user can retry.
				Arquivo.salvarArquivo(dest, conteudoCanc);
				msg("Pedido de cancelamento gerado com sucesso.\nAcompanhe o andamento pelo painel de impressão.",
						JOptionPane.INFORMATION_MESSAGE);
				limpar();
			} catch (IOException e) {
				msgerro("Erro ao gerar arquivo de cancelamento: "
						+ e.getMessage());
			}
		}
	}

	/**
	 * Builds three newline-terminated, semicolon-separated records: a header with version and
	 * operation, an event record, and a detail record with the description and justification.
	 */
	private String getConteudoCancelamentoCTe(ChaveAcesso chaveAcesso) {
		StringBuilder sb = new StringBuilder(512);
		final String separador = ";";
		final String endl = "\n";

		String versao = "2.00";
		String tpOperacao = "EVENTO";
		// Header record: prefix 0000, version 2.00, operation EVENTO.
		sb.append("0000" + separador + versao + separador + tpOperacao + endl);

		String nSeqEvento = "01";
		String tpEvento = "110111";
		// Event id concatenates "ID", the event type, the full key text and the two-digit sequence
		// 01.
		String id = "ID" + tpEvento + chaveAcesso.toString() + nSeqEvento;
		// cOrgao is the IBGE code of the issuer's state taken from the key; tpAmb uses the combo's
		// current selection.
		String cOrgao = chaveAcesso.getUfEmitente().getCodIbge() + "";
		String tpAmb = ((TIPO_AMBIENTE) cmbCancAmb.getSelectedItem()).getValue() + "";
		String cnpj = chaveAcesso.getCnpjEmitente().getNoMask();
		// Event time is the local clock at the moment of the click, formatted without a zone
		// offset.
		String dhtEvento = Data.formatar(new Date(), "yyyy-MM-dd'T'HH:mm:ss");
		// Field order here is the record layout: id, cOrgao, tpAmb, CNPJ without mask, key,
		// date-time, event type, sequence.
		sb.append("1000" + separador + id + separador + cOrgao + separador + tpAmb
				+ separador + cnpj + separador + chaveAcesso.toString()
				+ separador + dhtEvento + separador + tpEvento + separador
				+ nSeqEvento + endl);

		String versaoEvento = versao;
		String descEvento = "Cancelamento";
		// The protocol field is always written empty.
		String nProt = "";
		// CR, LF and ';' become spaces so the justification cannot split the record or add fields;
		// "a;b\nc" becomes "a b c".
		String xJust = txtCancJust.getText().trim().replaceAll("[\\r\\n;]", " ");
		sb.append("2000" + separador + versaoEvento + separador + descEvento
				+ separador + nProt + separador + xJust + endl);

		return sb.toString();
	}

	/**
	 * Builds a pipe-delimited layout of EVENTO, A, B, B02, C and C03 lines; the last line has no
	 * trailing newline.
	 */
	private String getConteudoCancelamentoNFe(ChaveAcesso chaveAcesso) {
		StringBuilder sb = new StringBuilder(512);

		// A carries the document number; B carries state code, environment value, key and event
		// type with empty fields around them; B02 carries the unmasked CNPJ. In C03 the '|'
		// characters and line breaks of the justification are replaced by spaces.
		sb.append("EVENTO|1|\n")
				.append("A|1.00|").append(chaveAcesso.getNumrDocFiscal())
				.append("|\n")

				.append("B|").append(chaveAcesso.getUfEmitente().getCodIbge())
				.append("|").append(((TIPO_AMBIENTE) cmbCancAmb.getSelectedItem()).getValue())
				.append("|").append(chaveAcesso.toString())
				.append("||110111|||\n")

				.append("B02|").append(chaveAcesso.getCnpjEmitente().getNoMask())
				.append("|\n")

				.append("C|Cancelamento|\n")
				.append("C03|").append(txtCancJust.getText().trim().replaceAll("[\\r\\n|]", " "))
				.append("|");

		return sb.toString();
	}

	/**
	 * Opens the window on the Swing event thread.
	 */
	public static void main(String args[]) {
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				new CancelamentoView().setVisible(true);
			}
		});
	}
}
