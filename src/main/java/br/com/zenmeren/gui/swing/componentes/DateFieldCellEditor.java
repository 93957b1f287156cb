/*
 * Table cell editor that edits Date cells with a DateField: the DateField's formatted text field
 * is the editor component, and the replaced delegate reads and writes the value through the
 * DateField as a Date.
 */
package br.com.zenmeren.gui.swing.componentes;

import java.awt.Component;
import java.util.Date;

import javax.swing.DefaultCellEditor;
import javax.swing.JTable;

import br.com.zenmeren.gui.swing.componentes.calendario.DateField;

public class DateFieldCellEditor extends DefaultCellEditor {

	private static final long serialVersionUID = 1L;
		
	/**
	 * Field initializers run after the super constructor, so getComponent() is already the
	 * formatted text field; its parent is cast to DateField.
	 */
	private DateField dateField = (DateField) this.getComponent().getParent();
	
	  public DateFieldCellEditor() {
	    super(new DateField().getFormattedTextField());
	    this.delegate = new EditorDelegate() {
	      public void setValue(Object value) {
	        // A cell value that is neither a Date nor null throws ClassCastException here.
	        DateFieldCellEditor.this.dateField.setValue((Date) value);
	      }
	      
	      public Object getCellEditorValue() {
	        return DateFieldCellEditor.this.dateField.getValue();
	      }
	    };
	  }
	  
	  public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
	    this.delegate.setValue(value);
	    return super.getTableCellEditorComponent(table, value, isSelected, row, column);
	  }
}
