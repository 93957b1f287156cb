/*
 * Backs the A3 part of the certificate screen. carregarComboModeloA3 fills the combo,
 * cmbModeloA3ItemStateChanged turns the chosen item into a PKCS#11 library kept in bibliotecaA3,
 * and btnTestarA3ActionPerformed opens the token with that library, the slot and the PIN, then
 * lists the subjects of its X.509 certificates. The combo must be loaded and a model chosen before
 * the test; until then bibliotecaA3 is null and the test only shows a warning.
 */
package br.com.zenmeren.util;

import br.com.zenmeren.xml.sign.internal.KeyStoreData;
import br.com.zenmeren.xml.sign.internal.KeyStoreRecoverImpl;

import java.awt.event.ItemEvent;
import java.io.File;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JSpinner;

import org.apache.log4j.Logger;

/**
 * Parte A3 (token PKCS#11) da tela de certificado: combo de modelos com a biblioteca de cada um,
 * "Outro..." para escolher a biblioteca, e o teste de abertura do token com slot e PIN.
 */
public class A3GuiUtil {

	private static final Logger LOG = Logger.getLogger(A3GuiUtil.class);

	/**
	 * Sentinel items: SELECIONE maps to no library, and OUTRO opens a file chooser.
	 */
	static final String SELECIONE = "-- Selecione --";
	static final String OUTRO = "Outro...";
	/** Modelos suportados: nome, biblioteca no Windows, biblioteca nos demais. */
	static final String[][] MODELOS = { { "iKey 2032", "dkck201.dll", "libdkck201.so" } };

	private final JLabel lblDllA3;
	private final JComboBox cmbModeloA3;
	private final JFrame parent;
	private final JPasswordField txtCertPin;
	private final JSpinner spiCertSlot;
	/**
	 * Null while no usable library is chosen; it is reset on every reload and on every new
	 * selection.
	 */
	private String bibliotecaA3;

	public A3GuiUtil(JLabel lblDllA3, JComboBox cmbModeloA3, JFrame parent, JPasswordField txtCertPin, JSpinner spiCertSlot) {
		this.lblDllA3 = lblDllA3;
		this.cmbModeloA3 = cmbModeloA3;
		this.parent = parent;
		this.txtCertPin = txtCertPin;
		this.spiCertSlot = spiCertSlot;
	}

	@SuppressWarnings("unchecked")
	public void carregarComboModeloA3() {
		cmbModeloA3.removeAllItems();
		cmbModeloA3.addItem(SELECIONE);
		for (String[] modelo : MODELOS) {
			cmbModeloA3.addItem(modelo[0]);
		}
		cmbModeloA3.addItem(OUTRO);
		// Reloading forgets the previous choice, so an old library is never tested against a fresh
		// combo.
		bibliotecaA3 = null;
		lblDllA3.setText("");
	}

	public void cmbModeloA3ItemStateChanged(ItemEvent evt) {
		// A change of item fires DESELECTED for the old item and SELECTED for the new one; only
		// the new item is handled.
		if (evt.getStateChange() != ItemEvent.SELECTED) {
			return;
		}
		String item = String.valueOf(evt.getItem());
		// Cleared first so that SELECIONE, an unknown item or a cancelled chooser leaves no
		// library. For example, choosing "Outro..." and cancelling leaves an empty label.
		bibliotecaA3 = null;
		if (OUTRO.equals(item)) {
			JFileChooser chooser = new JFileChooser();
			chooser.setDialogTitle("Biblioteca PKCS#11 do certificado A3");
			if (chooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION) {
				bibliotecaA3 = chooser.getSelectedFile().getAbsolutePath();
			}
		} else {
			for (String[] modelo : MODELOS) {
				if (modelo[0].equals(item)) {
					// Bare file names, not paths: dkck201.dll on Windows and libdkck201.so
					// elsewhere.
					bibliotecaA3 = Utilitaria.isWindows() ? modelo[1] : modelo[2];
				}
			}
		}
		// Shows only the file name, so a chosen /opt/x/lib.so appears as lib.so.
		lblDllA3.setText(bibliotecaA3 == null ? "" : new File(bibliotecaA3).getName());
	}

	public void btnTestarA3ActionPerformed(java.awt.event.ActionEvent evt) {
		if (bibliotecaA3 == null) {
			JOptionPane.showMessageDialog(parent, "Informe o modelo do certificado digital A3.", "Teste do certificado A3", JOptionPane.WARNING_MESSAGE);
			return;
		}
		try {
			String pin = new String(txtCertPin.getPassword());
			// The slot is parsed from the spinner value's text, so a spinner value of 0 gives slot
			// 0.
			Integer slot = Integer.valueOf(spiCertSlot.getValue().toString());
			KeyStore ks = new KeyStoreRecoverImpl().load(new KeyStoreData(null, pin, slot, bibliotecaA3));
			StringBuilder certificados = new StringBuilder();
			for (Enumeration<String> aliases = ks.aliases(); aliases.hasMoreElements();) {
				String alias = aliases.nextElement();
				if (ks.getCertificate(alias) instanceof X509Certificate) {
					certificados.append('\n').append(((X509Certificate) ks.getCertificate(alias)).getSubjectX500Principal().getName());
				}
			}
			JOptionPane.showMessageDialog(parent, "Certificado A3 acessado com sucesso." + certificados, "Teste do certificado A3", JOptionPane.INFORMATION_MESSAGE);
		} catch (Exception e) {
			LOG.warn("Falha no teste do certificado A3: " + e.getMessage(), e);
			JOptionPane.showMessageDialog(parent, "Nao foi possivel acessar o certificado A3: " + e.getMessage(), "Teste do certificado A3", JOptionPane.ERROR_MESSAGE);
		}
	}

	public String getBibliotecaA3() {
		return bibliotecaA3;
	}
}
