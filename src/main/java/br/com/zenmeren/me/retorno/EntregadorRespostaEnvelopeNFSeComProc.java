/*
 * Saves processed NFS-e results. A single ConversorNFSeFake, created at construction, does both
 * recognition and conversion. entregar converts each message to an EEnvelopeNFSe and passes it,
 * with the delivery properties, to SalvamentoProcEngines. It declares no checked exceptions and
 * catches nothing.
 */
package br.com.zenmeren.me.retorno;

import br.com.zenmeren.me.entidade.envelope.EEnvelopeNFSe;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.retorno.acoes.SalvamentoProcEngines;
import br.com.zenmeren.recepcao.conversor.internal.nfse.ConversorNFSeFake;

import java.util.List;
import java.util.Map;

import org.dom4j.Element;

public class EntregadorRespostaEnvelopeNFSeComProc implements EntregadorResposta {

    private ConversorNFSeFake conversorNFSeFake;

    /**
     * The configuration element is ignored. Delegating to the no-argument constructor makes both
     * paths create the converter.
     */
    public EntregadorRespostaEnvelopeNFSeComProc(Element ignored) {
        this();
    }

    public EntregadorRespostaEnvelopeNFSeComProc() {
        conversorNFSeFake = new ConversorNFSeFake();
    }

    @Override
    public boolean reconhece(EMensagemCrua msgProc, List<EMensagemCrua> msgs) {
        return conversorNFSeFake.reconhece(msgProc);
    }

    @Override
    public void entregar(List<EMensagemCrua> mensagensProcessaveis, Map<String, ? extends Object> props) {
        for (EMensagemCrua mensagem : mensagensProcessaveis) {
            // The cast relies on the converter returning an EEnvelopeNFSe for each message it
            // recognized; anything else throws ClassCastException.
            EEnvelopeNFSe envelope = (EEnvelopeNFSe) conversorNFSeFake.converter(mensagem);
            salvarProc(envelope, props);
        }
    }


    private void salvarProc(EEnvelopeNFSe envelope, Map<String, ? extends Object> props) {
        SalvamentoProcEngines salvamentoProcEngines;
        salvamentoProcEngines = new SalvamentoProcEngines(envelope, props);
        salvamentoProcEngines.salvar();
    }
}
