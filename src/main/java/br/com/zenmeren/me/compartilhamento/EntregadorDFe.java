package br.com.zenmeren.me.compartilhamento;

import br.com.zenmeren.dfeholder.DocumentoFiscal;
import br.com.zenmeren.me.compartilhamento.exception.FalhaEntregaException;
import br.com.zenmeren.me.compartilhamento.exception.ParametroInexistenteException;
import br.com.zenmeren.me.util.parametrodinamico.ParametroDinamico;

import java.io.Serializable;
import java.util.List;

/**
 * Interface para implementacao dos entregadores de XMLs
 * 
 */
public interface EntregadorDFe<T extends DocumentoFiscal> extends Serializable {
    /**
     * Executa a entrega propriamente dita do XML conforme a implementacao
     * 
     * @param dfe
     * @param nomeArquivoAutorizacao
     * @param nomeArquivoCancelamento
     * @throws FalhaEntregaException
     */
    void entregar(T dfe, String nomeArquivoAutorizacao, String nomeArquivoCancelamento) throws FalhaEntregaException;

    /**
     * Retorna o renomeador para o arquivo de autorizacao.
     * 
     * @return
     */
    public RenomeadorArquivo getRenomeadorAutorizacao();

    /**
     * Atribui o renomeador para o arquivo de autorizacao.
     * 
     * @param renomeadorAutorizacao
     */
    public void setRenomeadorAutorizacao(RenomeadorArquivo renomeadorAutorizacao);

    /**
     * Retorna o conversor para o XML de autorizacao.
     * 
     * @return
     */
    public ConversorProcDFe getConversorAutorizacao();

    /**
     * Atribiu o conversor para o XML de autorizacao
     * 
     * @param conversorAutorizacao
     */
    public void setConversorAutorizacao(ConversorProcDFe conversorAutorizacao);

    /**
     * Retorna o renomeador para o arquivo de cancelamento.
     * 
     * @return
     */
    public RenomeadorArquivo getRenomeadorCancelamento();

    /**
     * Atribui o renomeador para o arquivo de cancelamento.
     * 
     * @param renomeadorCancelamento
     */
    public void setRenomeadorCancelamento(RenomeadorArquivo renomeadorCancelamento);

    /**
     * Retorna o conversor para o XML de cancelamento.
     * 
     * @return
     */
    public ConversorProcDFe getConversorCancelamento();

    /**
     * Atribiu o conversod para o XML de cancelamento
     * 
     * @param conversorCancelamento
     */
    public void setConversorCancelamento(ConversorProcDFe conversorCancelamento);

    /**
     * Retorna o conversor para o XML de evento.
     * 
     * @return
     */
    public ConversorProcDFe getConversorEvento();

    /**
     * Atribiu o conversod para o XML de evento
     * 
     * @param conversorEvento
     */
    public void setConversorEvento(ConversorProcDFe conversorEvento);

    /**
     * Seta um parametro dinamico do entregador
     * 
     * @param chave
     * @param valor
     * @throws ParametroInexistenteException
     *             - Caso a chave nao exista para esse entregador
     */
    public void setValorParametro(String chave, String valor) throws ParametroInexistenteException;

    /**
     * Obtem o valor de um parametro dinamico do entregador.
     * 
     * Caso o parametro nao tenha sido setado ainda, irah retornar o valor default do parametro.
     * 
     * @param chave
     * @return
     */
    public String getValorParametro(String chave);

    /**
     * Retorna a lista de parametros dinamicos que podem ser setados por esse Entregador.
     * 
     * @return
     */
    public List<ParametroDinamico> getParametrosDinamicos();

    /**
     * Indica se esse entregador suporta a utilizacao de Renomeadores de arquivo.
     * 
     * @return
     */
    public boolean suportaRenomeio();

    /**
     * Indica se esse entregador suporta a utilizacao de Conversores de XML.
     * 
     * @return
     */
    public boolean suportaConversao();

    /**
     * Retorna uma string que possa ser pricelada somente com os atributos necessarios para recriar esse objeto posteriormente.
     * 
     * @return
     */
    public String serializar();

    /**
     * Indica o nome amigavel apropriado para ser exibido no front end
     * 
     * @return
     */
    public String getNomeAmigavel();
}
