/*
 * Reprints an NFCe: the recipient document and CFOP are added to the base parameters under literal
 * keys. The custom-content hooks return the type and XML of the NFCe's ConteudoCustomizadoNFCe, or
 * null when there is none.
 */
package br.com.zenmeren.me.recepcao.reimpressao.modelo;

import br.com.zenmeren.dfeholder.util.IChaveAcesso;
import br.com.zenmeren.model.entidades.nfce.ConteudoCustomizadoNFCe;
import br.com.zenmeren.model.entidades.nfce.NFCe;
import br.com.zenmeren.util.fila.Enfileirador;

import java.util.Map;

public class ReimpressaoNFCe extends ReimpressaoDFe<NFCe> {

	public ReimpressaoNFCe(Enfileirador filaImpressao, String impressora,
			IChaveAcesso chaveAcesso) {
		super(filaImpressao, impressora, chaveAcesso);
	}

	/**
	 * The base map already holds the NFCe's contributor observations; these puts come after and
	 * overwrite any observation with the same key.
	 */
	@Override
	protected Map<String, Object> getParametros() {
		Map<String, Object> parametros = super.getParametros();
		parametros.put("cpfCnpjDest", dfe.getDocumentoDestinatario());
		parametros.put("cfop", dfe.getCfop());
		return parametros;
	}

	@Override
	protected String getTipoConteudoCustomizado() {
		ConteudoCustomizadoNFCe conteudoCustomizado = dfe
				.getConteudoCustomizado();
		return conteudoCustomizado != null ? conteudoCustomizado
				.getTipoXmlCustomizado() : null;
	}

	@Override
	protected String getXmlConteudoCustomizado() {
		ConteudoCustomizadoNFCe conteudoCustomizado = dfe
				.getConteudoCustomizado();
		return conteudoCustomizado != null ? conteudoCustomizado
				.getXmlCustomizado() : null;
	}
}
