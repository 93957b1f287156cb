package br.com.zenmeren.sce.entidade;

import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;

/**
 * Consulta DPEC
 */
public interface ConsDPEC {
    /**
     * Versão do leiaute
     */
    String getVersao();

    /**
     * Tipo do ambiente (1 - Produção, 2 - Homologação)
     */
    TIPO_AMBIENTE getTipoAmbiente();

    /*
     * Versão do aplicativo utilizado no processo de consulta
     */
    String getVersaoAplicativo();

    /**
     * Chave de acesso da NF-E
     */
    String getChaveAcessoNFE();

    /**
     * Número do registro do DPEC a ser consultado
     */
    String getNumeroRegistroDPEC();
}
