/*
 * Converts a print batch to and from GZIP-compressed XML with root envImp. Writing uses a StAX
 * stream writer: each message is serialized by XStream, Base64-encoded and placed in its own dfe
 * element under dfes, followed by optional impressora and copiasDfePainel elements and a reimp
 * element that is always present. Reading decompresses the bytes and walks StAX events, raising a
 * flag on each known start tag and consuming it on the next text event. Both directions share the
 * one static XStream instance, configured once in the static block.
 */
package br.com.zenmeren.me.entidade.envelope.xmlbind;

import br.com.zenmeren.me.entidade.EMensagemEletronicaPojo;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeLoteImpressao;
import br.com.zenmeren.util.exception.BindingException;
import br.com.zenmeren.util.xml.XMLStreamUtils;

import com.thoughtworks.xstream.XStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.fusesource.hawtbuf.ByteArrayInputStream;

/**
 *
 * Envelope que contém um array de notas e informações adicionais para envio
 * para impressão.
 *
 */
public class EnvelopeLoteImpressaoXmlBind {

    /**
     * One XStream instance serves both toXML and fromXML; the static block below limits which
     * types fromXML accepts.
     */
    private static final XStream XS = new XStream();
    private static final Logger LOGGER = Logger.getLogger(EnvelopeLoteImpressaoXmlBind.class);

    static {
        // After the default security setup, only types under the br.com.zenmeren package tree can be
        // deserialized; any other type in a dfe payload makes fromXML fail.
        XStream.setupDefaultSecurity(XS);
        XS.allowTypesByWildcard(new String[] {"br.com.zenmeren.**"});
    }

    /**
     * Gera a stream de bytes compactado em GZIP do envelope de dados para
     * transmissão de notas fiscais para impressão
     *
     * @param env EEnvelopeLoteImpressao
     * @return array de bytes em GZIP
     * @throws BindingException
     */
    public static byte[] bind(EEnvelopeLoteImpressao env) throws BindingException {

        // The streams are declared outside the try block so the finally block can close whichever
        // were opened.
        ByteArrayOutputStream output = null;
        GZIPOutputStream gZipStream = null;
        XMLStreamWriter xMLStreamWriter = null;

        try {

            final XMLOutputFactory xMLOutputFactory = XMLOutputFactory.newInstance();

            output = new ByteArrayOutputStream();
            gZipStream = new GZIPOutputStream(output);

            // The writer encodes UTF-8 into the GZIP stream, which compresses into the in-memory
            // buffer.
            xMLStreamWriter = xMLOutputFactory.createXMLStreamWriter(gZipStream, "UTF-8");

            xMLStreamWriter.writeStartDocument();
            xMLStreamWriter.writeStartElement("envImp");

            // Null and empty lists both omit dfes, and unbind turns either into an empty list.
            if (env.getDfes() != null && env.getDfes().size() > 0) {

                LOGGER.debug("Gerando mensagem com ".concat(env.getDfes().size() + "").concat(" notas."));

                xMLStreamWriter.writeStartElement("dfes");

                for (EMensagemEletronicaPojo dfe : env.getDfes()) {

                    xMLStreamWriter.writeStartElement("dfe");

                    // Base64 keeps the XStream markup as plain text inside dfe; every 3 bytes
                    // become 4 characters, so 300 bytes of XML take 400 characters before
                    // compression.
                    final byte[] xmlBytes = XS.toXML(dfe).getBytes(StandardCharsets.UTF_8);
                    final String xmlBase64 = Base64.getEncoder().encodeToString(xmlBytes);

                    xMLStreamWriter.writeCharacters(xmlBase64);
                    xMLStreamWriter.writeEndElement();

                }

                xMLStreamWriter.writeEndElement();

            }

            // A blank printer name is omitted, matching unbind, which also ignores blank names.
            if (StringUtils.isNotBlank(env.getImpressora())) {

                xMLStreamWriter.writeStartElement("impressora");
                xMLStreamWriter.writeCharacters(env.getImpressora());
                xMLStreamWriter.writeEndElement();
            }

            if (env.getCopiasDfePainel() != null) {

                xMLStreamWriter.writeStartElement("copiasDfePainel");
                xMLStreamWriter.writeCharacters(env.getCopiasDfePainel().toString());
                xMLStreamWriter.writeEndElement();
            }

            // reimp is always written, as "true" or "false".
            xMLStreamWriter.writeStartElement("reimp");
            xMLStreamWriter.writeCharacters(env.isReimpressao() + "");
            xMLStreamWriter.writeEndElement();

            xMLStreamWriter.writeEndElement();
            xMLStreamWriter.writeEndDocument();
            // Flushing pushes pending data, but the GZIP trailer is written only when the GZIP
            // stream is closed in the finally block.
            xMLStreamWriter.flush();

            gZipStream.flush();
            output.flush();

            LOGGER.debug("Retornando array de bytes para enfileirar");

        } catch (RuntimeException | XMLStreamException | IOException e) {
            LOGGER.error(e.getMessage(), e);
            throw new BindingException(e);
        } finally {

            // Close order matters: closing a StAX writer leaves its underlying stream open,
            // closing the GZIP stream finishes the compressed data and its trailer, and closing
            // the byte buffer has no effect. So toByteArray after the finally block returns
            // complete GZIP data.
            XMLStreamUtils.closeQuietly(xMLStreamWriter);
            IOUtils.closeQuietly(gZipStream);
            IOUtils.closeQuietly(output);
        }

        return output.toByteArray();
    }

