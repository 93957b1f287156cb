/*
 * Collapses the detailed status of an electronic message into the smaller `STATUS_DFE` set. Many
 * variants map onto one status. Print-related states are split: some count as authorized and
 * others as not processed.
 */
package br.com.zenmeren.me.util.converter;

import br.com.zenmeren.dfeholder.enums.STATUS_DFE;
import br.com.zenmeren.me.entidade.ELoteMensagemEletronicaPojo;

public final class StatusConverter {

    private StatusConverter() {
    }

    public static STATUS_DFE getStatusDFe(ELoteMensagemEletronicaPojo.STATUS_ME status) {
        // A null status throws `NullPointerException` here, because a switch on a null enum does
        // that instead of reaching `default`.
        switch (status) {
            case NAO_PROCESSADA:
                return STATUS_DFE.NAO_PROCESSADA;
            case AUTORIZADA:
            case AUTORIZADA_FS:
            case AUTORIZADA_SUBS:
            case AUTORIZADA_EPC:
            case AUTORIZADA_OFF:
                return STATUS_DFE.AUTORIZADA;
            case ENCERRADA:
                return STATUS_DFE.ENCERRADA;
            // Plain print, reprint and failed print states all report as `AUTORIZADA`.
            case IMPRESSA:
            case REIMPRESSA:
            case FALHA_IMPRESSAO:
                return STATUS_DFE.AUTORIZADA;
            case CANCELADA:
                return STATUS_DFE.CANCELADA;
            case DENEGADA:
                return STATUS_DFE.DENEGADA;
            case REJEITADA:
            case REJEITADA_FS:
            case REJEITADA_EPC:
            case REJEITADA_OFF:
            case REJEITADA_LIMITE_SEGURANCA:
            case REJEITADA_LIMITE_MAXIMO:
                return STATUS_DFE.REJEITADA;
            case INUTILIZADA:
                return STATUS_DFE.INUTILIZADA;
            // These print states report as `NAO_PROCESSADA`, unlike `IMPRESSA` and `REIMPRESSA`
            // above.
            case IMPRESSA_FS:
            case IMPRESSA_EPC:
			case IMPRESSA_OFF:
            case IMPRESSAO_SOLICITADA:
                return STATUS_DFE.NAO_PROCESSADA;
            case SUBSTITUIDA:
                return STATUS_DFE.SUBSTITUIDA;
            case PROCESSAMENTO_INTERROMPIDO:
                return STATUS_DFE.PROCESSAMENTO_INTERROMPIDO;
            // Any status without a case returns null, so callers must handle a null result.
            default:
                return null;
        }
    }
}
