/*
 * Base JMS listener for integration queues: it takes a text message, recovers the proc XML and
 * hands it, with the message's routing properties, to a subclass. novaMensagem unpacks compressed
 * payloads, consumirMensagem brackets the work with opening and closing the current JPA
 * EntityManager, and consumir reads the properties before calling the abstract
 * enviarIntegracaoPropria. Failures come back as false, except a non-text message, which throws
 * ReenfileirarException.
 */
package br.com.zenmeren.dfe;

import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.reader.TIPO_DOCUMENTO;
import br.com.zenmeren.util.Base64;
import br.com.zenmeren.util.fila.ConsumidorListener;
import br.com.zenmeren.util.fila.exception.ReenfileirarException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.zip.GZIPInputStream;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TextMessage;

import org.apache.log4j.Logger;
import org.utils.core.dao.jpa.jse.JpaDaoImplJse;

/**
 * Consumidor comum dos serviços de integração.
 */
public abstract class ConsumidorIntegracaoJmsComum implements ConsumidorListener {

    private static final Logger LOGGER = Logger.getLogger(ConsumidorIntegracaoJmsComum.class);

    @Override
    public boolean novaMensagem(final String fila, final Message obj) throws ReenfileirarException {


        // Only TextMessage payloads are accepted; anything else throws instead of returning false.
        if (!(obj instanceof TextMessage)) {
            throw new ReenfileirarException("Não é possível consumir uma mensagem que não seja do tipo texto.");
        }

        String xmlProc;
        try {
            xmlProc = ((TextMessage) obj).getText();
            final TIPO_DOCUMENTO tipoDocumento = TIPO_DOCUMENTO.identificaTipoDocumento(xmlProc);
            // Text not recognised as a proc document is taken to be Base64 wrapping gzipped data,
            // which is decoded and unpacked before use.
            if (tipoDocumento.isNotProc()) {
                LOGGER.info("A mensagem nao é um proc, provavelmente esta compactada. Irei descompactar.");
                xmlProc = descompactarTexto(Base64.decodeString(xmlProc));
            }
        } catch (Exception e) {
            // Any failure reading or unpacking the text is logged and returns false without
            // calling the subclass.
            LOGGER.error("Erro ao recuperar o XML PROC da mensagem.", e);
            return false;
        }

        return consumirMensagem(xmlProc, obj, fila);
    }

    private static String descompactarTexto(final byte[] dados) throws IOException, ClassNotFoundException {
        // resolveClass lets only java.lang.String through and resolveProxyClass rejects every
        // proxy, so the stream yields nothing but a String; any other object raises
        // InvalidClassException.
        try (ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(new ByteArrayInputStream(dados))) {
            @Override
            protected Class<?> resolveClass(final ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                if (!String.class.getName().equals(desc.getName())) {
                    throw new InvalidClassException(desc.getName(), "Tipo de objeto não permitido na mensagem.");
                }
                return super.resolveClass(desc);
            }

            @Override
            protected Class<?> resolveProxyClass(final String[] interfaces) throws IOException {
                throw new InvalidClassException("Tipo de objeto não permitido na mensagem.");
            }
        }) {
            return (String) in.readObject();
        }
    }

    private boolean consumirMensagem(final String xmlProc, final Message obj, final String fila) {

        try {
            LOGGER.debug("Abrindo o EntityManager....");
            JpaDaoImplJse.openCurrentEntityManager();

            return this.consumir(xmlProc, obj);

        } catch (Exception e) {
            // Any exception from consumir, including one thrown by the subclass, is logged and
            // turned into false.
            LOGGER.trace(e.getMessage(), e);
            LOGGER.error(String.format("Erro ao processar: %s. Irei reenfileirar e tentar novamente mais tarde no "
                    + "proximo ciclo...", fila));
            return false;
        } finally {
            LOGGER.debug("Fechando o EntityManager....");
            JpaDaoImplJse.closeCurrentEntityManager();
        }
    }

    private boolean consumir(final String xmlProc, final Message message) throws JMSException {

        // The type is identified again on the unpacked XML, because novaMensagem only used it to
        // decide whether to decompress.
        final TIPO_DOCUMENTO tpDoc = TIPO_DOCUMENTO.identificaTipoDocumento(xmlProc);

        // Keys come from IntegracaoJMSConstants, the same ones EnfileiradorIntegracaoJMS writes;
        // chave_acesso and tipo_evento may be absent, in which case JMS returns null, and
        // tipo_ambiente, stored as an Integer, is read back as a String by JMS property
        // conversion.
        final String chaveAcesso = message.getStringProperty(IntegracaoJMSConstants.PROPRIEDADE_CHAVE_ACESSO.getValue());
        final ChaveAcesso chave = new ChaveAcesso(chaveAcesso);
        final String tipoAmbiente = message.getStringProperty(IntegracaoJMSConstants.PROPRIEDADE_TIPO_AMBIENTE.getValue());
        final TIPO_AMBIENTE tpAmb = TIPO_AMBIENTE.fromValue(tipoAmbiente);
        final String tipoEvento = message.getStringProperty(IntegracaoJMSConstants.PROPRIEDADE_TIPO_EVENTO.getValue());
        final String nomeServico = message.getStringProperty(IntegracaoJMSConstants.PROPRIEDADE_NOME_SERVICO.getValue());

        return this.enviarIntegracaoPropria(xmlProc, tpDoc, chave, tpAmb, tipoEvento, nomeServico);
    }

    /**
     * Subclasses deliver the document to their own integration and return whether it was consumed;
     * the modelo property is not passed on.
     */
    protected abstract boolean enviarIntegracaoPropria(final String xmlProc, final TIPO_DOCUMENTO tpDoc,
                                                       final ChaveAcesso chave, final TIPO_AMBIENTE tpAmb,
                                                       final String tipoEvento, final String nomeServico);

}
