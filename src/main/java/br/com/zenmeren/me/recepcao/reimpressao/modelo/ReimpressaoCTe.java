/*
 * Reprints a CTe: getParametros adds the recipient document and CFOP to the base map under literal
 * keys. Both custom-content hooks read the CTe's ConteudoCustomizadoCTe and return null when it is
 * absent, so the envelope then carries no custom content.
 */
package br.com.zenmeren.me.recepcao.reimpressao.modelo;

import br.com.zenmeren.dfeholder.util.IChaveAcesso;
import br.com.zenmeren.model.entidades.cte.CTe;
import br.com.zenmeren.model.entidades.cte.ConteudoCustomizadoCTe;
import br.com.zenmeren.util.fila.Enfileirador;

import java.util.Map;

public class ReimpressaoCTe extends ReimpressaoDFe<CTe> {

	public ReimpressaoCTe(Enfileirador filaImpressao, String impressora,
			IChaveAcesso chaveAcesso) {
		super(filaImpressao, impressora, chaveAcesso);
	}

	@Override
	protected Map<String, Object> getParametros() {
		Map<String, Object> parametros = super.getParametros();
		parametros.put("cpfCnpjDest", dfe.getDocumentoDestinatario());
		parametros.put("cfop", dfe.getCfop());
		return parametros;
	}

	/**
	 * The result is passed unchanged to EnvelopeImpressaoXmlBind.bind by the base criarEnvelope.
	 */
	@Override
	protected String getTipoConteudoCustomizado() {
		ConteudoCustomizadoCTe conteudoCustomizado = dfe
				.getConteudoCustomizado();
		return conteudoCustomizado != null ? conteudoCustomizado
				.getTipoXmlCustomizado() : null;
	}

	@Override
	protected String getXmlConteudoCustomizado() {
		ConteudoCustomizadoCTe conteudoCustomizado = dfe
				.getConteudoCustomizado();
		return conteudoCustomizado != null ? conteudoCustomizado
				.getXmlCustomizado() : null;
	}
}
