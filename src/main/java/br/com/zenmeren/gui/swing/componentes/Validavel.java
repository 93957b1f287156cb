package br.com.zenmeren.gui.swing.componentes;

import java.awt.Color;
import java.awt.Container;

public interface Validavel {
	/**
	 * Light red background painted by implementers on components that fail validation.
	 */
	public static final Color ERROR_COLOR = new Color(255, 220, 220);

	/**
	 * limpar strings de erro
	 */
	public void limpar();
	
	/**
	 * 1.limpar strings de erro
	 * 2.executar validação
	 * 3.recolocar strings de erro
	 * @return VERDADEIRO para sinalizar que a validação for passada com sucesso
	 */
	public boolean validar();
	
	/**
	 * retorna a mensagem de erro do componente, caso exista.
	 * <br>acaso este componente não possua erro, esta string deve ser limpa.
	 */
	public String getMensagem();

	/**
	 * nos compontes de uma caixa <b>validavel</b> deve devolver o container.
	 */
	public Container getParent();
	
	/**
	 * Toma o foco do componente.
	 */
	public void selecionar();

}
