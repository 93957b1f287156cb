/*
 * Recognises reprint requests named impressao-cfe-<digits>.txt and passes the raw message to
 * ConversorReimpressaoUtil.converterMensagemCruaTxt, the same conversion the other TXT reprint
 * converters use. Construction installs a recogniser tied to this object and xconv and, for an
 * exact instance of this class, makes it the shared object. getInstance creates an object only
 * when none exists.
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

public class ConversorReimpressaoTxtCfe implements Conversor {

    private static ConversorReimpressaoTxtCfe instance = null;
    /**
     * impressao-cfe-0042.txt matches, leading zeros included, while impressao-cfe-.txt, which has
     * no digits, does not.
     */
    private final static String PADRAO_MSG_IMPRESSAO_TXT_CFE = "([a-zA-Z0-9 \\-_]*[\\\\\\/])*impressao-cfe-[0-9]{1,100}\\.txt"; //$NON-NLS-1$

    private ReconhecedorPadraoEntrada reconhecedor = new ReconhecedorPadraoEntrada(PADRAO_MSG_IMPRESSAO_TXT_CFE);
    
    private ConversorReimpressaoUtil util = new ConversorReimpressaoUtil();
    
    public ConversorReimpressaoTxtCfe(Element xconv) {
        // Overwrites the recogniser set by the field initializer, so reconhece and getReconhecedor
        // use the one built from this and xconv.
        reconhecedor = new ReconhecedorPadraoEntrada(this, xconv);
        if (getClass().equals(ConversorReimpressaoTxtCfe.class)) {
            instance = this;
        }
    }
    
    public static ConversorReimpressaoTxtCfe getInstance(Element xconv) {
        if (instance == null) {
            instance = new ConversorReimpressaoTxtCfe(xconv);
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
        return PADRAO_MSG_IMPRESSAO_TXT_CFE;
    }

    @Override
    public String identificarOriginador(EMensagemCrua msg) {
        // Always null: no originator is identified, and getModelo likewise reports no model.
        return null;
    }

    @Override
    public MODELO_ME getModelo() {
        return null;
    }
}
