/*
 * Publishes proc documents and proc events to one JMS queue whose name is the queue prefix
 * followed by the service name. Each public method pulls the unmasked access key, the environment
 * and either the model or the event description out of its input, builds message properties
 * through retornarPropriedades, and sends the XML through enfileirar, which compresses and
 * Base64-encodes it. Two entry points take persisted entities and two take XML wrapper types;
 * ConsumidorIntegracaoJmsComum reads the same properties on the receiving side.
 */
package br.com.zenmeren.dfe;

import br.com.zenmeren.afp.FactoryUtil;
import br.com.zenmeren.me.entidade.MensagemEletronicaXml;
import br.com.zenmeren.me.entidade.ProcDFe;
import br.com.zenmeren.me.entidade.evento.ProcEventoDFe;
import br.com.zenmeren.model.xml.wrapper.dfe.IXmlDFe;
import br.com.zenmeren.model.xml.wrapper.dfe.IXmlEventoDFe;
import br.com.zenmeren.model.xml.wrapper.dfe.IXmlProcDFe;
import br.com.zenmeren.model.xml.wrapper.dfe.IXmlProcEventoDFe;
import br.com.zenmeren.model.xml.wrapper.support.XmlBeanUtil;
import br.com.zenmeren.util.ArquivoCompress;
import br.com.zenmeren.util.Base64;
import br.com.zenmeren.util.fila.EnfileiradorInsistente;
import br.com.zenmeren.util.fila.EnfileiramentoException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlOptions;

public class EnfileiradorIntegracaoJMS {

    private static final Logger LOGGER = Logger.getLogger(EnfileiradorIntegracaoJMS.class);
    /**
     * Created once in the constructor and reused for every send; the getter exposes this same
     * object.
     */
    private EnfileiradorInsistente enfileirador;

    public EnfileiradorIntegracaoJMS(final String nomeServico, final String fila) {
        // Queue name is fila + nomeServico with no separator, so a prefix and a service name are
        // simply joined.
        this.enfileirador = FactoryUtil.getFactory()
                .create(EnfileiradorInsistente.class, new Object[]{fila + nomeServico});
    }

    public void enfileirarProcDFeModeloNovo(final IXmlProcDFe xmlProcDFe, final String nomeServico)
            throws EnfileiramentoException {
        // The access key is used without its mask, both as a message property and in log lines.
        final IXmlDFe xmlDFe = xmlProcDFe.getXmlDFe();
        final String chaveAcesso = xmlDFe.getChaveAcessoType().getNoMask();

        final Map<String, Object> props = this.retornarPropriedadesDFe(
                nomeServico,
                chaveAcesso,
                xmlDFe.getTipoAmbiente(),
                xmlDFe.getModelo().toString());
        // The wrapper supplies its XML text directly, whereas the entity variant must extract it
        // through getXmlByProcDFe.
        this.enfileirarDFe(xmlProcDFe.getXmlText(), chaveAcesso, props);
    }

    public void enfileirarProcDFe(final ProcDFe procDFe, final String nomeServico) throws EnfileiramentoException {
        final MensagemEletronicaXml eletronicaXml = procDFe.getDFe();
        final String chaveAcesso = eletronicaXml.getChaveAcesso().getNoMask();

        final Map<String, Object> props = this.retornarPropriedadesDFe(
                nomeServico,
                chaveAcesso,
                eletronicaXml.getAmbiente().getValue(),
                eletronicaXml.getModelo().getCodigoModelo());

        final String xml = this.getXmlByProcDFe(procDFe);
        this.enfileirarDFe(xml, chaveAcesso, props);
    }

    public void enfileirarProcEventoDFe(final ProcEventoDFe procEventoDFe, final String nomeServico)
            throws EnfileiramentoException {
        final String chaveAcesso = procEventoDFe.getChaveAcesso().getNoMask();

        final Map<String, Object> props = this.retornarPropriedadesEvento(
                nomeServico,
                chaveAcesso,
                procEventoDFe.getTpAmb().getValue(),
                procEventoDFe.getTpEvento().getDescricao());
        this.enfileirarEvento(procEventoDFe.getXmlProc(), chaveAcesso, props);
    }

    public void enfileirarProcEventoDFeModeloNovo(final IXmlProcEventoDFe xmlProcEventoDFe, final String nomeServico)
            throws EnfileiramentoException {
        final IXmlEventoDFe xmlEvento = xmlProcEventoDFe.getXmlEvento();
        final String chaveAcesso = xmlEvento.getChaveAcessoType().getNoMask();

        final Map<String, Object> props = this.retornarPropriedadesEvento(
                nomeServico,
                chaveAcesso,
                xmlEvento.getTipoAmbienteType().getValue(),
                xmlEvento.getTipoEventoType().getDescricao());

        this.enfileirarEvento(xmlProcEventoDFe.getXmlText(), chaveAcesso, props);
    }

