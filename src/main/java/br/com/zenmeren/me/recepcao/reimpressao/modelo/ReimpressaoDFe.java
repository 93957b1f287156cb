/*
 * Base for reprint jobs: imprimir loads the document by access key, builds a parameter map and an
 * XML print envelope, and enqueues both on the print queue. Subclasses supply custom content and
 * may extend parameters, series or XML. Every hook reads the dfe field, which imprimir sets first.
 * Failures end in a log entry and are not rethrown.
 */
package br.com.zenmeren.me.recepcao.reimpressao.modelo;

import br.com.zenmeren.dfeholder.enums.ImpressaoProperties;
import br.com.zenmeren.dfeholder.util.IChaveAcesso;
import br.com.zenmeren.me.entidade.envelope.xmlbind.EnvelopeImpressaoXmlBind;
import br.com.zenmeren.me.negocio.NLoteME;
import br.com.zenmeren.model.dfe.IDFeEntregavel;
import br.com.zenmeren.model.entidades.cte.CTe;
import br.com.zenmeren.model.entidades.dfe.DFe;
import br.com.zenmeren.model.entidades.dfe.ObservacaoContribuinteDFe;
import br.com.zenmeren.model.entidades.nfce.NFCe;
import br.com.zenmeren.model.entidades.nfe.AbstractNFe;
import br.com.zenmeren.model.entidades.nfe.NFe;
import br.com.zenmeren.model.xml.wrapper.XmlWrapperFactory;
import br.com.zenmeren.model.xml.wrapper.dfe.IXmlDFe;
import br.com.zenmeren.util.fila.Enfileirador;
import br.com.zenmeren.util.fila.EnfileiramentoException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public abstract class ReimpressaoDFe<D extends IDFeEntregavel> {
	private static final Logger LOG = Logger.getLogger(ReimpressaoDFe.class);

	/**
	 * Null until imprimir calls consultarDFe; every hook dereferences it.
	 */
	protected D dfe;

	protected Enfileirador filaImpressao;
	protected String impressora;
	protected IChaveAcesso chaveAcesso;

	/**
	 * Package-private, so only subclasses in this package construct it; arguments are stored
	 * unchecked.
	 */
	ReimpressaoDFe(Enfileirador filaImpressao, String impressora,
			IChaveAcesso chaveAcesso) {
		this.filaImpressao = filaImpressao;
		this.impressora = impressora;
		this.chaveAcesso = chaveAcesso;
	}

	/**
	 * dfe must be assigned before getParametros and criarEnvelope, which both read it; without a
	 * current document nothing is enqueued.
	 */
	public void imprimir() {
		try {
			this.dfe = this.consultarDFe();
			
			if (this.dfe.getDocumentoVigente() == null) {
				LOG.error(new StringBuilder("DOC vigente nao encontrado na base de dados Oobj e nao sera reimpresso: ")
							.append(chaveAcesso).toString());
				return;
			}
			
			Map<String, Object> params = this.getParametros();
			byte[] dadosEnvelope = this.criarEnvelope();
			
			this.filaImpressao.enfileirar(dadosEnvelope, params);
		} catch (NoSuchElementException e) {
			// Catches a NoSuchElementException raised anywhere in the try block, and reports it as
			// the document not being found.
			LOG.error(new StringBuilder("DFe nao encontrado na base de dados Oobj e nao sera reimpresso: ")
							.append(chaveAcesso.toString())
						.toString(), e);
		} catch (EnfileiramentoException e) {
			LOG.error(new StringBuilder("DFe nao pode ser enfileirado e nao sera reimpresso: ")
							.append(chaveAcesso.toString()).toString(), e);
		} catch (Exception e) {
			// This catch takes every remaining Exception, so imprimir throws none to its caller.
			LOG.error(new StringBuilder("Ocorreu uma falha insperada e nao sera reimpresso: ")
							.append(chaveAcesso.toString()).toString(), e);
		}
	}

	/**
	 * The cast to D is unchecked; the concrete type comes from whatever the lookup returns.
	 */
	protected D consultarDFe() {
		return (D) NLoteME.getInstance().consultarDFeParaReimpressao(chaveAcesso);
	}

	/**
	 * Builds a new HashMap per call, which subclass overrides extend. Panel printing is always
	 * false. Contributor observations go in last and can overwrite earlier keys of the same name.
	 */
	protected Map<String, Object> getParametros() {
		Map<String, Object> parametros = new HashMap<>();
		parametros.put(ImpressaoProperties.IMPRESSORA.getNameProperty(),
				impressora);
		parametros.put(ImpressaoProperties.IMPRESSAO_PAINEL.getNameProperty(),
				false);
		parametros.put(ImpressaoProperties.CNPJ_EMITENTE.getNameProperty(),
				dfe.getDocumentoEmitenteType().getNoMask());
		parametros.put(ImpressaoProperties.MODELO.getNameProperty(), dfe
				.getModeloType().getCodigoModelo());
		parametros.put(ImpressaoProperties.UF_RECEPCAO.getNameProperty(), dfe
				.getUfEmitenteType().getSigla());
		parametros.put(ImpressaoProperties.SERIE.getNameProperty(),
				getSerieDFe());
		parametros.put(ImpressaoProperties.NUMERO_ME.getNameProperty(),
				dfe.getNumero());
		parametros.put(ImpressaoProperties.TIPO_EMISSAO.getNameProperty(),
				dfe.getTipoEmissaoType().getValueString());
		parametros.put(ImpressaoProperties.TIPO_AMBIENTE.getNameProperty(),
				dfe.getTipoAmbiente());
		parametros.put(ImpressaoProperties.ID_PERIFERICO.getNameProperty(),
				dfe.getOrigem().getIdentificacao());
		this.preencherObsCont(dfe, parametros);
		return parametros;
	}

	
	protected Number getSerieDFe() {
		return dfe.getSerie();
	}

	protected abstract String getTipoConteudoCustomizado();

	protected abstract String getXmlConteudoCustomizado();

	/**
	 * Passes the current document's type with its XML to the wrapper factory, then returns
	 * getXmlText(true).
	 */
	protected String getXml() {
		String xmlVigente = dfe.getDocumentoVigente().getDados();
		IXmlDFe nfe = XmlWrapperFactory.getInstance().getXmlDFe(
				xmlVigente, dfe.getDocumentoVigente().getTipoDocumentoType());
		return nfe.getXmlText(true);
	}

	/**
	 * Only DFe instances carry a protocol number; other types give null.
	 */
	private String getProtocoloDFe() {
		return (dfe instanceof DFe) ? ((DFe) dfe).getNumeroProtocolo() : null;
	}

	/**
	 * mensagemFisco is set only for AbstractNFe documents. bind takes positional arguments, so
	 * their order must match its parameters.
	 */
	private byte[] criarEnvelope() {
		String xml = this.getXml();
		String mensagemFisco = null;
		
		if (dfe instanceof AbstractNFe) {
			mensagemFisco = ((AbstractNFe)dfe).getMensagemFisco();
		}
		
		return EnvelopeImpressaoXmlBind.bind(
				xml,
				dfe.getVersaoType().toString(),
				dfe.getTipoEmissaoType().getValueString(),
				impressora,
				this.getTipoConteudoCustomizado(),
				this.getXmlConteudoCustomizado(),
				chaveAcesso.toString(),
				"true",
				this.getProtocoloDFe(),
				dfe.getDataProcessamento(),
				"1",
				null,
				null,
				dfe.getTipoAmbiente().toString(), mensagemFisco);
	}
	
	/**
	 * Only CTe, NFe and NFCe supply observations; otherwise the list stays null, which isNotEmpty
	 * skips. Each observation becomes a parameter keyed by its chave, a repeated chave overwrites
	 * the earlier one, and the route field also sets PREFIXO_ROTA.
	 */
	private void preencherObsCont(D dfe,
			Map<String, Object> parametros) {
		List<? extends ObservacaoContribuinteDFe<?>> observacoesContribuinte = null;
		if (dfe instanceof CTe) {
			observacoesContribuinte = ((CTe) dfe)
					.getObservacoesContribuinte();
		} else if (dfe instanceof NFe) {
			observacoesContribuinte = ((NFe) dfe)
					.getObservacoesContribuinte();
		} else if (dfe instanceof NFCe) {
			observacoesContribuinte = ((NFCe) dfe)
					.getObservacoesContribuinte();
		}
		if (CollectionUtils.isNotEmpty(observacoesContribuinte)) {
			observacoesContribuinte.forEach(obs -> {
				parametros.put(obs.getChave(), obs.getValor());
				if (obs.getChave().equals(
						ImpressaoProperties.XCAMPO_ROTA
								.getNameProperty())) {
					parametros.put(
							ImpressaoProperties.PREFIXO_ROTA
									.getNameProperty(),
							getPrefixoRota(obs));
				}
			});
		}
	}

	/**
	 * Values longer than three characters are cut to three, e.g. "ABCDE" gives "ABC". Shorter,
	 * empty or null values are returned as they are, e.g. "AB" stays "AB".
	 */
	private <O extends ObservacaoContribuinteDFe<?>> String getPrefixoRota(O obs) {
		if (StringUtils.isNotEmpty(obs.getValor()) && obs.getValor().length() > 3) {
			return obs.getValor().substring(0, 3);
		}
		return obs.getValor();
	}
}
