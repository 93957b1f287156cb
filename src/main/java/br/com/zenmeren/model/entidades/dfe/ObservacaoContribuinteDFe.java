package br.com.zenmeren.model.entidades.dfe;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * Uma observacao do contribuinte (obsCont: xCampo e xTexto) de um DF-e.
 *
 * @param <D> o DF-e a que pertence
 */
@Embeddable
public class ObservacaoContribuinteDFe<D extends DFe> implements Serializable {

	private static final long serialVersionUID = 4435771851000472371L;

	/**
	 * Chave holds xCampo and valor holds xTexto. The order comes from the ordem column in DFe.
	 */
	private String chave;
	private String valor;

	@Column(name = "chave")
	public String getChave() {
		return chave;
	}

	public void setChave(String chave) {
		this.chave = chave;
	}

	@Column(name = "valor")
	public String getValor() {
		return valor;
	}

	public void setValor(String valor) {
		this.valor = valor;
	}
}
