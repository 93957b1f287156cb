/*
 * Registers peripheral substitutions through chained replace calls: both QR code utility types
 * resolve to PerifericoQRCodeUtil, and GeradorDameDelegator resolves to
 * GeradorDameDelegatorPeriferico.
 */
package br.com.zenmeren.me.util;

import br.com.zenmeren.afp.DefaultFactory;
import br.com.zenmeren.me.impressao.GeradorDameDelegator;
import br.com.zenmeren.me.util.qrcode.AbstractQRCodeUtil;

public class PerifericoFactory extends DefaultFactory
{
	public PerifericoFactory()
	{
		replace(AbstractQRCodeUtil.class, PerifericoQRCodeUtil.class)
		.replace(MotorBaseQRCodeUtil.class, PerifericoQRCodeUtil.class)
		.replace(GeradorDameDelegator.class, GeradorDameDelegatorPeriferico.class);
	}
}
