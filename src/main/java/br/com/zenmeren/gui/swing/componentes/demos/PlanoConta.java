/*
 * A tree node for the editable-tree demo, linking each plan to its parent and its children list.
 */
package br.com.zenmeren.gui.swing.componentes.demos;

import java.util.ArrayList;
import java.util.List;

/**
 * Plano de conta da demonstracao da arvore editavel: descricao, pai e filhos.
 */
public class PlanoConta {

	private String descricao = "Novo plano de conta";
	private PlanoConta pai;
	/**
	 * setPai does not add this node to the parent's filhos list, so both sides must be kept in
	 * step separately.
	 */
	private List<PlanoConta> filhos = new ArrayList<PlanoConta>();

	public PlanoConta getPai() {
		return pai;
	}

	public void setPai(PlanoConta pai) {
		this.pai = pai;
	}

	public List<PlanoConta> getFilhos() {
		return filhos;
	}

	public void setDescricao(String descricao) {
		this.descricao = descricao;
	}

	@Override
	public String toString() {
		// The tree shows whatever toString returns, so a new node displays the default description
		// until setDescricao runs.
		return descricao;
	}
}
