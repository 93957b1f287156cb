/*
 * Adds no behaviour of its own; both constructors delegate to RGerarDanfe, whose reading by
 * element names covers this layout.
 */
package br.com.zenmeren.nfe.danfe.geradores.jasper;

import br.com.zenmeren.dame.ConfigDame;

import java.io.File;

/**
 * DANFE do leiaute 3.10 da NF-e.
 */
public class RGerarDanfeV3_10 extends RGerarDanfe {

	public RGerarDanfeV3_10(ConfigDame config) {
		super(config);
	}

	public RGerarDanfeV3_10(File dame, File subdame, File logo) {
		super(dame, subdame, logo);
	}
}
