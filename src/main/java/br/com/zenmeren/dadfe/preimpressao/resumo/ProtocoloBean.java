/*
 * Wraps one protocol string in a bean so the summary can hold its protocols as a list of objects
 * with a protocolo property.
 */
package br.com.zenmeren.dadfe.preimpressao.resumo;

import java.io.Serializable;

/**
 * Protocolo de coleta listado no resumo.
 */
public class ProtocoloBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private String protocolo;

	/**
	 * The no-argument constructor lets bean tools create the object and fill it by setter; the
	 * other sets the value at once.
	 */
	public ProtocoloBean() {
	}

	public ProtocoloBean(String protocolo) {
		this.protocolo = protocolo;
	}

	public String getProtocolo() {
		return protocolo;
	}

	public void setProtocolo(String protocolo) {
		this.protocolo = protocolo;
	}
}
