package br.com.zenmeren.gui.swing.componentes;

import java.util.List;

/**
 * Interface com {@link AutoCompleteDocument}
 * o documento fica pesquisando os dados conforme o usuario digita
 * Implemente essa classe para criar a funcionalidade de pesquisa
 * de registros em banco de dados 
 *
 */
public interface AutoCompleteDataSource<T> {
	/**
	 * Cria uma lista de itens a serem exibidos no componente
	 * @param nome texto a ser pesquisado nos dados
	 * @return lista de itens a ser exibida no componente
	 */
	public List<T> getDados(String nome);
	/**
	 * Localiza um registro correspondente ao nome informado
	 * @param nome texto a ser pesquisado nos dados
	 * @return indice do item encontrado, -1 caso não encontrado
	 */
	public int localizarRegistro(String nome);
	/**
	 * Retorna o texto de um item
	 * @param item item a ser formatado
	 * @return texto correspondente ao item
	 */
	public String itemLabel(int item);
	/**
	 * Retorna o item na determinada posicao
	 * @param index posicao do item
	 * @return item
	 */
	public T getItemAt(int index);
}
