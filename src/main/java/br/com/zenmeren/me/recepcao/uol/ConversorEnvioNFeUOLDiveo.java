/*
 * Configures the base NF-e submission converter for UOL Diveo lot text files. Names must match
 * NFE_ or nfe_ followed by a 9-digit lot number, further digit groups and a two-letter suffix. The
 * lot id is read back from that 9-digit group, and the originator comes from field 9 of record 10
 * in the semicolon-delimited content. Versions 3.10 and 4.00 get pre-converter chains that turn
 * the text into Oobj XML, then into SEFAZ XML, and then normalize it. Versions 2.00 and 3.00 get
 * no pre-converters, and validation of converted XML is requested for every version.
 */
package br.com.zenmeren.me.recepcao.uol;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.AbstractConversorEnvioNFe;
import br.com.zenmeren.me.recepcao.PreConversor;
import br.com.zenmeren.me.recepcao.oobj.PreConversorEnvioNfeXmlOobjToXmlSefazV3_10;
import br.com.zenmeren.me.recepcao.oobj.PreConversorEnvioNfeXmlOobjToXmlSefazV4_00;
import br.com.zenmeren.me.recepcao.sefaz.PreConversorEnvioNfeXmlSefazNormalizerV3_10;
import br.com.zenmeren.me.recepcao.sefaz.PreConversorEnvioNfeXmlSefazNormalizerV4_00;
import br.com.zenmeren.me.recepcao.sefaz.PreConversorEnvioNfeXmlSefazTransformerV2_00ToV3_10;
import br.com.zenmeren.util.LeitorTextoDelimitado;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Element;

public class ConversorEnvioNFeUOLDiveo extends AbstractConversorEnvioNFe {

    public static final String TIPO_CONTEUDO_CUSTOMIZADO = "tpcustom-txt-uoldiveo";
    /**
     * For example "NFE_123456789_1234_56_78_90_12_34_SP.txt" matches, as does the same name under
     * directory segments or after "resp" prefixes. Lowercase "nfe" is accepted, but mixed case
     * such as "Nfe" is not.
     */
    public static final String PADRAO_MSG_LOTE_OULDIVEO = "([a-zA-Z0-9 \\-_]*[\\\\\\/])*" +
            "(resp)*(NFE|nfe)_[0-9]{9}_[0-9]{4}_[0-9]{2}_[0-9]{2}_[0-9]{2}_[0-9]{2}_[0-9]{2}_[a-zA-Z]{2}\\.txt";
    
    private Pattern idLotePattern = Pattern.compile("_([0-9]{9})_");

    protected ConversorEnvioNFeUOLDiveo(Element xconv) {
        super(xconv);
    }
    
    private static ConversorEnvioNFeUOLDiveo instance = null;
    
    /**
     * Only the xconv passed on the first call is used; later calls return the instance built then.
     */
    public static ConversorEnvioNFeUOLDiveo getInstance(Element xconv){
        if(instance == null) {
            synchronized(ConversorEnvioNFeUOLDiveo.class) {
                if(instance == null) {
                    instance = new ConversorEnvioNFeUOLDiveo(xconv);
                }
            }
        }
        return instance;
    }

    @Override
    public String getPadraoEntradaDefault() {
        return PADRAO_MSG_LOTE_OULDIVEO;
    }

    /**
     * caso insucesso na analise ou na localizacao retornar vazio
     */
    @Override
    public String identificarOriginador(EMensagemCrua msg) {
        LeitorTextoDelimitado leitor = new LeitorTextoDelimitado(msg.getConteudo(), ";");

        LeitorTextoDelimitado.Grupo g10 = leitor.getGrupo("10");
        if(g10 != null){
            //campo 9 identifica o originador
            return g10.getCampo(9);
        }

        return "";
    }

    @Override
    protected Long getIdLote(EMensagemCrua msg) {
        String nome = msg.getMetaMensagem().getNome();
        // Takes the first 9-digit run enclosed by underscores in the name. For
        // "NFE_123456789_1234_..." group 0 is "_123456789_", which becomes 123456789 once the
        // underscores are removed. With no match, the id falls back to 1.
        Matcher matcher = idLotePattern.matcher(nome);
        String id = "1";
        if(matcher.find()){
            id = matcher.group(0);
            id = id.replaceAll("_","");
        }
        return Long.parseLong(id);
    }

    @Override
    protected boolean isFazerValidacaoXmlConvertido(VERSAO_ME versao) {
        return true;
    }

    @Override
    protected String getTipoConteudoCustomizado() {
        return TIPO_CONTEUDO_CUSTOMIZADO;
    }

    @Override
    protected List<PreConversor> getPreConversores2_00() {
        return Collections.emptyList();
    }

    @Override
    protected List<PreConversor> getPreConversores3_00() {
        return Collections.emptyList();
    }

    @Override
    protected List<PreConversor> getPreConversores3_10() {
        // A new list is built on each call. The entries are added in this order: UOL text to Oobj
        // XML, Oobj XML to SEFAZ 3.10, the 2.00-to-3.10 transformer, and finally the 3.10
        // normalizer.
        List<PreConversor> preConversorList = new ArrayList<>();
        preConversorList.add(new PreConversorEnvioNFeUOLDiveoToXmlOobjV310(false));
        preConversorList.add(new PreConversorEnvioNfeXmlOobjToXmlSefazV3_10(MODELO_ME.NFE, false));
        preConversorList.add(new PreConversorEnvioNfeXmlSefazTransformerV2_00ToV3_10(MODELO_ME.NFE));
        preConversorList.add(new PreConversorEnvioNfeXmlSefazNormalizerV3_10(MODELO_ME.NFE));
        return preConversorList;
    }

    @Override
    protected List<PreConversor> getPreConversores4_00() {
        List<PreConversor> preConversorList = new ArrayList<>();
        // Version 4.00 follows the same path without the 2.00 transformer: UOL text to Oobj XML,
        // Oobj XML to SEFAZ 4.00, then the 4.00 normalizer.
        preConversorList.add(new PreConversorEnvioNFeUOLDiveoToXmlOobjV400(false));
        preConversorList.add(new PreConversorEnvioNfeXmlOobjToXmlSefazV4_00(MODELO_ME.NFE));
        preConversorList.add(new PreConversorEnvioNfeXmlSefazNormalizerV4_00(MODELO_ME.NFE));
        return preConversorList;
    }

    /**
     * no caso deste conversor se retornar vazio mantemos a versao default
     */
    @Override
    protected String getVersaoInformadaErp(EMensagemCrua emsg) {
        return "";
    }
}
