/*
 * Converts an issued SAT CFe XML into an EEnvelopeCFe whose CFe entity carries key, version,
 * identification, parties, totals, order number, authorized documents and card payments.
 * asEnvelope validates the root, fills fields in a fixed order and finally stores the
 * re-serialized document. Card payment details do not come from the CFe itself but from an
 * optional EConteudoCustomizado XML fragment, parsed with dom4j. The class is a stateless
 * singleton that delegates string/document conversion to CFeDocumentXmlBind.
 */
package br.com.zenmeren.me.entidade.envelope.xmlbind.sat;

import java.util.List;

import br.com.zenmeren.dfe.versao.DeterminadorVersaoLoteCFe;
import br.com.zenmeren.dfeholder.enums.TIPO_EMISSAO;
import br.com.zenmeren.dfeholder.util.IChaveAcesso;
import br.com.zenmeren.me.entidade.EConteudoCustomizado;
import br.com.zenmeren.me.entidade.envelope.sat.EEnvelopeCFe;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.model.entidades.cfe.AutorizadoCFe;
import br.com.zenmeren.model.entidades.cfe.CFe;
import br.com.zenmeren.model.entidades.cfe.PagamentoCartaoCFe;
import br.com.zenmeren.sat.CFeDocument;
import br.com.zenmeren.sat.CFeDocument.CFe.InfCFe;
import br.com.zenmeren.sat.CFeDocument.CFe.InfCFe.Ide;
import br.com.zenmeren.sat.CFeDocument.CFe.InfCFe.InfAdic.ObsFisco;
import br.com.zenmeren.sat.CFeDocument.CFe.InfCFe.Total;
import br.com.zenmeren.sat.CFeDocument.CFe.InfCFe.Total.ICMSTot;
import br.com.zenmeren.sat.CFeDocument.CFe.InfCFe.Total.ISSQNtot;
import br.com.zenmeren.util.Data;
import br.com.zenmeren.util.xml.Dom4JUtil;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.xmlbeans.XmlException;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.XPath;

public final class CFeDocumentTransformer {

	/**
	 * TpIntegra codes that choose which payment children are read: "1" reads the full card data
	 * set, and "2" reads PosId plus the two amounts.
	 */
	private static final String TP_INTEGRA_TEF = "1";
	private static final String TP_INTEGRA_POS = "2";
	/**
	 * xCampo value that identifies the order-number observation, matched ignoring case.
	 */
	private static final String OBS_FISCO_NUMERO_PEDIDO = "numeroPedido";

	private static final CFeDocumentTransformer instance = new CFeDocumentTransformer();

	private CFeDocumentTransformer() {

	}

	public static CFeDocumentTransformer getInstance() {
		return instance;
	}

	public CFeDocument asDocument(final String xml) throws XmlException {
		return CFeDocumentXmlBind.getInstance().asDocument(xml);
	}

	public String asString(final CFeDocument document) {
		return CFeDocumentXmlBind.getInstance().asString(document);
	}

	public EEnvelopeCFe asEnvelope(final String xml) throws XmlException, ConversaoException {
		return asEnvelope(asDocument(xml), null);
	}

	/**
	 * A null ecustom skips card payments, and a missing CFe or infCFe throws ConversaoException
	 * with the schema-failure message. The helper calls must keep their order: adicionarAutorizado
	 * reads the documents set by the party helpers, and the payment step reads the CFe back from
	 * the envelope.
	 */
	public EEnvelopeCFe asEnvelope(final CFeDocument doc, final EConteudoCustomizado ecustom) throws ConversaoException {
		if (doc.getCFe() == null || doc.getCFe().getInfCFe() == null) {
			throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaSchema());
		}

		final EEnvelopeCFe envelope = new EEnvelopeCFe();
		final CFe cfe = new CFe();
		cfe.setTipoEmissao(TIPO_EMISSAO.SAT_CFE.getValue());

		final InfCFe infCFe = doc.getCFe().getInfCFe();

		if (infCFe.isSetId()) {
			cfe.setChaveAcesso(infCFe.getId().replaceAll("\\D+", ""));
			final IChaveAcesso chave = cfe.getChaveAcessoType();

			if (chave != null) {
				// The UF is first derived from the access key; preencherIDE later replaces it with
				// cUF when that element is set.
				cfe.setUfEmitente(chave.getUfEmitente().getCodIbge());
			}

		}

