package br.com.zenmeren.me.compartilhamento.strategy;

import br.com.zenmeren.dfeholder.DocumentoFiscal;
import br.com.zenmeren.me.compartilhamento.EntregadorDFe;

import java.util.List;

/**
 * Define maneiras de como recuperar o entregador
 */
public interface EntregaAssemblyStrategy {

	/**
	 * Builds the list of deliverers that apply to the given document.
	 */
	List<EntregadorDFe> montarEntregadores(DocumentoFiscal dfe);

}
