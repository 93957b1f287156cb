/*
 * Table cell editor that edits Number cells in a NumericField with a fixed number of decimal
 * places.
 */
package br.com.zenmeren.gui.swing.componentes;

import java.awt.Component;

import javax.swing.DefaultCellEditor;
import javax.swing.JTable;

public class NumericFieldCellEditor extends DefaultCellEditor
{
    private static final long serialVersionUID = 1L;
    private NumericField numericField;

    public NumericFieldCellEditor(int decimal)
    {
        super(new NumericField());
        numericField = (NumericField)super.getComponent();


        numericField.setDecimal(decimal);
        // The replacement delegate takes the cell value as a Number, so cells must hold a Number
        // or null, and it returns the parsed Number rather than the text.
        delegate = new DefaultCellEditor.EditorDelegate()
        {
            @Override
            public void setValue(Object value)
            {
                numericField.setValorNumerico((Number)value);
            }

            @Override
            public Object getCellEditorValue()
            {
                return numericField.getValorNumerico();
            }
        };
    }

    @Override
    public Component getTableCellEditorComponent(
        JTable table, Object value, boolean isSelected, int row, int column
    )
    {
        Component c = super.getTableCellEditorComponent(table, value, isSelected, row, column);
        // All text is selected so typing replaces the old value.
        numericField.select(0, numericField.getText().length());
        return c;
    }

}
