package br.com.zenmeren.gui.swing.componentes;

import java.awt.Component;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractCellEditor;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

public class ComboCellEditor extends AbstractCellEditor implements TableCellEditor {

	private static final long serialVersionUID = 1L;
	/**
	 * One combo is shared by every cell this editor edits.
	 */
	JComboBox<Object> comboBox = new JComboBox<Object>();

	/**
	 * Cria um {@link TableCellEditor}  com um {@link JComboBox} para editar a célula
	 * com uma lista de itens
	 * @param dados elementos a serem exibidos no {@link JComboBox}
	 */
	public ComboCellEditor(List dados) {
		// Items are added in list order; passing null makes the iterator call throw.
		super();
		Iterator iter = dados.iterator();
		while (iter.hasNext()) {
			Object elemento = iter.next();
			comboBox.addItem(elemento);
		}
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int rowIndex,int vColIndex) {
		comboBox.setSelectedItem(value);
		comboBox.setAutoscrolls(true);
		return comboBox;
	}
	
	@Override
	public Object getCellEditorValue() {
		return comboBox.getSelectedItem();
	}
	
}
