/*
 * Table model that the pagination panel fills with one page of rows through setDados and then
 * refreshes through atualizar.
 */
package br.com.zenmeren.gui.swing.componentes;

import java.util.List;

import javax.swing.table.TableModel;

public interface ControlePaginacaoTableModel<T> extends TableModel{

	public void setDados(List<T> dados);
	
	public void atualizar();
		
}
