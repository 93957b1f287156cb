/*
 * Recognises batch files named lote-<something>.txt, optionally inside folders, and takes its
 * conversion from ConversorEnvioNfeTxtSP, overriding only how the batch id is read from the name.
 * getInstance keeps one shared object, and s_reconhece tests a message against the same pattern
 * without needing an instance.
 */
package br.com.zenmeren.me.recepcao.txt;

import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.ReconhecedorPadraoEntrada;
import br.com.zenmeren.me.recepcao.exception.IDLoteInvalidoException;

import org.dom4j.Element;

public class ConversorLoteTxtSPXmlNomeLongo extends ConversorEnvioNfeTxtSP {

    /**
     * Matches the whole name: optional folder segments of letters, digits, spaces, hyphens or
     * underscores, each ending in a slash or backslash, then lote-, then text with no dot or
     * slash, then .txt; so in/lote-abc.txt and lote-42.txt both match.
     */
    public final static String PADRAO_MSG_LOTE_TXT_SP_LONGO = "([a-zA-Z0-9 \\-_]*[\\\\\\/])*lote-[^\\.\\/\\\\]+\\.txt";
    
    private static ReconhecedorPadraoEntrada reconhecedorLongo = new ReconhecedorPadraoEntrada(PADRAO_MSG_LOTE_TXT_SP_LONGO);
    
    private static ConversorLoteTxtSPXmlNomeLongo instance = null;
    
    
    public ConversorLoteTxtSPXmlNomeLongo(Element xconv) {
        super(xconv);
    }
    
    public static ConversorLoteTxtSPXmlNomeLongo getInstance(Element xconv) {
        if (instance == null) {
            synchronized (ConversorEnvioNfeTxtSP.class) {
                if(instance == null) {
                    instance = new ConversorLoteTxtSPXmlNomeLongo(xconv);
                }
            }
        }
        return instance;
    }

    @Override
    protected Long getIdLote(EMensagemCrua msg) throws IDLoteInvalidoException {
        // A numeric id of 1 to 15 digits, as in lote-42.txt, goes to the inherited parser; a name
        // like lote-abc.txt, which the recogniser still accepts, gets id 1.
        String idNumerico = "([a-zA-Z0-9 \\-_]*[\\\\\\/])*lote-[0-9]{1,15}\\.txt"; //$NON-NLS-1$
        if (msg.getMetaMensagem().getNome().matches(idNumerico)) {
            return super.getIdLote(msg);
        }
        return 1l;
    }
    
    @Override
    public String getPadraoEntradaDefault() {
        return getPadraoEntrada();
    }
    
    public static String getPadraoEntrada() {
        return PADRAO_MSG_LOTE_TXT_SP_LONGO;
    }
    
    public static boolean s_reconhece(EMensagemCrua msg) {
        if (reconhecedorLongo != null) {
            return reconhecedorLongo.reconhece(msg);
        }
        return false;
    }

}
