/*
 * Reprints a CTeOS: only the CFOP is added to the base parameters, under the literal key "cfop".
 * Both custom-content hooks return null, so the envelope never carries custom content.
 */
package br.com.zenmeren.me.recepcao.reimpressao.modelo;

import br.com.zenmeren.dfeholder.util.IChaveAcesso;
import br.com.zenmeren.model.entidades.cteos.CTeOS;
import br.com.zenmeren.util.fila.Enfileirador;

import java.util.Map;

public class ReimpressaoCTeOS extends ReimpressaoDFe<CTeOS> {

	public ReimpressaoCTeOS(Enfileirador filaImpressao, String impressora,
			IChaveAcesso chaveAcesso) {
		super(filaImpressao, impressora, chaveAcesso);
	}

	@Override
	protected Map<String, Object> getParametros() {
		Map<String, Object> parametros = super.getParametros();
		parametros.put("cfop", dfe.getCfop());
		return parametros;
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
