/*
 * Keys of sistema.properties; getProperty returns the literal key that SistemaProperties passes to
 * Config.
 */
package br.com.zenmeren.util.config.sistemaproperties;

/**
 * Propriedades do sistema.properties.
 */
public enum SistemaPropertiesParams
{
	DIRETORIO_INSTALACAO_PADRAO("diretorio.instalacao.padrao");

	private final String property;

	private SistemaPropertiesParams(String property)
	{
		this.property = property;
	}

	public String getProperty()
	{
		return property;
	}
}
