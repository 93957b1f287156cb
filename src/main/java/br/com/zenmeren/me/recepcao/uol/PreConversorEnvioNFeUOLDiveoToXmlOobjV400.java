/*
 * Turns the fixed-layout TXT sent by UOL Diveo into regular NFe XML of version 4.00. Unlike the
 * 3.10 variant, the lot converter here is a class specific to 4.00 that takes only the raw
 * content. The target layout is therefore fixed by which class is used, not by getVersaoME().
 */
package br.com.zenmeren.me.recepcao.uol;

import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.me.FORMATO_INTEGRACAO;
import br.com.zenmeren.me.entidade.EConteudoCustomizado;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.AbstractPreConversorEnvioBase;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.nfe.util.XmlBeanUtil;

import org.apache.log4j.Logger;

/**
 * PreConversor do TXT de envio do sistema UOL Diveo para o XML regular da
 * versao 4.00
 * 
 */
public class PreConversorEnvioNFeUOLDiveoToXmlOobjV400 extends AbstractPreConversorEnvioBase {

    private static final Logger LOG = Logger.getLogger(PreConversorEnvioNFeUOLDiveoToXmlOobjV400.class);

    /**
     * Construtor com argumento
     * 
     * @param fazerValidacao Se deve ou nao ser feita validacao
     */
    public PreConversorEnvioNFeUOLDiveoToXmlOobjV400(boolean fazerValidacao) {
        // Only stores the validation flag through the base-class setter; suportaValidacao returns
        // true for this converter.
        setFazerValidacaoAntes(fazerValidacao);
    }

    @Override
    protected boolean suportaValidacao() {
        return true;
    }

    @Override
    protected String preConverterParaString(EMensagemCrua emsg, EConteudoCustomizado ecustom) throws ConversaoException {
        ConversorLoteNFeUOLDiveoV4_00 conv = new ConversorLoteNFeUOLDiveoV4_00(emsg.getConteudo());
        // Serializes the converter's XML object to text, logs it in full at debug level and
        // returns it as the conversion result.
        String xml = XmlBeanUtil.xmlText(conv.getXmlOobj());
        LOG.debug("XML resultante do UOL Diveo v. 4.00:\n" + xml);
        return xml;
    }

    @Override
    public FORMATO_INTEGRACAO getFormatoEntrada() {
        return FORMATO_INTEGRACAO.NFE_TXTFIXO;
    }

    @Override
    public FORMATO_INTEGRACAO getFormatoSaida() {
        return FORMATO_INTEGRACAO.NFE_XML_OOBJ;
    }

    @Override
    public VERSAO_ME getVersaoME() {
        return VERSAO_ME.NFE_4_00;
    }

}
