package br.com.zenmeren.me.separacao;

import br.com.zenmeren.me.entidade.envelope.EEnvelopeLote;
import br.com.zenmeren.me.separacao.exception.SeparacaoException;

/**
 * Esta interface deve ser implementada por todas as classes que desejam separar
 * um envelope de lote.
 * 
 * <pre>
 * 
 *     ..
 *      separador.separar( env );
 *      separador2.separar( env2, delaySegundos );
 *     ..
 * 
 * </pre>
 * 
 */
public interface Separador {

    /**
     * Cria e envia o arquivo para separação,
     * para ser processada de acordo com a fila definida
     *
     * @param msg a mensagem ser separada
     * @param delaySegundos atraso em segundos para se processar
     */
    public void separar(EEnvelopeLote msg, Integer delaySegundos) throws SeparacaoException;

    /**
     * Cria e envia o arquivo para separação,
     * para ser processada de acordo com a fila definida
     *
     * @param msg a mensagem ser separada
     */
    public void separar(EEnvelopeLote msg) throws SeparacaoException;
}
