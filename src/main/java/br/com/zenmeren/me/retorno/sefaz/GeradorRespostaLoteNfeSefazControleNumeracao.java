/*
 * Recognizes NF-e batch envelopes from the numbering-control flow, and response building is
 * inherited.
 */
package br.com.zenmeren.me.retorno.sefaz;

import br.com.zenmeren.me.entidade.envelope.EEnvelopeLote;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.sefaz.ConversorEnvioNfeXmlSefazControleNumeracao;

public class GeradorRespostaLoteNfeSefazControleNumeracao extends GeradorRespostaLoteNfeSefaz {

    @Override
    public boolean reconhece(EMensagemCrua env) {
        String nome = env.getMetaMensagem().getNome().toLowerCase();
        // The message must be an EEnvelopeLote. Its lowercased name must match lotenfe-ctrl-, 1 to
        // 15 digits and .xml (e.g. "loteNFe-ctrl-42.xml"), or else the NF-e control converter must
        // accept it.
        return (env instanceof EEnvelopeLote)
                && (nome.matches("lotenfe-ctrl-[0-9]{1,15}\\.xml")
                || ConversorEnvioNfeXmlSefazControleNumeracao.getInstance(null).reconhece(env));
    }

}
