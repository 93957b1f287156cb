/*
 * Marks a strategy whose results depend only on the id it derives from a document.
 */
package br.com.zenmeren.me.compartilhamento.strategy;

import br.com.zenmeren.dfeholder.DocumentoFiscal;

public interface CacheableEntregaAssemblyStrategy extends EntregaAssemblyStrategy {

	String getUniqueCriteriaId(DocumentoFiscal dfe);

}
