/*
 * Mutable holder pairing a content string with a nested configuration of emitter CPF/CNPJ, series,
 * point-of-sale id and integration value; accessors do no validation or conversion, so unset
 * fields stay null.
 */
package br.com.zenmeren.me.recepcao.http.integrador.dto;

public class IntegradorHttpEmissaoJsonDTO {
	
	private String conteudo;
	private ConfiguracaoIntegradorHttpDTO config;
	
	public String getConteudo() {
		return conteudo;
	}
	public void setConteudo(String conteudo) {
		this.conteudo = conteudo;
	}
	public ConfiguracaoIntegradorHttpDTO getConfig() {
		return config;
	}
	public void setConfig(ConfiguracaoIntegradorHttpDTO config) {
		this.config = config;
	}
	
	/**
	 * Static nested, so it can be built without an enclosing instance; all four values are kept as
	 * plain strings.
	 */
	public static class ConfiguracaoIntegradorHttpDTO {
		
		private String emitCpfCnpj;
		private String serie;
		private String idPDV;
		private String integracao;
		
		public String getEmitCpfCnpj() {
			return emitCpfCnpj;
		}
		public void setEmitCpfCnpj(String emitCpfCnpj) {
			this.emitCpfCnpj = emitCpfCnpj;
		}
		public String getSerie() {
			return serie;
		}
		public void setSerie(String serie) {
			this.serie = serie;
		}
		public String getIdPDV() {
			return idPDV;
		}
		public void setIdPDV(String idPDV) {
			this.idPDV = idPDV;
		}
		public String getIntegracao() {
			return integracao;
		}
		public void setIntegracao(String integracao) {
			this.integracao = integracao;
		}
		
	}

}
