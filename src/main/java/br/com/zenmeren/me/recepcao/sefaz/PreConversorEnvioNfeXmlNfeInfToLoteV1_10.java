package br.com.zenmeren.me.recepcao.sefaz;

import br.com.zenmeren.dfe.util.AssinaturaME;
import br.com.zenmeren.dfeholder.enums.MODELO_ME;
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
import br.inf.portalfiscal.nfe.EnviNFeDocument;
import br.inf.portalfiscal.nfe.NFeDocument;
import br.inf.portalfiscal.nfe.TEnviNFe;
import br.inf.portalfiscal.nfe.TNFe;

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
 * O pré-conversor considera que seu trabalho está finalizado assim que a escrita
 * do {@code XML} final acabar. Sendo assim a validação não é executada.
 *
 * @see FORMATO_INTEGRACAO#NFE_NFE_SEFAZ
 * @see FORMATO_INTEGRACAO#NFE_LOTE_SEFAZ
 */
public class PreConversorEnvioNfeXmlNfeInfToLoteV1_10 extends AbstractPreConversorEnvioBase {

    /**
     * Maps the root tag of the incoming XML to the layout it represents; the root tag alone
     * decides how much enveloping is needed.
     */
    private enum TIPO_XML_SEFAZ {
        /** Estrutura correta esperada do pedido. */
        ENVI("enviNFe"),
        /** A nota fiscal eletrônica sem o elemento {@code enviNFe} envelopando-o */
        NFE("NFe"),
        /** A estrutura interna da nota fiscal eletrônica, sem qualquer envelope. */
        INF("infNFe");

        private final String tagRaiz;

        private TIPO_XML_SEFAZ(String tagRaiz) {
            this.tagRaiz = tagRaiz;
        }

        /**
         * Exact, case-sensitive match on the root tag name; returns null for any unknown tag, so
         * callers must check for null.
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

    private static Logger log = Logger.getLogger(PreConversorEnvioNfeXmlNfeInfToLoteV1_10.class);

    @Override
    protected String preConverterParaString(EMensagemCrua emsg, EConteudoCustomizado ecustom)
            throws ConversaoException {
        // Signatures are removed before the layout is detected, so the root tag is read from the
        // unsigned document.
        String xml = emsg.getConteudo();
        // A plain substring test avoids a DOM parse when no signature is present; a prefixed tag
        // such as "<ds:Signature" does not match and is left in place.
        if (xml.contains("<Signature")) {
            try {
                log.debug("Removendo assinatura pre-existente.");
                Document doc = DOMUtil.parse(xml);
                // The model is fixed to NFE here, unlike the later versions, which take it from
                // getVersaoME().
                AssinaturaME.getInstance(MODELO_ME.NFE, doc).removerAssinaturas();
                xml = DOMUtil.documentToString(doc);
            } catch (SAXException | TransformerException e) {
                // Parse or serialization failures while removing the signature are reported as a
                // schema failure, with the original cause kept.
                throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaSchemaOobj(), e.getMessage(), e);
            }

        }
        // Throws ConversaoException for an unrecognised root, so tipo is never null past this
        // point.
        TIPO_XML_SEFAZ tipo = determinarTipo(xml);
        try {
            // Se vier em um dos layouts incorretos, deve ser envelopado no stub de enviNFe.
            if (tipo != TIPO_XML_SEFAZ.ENVI) {
                // O tipo infNFe deve ser envelopado no stub da NFe primeiramente
                if (tipo == TIPO_XML_SEFAZ.INF) {
                    // infNFe is wrapped in an NFe element first, so the parse in encloseInEnviNFe
                    // sees an NFe root; without the namespace the NFeDocument parse would not find
                    // its type.
                    xml = XMLParseUtil.encloseInTag(xml, "NFe xmlns=\"http://www.portalfiscal.inf.br/nfe\"");
                } else if (tipo != TIPO_XML_SEFAZ.NFE) {
                    // Qualquer outro valor deve ser dado como erro
                    throw new UnexpectedConversaoException(
                            MensagemBuilder.mensagemRejeicaoErroNaoCatalogadoOobj(), "Tipo inesperado: " + tipo);
                }
                // Both NFE input and INF input wrapped into NFe end here; ENVI input skips it and
                // is returned unchanged apart from signature removal.
                xml = encloseInEnviNFe(emsg, xml);
            }
            return xml;
        } catch (XmlException e) {
            throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaSchemaOobj(), e.getMessage(), e);
        } catch (IDLoteInvalidoException e) {
            // Only the lote ID is passed on; the original exception is not chained.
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
     * @throws XmlException caso ocorra algum erro de schema impedindo o processo
     *           de ser concluído.
     * @throws IDLoteInvalidoException caso o ID do lote seja inválido.
     */
    protected String encloseInEnviNFe(EMensagemCrua emsg, String xml) throws XmlException, IDLoteInvalidoException {
        // Parsed with the NFeDocument type, so a root other than NFe in that namespace raises
        // XmlException.
        NFeDocument nfe = NFeDocument.Factory.parse(xml, new XmlOptions().setDocumentType(NFeDocument.type));
        EnviNFeDocument enviDoc = EnviNFeDocument.Factory.newInstance(new XmlOptions().setDocumentType(EnviNFeDocument.type));
        TEnviNFe envi = enviDoc.addNewEnviNFe();
        // The lote ID comes from the message, so every batch built here holds exactly one note
        // with that ID.
        envi.setIdLote(ConversorUtil.getInstance().getIdLote(emsg).toString());
        // The batch version is copied from infNFe's version, so the envelope always matches the
        // note it carries.
        envi.setVersao(nfe.getNFe().getInfNFe().getVersao());
        envi.setNFeArray(new TNFe[]{nfe.getNFe()});

        return XmlBeanUtil.xmlText(enviDoc);
    }

    /**
     * Throws instead of returning null, keeping the caller free of null checks.
     */
    private TIPO_XML_SEFAZ determinarTipo(String xml) throws ConversaoException {
        String raiz = XMLParseUtil.getNomeTagRaiz(xml);
        TIPO_XML_SEFAZ tipo = TIPO_XML_SEFAZ.fromTagRaiz(raiz);
        if (tipo == null) {
            throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaConversaoTXTOobj(),
                    "Tag raiz não reconhecida: " + raiz);
        }

        return tipo;
    }

    @Override
    protected boolean suportaValidacao() {
        // Validation is not done here; the work ends once the batch XML is written.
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
        return VERSAO_ME.NFE_1_10;
    }
}
