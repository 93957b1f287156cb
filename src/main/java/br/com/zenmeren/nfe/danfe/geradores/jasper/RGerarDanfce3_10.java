package br.com.zenmeren.nfe.danfe.geradores.jasper;

import br.com.zenmeren.dame.ConfigDame;

/**
 * DANFC-e do leiaute 3.10 da NFC-e; o QR Code vem do XML ou do chamador.
 */
public class RGerarDanfce3_10 extends RGerarDanfce {

	/**
	 * Goes through the constructor without a QR Code utility, so no QR Code is generated.
	 */
	public RGerarDanfce3_10(ConfigDame config) {
		super(config);
	}
}
