/*
 * Substituto da mensagem de envio de NF-e do servico REST da LASA (corpo XML do POST).
 */
package br.com.zenmeren.lasa;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "envioNfeAbril")
public class EnvioNfeAbril {

	private String nrPedido;
	private String nfeAbril;

	public String getNrPedido() {
		return nrPedido;
	}

	public void setNrPedido(String nrPedido) {
		this.nrPedido = nrPedido;
	}

	public String getNfeAbril() {
		return nfeAbril;
	}

	public void setNfeAbril(String nfeAbril) {
		this.nfeAbril = nfeAbril;
	}
}
