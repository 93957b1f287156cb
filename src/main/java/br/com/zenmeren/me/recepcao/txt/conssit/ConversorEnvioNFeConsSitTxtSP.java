/*
 * Turns a pipe-delimited status-query text message into an EEnvelopeConsSitNFe. converter reads
 * the environment code and the access key from record group A, takes the state from that key and
 * keeps the raw text as the envelope content. The other overrides give the base converter fixed
 * answers: the file-name regex, an empty originator, empty content type and version, lot id 0, no
 * pre-converters for any version and no validation of converted XML.
 */
package br.com.zenmeren.me.recepcao.txt.conssit;

import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeConsSitNFe;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.entidade.envelope.EMensagemProcessavel;
import br.com.zenmeren.me.recepcao.AbstractConversorEnvioNFe;
import br.com.zenmeren.me.recepcao.PreConversor;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.util.LeitorTextoDelimitado;

import java.util.Collections;
import java.util.List;

import org.dom4j.Element;

public class ConversorEnvioNFeConsSitTxtSP extends AbstractConversorEnvioNFe {


    //nomes de arquivos no padrao consSitNFe-12345.txt

    public static final String REGEX_NOME_PADRAO =
            "([a-zA-Z0-9 \\-_]*[\\\\\\/])*(resp)*[cC]ons[sS]it[nN][fF]e-([0-9]{1,15})\\.txt";

    private static final String GRUPO_A = "A";


    /**
     * The first call builds the shared instance from xconv; once it exists, later calls return it
     * and ignore their xconv argument.
     */
    public static ConversorEnvioNFeConsSitTxtSP getInstance(Element xconv){
        if(instance == null) {
            synchronized(ConversorEnvioNFeConsSitTxtSP.class) {
                instance = new ConversorEnvioNFeConsSitTxtSP(xconv);
            }
        }
        return instance;
    }

    private static ConversorEnvioNFeConsSitTxtSP instance;

    private static final int INDEX_TP_AMB = 0;

    private static final int INDEX_CH_ACESSO = 1;


    public ConversorEnvioNFeConsSitTxtSP(Element xconv) {
        super(xconv);
    }

    @Override
    public EMensagemProcessavel converter(EMensagemCrua msg) throws ConversaoException {
        String txtConsSit = msg.getConteudo();
        // The separator is passed as a regex, so the pipe is escaped. In group A, field 0 holds
        // the environment code and field 1 holds the access key.
        LeitorTextoDelimitado texto = new LeitorTextoDelimitado(txtConsSit,"\\|");

        String ambiente = texto.getCampo(GRUPO_A, INDEX_TP_AMB);
        String xChaveAcesso = texto.getCampo(GRUPO_A,INDEX_CH_ACESSO);
        ChaveAcesso chaveAcesso = new ChaveAcesso(xChaveAcesso);
        TIPO_AMBIENTE tipoAmbiente = TIPO_AMBIENTE.fromValue(ambiente);


        EEnvelopeConsSitNFe envelope = new EEnvelopeConsSitNFe();
        envelope.setConteudo(txtConsSit);
        envelope.setDirecao(msg.getDirecao());
        envelope.setMetaMensagem(msg.getMetaMensagem());
        envelope.setChaveAcesso(chaveAcesso);
        // The state comes from the same ChaveAcesso that is stored on the envelope, so the two
        // always agree.
        envelope.setUF(chaveAcesso.getUfEmitente());
        envelope.setAmbiente(tipoAmbiente);

        
        return envelope;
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
    protected List<PreConversor> getPreConversores2_00() {
        return Collections.emptyList();
    }

    @Override
    protected List<PreConversor> getPreConversores3_00() {
        return Collections.emptyList();
    }

    @Override
    protected List<PreConversor> getPreConversores3_10() {
        return Collections.emptyList();
    }

    @Override
    protected List<PreConversor> getPreConversores4_00() {
        return Collections.emptyList();
    }

    @Override
    protected Long getIdLote(EMensagemCrua msg) {
        // No lot number is read from these messages, so the id is fixed at 0.
        return 0L;
    }

    @Override
    protected boolean isFazerValidacaoXmlConvertido(VERSAO_ME versao) {
        return false;
    }

    /**
     * no caso destes conversores se retornar vazio mantemos a versao default
     */
    @Override
    protected String getTipoConteudoCustomizado() {
        return "";
    }

    @Override
    protected String getVersaoInformadaErp(EMensagemCrua emsg) {
        return "";
    }
}
