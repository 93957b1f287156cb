/*
 * Data source over a fixed array: getDados ignores the search text and refills its one reusable
 * list with the whole array. localizarRegistro, itemLabel and getItemAt all index into that list,
 * so they find nothing until getDados has been called.
 */
package br.com.zenmeren.gui.swing.componentes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Implementacao default para interface {@link AutoCompleteDataSource}
 */
public class DefaultAutoCompleteDataSource implements AutoCompleteDataSource<Object> {

	private List<Object> dados = new ArrayList<>();
	
	public DefaultAutoCompleteDataSource(Object[] dados) {
		this();
		data = dados;
	}	
	
	public DefaultAutoCompleteDataSource() {
	}
	
	private Object[] data = new Object[] {};
	
	@Override
	public synchronized List<Object> getDados(String nome) {
		dados.clear();//limpar a lista
		dados.addAll(Arrays.asList(data));//atualizar os dados
		return dados;//retornar a lista
	}

	@Override
	public int localizarRegistro(String nome) {
		for ( int i=0; i < dados.size(); i++ ){
			// Returns the first label that starts with the text, ignoring case; for example "ma"
			// matches "Mango".
			if(itemLabel(i).toLowerCase().startsWith(nome.toLowerCase())){
				return i;
			}
		}
		return -1;
	}

	@Override
	public String itemLabel(int item) {
		// A negative index, such as -1 from a failed search, gives an empty label.
		if( item < 0 )
			return "";
		return  getItemAt(item).toString();
	}
	
	@Override
	public Object getItemAt( int index ){
		if( index < 0 || index >= dados.size())
			return null;
		return dados.get(index);
	}

	public Object[] getData() {
		return data;
	}
	
	public void setData(Object[] data) {
		// Takes effect only at the next getDados call, which copies the array into the list.
		this.data = data;
	}
	
}
