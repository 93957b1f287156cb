package br.com.zenmeren.mdfe.damdfe;

import br.com.zenmeren.dame.ConfigDame;

/**
 * DAMDFE do leiaute 3.00 do MDF-e.
 */
public class RGerarDamdfeV3_00 extends RGerarDamdfeV1_00 {

	/**
	 * Adds nothing: layout 3.00 uses the 1.00 rendering and templates unchanged.
	 */
	public RGerarDamdfeV3_00(ConfigDame config) {
		super(config);
	}
}
