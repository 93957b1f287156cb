/*
 * Configures the base Inutilizacao converter for UOL Diveo files named INUT_ or inut_ followed by
 * a 9-digit number, further digit groups and a two-letter suffix, with optional directory segments
 * in front. The model is fixed to NF-e, and the originator and ERP version are empty. validar is
 * overridden with an empty body, so that step never rejects a message. The only pre-converter is
 * PreConversorInutNFeUOLDiveo, placed in a new list on each call.
 */
package br.com.zenmeren.me.recepcao.uol;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.AbstractConversorInutilizacaoBase;
import br.com.zenmeren.me.recepcao.PreConversor;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

public class ConversorInutNFeUOLDiveo extends AbstractConversorInutilizacaoBase {

    private static final String REGEX_NOME_PADRAO =
            "([a-zA-Z0-9 \\-_]*[\\\\\\/])*" + "(INUT|inut)_[0-9]{9}_[0-9]{4}_[0-9]{2}_[0-9]{2}_[0-9]{2}_[0-9]{2}_[0-9]{2}_[a-zA-Z]{2}\\.txt";

    protected ConversorInutNFeUOLDiveo(Element xconv) {
        super(xconv);
    }

    private static ConversorInutNFeUOLDiveo instance;

    /**
     * Only the xconv passed on the first call is used; later calls return the instance built then.
     */
    public static ConversorInutNFeUOLDiveo getInstance(Element xconv){
        if(instance == null) {
            synchronized(ConversorInutNFeUOLDiveo.class) {
                if(instance == null) {
                    instance = new ConversorInutNFeUOLDiveo(xconv);
                }
            }
        }
        return instance;
    }

    @Override
    public String getPadraoEntradaDefault() {
        return REGEX_NOME_PADRAO;
    }

    @Override
    public String identificarOriginador(EMensagemCrua msg) {
        return "";
    }

    @Override
    public MODELO_ME getModelo() {
        return MODELO_ME.NFE;
    }

    @Override
    protected void validar(EMensagemCrua msg, VERSAO_ME versao) throws ConversaoException {}

    @Override
    public List<PreConversor> getPreConversores() {
        List<PreConversor> preConversorList = new ArrayList<>();
        preConversorList.add(new PreConversorInutNFeUOLDiveo());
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
