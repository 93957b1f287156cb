package br.com.zenmeren.gui.swing.componentes.demos;

import br.com.zenmeren.gui.swing.componentes.NumericField;
import br.com.zenmeren.gui.swing.componentes.calendario.CalendarioPane;
import br.com.zenmeren.gui.swing.componentes.calendario.DateField;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ComponentesFrameDemo extends JFrame {
	private JLabel textfieldmaxlength45Label_3;
	private JLabel textfieldmaxlength45Label;
	private NumericField numericField_2;
	private JLabel textfieldmaxlength45Label_2;
	private JLabel textfieldmaxlength45Label_1;
	private CalendarioPane calendarioPane;
	private DateField dateField;
	private static final long serialVersionUID = 1L;
	private JPanel jContentPane = null;
	private JPanel jPanelBotoes = null;
	private JButton jButton = null;
	private JPanel jPanelControles = null;
	private PlanoContaTreeView planoContaTreeView = null;
	private NumericField numericField = null;

	/**
	 * This is the default constructor
	 */
	public ComponentesFrameDemo() {
		// All components are built in initialize, so they exist before main makes the frame
		// visible.
		super();
		initialize();
	}

	/**
	 * This method initializes this
	 * 
	 * @return void
	 */
	private void initialize() {
		this.setSize(593, 389);
		this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		this.setContentPane(getJContentPane());
		this.setTitle("JFrame");
	}

	/**
	 * This method initializes jContentPane
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJContentPane() {
		if (jContentPane == null) {
			jContentPane = new JPanel();
			jContentPane.setLayout(new BorderLayout());
			// The child getters are lazy, so calling this method again returns the same panel
			// without adding the children twice.
			jContentPane.add(getJPanelBotoes(), "South");
			jContentPane.add(getJPanelControles(), "Center");
			jContentPane.add(getPlanoContaTreeView(), "West");
		}
		return jContentPane;
	}

	/**
	 * This method initializes jPanelBotoes
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJPanelBotoes() {
		if (jPanelBotoes == null) {
			jPanelBotoes = new JPanel();
			jPanelBotoes.setLayout(new FlowLayout());
			jPanelBotoes.add(getJButton(), null);
		}
		return jPanelBotoes;
	}

	/**
	 * This method initializes jButton
	 * 
	 * @return javax.swing.JButton
	 */
	private JButton getJButton() {
		if (jButton == null) {
			jButton = new JButton();
			jButton.setText("Listar");
			jButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Every object returned by the tree is cast to PlanoConta, so the list must
					// hold only PlanoConta values; any other type makes the cast fail with a
					// ClassCastException.
					List<Object> objetos = planoContaTreeView.getObjetos();
					Iterator itt = objetos.iterator();
					while (itt.hasNext()) {
						PlanoConta planoConta = (PlanoConta) itt.next();
						// Prints the parent before the arrow, giving one line per account in the
						// form "parent-->account"; a null parent prints as "null".
						System.out.print(planoConta.getPai());
						System.out.println("-->" + planoConta);
					}
				}

			});
		}
		return jButton;
	}

	/**
	 * This method initializes jPanelControles
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJPanelControles() {
		if (jPanelControles == null) {
			jPanelControles = new JPanel();
			// With a null layout nothing is placed automatically, so every child added below needs
			// its own setBounds or it is never shown.
			jPanelControles.setLayout(null);
			jPanelControles.add(getNumericField());
			jPanelControles.add(getDateField());
			jPanelControles.add(getCalendarioPane());
			jPanelControles.add(getTextfieldmaxlength45Label_1());
			jPanelControles.add(getTextfieldmaxlength45Label_2());
			jPanelControles.add(getNumericField_2());
			jPanelControles.add(getTextfieldmaxlength45Label());
			jPanelControles.add(getTextfieldmaxlength45Label_3());
		}
		return jPanelControles;
	}

	/**
	 * This method initializes planoContaTreeView
	 * 
	 * @return PlanoContaTreeView
	 */
	private PlanoContaTreeView getPlanoContaTreeView() {
		if (planoContaTreeView == null) {
			planoContaTreeView = new PlanoContaTreeView();
		}
		return planoContaTreeView;
	}

	/**
	 * This method initializes numericField
	 * 
	 * @return br.com.zenmeren.gui.swing.componentes.NumericField
	 */
	private NumericField getNumericField() {
		if (numericField == null) {
			numericField = new NumericField();
			// Label and field share a row: this field sits at y=28 beside the label at y=30, and
			// the x of 209 starts it to the right of the 163-wide labels at x=10.
			numericField.setBounds(new Rectangle(209, 28, 163, 20));
		}
		return numericField;
	}

	public static void main(String[] args) {
		ComponentesFrameDemo frm = new ComponentesFrameDemo();
		frm.setVisible(true);
	}

	/**
	 * This method initializes dateField
	 * 
	 * @return br.com.zenmeren.gui.swing.componentes.calendario.DateField
	 */
	protected DateField getDateField() {
		if (dateField == null) {
			dateField = new DateField();
			dateField.setBounds(209, 101, 100, 20);
		}
		return dateField;
	}

	/**
	 * This method initializes calendarioPane
	 * 
	 * @return br.com.zenmeren.gui.swing.componentes.calendario.CalendarioPane
	 */
	protected CalendarioPane getCalendarioPane() {
		if (calendarioPane == null) {
			calendarioPane = new CalendarioPane();
			// The 163x135 area fits under its label at y=135, taking y from 157 to 292, inside the
			// 389-pixel-high frame.
			calendarioPane.setBounds(100, 157, 163, 135);
		}
		return calendarioPane;
	}

	/**
	 * This method initializes textfieldmaxlength45Label_1
	 * 
	 * @return javax.swing.JLabel
	 */
	protected JLabel getTextfieldmaxlength45Label_1() {
		if (textfieldmaxlength45Label_1 == null) {
			textfieldmaxlength45Label_1 = new JLabel();
			textfieldmaxlength45Label_1.setText("numericField (decimal=0)");
			textfieldmaxlength45Label_1.setBounds(10, 30, 163, 16);
		}
		return textfieldmaxlength45Label_1;
	}

	/**
	 * This method initializes textfieldmaxlength45Label_2
	 * 
	 * @return javax.swing.JLabel
	 */
	protected JLabel getTextfieldmaxlength45Label_2() {
		if (textfieldmaxlength45Label_2 == null) {
			textfieldmaxlength45Label_2 = new JLabel();
			textfieldmaxlength45Label_2.setText("dateField");
			textfieldmaxlength45Label_2.setBounds(10, 105, 163, 16);
		}
		return textfieldmaxlength45Label_2;
	}

	/**
	 * This method initializes numericField_2
	 * 
	 * @return br.com.zenmeren.gui.swing.componentes.NumericField
	 */
	protected NumericField getNumericField_2() {
		if (numericField_2 == null) {
			numericField_2 = new NumericField();
			// With two decimals set here, this field differs from numericField, which keeps the
			// default that its label calls decimal=0.
			numericField_2.setDecimal(2);
			numericField_2.setBounds(209, 64, 163, 20);
		}
		return numericField_2;
	}

	/**
	 * This method initializes textfieldmaxlength45Label
	 * 
	 * @return javax.swing.JLabel
	 */
	protected JLabel getTextfieldmaxlength45Label() {
		if (textfieldmaxlength45Label == null) {
			textfieldmaxlength45Label = new JLabel();
			textfieldmaxlength45Label.setText("numericField (decimal=2)");
			textfieldmaxlength45Label.setBounds(10, 66, 163, 16);
		}
		return textfieldmaxlength45Label;
	}

	/**
	 * This method initializes textfieldmaxlength45Label_3
	 * 
	 * @return javax.swing.JLabel
	 */
	protected JLabel getTextfieldmaxlength45Label_3() {
		if (textfieldmaxlength45Label_3 == null) {
			textfieldmaxlength45Label_3 = new JLabel();
			textfieldmaxlength45Label_3.setText("calendarioPane");
			textfieldmaxlength45Label_3.setBounds(10, 135, 163, 16);
		}
		return textfieldmaxlength45Label_3;
	}

}
