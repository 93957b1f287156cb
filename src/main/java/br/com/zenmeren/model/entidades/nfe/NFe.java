/*
 * NF-e entity under AbstractNFe, selected by the discriminator NFE. Besides the inherited fiscal
 * message, it adds only the embedded custom print content.
 */
package br.com.zenmeren.model.entidades.nfe;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Embedded;
import javax.persistence.Entity;

/**
 * NF-e (modelo 55) do modelo novo de dados (tabela dfe).
 */
@Entity
@DiscriminatorValue("NFE")
public class NFe extends AbstractNFe {

	private static final long serialVersionUID = 1L;

	private ConteudoCustomizadoNFe conteudoCustomizado;

	@Embedded
	public ConteudoCustomizadoNFe getConteudoCustomizado() {
		return conteudoCustomizado;
	}

	public void setConteudoCustomizado(ConteudoCustomizadoNFe conteudoCustomizado) {
		this.conteudoCustomizado = conteudoCustomizado;
	}
}
