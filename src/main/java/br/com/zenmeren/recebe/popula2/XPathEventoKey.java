/*
 * Names the configuration keys that event parsing passes to Populador2.getValueString. Each
 * constant carries one string key, which the populator's XPathReader maps to a path through the
 * configuration chosen for the document's version and type.
 */
package br.com.zenmeren.recebe.popula2;

public enum XPathEventoKey {

    /**
     * Comuns: informações comuns a todos os documentos que contém paths semelhantes
     */
    ID_LOTE("xpath.idLote"),
    C_ORGAO("xpath.evento.cOrgao"),
    TP_AMB("xpath.evento.tpAmb"),
    /**
     * Author CPF and CNPJ are separate keys. The parser tries CNPJ first and falls back to CPF.
     */
    CPF("xpath.evento.autor.cpf"),
    CNPJ("xpath.evento.autor.cnpj"),
    CHAVE_ACESSO("xpath.evento.chNFe"),
    DH_EVENTO("xpath.evento.dhEvento"),
    TP_EVENTO("xpath.evento.tpEvento"),
    N_SEQ_EVENTO("xpath.evento.nSeqEvento"),
    VER_EVENTO("xpath.evento.verEvento"),
    DESC_EVENTO("xpath.evento.det.descEvento"),
    X_CORRECAO("xpath.evento.det.xCorrecao"),
    X_COND_USO("xpath.evento.det.xCondUso"),
    X_JUST("xpath.evento.det.xJust"),
    EMAIL_DEST("xpath.evento.emailDest"),
    DEST_CNPJ("xpath.evento.dest.cnpj"),
    DEST_CPF("xpath.evento.dest.cpf"),
    VER_APLIC("xpath.evento.verAplic"),

    DH_REG_EVENTO("xpath.evento.dhRegEvento"),
    N_PROT("xpath.evento.nProt"),
    CSTAT("xpath.evento.cStat"),

    //Ev Carta Correcao CTe
    DESC_EVENTO_CCE_CTE("xpath.evento.detEvento.evCCeCTe.descEvento"),
    CCE_CTE_GRUPO_ALTERADO("xpath.evento.detEvento.evCCeCTe.infCorrecao.grupoAlterado"),
    CCE_CTE_CAMPO_ALTERADO("xpath.evento.detEvento.evCCeCTe.infCorrecao.campoAlterado"),
    CCE_CTE_VALOR_ALTERADO("xpath.evento.detEvento.evCCeCTe.infCorrecao.valorAlterado"),
    CCE_CTE_NRO_ITEM_ALTERADO("xpath.evento.detEvento.evCCeCTe.infCorrecao.nroItemAlterado"),

    //Ev Cancelamento CTe
    DESC_EVENTO_CANC_CTE("xpath.evento.detEvento.evCancCTe.descEvento"),
    CANC_CTE_NPROT("xpath.evento.detEvento.evCancCTe.nProt"),
    /**
     * Uses the same key as X_JUST, so both constants read the same value.
     */
    CANC_CTE_XJUST("xpath.evento.det.xJust");

    private final String key;

    XPathEventoKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
