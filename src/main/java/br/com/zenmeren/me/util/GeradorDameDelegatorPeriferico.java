/*
 * Adapts template selection for peripheral print configurations before the standard delegator
 * builds its generator. Suppose the configuration is a PerifericoConfigImpressao and the version's
 * model is NFC-e, CT-e, CF-e or MDF-e. Then it is replaced by an anonymous ConfigImpressao built
 * from it, whose template getters ask getDameFromModelo for that fixed model, with true for the
 * main template and false for the sub-template. Any other configuration or model goes to the
 * superclass unchanged.
 */
package br.com.zenmeren.me.util;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.me.impressao.ConfigImpressao;
import br.com.zenmeren.me.impressao.GeradorDame;
import br.com.zenmeren.me.impressao.GeradorDameDelegator;
import br.com.zenmeren.me.impressao.PerifericoConfigImpressao;
import br.com.zenmeren.util.UCpfCnpj;

import java.io.File;

public class GeradorDameDelegatorPeriferico extends GeradorDameDelegator
{
	public GeradorDameDelegatorPeriferico(PerifericoConfigImpressao perifConf)
	{
		super(perifConf);
	}


	@Override
	protected GeradorDame criarGeradorDame(ConfigImpressao originalConfig, VERSAO_ME versao)
	{
		// Branches are tested in this order and only the first matching model applies; each
		// variable is final so the anonymous class can capture it.
		if (originalConfig instanceof PerifericoConfigImpressao && versao.getModelo().isNfce())
		{
			final PerifericoConfigImpressao perifConf = (PerifericoConfigImpressao) originalConfig;
			originalConfig = new ConfigImpressao(perifConf)
			{
				@Override
				public File getDame(UCpfCnpj cnpjEmitente)
				{
					return perifConf.getDameFromModelo(cnpjEmitente, MODELO_ME.NFCE, true);
				}

				@Override
				public File getSubdame(UCpfCnpj cnpjEmitente)
				{
					return perifConf.getDameFromModelo(cnpjEmitente, MODELO_ME.NFCE, false);
				}

                // Only the NFC-e wrapper also redirects the cancelled-document template; the other
                // three keep getDameCancelada as ConfigImpressao defines it.
                public File getDameCancelada(UCpfCnpj cnpjEmitente)
                {
                    return perifConf.getDameCanceladaFromModelo(cnpjEmitente, MODELO_ME.NFCE);
                }
			};
		}
		else if (originalConfig instanceof PerifericoConfigImpressao && versao.getModelo().isCte())
		{
			final PerifericoConfigImpressao perifConf = (PerifericoConfigImpressao) originalConfig;
			originalConfig = new ConfigImpressao(perifConf)
			{
				@Override
				public File getDame(UCpfCnpj cnpjEmitente)
				{
					return perifConf.getDameFromModelo(cnpjEmitente, MODELO_ME.CTE, true);
				}

				@Override
				public File getSubdame(UCpfCnpj cnpjEmitente)
				{
					return perifConf.getDameFromModelo(cnpjEmitente, MODELO_ME.CTE, false);
				}
			};
		}
		else if (originalConfig instanceof PerifericoConfigImpressao && versao.getModelo().isCfe())
		{
			final PerifericoConfigImpressao perifConf = (PerifericoConfigImpressao) originalConfig;
			originalConfig = new ConfigImpressao(perifConf)
			{
				@Override
				public File getDame(UCpfCnpj cnpjEmitente)
				{
					return perifConf.getDameFromModelo(cnpjEmitente, MODELO_ME.SAT_CFE, true);
				}

				@Override
				public File getSubdame(UCpfCnpj cnpjEmitente)
				{
					return perifConf.getDameFromModelo(cnpjEmitente, MODELO_ME.SAT_CFE, false);
				}
			};
		}
		else if (originalConfig instanceof PerifericoConfigImpressao && versao.getModelo().isMdfe())
		{
			final PerifericoConfigImpressao perifConf = (PerifericoConfigImpressao) originalConfig;
			originalConfig = new ConfigImpressao(perifConf)
			{
				@Override
				public File getDame(UCpfCnpj cnpjEmitente)
				{
					return perifConf.getDameFromModelo(cnpjEmitente, MODELO_ME.MDFE, true);
				}

				@Override
				public File getSubdame(UCpfCnpj cnpjEmitente)
				{
					return perifConf.getDameFromModelo(cnpjEmitente, MODELO_ME.MDFE, false);
				}
			};
		}
		// Runs in every case, with the wrapper in place of the original configuration only when a
		// branch above matched.
		return super.criarGeradorDame(originalConfig, versao);
	}
}
