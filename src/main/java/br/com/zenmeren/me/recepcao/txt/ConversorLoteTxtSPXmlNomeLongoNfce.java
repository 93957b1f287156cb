/*
 * Recognises batch files named lotenfce-<something>.txt, optionally inside folders, and takes its
 * conversion from ConversorEnvioNfceTxtSP, overriding only how the batch id is read. The
 * constructor is private, so getInstance is the only way to obtain the shared object.
 */
package br.com.zenmeren.me.recepcao.txt;

import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.ReconhecedorPadraoEntrada;
import br.com.zenmeren.me.recepcao.exception.IDLoteInvalidoException;

import org.dom4j.Element;

public class ConversorLoteTxtSPXmlNomeLongoNfce extends ConversorEnvioNfceTxtSP {

    private static ConversorLoteTxtSPXmlNomeLongoNfce instance = null;
    /**
     * Same shape as the lote- pattern but with the lotenfce- prefix, so out/lotenfce-7.txt matches
     * while out/lote-7.txt does not.
     */
    private final static String PADRAO_MSG_LOTE_TXT_SP_LONGO_NFCE = "([a-zA-Z0-9 \\-_]*[\\\\\\/])*lotenfce-[^\\.\\/\\\\]+\\.txt";
    private static ReconhecedorPadraoEntrada reconhecedorLongo = new ReconhecedorPadraoEntrada(PADRAO_MSG_LOTE_TXT_SP_LONGO_NFCE);
    
    private ConversorLoteTxtSPXmlNomeLongoNfce(Element xconv) {
        super(xconv);
    }
    
    /**
     * Synchronized on the class, so concurrent first calls build a single instance; later calls
     * ignore xconv and return the existing object.
     */
    public static synchronized ConversorLoteTxtSPXmlNomeLongoNfce getInstance(Element xconv) {
        if (instance == null) {
            instance = new ConversorLoteTxtSPXmlNomeLongoNfce(xconv);
        }
        return instance;
    }

    @Override
    protected Long getIdLote(EMensagemCrua msg) throws IDLoteInvalidoException {
        // Only a name with a numeric id after "lotenfce-" carries an id; any other name
        // gets id 1.
        String idNumerico = "([a-zA-Z0-9 \\-_]*[\\\\\\/])*lotenfce-[0-9]{1,15}\\.txt"; //$NON-NLS-1$
        // With at most 15 digits allowed, a 16-digit name such as lotenfce-1234567890123456.txt is
        // treated as non-numeric.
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
        return PADRAO_MSG_LOTE_TXT_SP_LONGO_NFCE;
    }
    
    public static boolean s_reconhece(EMensagemCrua msg) {
        if (reconhecedorLongo != null) {
            return reconhecedorLongo.reconhece(msg);
        }
        return false;
    }

}
