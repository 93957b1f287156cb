/*
 * Adds only forwarding constructors, so layout 4.00 reuses RGerarDacte's reading and default
 * models unchanged.
 */
package br.com.zenmeren.cte.dacte;

import br.com.zenmeren.dame.ConfigDame;

import java.io.File;

/**
 * DACTE do leiaute 4.00 do CT-e.
 */
public class RGerarDacteV4_00 extends RGerarDacte {

	public RGerarDacteV4_00(ConfigDame config) {
		super(config);
	}

	public RGerarDacteV4_00(File dame, File subdame, File logo) {
		super(dame, subdame, logo);
	}
}
