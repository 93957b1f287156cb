/*
 * Reprints an NFSe with the base parameters, series and XML unchanged. Both custom-content hooks
 * return null, so no custom content reaches the envelope.
 */
package br.com.zenmeren.me.recepcao.reimpressao.modelo;

import br.com.zenmeren.dfeholder.util.IChaveAcesso;
import br.com.zenmeren.model.entidades.nfse.NFSe;
import br.com.zenmeren.util.fila.Enfileirador;

public class ReimpressaoNFSe extends ReimpressaoDFe<NFSe> {

	public ReimpressaoNFSe(Enfileirador filaImpressao, String impressora,
			IChaveAcesso chaveAcesso) {
		super(filaImpressao, impressora, chaveAcesso);
	}

	@Override
	protected String getTipoConteudoCustomizado() {
		return null;
	}

	@Override
	protected String getXmlConteudoCustomizado() {
		return null;
	}
}
