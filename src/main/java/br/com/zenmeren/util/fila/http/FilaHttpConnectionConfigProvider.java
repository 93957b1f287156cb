package br.com.zenmeren.util.fila.http;

/**
 * Fornece a configuracao de conexao das filas HTTP; a classe e nomeada por "idMecanismo.config" no
 * fila-mecanismos.properties.
 */
public interface FilaHttpConnectionConfigProvider
{
	/**
	 * Implementations need a public no-argument constructor, because FilaHttpFactory creates them
	 * by reflection.
	 */
	EnfileiradorConnectionConfig getConfig();
}
