/*
 * Holds a JSON emission request as Gson fills it: the integrator configuration and the URL-encoded
 * content that getConteudoDecodificado turns back into plain text.
 */
package br.com.zenmeren.me.recepcao.micros;

import br.com.zenmeren.http.integrador.dto.ConfiguracaoIntegradorHttpDTO;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.apache.log4j.Logger;

public class EmissaoMicrosJsonDTO {
	private static final String CODIFICACAO_CONTEUDO = "UTF-8";
	private static final Logger LOG = Logger.getLogger(EmissaoMicrosJsonDTO.class);
	private ConfiguracaoIntegradorHttpDTO config;
	private String conteudo;

	public ConfiguracaoIntegradorHttpDTO getConfig() {
		return config;
	}
	public void setConfig(ConfiguracaoIntegradorHttpDTO config) {
		this.config = config;
	}
	public String getConteudo() {
		return conteudo;
	}
	/**
	 * Decodes the content as URL-encoded UTF-8. For example, "a%7Cb+c" becomes "a|b c". If the
	 * charset were reported unsupported, it logs the error and returns an empty string.
	 */
	public String getConteudoDecodificado() {
		try {
			return URLDecoder.decode(conteudo, CODIFICACAO_CONTEUDO);
		} catch (UnsupportedEncodingException e) {
			LOG.error("Falha ao converter o conteudo para UTF-8", e);
			return "";
		}
	}
	public void setConteudo(String conteudo) {
		this.conteudo = conteudo;
	}
}
