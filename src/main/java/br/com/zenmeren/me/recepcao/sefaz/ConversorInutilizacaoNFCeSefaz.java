/*
 * Validates and prepares NFC-e number-voiding (inutilização) files in SEFAZ XML. It recognizes
 * them by file name, takes the sender from the first CNPJ tag and supplies four pre-converters. It
 * checks the content against the SEFAZ schema for the version resolved from that content. Both the
 * destination version and the ERP-declared version come from the XML content itself. Schema
 * problems surface as ConversaoException carrying a rejection message.
 */
package br.com.zenmeren.me.recepcao.sefaz;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.AbstractConversorInutilizacaoBase;
import br.com.zenmeren.me.recepcao.ConversorUtil;
import br.com.zenmeren.me.recepcao.PreConversor;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.util.Arquivo;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.xml.JAXPValidate;

import java.io.IOException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;

import org.dom4j.Element;
import org.xml.sax.SAXException;

public class ConversorInutilizacaoNFCeSefaz extends AbstractConversorInutilizacaoBase {

    /**
     * Same as the NF-e voiding pattern but with "nfce" before the extension, e.g.
     * "35123-inutnfce.xml". The NF-e pattern needs a dot right after "inu" or "inut", so it does
     * not take these names.
     */
    public static final String PADRAO_MSG_INUT_NFCE_SEFAZ = "([a-zA-Z0-9 \\-_]*[\\\\\\/])*[0-9]{1,44}(-|_)inu(t)?nfce\\.(xml|XML)";
    public static final String TAG_CNPJ = "<CNPJ>";
    public static final String TAG_FECHAMENTO_CNPJ = "</CNPJ";

    public static final String NFE_SCHEMAS_SEFAZ_INUT = "nfe/schemas/sefaz/motor/{0}/inutNFe_v{0}.xsd";

    private static ConversorInutilizacaoNFCeSefaz instance;

    protected ConversorInutilizacaoNFCeSefaz(Element xconv) {
        super(xconv);
    }

    /** Retorna conversor (singleton). */
    public static ConversorInutilizacaoNFCeSefaz getInstance(Element xconv) {
        // Created on the first call only; xconv arguments passed on later calls are ignored.
        if (instance == null) {
            instance = new ConversorInutilizacaoNFCeSefaz(xconv);
        }
        return instance;
    }

    public String getPadraoEntradaDefault() {
        return PADRAO_MSG_INUT_NFCE_SEFAZ;
    }

    @Override
    public String identificarOriginador(EMensagemCrua msg) {
        // extrair CNPJ
        String xml = msg.getConteudo();
        // Only an unprefixed, attribute-free "<CNPJ>" tag is found; a tag such as "<ns:CNPJ>"
        // yields null.
        int i = xml.indexOf(TAG_CNPJ);
        if(i < 0){
            return null;
        }
        String aux = xml.substring(i + TAG_CNPJ.length());
        i = aux.indexOf(TAG_FECHAMENTO_CNPJ);
        aux = aux.substring(0, i).trim();
        // Text that is not a valid CNPJ, such as a CPF, also yields null.
        if(UCpfCnpj.isValidCNPJ(aux)){
            return UCpfCnpj.retiraMascara(aux);
        }
        return null;
    }

    @Override
    protected void validar(EMensagemCrua eMensagemCrua, VERSAO_ME versaoMe) throws ConversaoException {
        validarSchema(eMensagemCrua, versaoMe);
    }

    private void validarSchema(EMensagemCrua eMensagemCrua, VERSAO_ME versaoMe) throws ConversaoException {
        try {
            JAXPValidate.getInstance().validateSchema(getUrlSchema(versaoMe), eMensagemCrua.getConteudo(), true);
        }
        catch (IOException e) {
            // I/O trouble during validation maps to an uncatalogued-error rejection with a fixed
            // message. A schema violation maps to a schema-failure rejection carrying the parser's
            // message.
            throw new ConversaoException(MensagemBuilder.mensagemRejeicaoErroNaoCatalogadoOobj(), "Erro inesperado na validacao de schema", e);
        }
        catch (SAXException e) {
            throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaSchemaOobj(), e.getMessage(), e);
        }
    }

    protected URL getUrlSchema(VERSAO_ME versao) {
        // The version fills both placeholders: if getVersao gives "4.00", the path is
        // "nfe/schemas/sefaz/motor/4.00/inutNFe_v4.00.xsd".
        return Arquivo.getURLRelativaClasspath(MessageFormat.format(NFE_SCHEMAS_SEFAZ_INUT, versao.getVersao()));
    }

    @Override
    public MODELO_ME getModelo() {
        return MODELO_ME.NFCE;
    }

    @Override
    public VERSAO_ME determinarVersaoDestino(EMensagemCrua emsg) throws ConversaoException {
        return determinadorVersaoLoteDFe.getVersaoLoteExtrairVersaoErpFromConteudo(emsg.getConteudo(), getOperacao());
    }

    @Override
    public List<PreConversor> getPreConversores() {
        // Arrays.asList gives a fixed-size list, so adding or removing entries throws
        // UnsupportedOperationException.
        return Arrays.asList(
                new PreConversorInutilizacaoNfeSefaz(),
                new PreConversorInutilizacaoNfeSefaz3_00(),
                new PreConversorInutilizacaoNfeSefaz3_10(),
                new PreConversorInutilizacaoNfeSefaz4_00()
            );
    }

    @Override
    protected String getVersaoInformadaErp(EMensagemCrua emsg) {
        return ConversorUtil.getInstance().extrairVersaoInformadaErpFromXml(emsg.getConteudo());
    }

}
