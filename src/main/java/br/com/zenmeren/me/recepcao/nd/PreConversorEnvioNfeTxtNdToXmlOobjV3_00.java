package br.com.zenmeren.me.recepcao.nd;

import br.com.zenmeren.dfeholder.enums.VERSAO_ME;

/**
 * Pre conversor responsavel por converter o conteudo recebido em NFe TXT no
 * padrao NDD em NFe 3.00.
 *
 */
public class PreConversorEnvioNfeTxtNdToXmlOobjV3_00 extends PreConversorEnvioNfeTxtNdToXmlOobjV2_00 {

	/**
	 * Reuses the 2.00 conversion and custom content unchanged; only the reported version differs.
	 */
	public PreConversorEnvioNfeTxtNdToXmlOobjV3_00() {
		super();
	}

	@Override
	public VERSAO_ME getVersaoME() {
		return VERSAO_ME.NFE_3_00;
	}

}
