/*
 * Sends a processed DFe XML to the Noov integration and records the delivery result, as the
 * integration-specific step of the shared JMS consumer base. enviarIntegracaoPropria rejects empty
 * XML before doing anything else. It then sends the XML through enviarNoov and passes the returned
 * status to salvarHistoricoEntrega, which chooses authorization or event history by document type.
 * The boolean returned reports whether that status counts as sent successfully.
 */
package br.com.zenmeren.dfe.noov;

import br.com.zenmeren.afp.FactoryUtil;
import br.com.zenmeren.dfe.ConsumidorIntegracaoJmsComum;
import br.com.zenmeren.dfeholder.enums.STATUS_NOOV;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.integracao.NNoovIntegracao;
import br.com.zenmeren.me.reader.TIPO_DOCUMENTO;

import org.apache.log4j.Logger;
import org.thymeleaf.util.StringUtils;

public class ConsumidorNoovJMS extends ConsumidorIntegracaoJmsComum {
	private static final Logger LOGGER = Logger.getLogger(ConsumidorNoovJMS.class);

	private final NNoovIntegracao nNoovIntegracao;

	public ConsumidorNoovJMS() {
		this.nNoovIntegracao = FactoryUtil.getFactory().create(NNoovIntegracao.class);
	}

	public ConsumidorNoovJMS(NNoovIntegracao nNoovIntegracao) {
		this.nNoovIntegracao = nNoovIntegracao;
	}

	@Override
	public boolean enviarIntegracaoPropria(String xmlProc, TIPO_DOCUMENTO tpDoc, ChaveAcesso chave,
			TIPO_AMBIENTE tpAmb, String tipoEvento, String nomeServico) {
		// Thymeleaf's isEmpty is true for null or "", so such input returns false with nothing
		// sent and no history saved.
		if (StringUtils.isEmpty(xmlProc)) {
			return false;
		}
		STATUS_NOOV statusEnvio = enviarNoov(xmlProc, chave.getNoMask());
		salvarHistoricoEntrega(xmlProc, tpDoc, chave, tpAmb, tipoEvento, nomeServico, statusEnvio);
		return statusEnvio.isEnviadoComSucesso();
	}

	private STATUS_NOOV enviarNoov(String xmlProc, String chaveAcesso) {
		LOGGER.info("Enviando documento para o Noov: " + chaveAcesso);
		// There is no catch here, so an exception from the integration reaches the caller and
		// skips the history step.
		STATUS_NOOV statusNoov = nNoovIntegracao.enviarDocumentoNoov(xmlProc, chaveAcesso);
		LOGGER.info("Status de envio do documento para o Noov: " + statusNoov.getDescricao());
		return statusNoov;
	}

	private void salvarHistoricoEntrega(String xmlProc, TIPO_DOCUMENTO tpDoc, ChaveAcesso chave, TIPO_AMBIENTE tpAmb,
			String tipoEvento, String nomeServico, STATUS_NOOV statusNoov) {
		// Authorization documents are checked first; the event branch also receives tipoEvento and
		// the XML.
		if (tpDoc.isProcAutorizacao()) {
			nNoovIntegracao.salvaHistoricoEntregaDFe(statusNoov, chave, tpAmb, nomeServico);
		} else if (tpDoc.isProcEventoDFe()) {
			nNoovIntegracao.salvaHistoricoEntregaEventoDFe(statusNoov, chave, tpAmb, nomeServico, tipoEvento, xmlProc);
		} else {
			// Other types save no history, but the send result is still returned.
			LOGGER.info("Tipo de Documento nao reconhecido");
		}
	}

	/**
	 * Exposes the integration instance, whether it came from the factory or from a constructor
	 * argument.
	 */
	public NNoovIntegracao getnNoovIntegracao() {
		return nNoovIntegracao;
	}
}
