/*
 * Pre-converts SEFAZ-lot inutilização messages into the declared XML output format for versions
 * NFE_1_07, NFE_1_10 and NFE_2_00. The framework base class calls the overridden hooks, and this
 * class hands the real conversion of the raw message to ConversorInutNfeSefazAntigo. Any failure
 * during that conversion is reported as a ConversaoException.
 */
package br.com.zenmeren.me.recepcao.sefaz;

import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.me.FORMATO_INTEGRACAO;
import br.com.zenmeren.me.entidade.EConteudoCustomizado;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.AbstractPreConversorInutilizacaoBase;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.mensagem.MensagemBuilder;

public class PreConversorInutilizacaoNfeSefaz extends AbstractPreConversorInutilizacaoBase {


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
        // A null versao throws NullPointerException here, because a switch on an enum dereferences
        // its value; every other constant returns false.
        switch (versao) {
            case NFE_1_07:
            case NFE_1_10:
            case NFE_2_00:
                return true;
            default:
                return false;
        }
    }

    @Override
    protected boolean suportaValidacao() {
        return false;
    }

    @Override
    protected String preConverterParaString(EMensagemCrua emsg, EConteudoCustomizado ecustom) throws ConversaoException {
        try {
            //innutilização
            ConversorInutNfeSefazAntigo convInut = new ConversorInutNfeSefazAntigo(null);
            return convInut.converterInutXml(emsg);
        } catch (Exception e) {
            throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaSchemaOobj(), e.getMessage(), e);
        }

    }
}
