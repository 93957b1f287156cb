/*
 * Table cell renderer that formats by value type: Booleans are drawn as a shared check box,
 * numbers are right-aligned with Doubles given a fixed number of decimals, dates are centered in
 * the default locale's date format, and other values are left-aligned.
 */
package br.com.zenmeren.gui.swing.componentes;

import java.awt.Component;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Date;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

public class CustomCellRender extends DefaultTableCellRenderer {
	private static final long serialVersionUID = 2470133008332282349L;

	//número de casas decimais
	private final NumberFormat decimalFormat = NumberFormat.getNumberInstance();
	private final DateFormat dateFormat = DateFormat.getDateInstance();
	
	public CustomCellRender(int decimal) {
		decimalFormat.setMinimumFractionDigits(decimal);
		decimalFormat.setMaximumFractionDigits(decimal);
	}
	
	private JCheckBox chkBox = new JCheckBox();
	
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		Component componente = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		JLabel lbl = (JLabel) componente;
		// The default renderer reuses one label for every cell, so alignment is reset on each
		// call.
		lbl.setHorizontalAlignment(JLabel.LEFT);
		if (value instanceof Boolean) {
			componente = chkBox;
			chkBox.setHorizontalAlignment(JCheckBox.CENTER);
			chkBox.setSelected(((Boolean) value).booleanValue());
		}
		if (value instanceof Number) {
			lbl.setHorizontalAlignment(SwingConstants.RIGHT);
			if ( value instanceof Double){
				// Example: with decimal 2, the value 3.5 is shown as 3.50, using the default
				// locale's separators.
				lbl.setText(this.decimalFormat.format(value));
			}
		}
		if (value instanceof Date) {
			lbl.setHorizontalAlignment(SwingConstants.CENTER);
			lbl.setText(this.dateFormat.format(value)); 
		}
		return componente;
	}
}
