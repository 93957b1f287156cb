/*
 * Turns the fixed-layout TXT sent by UOL Diveo into regular NFe XML of version 3.10. The getters
 * declare the TXT-to-XML formats and the version, and validation is reported as supported.
 * preConverterParaString hands the raw content to ConversorLoteNFeUOLDiveoImpl and serializes the
 * XML object that converter builds.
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
 * versao 3.10
 * 
 */
public class PreConversorEnvioNFeUOLDiveoToXmlOobjV310 extends AbstractPreConversorEnvioBase {

    private static final Logger LOG = Logger.getLogger(PreConversorEnvioNFeUOLDiveoToXmlOobjV310.class);

    /**
     * Construtor com argumento
     * 
     * @param fazerValidacao Se deve ou nao ser feita validacao
     */
    public PreConversorEnvioNFeUOLDiveoToXmlOobjV310(boolean fazerValidacao) {
        // The flag is kept by the base class through its setter; this class stores no state of its
        // own.
        setFazerValidacaoAntes(fazerValidacao);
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
        return VERSAO_ME.NFE_3_10;
    }

    @Override
    protected boolean suportaValidacao() {
        return true;
    }

    @Override
    public String preConverterParaString(EMensagemCrua emsg, EConteudoCustomizado ecustom) throws ConversaoException {
        // The version is passed from getVersaoME(), so the lot converter and the reported version
        // stay in step.
        ConversorLoteNFeUOLDiveoImpl conv = new ConversorLoteNFeUOLDiveoImpl(getVersaoME(), emsg.getConteudo());
        // The serialized XML is the conversion result; it is logged in full at debug level before
        // being returned.
        String xml = XmlBeanUtil.xmlText(conv.getXmlOobj());
        LOG.debug("XML resultante do UOL Diveo v. 3.10:\n" + xml);
        return xml;
    }

}
