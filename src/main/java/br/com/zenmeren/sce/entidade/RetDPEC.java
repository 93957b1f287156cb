package br.com.zenmeren.sce.entidade;

import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;

import java.util.Calendar;

/**
 * Registration result of a DPEC, returned inside a consultation reply.
 */
public interface RetDPEC {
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
     * Moment the DPEC was registered, as a Calendar so the time zone travels with it.
     */
    Calendar getDataHoraRegistroDPEC();

    Integer getNumeroRegistroDPEC();

    /**
     * The declaration that was registered, echoed back with the result.
     */
    EnvDPEC getEnvDPEC();

    /**
     * Chave de acesso da primeira nota fiscal com problema constante no DPEC
     */
    String getChaveAcessoPrimeiraNFEProblematica();
}
