package br.com.zenmeren.me.orderprocessor.complementadores;

import br.com.zenmeren.nfe.TNFe;

import java.math.RoundingMode;

/**
 * Preenche os campos do ICMS a partir do CST (código de situação tributária)
 * informado no {@link IComplementoProduto}.
 */
public interface IDeterminadorICMSFromCST
{
	/** Adiciona os campos do ICMS conforme o CST do complemento de produto.
	 *
	 * @param complProd Objeto com valores
	 * @param destTIpiImposto Objeto ICMS a ser preenchido.
	 * @param roundingMode Modo de arredondamento dos valores.
	 */
	void preencherICMS(IComplementoProduto complProd, TNFe.InfNFe.Det.Imposto.ICMS destTIpiImposto, RoundingMode roundingMode);
}
