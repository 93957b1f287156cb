/*
 * Picks a proc builder for a VERSAO_ME: each listed version maps to one implementation class, and
 * several versions share a class. The instance is created through the shared FactoryUtil factory,
 * and any other version throws.
 */
package br.com.zenmeren.me.util.procbuilder;

import br.com.zenmeren.afp.FactoryUtil;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.me.util.procbuilder.exceptions.ProcBuilderNotImplemented;
import br.com.zenmeren.me.util.procbuilder.impl.ProcBuilderCteV102;
import br.com.zenmeren.me.util.procbuilder.impl.ProcBuilderMdfeV100;
import br.com.zenmeren.me.util.procbuilder.impl.ProcBuilderNfeV110;
import br.com.zenmeren.me.util.procbuilder.impl.ProcBuilderNfeV400;

/** Fábrica de processadores por {@link VERSAO_ME}
 *
 */
public final class ProcBuilderFactory {
	/**
	 * The private constructor keeps the class static-only.
	 */
	private ProcBuilderFactory() {
	}

	/** Fabrica um {@link IProcBuilderUtil}
	 *
	 * @param versao a ser solicitado
	 * @return processador da versao
	 */
	public static IProcBuilderUtil getProcBuilder(final VERSAO_ME versao) {
		// Switching on a null versao throws NullPointerException before any case is reached.
		switch (versao) {
		case NFCE_3_10:
		case NFE_3_10:
		case NFCE_3_00:
		case NFE_3_00:
		case NFE_2_00:
		case NFE_1_10:
		case NFE_1_07:
			// All NF-e and NFC-e versions before 4.00 use the 1.10 builder.
			return FactoryUtil.getFactory().create(ProcBuilderNfeV110.class);
		case NFCE_4_00:
		case NFE_4_00:
			return FactoryUtil.getFactory().create(ProcBuilderNfeV400.class);
		case MDFE_3_00:
		case MDFE_1_00:
			return FactoryUtil.getFactory().create(ProcBuilderMdfeV100.class);
		case CTE_1_01:
		case CTE_1_02:
		case CTE_1_03:
		case CTE_1_04:
		case CTE_2_00:
			return FactoryUtil.getFactory().create(ProcBuilderCteV102.class);
		case CTE_3_00:
			// CTE_3_00 has its own case but resolves to the same CT-e builder as versions 1.01 to
			// 2.00.
			return FactoryUtil.getFactory().create(ProcBuilderCteV102.class);
		default:
			// Any constant not listed, such as a future version, ends here, and the message names
			// the version.
			throw new ProcBuilderNotImplemented("ProcBuilder não implementado para a versao :" + versao);
		}
	}
}
