package br.com.zenmeren.afp;

/**
 * Registro de objetos da aplicacao. {@link #get(Class)} devolve a instancia unica (criada na
 * primeira chamada), {@link #create(Class, Object...)} cria uma nova instancia a cada chamada, e
 * {@link #replace(Class, Class)} troca a classe que atende um tipo nas duas.
 */
public interface Factory {

	/**
	 * Instancia unica do tipo: a registrada por {@link #set(Class, Object)} ou, na falta dela, a
	 * criada pelo construtor sem argumentos da classe que atende o tipo.
	 */
	<T> T get(Class<T> tipo);

	/**
	 * Nova instancia da classe que atende o tipo, pelo construtor que aceita os argumentos dados.
	 */
	<T> T create(Class<T> tipo, Object... argumentos);

	/**
	 * Registra a instancia unica do tipo.
	 */
	<T> void set(Class<T> tipo, T instancia);

	/**
	 * Passa a atender o tipo com a classe dada (um subtipo dele).
	 */
	Factory replace(Class<?> tipo, Class<?> implementacao);

}
