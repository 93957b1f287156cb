/*
 * Builds a Swing form that collects the data for one numbering invalidation, validates it, asks
 * for confirmation and writes a single pipe-separated line into the configured input folder. The
 * constructor builds the widgets before it fills them. The Generate button drives the rest in
 * order: validar, then confirmar, then gerarArquivo, then limpar. The document model is not
 * written into the line. It only picks the file name prefix.
 */
package br.com.zenmeren.me.gui;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.util.Arquivo;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.Calendar;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

import rachel.ResMan;

/**
 * Janela que transforma uma faixa de numeracao em um pedido de inutilizacao no leiaute TXT
 * (versao|tpAmb|cUF|ano|CNPJ|serie|nNFIni|nNFFin|xJust), gravado na pasta de entrada para ser processado.
 */
public class InutilizacaoView extends JFrame {

	private static final long serialVersionUID = 1L;

	private static final Logger LOG = Logger.getLogger(InutilizacaoView.class);

	/**
	 * This is the first field of every generated line, whichever model is selected.
	 */
	private static final String VERSAO = "4.00";

	private JComboBox<TIPO_AMBIENTE> cmbInutAmb;
	private JComboBox<MODELO_ME> cmbInutModelo;
	private JComboBox<UF> cmbInutUf;
	private JTextField txtInutCnpj;
	private JTextField txtInutAno;
	private JTextField txtInutSerie;
	private JTextField txtInutNumIni;
	private JTextField txtInutNumFin;
	private JTextArea txtInutJust;
	private JButton btnGerarInut;

	/**
	 * The order matters. carregarCampos fills the combos and text fields that initComponents
	 * creates, so swapping the two calls would leave them null.
	 */
	public InutilizacaoView() {
		initComponents();
		carregarCampos();
	}

