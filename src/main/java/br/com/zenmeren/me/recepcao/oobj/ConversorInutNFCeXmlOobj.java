/*
 * Adapts the inherited inutilization converter to the NFC-e model. The model, its code, the
 * default input file-name pattern and the schema lookup are overridden here, and the rest of the
 * conversion comes from the parent class. One shared instance is handed out by the factory method.
 */
package br.com.zenmeren.me.recepcao.oobj;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.util.Arquivo;

import java.net.URL;
import java.text.MessageFormat;

import org.dom4j.Element;

public class ConversorInutNFCeXmlOobj extends ConversorInutNfeXmlOobj {

    /**
     * Matches optional folder segments ending in a slash or backslash, then inutnfce-, 1 to 15
     * digits and .xml, e.g. "in/inutnfce-123.xml".
     */
    public static final String PADRAO_MSG_INUT_OOBJ = "([a-zA-Z0-9 \\-_]*[\\\\\\/])*inutnfce-[0-9]{1,15}\\.xml";
    private static ConversorInutNFCeXmlOobj instance;

    protected ConversorInutNFCeXmlOobj(Element xconv) {
        super(xconv);
    }

    /**
     * Only the first call's xconv is used to build the instance; later calls return that instance
     * and ignore their argument.
     */
    public static ConversorInutNFCeXmlOobj getInstance(Element xconv) {

        if (instance == null) {
            synchronized (ConversorInutNfeXmlOobj.class) {
                if (instance == null) {
                    instance = new ConversorInutNFCeXmlOobj(xconv);
                }
            }
        }
        return instance;
    }

    @Override
    public MODELO_ME getModelo() {
        return MODELO_ME.NFCE;
    }

    @Override
    protected String getCodModelo(String xml) {
        // The xml argument is ignored, so every message gets the fixed NFC-e model code.
        return getModelo().getCodigoModelo();
    }

    @Override
    public String getPadraoEntradaDefault() {
        return PADRAO_MSG_INUT_OOBJ;
    }

    @Override
    public VERSAO_ME determinarVersaoDestino(EMensagemCrua emsg) throws ConversaoException {
        // Reads the version from the raw message content for this converter's operation.
        return determinadorVersaoLoteDFe.getVersaoLoteExtrairVersaoErpFromConteudo(emsg.getConteudo(), getOperacao());
    }

    @Override
    protected URL getUrlSchema(VERSAO_ME versao) {
        String versaoSTR = versao.getVersao();
        // The version string appears twice, so "4.00" gives
        // nfe/schemas/oobj/4.00/inutNFe_v4.00.xsd.
        String caminho = MessageFormat.format("nfe/schemas/oobj/{0}/inutNFe_v{1}.xsd", versaoSTR, versaoSTR);
        return Arquivo.getURLRelativaClasspath(caminho);
    }

}
