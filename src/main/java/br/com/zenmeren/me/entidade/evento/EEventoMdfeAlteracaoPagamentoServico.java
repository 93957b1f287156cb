/*
 * Reads the payment-change detail element of an MDFe event into a list of InfPagamento, one entry
 * for each infPag child element, parsed by the InfPagamento constructor.
 */
package br.com.zenmeren.me.entidade.evento;

import br.com.zenmeren.me.entidade.evento.pagto_opr.InfPagamento;
import br.com.zenmeren.util.Args;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

public class EEventoMdfeAlteracaoPagamentoServico implements Serializable {

    public static final String TAG_EV_ALTERACAO_PAGTO_SERV_MDFE = "evAlteracaoPagtoServMDFe";
    public static final String TAG_INF_PAG = "infPag";
    
    private List<InfPagamento> infPagamento;
    
    public EEventoMdfeAlteracaoPagamentoServico(Element evAlteracaoPagtoServMdfe) {
        // A null element is rejected here, before any parsing.
        Args.notNull(evAlteracaoPagtoServMdfe, "Detalhes do Evento de Alteracação de Pagamento de Serviço do MDFe veio null");
        preencherInformacoesPagto(evAlteracaoPagtoServMdfe);
    }
    
    /**
     * Each call replaces the list with a new one instead of appending, and no infPag children give
     * an empty list, not null.
     */
    public void preencherInformacoesPagto(Element evAlteracaoPagtoServMdfe) {
        infPagamento = new ArrayList<>();
        List<Element> infPagElements = evAlteracaoPagtoServMdfe.elements(TAG_INF_PAG);
        for (Element element : infPagElements) {
            infPagamento.add(new InfPagamento(element));
        }
        
    }

    public List<InfPagamento> getInfPagamento() {
        return infPagamento;
    }

}
