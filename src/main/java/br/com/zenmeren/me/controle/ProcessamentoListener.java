package br.com.zenmeren.me.controle;

import br.com.zenmeren.mensagem.Mensagem;

/**
 * Callbacks about the processing of a batch, keyed by its id.
 */
public interface ProcessamentoListener {
    /**
     * Chamado quando o processamento de um lote e iniciado
     * 
     * @param idLote Identificacao
     */
    public void processamentoIniciado(String idLote);

    /**
     * Chamado quando um lote nao foi processado
     * 
     * @param idLote
     * @param mensagem Mensagem de erro
     */
    public void loteNaoProcessado(String idLote, Mensagem mensagem);
}
