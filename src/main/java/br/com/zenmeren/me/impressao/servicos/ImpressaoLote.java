package br.com.zenmeren.me.impressao.servicos;

import br.com.zenmeren.me.entidade.envelope.EEnvelopeImpressaoEmLoteCartaCorrecao;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeLoteImpressao;

/**
 * Batch printing contract; each overload serves one envelope kind, and an implementation may
 * reject the other kind with NotImplementedException.
 */
public interface ImpressaoLote {

    /**
     * Este envelope é usado para imprimir documentos fiscais eletrônicos sem
     * carta de correção
     */
    void processar(EEnvelopeLoteImpressao env, String impressora, int indiceInicialImpressao, String jmsMessageID);

    /**
     * Este envelope é usado para imprimir documentos fiscais eletrônicos e/ou a
     * Carta de Correção Eletrônica (CCe)
     */
    void processar(EEnvelopeImpressaoEmLoteCartaCorrecao env, String impressora, int indiceInicialImpressao,
                   String jmsMessageID,
                   boolean imprimirNfe);
}
