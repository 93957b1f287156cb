/*
 * Renders numeric table cells as one progress bar from 0 to 100, reused for every cell.
 */
package br.com.zenmeren.gui.swing.componentes;

import java.awt.Component;

import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class ProgressBarCellRender extends DefaultTableCellRenderer
{
    private static final long serialVersionUID = 1L;

    JProgressBar componente = new JProgressBar();

    public ProgressBarCellRender()
    {
        componente.setMinimum(0);
        componente.setMaximum(100);
        componente.setStringPainted(true);
    }

    @Override
    public Component getTableCellRendererComponent(
        JTable table,
        Object value,
        boolean isSelected,
        boolean hasFocus,
        int row,
        int column)
    {
        // Reset first so that a cell without a Number shows 0 and not the previous cell's value.
        // intValue truncates, so 42.9 shows as 42.
        componente.setValue(0);
        if (value != null && value instanceof Number)
        {
            componente.setValue(((Number) value).intValue());
        }

        return componente;
    }
}
