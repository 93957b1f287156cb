/*
 * Gson target for an HTTP emission request: integrator settings plus URL-encoded TXT content.
 */
package br.com.zenmeren.me.recepcao.http;

import br.com.zenmeren.http.integrador.dto.ConfiguracaoIntegradorHttpDTO;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.apache.log4j.Logger;

public class EmissaoHttpDTO {

  private static final String CODIFICACAO_CONTEUDO = "UTF-8";

  private static final Logger LOG = Logger.getLogger(EmissaoHttpDTO.class);

  private ConfiguracaoIntegradorHttpDTO config;

  private String conteudo;

  public EmissaoHttpDTO() {}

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
   * Decodes on every call: "%XX" sequences are read as UTF-8 bytes and '+' becomes a space. UTF-8
   * is a charset every Java runtime supports, so the empty-string fallback is not expected in
   * practice.
   */
  public String getConteudoDecodificado() {
    try {
      return URLDecoder.decode(conteudo, CODIFICACAO_CONTEUDO);
    } catch (UnsupportedEncodingException e) {
      LOG.error("Falha ao converter o conteudo para " + CODIFICACAO_CONTEUDO, e);
      return "";
    }
  }

  public void setConteudo(String conteudo) {
    this.conteudo = conteudo;
  }

}
