/*
 * Intercepts NFSe sending converters. converter delegates to the wrapped converter and returns its
 * result after casting it to EEnvelopeNFSe, with no further processing. wraps matches only
 * ConversorNFSeFake instances. Every other interface method forwards to the wrapped converter
 * except getModelo, which returns null.
 */
package br.com.zenmeren.me.controle;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeNFSe;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.entidade.envelope.EMensagemProcessavel;
import br.com.zenmeren.me.recepcao.Conversor;
import br.com.zenmeren.me.recepcao.ReconhecedorPadraoEntrada;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.recepcao.conversor.internal.nfse.ConversorNFSeFake;
import br.com.zenmeren.util.fila.FalhaComunicacaoException;

import org.apache.log4j.Logger;

/**
 * Esta classe serve para fazer uma interceptação em uma mensagem de envio de NFSe
 */
public class ConversorNFSeWrapper implements Conversor {

    private static final Logger LOG = Logger.getLogger(ConversorLoteWrapper.class);
    private final Conversor conversor;

    public ConversorNFSeWrapper(Conversor conversor) {
        this.conversor = conversor;
    }

    @Override
    public EMensagemProcessavel converter(EMensagemCrua msg) throws ConversaoException, FalhaComunicacaoException {
        LOG.debug("convertendo NFSe...");
        // The cast is the only check made on the result; a result of another type fails with
        // ClassCastException.
        EEnvelopeNFSe env = (EEnvelopeNFSe) conversor.converter(msg);

        return env;
    }

    @Override
    public boolean reconhece(EMensagemCrua msg) {
        return conversor.reconhece(msg);
    }

    static public boolean wraps(Conversor conv) {
        // Only ConversorNFSeFake instances are selected for wrapping.
        return (conv instanceof ConversorNFSeFake);
    }

    @Override
    public String getPadraoEntradaDefault() {
        return conversor.getPadraoEntradaDefault();
    }

    @Override
    public ReconhecedorPadraoEntrada getReconhecedor() {
        return conversor.getReconhecedor();
    }

    @Override
    public String identificarOriginador(EMensagemCrua msg) {
        return conversor.identificarOriginador(msg);
    }

    @Override
    public MODELO_ME getModelo() {
        // Returns null instead of the wrapped converter's model.
        return null;
    }

    @Override
    public String toString() {
        return (this.getClass().getSimpleName() + "[" + conversor.getClass().getName() + "]");
    }
}
