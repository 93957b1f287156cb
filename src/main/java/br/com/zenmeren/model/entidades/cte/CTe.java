/*
 * Maps the CT-e rows of the shared dfe table: rows whose discriminator holds CTE load as this
 * subclass, which adds only an embedded pair of custom-content columns to what DFe provides.
 */
package br.com.zenmeren.model.entidades.cte;

import br.com.zenmeren.model.entidades.dfe.DFe;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Embedded;
import javax.persistence.Entity;

/**
 * CT-e (modelo 57) do modelo novo de dados (tabela dfe).
 */
@Entity
@DiscriminatorValue("CTE")
public class CTe extends DFe {

	private static final long serialVersionUID = 1L;

	private ConteudoCustomizadoCTe conteudoCustomizado;

	@Embedded
	public ConteudoCustomizadoCTe getConteudoCustomizado() {
		return conteudoCustomizado;
	}

	public void setConteudoCustomizado(ConteudoCustomizadoCTe conteudoCustomizado) {
		this.conteudoCustomizado = conteudoCustomizado;
	}
}
