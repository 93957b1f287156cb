/*
 * Substituto da resposta do servico REST da LASA ao envio de NF-e (201 = recebida).
 */
package br.com.zenmeren.lasa;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "retEnvioNfeAbril")
public class RetEnvioNfeAbril {

	private Integer codSituacao;
	private String situacao;

	public Integer getCodSituacao() {
		return codSituacao;
	}

	public void setCodSituacao(Integer codSituacao) {
		this.codSituacao = codSituacao;
	}

	public String getSituacao() {
		return situacao;
	}

	public void setSituacao(String situacao) {
		this.situacao = situacao;
	}
}
