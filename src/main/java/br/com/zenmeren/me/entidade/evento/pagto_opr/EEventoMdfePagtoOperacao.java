/*
 * Reads the payment-of-operation event detail from a dom4j element: trip count and trip number
 * from the infViagens child, and one InfPagamento per infPag child, in document order. Values stay
 * as raw text, and all parsing happens in the constructor.
 */
package br.com.zenmeren.me.entidade.evento.pagto_opr;

import br.com.zenmeren.util.Args;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

public class EEventoMdfePagtoOperacao implements Serializable {
	
	/** tags */
	public static final String TAG_EV_PAGTO_OPER_MDFE="evPagtoOperMDFe";
	public static final String TAG_INF_VIAGENS="infViagens";
	public static final String TAG_QTD_VIAGENS="qtdViagens";
	public static final String TAG_NRO_VIAGEM="nroViagem";
	public static final String TAG_INF_PAG="infPag";
	
	/** uid */
	private static final long serialVersionUID = -891966324556131506L;
	
	/** atributo correspondente a constante TAG_QTD_VIAGENS */
	private String qtdViagens;
	/** atributo correspondente a constante TAG_NRO_VIAGEM */
	private String nroViagem;

	/** atributo correspondente a constante TAG_INF_PAG*/
	private List<InfPagamento> infPagamento;

	public EEventoMdfePagtoOperacao(Element evPagtoOperMdfe) {
		// Fails early with a clear message when no detail element is given.
		Args.notNull(evPagtoOperMdfe, "Detalhes do Evento de Pagamento de Operação do MDFe veio null");
		
		// infViagens must exist: element returns null when it is absent, and the next line would
		// then throw NullPointerException.
		Element infViagens = evPagtoOperMdfe.element(TAG_INF_VIAGENS);
		this.qtdViagens = infViagens.elementText(TAG_QTD_VIAGENS);
		this.nroViagem = infViagens.elementText(TAG_NRO_VIAGEM);
		preencherInformacoesPagto(evPagtoOperMdfe);
	}
	
	/**
	 * Public, so calling it again replaces the list; no infPag children yields an empty list, not
	 * null.
	 */
	public void preencherInformacoesPagto(Element evPagtoOperMdfe) {
		this.infPagamento = new ArrayList<>();
		
		List<Element> infPagElements = evPagtoOperMdfe.elements(TAG_INF_PAG);
		for (Element element : infPagElements) {
			this.infPagamento.add(new InfPagamento(element));
		}
	}

	public String getQtdViagens() {
		return qtdViagens;
	}

	public String getNroViagem() {
		return nroViagem;
	}

	public List<InfPagamento> getInfPagamento() {
		return infPagamento;
	}	
}
