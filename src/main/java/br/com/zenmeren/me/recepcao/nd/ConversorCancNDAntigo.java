/*
 * Reads a cancellation request from text, where each line starting with "1100;" carries the
 * environment, access key, protocol and justification. It wraps the result in a cancellation
 * envelope. Recognition of incoming messages goes through one static recognizer, replaced whenever
 * an instance is built. The class is marked deprecated.
 */
package br.com.zenmeren.me.recepcao.nd;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.entidade.ECancelamento;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeCancelamento;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.entidade.envelope.EMensagemProcessavel;
import br.com.zenmeren.me.recepcao.Conversor;
import br.com.zenmeren.me.recepcao.ReconhecedorPadraoEntrada;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.nfe.MEConfig;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Element;

@Deprecated
public class ConversorCancNDAntigo implements Conversor {

    private static Logger log = Logger.getLogger(ConversorCancNDAntigo.class);

    /**
     * Accepts an optional directory prefix, a run of digit groups, an underscore with 8 digits,
     * another with 6, then an "evt" or "evte" suffix (optionally after "-ped") and ".txt".
     */
    public static final String PADRAO_MSG_CANC_ND =
        "([a-zA-Z0-9 \\-_]*[\\\\\\/])*[0-9]{20}55[0-9]{22}_[0-9]{8}_[0-9]{6}((\\-ped)?(_|\\-)evt(e)?)\\.txt";
    /**
     * Static and shared: every instance and s_reconhece use whichever recognizer was set last.
     */
    private static ReconhecedorPadraoEntrada reconhecedor = new ReconhecedorPadraoEntrada(PADRAO_MSG_CANC_ND);

    public ConversorCancNDAntigo(Element xconv) {
        // Each new instance replaces the shared recognizer with one built from its configuration
        // element, for all instances.
        reconhecedor = new ReconhecedorPadraoEntrada(this, xconv);
    }

    public EMensagemProcessavel converter(EMensagemCrua msg) throws ConversaoException {
        // Tipo registro 1100: cancelamento de nota fiscal
        // 1100;<tpAmb>;...;<chave de acesso>;<protocolo>;<justificativa>

        ECancelamento ecanc = new ECancelamento();

        // Lines are split the same way as in the slip converter, so surrounding spaces and blank
        // lines are dropped.
        String linhas[] = msg.getConteudo().split("[ \t]*([\r\n][ \t]*)+");
        for (int i = 0; i < linhas.length; i++) {
            // Each matching line overwrites the values of the previous one, so with several 1100
            // lines the last one wins.
            if ((linhas[i] != null) && linhas[i].startsWith("1100;")) {
                String colunas[] = linhas[i].split(";");
                // A blank environment column falls back to the global environment setting.
                ecanc.setTpAmb( StringUtils.isBlank(colunas[1]) ?
                        MEConfig.getAmbienteGlobal(): TIPO_AMBIENTE.fromValue(colunas[1].trim()));
                ecanc.setChaveAcesso(new ChaveAcesso(colunas[3].trim()));
                // The protocol is optional; when blank it is left unset.
                if (StringUtils.isNotBlank(colunas[4]))
                    ecanc.setNProt(Long.parseLong(colunas[4].trim()));
                ecanc.setJustificativa(colunas[5].trim());
            }
        }
        // A global homologation setting overrides whatever environment the text specified.
        if (MEConfig.getAmbienteGlobal() == TIPO_AMBIENTE.HOMOLOGACAO) {
            log.debug("Forcando ambiente de homologacao para cancelamento, conforme parametro AMBIENTE: " + ecanc.getChaveAcesso().getNoMask());
            ecanc.setTpAmb(TIPO_AMBIENTE.HOMOLOGACAO);
        }
        EEnvelopeCancelamento env = new EEnvelopeCancelamento();
        env.setECanc(ecanc);
        env.setMetaMensagem(msg.getMetaMensagem());
        return env;
    }

    @Override
    public String getPadraoEntradaDefault() {
        return getPadraoEntrada();
    }

    public static String getPadraoEntrada() {
        return PADRAO_MSG_CANC_ND;
    }

    public boolean reconhece(EMensagemCrua msg) {
        return s_reconhece(msg);
    }

    public static boolean s_reconhece(EMensagemCrua msg) {
        return reconhecedor.reconhece(msg);
    }

    @Override
    public ReconhecedorPadraoEntrada getReconhecedor() {
        return reconhecedor;
    }

    @Override
    public String identificarOriginador(EMensagemCrua msg) {
        // No originator is derived from this format.
        return null;
    }
    
    @Override
    public MODELO_ME getModelo() {
        return MODELO_ME.NFE;
    }
}
