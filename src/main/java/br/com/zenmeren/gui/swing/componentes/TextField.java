/*
 * Single-line text input that caps its length and can validate itself as a required field through
 * Validavel. Key events from the field itself block and trim text past maxlength, while validar
 * and limpar set and reset an error message and background, using the color captured at
 * construction as the normal one.
 */
package br.com.zenmeren.gui.swing.componentes;

import java.awt.Color;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JLabel;
import javax.swing.JTextField;

public class TextField extends JTextField implements KeyListener, Validavel {
	private static final long serialVersionUID = -1154519597499440908L;
	private Boolean obrigatorio = false;
	private String erroObrigatoriedade = "Preenchimento obrigatório.";
	
	private Color defaultBackgroundcolor;
	private String msgErro;

	private JLabel label;
	
	
	public TextField() {
		addKeyListener(this);
		// Captured once so limpar can restore the normal look after validar paints ERROR_COLOR.
		defaultBackgroundcolor = getBackground();
	}

	/**
	 * Default cap of 45 characters; package-private, so code in this package may also change it
	 * directly.
	 */
	int maxlength = 45;

	public int getMaxlength() {
		return maxlength;
	}

	public void setMaxlength(int maxlength) {
		this.maxlength = maxlength;
	}


	@Override
	public void keyPressed(KeyEvent evento) {
		// não faz nenhum processamento nesse caso		
	}


	@Override
	public void keyReleased(KeyEvent evento) {
		JTextField txtField = (JTextField) evento.getSource();
		// Trims text that got past keyTyped: with maxlength 45 and 50 characters after a paste,
		// only the first 45 remain.
		if ( txtField.getText().length() > maxlength ) {
			txtField.setText(txtField.getText().substring(0, maxlength));
		}
	}

	@Override
	public void keyTyped(KeyEvent evento) {
		JTextField txtField = (JTextField) evento.getSource();
		// Consuming the typed key once the text already holds maxlength characters keeps that
		// character from being inserted.
		if ( txtField.getText().length() >= maxlength ) {
			evento.consume();
		}
	}


	@Override
	public void limpar() {
		msgErro = null;
		setBackground(defaultBackgroundcolor);
	}


	@Override
	public boolean validar() {
		// Clears any earlier message first, so the result reflects only the current text.
		limpar();
		// Disabled or optional fields always pass; whitespace-only text counts as empty.
		if ( isEnabled() && obrigatorio && "".equals(getText().trim()) ) {
			if ( label != null ) {
				// With a label reading "Nome:" the message becomes "Nome: Preenchimento
				// obrigatório.".
				msgErro = label.getText() +" "+ erroObrigatoriedade;
			} else {
				msgErro = erroObrigatoriedade; 
			}
		}
		if ( msgErro != null ) {
			setBackground(ERROR_COLOR);
			requestFocus();
		}
		return msgErro == null;
	}

	@Override
	public String getMensagem() {
		return msgErro;
	}

	public void setObrigatorio(Boolean obrigatorio) {
		this.obrigatorio = obrigatorio;
	}

	public Boolean getObrigatorio() {
		return obrigatorio;
	}

	public void setErroObrigatoriedade(String erroObrigatoriedade) {
		this.erroObrigatoriedade = erroObrigatoriedade;
	}

	public String getErroObrigatoriedade() {
		return erroObrigatoriedade;
	}

	public void setLabel(JLabel label) {
		this.label = label;
	}

	public JLabel getLabel() {
		return label;
	}

	@Override
	public void selecionar() {
		requestFocus();		
	}

}
