/*
 * Sends a processed DFe XML to the ECanhoto integration and records the delivery result, as the
 * integration-specific step of the shared JMS consumer base. enviarIntegracaoPropria first calls
 * enviarECanhoto, which turns any exception into FALHA so a failed send still yields a status. It
 * then passes that status to salvarHistoricoEntrega, which chooses the DFe or event history by
 * document type. The boolean returned reports whether that status counts as sent successfully.
 */
package br.com.zenmeren.dfe.ecanhoto;

import br.com.zenmeren.afp.FactoryUtil;
import br.com.zenmeren.dfe.ConsumidorIntegracaoJmsComum;
import br.com.zenmeren.dfeholder.enums.StatusEcanhoto;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.integracao.ECanhotoIntegracao;
import br.com.zenmeren.me.reader.TIPO_DOCUMENTO;

import org.apache.log4j.Logger;

public class ConsumidorECanhotoJMS extends ConsumidorIntegracaoJmsComum {
    private static final Logger LOGGER = Logger.getLogger(ConsumidorECanhotoJMS.class);

    /**
     * Used both to send the document and to save its history; comes from the factory or from the
     * caller.
     */
    private final ECanhotoIntegracao eCanhotoIntegracao;

    public ConsumidorECanhotoJMS() {
        this.eCanhotoIntegracao = FactoryUtil.getFactory().create(ECanhotoIntegracao.class);
    }

    /**
     * Lets a caller supply the integration instead of creating it through FactoryUtil.
     */
    public ConsumidorECanhotoJMS(ECanhotoIntegracao eCanhotoIntegracao) {
        this.eCanhotoIntegracao = eCanhotoIntegracao;
    }

    @Override
    public boolean enviarIntegracaoPropria(String xmlProc, TIPO_DOCUMENTO tpDoc, ChaveAcesso chave,
            TIPO_AMBIENTE tpAmb, String tipoEvento, String nomeServico) {
        // The access key is sent without its mask; tipoEvento is not passed on by this class.
        StatusEcanhoto statusEnvio = enviarECanhoto(xmlProc, chave.getNoMask(), tpDoc);
        // History is saved even after a failed send, so FALHA is recorded as well.
        salvarHistoricoEntrega(xmlProc, tpDoc, chave, tpAmb, nomeServico, statusEnvio);
        return statusEnvio.isEnviadoComSucesso();
    }

    private StatusEcanhoto enviarECanhoto(String xmlProc, String chaveAcesso, TIPO_DOCUMENTO tpDoc) {
        LOGGER.info("Enviando documento para o ECanhoto: " + chaveAcesso);
        StatusEcanhoto statusEcanhoto = null;

        try {
            statusEcanhoto = eCanhotoIntegracao.enviarDocumentoECanhoto(xmlProc, tpDoc);
        } catch (Exception e) {
            LOGGER.error("Erro ao enviar documento ao ecanhoto.", e);
            statusEcanhoto = StatusEcanhoto.FALHA;
        }

        LOGGER.info("Status de envio do documento para o ECanhoto: " + statusEcanhoto.getDescricao());
        return statusEcanhoto;
    }

    private void salvarHistoricoEntrega(String xmlProc, TIPO_DOCUMENTO tpDoc, ChaveAcesso chave, TIPO_AMBIENTE tpAmb,
            String nomeServico, StatusEcanhoto statusEcanhoto) {
        // The DFe check comes first, so a type that passed both checks would be recorded as a DFe.
        // Event history also receives the XML.
        if (tpDoc.isProcDFe()) {
            eCanhotoIntegracao.salvaHistoricoEntregaDFe(statusEcanhoto, chave, tpAmb, nomeServico, tpDoc);
        } else if (tpDoc.isProcEventoDFe()) {
            eCanhotoIntegracao.salvaHistoricoEntregaEventoDFe(statusEcanhoto, chave, tpAmb, nomeServico, tpDoc,
                    xmlProc);
        } else {
            // Unrecognised types save no history, but the send result is still returned.
            LOGGER.info("Tipo de Documento nao reconhecido");
        }
    }

}
