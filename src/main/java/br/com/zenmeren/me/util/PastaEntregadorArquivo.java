package br.com.zenmeren.me.util;

import br.com.zenmeren.me.entidade.envelope.EEnvelopeEmissaoComImpressao;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.retorno.exception.EntregaException;
import br.com.zenmeren.util.Arquivo;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.dom4j.Element;

/**
 * <p>
 * Entregador de arquivos de texto em uma pasta de saída
 * em uma determinada codificação.</p>
 */
public class PastaEntregadorArquivo extends AbstractPastaEntregadorArquivo<String> {

    // construtores {{{1

    /**
     * Cria um entregador para entregas na {@code pastaSaida}.
     *
     * @param pastaSaida {@link File} a pasta onde os arquivos serão entregues.
     * @param codificacao {@link String} codificação com que os arquivos serão entregues.
     * @param padroesRenomeio {@link Map} de padrões de renomeio de arquivos
     */
    public PastaEntregadorArquivo(File pastaSaida, String codificacao, Map<String, String> padroesRenomeio)
            throws IOException {
        super(pastaSaida, codificacao, padroesRenomeio);
    }

    /**
     * Cria um {@link PastaEntregadorArquivo} a partir do
     * elemento Dom4j {@code xent}.
     *
     * @param xent {@link Element} com a configuração do entregador.
     */
    public PastaEntregadorArquivo(Element xent) throws IOException {
        super(xent);
    }

    // entrega {{{1
    
    /**
     * Entrega cada uma das {@code mensagens}, exceto os envelopes de emissão
     * com impressão.
     *
     * @param mensagens {@link List} de mensagens a entregar.
     * @param parametros {@link Map} {@link String} para {@link Object} de
     * parâmetros da entrega.
     */
    public void entregar(List<EMensagemCrua> mensagens, Map<String, ? extends Object> parametros)
            throws EntregaException {
        // Only the filtered list is delivered; an empty input list or one holding only printing
        // envelopes delivers nothing and raises no error.
        for (EMensagemCrua mc : this.filtrarMensagensParaResposta(mensagens)) {
            ArquivoWrapper<String> aw = new ArquivoMensagemCruaWrapper(mc);
            this.entregarImpl(aw, parametros);
        }
    }

    /**
     * Returns a new list and leaves the caller's list untouched. Envelopes of type
     * EEnvelopeEmissaoComImpressao are dropped, and every other message keeps its original order.
     */
    private List<EMensagemCrua> filtrarMensagensParaResposta(List<EMensagemCrua> mensagens) {
        return mensagens.stream().filter((msgCr) -> {
            return !(msgCr instanceof EEnvelopeEmissaoComImpressao);
        }).collect(Collectors.toList());
    }

    // métodos auxiliares {{{1

    /**
     * Força a codificação usada nas entregas.
     *
     * @param codifForcar {@link String} com a codificação a ser usada ou
     * {@code null} para usar qualquer codificação informada nos parâmetros.
     */
    public static void setCodificacaoForcar(String codifForcar) {
        // This is a static field, so the value applies to every instance of the deliverer at once,
        // not only to the one being configured.
        codificacaoForcar = codifForcar;
    }

    // entrega em si {{{1

    /**
     * Entrega os bytes de texto do {@code conteudo} no arquivo {@code f} usando a codificação
     * {@code codificacao}.
     */
    @Override
    protected void salvarArquivo(File f, String conteudo, String codificacao) throws IOException {
        // A null content is saved as an empty string, so a message with no body still produces an
        // empty file rather than being skipped.
        Arquivo.salvarArquivo(f, conteudo == null ? "" : conteudo, codificacao);
    }

    // 1}}}
}
