/*
 * Uses the same JSON-to-TXT conversion as the 3.10 step but reports and matches the 4.00 version
 * of the model. Validation before conversion is always off.
 */
package br.com.zenmeren.me.recepcao.micros;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;

public class PreConversorEnvioNFCeMicrosJsonToTxtMicrosV4_00 extends PreConversorEnvioNFCeMicrosJsonToTxtMicrosV3_10 {
	
	/**
	 * Separate from the parent's private field: this class's getVersaoME and isCompativel use the
	 * 4.00 value, while the parent's field stays at 3.10.
	 */
	private final VERSAO_ME versao;

    public PreConversorEnvioNFCeMicrosJsonToTxtMicrosV4_00(MODELO_ME modelo) {
		super(modelo, false);
		this.versao = modelo.isNfe() ? VERSAO_ME.NFE_4_00 : VERSAO_ME.NFCE_4_00;
	}

	@Override
	public VERSAO_ME getVersaoME() {
		return versao;
	}

    @Override
    public boolean isCompativel(VERSAO_ME versao) {
        return versao == this.versao;
    }
}
