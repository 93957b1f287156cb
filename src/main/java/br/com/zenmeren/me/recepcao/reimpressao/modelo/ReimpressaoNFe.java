/*
 * Reprints an NFe: the recipient document and CFOP are added under keys taken from
 * ImpressaoProperties. The custom-content hooks return the type and XML of the NFe's
 * ConteudoCustomizadoNFe, or null when it is absent.
 */
package br.com.zenmeren.me.recepcao.reimpressao.modelo;

import br.com.zenmeren.dfeholder.enums.ImpressaoProperties;
import br.com.zenmeren.dfeholder.util.IChaveAcesso;
import br.com.zenmeren.model.entidades.nfe.ConteudoCustomizadoNFe;
import br.com.zenmeren.model.entidades.nfe.NFe;
import br.com.zenmeren.util.fila.Enfileirador;

import java.util.Map;

public class ReimpressaoNFe extends ReimpressaoDFe<NFe> {

	public ReimpressaoNFe(Enfileirador filaImpressao, String impressora,
			IChaveAcesso chaveAcesso) {
		super(filaImpressao, impressora, chaveAcesso);
	}

	/**
	 * The base map already merged the NFe's contributor observations, so these puts overwrite any
	 * observation using the same key.
	 */
	@Override
	protected Map<String, Object> getParametros() {
		Map<String, Object> parametros = super.getParametros();
		
		parametros.put(ImpressaoProperties.CPF_CNPJ_DESTINATARIO.getNameProperty(), dfe.getDocumentoDestinatario());
		parametros.put(ImpressaoProperties.CFOP.getNameProperty(), dfe.getCfop());
		
		return parametros;
	}

	@Override
	protected String getTipoConteudoCustomizado() {
		ConteudoCustomizadoNFe conteudoCustomizado = dfe.getConteudoCustomizado();
		return conteudoCustomizado != null ? conteudoCustomizado.getTipoXmlCustomizado() : null;
	}

	@Override
	protected String getXmlConteudoCustomizado() {
		ConteudoCustomizadoNFe conteudoCustomizado = dfe.getConteudoCustomizado();
		return conteudoCustomizado != null ? conteudoCustomizado.getXmlCustomizado() : null;
	}
}
