/*
 * Listens on a named JMS queue for batch envelopes sent back for reissue, rebuilds each one and
 * hands it to ControleMotorPeriferico after a configured wait. novaMensagem parses the message
 * text into an EEnvelopeLote and passes it to internalizar. internalizar regenerates the first
 * message's QR code, strips and reapplies the batch signatures, then queues the batch. The
 * constructor only builds the consumer; nothing is read until start launches it on its own thread.
 */
package br.com.zenmeren.me.internalizacao.recorrencia;

import br.com.zenmeren.exception.TokenNaoEncontradoException;
import br.com.zenmeren.me.controle.ControleMotorPeriferico;
import br.com.zenmeren.me.entidade.ELotePojo;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeLote;
import br.com.zenmeren.me.entidade.envelope.xmlbind.EnvelopeLoteXmlBind;
import br.com.zenmeren.me.negocio.NLoteME;
import br.com.zenmeren.me.recepcao.exception.ValidacaoException;
import br.com.zenmeren.me.util.AssinadorME;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.exception.BindingException;
import br.com.zenmeren.util.fila.ConsumidorListener;
import br.com.zenmeren.util.fila.ConsumidorNotificante;
import br.com.zenmeren.util.fila.ConsumidorNotificanteBuilder;
import br.com.zenmeren.util.fila.EnfileiramentoException;

import javax.jms.Message;
import javax.jms.TextMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConsumidorTransmissorRecorrenciaResposta implements ConsumidorListener {

    private static final Logger LOG = LoggerFactory.getLogger(ConsumidorTransmissorRecorrenciaResposta.class);
    private final ConsumidorNotificante consumidorFilaLocal;

    public ConsumidorTransmissorRecorrenciaResposta() {
        // Registers this object as the listener for the named queue; the builder's second argument
        // is null.
        consumidorFilaLocal = new ConsumidorNotificanteBuilder("oobj_reemissao_nfce_MTP", null, this).build();
    }

    @Override
    public boolean novaMensagem(String fila, Message obj) {

        LOG.info("Nova mensagem sendo consumida da fila {}", fila);

        // A non-text message makes the cast throw ClassCastException, which falls into the generic
        // catch and is discarded like any other failure.
        try {

            // Converte a mensagem da fila em um envelope de lote
            EEnvelopeLote envelopeLote = EnvelopeLoteXmlBind.unbind(((TextMessage) obj).getText());

            // Internaliza o lote para reemissao
            internalizar(envelopeLote);

        } catch (EnfileiramentoException e) {
            LOG.error("Falha ao enfileirar para reemissao da nota, irei tentar novamente", e);
            // Only an enqueue failure returns false, marking the message as not handled so that it
            // can be tried again; every other exception falls through to return true.
            return false;
        } catch (Exception e) {
            // Descarta a mensagem para evitar looping infinito caso o erro se repita
            LOG.error("Falha ao preparar reemissao, irei descartar para não gerar recorrencia de erro", e);
        }

        return true;

    }

    public void internalizar(EEnvelopeLote envelopeLote)
            throws TokenNaoEncontradoException, EnfileiramentoException, BindingException, ValidacaoException {
        LOG.info("Iniciando solicitação reemissão da nota {}", envelopeLote.getIdentificacao());

        ELotePojo lote = envelopeLote.getLote();

        // Gera novo QR Code para a primeira mensagem do lote
        NLoteME.setNewQRCode(envelopeLote.getLote().getPrimeiraME(), Boolean.TRUE, Boolean.TRUE);
        // Old signatures are removed after the QR code is replaced, and the batch is then signed
        // again with the configured certificate, so the new signatures are computed over the
        // changed message.
        AssinadorME.removerAssinaturasLote(lote);

        // Assina novamente o lote
        AssinadorME.assinarLote(MTPConfig.getLocCert(), lote);

        // Pega a instancia do controle de fila
        ControleMotorPeriferico controlePeriferico = ControleMotorPeriferico.getInstance();

        // Internaliza o lote com o tempo de espera configurado para reemissao
        controlePeriferico.internalizar(envelopeLote, getTempoEsperaReemissao(lote.getUnidade()));

        LOG.info("Sucesso na solicitação de reemissão da nota {}", envelopeLote.getIdentificacao());
    }

    private int getTempoEsperaReemissao(UCpfCnpj cnpj) {
        // The wait time is looked up in the configuration of the batch's own unit, not in a global
        // setting.
        return MTPConfig.getInstance(cnpj).getInt(MTPConfig.MTP_KEYS.TEMPO_DE_ESPERA_REEMISSAO_POR_FALHA_ASSINATURA);
    }

    public void start() {
        // The thread is non-daemon, so it keeps the JVM alive while the consumer runs; each call
        // to start launches another thread over the same consumer.
        Thread t = new Thread(consumidorFilaLocal, ConsumidorTransmissorRecorrenciaResposta.class.getSimpleName());
        t.setDaemon(false);
        t.start();
    }

}
