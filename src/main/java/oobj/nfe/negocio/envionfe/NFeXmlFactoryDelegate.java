/*
 * Builds the SEFAZ request documents for NF-e cancellation, number-range voiding and events as
 * namespace-aware DOM trees, then signs them. Each public method creates an empty document,
 * appends elements through the criar helpers in the order the layout expects, sets the Id
 * attribute on the inner info element and passes the document to assinar. The Id and the element
 * order must be complete before signing, because the signer receives the finished document. The
 * same document object is returned.
 */
package oobj.nfe.negocio.envionfe;

import br.com.zenmeren.dfe.util.AssinaturaME;
import br.com.zenmeren.dfeholder.enums.OPERACAO;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.TIPO_EVENTO_DFE;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.me.entidade.evento.EEventoDFe;
import br.com.zenmeren.util.Data;
import br.com.zenmeren.util.Numero;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;

import java.security.GeneralSecurityException;
import java.security.SignatureException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.StringUtils;
import org.apache.xml.security.exceptions.XMLSecurityException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Monta e assina os pedidos de cancelamento (cancNFe), de inutilizacao (inutNFe) e os eventos
 * (evento) no leiaute da SEFAZ.
 */
public class NFeXmlFactoryDelegate {

	/**
	 * Every element made by criar, the root included, uses this namespace. Attributes such as
	 * versao and Id are set without a namespace.
	 */
	private static final String NS_NFE = "http://www.portalfiscal.inf.br/nfe";

	private NFeXmlFactoryDelegate() {
	}

	/** O pedido de cancelamento da NF-e pela chave e o protocolo de autorizacao, assinado. */
	public static Document montarXmlCancelamento(String chave, Long nProt, String justificativa, TIPO_AMBIENTE ambiente,
			AssinaturaME assinador, VERSAO_ME versao) throws GeneralSecurityException {
		Document doc = novoDocumento();
		Element canc = criar(doc, doc, "cancNFe");
		// The version attribute comes from the version enum for the cancellation operation, not
		// from a fixed string.
		canc.setAttribute("versao", versao.getVersaoEspecifica(OPERACAO.CANCELAMENTO));
		Element inf = criar(doc, canc, "infCanc");
		// The Id is "ID" followed by the key exactly as given; its length is not checked here.
		inf.setAttribute("Id", "ID" + chave);
		criar(doc, inf, "tpAmb", ambiente.getValueString());
		criar(doc, inf, "xServ", "CANCELAR");
		criar(doc, inf, "chNFe", chave);
		// The protocol is formatted against a 15-zero pattern.
		criar(doc, inf, "nProt", Numero.formatar(String.valueOf(nProt), "000000000000000"));
		criar(doc, inf, "xJust", justificativa);
		return assinar(doc, assinador);
	}

	/** O pedido de inutilizacao da faixa de numeros, assinado. */
	public static Document montarXmlInutilizacao(TIPO_AMBIENTE ambiente, UF uf, Integer ano, UCpfCnpj cnpj, String modelo,
			Integer serie, int numeroInicial, int numeroFinal, String justificativa, AssinaturaME assinador, VERSAO_ME versao)
			throws GeneralSecurityException {
		// Keeps the last two digits of the year: 2024 % 100 = 24, while 2005 gives 5 before the
		// "00" formatting. A null ano throws NullPointerException.
		String ano2 = Numero.formatar(ano.intValue() % 100, "00");
		Document doc = novoDocumento();
		Element inut = criar(doc, doc, "inutNFe");
		inut.setAttribute("versao", versao.getVersaoEspecifica(OPERACAO.INUTILIZACAO));
		Element inf = criar(doc, inut, "infInut");
		// The Id joins, in order, the state IBGE code, the two-digit year, the unmasked CNPJ, the
		// model, the series against "000", and both numbers against nine-zero patterns. nNFIni and
		// nNFFin below are written without that padding, so 15 is written as 15.
		inf.setAttribute("Id", "ID" + uf.getCodIbgeString() + ano2 + cnpj.getNoMask() + modelo + Numero.formatar(serie.intValue(), "000")
				+ Numero.formatar(numeroInicial, "000000000") + Numero.formatar(numeroFinal, "000000000"));
		criar(doc, inf, "tpAmb", ambiente.getValueString());
		criar(doc, inf, "xServ", "INUTILIZAR");
		criar(doc, inf, "cUF", uf.getCodIbgeString());
		criar(doc, inf, "ano", ano2);
		criar(doc, inf, "CNPJ", cnpj.getNoMask());
		criar(doc, inf, "mod", modelo);
		criar(doc, inf, "serie", serie.toString());
		criar(doc, inf, "nNFIni", String.valueOf(numeroInicial));
		criar(doc, inf, "nNFFin", String.valueOf(numeroFinal));
		criar(doc, inf, "xJust", justificativa);
		return assinar(doc, assinador);
	}

