/*
 * Converts NF-e inutilization (number-voiding) messages sent as semicolon-delimited text whose
 * file names match the pattern below. A single shared instance is handed out by getInstance. The
 * version is read from group 0000 of the content and mapped through VERSAO_ME.from with the NF-e
 * model and the INUTILIZACAO operation. The originator is read from group 1100. The one
 * pre-converter supplied turns the text into XML.
 */
package br.com.zenmeren.me.recepcao.nd;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.OPERACAO;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.AbstractConversorInutilizacaoBase;
import br.com.zenmeren.me.recepcao.PreConversor;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.util.LeitorTextoDelimitado;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;

public class ConversorInutNfeTxtNdd extends AbstractConversorInutilizacaoBase {

    /**
     * Accepts optional directory segments, each ending in a slash or backslash, then an optional
     * 9-digit prefix followed by an underscore. Next come 20 digits, a literal "55", 22 more
     * digits, an underscore with 8 digits, and an underscore with 6 digits. The name ends in a
     * suffix such as "_inu", "-inut" or "-ped_inu", followed by ".txt".
     */
    public static final String PADRAO_MSG_INUT_ND = "([a-zA-Z0-9 \\-_]*[\\\\\\/])*([0-9]{9}_)?"
            + "[0-9]{20}55[0-9]{22}"
            + "_[0-9]{8}_[0-9]{6}"
            + "((\\-ped)?(_|\\-)inu(t)?)\\.txt";

    private static ConversorInutNfeTxtNdd instance;

    protected ConversorInutNfeTxtNdd(Element xconv) {
        super(xconv);
    }

    /**
     * Uses double-checked locking, so the element passed on the first call builds the instance and
     * the elements passed on later calls are ignored.
     */
    public static ConversorInutNfeTxtNdd getInstance(Element xconv) {
        if (instance == null) {
            synchronized (ConversorInutNfeTxtNdd.class) {
                if (instance == null) {
                    instance = new ConversorInutNfeTxtNdd(xconv);
                }
            }
        }
        return instance;
    }

    @Override
    public VERSAO_ME determinarVersaoDestino(EMensagemCrua emsg) {
        return VERSAO_ME.from(getVersaoInformadaErp(emsg), getModelo(), OPERACAO.INUTILIZACAO);
    }

    @Override
    protected String getVersaoInformadaErp(EMensagemCrua emsg) {
        LeitorTextoDelimitado leitor = new LeitorTextoDelimitado(emsg.getConteudo()
                , "\\;");
        String versaoGrupo0000 = leitor.getCampo("0000", 0);
        // When field 0 of group 0000 is null or blank, the version falls back to "2.00".
        if (StringUtils.isNotBlank(versaoGrupo0000)) {
            return versaoGrupo0000;
        } else {
            return "2.00";
        }
    }

    @Override
    public MODELO_ME getModelo() {
        return MODELO_ME.NFE;
    }

    @Override
    public String getPadraoEntradaDefault() {
        return PADRAO_MSG_INUT_ND;
    }

    @Override
    public String identificarOriginador(EMensagemCrua msg) {
        LeitorTextoDelimitado leitor = new LeitorTextoDelimitado(msg.getConteudo()
                , "\\;");
        // Field 4 of group 1100 identifies the originator.
        return leitor.getCampo("1100", 4);
    }

    @Override
    protected void validar(EMensagemCrua msg, VERSAO_ME versao) throws ConversaoException {
    }

    @Override
    public List<PreConversor> getPreConversores() {
        ArrayList<PreConversor> listConv = new ArrayList<PreConversor>();
        listConv.add(new PreConversorInutNfeTxtNDToXMLOobj());
        return listConv;
    }
    
}
