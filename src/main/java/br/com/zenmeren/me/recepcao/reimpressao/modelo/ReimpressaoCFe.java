/*
 * Reprints a CFe: the recipient document and CFOP are added to the base parameters under literal
 * keys, no custom content is sent, and the series slot holds the caixa number.
 */
package br.com.zenmeren.me.recepcao.reimpressao.modelo;

import br.com.zenmeren.dfeholder.util.IChaveAcesso;
import br.com.zenmeren.model.entidades.cfe.CFe;
import br.com.zenmeren.model.xml.wrapper.XmlWrapperFactory;
import br.com.zenmeren.model.xml.wrapper.dfe.IXmlDFe;
import br.com.zenmeren.util.fila.Enfileirador;

import java.util.Map;

public class ReimpressaoCFe extends ReimpressaoDFe<CFe> {

	public ReimpressaoCFe(Enfileirador filaImpressao, String impressora,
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
	 * getParametros calls this hook for the SERIE parameter, so the CFe reports getNumeroCaixa
	 * there instead of getSerie.
	 */
	@Override
	protected Number getSerieDFe() {
		return dfe.getNumeroCaixa();
	}

	@Override
	protected String getTipoConteudoCustomizado() {
		return null;
	}

	@Override
	protected String getXmlConteudoCustomizado() {
		return null;
	}

	/**
	 * Unlike the base getXml, only the XML text goes to the wrapper factory, with no document type
	 * from the current document.
	 */
	@Override
	protected String getXml() {
		String xmlVigente = dfe.getDocumentoVigente().getDados();
		IXmlDFe xmlDFe = XmlWrapperFactory.getInstance().getXmlDFe(xmlVigente);
		return xmlDFe.getXmlText(true);
	}
}
