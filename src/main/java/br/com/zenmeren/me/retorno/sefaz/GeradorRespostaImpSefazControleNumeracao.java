/*
 * Recognizes plain raw NFC-e messages from the numbering-control flow, so that the inherited
 * raw-batch response logic answers them.
 */
package br.com.zenmeren.me.retorno.sefaz;

import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.sefaz.ConversorEnvioNfceXmlSefazControleNumeracao;

public class GeradorRespostaImpSefazControleNumeracao extends GeradorRespostaCruaLoteNfeSefaz {

    @Override
    public boolean reconhece(EMensagemCrua msg) {
        String nome = msg.getMetaMensagem().getNome().toLowerCase();
        // The exact class test excludes EMensagemCrua subclasses. The lowercased name test accepts
        // "NFCE-CTRL-123.XML", and any other name is left to the control converter.
        return (msg.getClass().equals(EMensagemCrua.class))
                && (nome.matches("nfce-ctrl-[0-9]{1,15}\\.xml")
                || ConversorEnvioNfceXmlSefazControleNumeracao.getInstance(null).reconhece(msg));
    }

}
