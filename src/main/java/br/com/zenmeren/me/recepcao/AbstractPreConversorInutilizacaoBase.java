package br.com.zenmeren.me.recepcao;

import br.com.zenmeren.dfeholder.enums.OPERACAO;

/**
 * Classe abstrata base para pre conversores para o inutilizacao comum a todos modelos (SVC,normal,contingencia off)
 */
abstract public class AbstractPreConversorInutilizacaoBase extends AbstractPreConversorBase
{
    /**
     * Fixes the operation for every disablement (inutilizacao) pre-converter.
     */
    @Override
    public OPERACAO getOperacao()
    {
        return OPERACAO.INUTILIZACAO;
    }
}
