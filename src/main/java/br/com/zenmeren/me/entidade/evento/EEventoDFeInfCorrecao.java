package br.com.zenmeren.me.entidade.evento;

import java.io.Serializable;

/**
 * Uma correcao (grupo infCorrecao) da carta de correcao de CT-e: o grupo e o campo alterados, o
 * novo valor e, quando o campo se repete, o numero do item.
 */
public class EEventoDFeInfCorrecao implements Serializable {

	private static final long serialVersionUID = 6064326871507216458L;

	private String grupoAlterado;
	private String campoAlterado;
	private String valorAlterado;
	/**
	 * Kept as text; when blank, EEventoDFeXmlBeansFactory leaves nroItemAlterado out of the
	 * infCorrecao group.
	 */
	private String nrItemAlterado;

	public String getGrupoAlterado() {
		return grupoAlterado;
	}

	public void setGrupoAlterado(String grupoAlterado) {
		this.grupoAlterado = grupoAlterado;
	}

	public String getCampoAlterado() {
		return campoAlterado;
	}

	public void setCampoAlterado(String campoAlterado) {
		this.campoAlterado = campoAlterado;
	}

	public String getValorAlterado() {
		return valorAlterado;
	}

	public void setValorAlterado(String valorAlterado) {
		this.valorAlterado = valorAlterado;
	}

	public String getNrItemAlterado() {
		return nrItemAlterado;
	}

	public void setNrItemAlterado(String nrItemAlterado) {
		this.nrItemAlterado = nrItemAlterado;
	}
}