		preencherVersao(cfe, infCFe);

		cfe.setDataProcessamento(null);

		if (infCFe.getDetArray().length > 0) {
			// CFOP is taken from the first item only; with no items it stays unset.
			cfe.setCfop(infCFe.getDetArray(0).getProd().getCFOP());
		}
		
		// Set before the payment step, because preencherDadosPagamentoCartao obtains the CFe
		// through envelope.getCfe().
		envelope.setCfe(cfe);

		preencherIDE(cfe, infCFe);

		preencheDestinatario(cfe, infCFe);

		preencherEmitente(cfe, infCFe);

		preencherTotal(cfe, infCFe);

		preencherInformacoesAdicionais(cfe, infCFe);

		// Blank documents are skipped and no de-duplication is done, so equal recipient and issuer
		// documents produce two entries.
		adicionarAutorizado(cfe, cfe.getDocumentoDestinatario());

		adicionarAutorizado(cfe, cfe.getDocumentoEmitente());

		preencherDadosPagamentoCartao(envelope, ecustom);

		envelope.setConteudo(asString(doc));
		return envelope;
	}

	private void preencherVersao(final CFe cfe, final InfCFe infCFe) {
		if (infCFe.isSetVersao()) {
			cfe.setVersao(infCFe.getVersao());
		} else if (StringUtils.isNotEmpty(infCFe.getVersaoDadosEnt())) {
			cfe.setVersao(infCFe.getVersaoDadosEnt());
		} else {
			// Version precedence is: the versao attribute, then a non-empty versaoDadosEnt, then
			// the preferred emission version from DeterminadorVersaoLoteCFe.
			cfe.setVersao(DeterminadorVersaoLoteCFe.getInstance().getVersaoEmissaoPreferida().getVersao());
		}
	}

	private void preencherDadosPagamentoCartao(final EEnvelopeCFe envelope, final EConteudoCustomizado ecustom)
			throws ConversaoException {

		if (ecustom == null) {
			return;
		}

		final CFe cfe = envelope.getCfe();

		if (StringUtils.isBlank(ecustom.getXmlConteudoCustomizado())) {
			return;
		}

		try {
			final StringBuilder sbuilder = new StringBuilder(ecustom.getXmlConteudoCustomizado());
			// Wraps the custom content in an XML declaration and a Custom root, so a fragment with
			// several top-level elements still parses as one document.
			sbuilder.insert(0, "<?xml version=\"1.0\" encoding=\"utf-8\"?><Custom>").append("</Custom>");
			final Document document = Dom4JUtil.parse(sbuilder.toString());
			// The leading // matches Pagamentos elements at any depth.
			final XPath xPath = document.createXPath("//Pagamentos/Pagamento");
			@SuppressWarnings("unchecked")
			final List<Node> nodes = xPath.selectNodes(document);

			for (final Node node : nodes) {
				if (node instanceof Element) {
					final PagamentoCartaoCFe infoPag = new PagamentoCartaoCFe(cfe);
					final Element pagamento = (Element) node;
					final String tpIntegra = getText(pagamento, "TpIntegra");

					if (tpIntegra != null) {
						if (tpIntegra.equals(TP_INTEGRA_TEF)) {
							infoPag.setCodigoAutorizacao(getText(pagamento, "CodigoAutorizacao"));
							infoPag.setCodigoPagamento(getText(pagamento, "CodigoPagamento"));
							infoPag.setBin(getText(pagamento, "Bin"));
							infoPag.setDonoCartao(getText(pagamento, "DonoCartao"));
							infoPag.setDataExpiracao(getText(pagamento, "DataExpiracao"));
							infoPag.setInstituicaoFinanceira(getText(pagamento, "InstituicaoFinanceira"));
							infoPag.setValorPagamento(NumberUtils.toDouble(getText(pagamento, "ValorPagamento")));
							infoPag.setIcmsBase(NumberUtils.toDouble(getText(pagamento, "IcmsBase")));
							infoPag.setParcelas(NumberUtils.toInt(getText(pagamento, "Parcelas")));
							infoPag.setUltimosQuatroDigitos(getText(pagamento, "UltimosQuatroDigitos"));
							infoPag.setTipo(getText(pagamento, "Tipo"));
						} else if (tpIntegra.equals(TP_INTEGRA_POS)) {
							infoPag.setPosId(getText(pagamento, "PosId"));
							infoPag.setIcmsBase(NumberUtils.toDouble(getText(pagamento, "IcmsBase")));
							infoPag.setValorPagamento(NumberUtils.toDouble(getText(pagamento, "ValorPagamento")));
						}
					}
					// A payment is added for every Pagamento element, even when TpIntegra is
					// absent or another code; it then only carries its link to the CFe.
					cfe.getPagamentosCartao().add(infoPag);
				}
			}
		} catch (final DocumentException e) {
			// A dom4j parse failure of the custom XML is reported as the same schema rejection as
			// a malformed CFe.
			throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaSchema());
		}
	}

	/**
	 * Every matching observation is applied in order, so the last numeric one wins; non-numeric
	 * texts are skipped.
	 */
	private void preencherInformacoesAdicionais(final CFe cfe, final InfCFe infCFe) {
		if (infCFe.getInfAdic() != null && infCFe.getInfAdic().getObsFiscoArray() != null) {
			for (final ObsFisco obsFisco : infCFe.getInfAdic().getObsFiscoArray()) {
				if (OBS_FISCO_NUMERO_PEDIDO.equalsIgnoreCase(obsFisco.getXCampo())
						&& NumberUtils.isCreatable(obsFisco.getXTexto())) {
					cfe.setNumeroPedido(Long.valueOf(obsFisco.getXTexto()));
				}
			}
		}
	}

	private void preencherIDE(final CFe cfe, final InfCFe infCFe) {
		final Ide ide = infCFe.getIde();

		if (ide.isSetTpAmb()) {
			cfe.setTipoAmbiente(Integer.parseInt(ide.getTpAmb()));
		}

		if (ide.isSetCUF()) {
			cfe.setUfEmitente(Integer.parseInt(ide.getCUF()));
		}

		if (ide.isSetNCFe()) {
			cfe.setNumero(Long.parseLong(ide.getNCFe()));
		}

		if (ide.isSetNserieSAT()) {
			cfe.setNumeroSerieSat(Long.valueOf(ide.getNserieSAT()));
		}

		if (ide.getNumeroCaixa() != null) {
			cfe.setNumeroCaixa(Integer.parseInt(ide.getNumeroCaixa()));
		}

		if (ide.isSetTpAmb()) {
			cfe.setTipoAmbiente(Integer.valueOf(ide.getTpAmb()));
		}
		if ((ide.isSetDEmi()) && (ide.isSetHEmi())) {
			cfe.setDataEmissao(Data.asDate(ide.getDEmi() + ide.getHEmi()));
		}
	}

	private void preencherEmitente(final CFe cfe, final InfCFe infCFe) {
		if (infCFe.getEmit() != null) {
			cfe.setDocumentoEmitente(infCFe.getEmit().getCNPJ());

			if (infCFe.getEmit().isSetXNome()) {
				cfe.setRazaoSocialEmitente(infCFe.getEmit().getXNome());
			}

			cfe.setInscricaoEstadualEmitente(infCFe.getEmit().getIE());

			if (infCFe.getEmit().isSetCRegTrib()) {
				cfe.setRegimeTributarioEmitente(Integer.valueOf(infCFe.getEmit().getCRegTrib()));
			}

			if (infCFe.getEmit().isSetXFant()) {
				cfe.setNomeFantasiaEmitente(infCFe.getEmit().getXFant());
			}

			if (StringUtils.isNotBlank(infCFe.getEmit().getCNPJ())) {
				cfe.setDocumentoEmitente(infCFe.getEmit().getCNPJ());
			}

		}
	}

	private void preencheDestinatario(final CFe cfe, final InfCFe infCFe) {
		if (infCFe.getDest() != null) {
			if (infCFe.getDest().isSetCNPJ()) {
				cfe.setDocumentoDestinatario(infCFe.getDest().getCNPJ());
			} else if (infCFe.getDest().isSetCPF()) {
				cfe.setDocumentoDestinatario(infCFe.getDest().getCPF());
			}

			// The recipient name is copied whenever dest exists, even when only a CPF or no
			// document was set.
			cfe.setRazaoSocialDestinatario(infCFe.getDest().getXNome());
		}
	}

	private void adicionarAutorizado(final CFe cfe, final String documento) {
		if (StringUtils.isNotBlank(documento)) {
			final AutorizadoCFe autorizadoCFe = new AutorizadoCFe();
			autorizadoCFe.setDFe(cfe);
			autorizadoCFe.setDocumentoAutorizado(documento);
			cfe.getAutorizados().add(autorizadoCFe);
		}
	}

	/**
	 * valorIcms holds only vICMS, while valorTributos below sums all the tax fields; both are
	 * skipped when total is absent.
	 */
	private void preencherTotal(final CFe cfe, final InfCFe infCFe) {
		if (infCFe.getTotal() != null) {
			if (infCFe.getTotal().isSetICMSTot()) {
				cfe.setValorIcms(Double.valueOf(infCFe.getTotal().getICMSTot().getVICMS()));
			}

			if (infCFe.getTotal().isSetVCFe()) {
				cfe.setValorTotal(Double.valueOf(infCFe.getTotal().getVCFe()));
			}

			calcularImpostoTotal(cfe, infCFe.getTotal());
		}
	}

	/**
	 * Adds the ICMSTot and ISSQNtot sums, each missing field counting as 0. For example, vICMS
	 * "10.00" and vPIS "1.50" in ICMSTot plus vISS "2.00" gives 13.5.
	 */
	private void calcularImpostoTotal(final CFe cfe, final Total total) {
		double valorTotalImpostos = 0;

		valorTotalImpostos += calcularICMSTotal(total);

		valorTotalImpostos += calcularISSQNTotal(total);

		cfe.setValorTributos(valorTotalImpostos);
	}

	private double calcularISSQNTotal(final Total total) {
		double valorTotalImpostos = 0;

		if (total.isSetISSQNtot()) {
			final ISSQNtot issqNtot = total.getISSQNtot();
			if (issqNtot.isSetVISS()) {
				valorTotalImpostos += Double.parseDouble(issqNtot.getVISS());
			}
			if (issqNtot.isSetVPIS()) {
				valorTotalImpostos += Double.parseDouble(issqNtot.getVPIS());
			}
			if (issqNtot.isSetVPISST()) {
				valorTotalImpostos += Double.parseDouble(issqNtot.getVPISST());
			}
			if (issqNtot.isSetVCOFINS()) {
				valorTotalImpostos += Double.parseDouble(issqNtot.getVCOFINS());
			}
			if (issqNtot.isSetVCOFINSST()) {
				valorTotalImpostos += Double.parseDouble(issqNtot.getVCOFINSST());
			}
		}
		return valorTotalImpostos;
	}

	private double calcularICMSTotal(final Total total) {
		double valorTotalImpostos = 0;
		if (total.isSetICMSTot()) {
			final ICMSTot icmsTot = total.getICMSTot();
			if (icmsTot.isSetVCOFINS()) {
				valorTotalImpostos += Double.parseDouble(icmsTot.getVCOFINS());
			}
			if (icmsTot.isSetVCOFINSST()) {
				valorTotalImpostos += Double.parseDouble(icmsTot.getVCOFINSST());
			}
			if (icmsTot.isSetVICMS()) {
				valorTotalImpostos += Double.parseDouble(icmsTot.getVICMS());
			}
			if (icmsTot.isSetVPIS()) {
				valorTotalImpostos += Double.parseDouble(icmsTot.getVPIS());
			}
			if (icmsTot.isSetVPISST()) {
				valorTotalImpostos += Double.parseDouble(icmsTot.getVPISST());
			}
			if (icmsTot.isSetVOutro()) {
				valorTotalImpostos += Double.parseDouble(icmsTot.getVOutro());
			}
		}
		return valorTotalImpostos;
	}

	/**
	 * Returns the trimmed text of the first direct child with that name, or null when there is
	 * none; callers rely on null to skip or default values.
	 */
	private String getText(final Element parent, final String qname) {
		final Element child = parent.element(qname);
		if (child == null) {
			return null;
		}
		return child.getTextTrim();
	}

}