	/**
	 * O evento (NF-e/NFC-e), assinado: os dados comuns do infEvento e o detEvento do tipo (protocolo
	 * e justificativa quando o tipo os pede; correcao e condicao de uso na carta de correcao).
	 */
	public static Document montarXmlEvento(EEventoDFe evento, TIPO_AMBIENTE ambiente, AssinaturaME assinador)
			throws GeneralSecurityException {
		TIPO_EVENTO_DFE tipo = evento.getTipoEvento();
		String chave = evento.getChaveAcesso().getNoMask();
		// One value is used for the root versao, verEvento and the detEvento versao attribute
		// alike.
		String versaoEvento = evento.getVersaoEvento().getVersaoEspecifica(OPERACAO.EVENTO);
		Document doc = novoDocumento();
		Element raiz = criar(doc, doc, "evento");
		raiz.setAttribute("versao", versaoEvento);
		Element inf = criar(doc, raiz, "infEvento");
		// The Id is "ID", then the event type id, the access key and the sequence number formatted
		// against "00".
		inf.setAttribute("Id", "ID" + tipo.getTipoId() + chave + Numero.formatar(evento.getNumSeqEvento().intValue(), "00"));
		criar(doc, inf, "cOrgao", evento.getCodOrgao().getCodIbgeString());
		criar(doc, inf, "tpAmb", ambiente.getValueString());
		UCpfCnpj autor = evento.getCnpjAutor();
		// The element name follows the author document: CPF for a CPF author, CNPJ otherwise.
		criar(doc, inf, autor.isCpf() ? "CPF" : "CNPJ", autor.getNoMask());
		criar(doc, inf, "chNFe", chave);
		// The event time is written using the time zone stored on the event.
		criar(doc, inf, "dhEvento", Data.formatarDataComTimeZoneEspecifico(evento.getDhEvento(), evento.getTimezoneDataEvento()));
		criar(doc, inf, "tpEvento", tipo.getTipoId().toString());
		criar(doc, inf, "nSeqEvento", evento.getNumSeqEvento().toString());
		criar(doc, inf, "verEvento", versaoEvento);
		Element det = criar(doc, inf, "detEvento");
		det.setAttribute("versao", versaoEvento);
		// A blank description on the event falls back to the type's unaccented description.
		criar(doc, det, "descEvento", StringUtils.defaultIfBlank(evento.getDescricaoEvento(), tipo.getDescricaoSemAcentuacao()));
		if (tipo.isNecessitaNProt()) {
			// The protocol from the DF-e status takes precedence over the event's own nProt when
			// the status protocol is present.
			Long nProt = evento.getNProtStatusDFe() != null ? evento.getNProtStatusDFe() : evento.getNProt();
			criar(doc, det, "nProt", Numero.formatar(String.valueOf(nProt), "000000000000000"));
		}
		// xJust is written when the type requires it, or when it is optional and the event text is
		// not blank.
		if (tipo.isNecessitaJustificativa() || (tipo.isJustificativaOpcional() && StringUtils.isNotBlank(evento.getJustificativa()))) {
			criar(doc, det, "xJust", evento.getJustificativa());
		}
		// A correction letter reuses the justification field as the correction text and adds the
		// type's fixed terms-of-use text. A type flagged both ways would get both xJust and
		// xCorrecao.
		if (tipo.isCartaCorrecao()) {
			criar(doc, det, "xCorrecao", evento.getJustificativa());
			criar(doc, det, "xCondUso", tipo.getCondicaoDeUsoSemAcentuacao());
		}
		return assinar(doc, assinador);
	}

	/**
	 * setDocument must come before assinar, and the same document object is returned.
	 * XMLSecurityException is rewrapped as SignatureException to fit the GeneralSecurityException
	 * contract.
	 */
	private static Document assinar(Document doc, AssinaturaME assinador) throws GeneralSecurityException {
		assinador.setDocument(doc);
		try {
			assinador.assinar();
		} catch (XMLSecurityException e) {
			throw new SignatureException(e.getMessage(), e);
		}
		return doc;
	}

	private static Document novoDocumento() {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Namespace awareness lets createElementNS keep each element's namespace in the tree the
		// signer works on.
		dbf.setNamespaceAware(true);
		try {
			return dbf.newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Appends a new NF-e-namespace element to pai, which is the document itself for the root. The
	 * order of calls sets the order in the output.
	 */
	private static Element criar(Document doc, org.w3c.dom.Node pai, String nome) {
		Element elemento = doc.createElementNS(NS_NFE, nome);
		pai.appendChild(elemento);
		return elemento;
	}

	/**
	 * Same as above, then sets the element's text.
	 */
	private static Element criar(Document doc, org.w3c.dom.Node pai, String nome, String texto) {
		Element elemento = criar(doc, pai, nome);
		elemento.setTextContent(texto);
		return elemento;
	}
}
