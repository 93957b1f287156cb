package br.com.zenmeren.util.ca;

/**
 * Dados do titular de um certificado ICP-Brasil.
 */
public class EDadosCertificado {

	private String nome;
	/**
	 * Holds 14 digits, or null when none were found in the certificate.
	 */
	private String cnpj;

	public String getNome() {
		return nome;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}

	public String getCnpj() {
		return cnpj;
	}

	public void setCnpj(String cnpj) {
		this.cnpj = cnpj;
	}
}
