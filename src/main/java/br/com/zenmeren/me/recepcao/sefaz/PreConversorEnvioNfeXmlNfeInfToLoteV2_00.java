package br.com.zenmeren.me.recepcao.sefaz;

import br.com.zenmeren.dfe.util.AssinaturaME;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.me.FORMATO_INTEGRACAO;
import br.com.zenmeren.me.entidade.EConteudoCustomizado;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.AbstractPreConversorEnvioBase;
import br.com.zenmeren.me.recepcao.ConversorUtil;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.me.recepcao.exception.IDLoteInvalidoException;
import br.com.zenmeren.me.recepcao.exception.UnexpectedConversaoException;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.nfe.util.XmlBeanUtil;
import br.com.zenmeren.util.xml.DOMUtil;
import br.com.zenmeren.util.xmltransform.XMLParseUtil;
import br.inf.portalfiscal.nfe2_00.EnviNFeDocument;
import br.inf.portalfiscal.nfe2_00.NFeDocument;
import br.inf.portalfiscal.nfe2_00.TEnviNFe;
import br.inf.portalfiscal.nfe2_00.TNFe;

import javax.xml.transform.TransformerException;

import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Pré-conversor que toma como entrada uma mensagem que pode estar em um dos
 * seguintes formatos definidos pela SEFAZ:
 * <ul>
 * <li>enviNFe - Lote de nota fiscal eletrônica já envelopado;</li>
 * <li>NFe - Estrutura da nota fiscal eletrônica;</li>
 * <li>infNFe - Estrutura interna da nota fiscal eletrônica, sem envelope.</li>
 * </ul>
 * <p>
 * O seu resultado será sempre o conteúdo contido na tag raiz {@code enviNFe}.
 * </p>
 * <p>
 * Operações executadas neste préconversor:
 * <ul>
 * <li>Remoção de assinaturas pré-existentes.</li>
 * <li>Definir a versão do lote a partir da versão da nota.</li>
 * <li>Envelopar o XML do pedido de acordo com o layout da SEFAZ.</li>
 * </ul>
 *
 * @see FORMATO_INTEGRACAO#NFE_NFE_SEFAZ
 * @see FORMATO_INTEGRACAO#NFE_LOTE_SEFAZ
 */
