/*
 * Contract for the print services: three processar overloads take a plain envelope, a cancellation
 * event envelope, or an NF-e with correction letter plus a flag, and imprimir takes an XML string.
 */
package br.com.zenmeren.me.impressao.servicos;

import br.com.zenmeren.me.entidade.envelope.EEnvelopeEventoCancelamentoComImpressao;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeImpressao;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeImpressaoComCartaCorrecao;
import br.com.zenmeren.me.impressao.BoletoComDadosInvalidosException;
import br.com.zenmeren.me.impressao.exception.ImpressaoException;

public interface InterfaceImpressao {

    void processar(EEnvelopeImpressao env) throws ImpressaoException, BoletoComDadosInvalidosException;

    void processar(EEnvelopeEventoCancelamentoComImpressao env) throws ImpressaoException,
            BoletoComDadosInvalidosException;

    void imprimir(String xml) throws ImpressaoException;

    /**
     * ServicoImpressao's default implementation throws NotImplementedException, so a subclass must
     * override it to print correction letters.
     */
    void processar(EEnvelopeImpressaoComCartaCorrecao env, boolean imprimirNfe) throws ImpressaoException,
            BoletoComDadosInvalidosException;

}
