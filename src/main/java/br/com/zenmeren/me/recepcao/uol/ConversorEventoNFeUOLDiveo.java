/*
 * Configures the base NF-e event converter for UOL Diveo event text files named EV_ or ev_
 * followed by a 9-digit lot number, further digit groups and a two-letter suffix. The model is
 * fixed to NF-e, and the lot id comes from the first 9-digit group in the file name. The
 * originator and the ERP version are empty, and converted XML is not validated. The pre-converters
 * turn the UOL text into Oobj XML, then into SEFAZ XML, and then wrap the event into a lot.
 */
package br.com.zenmeren.me.recepcao.uol;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.AbstractConversorEventoNFeBase;
import br.com.zenmeren.me.recepcao.PreConversor;
import br.com.zenmeren.me.recepcao.exception.IDLoteInvalidoException;
import br.com.zenmeren.me.recepcao.oobj.PreConversorEventoNFeXmlOobjToXmlSefaz;
import br.com.zenmeren.me.recepcao.sefaz.PreConversorEventoNFeInfToLote;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Element;

public class ConversorEventoNFeUOLDiveo extends AbstractConversorEventoNFeBase {

    private static ConversorEventoNFeUOLDiveo instance;

    /**
     * Passes a null configuration element to the base class.
     */
    public ConversorEventoNFeUOLDiveo() {
        this(null);
    }

    protected ConversorEventoNFeUOLDiveo(Element xconv) {
        super(xconv);
    }

    public static ConversorEventoNFeUOLDiveo getInstance(Element xconv){
        if(instance == null) {
            synchronized(ConversorEventoNFeUOLDiveo.class) {
                if(instance == null) {
                    instance = new ConversorEventoNFeUOLDiveo(xconv);
                }
            }
        }
        return instance;
    }

    private Pattern idNomeArquivoPattern = Pattern.compile("_([0-9]{9})_");

    @Override
    public String getPadraoEntradaDefault() {
        return "([a-zA-Z0-9 \\-_]*[\\\\\\/])*" +
                "(EV|ev)_[0-9]{9}_[0-9]{4}_[0-9]{2}_[0-9]{2}_[0-9]{2}_[0-9]{2}_[0-9]{2}_[a-zA-Z]{2}\\.txt";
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
    protected Long getIdLote(EMensagemCrua msg) throws IDLoteInvalidoException{
        String nome = msg.getMetaMensagem().getNome();
        // Uses the same rule as the submission converter: "_123456789_" in "EV_123456789_1234_..."
        // yields 123456789, and a name without such a group gives 1.
        Matcher matcher = idNomeArquivoPattern.matcher(nome);
        String id = "1";
        if(matcher.find()){
            id = matcher.group(0);
            id = id.replaceAll("_","");
        }
        return Long.parseLong(id);
    }

    @Override
    protected boolean isFazerValidacaoXmlConvertido() {
        return false;
    }

    @Override
    public List<PreConversor> getPreConversores() {
        // A fresh list is built on each call. The order is text to Oobj XML, then Oobj XML to
        // SEFAZ XML, then the lot wrapper.
        List<PreConversor> preConversores = new ArrayList<>();
        preConversores.add(new PreConversorEventoNFeUOLDiveo());
        preConversores.add(new PreConversorEventoNFeXmlOobjToXmlSefaz(true));
        preConversores.add(new PreConversorEventoNFeInfToLote());
        return preConversores;
    }

    /**
     * no caso deste conversor se retornar vazio mantemos a versao default
     */
    @Override
    protected String getVersaoInformadaErp(EMensagemCrua emsg) {
        return "";
    }
}
