/*
 * Month-view date picker: two spinners choose month and year, and a six-by-seven table, Sunday
 * first, shows that month's days. setValue and the spinners rebuild the table through
 * atualizarTabelaDias and then highlight a day with selecionarDia. A double click or Enter on a
 * day cell reports the date as a property change named calendarioPane-value, and Escape reports
 * calendarioPane-visible going from true to false, so a listener must act on these events.
 */
package br.com.zenmeren.gui.swing.componentes.calendario;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SpinnerDateModel;
import javax.swing.SpinnerListModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.DefaultTableModel;

public class CalendarioPane extends JPanel implements ChangeListener, MouseListener, KeyListener{
	private static final long serialVersionUID = 5225787295206252778L;
	
	/**
	 * Initial grid only; atualizarTabelaDias replaces both it and the table model for every month
	 * shown.
	 */
	private Integer[][] dias = new Integer[6][7];
	private String[] meses = {"Janeiro","Fevereiro","Março","Abril",
			"Maio","Junho","Julho","Agosto","Setembro","Outubro","Novembro","Dezembro"}; 
	DefaultTableModel tblDatas = new DefaultTableModel(dias, "D,S,T,Q,Q,S,S".split(","));

	private JSpinner spinnerAno;
	private JSpinner spinnerMes;
	private JTable table;

	private Date value = new Date();
	
	public CalendarioPane() {
		setPreferredSize(new Dimension(163, 135));
		setMinimumSize(new Dimension(163, 130));
		setMaximumSize(new Dimension(163, 140));
		
		setLayout(new BorderLayout());
		
		JPanel panel = new JPanel();
		FlowLayout flowLayout = new FlowLayout();
		flowLayout.setVgap(0);
		flowLayout.setHgap(0);
		panel.setLayout(flowLayout);
		add(panel, BorderLayout.NORTH);
		
		SpinnerDateModel mesModel = new SpinnerDateModel();
		mesModel.setCalendarField(Calendar.MONTH);

		spinnerMes = new JSpinner();
		spinnerMes.setPreferredSize(new Dimension(80, 20));
		SpinnerDateModel anoModel = new SpinnerDateModel();
		anoModel.setCalendarField(Calendar.YEAR);
		// The month spinner cycles the names in meses, and stateChanged and selecionar map the
		// shown name back to its index 0-11, as Calendar.MONTH uses.
		spinnerMes.setModel(new SpinnerListModel(meses));
		panel.add(spinnerMes);
		spinnerMes.addChangeListener(this);

		spinnerAno = new JSpinner();
		spinnerAno.setPreferredSize(new Dimension(80, 20));
		SpinnerNumberModel spinnerNumberModel = new SpinnerNumberModel();
		spinnerNumberModel.setStepSize(1);
		// The year spinner's model rejects years outside 1900-2100.
		spinnerNumberModel.setMinimum(1900);
		spinnerNumberModel.setMaximum(2100);
		spinnerAno.setModel(spinnerNumberModel);
		panel.add(spinnerAno);
		spinnerAno.addChangeListener(this);
		
		JScrollPane scrollPane = new JScrollPane();
		scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
		scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		add(scrollPane);
		
		table = new JTable();
		table.setCellSelectionEnabled(true);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.addMouseListener(this);
		table.addKeyListener(this);
		
		scrollPane.setViewportView(table);
		
		atualizarTela();
	}

	private void atualizarTela() {
		Calendar calendar = new GregorianCalendar();
		calendar.setTime(value);
		// Setting the spinners may fire stateChanged, which draws their month from day 1; the
		// rebuild below then draws the month of value and selects its day.
		spinnerAno.setValue(calendar.get(Calendar.YEAR));
		spinnerMes.setValue(meses[calendar.get(Calendar.MONTH)]);
		Integer dia = calendar.get(Calendar.DATE);
		// Moved to day 1 because atualizarTabelaDias reads the weekday of the first to place it.
		calendar.set(Calendar.DATE, 1);
		atualizarTabelaDias(calendar);
		selecionarDia(dia);
	}
	
