/*
 * Holds one obsFisco entry, appended by preencherComum: campo from the xCampo attribute, empty
 * when absent, and texto from the xTexto child.
 */
package br.com.zenmeren.cfe.dacfe;

import java.io.Serializable;

/**
 * Observacao do fisco (obsFisco) do CF-e: campo e texto.
 */
public class ObservacaoFiscoBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private String campo;
	private String texto;

	public String getCampo() {
		return campo;
	}

	public void setCampo(String campo) {
		this.campo = campo;
	}

	public String getTexto() {
		return texto;
	}

	public void setTexto(String texto) {
		this.texto = texto;
	}
}
