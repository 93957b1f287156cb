/*
 * Adds only forwarding constructors, so layout 1.04 reuses RGerarDacte's reading and default
 * models unchanged.
 */
package br.com.zenmeren.cte.dacte;

import br.com.zenmeren.dame.ConfigDame;

import java.io.File;

/**
 * DACTE do leiaute 1.04 do CT-e.
 */
public class RGerarDacteV1_04 extends RGerarDacte {

	public RGerarDacteV1_04(ConfigDame config) {
		super(config);
	}

	public RGerarDacteV1_04(File dame, File subdame, File logo) {
		super(dame, subdame, logo);
	}
}
