/*
 * Plugs Datasul NFe batch files into AbstractConversorEnvioNFe. It supplies the file pattern, the
 * batch id read from the file name, the emitter CNPJ/CPF taken from the XML, and the ERP version
 * read from the XML. It also supplies per-version pre-converter chains that turn Datasul XML into
 * SEFAZ XML and then normalize it. Subclasses change the model everywhere by overriding
 * getModeloSuportado().
 */
package br.com.zenmeren.me.recepcao.ds;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.AbstractConversorEnvioNFe;
import br.com.zenmeren.me.recepcao.ConversorUtil;
import br.com.zenmeren.me.recepcao.PreConversor;
import br.com.zenmeren.me.recepcao.sefaz.PreConversorEnvioNfeXmlSefazNormalizerV2_00;
import br.com.zenmeren.me.recepcao.sefaz.PreConversorEnvioNfeXmlSefazNormalizerV3_10;
import br.com.zenmeren.me.recepcao.sefaz.PreConversorEnvioNfeXmlSefazNormalizerV4_00;
import br.com.zenmeren.nfe.util.DFeUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.dom4j.Element;

public class ConversorEnvioNFeDatasul extends AbstractConversorEnvioNFe {

    /**
     * Same shape as the NFC-e pattern but with the loteds- prefix, e.g. in\loteds-2009.xml. A
     * lotenfceds- name does not match here.
     */
    public static final String PADRAO_MSG_LOTE_DS = "([a-zA-Z0-9 \\-_]*[\\\\\\/])*loteds-[0-9a-zA-z]{1,44}(-[0-9]+)?\\.xml";
    public static final String TIPO_CONTEUDO_CUSTOMIZADO = "tpcustom-cabecalho-datasul";
    private static ConversorEnvioNFeDatasul instance = null;

    protected ConversorEnvioNFeDatasul(Element xconv) {
        super(xconv);
    }

    /**
     * Double-checked creation of this class's own singleton. xconv only matters on the first call.
     */
    public static ConversorEnvioNFeDatasul getInstance(Element xconv) {
        if (instance == null) {
            synchronized (ConversorEnvioNFeDatasul.class) {
                if (instance == null) {
                    instance = new ConversorEnvioNFeDatasul(xconv);
                }
            }
        }
        return instance;
    }

    protected MODELO_ME getModeloSuportado() {
        return MODELO_ME.NFE;
    }

    @Override
    public MODELO_ME getModelo() {
        return getModeloSuportado();
    }

    @Override
    public String getPadraoEntradaDefault() {
        return PADRAO_MSG_LOTE_DS;
    }

    @Override
    public String identificarOriginador(EMensagemCrua msg) {
        return DFeUtil.extrairCnpjOuCpfEmitDoXml(msg.getConteudo());
    }

    @Override
    protected Long getIdLote(EMensagemCrua msg) {
        // The id comes from the file name. loteds-2009.xml gives 2009, and loteds-12-3.xml gives
        // 12 because the part after a second hyphen is dropped. Letters are stripped, and of more
        // than 15 digits only the last 15 are kept.
        return DatasulUtil.getId(msg.getMetaMensagem().getNome());
    }

    @Override
    protected boolean isFazerValidacaoXmlConvertido(VERSAO_ME versao) {
        // The converted XML is validated for every layout version.
        return true;
    }

    @Override
    protected String getTipoConteudoCustomizado() {
        return TIPO_CONTEUDO_CUSTOMIZADO;
    }

    @Override
    protected List<PreConversor> getPreConversores2_00() {
        // Layout 2.00 uses the normalizer without a model argument, while 3.00 gets an empty
        // chain.
        PreConversor preConv = new PreConversorEnvioNfeDatasulToXmlSefazV2_00(false);
        PreConversor preConvNorm = new PreConversorEnvioNfeXmlSefazNormalizerV2_00();
        return Arrays.asList(preConv, preConvNorm);
    }

    @Override
    protected List<PreConversor> getPreConversores3_00() {
        return Collections.emptyList();
    }

    @Override
    protected List<PreConversor> getPreConversores3_10() {
        PreConversor preConv = new PreConversorEnvioNfeDatasulToXmlSefazV3_10(false, VERSAO_ME.NFE_3_10);
        // The 3.10 and 4.00 normalizers take getModeloSuportado(), so a subclass override reaches
        // them too.
        PreConversor preConvNorm = new PreConversorEnvioNfeXmlSefazNormalizerV3_10(getModeloSuportado());
        return Arrays.asList(preConv, preConvNorm);
    }

    @Override
    protected List<PreConversor> getPreConversores4_00() {
        PreConversor preConv = new PreConversorEnvioNfeDatasulToXmlSefazV4_00(false, VERSAO_ME.NFE_4_00);
        PreConversor preConvNorm = new PreConversorEnvioNfeXmlSefazNormalizerV4_00(getModeloSuportado());
        return Arrays.asList(preConv, preConvNorm);
    }

    @Override
    protected String getVersaoInformadaErp(EMensagemCrua emsg) {
        return ConversorUtil.getInstance().extrairVersaoInformadaErpFromXml(emsg.getConteudo());
    }
    
}
