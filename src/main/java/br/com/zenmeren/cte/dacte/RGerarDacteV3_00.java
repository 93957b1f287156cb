/*
 * Adds only forwarding constructors, so layout 3.00 reuses RGerarDacte's reading and default
 * models unchanged.
 */
package br.com.zenmeren.cte.dacte;

import br.com.zenmeren.dame.ConfigDame;

import java.io.File;

/**
 * DACTE do leiaute 3.00 do CT-e.
 */
public class RGerarDacteV3_00 extends RGerarDacte {

	public RGerarDacteV3_00(ConfigDame config) {
		super(config);
	}

	public RGerarDacteV3_00(File dame, File subdame, File logo) {
		super(dame, subdame, logo);
	}
}