public class PreConversorEnvioNfeXmlNfeInfToLoteV2_00
        extends AbstractPreConversorEnvioBase {

    /**
     * Protected so the 3.x and 4.00 subclasses reuse the same root-tag detection.
     */
    protected enum TIPO_XML_SEFAZ {
        /** Estrutura correta esperada do pedido. */
        ENVI("enviNFe"),
        /** A nota fiscal eletrônica sem o elemento {@code enviNFe} */
        NFE("NFe"),
        /** Estrutura interna da nota fiscal eletrônica, sem qualquer envelope. */
        INF("infNFe");

        private final String tagRaiz;

        private TIPO_XML_SEFAZ(String tagRaiz) {
            this.tagRaiz = tagRaiz;
        }

        /**
         * Exact, case-sensitive match; returns null for any root tag not listed.
         */
        public static TIPO_XML_SEFAZ fromTagRaiz(String tagRaiz) {
            for (TIPO_XML_SEFAZ sefaz : TIPO_XML_SEFAZ.values()) {
                if (sefaz.tagRaiz.equals(tagRaiz)) {
                    return sefaz;
                }
            }
            return null;
        }
    };

    protected static Logger log = Logger.getLogger(PreConversorEnvioNfeXmlNfeInfToLoteV2_00.class);

    @Override
    protected String preConverterParaString(EMensagemCrua emsg, EConteudoCustomizado ecustom)
            throws ConversaoException {
        // Signature removal comes first so that layout detection and enveloping work on unsigned
        // XML.
        String xml = emsg.getConteudo();
        // Cheap substring test before any parse; only an unprefixed "<Signature" tag triggers
        // removal.
        if (xml.contains("<Signature")) {
            try {
                log.debug("Removendo assinatura pre-existente.");
                Document doc = DOMUtil.parse(xml);
                // The model comes from getVersaoME(), so subclasses built for NFCE remove
                // signatures under that model.
                AssinaturaME.getInstance(getVersaoME().getModelo(), doc).removerAssinaturas();
                xml = DOMUtil.documentToString(doc);
            } catch (SAXException | TransformerException e) {
                // DOM parse or serialization errors become a schema-failure rejection, keeping the
                // cause.
                throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaSchemaOobj(), e.getMessage(), e);
            }

        }
        // Never null here; determinarTipo throws on an unknown root.
        TIPO_XML_SEFAZ tipo = determinarTipo(xml);
        try {
            // Se vier em um dos layouts incorretos, deve ser envelopado no stub de enviNFe.
            if (tipo != TIPO_XML_SEFAZ.ENVI) {
                // O tipo infNFe deve ser envelopado no stub da NFe
                // primeiramente
                if (tipo == TIPO_XML_SEFAZ.INF) {
                    // infNFe gains an NFe parent in the NFe namespace so encloseInEnviNFe can
                    // parse it as an NFeDocument.
                    xml = XMLParseUtil.encloseInTag(xml, "NFe xmlns=\"http://www.portalfiscal.inf.br/nfe\"");
                } else if (tipo != TIPO_XML_SEFAZ.NFE) {
                    // qualquer outro valor deve ser dado como erro
                    throw new UnexpectedConversaoException(
                            MensagemBuilder.mensagemRejeicaoErroNaoCatalogadoOobj(),
                            new StringBuilder("Tipo inesperado: ").append(tipo).toString());
                }
                // Dispatched virtually: subclasses override this to use their own version's schema
                // classes.
                xml = encloseInEnviNFe(emsg, xml);
            }
            // An enviNFe input returns here untouched apart from signature removal.
            return xml;

        } catch (XmlException e) {
            throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaSchemaOobj(), e.getMessage(), e);
        } catch (IDLoteInvalidoException e) {
            // Only the rejected lote ID is reported; the cause is not chained.
            throw new ConversaoException(MensagemBuilder.mensagemRejeicaoLoteIDInvalidoOobj(e.getIdLote()));
        }
    }

    /**
     * Enclausura o tipo <code>NFe</code> abaixo do elemento <code>enviNFe</code>
     * para representar um lote de um elemento, com o ID de lote obtido para a
     * mensagem.
     *
     * @param emsg a mensagem original, usada para obter o ID do lote.
     * @param xml o <code>XML</code> da nota fiscal eletrônica.
     * @return o <code>XML</code> da nota fiscal eletrônica transformado em um lote
     *         conforme especificado pela SEFAZ.
     * @throws XmlException caso ocorra algum erro de schema.
     * @throws IDLoteInvalidoException caso o ID do lote seja inválido.
     */
    protected String encloseInEnviNFe(EMensagemCrua emsg, String xml)
            throws XmlException, IDLoteInvalidoException {
        // XmlException is raised if the root is not NFe in the 2.00 namespace.
        NFeDocument nfe = NFeDocument.Factory.parse(xml, new XmlOptions().setDocumentType(NFeDocument.type));
        EnviNFeDocument enviDoc = EnviNFeDocument.Factory.newInstance(
                new XmlOptions().setDocumentType(EnviNFeDocument.type));
        TEnviNFe envi = enviDoc.addNewEnviNFe();
        // One note per batch, with the ID taken from the message.
        envi.setIdLote(ConversorUtil.getInstance().getIdLote(emsg).toString());
        // The envelope version follows the note's infNFe version rather than a fixed value.
        envi.setVersao(nfe.getNFe().getInfNFe().getVersao());
        envi.setNFeArray(new TNFe[] { nfe.getNFe() });

        return XmlBeanUtil.xmlText(enviDoc);
    }

    /**
     * Dado o XML de um lote enviado para recepção de NFE's na SEFAZ, retorna o
     * {@link TIPO_XML_SEFAZ} de acordo com a tagRaiz do documento passado.
     * 
     * @param xml o <code>XML</code> de NFE ou lote de NFE's
     * @return o tipo de lote a ser trabalhado.
     * @throws ConversaoException caso a tag raiz não seja reconhecida
     */
    protected TIPO_XML_SEFAZ determinarTipo(String xml) throws ConversaoException {
        String raiz = XMLParseUtil.getNomeTagRaiz(xml);
        TIPO_XML_SEFAZ tipo = TIPO_XML_SEFAZ.fromTagRaiz(raiz);
        if (tipo == null) {
            throw new ConversaoException(
                    MensagemBuilder.mensagemRejeicaoFalhaConversaoTXTOobj(),
                    new StringBuilder().append("Tag raiz nao reconhecida: ")
                            .append(raiz).toString());
        }

        return tipo;
    }

    @Override
    protected boolean suportaValidacao() {
        // Validation is not supported by this pre-converter.
        return false;
    }

    @Override
    public FORMATO_INTEGRACAO getFormatoEntrada() {
        return FORMATO_INTEGRACAO.NFE_NFE_SEFAZ;
    }

    @Override
    public FORMATO_INTEGRACAO getFormatoSaida() {
        return FORMATO_INTEGRACAO.NFE_LOTE_SEFAZ;
    }

    @Override
    public VERSAO_ME getVersaoME() {
        return VERSAO_ME.NFE_2_00;
    }
}
