package br.com.zenmeren.nfe;

import br.com.zenmeren.util.KeyedConfig;

/**
 * Chaves da configuracao do proxy HTTP (o host e o usuario ficam nas chaves do {@link MEConfig}).
 */
public final class ProxyConfig
{
	private ProxyConfig()
	{
	}

	/**
	 * Defaults are text, as in ME_KEYS; a KeyedConfigAmbiente converts them with its typed
	 * getters.
	 */
	public enum ProxyKeys implements KeyedConfig.ConfigKey
	{
		USAR_PROXY("false"),
		PROXY_REQUER_AUTENTICACAO("false"),
		PROXY_PASSWORD(""),
		PROXY_PORT("0"),
		PROXY_NTLM("false"),
		PROXY_FORCAR_HEADER("false");

		private final String valorDefault;

		private ProxyKeys(String valorDefault)
		{
			this.valorDefault = valorDefault;
		}

		@Override
		public String getValorDefault()
		{
			return valorDefault;
		}
	}
}
