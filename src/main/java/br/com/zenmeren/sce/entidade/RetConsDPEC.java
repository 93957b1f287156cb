package br.com.zenmeren.sce.entidade;

import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;

/**
 * Retorno da consulta do DPEC
 */
public interface RetConsDPEC {
    /**
     * Versão do leiaute
     */
    String getVersao();

    /**
     * Tipo do ambiente (1 - Produção, 2 - Homologação)
     */
    TIPO_AMBIENTE getTipoAmbiente();

    /**
     * Versão do aplicativo utilizado no processo de consulta
     */
    String getVersaoAplicativo();

    /**
     * Código do status do registro do DPEC
     */
    Integer getCodigoStatus();

    /**
     * Descrição do status do registro do DPEC
     */
    String getMotivo();

    /**
     * Retorno DPEC
     */
    RetDPEC getRetDPEC();
}
