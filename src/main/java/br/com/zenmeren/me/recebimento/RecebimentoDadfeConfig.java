package br.com.zenmeren.me.recebimento;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.me.impressao.PerifericoConfigImpressao;

import java.io.File;

/**
 * Classe responsavel por controlar as informacoes de DAdFe do recebimento.
 */
final class RecebimentoDadfeConfig {

	/**
	 * All defaults are resolved once when the class loads; later changes to the print
	 * configuration are not seen here.
	 */
	private static final File LOGO_PADRAO = PerifericoConfigImpressao.getInstance().getLogoPadrao();
	/**
	 * The boolean chooses the main layout (true) or the sub-layout (false), matching the getters
	 * below.
	 */
	private static final File DANFE_PADRAO = PerifericoConfigImpressao.getInstance().getDameFromModelo(null, MODELO_ME.NFE, true);
	private static final File SUBDANFE_PADRAO = PerifericoConfigImpressao.getInstance().getDameFromModelo(null, MODELO_ME.NFE, false);
	private static final File DACTE_PADRAO = PerifericoConfigImpressao.getInstance().getDameFromModelo(null, MODELO_ME.CTE, true);
	private static final File SUBDACTE_PADRAO = PerifericoConfigImpressao.getInstance().getDameFromModelo(null, MODELO_ME.CTE, false);
	private static final File DANFSE_PADRAO = PerifericoConfigImpressao.getInstance().getDameFromModelo(null, MODELO_ME.NFSE, true);
	private static final File DADD_PADRAO = PerifericoConfigImpressao.getInstance().getDameFromModelo(null, MODELO_ME.DOCUMENTO_DIVERSO, true);

	private RecebimentoDadfeConfig() {
		// Nao instanciar
	}
	/**
	 * Retorna o logo a ser impresso no DAdFe
	 * @return {@link File} do logo.
	 */
	static File getLogoPadrao() {
		return LOGO_PADRAO;
	}

	/**
	 * Retorna qual a configuracao do DAdFe principal
	 * @return {@link File} da configuracao do DAdFe.
	 */
	static File getDamePadrao(MODELO_ME modelo) {
		// Any model outside these four yields null, and a null model throws NullPointerException
		// at the switch.
		switch (modelo) {
		case NFE: return DANFE_PADRAO;
		case CTE: return DACTE_PADRAO;
		case NFSE: return DANFSE_PADRAO;
		case DOCUMENTO_DIVERSO: return DADD_PADRAO;
		default: return null;
		}
	}

	/**
	 * Retorna a configuracao do subDAdFe, ou null se nao houver.
	 * @return {@link File} da configuracao do DAdFe que sera impresso como
	 * subDAdFe.
	 */
	static File getSubdamePadrao(MODELO_ME modelo) {
		// Only NF-e and CT-e have a sub-layout; every other model gets null.
		switch (modelo) {
		case NFE: return SUBDANFE_PADRAO;
		case CTE: return SUBDACTE_PADRAO;
		default: return null;
		}
	}

}
