package br.com.zenmeren.me.util;

import br.com.zenmeren.me.retorno.exception.EntregaException;
import br.com.zenmeren.util.Arquivo;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.dom4j.Element;

/**
 * <p>
 * Entregador direto de arquivos binários numa pasta de saída.</p>
 */
public class PastaEntregadorArquivoBinario extends AbstractPastaEntregadorArquivo<byte[]> {

    // construtores {{{1
    
    /**
     * Cria um entregador para entregas na {@code pastaSaida}.
     *
     * @param pastaSaida {@link File} a pasta onde os arquivos serão entregues.
     * @param padroesRenomeio {@link Map} de padrões de renomeio de arquivos
     */
    public PastaEntregadorArquivoBinario(File pastaSaida, Map<String, String> padroesRenomeio)
            throws IOException {
        // A null encoding is passed because binary content is written as raw bytes and no charset
        // is ever applied.
        super(pastaSaida, null, padroesRenomeio);
    }

    /**
     * Cria um {@link PastaEntregadorArquivoBinario} a partir do
     * elemento Dom4j {@code xent}.
     *
     * @param xent {@link Element} com a configuração do entregador.
     */
    public PastaEntregadorArquivoBinario(Element xent) throws IOException {
        super(xent);
    }

    // entrega {{{1

    /**
     * Entrega o conteúdo {@code bytes} do arquivo {@code nome}.
     *
     * @param bytes os bytes com o conteúdo do arquivo a entregar.
     * @param parametros {@link Map} {@link String} para {@link Object} de
     * parâmetros da entrega, que neste caso devem conter a chave qualificadora
     * {@code nome:java.lang.String} indicando o nome do arquivo a ser entregue. 
     */
    public void entregar(byte[] bytes, Map<String, ? extends Object> parametros)
            throws EntregaException {
        // The file name is read from the "nome" parameter. A missing key gives a null name, and a
        // value that is not a String fails the cast with ClassCastException.
        ArquivoWrapper<byte[]> aw = new ArquivoConteudoBinarioWrapper(bytes, (String) parametros.get("nome"));
        this.entregarImpl(aw, parametros);
    }

    // métodos auxiliares {{{1
    /**
     * Entrega os bytes em formato binário do {@code conteudo} no arquivo {@code f}.
     */
    @Override
    protected void salvarArquivo(File f, byte[] conteudo, String codificacao) throws IOException {
        // The codificacao argument is ignored here; the bytes are written exactly as received.
        Arquivo.salvarArquivoBinario(f, conteudo);
    }

    // 1}}}
}
