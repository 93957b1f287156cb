package br.com.zenmeren.sce.entidade;

import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;

/**
 * Declaration sent for a DPEC registration: identifies the declaring issuer and carries the
 * summaries of the NF-e it covers.
 */
public interface EnvDPEC {
    /**
     * Versão do leiaute
     */
    String getVersao();

    /*
     * Identificador da TAG de DPEC
     */
    String getId();

    UF getUfDeclarante();

    TIPO_AMBIENTE getTipoAmbienteDeclarante();

    String getVersaoAplicativoProcessoEmissaoDeclarante();

    /**
     * The declarant is identified by CNPJ; no CPF alternative is offered here.
     */
    UCpfCnpj getCnpjDeclarante();

    String getIeDeclarante();

    /*Resumo das NF-e às quais o DPEC está associado*/
    ResNFE[] getResumoNFEs();

}
