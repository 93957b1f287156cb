/*
 * Turns a text component's typing into type-ahead completion backed by an AutoCompleteDataSource:
 * typed text is matched against a cached list of records, the rest of the matching label is
 * inserted and selected, and a popup list under the field shows the match. The cache is refilled
 * on a background thread when a character is inserted at offset three, and the results are applied
 * on the event thread, where complete() matches the current text again. The constructor registers
 * the document as key, focus, component and ancestor listener on the field; those handlers hide,
 * reposition or step the popup selection. The JList selection index is the shared state, and it is
 * passed to the data source as a record index.
 */
package br.com.zenmeren.gui.swing.componentes;

import java.awt.Dimension;
import java.awt.KeyboardFocusManager;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Vector;

import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;
import javax.swing.text.PlainDocument;

public class AutoCompleteDocument extends PlainDocument implements KeyListener, FocusListener, ComponentListener, AncestorListener, Runnable{
	
	private static final long serialVersionUID = 1L;
	/**
	 * Supplies records and labels; the JList selection index is passed back to it, so its indexes
	 * must follow the order of cachedData.
	 */
	private AutoCompleteDataSource<?> completionService;
	private JTextComponent documentOwner;
	/**
	 * The JList reads this vector directly, so it is cleared and refilled, never replaced.
	 */
	private Vector<Object> cachedData = new Vector<Object>();
	private JScrollPane scrollPane;
	private JList<?> lista;
	private Popup popup;
	/*
	 * Quando o usuario estiver digitando a partir do terceiro caractere, pesquisa novamente os dados
	 */
	private String textoPesquisado = null;
	/**
	 * True from the start of a search until cachedData is refreshed; insertString starts no new
	 * search in that time.
	 */
	private boolean pesquisando = false;
	/**
	 * When true, losing focus with no match but non-blank text still fires AutoCompleteEvent,
	 * carrying a null selected value.
	 */
	private boolean notificarRegistroNaoEncontrado = false;

	public AutoCompleteDocument(JTextComponent textField, Object[] data) {
		this(textField, new DefaultAutoCompleteDataSource(data));
	}
	
	public AutoCompleteDocument(JTextComponent textField, AutoCompleteDataSource<?> dataSource) {
		super();
		setCompletionService(dataSource);
		documentOwner = textField;
		documentOwner.addComponentListener(this);
		documentOwner.addAncestorListener(this);
		documentOwner.addFocusListener(this);
		documentOwner.addKeyListener(this);
		scrollPane = new JScrollPane(); 
		lista = new JList<Object>(cachedData);
		scrollPane.getViewport().add(lista);

	}

	/**
	 * Selects the data source's match for the full text and returns its label, or null when the
	 * cache is empty or nothing matches; a match opens the popup and no match closes it.
	 */
	protected String complete(String texto) {
		if (cachedData.isEmpty())
			return null;

		setSelectedIndex(getCompletionService().localizarRegistro(texto));
		if (getSelectedItem() != null) {
			abrirPopup();
			return getCompletionService().itemLabel(getSelectedIndex());
		} else {
			removePopup();
		}
		return null;
	}

	private boolean running;
	
