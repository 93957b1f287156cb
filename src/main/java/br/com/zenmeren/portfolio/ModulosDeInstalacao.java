package br.com.zenmeren.portfolio;

import org.apache.commons.lang3.StringUtils;

/**
 * Modulos instalados ao lado do Motor Periferico: o nome do wrapper de servico de cada um (tambem o nome da
 * sua pasta) e a variavel de ambiente que aponta a pasta onde foi instalado.
 */
public enum ModulosDeInstalacao
{
	SYNC("oobj-sync", "OOBJ_SYNC_HOME");

	private final String nomeServicoWrapper;

	private final String variavelDeAmbiente;

	private ModulosDeInstalacao(String nomeServicoWrapper, String variavelDeAmbiente)
	{
		this.nomeServicoWrapper = nomeServicoWrapper;
		this.variavelDeAmbiente = variavelDeAmbiente;
	}

	public String getNomeServicoWrapper()
	{
		return nomeServicoWrapper;
	}

	/**
	 * Null quando a variavel nao esta definida.
	 */
	public String getValorDaVariavelDeAmbiente()
	{
		// The variable is read on each call, and an empty or whitespace-only value also gives
		// null.
		return StringUtils.trimToNull(System.getenv(variavelDeAmbiente));
	}
}
