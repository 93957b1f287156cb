/*
 * Holds one emitter entry of the calculation-engine payload: a CNPJ and its regime, both plain
 * strings with no format checks.
 */
package br.com.zenmeren.dto.motorcalculo;

public class CnpjEmissoresDto {

	private String cnpj;

	private String regimeTributario;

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