	public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
		writeLock();
		try {
			if ((str == null) || (str.length() == 0))
				return;

			String text = getText(0, offs);
			// The text after the insertion point, so prefix, inserted string and suffix together
			// form the text the field will hold.
			String textSufix = getText(offs, documentOwner.getText().length() - offs);
			int length = offs + str.length();
			// Example: the first character typed into an empty field gives length 1 and clears the
			// selection.
			if ( length <= 1 ){
				setSelectedItem(null);
			}else if( text.length() == 3 && !pesquisando ){
				textoPesquisado = text;
				pesquisando = true;
				new Thread(this).start();
			}

			String completion = complete(text + str + textSufix);
			if (completion != null && text.length() > 0) {
				// Completion label from the insertion point onward; it replaces the text after the
				// caret, so for offs 2 the label is cut from index 2.
				String sufix = completion.substring(offs);
				if (!sufix.equals(str + textSufix)) {
					// Example: with "abc" typed, inserting "d" against label "abcdef" gives sufix
					// "def", which replaces the old suffix; the select call then highlights "ef"
					// (4 to 6), so the next keystroke overwrites the guessed part.
					super.remove(offs, textSufix.length());
					super.insertString(offs, sufix, a);
				} else {
					super.insertString(offs, str, a);
				}
				documentOwner.select(length, getLength());
			} else {
				super.insertString(offs, str, a);
			}
		} finally {
			writeUnlock();
			lista.validate();
		}
	}
	
	public void remove(int offs, int len) throws BadLocationException {
		super.remove(offs, len);
		if(running)
			return;

		// At one character or less the popup, selection and cache are all dropped, so completion
		// waits for a new search at offset three.
		if( documentOwner.getText().length() <= 1 ){
			removePopup();
			setSelectedItem(null);
			cachedData.clear();
		}else {
			complete(documentOwner.getText());
		}
	}

	/**
	 * Built lazily at the field's width and 300 pixels high, just below the field's screen
	 * position; that position is fixed once built, so the move handlers drop and rebuild it.
	 */
	private Popup getPopup(){
		if ( popup == null ){
			scrollPane.setPreferredSize(new Dimension(documentOwner.getWidth(), 300));
			PopupFactory factory = PopupFactory.getSharedInstance();
			popup = factory.getPopup(documentOwner.getParent(), scrollPane, documentOwner.getLocationOnScreen().x, documentOwner.getLocationOnScreen().y + documentOwner.getHeight() );				
		}
		return popup;
	}

	private void abrirPopup(){
		if( getSelectedItem() != null  && popup == null )
			getPopup().show();
	}
	
	protected void removePopup(){
		if ( popup != null ){
			// Setting popup to null makes the next getPopup build a new one at the current
			// location.
			popup.hide();
			popup = null;
		}
	}

	public void setSelectedIndex(int index){
		// A -1 from a failed search clears the selection instead of selecting a row.
		if ( index < 0 )
			lista.clearSelection();
		else		
			lista.setSelectedIndex(index);
	}

	public int getSelectedIndex(){
		return lista.getSelectedIndex();
	}

	public void setSelectedItem(Object item ){
		if ( item == null )
			lista.clearSelection();
		else		
			lista.setSelectedValue(item, true);
	}

	public Object getSelectedItem(){
		return lista.getSelectedValue();
	}

	private void setCompletionService(AutoCompleteDataSource<?> completionService) {
		this.completionService = completionService;
	}

	public AutoCompleteDataSource<?> getCompletionService() {
		return completionService;
	}

	@Override
	public void ancestorAdded(AncestorEvent event) {
	}

	@Override
	public void ancestorRemoved(AncestorEvent event) {
		removePopup();
	}

	@Override
	public void ancestorMoved(AncestorEvent event) {
		// Hides and reopens so the popup is rebuilt at the new screen position; it reopens only
		// while an item is selected.
		removePopup();
		abrirPopup();
	}

	@Override
	public void componentResized(ComponentEvent e) {
		removePopup();
	}

	@Override
	public void componentMoved(ComponentEvent e) {
		removePopup();
		abrirPopup();
	}

	@Override
	public void componentShown(ComponentEvent e) {
		removePopup();
	}

	@Override
	public void componentHidden(ComponentEvent e) {
		removePopup();
	}

	@Override
	public void focusGained(FocusEvent e) {
	}

	@Override
	public void focusLost(FocusEvent e) {
		removePopup();
		// The index is read before setText, which replaces the text through this document's remove
		// and insertString; those re-run matching and can change the selection.
		int selectedIndex = getSelectedIndex();
		if( getSelectedItem() != null ){
			// The event captures the selected item and label when constructed, so it is built
			// before the field text changes.
			fireAutoCompleteEvent(new AutoCompleteEvent(this));
			documentOwner.setText(getCompletionService().itemLabel(selectedIndex));				
			documentOwner.select(0,documentOwner.getText().length());
		}else if( isNotificarRegistroNaoEncontrado() && !documentOwner.getText().trim().isEmpty() ){
			fireAutoCompleteEvent(new AutoCompleteEvent(this));
		}
	}

	@Override
	public void keyTyped(KeyEvent e) {
	}

	@Override
	public void keyPressed(KeyEvent e) {
		int selectedIndex = getSelectedIndex();
		switch (e.getKeyCode()){
		case KeyEvent.VK_ESCAPE:
			removePopup();
			break;
		case KeyEvent.VK_ENTER:
			// Moving focus onward ends in focusLost, which commits the selected label to the
			// field.
			KeyboardFocusManager.getCurrentKeyboardFocusManager().focusNextComponent(); 
			break;
		case KeyEvent.VK_DOWN:
			// The first DOWN opens the popup; later ones move down, stopping at the last cached
			// row.
			if ( popup == null )
				abrirPopup();
			else if ( selectedIndex < (cachedData.size() - 1)){
				selectedIndex++;
				setSelectedIndex(selectedIndex);						
			}				
			break;
		case KeyEvent.VK_UP:
			// UP stops at row zero and leaves the popup open.
			if ( selectedIndex > 0 ){
				selectedIndex--;
				setSelectedIndex(selectedIndex);						
			}				
			break;
		}
	}

	@Override
	public void keyReleased(KeyEvent e) {
	}

	/**
	 * Search body run on a separate thread: fetches records from the data source with the
	 * three-character prefix, then reloads cachedData and completes against the current field
	 * text on the event thread.
	 */
	@Override
	public void run() {
		// Copied into a new Vector because DefaultAutoCompleteDataSource clears and refills one
		// shared list on each getDados call.
		final Vector<Object> dados = new Vector<Object>();
		dados.addAll( getCompletionService().getDados(textoPesquisado) );
		System.out.println("pesquisando: "+textoPesquisado);
		// The cache and selection change only on the event thread; pesquisando is cleared last, so
		// no new search starts before the cache is refilled.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				cachedData.clear();
				cachedData.addAll(dados);
				// Matches the current field text, which may have grown past the three-character
				// prefix while the search ran.
				complete(documentOwner.getText());
				lista.validate();
				pesquisando = false;
			}
		});
	}

	public void addAutoCompleteEventListener(AutoCompleteEventListener listener) {
		listenerList.add(AutoCompleteEventListener.class, listener);
	}

	public void removeAutoCompleteEventListener(AutoCompleteEventListener listener) {
		listenerList.remove(AutoCompleteEventListener.class, listener);
	}

	public void fireAutoCompleteEvent(AutoCompleteEvent evt) {
		// The listener array holds class and listener pairs, hence the step of two.
		Object[] listeners = listenerList.getListenerList();
		int length = listeners.length;
		for (int i = 0; i < length; i += 2) {
			if (listeners[i] == AutoCompleteEventListener.class)
				((AutoCompleteEventListener) listeners[i + 1]).completed(evt);
		}
	}

	/**
	 * Notificar o registro não é encontrado, apenas enviando 
	 * um evento AutoCompleteEvent
	 * 
	 * @param notificarRegistroNaoEncontrado
	 */
	public void setNotificarRegistroNaoEncontrado(boolean notificarRegistroNaoEncontrado) {
		this.notificarRegistroNaoEncontrado = notificarRegistroNaoEncontrado;
	}

	/**
	 * Notificar o registro não é encontrado, apenas enviando 
	 * um evento AutoCompleteEvent
	 */
	public boolean isNotificarRegistroNaoEncontrado() {
		return notificarRegistroNaoEncontrado;
	}
	
}
