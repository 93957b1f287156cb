/*
 * Parses an XML string once and answers key-based value lookups for it. The constructor builds the
 * DOM and works out the document's version from its type. It then rejects unrecognised types or
 * unsupported versions, and builds an XPathReader with the key configuration for that version and
 * type. All of this finishes before the object exists, so every getter can rely on the final
 * fields. Values read through getValueString and getValueBoolean are cached per key in one map, so
 * repeated lookups of the same key skip the XPath evaluation.
 */
package br.com.zenmeren.recebe.popula2;

import br.com.zenmeren.dfeholder.enums.TIPO_EMISSAO;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.me.reader.TIPO_DOCUMENTO;
import br.com.zenmeren.recebe.validator.utils.XPathConfigFactory;
import br.com.zenmeren.util.xml.XPathReader;
import br.com.zenmeren.util.xmltransform.XmlUtil;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.utils.core.exceptions.RegraNegocioException;
import org.utils.core.mensagem.TypeMessage;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class PopuladorImpl2 implements Populador2 {
    private static final Logger LOGGER = Logger.getLogger(PopuladorImpl2.class);

    private final Document document;
    private final XPathReader reader;
    private final TIPO_EMISSAO tipoEmissao;
    private final VERSAO_ME versao_me;
    private final TIPO_DOCUMENTO tipo_documento;
    private final String xmlConteudo;

    /**
     * Cache of non-null string values by key, shared by both value getters. Null results are not
     * stored, so a missing element is evaluated again on every call.
     */
    private Map<String, Object> map = new HashMap<>();

    public PopuladorImpl2(String xmlConteudo) throws RegraNegocioException {
        // The document type is detected from the raw text, before any DOM parsing.
        this(xmlConteudo, TIPO_DOCUMENTO.identificaTipoDocumento(xmlConteudo));
    }

    public PopuladorImpl2(String xmlConteudo, TIPO_DOCUMENTO tipoDocumento) throws RegraNegocioException {
        this.xmlConteudo = xmlConteudo;
        this.tipo_documento = tipoDocumento;

        try {
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            // Impede a resolução de entidades e DTDs externas (XXE)
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            // A parser implementation that doesn't recognise one of these features throws
            // ParserConfigurationException, which ends in the documentBuilder error below.
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            this.document = documentBuilder.parse(new InputSource(new StringReader(this.xmlConteudo)));

            // The version is read from both the DOM and the raw text. It is then paired with the
            // type's model and operation to pick the VERSAO_ME constant.
            this.versao_me = VERSAO_ME.from(TIPO_DOCUMENTO.identificaVersao(document, this.xmlConteudo),
                                            this.tipo_documento.getModelo(),
                                            this.tipo_documento.getOperacao());

            LOGGER.debug("Versão Documento: " + versao_me);
            // This check runs before the reader is built, so no XPath configuration is looked up
            // for an unrecognised type or unsupported version.
            if (!this.tipo_documento.isReconhecido() || !this.tipo_documento.isVersaoSuportada(versao_me.getVersao())) {
                String msg = "Arquivo com características não suportado: " +
                             String.format("Tipo Documento = %s | Versão = %s", this.tipo_documento, this.versao_me);

                LOGGER.debug(msg);
                throw new RegraNegocioException(msg, TypeMessage.ERRO);
            }

            LOGGER.debug("Tipo Documento e Versão Documento Reconhecido pelo Vantor");
            // The key-to-XPath configuration is chosen by both the version and the document type.
            this.reader = new XPathReader(document, XPathConfigFactory.getXPathConfig(versao_me.getVersao(), tipo_documento));

            // tpEmis is taken from the first such tag in the raw text rather than through the
            // reader. When it is absent or blank, tipoEmissao stays null.
            String tpEmis = XmlUtil.getConteudoPrimeiraTag(this.xmlConteudo,"tpEmis");
            this.tipoEmissao = (StringUtils.isNotBlank(tpEmis)) ? TIPO_EMISSAO.fromValue(tpEmis, versao_me.getModelo()): null;

        } catch (IOException e) {
            LOGGER.error(e);
            throw new RegraNegocioException("Falha ao obter o conteúdo dos bytes para a identificação da versão." , TypeMessage.ERRO);
        } catch (ParserConfigurationException e) {
            LOGGER.error(e);
            throw new RegraNegocioException("Erro interno ao criar o documentBuilder." , TypeMessage.ERRO);
        } catch (SAXException e) {
            LOGGER.error(e);
            throw new RegraNegocioException("Erro ao realizar o parse do inputStream." , TypeMessage.ERRO);
        }
    }

    @Override
    public String getValueString(String key) {
        // Looks in the cache first. On a miss the reader evaluates the key, and a non-null result
        // is cached. The cast relies on the cache holding only reader strings, which both getters
        // ensure.
        Object value = this.map.get(key);
        if (value == null) {
            value = this.reader.getValorString(key);
            if (value != null) {
                this.map.put(key, value);
            }
        }
        return (String) value;
    }

    @Override
    public Boolean getValueBoolean(String key) {
        // Shares the cache with getValueString and stores the raw string, not the Boolean, so both
        // getters can read the same key.
        Object value = this.map.get(key);
        if (value == null) {
            value = this.reader.getValorString(key);
            if (value != null) {
                this.map.put(key, value);
            }
        }
        // Boolean.valueOf gives true only for "true" in any letter case. Values such as "1" or
        // "yes" give false, and a missing value gives null.
        return value != null ? Boolean.valueOf(value.toString()) : null;
    }

    @Override
    public Document getDocument() {
        return this.document;
    }

    @Override
    public XPathReader getReader() {
        return this.reader;
    }

    @Override
    public VERSAO_ME getVersao() {
        return this.versao_me;
    }

    @Override
    public TIPO_DOCUMENTO getTipoDocumento() {
        return tipo_documento;
    }

    @Override
    public TIPO_EMISSAO getTipoEmissao() {
        return tipoEmissao;
    }

    @Override
    public String getXmlConteudo() {
        return this.xmlConteudo;
    }
}
