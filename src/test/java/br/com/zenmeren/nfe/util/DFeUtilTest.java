package br.com.zenmeren.nfe.util;

import static org.junit.Assert.assertEquals;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.OPERACAO;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.me.util.PerifericoConfigFactory;
import br.com.zenmeren.nfe.ConfigFactoryDelegate;
import br.com.zenmeren.nfe.MEConfig;

import java.nio.file.Files;

import org.junit.Test;

/**
 * A versao preferida da NF-e/NFC-e segue NFE_VERSAO_PREFERIDA (a mesma versao para o conversor e os pre-conversores);
 * sem a operacao nessa versao, e nos demais modelos, vale a mais recente; o cancelamento e o evento feitos por evento
 * (leiaute 1.00) ficam com a versao de evento, o cancNFe 2.00 com a 2.00.
 */
public class DFeUtilTest
{
	@Test
	public void versaoPreferidaSegueAConfiguracao() throws Exception
	{
		MTPConfig.setPastaRaiz(Files.createTempDirectory("versao").toFile());
		ConfigFactoryDelegate.setDelegate(new PerifericoConfigFactory());
		MTPConfig.getInstancePadrao().setProperty(MEConfig.ME_KEYS.NFE_VERSAO_PREFERIDA, "3.10");
		try
		{
			assertEquals(VERSAO_ME.NFE_3_10, DFeUtil.getVersaoPreferida(MODELO_ME.NFE, OPERACAO.ENVIO));
			// An NFC-e cancellation goes by event, so the event version wins over the configured
			// 3.10.
			assertEquals(VERSAO_ME.NFCE_EVENTO_1_00, DFeUtil.getVersaoPreferida(MODELO_ME.NFCE, OPERACAO.CANCELAMENTO));
			// CT-e ignores the NF-e setting and gets its most recent version.
			assertEquals(VERSAO_ME.CTE_4_00, DFeUtil.getVersaoPreferida(MODELO_ME.CTE, OPERACAO.ENVIO));
			MTPConfig.getInstancePadrao().setProperty(MEConfig.ME_KEYS.NFE_VERSAO_PREFERIDA, "2.00");
			// With 2.00 set, cancellation keeps cancNFe 2.00, while the event operation still gets
			// event 1.00.
			assertEquals(VERSAO_ME.NFE_2_00, DFeUtil.getVersaoPreferida(MODELO_ME.NFE, OPERACAO.CANCELAMENTO));
			assertEquals(VERSAO_ME.NFE_EVENTO_1_00, DFeUtil.getVersaoPreferida(MODELO_ME.NFE, OPERACAO.EVENTO));
		}
		finally
		{
			// Puts back 4.00 so tests that follow see that value.
			MTPConfig.getInstancePadrao().setProperty(MEConfig.ME_KEYS.NFE_VERSAO_PREFERIDA, "4.00");
		}
	}
}
