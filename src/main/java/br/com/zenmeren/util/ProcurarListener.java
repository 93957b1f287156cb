/*
 * Handles a browse button. Each click builds a new file chooser with the stored title and
 * selection mode, opens it at the path already typed in the text field, and can limit it to the
 * given extensions. The chosen absolute path is written back into that same field.
 */
package br.com.zenmeren.util;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;

/**
 * Botao "Procurar": abre a escolha de arquivo (ou pasta) e poe o caminho escolhido no campo de texto.
 */
public class ProcurarListener implements ActionListener {

	private final Component pai;
	private final String titulo;
	private final String[] extensoes;
	private final JTextField campo;
	/**
	 * Only files can be picked unless setSelectionMode is called before the click.
	 */
	private int selectionMode = JFileChooser.FILES_ONLY;

	/**
	 * @param extensoes extensoes aceitas (ex.: ".pfx"); null aceita qualquer arquivo
	 */
	public ProcurarListener(Component pai, String titulo, String[] extensoes, JTextField campo) {
		this.pai = pai;
		this.titulo = titulo;
		this.extensoes = extensoes;
		this.campo = campo;
	}

	/** Ver {@link JFileChooser#setFileSelectionMode(int)}. */
	public void setSelectionMode(int selectionMode) {
		this.selectionMode = selectionMode;
	}

	public void actionPerformed(ActionEvent e) {
		JFileChooser chooser = new JFileChooser();
		chooser.setDialogTitle(titulo);
		chooser.setFileSelectionMode(selectionMode);
		if (campo.getText() != null && !campo.getText().trim().isEmpty()) {
			chooser.setSelectedFile(new File(campo.getText().trim()));
		}
		if (extensoes != null && extensoes.length > 0) {
			// Removes the "all files" option, so only the extension filter below is offered.
			chooser.setAcceptAllFileFilterUsed(false);
			chooser.setFileFilter(new FileFilter() {

				@Override
				public boolean accept(File f) {
					// Folders must pass the filter, or the user could not browse into them.
					if (f.isDirectory()) {
						return true;
					}
					for (String extensao : extensoes) {
						// The suffix match ignores case, so "CERT.PFX" matches ".pfx".
						if (f.getName().toLowerCase().endsWith(extensao.toLowerCase())) {
							return true;
						}
					}
					return false;
				}

				@Override
				public String getDescription() {
					return String.join(", ", extensoes);
				}
			});
		}
		// Cancelling or closing the dialog leaves the field as it was.
		if (chooser.showOpenDialog(pai) == JFileChooser.APPROVE_OPTION) {
			campo.setText(chooser.getSelectedFile().getAbsolutePath());
		}
	}
}
