/*
 * Builds print queue names by joining a fixed base name with an optional suffix, one method per
 * base.
 */
package br.com.zenmeren.me.impressao;

import org.apache.commons.lang3.StringUtils;

public class ImpressaoUtil {
	
	public static String determinarFilaLote(final String fila) {
		// Null, empty or whitespace-only input yields the bare base; otherwise the trimmed suffix
		// follows an underscore, so " 01 " gives "oobj_nfe_impressao_lote_01".
		return (StringUtils.isBlank(fila)) ?
				"oobj_nfe_impressao_lote" :
				String.format("%s_%s", "oobj_nfe_impressao_lote", fila.trim());
	}
	
	public static String determinarFila(final String sufixoFila) {
		return StringUtils.isBlank(sufixoFila) ?
				"oobj_nfe_impressao" :
				String.format("%s_%s", "oobj_nfe_impressao", sufixoFila.trim());
	}
	
	public static String determinarFilaCCe(final String sufixoFila) {
		return StringUtils.isBlank(sufixoFila) ?
				"oobj_nfe_impressao_cce" :
				String.format("%s_%s", "oobj_nfe_impressao_cce", sufixoFila.trim());
	}

}
