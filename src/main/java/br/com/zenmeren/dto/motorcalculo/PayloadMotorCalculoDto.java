package br.com.zenmeren.dto.motorcalculo;

import java.util.List;

/**
 * Payload do motor de calculo (JSON): os emissores e, por operacao, as regras de impostos por NCM
 * e por item.
 */
public class PayloadMotorCalculoDto {

	/**
	 * A single issuer CNPJ, separate from the list of issuers; both are stored as given.
	 */
	private String cnpjEmissor;

	/**
	 * Unlike the lists in OperacaoDto, these lists stay null until set.
	 */
	private List<CnpjEmissoresDto> cnpjEmissores;

	private List<OperacaoDto> operacoes;

	public String getCnpjEmissor() {
		return cnpjEmissor;
	}

	public void setCnpjEmissor(String cnpjEmissor) {
		this.cnpjEmissor = cnpjEmissor;
	}

	public List<CnpjEmissoresDto> getCnpjEmissores() {
		return cnpjEmissores;
	}

	public void setCnpjEmissores(List<CnpjEmissoresDto> cnpjEmissores) {
		this.cnpjEmissores = cnpjEmissores;
	}

	public List<OperacaoDto> getOperacoes() {
		return operacoes;
	}

	public void setOperacoes(List<OperacaoDto> operacoes) {
		this.operacoes = operacoes;
	}
}