    private void enfileirar(final String xml, final String chaveAcesso, final Map<String, Object> props,
                            final String mesagemLog)
            throws EnfileiramentoException {
        String xmlToQueue;

        // The XML declaration is adjusted to UTF-8 before compression, so the consumer gets that
        // header once it unpacks the text.
        final String xmlComCabecalhoGarantido = XmlBeanUtil.ajustarXmlDeclParaUtf8(xml);
        try {
            // Normal path: gzip then Base64, giving text the consumer does not recognise as a proc
            // and therefore unpacks.
            xmlToQueue = Base64.encodeBytes(ArquivoCompress.zipWithGzip(xmlComCabecalhoGarantido));
            LOGGER.info("Mensagem compactada: " + chaveAcesso);
        } catch (final IOException e) {
            xmlToQueue = xmlComCabecalhoGarantido;
            LOGGER.trace(e.getMessage(), e);
            LOGGER.warn("Ocorreu um erro ao tentar zipar a mensagem antes de enviar para fila. Vou enviar sem zipar");
        }

        LOGGER.info(String.format("Enfileirando %s para a integracao: %s", mesagemLog, chaveAcesso));

        // The props map travels as message properties; enqueue failures propagate as
        // EnfileiramentoException.
        this.enfileirador.enfileirar(xmlToQueue, props);
    }

    private void enfileirarDFe(final String xml, final String chaveAcesso, final Map<String, Object> props)
            throws EnfileiramentoException {
        this.enfileirar(xml, chaveAcesso, props, "ProcDFe");
    }

    private void enfileirarEvento(final String xml, final String chaveAcesso, final Map<String, Object> props)
            throws EnfileiramentoException {
        this.enfileirar(xml, chaveAcesso, props, "ProcEvento");
    }


    private Map<String, Object> retornarPropriedadesDFe(final String nomeServico, final String chaveAcesso,
                                                        final Integer tipoAmbiente, final String modelo) {

        return this.retornarPropriedades(nomeServico, chaveAcesso, tipoAmbiente, modelo, null);
    }

    private Map<String, Object> retornarPropriedadesEvento(final String nomeServico, final String chaveAcesso,
                                                           final Integer tipoAmbiente, final String descricaoEvento) {

        return this.retornarPropriedades(nomeServico, chaveAcesso, tipoAmbiente, null, descricaoEvento);
    }

    /**
     * nome_servico and tipo_ambiente are always put, even when null, and the other three keys only
     * when non-blank. A document call passes no event description and an event call no model, so
     * each message carries at most four keys: chave_acesso and modelo for a document, or
     * chave_acesso and tipo_evento for an event, on top of the two fixed ones.
     */
    private Map<String, Object> retornarPropriedades(final String nomeServico, final String chaveAcesso,
                                                     final Integer tipoAmbiente, final String modelo,
                                                     final String descricaoEvento) {
        final Map<String, Object> props = new HashMap<>();
        props.put(IntegracaoJMSConstants.PROPRIEDADE_NOME_SERVICO.getValue(), nomeServico);
        props.put(IntegracaoJMSConstants.PROPRIEDADE_TIPO_AMBIENTE.getValue(), tipoAmbiente);

        if (StringUtils.isNotBlank(chaveAcesso)) {
            props.put(IntegracaoJMSConstants.PROPRIEDADE_CHAVE_ACESSO.getValue(), chaveAcesso);
        }

        if (StringUtils.isNotBlank(descricaoEvento)) {
            props.put(IntegracaoJMSConstants.PROPRIEDADE_TIPO_EVENTO.getValue(), descricaoEvento);
        }

        if (StringUtils.isNotBlank(modelo)) {
            props.put(IntegracaoJMSConstants.PROPRIEDADE_MODELO.getValue(), modelo);
        }
        return props;
    }

    private String getXmlByProcDFe(final ProcDFe procDFe) {
        final XmlOptions xmlOptions = new XmlOptions().setUseDefaultNamespace()
                .setSaveNoXmlDecl()
                .setSaveAggressiveNamespaces();
        // resgata o xml inteiro do proc
        final XmlCursor cursor = procDFe.getXmlObject().newCursor();
        // push and pop save and restore the cursor position, because toFirstChild moves the cursor
        // when it finds a child.
        cursor.push();
        // Raw text is taken only when the cursor is at the document start and the document has no
        // child element, meaning it holds text alone.
        final boolean wanRawText = cursor.isStartdoc() && // We're at start of doc
                !cursor.toFirstChild(); // and there's no first child
        cursor.pop();

        final String xml;
        if (wanRawText) {
            xml = cursor.getTextValue();
        } else {
            // Otherwise the proc is serialised with the default namespace, without an XML
            // declaration and with fewer repeated namespace declarations.
            xml = cursor.xmlText(xmlOptions);
        }
        return xml;
    }

    public EnfileiradorInsistente getEnfileirador() {
        return this.enfileirador;
    }

}
