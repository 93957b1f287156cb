/*
 * Validates and prepares NF-e number-voiding files in SEFAZ XML in the same way as the NFC-e
 * converter. It recognizes files by name, takes the sender CNPJ from the XML and supplies the same
 * four pre-converters. It validates against the SEFAZ schema for the version resolved from the
 * content. The destination and ERP-declared versions are both read from the content.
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

public class ConversorInutilizacaoNfeSefaz extends AbstractConversorInutilizacaoBase {

    private static ConversorInutilizacaoNfeSefaz instance;

    public static final String SCHEMAS_SEFAZ_INUT_NFE = "nfe/schemas/sefaz/motor/{0}/inutNFe_v{0}.xsd";
    /**
     * Matches names such as "35123-inut.xml" or "99_inu.XML". Names ending in "inutnfce.xml" do
     * not match here; they fit the NFC-e pattern.
     */
    private static final String PADRAO_MSG_INUT_SEFAZ = "([a-zA-Z0-9 \\-_]*[\\\\\\/])*[0-9]{1,44}(-|_)inu(t)?\\.(xml|XML)";

    protected ConversorInutilizacaoNfeSefaz(Element xconv) {
        super(xconv);
    }

    /** Retorna conversor (singleton). */
    public static ConversorInutilizacaoNfeSefaz getInstance(Element xconv) {
        // Lazily created on the first call; xconv arguments passed on later calls are ignored.
        if (instance == null) {
            instance = new ConversorInutilizacaoNfeSefaz(xconv);
        }
        return instance;
    }

    @Override
    public String identificarOriginador(EMensagemCrua msg) {
        // extrair CNPJ
        String xml = msg.getConteudo();
        int i = xml.indexOf("<CNPJ>");
        if(i <= 0){
            return null;
        }
        String cnpj = getExtractCnpj(xml, i);
        // Returns the CNPJ without its mask only when it is valid; otherwise returns null.
        if(UCpfCnpj.isValidCNPJ(cnpj)){
            return UCpfCnpj.retiraMascara(cnpj);
        }
        return null;
    }

    private String getExtractCnpj(String xml, int i) {
        // 6 is the length of "<CNPJ>", so the text starts right after the opening tag and runs up
        // to "</CNPJ", then is trimmed. For example "<CNPJ> 12 </CNPJ>" gives "12".
        String aux = xml.substring(i + 6);
        i = aux.indexOf("</CNPJ");
        aux = aux.substring(0, i).trim();
        return aux;
    }

    @Override
    protected void validar(EMensagemCrua msg, VERSAO_ME versao) throws ConversaoException {
        try {
            // The version fills both placeholders, so "4.00" resolves to
            // "nfe/schemas/sefaz/motor/4.00/inutNFe_v4.00.xsd" on the classpath.
            URL url = Arquivo.getURLRelativaClasspath(MessageFormat.format(SCHEMAS_SEFAZ_INUT_NFE, versao.getVersao()));
            JAXPValidate.getInstance().validateSchema(url, msg.getConteudo(), true);
        }
        catch (IOException e) {
            // I/O failure gives an uncatalogued-error rejection with a fixed text. A schema
            // violation gives a schema-failure rejection with the parser's message.
            throw new ConversaoException(MensagemBuilder.mensagemRejeicaoErroNaoCatalogadoOobj(), "Erro inesperado na validacao de schema", e);
        }
        catch (SAXException e) {
            throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaSchemaOobj(), e.getMessage(), e);
        }
    }

    @Override
    public MODELO_ME getModelo() {
        return MODELO_ME.NFE;
    }

    @Override
    public VERSAO_ME determinarVersaoDestino(EMensagemCrua emsg) throws ConversaoException {
        return determinadorVersaoLoteDFe.getVersaoLoteExtrairVersaoErpFromConteudo(emsg.getConteudo(), getOperacao());
    }

    @Override
    public List<PreConversor> getPreConversores() {
        // Fixed-size list backed by an array; entries cannot be added or removed.
        return Arrays.asList(new PreConversor[] {new PreConversorInutilizacaoNfeSefaz(), new PreConversorInutilizacaoNfeSefaz3_00(), new PreConversorInutilizacaoNfeSefaz3_10(), new PreConversorInutilizacaoNfeSefaz4_00()});
    }

    @Override
    protected String getVersaoInformadaErp(EMensagemCrua emsg) {
        return ConversorUtil.getInstance().extrairVersaoInformadaErpFromXml(emsg.getConteudo());
    }

    @Override
    public String getPadraoEntradaDefault() {
        return PADRAO_MSG_INUT_SEFAZ;
    }
}
