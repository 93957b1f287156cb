/*
 * Panel with back and forward buttons that slices a list into fixed-size pages and pushes the
 * current page into a ControlePaginacaoTableModel. Each change of data, page size or page number
 * goes through atualizarPagina, which clamps the 1-based page number, takes the subList for it and
 * refreshes the model and the page field. Nothing is shown or clamped until a table model is set,
 * and setTableModel does not refresh by itself, so it should be called before setDados.
 */
package br.com.zenmeren.gui.swing.componentes;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Paineil padrão para controlar a paginação
 */
public class ControlePaginacao<T> extends JPanel {
	private static final long serialVersionUID = 1L;
	private NumericField txtPag;
	private List<T> dados = null;
	private Integer numRegistrosPagina = 10;
	private Integer pagina = 1;
	private List<T> dadosPagina = null;
	private ControlePaginacaoTableModel<T> tableModel;
	private JLabel lblDe;
	
	public ControlePaginacao() {		
		JButton btnVoltar = new JButton("<");
		btnVoltar.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				btnVoltarActionPerformed(e);
			}
		});
		add(btnVoltar);
		
		JLabel lblPagina = new JLabel("P\u00e1gina");
		add(lblPagina);
		
		txtPag = new NumericField();
		txtPag.setEditable(false);
		txtPag.setHorizontalAlignment(SwingConstants.RIGHT);
		txtPag.setText("1");
		add(txtPag);
		txtPag.setColumns(3);
		
		lblDe = new JLabel("de 1");
		add(lblDe);
		
		JButton btnAvancar = new JButton(">");
		btnAvancar.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				btnAvancarActionPerformed(e);
			}
		});
		add(btnAvancar);
		
	}
	
	protected void btnVoltarActionPerformed(ActionEvent e) {
		// Going below page 1 is corrected back to 1 by atualizarPagina.
		pagina--;
		atualizarPagina();
	}

	
	protected void btnAvancarActionPerformed(ActionEvent e) {
		pagina++;
		atualizarPagina();
	}

	
	private void atualizarPagina() {
		if( tableModel == null )
			return;
		
		if ( pagina <= 0 )
			pagina = 1;
		
		if ( dados != null ){
			//Numero de paginas deve se tornar 1 pois começa em zero
			int numPaginas = ((dados.size() - 1) / numRegistrosPagina) + 1;	
			if ( pagina > numPaginas )
				pagina = numPaginas;
			if ( pagina == 0 )
				pagina = 1;
			// Example: page 3 of 25 rows gives inicio 20 and fim 30, cut to 25, so the page holds
			// rows 20 to 24.
			int inicio = (pagina - 1) * numRegistrosPagina;
			int fim = pagina * numRegistrosPagina;
			if( dados.size() > 0 )
				dadosPagina = dados.subList(inicio, (fim < dados.size() ? fim : dados.size() ));
			else
				dadosPagina = dados;
			
		}else{
			pagina =1;
			dadosPagina = null;
		}

		tableModel.setDados(dadosPagina);
		tableModel.atualizar();
		txtPag.setValorNumerico(pagina);
	}
	
	public void setDados(List<T> dados) {
		this.dados = dados;
		pagina = 1;
		// Label shows the same count as atualizarPagina: size minus one divided by the page size, plus one.
		atualizarPagina();
		if( this.dados != null ){
			int numPag = ((this.dados.size() - 1) / numRegistrosPagina );
			lblDe.setText("de "+String.valueOf(numPag+1));
		}else
			lblDe.setText("1");		
	}

	public List<T> getDados() {
		return dados;
	}

	public void setNumRegistrosPagina(Integer numRegistrosPagina) {
		// Zero or negative sizes become 1, keeping the page-count division defined.
		if ( numRegistrosPagina <= 0 )
			numRegistrosPagina = 1;
		this.numRegistrosPagina = numRegistrosPagina;
		pagina = 1;
		atualizarPagina();
	}

	public Integer getNumRegistrosPagina() {
		return numRegistrosPagina;
	}

	public void setPagina(Integer pagina) {
		this.pagina = pagina;
		atualizarPagina();
	}

	public Integer getPagina() {
		return pagina;
	}
	
	public List<T> getDadosPagina() {
		return dadosPagina;
	}

	public void setTableModel(ControlePaginacaoTableModel<T> tableModel) {
		this.tableModel = tableModel;
	}

	public ControlePaginacaoTableModel<T> getTableModel() {
		return tableModel;
	}
	
}
