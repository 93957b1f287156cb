/*
 * Event that snapshots a document's selected item and its label when it is constructed, so
 * listeners see those values even if the field changes afterwards; with no selection both are
 * null.
 */
package br.com.zenmeren.gui.swing.componentes;

import java.util.EventObject;

/*
 * Classe criada para conter referencia caso a propriedade getSelectedItem() retorne um objeto.
 */
public class AutoCompleteEvent extends EventObject{

	private static final long serialVersionUID = 1L;
	private AutoCompleteDocument document;
	private Object selectedValue = null;
	private String itemLabel = null;

	public AutoCompleteEvent(AutoCompleteDocument source) {
		super(source);
		document = source;
		selectedValue = source.getSelectedItem();
		if ( selectedValue != null )
			setItemLabel(source.getCompletionService().itemLabel(source.getSelectedIndex()));
		else 
			setItemLabel(null);
	}

	public AutoCompleteDocument getDocument() {
		return document;
	}

	public Object getSelectedValue() {
		return selectedValue;
	}

	private void setItemLabel(String itemLabel) {
		this.itemLabel = itemLabel;
	}

	public String getItemLabel() {
		return itemLabel;
	}
	
}
