/*
 * Date input combining a text field masked as ##/##/#### with a button that opens a CalendarioPane
 * in a borderless JWindow below the field. The text is the stored state: getValue parses it with
 * format and setValue writes it back, while DataFormatter keeps the field's value as the raw
 * string. The popup reports back through property changes and is closed when a day is picked, on
 * Escape, or when the field's ancestors move or resize or the field stops showing. Validavel
 * support checks the required rule and that the text round-trips through format.
 */
package br.com.zenmeren.gui.swing.componentes.calendario;

import br.com.zenmeren.gui.swing.componentes.Validavel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.HierarchyBoundsListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JWindow;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.text.MaskFormatter;

public class DateField extends JPanel implements FocusListener, ActionListener,
		HierarchyBoundsListener, HierarchyListener, PropertyChangeListener,
		KeyListener, Validavel {
	private static final long serialVersionUID = 3652340930884605156L;
	
	private JFormattedTextField formattedTextField;
	/**
	 * SimpleDateFormat is lenient by default, so values like 31/02 parse. focusLost and validar
	 * catch this by formatting the date back and comparing the text.
	 */
	private SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy"); 
	private CalendarioPane calendario;
	private final JButton button;
	private Border bordaDefault;
	private Border bordaErro = BorderFactory.createBevelBorder(BevelBorder.LOWERED, Color.ORANGE, Color.ORANGE);
	private JWindow window;

	private Boolean obrigatorio = false;
	private String erroObrigatoriedade = "Preenchimento obrigatório.";
	
	private Color defaultBackgroundcolor;
	private String msgErro;
	
	private JLabel label;
	private String erroFormato = "Formato de data inválido.";

	public Date getValue() {
		try {
			// The unfilled mask, with a space for each digit, means no date.
			if(this.getFormattedTextField().getText().equals("  /  /    ")) {
				return null;
			} else {
				return format.parse(this.getFormattedTextField().getText());
			}
		} catch (ParseException ex) {
			// Text that fails to parse also yields null, so callers cannot tell it apart from an
			// empty field.
			return null;
		}
	}

	public void setValue(Date value) {
		if(value != null) {
			this.getFormattedTextField().setText(format.format(value));
		} else {
			// Passing null to the formatted field clears it through DataFormatter.valueToString
			// instead of setting the text directly.
			this.getFormattedTextField().setValue(null);
		}
	}

	public String getText() {
		return this.getFormattedTextField().getText();
	}

	public void setText(String text) {
		this.getFormattedTextField().setText(text);
	}

	public DateField() {
		BorderLayout borderLayout = new BorderLayout();
		setLayout(borderLayout);
		this.setFormattedTextField(new JFormattedTextField(new DataFormatter()));
		// Kept so focusLost can restore it after showing the orange error border.
		bordaDefault = getFormattedTextField().getBorder();
		
		getFormattedTextField().setPreferredSize(new Dimension(100, 18));
		getFormattedTextField().setHorizontalAlignment(SwingConstants.CENTER);		
		add(getFormattedTextField(), BorderLayout.CENTER);
		getFormattedTextField().addFocusListener(this);
		getFormattedTextField().addKeyListener(this);
		
		button = new JButton();
		button.setPreferredSize(new Dimension(18, 18));
		button.addActionListener(this);
		button.addKeyListener(this);
		button.setIcon(new ImageIcon(getClass().getResource("date.png")));
		// Not focusable, so clicking it leaves keyboard focus in the text field.
		button.setFocusable(false);
		add(button, BorderLayout.EAST);
		
		calendario = new CalendarioPane();
		
		defaultBackgroundcolor = getFormattedTextField().getBackground();
	}

	/**
	 * Masking formatter whose value is the text itself: a full ten-character entry is the value
	 * and anything shorter is null. Conversion to and from Date is left to format in getValue and
	 * setValue.
	 */
	private static class DataFormatter extends MaskFormatter {
		private static final long serialVersionUID = -7027403292406446054L;

		public DataFormatter() {
			try {
				setMask("##/##/####");
			} catch (ParseException e) {}
		}

		@Override
		public Object stringToValue(String value) throws ParseException {
			if(value.length() == 10) {
				return value;
			} else {
				return null;
			}
		}
		
		@Override
		public String valueToString(Object value) throws ParseException {
			if (value == null) {
				// Null goes to MaskFormatter, which renders the mask with its placeholders.
				return super.valueToString(null);
			}
			return value.toString(); 
		}
	}

	@Override
	public void focusLost(FocusEvent evento) {
		// Only the inner text field is checked; listeners added through this panel's
		// addFocusListener also sit on that field.
		if(evento.getSource() instanceof JFormattedTextField) {
			try {
				Date value = getValue();
				if(value != null ) {
					// Lenient parsing accepts text that formats back differently, e.g. 32/01/2023
					// becomes 01/02/2023; throwing here reuses the catch branch for that case.
					if (!getFormattedTextField().getText().equals(format.format(value))) {
						throw new ParseException("data inválida", -1);
					}						
				}
				// Null from getValue, for an empty or unparsable field, also gets the normal
				// border.
				getFormattedTextField().setBorder(bordaDefault);
			} catch (ParseException e) {
				getFormattedTextField().setBorder(bordaErro);
				// Pulls focus back so the user corrects the date before leaving the field.
				getFormattedTextField().requestFocus();
			}
		}
	}

	@Override
	public void actionPerformed(ActionEvent evento) {
		// Opens the popup when none is showing; otherwise this click closes it.
		if(window == null || !window.isVisible()) {
			Point posicao = getFormattedTextField().getLocationOnScreen();
			// The popup's top left goes just below this panel, at the text field's screen x.
			posicao.move(posicao.x, posicao.y + this.getBounds().height);
			// An empty or invalid field opens the calendar on today, because
			// CalendarioPane.setValue turns null into the current date.
			calendario.setValue(getValue());
			
			Component ancestor = getFormattedTextField();
			// Walks up the parents to the enclosing Window, which owns the popup; if none is found
			// the owner is null.
			do {
				ancestor = ancestor.getParent();
			} while (ancestor instanceof Window == false && ancestor != null);
			// Each opening makes a new JWindow; adding calendario to it takes it out of any
			// earlier window, since an AWT component has a single parent.
			window = new JWindow((Window)ancestor);

			window.getContentPane().add(calendario);
			getFormattedTextField().addHierarchyBoundsListener(this);
			calendario.addPropertyChangeListener(this);
			getFormattedTextField().addHierarchyListener(this);
			window.setAlwaysOnTop(true);
			window.pack();
			window.setLocation(posicao);
			window.setVisible(true);
			
			// Focus moves to the day table so Enter and Escape reach CalendarioPane's key
			// handling.
			calendario.focoTabela();			
		} else {
			window.dispose();
		}		
	}

	@Override
	public void ancestorMoved(HierarchyEvent evento) {
		// The popup sits at fixed screen coordinates, so any move or resize of an ancestor closes
		// it instead of leaving it misplaced.
		fecharJanela();
	}

	@Override
	public void ancestorResized(HierarchyEvent evento) {
		fecharJanela();
	}

	@Override
	public void propertyChange(PropertyChangeEvent evento) {
		if ( "calendarioPane-value".equals(evento.getPropertyName()) ) {
			// The picked date goes into the text field, then the popup closes.
			setValue((Date) evento.getNewValue());
			fecharJanela();
		}
		else if ( "calendarioPane-visible".equals(evento.getPropertyName()) &&
				(Boolean) evento.getOldValue() ) {
			// Escape in the calendar sends this change with an old value of true.
			fecharJanela();
		}
	}

	protected void fecharJanela() {
		// Disposes only a shown window; the reference stays, and actionPerformed builds a fresh
		// one on the next opening.
		if ( window != null && window.isVisible()) {
			window.dispose();
		}
	}
	
	@Override
	public void requestFocus() {
		// Selects all text first, so typing replaces the whole date.
		getFormattedTextField().select(0, getFormattedTextField().getText().length());
		getFormattedTextField().requestFocus();
	}
	
	@Override
	public boolean requestFocusInWindow() {
		getFormattedTextField().select(0, getFormattedTextField().getText().length());
		return getFormattedTextField().requestFocusInWindow();
	}
	
	@Override
	public void focusGained(FocusEvent evento) {
	}

	@Override
	public void hierarchyChanged(HierarchyEvent evento) {
		long flags = evento.getChangeFlags();
		// Reacts only to SHOWING_CHANGED events, closing the popup when the changed component is
		// no longer showing.
		if((flags & HierarchyEvent.SHOWING_CHANGED) == HierarchyEvent.SHOWING_CHANGED) {
			if(!evento.getChanged().isShowing()) {
				fecharJanela();
			}
		}
	}

	@Override
	public synchronized void addFocusListener(FocusListener l) {
		// Focus listeners go to the inner text field, which is what receives focus.
		getFormattedTextField().addFocusListener(l);
	}

	@Override
	public synchronized void removeFocusListener(FocusListener l) {
		getFormattedTextField().removeFocusListener(l);
	}


	@Override
	public void keyPressed(KeyEvent evento) {
	}


	@Override
	public void keyReleased(KeyEvent evento) {
		if ( evento.getSource() instanceof JButton || evento.getSource() instanceof JTextField ) {
			// The Down arrow acts like the button, so it also closes an open popup;
			// actionPerformed never reads its event, so null is passed.
			if ( evento.getKeyCode() == KeyEvent.VK_DOWN ) {
				actionPerformed(null);
			}
		}
		
	}

	@Override
	public void keyTyped(KeyEvent evento) {
	}

	@Override
	public void limpar() {
		msgErro = null;
		getFormattedTextField().setBackground(defaultBackgroundcolor);
		
	}

	@Override
	public boolean validar() {
		limpar();
		Date data = null;
		data = getValue();
		// Text that does not format back the same, such as an overflowing day or a partly typed
		// year, is a format error.
		if ( data != null && !getFormattedTextField().getText().equals(format.format(data)) ) {
			if ( label != null ) {
				msgErro = label.getText() +" "+ erroFormato;
			} else {
				msgErro = erroFormato; 
			}
		}
		// Unparsable text counts as missing here, because getValue returns null for it.
		if ( obrigatorio && data == null ) {
			if ( label != null ) {
				msgErro = label.getText() +" "+ erroObrigatoriedade;
			} else {
				msgErro = erroObrigatoriedade; 
			}
		}
		// At most one message is set, since the format check needs a date and the required check
		// needs none; any message paints the field and focuses it with all text selected.
		if ( msgErro != null ) {
			getFormattedTextField().setBackground(ERROR_COLOR);
			requestFocus();
		}
		
		return msgErro == null;
	}

	@Override
	public String getMensagem() {
		return  msgErro;
	}

	@Override
	public void selecionar() {
		requestFocus();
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

	/**
	 * Lets callers set an error directly; validar clears it first, so it lasts only until the next
	 * validation.
	 */
	public void setMsgErro(String msgErro) {
		this.msgErro = msgErro;
	}

	public String getMsgErro() {
		return msgErro;
	}

	public void setLabel(JLabel label) {
		this.label = label;
	}

	public JLabel getLabel() {
		return label;
	}

	public void setErroFormato(String erroFormato) {
		this.erroFormato = erroFormato;
	}

	public String getErroFormato() {
		return erroFormato;
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		// Enabling is passed to the text field and button; the panel's own enabled flag is left
		// unchanged, and getEnabled reports the text field's.
		getFormattedTextField().setEnabled(enabled);
		button.setEnabled(enabled);
	}

	public boolean getEnabled() {
		return getFormattedTextField().isEnabled();
	}
	
	private void setFormattedTextField(JFormattedTextField formattedTextField) {
		this.formattedTextField = formattedTextField;
	}

	public JFormattedTextField getFormattedTextField() {
		return formattedTextField;
	}

	public void setEditable(boolean b) {
		// A read-only field also disables the button, so the calendar cannot write a date into it.
		button.setEnabled(b);
		formattedTextField.setEditable(b);
	}
	
}
