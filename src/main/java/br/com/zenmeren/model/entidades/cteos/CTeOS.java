package br.com.zenmeren.model.entidades.cteos;

import br.com.zenmeren.model.entidades.dfe.DFe;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

/**
 * CT-e OS (modelo 67) do modelo novo de dados (tabela dfe).
 */
@Entity
@DiscriminatorValue("CTEOS")
public class CTeOS extends DFe {

	/**
	 * This subclass adds no columns. Its rows differ from other DF-e rows only by tipo_dfe =
	 * CTEOS.
	 */
	private static final long serialVersionUID = 1L;
}
