/*
 * Builds the list of fiscal documents to print from an envelope of pre-print requests and hands it
 * to the pre-print queue model. For each access key in every request, the document is loaded and
 * kept if it is authorized with a current document, or if it was issued in EPEC contingency with a
 * homologated EPEC event. Keys that are not found or fail both checks are only logged. The
 * envelope's printer, issuer document, series, route and requests are passed through unchanged
 * with the kept documents.
 */
package br.com.zenmeren.me.recepcao.preimpressao;

import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.dfeholder.util.IChaveAcesso;
import br.com.zenmeren.me.entidade.EImpressaoComPreImpressao;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeImpressaoComPreImpressao;
import br.com.zenmeren.me.negocio.NEventoDFe;
import br.com.zenmeren.me.negocio.NLoteME;
import br.com.zenmeren.me.recepcao.preimpressao.modelo.ImpressaoDfeComPreimpressao;
import br.com.zenmeren.model.entidades.dfe.DFe;
import br.com.zenmeren.model.entidades.dfe.EventoDFe;
import br.com.zenmeren.util.fila.EnfileiramentoException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;

public final class ProcessadorImpressaoComPreImpressao {
	
	private static final Logger LOG = Logger.getLogger(ProcessadorImpressaoComPreImpressao.class);

	private EEnvelopeImpressaoComPreImpressao envelopeImpressaoComPreImpressao;
	
	public ProcessadorImpressaoComPreImpressao(EEnvelopeImpressaoComPreImpressao envelopeImpressaoComPreImpressao) {
		this.envelopeImpressaoComPreImpressao = envelopeImpressaoComPreImpressao;
	}

	public void processar() {
		
		try {
			
			// getDfes() runs before the constructor. A queue failure from the constructor is
			// logged and not rethrown, so the caller cannot tell that nothing was queued.
			new ImpressaoDfeComPreimpressao(
					envelopeImpressaoComPreImpressao.getImpressora(), 
					envelopeImpressaoComPreImpressao.getDocumentoEmitente(), 
					envelopeImpressaoComPreImpressao.getSerie(),
					envelopeImpressaoComPreImpressao.getRota(),
					getDfes(), 
					envelopeImpressaoComPreImpressao.getImpressoesComPreImpressao()).imprimir();
		} catch (EnfileiramentoException e) {
			LOG.error( e.getMessage(), e );
		}

	}

	/**
	 * D is inferred from the assignment target, which is DFe at the only call site, so the
	 * unchecked cast does not narrow further.
	 */
	private <D extends DFe> D consultarDFe(IChaveAcesso chaveAcesso) {
		return (D) NLoteME.getInstance().consultarDFeParaReimpressao(chaveAcesso);
	}

	private List<DFe> getDfes() {

		List<DFe> dfes = new ArrayList<>();

		List<EImpressaoComPreImpressao> impressoesComPreImpressao = envelopeImpressaoComPreImpressao
				.getImpressoesComPreImpressao();

		// Documents from all requests are concatenated in request order, and nothing removes
		// duplicates across requests, so a key present in two requests yields that document twice.
		for (EImpressaoComPreImpressao impressaoComPreImpressao : impressoesComPreImpressao) {

			dfes.addAll(getDfes(impressaoComPreImpressao.getChaves()));
		}
		return dfes;
	}

	private List<DFe> getDfes(Set<ChaveAcesso> chavesAcesso) {

		List<DFe> dfes = new ArrayList<>();

		// A null or empty key set contributes an empty list.
		if (CollectionUtils.isNotEmpty(chavesAcesso)) {

			chavesAcesso.forEach(chaveAcesso -> {
				DFe dfe = consultarDFe(chaveAcesso);

				// This is called before the null check on dfe, because getEventoEpec handles a
				// null document itself.
				EventoDFe eventoEpec = getEventoEpec(dfe);

				if (dfe != null && (isDfeValido(dfe) || isDfeComEventoEpec(dfe, eventoEpec))) {

					dfes.add(dfe);
				} else {
					LOG.error("Documento DF-e não encontrado na base de dados Oobj ou com status inválido para impressão, por isso não sera impresso: " + chaveAcesso);
				}
			});
		}

		return dfes;
	}

	private boolean isDfeValido(DFe dfe) {

		// Both conditions are required: an authorized status without a current document is
		// rejected.
		if (dfe.getDocumentoVigente() != null && dfe.getStatusDFeType().isAutorizado()) {
			return true;
		}

		return false;
	}

	private boolean isDfeComEventoEpec(DFe dfe, EventoDFe eventoEpec) {

		// A homologated event alone is not enough; the document's emission type must also be EPEC
		// contingency.
		if (dfe.getTipoEmissaoType().isContingenciaEPC() && eventoEpec != null && eventoEpec.getStatusEventoType().isHomologado()) {
			return true;
		}

		return false;
	}

	private EventoDFe getEventoEpec(DFe dfe) {

		if (dfe != null && dfe.getTipoEmissaoType().isContingenciaEPC()) {

			List<EventoDFe> eventos = NEventoDFe.getInstance().findEventosEpecHomologadosModeloNovo(
					Arrays.asList(dfe.getChaveAcesso()), dfe.getTipoAmbiente(), dfe.getModeloType());

			// Only the first event found is used.
			return CollectionUtils.isNotEmpty(eventos) ? eventos.get(0) : null;
		}

		return null;
	}

}
