/*
 * Combo box that can enforce a required selection: validar clears any earlier error, then, when
 * the box is enabled, marked obrigatorio and has no selected item, builds an error message, paints
 * the error background and requests focus. getMensagem returns that message until limpar or the
 * next validar resets it.
 */
package br.com.zenmeren.gui.swing.componentes;

import java.awt.Color;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Vector;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;

public class ComboBox extends JComboBox<Object> implements Validavel, KeyListener{
	
	private static final long serialVersionUID = 1L;
	private Boolean obrigatorio = false;
	private String erroObrigatoriedade = "Preenchimento obrigat\u00f3rio.";
	/**
	 * Captured at construction so limpar can restore it after the error color.
	 */
	private Color defaultBackgroundcolor = getBackground();
	private String msgErro;
	private JLabel label;

	public ComboBox() {	
		super();
		addKeyListener(this);
	}
	
	public ComboBox(ComboBoxModel<Object> aModel) {
		super(aModel);
		addKeyListener(this);
	}
	
	public ComboBox(Object[] items) {
		super(items);
		addKeyListener(this);
	}
	
	public ComboBox(Vector<Object> items) {
		super(items);
		addKeyListener(this);
	}

	@Override
	public void limpar() {	
		msgErro = null;
		setBackground(defaultBackgroundcolor);
	}

	@Override
	public boolean validar() {
		limpar();
		if( isEnabled() && obrigatorio && getSelectedItem() == null ){
			if( label != null )
				msgErro = label.getText() +" "+erroObrigatoriedade; //$NON-NLS-1$
			else
				msgErro = erroObrigatoriedade;
		}
		if( msgErro != null ){
			setBackground(ERROR_COLOR);
			requestFocus();
		}
		// True only when no message was set, so a disabled or optional box always passes.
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
	public void keyTyped(KeyEvent e) {		
	}

	@Override
	public void keyPressed(KeyEvent e) {		
	}

	@Override
	public void keyReleased(KeyEvent e) {
		
	}

	@Override
	public void selecionar() {		
		requestFocus();
	}

}
