/*
 * Opens a frame holding a desktop pane with one internal frame, to show DateField, CalendarioPane
 * and NumericField working inside an internal frame and, through a button, inside a modal dialog.
 * Controls in the internal frame are placed by explicit bounds because its content pane has no
 * layout manager.
 */
package br.com.zenmeren.gui.swing.componentes.demos;

import br.com.zenmeren.gui.swing.componentes.NumericField;
import br.com.zenmeren.gui.swing.componentes.calendario.CalendarioPane;
import br.com.zenmeren.gui.swing.componentes.calendario.DateField;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDesktopPane;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JPanel;

public class ComponentesInternalFrameDemo extends JFrame {

	private static final long serialVersionUID = 8992879322459002415L;

	public static void main(String[] args) {
		JFrame j = new ComponentesInternalFrameDemo();

		j.setDefaultCloseOperation(EXIT_ON_CLOSE);
		j.setSize(new Dimension(800, 600));
		j.setVisible(true);
	}

	public ComponentesInternalFrameDemo() {
		JDesktopPane desktopPane = new JDesktopPane();

		getContentPane().add(desktopPane, java.awt.BorderLayout.CENTER);

		final JInternalFrame internalFrame = new JInternalFrame();
		internalFrame.setMaximizable(true);
		internalFrame.setIconifiable(true);
		internalFrame.getContentPane().setLayout(null);
		internalFrame.setTitle("teste");
		// Internal frames start hidden, so without this call it would not appear in the desktop
		// pane.
		internalFrame.setVisible(true);
		internalFrame.setBounds(109, 49, 293, 181);
		desktopPane.add(internalFrame);

		DateField dateField = new DateField();
		dateField.setText("New DateField");
		dateField.setBounds(10, 10, 100, 20);
		internalFrame.getContentPane().add(dateField);

		CalendarioPane calendarioPane = new CalendarioPane();
		calendarioPane.setBounds(116, 10, 163, 135);
		internalFrame.getContentPane().add(calendarioPane);

		NumericField numericField = new NumericField();
		numericField.setBounds(10, 42, 100, 20);
		internalFrame.getContentPane().add(numericField);

		JButton jdialogButton = new JButton();
		jdialogButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The owner is found by walking from the desktop pane to its root pane's parent;
				// the cast holds because that parent is this JFrame.
				JDialog dialogo = new JDialog(
						(JFrame) (internalFrame.getDesktopPane()
								.getRootPane().getParent()));

				DateField dtf = new DateField();
				dtf.setPreferredSize(new Dimension(100, 20));
				dialogo.getContentPane().add(dtf);
				
				// pack sizes the dialog around the field's preferred size of 100 by 20.
				dialogo.pack();
				dialogo.setLocationRelativeTo(internalFrame.getDesktopPane()
								.getRootPane().getParent());
				// Modality is set before setVisible, so that call blocks the listener until the
				// dialog is closed.
				dialogo.setModal(true);
				dialogo.setVisible(true);

			}
		});
		jdialogButton.setText("JDialog");
		jdialogButton.setBounds(10, 79, 100, 26);
		internalFrame.getContentPane().add(jdialogButton);

		// The panel added at the top holds no components; its flow layout is set to left alignment
		// with 2-pixel gaps.
		JPanel panel = new JPanel();
		FlowLayout flowLayout = new FlowLayout();
		flowLayout.setAlignment(FlowLayout.LEFT);
		flowLayout.setVgap(2);
		flowLayout.setHgap(2);
		panel.setLayout(flowLayout);
		getContentPane().add(panel, java.awt.BorderLayout.NORTH);
	}

}
