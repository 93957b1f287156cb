/*
 * JPA subclass of DFe whose rows carry the discriminator MDFE. It adds only the embedded custom
 * print content, whose two columns become part of this entity's table mapping.
 */
package br.com.zenmeren.model.entidades.mdfe;

import br.com.zenmeren.model.entidades.dfe.DFe;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Embedded;
import javax.persistence.Entity;

/**
 * MDF-e (modelo 58) do modelo novo de dados (tabela dfe).
 */
@Entity
@DiscriminatorValue("MDFE")
public class MDFe extends DFe {

	private static final long serialVersionUID = 1L;

	private ConteudoCustomizadoMDFe conteudoCustomizado;

	@Embedded
	public ConteudoCustomizadoMDFe getConteudoCustomizado() {
		return conteudoCustomizado;
	}

	public void setConteudoCustomizado(ConteudoCustomizadoMDFe conteudoCustomizado) {
		this.conteudoCustomizado = conteudoCustomizado;
	}
}