	private void selecionarDia(Integer dia) {
		// Scans the grid row by row and selects the first cell holding dia; blank cells hold null,
		// and if no cell matches nothing is selected.
		for (int i = 0; i < 6; i++) {
			for (int j = 0; j < 7; j++) {
				if ( dia == table.getModel().getValueAt(i, j) ) {
					table.addColumnSelectionInterval(j, j);
					table.addRowSelectionInterval(i, i);
					return;
				}				
			}
		}
	}
	
	private void atualizarTabelaDias(Calendar calendar) {
		final int[] diaAtual = {1};
		// Column of day 1, with Sunday as 0: DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday.
		int iniDiaSemana = calendar.get(Calendar.DAY_OF_WEEK) - 1;
		int numDiasMes = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		
		dias = new Integer[6][7];
		
		// Fills from that column onward, wrapping to column 0 on each later row; cells after the
		// last day stay null. A 31-day month starting on Wednesday puts 1-4 in row 0, columns 3-6,
		// and ends with 26-31 in row 4, while one starting on Saturday ends in row 5 with 30 and
		// 31.
		for ( int i = 0; i < 6; i++ ) {
			for ( int j = iniDiaSemana; j < 7; j++ ) {
				dias[i][j] = diaAtual[0]++;
				if ( diaAtual[0] > numDiasMes )
					break;
			}
			iniDiaSemana = 0;
			if ( diaAtual[0] > numDiasMes )
				break;
		}
		
		// A fresh read-only model per month, so a click only selects a cell.
		tblDatas = new DefaultTableModel(dias, "D,S,T,Q,Q,S,S".split(",")) {
			@Override
			public boolean isCellEditable(int linha, int coluna) {
				return false;
			};
		};
		table.setModel(tblDatas);
	}
	
	@Override
	public void stateChanged(ChangeEvent evento) {
		Integer dia = 1;
		// Rebuilds for day 1 of the chosen month and year and selects that day.
		int mes = Arrays.asList(meses).indexOf( spinnerMes.getValue() );
		int ano = (Integer)spinnerAno.getValue() ;
		Calendar calendar = new GregorianCalendar(ano, mes, dia);
		atualizarTabelaDias(calendar);		
		selecionarDia(dia);
	}
	
	private void selecionar() {
		// Does nothing without a selected cell or when the selected cell is blank.
		if ( table.getSelectedRow() >= 0 && table.getSelectedColumn() >= 0 ) {
			Integer dia = (Integer) table.getModel().getValueAt(table.getSelectedRow(), table.getSelectedColumn());
			if ( dia != null ) {
				int mes = Arrays.asList(meses).indexOf( spinnerMes.getValue() );
				int ano = (Integer)spinnerAno.getValue() ;
				Calendar calendar = new GregorianCalendar(ano, mes, dia);
				final Date oldValue = value;
				final Date newValue = calendar.getTime();
				// Component.firePropertyChange sends no event when old and new dates are equal and
				// non-null, so picking the date already held reports nothing.
				firePropertyChange("calendarioPane-value", oldValue, newValue);
			}
		}
	}
	
	protected void focoTabela() {
		table.requestFocus();
	}
	
	@Override
	public void mouseClicked(MouseEvent evento) {
		// Only double clicks pick a date; a single click just moves the selection.
		if ( evento.getClickCount() >= 2 ) {
			selecionar();
		}
	}
	
	@Override
	public void mouseEntered(MouseEvent evento) {
	}

	@Override
	public void mouseExited(MouseEvent evento) {
	}

	@Override
	public void mousePressed(MouseEvent evento) {
	}

	@Override
	public void mouseReleased(MouseEvent evento) {
	}
	
	@Override
	public void keyPressed(KeyEvent evento) {
		if ( evento.getKeyCode() == KeyEvent.VK_ENTER ) {
			selecionar();
		} else if ( evento.getKeyCode() == KeyEvent.VK_ESCAPE ) {
			// Listeners treat this true-to-false change as a request to hide the pane.
			firePropertyChange("calendarioPane-visible", true, false);
		}
	}

	@Override
	public void keyReleased(KeyEvent evento) {
	}

	@Override
	public void keyTyped(KeyEvent evento) {
	}

	public Date getValue() {
		return value;
	}

	public void setValue(Date value) {
		// Null shows today's date instead.
		this.value = ( value == null ? new Date() : value); 
		atualizarTela();
	}

}
