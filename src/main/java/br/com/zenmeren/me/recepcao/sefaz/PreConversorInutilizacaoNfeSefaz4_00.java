/*
 * Accepts SEFAZ-lot inutilização messages for NFE_4_00 and NFCE_4_00, serializes them as XML and
 * fills in two parts the input may omit. After parsing, the infInut Id attribute is built from the
 * element's own fields when it is absent, and an xServ element is inserted when it is missing.
 * Both edits are plain text substitutions on the serialized string, made by the private helpers
 * once the parse has succeeded. The null checks read the parsed bean, so the two edits do not
 * affect each other.
 */
package br.com.zenmeren.me.recepcao.sefaz;

import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.me.FORMATO_INTEGRACAO;
import br.com.zenmeren.me.entidade.EConteudoCustomizado;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.AbstractPreConversorInutilizacaoBase;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.model.xml.wrapper.support.XmlBeanUtil;
import br.inf.portalfiscal.nfe4_00.InutNFeDocument;
import br.inf.portalfiscal.nfe4_00.TInutNFe;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;

public class PreConversorInutilizacaoNfeSefaz4_00 extends AbstractPreConversorInutilizacaoBase {

    @Override
    public FORMATO_INTEGRACAO getFormatoEntrada() {
        return FORMATO_INTEGRACAO.NFE_LOTE_SEFAZ;
    }

    @Override
    public FORMATO_INTEGRACAO getFormatoSaida() {
        return FORMATO_INTEGRACAO.NFE_XML_OOBJ;
    }

    @Override
    public VERSAO_ME getVersaoME() {
        return null;
    }

    @Override
    public boolean isCompativel(VERSAO_ME versao) {
        if (versao != VERSAO_ME.NFCE_4_00 && versao != VERSAO_ME.NFE_4_00) {
            return false;
        }
        return true;
    }

    @Override
    protected boolean suportaValidacao() {
        return false;
    }

    @Override
    protected String preConverterParaString(EMensagemCrua emsg, EConteudoCustomizado ecustom) throws ConversaoException {
        try {

            // This builder stays empty and unused unless infInut lacks an Id.
            StringBuilder tagInfInutId = new StringBuilder();
            XmlOptions xmlOpts = new XmlOptions().setDocumentType(InutNFeDocument.type);
            InutNFeDocument docSefaz = InutNFeDocument.Factory.parse(emsg.getConteudo(), xmlOpts);
            String xmlToText = XmlBeanUtil.xmlText(docSefaz);

            TInutNFe inutNFe = docSefaz.getInutNFe();
            TInutNFe.InfInut inut = inutNFe.getInfInut();
            if (Objects.isNull(inut.getId())) {

                // The Id is "ID", then cUF, ano, CNPJ and mod, then serie left-padded with zeros
                // to 3 digits and nNFIni and nNFFin each padded to 9. For example, serie "1"
                // becomes "001" and nNFIni "25" becomes "000000025".
                tagInfInutId.append("ID")
                        .append(inut.getCUF().toString())
                        .append(inut.getAno())
                        .append(inut.getCNPJ())
                        .append(inut.getMod().toString())
                        .append(StringUtils.leftPad(inut.getSerie(), 3, "0") + StringUtils.leftPad(inut.getNNFIni(), 9, "0"))
                        .append(StringUtils.leftPad(inut.getNNFFin(), 9, "0"));

                xmlToText = preencherXmlComId(xmlToText, tagInfInutId);
            }

            // The check reads the parsed bean, not the edited text, so the Id substitution above
            // cannot change its outcome.
            if (Objects.isNull(inut.getXServ())) {
                xmlToText = adicionarTagXServer(xmlToText);
            }

            return xmlToText;
        } catch (XmlException e) {
            throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaSchema(), e);
        }
    }

    private String preencherXmlComId(String xmlToText, StringBuilder tagInfInutId) {
        // String.replace rewrites every literal "<infInut>". If the serializer writes the tag with
        // a prefix or attributes, nothing matches and the text comes back unchanged.
        return xmlToText.replace("<infInut>", inserirComponenteIdTagInfInut(tagInfInutId));
    }

    private String inserirComponenteIdTagInfInut(StringBuilder tagInfInutId) {
        // Produces the opening tag with the Id attribute, for example <infInut Id="ID...">, which
        // replaces the bare tag.
        return new StringBuilder().append("<infInut Id=\"").append(tagInfInutId.toString()).append("\"").append(">").toString();
    }

    private String adicionarTagXServer(String xmlToText) {
        // Places xServ with value INUTILIZAR just before cUF. As with the Id, every "<cUF>"
        // occurrence is replaced, and a prefixed tag is left as it is.
        return xmlToText.replace("<cUF>", "<xServ>INUTILIZAR</xServ>\n<cUF>");
    }

}
