package br.com.zenmeren.sce.entidade;

import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;

/**
 * Summary of one NF-e inside a DPEC. Destination document comes as either CNPJ or CPF, each with
 * its own getter.
 */
public interface ResNFE {
    /*Chave de acesso da NF-e*/
    String getChaveNFE();

    /*CNPJ do destinatário*/
    UCpfCnpj getCNPJDestinatario();

    /*CPF do destinatário*/
    UCpfCnpj getCPFDestinatario();

    /*UF de Destino da Mercadoria*/
    UF getUfDestinoMercadoria();

    /*Valor Total da NF-e*/
    String getValorTotalNFE();

    /*Valor Total do ICMS*/
    String getValorTotalICMSOperacaoPropria();

    /*Valor total do ICMS Retido por ST*/
    String getValorTotalICMSRetidoSubstituicaoTributaria();

}
