/*
 * Rejects a batch envelope whose combined message XML is longer than a fixed limit, and logs the
 * batch identification before throwing.
 */
package br.com.zenmeren.me.internalizacao;

import br.com.zenmeren.me.entidade.ELoteMensagemEletronicaPojo;
import br.com.zenmeren.me.entidade.ELotePojo;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeLote;
import br.com.zenmeren.me.entidade.envelope.EMensagemProcessavel;
import br.com.zenmeren.me.recepcao.exception.ValidacaoException;
import br.com.zenmeren.mensagem.MensagemBuilder;

import java.util.List;

import org.apache.log4j.Logger;

public class ValidadorInternalizacaoLote implements ValidadorInternalizacao<EMensagemProcessavel> {

    private static Logger log = Logger.getLogger(ValidadorInternalizacaoLote.class);
    private static ValidadorInternalizacaoLote instance = new ValidadorInternalizacaoLote();

    private ValidadorInternalizacaoLote() {
    }

    public static ValidadorInternalizacao getInstance() {
        return instance;
    }

    @Override
    public void validar(EMensagemProcessavel emp) throws ValidacaoException {
        // The cast assumes an EEnvelopeLote; any other message type raises ClassCastException.
        ELotePojo lote = ((EEnvelopeLote) emp).getLote();

        List<? extends ELoteMensagemEletronicaPojo> lmes = lote.getListLoteMensagemEletronica();
        // Sum of String.length() values, which are character counts of each message's current XML;
        // a message with null XML adds nothing.
        int tam = 0;
        for (ELoteMensagemEletronicaPojo lme : lmes) {
            String xml = lme.getMensagemEletronica().getXmlVigente();
            if (xml == null) {
                continue;
            }
            tam += xml.length();
        }

        // The test is strictly greater, so a total of exactly 512000 passes. Example: XMLs of
        // 300000 and 250000 characters give 550000, and the batch is rejected.
        if (tam > 512000) {
            log.warn(String.format("Tamanho do lote (%s bytes) excede o limite: %s", tam, lote.getIdentificacao()));
            throw new ValidacaoException(MensagemBuilder.mensagemRejeicaoTamanhoMensagemExcedeuOobj());
        }
    }

}