    /**
     * Le o XML de notas para impressão de forma iterativa.
     *
     * @param xml array de bytes em GZIP com o xml do envelope
     * @return EEnvelopeLoteImpressao
     * @throws BindingException
     */
    public static EEnvelopeLoteImpressao unbind(byte[] xml) throws BindingException {

        final EEnvelopeLoteImpressao env = new EEnvelopeLoteImpressao();

        GZIPInputStream input = null;
        ByteArrayInputStream bis = null;
        XMLEventReader reader = null;

        try {

            // Each flag is set by one start tag and cleared once the following text event has been
            // consumed, so text is routed by the most recent recognized element.
            boolean dfe = false, impressora = false, copiasDfePainel = false, reimpressao = false;
            final List<EMensagemEletronicaPojo> dfes = new ArrayList<>();

            LOGGER.debug("Criando streams para fazer descompressão e leitura da mensagem");

            // The input bytes are wrapped in hawtbuf's ByteArrayInputStream, and the GZIP stream
            // decompresses them for the reader.
            bis = new ByteArrayInputStream(xml);
            input = new GZIPInputStream(bis);

            final XMLInputFactory factory = XMLInputFactory.newInstance();
            // desabilita DTD e entidades externas
            factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            factory.setProperty(XMLInputFactory.IS_COALESCING, true);
            reader = factory.createXMLEventReader(input, "UTF-8");

            LOGGER.debug("Começando a ler o xml de impressão");

            while (reader.hasNext()) {
                XMLEvent event = reader.nextEvent();

                switch (event.getEventType()) {
                    case XMLStreamConstants.START_ELEMENT:
                        final StartElement elemento = event.asStartElement();
                        final String tagName = elemento.getName().getLocalPart();

                        // Tag names are compared ignoring case; envImp, dfes and any other element
                        // set no flag, so their whitespace text is ignored.
                        if (tagName.equalsIgnoreCase("dfe")) {

                            dfe = true;
                        } else if (tagName.equalsIgnoreCase("impressora")) {

                            impressora = true;
                        } else if (tagName.equalsIgnoreCase("reimp")) {

                            reimpressao = true;
                        } else if (tagName.equalsIgnoreCase("copiasDfePainel")) {

                            copiasDfePainel = true;
                        }
                        break;
                    case XMLStreamConstants.CHARACTERS:
                        final String conteudo = event.asCharacters().getData();

                        // The factory coalesces adjacent text, so a dfe's text arrives as a single
                        // characters event.
                        if (dfe) { // conteudo xml nota fiscal
                            EMensagemEletronicaPojo eMsg;

                            try {
                                LOGGER.debug("Decodificando Base64 da eng_mensagem_eletronica...");
                                // If Base64 decoding or XStream parsing fails, the raw text is
                                // parsed as XML; if that also fails, the outer catch rethrows it
                                // as BindingException.
                                String xmlDecoded = new String(Base64.getDecoder().decode(conteudo), StandardCharsets.UTF_8);
                                eMsg = (EMensagemEletronicaPojo) XS.fromXML(xmlDecoded);

                            } catch (Exception e) {
                                LOGGER.warn("Erro ao decodificar eng_mensagem_eletronica, tentando ler o xml sem decodificar", e);
                                eMsg = (EMensagemEletronicaPojo) XS.fromXML(conteudo);
                            }

                            dfes.add(eMsg);
                            dfe = false;
                        }

                        if (impressora) {
                            final String impressoraString = conteudo;

                            if (StringUtils.isNotBlank(impressoraString)) {

                                LOGGER.debug("Imprimindo usando a impressora: ".concat(impressoraString));
                                env.setImpressora(impressoraString);
                            }

                            impressora = false;
                        }

                        if (reimpressao) {

                            // Boolean.parseBoolean yields true only for "true" in any case; any
                            // other text gives false.
                            env.setReimpressao(Boolean.parseBoolean(conteudo));
                            reimpressao = false;
                        }

                        if (copiasDfePainel) {

                            // Non-numeric text throws NumberFormatException, which the outer catch
                            // wraps in BindingException.
                            env.setCopiasDfePainel(Integer.valueOf(conteudo));
                            copiasDfePainel = false;
                        }

                        break;

                    case XMLStreamConstants.CDATA:
                        LOGGER.info("CDATA encontrado, entando ler como texto");
                        // For a CDATA event, getElementText reads the element's remaining text,
                        // which is parsed as XML without Base64 decoding; only a dfe is handled
                        // this way.
                        final String cndataDfe = reader.getElementText();

                        if (dfe) {

                            final EMensagemEletronicaPojo eMsg = (EMensagemEletronicaPojo) XS.fromXML(cndataDfe);
                            dfes.add(eMsg);
                            dfe = false;
                        }

                        break;
                    default:
                        break;
                }

            }

            // The list is set even when no dfe was found, so callers get an empty list, not null.
            env.setDfes(dfes);

            LOGGER.debug("EEvenlopeImpressaoLote gerado com ".concat(env.getDfes().size() + "").concat(" notas."));

        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            throw new BindingException(e);
        } finally {
            // Each close runs quietly, so a failure while closing does not replace the result or
            // an exception already thrown.
            IOUtils.closeQuietly(input);
            IOUtils.closeQuietly(bis);
            XMLStreamUtils.closeQuietly(reader);
        }

        return env;
    }

}
