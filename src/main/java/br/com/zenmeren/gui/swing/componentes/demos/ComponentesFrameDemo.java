/*
 * Builds a demo window that shows the NumericField, DateField and CalendarioPane components beside
 * a PlanoContaTreeView, with a button that prints the tree's objects. Each component comes from a
 * getter that creates it on the first call, stores it in its field and returns that same instance
 * afterwards, so getJContentPane can assemble the layout by calling the getters in any order. The
 * constructor runs initialize, which installs that content pane, so every field is filled before
 * the window is shown. The controls panel has no layout manager, so each control and its label are
 * placed only by the bounds set in their getters.
 */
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
	private JLabel lblCalendarioPane;
	private JLabel lblNumericFieldDecimal2;
	private NumericField numericFieldDecimal2;
	private JLabel lblDateField;
	private JLabel lblNumericField;
	private CalendarioPane calendarioPane;
	private DateField dateField;
	private static final long serialVersionUID = 1L;
	private JPanel jContentPane = null;
	private JPanel jPanelBotoes = null;
	private JButton jButton = null;
	private JPanel jPanelControles = null;
	/**
	 * Shared by the content pane, which places it in the West region, and by the Listar button's
	 * listener, which reads it when the button is clicked.
	 */
	private PlanoContaTreeView planoContaTreeView = null;
	private NumericField numericField = null;

	/**
	 * This is the default constructor
	 */
	public ComponentesFrameDemo() {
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
		// Closing this window ends the whole program, not just the frame.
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
		// Creating the panel only once keeps the child panels from being added again on a later
		// call.
		if (jContentPane == null) {
			jContentPane = new JPanel();
			jContentPane.setLayout(new BorderLayout());
			// The string constraints match BorderLayout's region names, so the buttons go along
			// the bottom, the controls fill the middle and the tree sits on the left.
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
					// The field is read at click time; it is already set because the constructor
					// built the content pane, which created the tree view.
					List<Object> objetos = planoContaTreeView.getObjetos();
					Iterator itt = objetos.iterator();
					while (itt.hasNext()) {
						// Each returned object is cast to PlanoConta, so any other type in the
						// list stops the loop with a ClassCastException.
						PlanoConta planoConta = (PlanoConta) itt.next();
						// Parent and child print on one line as parent-->child, using each
						// object's string form; print writes null when there is no parent.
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
			// With a null layout nothing is sized or moved automatically, so a child without
			// bounds stays zero-sized and cannot be seen.
			jPanelControles.setLayout(null);
			jPanelControles.add(getNumericField());
			jPanelControles.add(getDateField());
			jPanelControles.add(getCalendarioPane());
			jPanelControles.add(getLblNumericField());
			jPanelControles.add(getLblDateField());
			jPanelControles.add(getNumericFieldDecimal2());
			jPanelControles.add(getLblNumericFieldDecimal2());
			jPanelControles.add(getLblCalendarioPane());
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
			// Fields sit at x=209 and labels at x=10, each label at about the same y as its field:
			// 30 for the label against 28 here.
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
			calendarioPane.setBounds(100, 157, 163, 135);
		}
		return calendarioPane;
	}

	/**
	 * This method initializes lblNumericField
	 * 
	 * @return javax.swing.JLabel
	 */
	protected JLabel getLblNumericField() {
		if (lblNumericField == null) {
			lblNumericField = new JLabel();
			lblNumericField.setText("numericField (decimal=0)");
			lblNumericField.setBounds(10, 30, 163, 16);
		}
		return lblNumericField;
	}

	/**
	 * This method initializes lblDateField
	 * 
	 * @return javax.swing.JLabel
	 */
	protected JLabel getLblDateField() {
		if (lblDateField == null) {
			lblDateField = new JLabel();
			lblDateField.setText("dateField");
			lblDateField.setBounds(10, 105, 163, 16);
		}
		return lblDateField;
	}

	/**
	 * This method initializes numericFieldDecimal2
	 * 
	 * @return br.com.zenmeren.gui.swing.componentes.NumericField
	 */
	protected NumericField getNumericFieldDecimal2() {
		if (numericFieldDecimal2 == null) {
			numericFieldDecimal2 = new NumericField();
			// The bounds width matches the first field, but this one uses two decimal places,
			// which its label reports as decimal=2.
			numericFieldDecimal2.setDecimal(2);
			numericFieldDecimal2.setBounds(209, 64, 163, 20);
		}
		return numericFieldDecimal2;
	}

	/**
	 * This method initializes lblNumericFieldDecimal2
	 * 
	 * @return javax.swing.JLabel
	 */
	protected JLabel getLblNumericFieldDecimal2() {
		if (lblNumericFieldDecimal2 == null) {
			lblNumericFieldDecimal2 = new JLabel();
			lblNumericFieldDecimal2.setText("numericField (decimal=2)");
			lblNumericFieldDecimal2.setBounds(10, 66, 163, 16);
		}
		return lblNumericFieldDecimal2;
	}

	/**
	 * This method initializes lblCalendarioPane
	 * 
	 * @return javax.swing.JLabel
	 */
	protected JLabel getLblCalendarioPane() {
		if (lblCalendarioPane == null) {
			lblCalendarioPane = new JLabel();
			lblCalendarioPane.setText("calendarioPane");
			lblCalendarioPane.setBounds(10, 135, 163, 16);
		}
		return lblCalendarioPane;
	}

}
