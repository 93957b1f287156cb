package br.com.zenmeren.localdatabase.models.motorcalculo;

import java.util.Date;

/**
 * Uma carga completa dos dados do motor de calculo; a mais recente e a que vale.
 */
public class MotorCalculoConfiguracao {

	private String id;

	/**
	 * Picks the current load: the configuration with the latest dataCriacao is the one that
	 * counts.
	 */
	private Date dataCriacao;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Date getDataCriacao() {
		return dataCriacao;
	}

	public void setDataCriacao(Date dataCriacao) {
		this.dataCriacao = dataCriacao;
	}
}
