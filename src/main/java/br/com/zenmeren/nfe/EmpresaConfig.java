/*
 * Per-issuer configuration view. getInstance asks ConfigFactoryDelegate for the configuration of a
 * CNPJ and wraps it. Every read is then forwarded unchanged to that wrapped object, so all
 * behaviour comes from the installed factory. The hierarchical flag is passed straight to that
 * factory; the fallback factory ignores both the issuer and the flag and returns the general
 * MEConfig. The nested enum only declares three issuer keys and their defaults.
 */
package br.com.zenmeren.nfe;

import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.util.KeyedConfig;
import br.com.zenmeren.util.UCpfCnpj;

import java.util.List;

/**
 * Configuracao de um emitente (CNPJ): a que o {@link ConfigFactoryDelegate} fornece para ele; na
 * hierarquica, o que o emitente nao define vem da configuracao geral.
 */
public class EmpresaConfig implements KeyedConfigAmbiente
{
	/**
	 * Chaves proprias da configuracao do emitente, com o valor padrao de cada uma.
	 */
	public enum EMPRESA_KEYS implements KeyedConfig.ConfigKey
	{
		/**
		 * Defaults are text. When the wrapped object is an MEConfig, an absent key yields these
		 * values from getString, e.g. "false" for the two boolean keys and an empty string for the
		 * e-mail key.
		 */
		CONSIDERAR_EMAIL_PRINCIPAL_CADASTRO_DESTINATARIO("false"),
		CONSIDERAR_TRANSPORTADOR_AO_ENVIAR_EMAIL("false"),
		EMAIL_DESTINATARIO_NOTAS_EMITIDAS("");

		private final String valorDefault;

		private EMPRESA_KEYS(String valorDefault)
		{
			this.valorDefault = valorDefault;
		}

		@Override
		public String getValorDefault()
		{
			return valorDefault;
		}
	}

	/**
	 * Set once at construction; every getter delegates to it.
	 */
	private final KeyedConfigAmbiente config;

	protected EmpresaConfig(KeyedConfigAmbiente config)
	{
		this.config = config;
	}

	public static EmpresaConfig getInstance(UCpfCnpj cnpj, boolean hierarquica)
	{
		return new EmpresaConfig(ConfigFactoryDelegate.getInstance(cnpj, hierarquica));
	}

	public static EmpresaConfig getInstance(String cnpj, boolean hierarquica)
	{
		// The String overload wraps the text in UCpfCnpj before the lookup.
		return getInstance(new UCpfCnpj(cnpj), hierarquica);
	}

	/**
	 * O ambiente de emissao configurado para o emitente.
	 */
	public static TIPO_AMBIENTE getAmbiente(UCpfCnpj cnpj)
	{
		// Always asks with the hierarchical flag set. Under the fallback factory this returns the
		// general environment from MEConfig.
		return getInstance(cnpj, true).getAmbiente();
	}

	@Override
	public String getString(ConfigKey chave)
	{
		return config.getString(chave);
	}

	@Override
	public int getInt(ConfigKey chave)
	{
		return config.getInt(chave);
	}

	@Override
	public boolean getBoolean(ConfigKey chave)
	{
		return config.getBoolean(chave);
	}

	@Override
	public String getString(ConfigKey chave, String padrao)
	{
		return config.getString(chave, padrao);
	}

	@Override
	public String getString(String chave)
	{
		return config.getString(chave);
	}

	@Override
	public int getInt(ConfigKey chave, int padrao)
	{
		return config.getInt(chave, padrao);
	}

	@Override
	public long getLong(ConfigKey chave)
	{
		return config.getLong(chave);
	}

	@Override
	public long getLong(ConfigKey chave, long padrao)
	{
		return config.getLong(chave, padrao);
	}

	@Override
	public double getDouble(ConfigKey chave)
	{
		return config.getDouble(chave);
	}

	@Override
	public boolean getBoolean(ConfigKey chave, boolean padrao)
	{
		return config.getBoolean(chave, padrao);
	}

	@Override
	public boolean getBoolean(String chave, boolean padrao)
	{
		return config.getBoolean(chave, padrao);
	}

	@Override
	public List<String> getList(ConfigKey chave)
	{
		return config.getList(chave);
	}

	@Override
	public TIPO_AMBIENTE getAmbiente()
	{
		return config.getAmbiente();
	}

	@Override
	public TIPO_AMBIENTE getAmbienteConfigured()
	{
		return config.getAmbienteConfigured();
	}

	@Override
	public boolean temAlgumaConfigHabilitada(ConfigKey chave)
	{
		// Whether grouped configurations are consulted is decided by the wrapped object, not here.
		return config.temAlgumaConfigHabilitada(chave);
	}
}
