/*
 * Mutable holder of search criteria for averbação records, filled through setters and read back
 * through getters. No setter checks or converts its argument, so each getter returns exactly what
 * was last stored, or null if nothing was set.
 */
package br.com.zenmeren.me;

import br.com.zenmeren.me.entidade.STATUS;
import br.com.zenmeren.nfe.entidade.EFilial;
import br.com.zenmeren.nfe.entidade.EUsuario;

import java.util.Date;

public class AverbacaoFiltro {

    /**
     * The document number and the final document number are both kept as Strings; nothing parses
     * them or checks that the first is not greater than the second.
     */
    private String numeroDocFiscal;
    private String numeroDocFiscalFinal;
    private String serie;
    private String chaveAcesso;
    private String seguradora;
    /**
     * A null status means no status was chosen; the enum value is stored as given.
     */
    private STATUS statusAverbacao;
    private String protocolo;
    /**
     * The two dates are independent fields, and nothing checks their order.
     */
    private Date dataInicial;
    private Date dataFinal;
    /**
     * The logged-in user and the selected branch are kept as entity references, not as ids.
     */
    private EUsuario usuarioLogado;
    private EFilial filialSelecionada;

    public String getNumeroDocFiscal() {
        return numeroDocFiscal;
    }

    public void setNumeroDocFiscal(String numeroDocFiscal) {
        this.numeroDocFiscal = numeroDocFiscal;
    }

    public String getNumeroDocFiscalFinal() {
        return numeroDocFiscalFinal;
    }

    public void setNumeroDocFiscalFinal(String numeroDocFiscalFinal) {
        this.numeroDocFiscalFinal = numeroDocFiscalFinal;
    }

    public String getSerie() {
        return serie;
    }

    public void setSerie(String serie) {
        this.serie = serie;
    }

    public String getChaveAcesso() {
        return chaveAcesso;
    }

    public void setChaveAcesso(String chaveAcesso) {
        this.chaveAcesso = chaveAcesso;
    }

    public String getSeguradora() {
        return seguradora;
    }

    public void setSeguradora(String seguradora) {
        this.seguradora = seguradora;
    }

    public STATUS getStatusAverbacao() {
        return statusAverbacao;
    }

    public void setStatusAverbacao(STATUS statusAverbacao) {
        this.statusAverbacao = statusAverbacao;
    }

    public Date getDataInicial() {
        return dataInicial;
    }

    /**
     * The setter stores the caller's Date reference itself, so later changes to that Date object
     * show through this filter; the same holds for setDataFinal.
     */
    public void setDataInicial(Date dataInicial) {
        this.dataInicial = dataInicial;
    }

    public Date getDataFinal() {
        return dataFinal;
    }

    public void setDataFinal(Date dataFinal) {
        this.dataFinal = dataFinal;
    }

    public EUsuario getUsuarioLogado() {
        return usuarioLogado;
    }

    public void setUsuarioLogado(EUsuario usuarioLogado) {
        this.usuarioLogado = usuarioLogado;
    }

    public EFilial getFilialSelecionada() {
        return filialSelecionada;
    }

    public void setFilialSelecionada(EFilial filialSelecionada) {
        this.filialSelecionada = filialSelecionada;
    }

    public String getProtocolo() {
        return protocolo;
    }

    public void setProtocolo(String protocolo) {
        this.protocolo = protocolo;
    }

}