	private void initComponents() {
		setName("Form"); // NOI18N
		ResourceMap resourceMap = Application.getInstance(MotorPerifericoGuiMain.class).getContext()
				.getResourceMap(InutilizacaoView.class);
		setTitle(resourceMap.getString("pnlInut.title")); // NOI18N
		setIconImage(ResMan.getIcon("br/com/zenmeren/me/gui/resources/icon/icone.png").getImage());
		setResizable(false);

		// Labels sit in a right-aligned first column and fields in a second column that grows and
		// fills.
		JPanel pnlInut = new JPanel(new MigLayout("", "[right][grow,fill]", ""));
		pnlInut.setBorder(BorderFactory.createTitledBorder(resourceMap.getString("pnlInut.border.title"))); // NOI18N
		pnlInut.setName("pnlInut"); // NOI18N

		cmbInutAmb = new JComboBox<>();
		cmbInutModelo = new JComboBox<>();
		cmbInutUf = new JComboBox<>();
		txtInutCnpj = new JTextField(18);
		txtInutAno = new JTextField(4);
		txtInutSerie = new JTextField(4);
		txtInutNumIni = new JTextField(10);
		txtInutNumFin = new JTextField(10);
		txtInutJust = new JTextArea(5, 30);
		txtInutJust.setLineWrap(true);
		btnGerarInut = new JButton(resourceMap.getString("btnGerarInut.text")); // NOI18N
		btnGerarInut.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				btnGerarInutActionPerformed();
			}
		});

		pnlInut.add(new JLabel(resourceMap.getString("jLabel1.text")), "span 2, wrap"); // NOI18N
		adicionar(pnlInut, resourceMap.getString("lblAmbiente.text"), cmbInutAmb);
		adicionar(pnlInut, resourceMap.getString("lblModelo.text"), cmbInutModelo);
		adicionar(pnlInut, resourceMap.getString("lblUf.text"), cmbInutUf);
		adicionar(pnlInut, resourceMap.getString("lblCnpj.text"), txtInutCnpj);
		adicionar(pnlInut, resourceMap.getString("lblAno.text"), txtInutAno);
		adicionar(pnlInut, resourceMap.getString("lblSerie.text"), txtInutSerie);
		adicionar(pnlInut, resourceMap.getString("lblNumIni.text"), txtInutNumIni);
		adicionar(pnlInut, resourceMap.getString("lblNumFin.text"), txtInutNumFin);
		adicionar(pnlInut, resourceMap.getString("lblJust.text"), new JScrollPane(txtInutJust));
		// "skip" leaves the label column empty, so the button lines up under the fields at its
		// natural width.
		pnlInut.add(btnGerarInut, "skip, growx 0");

		getContentPane().add(pnlInut);
		pack();
	}

	/**
	 * Each call adds one form row: the label, then the field with "wrap", which ends the row.
	 */
	private void adicionar(JPanel painel, String rotulo, Component campo) {
		painel.add(new JLabel(rotulo));
		painel.add(campo, "wrap");
	}

	private void carregarCampos() {
		for (TIPO_AMBIENTE ambiente : TIPO_AMBIENTE.values()) {
			cmbInutAmb.addItem(ambiente);
		}
		// Only NF-e and NFC-e can be chosen here. gerarArquivo checks for NFC-e and treats every
		// other choice as NF-e.
		cmbInutModelo.addItem(MODELO_ME.NFE);
		cmbInutModelo.addItem(MODELO_ME.NFCE);
		for (UF uf : UF.values()) {
			cmbInutUf.addItem(uf);
		}
		// Only the last two digits of the current year are kept, padded with zeros. For example,
		// 2024 gives "24" and 2005 gives "05".
		txtInutAno.setText(String.format("%02d", Calendar.getInstance().get(Calendar.YEAR) % 100));
		// A primeira filial configurada sugere o CNPJ do emitente; sem configuracao o campo fica livre.
		try {
			// A failure to read the branches is only logged at debug level. The form still opens,
			// with the CNPJ field left empty.
			UCpfCnpj[] filiais = MTPConfig.getFiliais();
			if (filiais != null && filiais.length > 0) {
				txtInutCnpj.setText(filiais[0].getNoMask());
			}
		} catch (RuntimeException e) {
			LOG.debug("Filiais nao disponiveis: " + e.getMessage());
		}
	}

	private void msg(String msg, int level) {
		JOptionPane.showMessageDialog(this, msg, level == JOptionPane.ERROR_MESSAGE ? "Erro" : "Informação", level);
	}

	/**
	 * CNPJ valido, ano com 2 digitos, serie com ate 3, numeros com ate 9 e inicial nao maior que o final,
	 * justificativa de 15 a 255 caracteres.
	 */
	private boolean validar() {
		// The checks run in a fixed order. The first one that fails shows its own error and stops,
		// so the user sees one message at a time.
		if (!UCpfCnpj.isValidCNPJ(txtInutCnpj.getText().trim())) {
			msg("CNPJ do emitente inválido", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		if (!txtInutAno.getText().trim().matches("[0-9]{2}")) {
			msg("Informe o ano com 2 dígitos", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		if (!txtInutSerie.getText().trim().matches("[0-9]{1,3}")) {
			msg("Série inválida", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		String ini = txtInutNumIni.getText().trim();
		String fin = txtInutNumFin.getText().trim();
		// The regex checks run before parseLong, so it never sees non-digits. A start equal to the
		// end (one number) passes, while 10 to 9 is rejected.
		if (!ini.matches("[0-9]{1,9}") || !fin.matches("[0-9]{1,9}") || Long.parseLong(ini) > Long.parseLong(fin)) {
			msg("Faixa de numeração inválida", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		String just = txtInutJust.getText().trim();
		// The length is measured after trim, so surrounding blanks do not count towards the 15 to
		// 255 limit.
		if (just.length() < 15 || just.length() > 255) {
			msg("Informe uma justificativa com 15 a 255 caracteres!", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		return true;
	}

	private boolean confirmar() {
		return JOptionPane.showConfirmDialog(this, "Confirma a inutilização dos números " + txtInutNumIni.getText().trim()
				+ " a " + txtInutNumFin.getText().trim() + " da série " + txtInutSerie.getText().trim() + "?",
				"Confirmação", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION;
	}

	/**
	 * The emitter, year, series, model and UF are kept, so the next range for the same series
	 * needs only new numbers and a new justification.
	 */
	private void limpar() {
		txtInutNumIni.setText("");
		txtInutNumFin.setText("");
		txtInutJust.setText("");
	}

	private void btnGerarInutActionPerformed() {
		if (validar() && confirmar()) {
			// The input folder is read on every click, not when the window is built. On an
			// IOException the fields stay filled so the user can retry.
			String pasta = MTPConfig.getInstancePadrao().getString(MTPConfig.MTP_KEYS.PASTA_ENTRADA);
			try {
				File dest = gerarArquivo(new File(pasta));
				msg("Pedido de inutilização gerado com sucesso: " + dest.getName()
						+ "\nAcompanhe o andamento pela pasta de retorno.", JOptionPane.INFORMATION_MESSAGE);
				limpar();
			} catch (IOException e) {
				msg("Erro ao gerar arquivo de inutilização: " + e.getMessage(), JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	/**
	 * Grava o pedido na pasta: inut-&lt;nNFIni&gt;.txt para NF-e, inutnfce-&lt;nNFIni&gt;.txt para NFC-e.
	 */
	File gerarArquivo(File pasta) throws IOException {
		String numIni = txtInutNumIni.getText().trim();
		// A request with the same model and start number always gets the same file name. For
		// example, NFC-e starting at 150 gives inutnfce-150.txt.
		String prefixo = cmbInutModelo.getSelectedItem() == MODELO_ME.NFCE ? "inutnfce-" : "inut-";
		File dest = new File(pasta, prefixo + numIni + ".txt");
		Arquivo.salvarArquivo(dest, getConteudoInutilizacao());
		return dest;
	}

	/**
	 * The fields are read again here, after validation, and joined with '|'. For example:
	 * 4.00|ambiente|código IBGE|24|CNPJ digits|1|100|110|justificativa. The CNPJ mask is removed,
	 * and each run of '|', CR or LF in the justification becomes one space, so "a|b\r\nc" becomes
	 * "a b c" and the line keeps exactly nine fields.
	 */
	private String getConteudoInutilizacao() {
		return StringUtils.join(new Object[] { VERSAO,
				((TIPO_AMBIENTE) cmbInutAmb.getSelectedItem()).getValue(),
				((UF) cmbInutUf.getSelectedItem()).getCodIbge(),
				txtInutAno.getText().trim(),
				UCpfCnpj.retiraMascara(txtInutCnpj.getText().trim()),
				txtInutSerie.getText().trim(),
				txtInutNumIni.getText().trim(),
				txtInutNumFin.getText().trim(),
				txtInutJust.getText().trim().replaceAll("[|\\r\\n]+", " ") }, '|');
	}
}
