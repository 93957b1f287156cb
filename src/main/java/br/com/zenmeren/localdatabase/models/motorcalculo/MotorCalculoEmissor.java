/*
 * Plain holder for one issuer entry of the tax engine data: an id, the configuracaoId of the load
 * it belongs to, the CNPJ and the tax regime. All four are nullable strings, with no checks or
 * defaults.
 */
package br.com.zenmeren.localdatabase.models.motorcalculo;

public class MotorCalculoEmissor {

	private String id;

	private String configuracaoId;

	private String cnpj;

	private String regimeTributario;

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

	public String getCnpj() {
		return cnpj;
	}

	public void setCnpj(String cnpj) {
		this.cnpj = cnpj;
	}

	public String getRegimeTributario() {
		return regimeTributario;
	}

	public void setRegimeTributario(String regimeTributario) {
		this.regimeTributario = regimeTributario;
	}
}
