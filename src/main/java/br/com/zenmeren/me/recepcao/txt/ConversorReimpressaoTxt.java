/*
 * Recognises single reprint requests named impressao-<digits>.txt and converts them to a reprint
 * envelope with ConversorReimpressaoUtil. The constructor swaps in a recogniser tied to this
 * converter and its xconv element, and for an exact instance of this class it stores itself as the
 * object getInstance returns. reconhece and getReconhecedor both use that recogniser.
 */
package br.com.zenmeren.me.recepcao.txt;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeReimpressao;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.Conversor;
import br.com.zenmeren.me.recepcao.ConversorReimpressaoUtil;
import br.com.zenmeren.me.recepcao.ReconhecedorPadraoEntrada;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;

import org.dom4j.Element;

public class ConversorReimpressaoTxt implements Conversor {
    
    private static ConversorReimpressaoTxt instance = null;
    /**
     * Only digits may follow impressao-, so impressao-12.txt matches, but impressao-lote-12.txt
     * and impressao-cfe-12.txt, which the other reprint converters handle, do not.
     */
    private final static String PADRAO_MSG_IMPRESSAO_TXT = "([a-zA-Z0-9 \\-_]*[\\\\\\/])*impressao-[0-9]{1,100}\\.txt";
    private ReconhecedorPadraoEntrada reconhecedor = new ReconhecedorPadraoEntrada(PADRAO_MSG_IMPRESSAO_TXT);
    private ConversorReimpressaoUtil util = new ConversorReimpressaoUtil();
    
    public ConversorReimpressaoTxt(Element xconv) {
        reconhecedor = new ReconhecedorPadraoEntrada(this, xconv);
        if (getClass().equals(ConversorReimpressaoTxt.class)) {
            instance = this;
        }
    }
    
    public static ConversorReimpressaoTxt getInstance(Element xconv) {
        // Reuses any instance a constructor already stored; in that case xconv is ignored.
        if (instance == null) {
            instance = new ConversorReimpressaoTxt(xconv);
        }
        return instance;
    }

    @Override
    public boolean reconhece(EMensagemCrua msg) {
        return reconhecedor.reconhece(msg);
    }

    @Override
    public EEnvelopeReimpressao converter(EMensagemCrua msg) throws ConversaoException {
        return util.converterMensagemCruaTxt(msg);
    }

    @Override
    public ReconhecedorPadraoEntrada getReconhecedor() {
        return reconhecedor;
    }

    @Override
    public String getPadraoEntradaDefault() {
        return PADRAO_MSG_IMPRESSAO_TXT;
    }

    @Override
    public String identificarOriginador(EMensagemCrua msg) {
        // Returns null for every message, as getModelo does below.
        return null;
    }

    @Override
    public MODELO_ME getModelo() {
        return null;
    }
}
