/*
 * Reprints an MDFe with the base parameters, series and XML unchanged. Both custom-content hooks
 * read the MDFe's ConteudoCustomizadoMDFe and return its type or XML, or null when the document
 * has none.
 */
package br.com.zenmeren.me.recepcao.reimpressao.modelo;

import br.com.zenmeren.dfeholder.util.IChaveAcesso;
import br.com.zenmeren.model.entidades.mdfe.ConteudoCustomizadoMDFe;
import br.com.zenmeren.model.entidades.mdfe.MDFe;
import br.com.zenmeren.util.fila.Enfileirador;

public class ReimpressaoMDFe extends ReimpressaoDFe<MDFe> {

	public ReimpressaoMDFe(Enfileirador filaImpressao, String impressora,
			IChaveAcesso chaveAcesso) {
		super(filaImpressao, impressora, chaveAcesso);
	}

	/**
	 * A null here sends no custom-content type to the envelope.
	 */
	@Override
	protected String getTipoConteudoCustomizado() {
		ConteudoCustomizadoMDFe conteudoCustomizado = dfe
				.getConteudoCustomizado();
		return conteudoCustomizado != null ? conteudoCustomizado
				.getTipoXmlCustomizado() : null;
	}

	@Override
	protected String getXmlConteudoCustomizado() {
		ConteudoCustomizadoMDFe conteudoCustomizado = dfe
				.getConteudoCustomizado();
		return conteudoCustomizado != null ? conteudoCustomizado
				.getXmlCustomizado() : null;
	}
}
