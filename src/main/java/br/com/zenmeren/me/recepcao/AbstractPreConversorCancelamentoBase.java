package br.com.zenmeren.me.recepcao;

import br.com.zenmeren.dfeholder.enums.OPERACAO;

/**
 * Classe abstrata base para pre conversores para o cancelamento comum a todos modelos (SVC,normal,contingencia off)
 */
abstract public class AbstractPreConversorCancelamentoBase extends AbstractPreConversorBase
{
    /**
     * Fixes the operation for every cancellation pre-converter.
     */
    @Override
    public OPERACAO getOperacao()
    {
        return OPERACAO.CANCELAMENTO;
    }
}
