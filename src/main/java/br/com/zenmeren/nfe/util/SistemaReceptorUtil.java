package br.com.zenmeren.nfe.util;

import java.util.Arrays;
import java.util.List;

import br.com.zenmeren.util.UF;

/**
 * Sistema que autoriza a NF-e de cada UF: a SEFAZ da propria UF ou uma SEFAZ virtual (SVAN, SVRS).
 */
public final class SistemaReceptorUtil {

	/** UFs com autorizador proprio. */
	private static final List<UF> PROPRIOS = Arrays.asList(UF.AMAZONAS, UF.BAHIA, UF.CEARA, UF.GOIAS, UF.MINAS_GERAIS,
			UF.MATO_GROSSO_DO_SUL, UF.MATO_GROSSO, UF.PERNAMBUCO, UF.PARANA, UF.RIO_GRANDE_DO_SUL, UF.SAO_PAULO);
	/** UFs atendidas pela SEFAZ Virtual do Ambiente Nacional. */
	private static final List<UF> SVAN = Arrays.asList(UF.MARANHAO);

	private SistemaReceptorUtil() {
	}

	/** Sigla do autorizador da UF: a da propria UF, "SVAN" ou "SVRS". */
	public static String getSiglaSistemaReceptor(UF uf) {
		// Arrays.asList holds no null, so a null UF never reaches getSigla. It falls through to
		// "SVRS" like any unlisted UF.
		if (PROPRIOS.contains(uf)) {
			return uf.getSigla();
		}
		return SVAN.contains(uf) ? "SVAN" : "SVRS";
	}
}
