/*
 * Builds a new HTTP enqueuer connection config on every call from the default MTPConfig instance.
 * Authentication is always switched on. Realm, user, password, URL, timeouts and the list of
 * queues allowed to raise an exception on a non-OK answer are always copied.
 */
package br.com.zenmeren.me.util;

import br.com.zenmeren.util.fila.http.EnfileiradorConnectionConfig;
import br.com.zenmeren.util.fila.http.FilaHttpConnectionConfigProvider;

public class MtpFilaHttpConnectionConfigProvider implements FilaHttpConnectionConfigProvider
{
	@Override
	public EnfileiradorConnectionConfig getConfig()
	{
		EnfileiradorConnectionConfig config = new EnfileiradorConnectionConfig();

		MTPConfig mtp = MTPConfig.getInstancePadrao();

		config.setConexaoAutenticada(true);

		// Proxy fields are filled only when USAR_PROXY is true; otherwise they stay at the config
		// object's defaults.
		if (mtp.getBoolean(MTPConfig.MTP_KEYS.USAR_PROXY))
		{
			config.setUsarProxy(true);
			config.setProxyNtlm(mtp.getBoolean(MTPConfig.MTP_KEYS.PROXY_NTLM));
			config.setForcarHeader(mtp.getBoolean(MTPConfig.MTP_KEYS.PROXY_FORCAR_HEADER));
			config.setProxyHost(mtp.getString(MTPConfig.MTP_KEYS.PROXY_HOST));
			config.setProxyPort(mtp.getInt(MTPConfig.MTP_KEYS.PROXY_PORT));

			// Proxy credentials are copied only for a proxy that requires authentication, and only
			// inside the proxy branch.
			if (mtp.getBoolean(MTPConfig.MTP_KEYS.PROXY_REQUER_AUTENTICACAO))
			{
				config.setProxyAutenticado(true);

				config.setProxyUser(mtp.getString(MTPConfig.MTP_KEYS.PROXY_USERNAME));
				config.setProxyPass(mtp.getString(MTPConfig.MTP_KEYS.PROXY_PASSWORD));
			}
		}

		config.setRealm(mtp.getString(MTPConfig.MTP_KEYS.HTTP_REALM));

		config.setUsuario(mtp.getString(MTPConfig.MTP_KEYS.HTTP_USUARIO));
		config.setSenha(mtp.getString(MTPConfig.MTP_KEYS.HTTP_SENHA));

		// The key names mark these timeouts as milliseconds.
		config.setTimeout(mtp.getLong(MTPConfig.MTP_KEYS.HTTP_TIMEOUT_MS));
		config.setUrl(mtp.getUrlMom());

		config.setFilasPermitemExceptionQuandoDiferenteOk(mtp.getString(MTPConfig.MTP_KEYS.ENFILEIRADOR_HTTP_FILAS_PERMITEM_EXCEPTION_QUANDO_DIFERENTE_OK));
		config.setConnectTimeout(mtp.getLong(MTPConfig.MTP_KEYS.HTTP_CONNECTION_TIMEOUT_MS));
		config.setConnectionRequestTimeout(mtp.getLong(MTPConfig.MTP_KEYS.HTTP_CONNECTION_REQUEST_TIMEOUT_MS));
		config.setForcarTimeout(mtp.getBoolean(MTPConfig.MTP_KEYS.HTTP_FORCAR_TIMEOUT));

		return config;
	}
}
