/*
 * Separates lots by receiving UF and names each queue after the sigla of the receiving system for
 * that UF.
 */
package br.com.zenmeren.me.separacao;

import br.com.zenmeren.me.entidade.envelope.EEnvelopeLote;
import br.com.zenmeren.me.separacao.exception.SeparacaoException;
import br.com.zenmeren.nfe.util.SistemaReceptorUtil;
import br.com.zenmeren.util.UF;

import org.dom4j.Element;

/**
 * Este separador cria um enfileirador para cada sistema receptor da UF receptora do lote
 */
public class SeparadorLoteSistemaReceptorAware extends AbstractSeparadorLoteDFeAware<UF> {

    public SeparadorLoteSistemaReceptorAware() {

    }

    public SeparadorLoteSistemaReceptorAware(String prefixoFila, String mecanismo) throws SeparacaoException {
        super(prefixoFila, mecanismo);
    }

    public SeparadorLoteSistemaReceptorAware(Element xsep) {
        super(xsep);
    }

    @Override
    protected String getAttributeIdentifier(UF uf) {
        // The map key stays the UF, so UFs sharing a sigla get separate enfileiradores over one
        // queue name.
        return SistemaReceptorUtil.getSiglaSistemaReceptor(uf);
    }

    @Override
    protected UF getAttributeFromEnvelopeLote(EEnvelopeLote env) {
        // The key is taken from the lot, not from its messages.
        return env.getLote().getUfReceptora();
    }

}
