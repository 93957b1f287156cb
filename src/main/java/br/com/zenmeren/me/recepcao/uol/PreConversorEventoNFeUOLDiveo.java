/*
 * Turns a UOL Diveo event TXT into the standard event XML of version 1.00. The lot ID is read from
 * the raw message first, then passed with the content to ConversorLoteEventoNFeUOLDiveoImpl. That
 * converter's XML object is serialized with the wrapper-support XmlBeanUtil. Validation is
 * reported as unsupported, and the converter takes no constructor arguments.
 */
package br.com.zenmeren.me.recepcao.uol;

import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.me.FORMATO_INTEGRACAO;
import br.com.zenmeren.me.entidade.EConteudoCustomizado;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.AbstractPreConversorEventoNFeBase;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.me.recepcao.exception.IDLoteInvalidoException;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.model.xml.wrapper.support.XmlBeanUtil;

import org.apache.log4j.Logger;

/**
 * PreConversor do TXT de evento do sistema UOL Diveo para o XML padrao da
 * versao 1.00 de eventos
 * 
 */
public class PreConversorEventoNFeUOLDiveo extends AbstractPreConversorEventoNFeBase {

    private static final Logger LOG = Logger.getLogger(PreConversorEventoNFeUOLDiveo.class);

    public PreConversorEventoNFeUOLDiveo() {
    }

    @Override
    public FORMATO_INTEGRACAO getFormatoEntrada() {
        return FORMATO_INTEGRACAO.NFE_EVENTO_TXT_OOBJ;
    }

    @Override
    public FORMATO_INTEGRACAO getFormatoSaida() {
        return FORMATO_INTEGRACAO.NFE_EVENTO_XML_OOBJ;
    }

    @Override
    public VERSAO_ME getVersaoME() {
        return VERSAO_ME.NFE_EVENTO_1_00;
    }

    @Override
    protected boolean suportaValidacao() {
        return false;
    }

    @Override
    protected String preConverterParaString(EMensagemCrua emsg, EConteudoCustomizado ecustom) throws ConversaoException {
        LOG.debug("Convertendo evento UOL Diveo para XML Oobj");
        String idLote;
        try {
            // The lot ID has to be read before the event converter is built, because that
            // converter needs it as a string; the ID comes from the instance obtained with a null
            // argument.
            idLote = ConversorEventoNFeUOLDiveo.getInstance(null).getIdLote(emsg).toString();
        } catch (IDLoteInvalidoException e) {
            // An invalid lot ID becomes a ConversaoException carrying a rejection message built
            // from the offending ID, so no XML is produced for the message.
            throw new ConversaoException(MensagemBuilder.mensagemRejeicaoLoteIDInvalidoOobj(e.getIdLote()));
        }
        ConversorLoteEventoNFeUOLDiveoImpl conv = new ConversorLoteEventoNFeUOLDiveoImpl(idLote, emsg.getConteudo());
        String xml = XmlBeanUtil.xmlText(conv.getXmlOobj());
        LOG.debug("XML resultante do evento UOL Diveo:\n" + xml);
        return xml;
    }

}
