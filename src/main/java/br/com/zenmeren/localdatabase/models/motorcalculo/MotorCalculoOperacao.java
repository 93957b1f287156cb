/*
 * Plain holder of three nullable strings: an id, the configuracaoId of the load it belongs to, and
 * the operation text. There are no checks or defaults.
 */
package br.com.zenmeren.localdatabase.models.motorcalculo;

public class MotorCalculoOperacao {

	private String id;

	private String configuracaoId;

	private String operacao;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getConfiguracaoId() {
		return configuracaoId;
	}

	public void setConfiguracaoId(String configuracaoId) {
		this.configuracaoId = configuracaoId;
	}

	public String getOperacao() {
		return operacao;
	}

	public void setOperacao(String operacao) {
		this.operacao = operacao;
	}
}
