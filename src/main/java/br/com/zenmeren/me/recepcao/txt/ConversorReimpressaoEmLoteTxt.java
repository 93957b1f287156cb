/*
 * Recognises batch reprint requests named impressao-lote-<digits>.txt and turns them into a
 * reprint envelope through ConversorReimpressaoUtil. Recognition uses a ReconhecedorPadraoEntrada
 * built from this converter and the xconv element, and the constructor registers a directly
 * created instance as the shared one that getInstance returns.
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

public class ConversorReimpressaoEmLoteTxt implements Conversor {
    
    private static ConversorReimpressaoEmLoteTxt instance = null;
    /**
     * Allows up to 100 digits after impressao-lote-, so in/impressao-lote-5.txt matches while
     * impressao-5.txt does not.
     */
    private final static String PADRAO_MSG_IMPRESSAO_EM_LOTE_TXT = "([a-zA-Z0-9 \\-_]*[\\\\\\/])*impressao-lote-[0-9]{1,100}\\.txt"; //$NON-NLS-1$

    private ReconhecedorPadraoEntrada reconhecedor = new ReconhecedorPadraoEntrada(PADRAO_MSG_IMPRESSAO_EM_LOTE_TXT);
    
    ConversorReimpressaoUtil util = new ConversorReimpressaoUtil();

    public ConversorReimpressaoEmLoteTxt(Element xconv) {
        // Replaces the pattern-only recogniser from the field initializer with one that receives
        // this converter and the configuration element.
        reconhecedor = new ReconhecedorPadraoEntrada(this, xconv);
        // Only an object of exactly this class becomes the shared instance, so creating a subclass
        // instance leaves it untouched.
        if (getClass().equals(ConversorReimpressaoEmLoteTxt.class)) {
            instance = this;
        }
    }
    
    public static ConversorReimpressaoEmLoteTxt getInstance(Element xconv) {
        if (instance == null) {
            instance = new ConversorReimpressaoEmLoteTxt(xconv);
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
        return PADRAO_MSG_IMPRESSAO_EM_LOTE_TXT;
    }

    @Override
    public MODELO_ME getModelo() {
        return null;
    }
}
