/*
 * Accepts SEFAZ-lot inutilização messages for NFE_3_00 and NFCE_3_00 and returns them as XML text.
 * The raw content is parsed into an InutNFeDocument bean and serialized back with XmlBeanUtil, so
 * no field is added or changed here. Validation is switched off through suportaValidacao, and only
 * a parse failure is turned into a rejection.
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
import br.inf.portalfiscal.nfe3_00.InutNFeDocument;

import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;

public class PreConversorInutilizacaoNfeSefaz3_00 extends AbstractPreConversorInutilizacaoBase {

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
        // Both checks compare enum constants by reference, so a null versao falls into this branch
        // and returns false rather than throwing.
        if (versao != VERSAO_ME.NFCE_3_00 && versao != VERSAO_ME.NFE_3_00) {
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
            // Setting the document type makes XmlBeans bind the content as InutNFeDocument instead
            // of picking a type from the root element's name.
            XmlOptions xmlOpts = new XmlOptions().setDocumentType(InutNFeDocument.type);
            InutNFeDocument docSefaz = InutNFeDocument.Factory.parse(emsg.getConteudo(), xmlOpts);
            return XmlBeanUtil.xmlText(docSefaz);
        } catch (XmlException e) {
            throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaSchema(), e);
        }

    }
}
