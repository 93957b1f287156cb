/*
 * Turns NF-e TXT content into version 2.00 XML through ConversorLoteTxtSPV2_00, using the batch id
 * that ConversorUtil derives from the message. PreConversorEnvioNfeTxtSpToXmlOobjV3_10 extends it
 * and keeps its formats and validation flag.
 */
package br.com.zenmeren.me.recepcao.txt;

import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.me.FORMATO_INTEGRACAO;
import br.com.zenmeren.me.entidade.EConteudoCustomizado;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.AbstractPreConversorEnvioBase;
import br.com.zenmeren.me.recepcao.ConversorUtil;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.mensagem.MensagemBuilder;

import org.apache.log4j.Logger;

/**
 * Efetua a conversao pelo conversor padrao TXT ==> XML para a versao 2.00.
 *
 */
public class PreConversorEnvioNfeTxtSpToXmlOobjV2_00 extends AbstractPreConversorEnvioBase {

    private static Logger log = Logger.getLogger(PreConversorEnvioNfeTxtSpToXmlOobjV2_00.class);

    @Override
    public FORMATO_INTEGRACAO getFormatoEntrada() {
        return FORMATO_INTEGRACAO.NFE_TXT_SP;
    }

    @Override
    public FORMATO_INTEGRACAO getFormatoSaida() {
        return FORMATO_INTEGRACAO.NFE_XML_OOBJ;
    }

    @Override
    public VERSAO_ME getVersaoME() {
        return VERSAO_ME.NFE_2_00;
    }

    @Override
    protected boolean suportaValidacao() {
        // Unlike the 1.10 and cancellation pre-converters, this one reports validation as
        // supported.
        return true;
    }

    @Override
    protected String preConverterParaString(EMensagemCrua emsg, EConteudoCustomizado ecustom) throws ConversaoException {
        String txt = emsg.getConteudo();
        try {
            String xml = ConversorLoteTxtSPV2_00.converter(txt, ConversorUtil.getInstance().getIdLote(emsg));
            log.debug("XML resultante do TXT-SP V. 2.00:\n"+xml); //$NON-NLS-1$
            return xml;
        }
        catch (Exception e) {
            // Catches every exception, an invalid batch id included, so all failures map to the
            // generic TXT conversion rejection rather than the id-specific one used for 1.10.
            throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaConversaoTXTOobj(), e.getMessage(), e);
        }
    }

}
