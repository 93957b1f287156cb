/*
 * Converts SEFAZ reply XML into the ANB Farma layout with an XSLT stylesheet chosen by operation.
 * The constructor reads the stylesheet for its OPERACAO from the classpath, parses it with dom4j
 * and compiles one Transformer. Each call to transformListEMensagemCrua then reuses that
 * Transformer on the first message of the list, rewriting that message's content and name in
 * place.
 */
package br.com.zenmeren.me.retorno.sefaz.anbfarma;

import br.com.zenmeren.dfeholder.enums.OPERACAO;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.retorno.exception.RetornoRuntimeException;
import br.com.zenmeren.util.Arquivo;
import br.com.zenmeren.util.xml.Dom4JUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.DocumentResult;
import org.dom4j.io.DocumentSource;

public class ANBFarmaXSLTransformer
{
    private static final Logger LOG = Logger.getLogger(ANBFarmaXSLTransformer.class);

    /**
     * Stylesheet resources for ENVIO, EVENTO and INUTILIZACAO, read relative to the classpath.
     */
    private static final String ENVIO_XSL_RELATIVE_PATH =
            "xsl/anbfarma/NFe005a_RetConsReciNFe_SefazToANBFarma.xslt";
    private static final String EVENTO_XSL_RELATIVE_PATH =
            "xsl/anbfarma/NFe005a_RetEnvEventoNFe_SefazToANBFarma.xslt";
    private static final String INUT_XSL_RELATIVE_PATH =
            "xsl/anbfarma/NFe005a_RetInutNFe_SefazToANBFarma.xslt";

    private OPERACAO operacao;
    /**
     * Compiled from the operation's stylesheet in the constructor and reused by every
     * applyTransform call.
     */
    private Transformer internalTransformer;

    public ANBFarmaXSLTransformer(OPERACAO operacao)
    {
        this.operacao = operacao;

        try
        {
            // The helper returns the stylesheet's content rather than a path, and that text is
            // parsed as an XML document before compilation.
            String xslConteudo = getCaminhoXslRelativoAOperacao();
            Document xslDocument = Dom4JUtil.parse(xslConteudo);
            TransformerFactory factory = TransformerFactory.newInstance();

            DocumentSource xslStream = new DocumentSource(xslDocument);
            internalTransformer = factory.newTransformer(xslStream);
        }
        catch (DocumentException | TransformerConfigurationException e)
        {
            String error = new StringBuilder("Falha na inicializacao do transformer XSLT da ANB ")
                    .append("Farma para operacao de ").append(operacao).toString();
            LOG.error(error, e);
        }
        catch (IOException e)
        {
            // Read failures and an unsupported operation, whose FileNotFoundException is an
            // IOException, are rethrown unchecked, so construction fails.
            String error = "Arquivo nao encontrado";
            LOG.error(error, e);
            throw new RetornoRuntimeException(error, e);
        }
    }

    private String getCaminhoXslRelativoAOperacao() throws IOException
    {
        // A null operation defaults to ENVIO, and the field itself is overwritten, not just the
        // local choice.
        if (operacao == null)
        {
            operacao = OPERACAO.ENVIO;
        }

        switch (operacao)
        {
            case ENVIO:
                return Arquivo.lerResourceRelativoClasspathString(ENVIO_XSL_RELATIVE_PATH);
            case INUTILIZACAO:
                return Arquivo.lerResourceRelativoClasspathString(INUT_XSL_RELATIVE_PATH);
            case EVENTO:
                return Arquivo.lerResourceRelativoClasspathString(EVENTO_XSL_RELATIVE_PATH);
            default:
                // Any other OPERACAO constant gets no stylesheet, and this exception reaches the
                // constructor's IOException handler.
                throw new FileNotFoundException(new StringBuilder("Nao foi possivel determinar ")
                        .append("o arquivo XSL pois a operacao eh desconhecida: ")
                        .append(operacao).toString());
        }
    }

    public List<EMensagemCrua> transformListEMensagemCrua(List<EMensagemCrua> eMensagemCruas,
                                                          String nome)
    {
        // TODO Permitir aplicar as mudancas em todas as mensagens, em vez de apenas na primeira

        if (eMensagemCruas != null && !eMensagemCruas.isEmpty())
        {
            // Only the first message is converted. A null or empty list is returned as is, and any
            // further messages in the list stay untouched.
            EMensagemCrua mensagemCrua = eMensagemCruas.get(0);
            String xmlSefaz = mensagemCrua.getConteudo();
            LOG.debug(new StringBuilder("XML Sefaz que sera transformado em XML ANB Farma:\n")
                    .append(xmlSefaz).toString());

            String xmlAnbFarma = applyTransform(xmlSefaz);
            LOG.debug(new StringBuilder("XML ANB Farma resultante:\n")
                    .append(xmlAnbFarma).toString());

            // The message is changed in place, so the returned list is the same one passed in, now
            // carrying ANB Farma content and the given name.
            mensagemCrua.setConteudo(xmlAnbFarma);
            mensagemCrua.getMetaMensagem().setNome(nome);
        }

        return eMensagemCruas;
    }

    private String applyTransform(String xmlRetEnvEvento)
    {
        try
        {
            // Each reply is parsed to a dom4j document, run through the compiled stylesheet into a
            // DocumentResult and serialized back to an XML string.
            Document docXmlEvento =  Dom4JUtil.parse(xmlRetEnvEvento);
            DocumentSource in = new DocumentSource(docXmlEvento);
            DocumentResult out = new DocumentResult();
            internalTransformer.transform(in, out);
            return out.getDocument().asXML();
        }
        catch (DocumentException e)
        {
            // Parse and transform failures are both logged and then rethrown as
            // RetornoRuntimeException, so they propagate out of transformListEMensagemCrua.
            String error = "Falha ao realizar parse do documento XML Evento Sefaz";
            LOG.error(error, e);
            throw new RetornoRuntimeException(error, e);
        }
        catch (TransformerException e)
        {
            String error = "Falha ao realizar transformacao do documento XML Evento Sefaz para "
                    + "XML ANB Farma";
            LOG.error(error, e);
            throw new RetornoRuntimeException(error, e);
        }
    }
}
