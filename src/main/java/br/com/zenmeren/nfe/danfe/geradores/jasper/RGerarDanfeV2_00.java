/*
 * Adds no behaviour of its own: both constructors pass straight to RGerarDanfe, which reads this
 * layout as well.
 */
package br.com.zenmeren.nfe.danfe.geradores.jasper;

import br.com.zenmeren.dame.ConfigDame;

import java.io.File;

/**
 * DANFE do leiaute 2.00 da NF-e.
 */
public class RGerarDanfeV2_00 extends RGerarDanfe {

	public RGerarDanfeV2_00(ConfigDame config) {
		super(config);
	}

	public RGerarDanfeV2_00(File dame, File subdame, File logo) {
		super(dame, subdame, logo);
	}
}
