/*
 * Processavel item that carries an issuer document and two access keys, the previous one and the
 * current one. The queue identity comes from both keys, and the processing unit is the issuer
 * document.
 */
package br.com.zenmeren.me.entidade;

import br.com.zenmeren.util.UCpfCnpj;

/**
 * Classe usada para a fila de processamento dos abort dfe
 */
public class EAbortDfe implements Processavel {

    private UCpfCnpj documentoEmitente;
    private String chaveAcessoAnterior;
    private String chaveAcessoAtual;

    @Override
    public String getIdentificacao() {
        // Example: the keys "A" and "B" give "A-B"; if either key is null, String.concat throws
        // NullPointerException.
        return chaveAcessoAnterior.concat("-").concat(chaveAcessoAtual);
    }

    @Override
    public UCpfCnpj getUnidade() {
        // The unit is simply the issuer document, so it is null until setDocumentoEmitente is
        // called.
        return getDocumentoEmitente();
    }

    public UCpfCnpj getDocumentoEmitente() {
        return documentoEmitente;
    }

    public void setDocumentoEmitente(UCpfCnpj documentoEmitente) {
        this.documentoEmitente = documentoEmitente;
    }

    public String getChaveAcessoAnterior() {
        return chaveAcessoAnterior;
    }

    public void setChaveAcessoAnterior(String chaveAcessoAnterior) {
        this.chaveAcessoAnterior = chaveAcessoAnterior;
    }

    public String getChaveAcessoAtual() {
        return chaveAcessoAtual;
    }

    public void setChaveAcessoAtual(String chaveAcessoAtual) {
        this.chaveAcessoAtual = chaveAcessoAtual;
    }

}
