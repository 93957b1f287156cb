/*
 * Fills in the hooks of EditavelTree for PlanoConta items. A new node gets a fresh PlanoConta, an
 * edit sets its description, and linking or unlinking updates both the child's parent and the
 * parent's child list. The root holds a fixed label string.
 */
package br.com.zenmeren.gui.swing.componentes.demos;

import br.com.zenmeren.gui.swing.componentes.EditavelTree;

public class PlanoContaTreeView extends EditavelTree {

	private static final long serialVersionUID = 4592115545333262759L;

	@Override
	protected void atualizarObjetoNodo(Object valorNode, Object novoValor) {
		// The edited value becomes the description through toString, so a null new value throws a
		// NullPointerException.
		PlanoConta planoConta = (PlanoConta) valorNode;
		planoConta.setDescricao(novoValor.toString());
	}

	@Override
	protected Object criarNovoObjetoValor() {
		return new PlanoConta();
	}

	@Override
	protected Object getObjetoRaiz() {
		return "Planos de Conta";
	}

	@Override
	protected void desvincularObjetos(Object pai, Object filho) {
		PlanoConta planoPai = (PlanoConta) pai;
		PlanoConta planoFilho = (PlanoConta) filho;
		
		planoFilho.setPai(null);
		planoPai.getFilhos().remove(planoFilho);
	}

	@Override
	protected void vincularObjetos(Object pai, Object filho) {
		PlanoConta planoPai = (PlanoConta) pai;
		PlanoConta planoFilho = (PlanoConta) filho;
		
		planoFilho.setPai(planoPai);
		planoPai.getFilhos().add(planoFilho);
	}
}
