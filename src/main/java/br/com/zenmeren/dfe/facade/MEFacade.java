/*
 * Calls the web services of one authorizer over SOAP 1.2 and turns the answers into typed return
 * objects. Each public method builds its request XML as a string in the NF-e, CT-e or MDF-e
 * namespace, chosen by the model of the version. It then hands the string to chamar or
 * chamarTransmitindo, which wrap it in the envelope, POST it to the URL the configuration gives
 * for the service, and return the first element inside the ResultMsg. Parse failures become
 * RespostaInvalidaException, and return status codes decide between returning and the lote
 * exceptions. The only shared state is the static lote counter, and every call opens its own
 * connection.
 */
package br.com.zenmeren.dfe.facade;

import br.com.zenmeren.cte4_00.entidade.xbean.EProcEventoCte_4_00;
import br.com.zenmeren.cte4_00.entidade.xbean.ERetConsSitCte_4_00;
import br.com.zenmeren.dfe.util.AssinaturaME;
import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.dfeholder.util.IChaveAcesso;
import br.com.zenmeren.me.entidade.RetConsReci;
import br.com.zenmeren.me.entidade.RetConsSit;
import br.com.zenmeren.me.entidade.RetConsStatServ;
import br.com.zenmeren.me.entidade.RetEnvi;
import br.com.zenmeren.me.entidade.evento.EEventoDFe;
import br.com.zenmeren.me.entidade.evento.EProcEventoNFe_2_00;
import br.com.zenmeren.me.entidade.evento.ProcEventoDFe;
import br.com.zenmeren.mdfe_3_00.entidade.xbean.EProcEventoMDFe_3_00;
import br.com.zenmeren.mdfe_3_00.entidade.xbean.ERetConsSitMDFe_3_00;
import br.com.zenmeren.mdfe_3_00.entidade.xbean.ERetConsStatServMDFe_3_00;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.nfe4_00.client.ambiente.NFE4_00AmbienteConfig;
import br.com.zenmeren.nfe4_00.client.ambiente.NFE4_00AmbienteConfig.Servicos;
import br.com.zenmeren.nfe4_00.entidade.xbean.ERetConsReciNFe_4_00;
import br.com.zenmeren.nfe4_00.entidade.xbean.ERetConsSitNFe_4_00;
import br.com.zenmeren.nfe4_00.entidade.xbean.ERetConsStatServ_4_00;
import br.com.zenmeren.nfe4_00.entidade.xbean.ERetEnviNFe_4_00;
import br.com.zenmeren.util.UF;
import br.com.zenmeren.util.xml.DOMUtil;
import br.inf.portalfiscal.cte4_00.RetConsSitCTeDocument;
import br.inf.portalfiscal.cte4_00.RetConsStatServCTeDocument;
import br.inf.portalfiscal.mdfe3_00.RetConsSitMDFeDocument;
import br.inf.portalfiscal.mdfe3_00.RetConsStatServMDFeDocument;
import br.inf.portalfiscal.nfe4_00.RetConsReciNFeDocument;
import br.inf.portalfiscal.nfe4_00.RetConsSitNFeDocument;
import br.inf.portalfiscal.nfe4_00.RetConsStatServDocument;
import br.inf.portalfiscal.nfe4_00.RetEnviNFeDocument;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import oobj.nfe.negocio.envionfe.ErroNaoCatalogadoException;
import oobj.nfe.negocio.envionfe.FalhaComunicacaoException;
import oobj.nfe.negocio.envionfe.FalhaTransmissaoException;
import oobj.nfe.negocio.envionfe.LoteRejeitadoException;
import oobj.nfe.negocio.envionfe.NFeXmlFactoryDelegate;
import oobj.nfe.negocio.envionfe.RespostaInvalidaException;
import oobj.nfe.negocio.envionfe.TimeoutProcessamentoLoteException;
import oobj.nfe.util.XmlNFE;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Os web services da SEFAZ de um autorizador (leiaute NF-e/NFC-e 4.00): status do servico,
 * consulta da situacao pela chave, envio de lote e consulta do recibo, registro de eventos. Cada
 * chamada e um SOAP 1.2 (nfeDadosMsg/nfeResultMsg) ao endereco que a configuracao do ambiente da.
 * Para o CT-e 4.00 e o MDF-e 3.00 (pelo modelo da versao) ha o status do servico, a consulta e o
 * registro do evento ja assinado (cteDadosMsg, mdfeDadosMsg).
 */
public class MEFacade<C extends NFE4_00AmbienteConfig> {

	private static final Logger LOG = Logger.getLogger(MEFacade.class);

	/**
	 * Also combined with "/wsdl/" and the service name to build the namespace of the SOAP body
	 * element, so it must match the service side exactly.
	 */
	static final String NS_NFE = "http://www.portalfiscal.inf.br/nfe";
	private static final String NS_CTE = "http://www.portalfiscal.inf.br/cte";
	private static final String NS_MDFE = "http://www.portalfiscal.inf.br/mdfe";
	private static final String NS_SOAP12 = "http://www.w3.org/2003/05/soap-envelope";
	private static final int TIMEOUT_MS = 30000;
	/**
	 * Lote id counter shared by every instance in the JVM. Seeding from the clock modulo 10^12
	 * keeps the start at no more than 12 digits, and incrementAndGet gives each enviNFe or
	 * envEvento built here a new value, even across threads.
	 */
	private static final AtomicLong ID_LOTE = new AtomicLong(System.currentTimeMillis() % 1000000000000L);

	/**
	 * The version picks the model, and with it the request XML, the namespaces and the SOAP
	 * element prefix. The configuration gives the environment code and the URL of each service.
	 */
	private final VERSAO_ME versao;
	private final C ambienteConfig;

	public MEFacade(VERSAO_ME versao, C ambienteConfig) {
		this.versao = versao;
		this.ambienteConfig = ambienteConfig;
	}

	public C getAmbienteConfig() {
		return ambienteConfig;
	}

	private TIPO_AMBIENTE getAmbiente() {
		return ambienteConfig.getAmbiente();
	}

	/**
	 * A CT-e or MDF-e request is answered inside the try and returns early, and any other model
	 * falls through to the NF-e request below. The MDF-e request has no cUF. A SOAP fault reaches
	 * the caller as FalhaComunicacaoException through chamar.
	 */
	public RetConsStatServ consultarStatusServico(UF uf) throws FalhaComunicacaoException, RespostaInvalidaException {
		MODELO_ME modelo = versao.getModelo();
		try {
			if (modelo.isCte()) {
				String cte = "<consStatServCTe xmlns=\"" + NS_CTE + "\" versao=\"4.00\"><tpAmb>" + getAmbiente().getValue() + "</tpAmb><cUF>"
						+ uf.getCodIbge() + "</cUF><xServ>STATUS</xServ></consStatServCTe>";
				return new br.com.zenmeren.cte4_00.entidade.xbean.ERetConsStatServ_4_00(
						RetConsStatServCTeDocument.Factory.parse(chamar(Servicos.CTE_STATUS_SERVICO, cte)));
			} else if (modelo.isMdfe()) {
				String mdfe = "<consStatServMDFe xmlns=\"" + NS_MDFE + "\" versao=\"3.00\"><tpAmb>" + getAmbiente().getValue()
						+ "</tpAmb><xServ>STATUS</xServ></consStatServMDFe>";
				return new ERetConsStatServMDFe_3_00(RetConsStatServMDFeDocument.Factory.parse(chamar(Servicos.MDFE_STATUS_SERVICO, mdfe)));
			}
		} catch (XmlException e) {
			throw new RespostaInvalidaException("Retorno do status do servico nao entendido: " + e.getMessage(), e);
		}
		String xml = "<consStatServ xmlns=\"" + NS_NFE + "\" versao=\"4.00\"><tpAmb>" + getAmbiente().getValue() + "</tpAmb><cUF>"
				+ uf.getCodIbge() + "</cUF><xServ>STATUS</xServ></consStatServ>";
		try {
			return new ERetConsStatServ_4_00(RetConsStatServDocument.Factory.parse(chamar(Servicos.STATUS_SERVICO, xml)));
		} catch (XmlException e) {
			throw new RespostaInvalidaException("Retorno do status do servico nao entendido: " + e.getMessage(), e);
		}
	}

	/** A situacao do DF-e na SEFAZ, com os seus protocolos e eventos. */
	public RetConsSit consultar(IChaveAcesso chave) throws FalhaComunicacaoException, RespostaInvalidaException {
		// Uses the same dispatch as the status query. The key goes without mask in chCTe, chMDFe
		// or chNFe, and the inner retConsSit element is unwrapped before the return object is
		// built.
		MODELO_ME modelo = versao.getModelo();
		try {
			if (modelo.isCte()) {
				String cte = "<consSitCTe xmlns=\"" + NS_CTE + "\" versao=\"4.00\"><tpAmb>" + getAmbiente().getValue()
						+ "</tpAmb><xServ>CONSULTAR</xServ><chCTe>" + chave.getNoMask() + "</chCTe></consSitCTe>";
				return new ERetConsSitCte_4_00(RetConsSitCTeDocument.Factory.parse(chamar(Servicos.CTE_CONSULTA, cte)).getRetConsSitCTe());
			} else if (modelo.isMdfe()) {
				String mdfe = "<consSitMDFe xmlns=\"" + NS_MDFE + "\" versao=\"3.00\"><tpAmb>" + getAmbiente().getValue()
						+ "</tpAmb><xServ>CONSULTAR</xServ><chMDFe>" + chave.getNoMask() + "</chMDFe></consSitMDFe>";
				return new ERetConsSitMDFe_3_00(RetConsSitMDFeDocument.Factory.parse(chamar(Servicos.MDFE_CONSULTA, mdfe)).getRetConsSitMDFe());
			}
		} catch (XmlException e) {
			throw new RespostaInvalidaException("Retorno da consulta da chave " + chave.getNoMask() + " nao entendido: " + e.getMessage(), e);
		}
		String xml = "<consSitNFe xmlns=\"" + NS_NFE + "\" versao=\"4.00\"><tpAmb>" + getAmbiente().getValue()
				+ "</tpAmb><xServ>CONSULTAR</xServ><chNFe>" + chave.getNoMask() + "</chNFe></consSitNFe>";
		try {
			return new ERetConsSitNFe_4_00(RetConsSitNFeDocument.Factory.parse(chamar(Servicos.CONSULTA_PROTOCOLO, xml)).getRetConsSitNFe());
		} catch (XmlException e) {
			throw new RespostaInvalidaException("Retorno da consulta da chave " + chave.getNoMask() + " nao entendido: " + e.getMessage(), e);
		}
	}

	/**
	 * Envia o lote (assincrono): o enviNFe dado ou, se vier uma NFe, um lote so com ela.
	 *
	 * @throws LoteRejeitadoException se a SEFAZ nao recebeu o lote
	 */
	public RetEnvi enviarLote(String xml) throws LoteRejeitadoException, ErroNaoCatalogadoException, FalhaComunicacaoException,
			FalhaTransmissaoException, RespostaInvalidaException {
		// Drops a leading XML declaration, with any whitespace before it, so the content can be
		// embedded: '<?xml version="1.0"?><NFe ...>' becomes '<NFe ...>'.
		String nfes = xml.replaceFirst("^\\s*<\\?xml[^>]*\\?>", "");
		// Content with no enviNFe tag is taken as the NF-e itself and wrapped in a new lote with
		// the next idLote and indSinc 0, the asynchronous mode. A ready enviNFe is sent as it is,
		// with its own idLote.
		if (!nfes.contains("<enviNFe")) {
			nfes = "<enviNFe xmlns=\"" + NS_NFE + "\" versao=\"4.00\"><idLote>" + ID_LOTE.incrementAndGet() + "</idLote><indSinc>0</indSinc>"
					+ nfes + "</enviNFe>";
		}
		ERetEnviNFe_4_00 ret;
		try {
			// Calls chamarTransmitindo, not chamar, so a SOAP fault reaches the caller as the
			// FalhaTransmissaoException this method declares.
			ret = new ERetEnviNFe_4_00(RetEnviNFeDocument.Factory.parse(chamarTransmitindo(Servicos.AUTORIZACAO, nfes)));
		} catch (XmlException e) {
			throw new RespostaInvalidaException("Retorno do envio do lote nao entendido: " + e.getMessage(), e);
		}
		Mensagem cStat = ret.getCStat();
		// The uncatalogued error is checked first so it is not reported as an ordinary rejection.
		// Any status that is neither received nor processed then becomes LoteRejeitadoException
		// carrying that status.
		if (cStat.isRejeicaoErroNaoCatalogado()) {
			throw new ErroNaoCatalogadoException(cStat + " - " + ret.getXMotivo());
		}
		if (!cStat.isLoteRecebido() && !cStat.isLoteProcessado()) {
			throw new LoteRejeitadoException(cStat);
		}
		return ret;
	}

	/**
	 * O resultado do processamento do lote do recibo.
	 *
	 * @throws TimeoutProcessamentoLoteException se o lote ainda esta em processamento
	 */
	public RetConsReci buscarRespostaLote(Long recibo) throws TimeoutProcessamentoLoteException, LoteRejeitadoException,
			ErroNaoCatalogadoException, FalhaComunicacaoException, FalhaTransmissaoException, RespostaInvalidaException {
		// The recibo is left-padded with zeros to 15 digits, so 123 becomes 000000000000123.
		String xml = "<consReciNFe xmlns=\"" + NS_NFE + "\" versao=\"4.00\"><tpAmb>" + getAmbiente().getValue() + "</tpAmb><nRec>"
				+ StringUtils.leftPad(String.valueOf(recibo), 15, '0') + "</nRec></consReciNFe>";
		ERetConsReciNFe_4_00 ret;
		try {
			ret = new ERetConsReciNFe_4_00(RetConsReciNFeDocument.Factory.parse(chamarTransmitindo(Servicos.RET_AUTORIZACAO, xml)));
		} catch (XmlException e) {
			throw new RespostaInvalidaException("Retorno da consulta do recibo " + recibo + " nao entendido: " + e.getMessage(), e);
		}
		Mensagem cStat = ret.getCStat();
		// An in-progress lote is raised as a timeout before the other checks, so the caller can
		// ask again later. Only a processed lote is returned.
		if (cStat.isLoteEmProcessamento()) {
			throw new TimeoutProcessamentoLoteException("Lote do recibo " + recibo + " em processamento");
		}
		if (cStat.isRejeicaoErroNaoCatalogado()) {
			throw new ErroNaoCatalogadoException(cStat + " - " + ret.getXMotivo());
		}
		if (!cStat.isLoteProcessado()) {
			throw new LoteRejeitadoException(cStat);
		}
		return ret;
	}

	/** Monta o evento, assina-o e o registra. */
	public ProcEventoDFe registrarEvento(EEventoDFe evento, AssinaturaME assinador) throws FalhaComunicacaoException,
			RespostaInvalidaException {
		try {
			// The delegate builds and signs the event XML. A signature failure is rethrown
			// unchecked, because this method declares only communication and response errors.
			Document doc = NFeXmlFactoryDelegate.montarXmlEvento(evento, evento.getTpAmb(), assinador);
			return registrarEventoXmlPronto(XmlNFE.w3cToString(doc));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("Falha na assinatura do evento " + evento.getIdentificacao() + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Registra o evento ja assinado (o elemento evento) e devolve o proc: o evento com o retorno da
	 * SEFAZ.
	 */
	public ProcEventoDFe registrarEventoXmlPronto(String xmlEvento) throws FalhaComunicacaoException, RespostaInvalidaException {
		// Strips the XML declaration so the event can be placed inside envEvento and inside the
		// proc.
		String evento = xmlEvento.replaceFirst("^\\s*<\\?xml[^>]*\\?>", "");
		MODELO_ME modelo = versao.getModelo();
		if (modelo.isCte() || modelo.isMdfe()) {
			return registrarEventoCTeMDFe(evento, modelo.isCte());
		}
		// NF-e events go inside envEvento version 1.00, with a new idLote taken from the shared
		// counter.
		String xml = "<envEvento xmlns=\"" + NS_NFE + "\" versao=\"1.00\"><idLote>" + ID_LOTE.incrementAndGet() + "</idLote>" + evento
				+ "</envEvento>";
		String retorno = chamar(Servicos.RECEPCAO_EVENTO, xml);
		try {
			Document ret = DOMUtil.parse(retorno);
			// Only the first retEvento is used. When there is none, the root cStat and xMotivo go
			// into the message, and each shows as null if absent.
			Node retEvento = ret.getElementsByTagNameNS(NS_NFE, "retEvento").item(0);
			if (retEvento == null) {
				Element raiz = ret.getDocumentElement();
				throw new RespostaInvalidaException("Evento nao processado: " + texto(raiz, "cStat") + " - " + texto(raiz, "xMotivo"));
			}
			Document evt = DOMUtil.parse(evento);
			// The proc takes its versao from the event's own root attribute, so versao="1.00" on
			// the event gives procEventoNFe versao="1.00". The event text and the serialized
			// retEvento are joined as strings, so neither may carry an XML declaration.
			String versaoEvento = evt.getDocumentElement().getAttribute("versao");
			String proc = "<procEventoNFe xmlns=\"" + NS_NFE + "\" versao=\"" + versaoEvento + "\">" + evento + serializar(retEvento)
					+ "</procEventoNFe>";
			return new EProcEventoNFe_2_00(proc);
		} catch (SAXException | XmlException e) {
			throw new RespostaInvalidaException("Retorno do registro do evento nao entendido: " + e.getMessage(), e);
		}
	}

	/**
	 * O evento do CT-e ou do MDF-e vai sozinho (eventoCTe, eventoMDFe) e volta o retEvento; o proc e
	 * o evento com o retorno.
	 */
	private ProcEventoDFe registrarEventoCTeMDFe(String evento, boolean cte) throws FalhaComunicacaoException,
			RespostaInvalidaException {
		String ns = cte ? NS_CTE : NS_MDFE;
		String sufixo = cte ? "CTe" : "MDFe";
		// The signed event is the whole message body. The root of the answer must be retEventoCTe
		// or retEventoMDFe, and only its local name is checked.
		String retorno = chamar(cte ? Servicos.CTE_RECEPCAO_EVENTO : Servicos.MDFE_RECEPCAO_EVENTO, evento);
		try {
			Document ret = DOMUtil.parse(retorno);
			Element raiz = ret.getDocumentElement();
			if (!("retEvento" + sufixo).equals(raiz.getLocalName())) {
				throw new RespostaInvalidaException("Retorno do evento nao entendido: " + raiz.getLocalName());
			}
			String versaoEvento = DOMUtil.parse(evento).getDocumentElement().getAttribute("versao");
			// retorno is embedded as chamar returns it, which is serialized without a declaration,
			// so the joined proc stays well-formed.
			String proc = "<procEvento" + sufixo + " xmlns=\"" + ns + "\" versao=\"" + versaoEvento + "\">" + evento + retorno + "</procEvento"
					+ sufixo + ">";
			return cte ? new EProcEventoCte_4_00(proc) : new EProcEventoMDFe_3_00(proc);
		} catch (SAXException | XmlException e) {
			throw new RespostaInvalidaException("Retorno do registro do evento nao entendido: " + e.getMessage(), e);
		}
	}

	private static String texto(Element elemento, String nome) {
		// Searches all descendants in the NF-e namespace and returns the text of the first match,
		// or null if there is none.
		Node no = elemento.getElementsByTagNameNS(NS_NFE, nome).item(0);
		return no != null ? no.getTextContent() : null;
	}

	/**
	 * Folds FalhaTransmissaoException into FalhaComunicacaoException, keeping the message and
	 * cause, for callers that do not tell a SOAP fault apart from a network failure.
	 */
	private String chamar(Servicos servico, String xmlDados) throws FalhaComunicacaoException, RespostaInvalidaException {
		try {
			return chamarTransmitindo(servico, xmlDados);
		} catch (FalhaTransmissaoException e) {
			throw new FalhaComunicacaoException(e.getMessage(), e);
		}
	}

	/**
	 * Faz a chamada SOAP e devolve o XML de dentro de nfeResultMsg.
	 *
	 * @throws FalhaTransmissaoException se o servidor respondeu com falha SOAP
	 */
	private String chamarTransmitindo(Servicos servico, String xmlDados) throws FalhaComunicacaoException,
			FalhaTransmissaoException, RespostaInvalidaException {
		// A blank URL fails before any connection is opened, and the message names the service,
		// the authorizer and the configuration key.
		String url = ambienteConfig.getURL(servico);
		if (StringUtils.isBlank(url)) {
			throw new FalhaComunicacaoException("Endereco do servico " + servico + " de " + ambienteConfig.getAutorizador()
					+ " nao configurado (" + NFE4_00AmbienteConfig.CHAVE_URL_BASE + ")");
		}
		MODELO_ME modelo = versao.getModelo();
		// The prefix and namespace follow the model. For NF-e and a service named X, the body
		// element is nfeDadosMsg in namespace NS_NFE + "/wsdl/X", and the answer is looked up as
		// nfeResultMsg in that same namespace.
		String prefixo = modelo.isCte() ? "cte" : modelo.isMdfe() ? "mdfe" : "nfe";
		String ns = (modelo.isCte() ? NS_CTE : modelo.isMdfe() ? NS_MDFE : NS_NFE) + "/wsdl/" + servico.getNomeServico();
		String envelope = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soap12:Envelope xmlns:soap12=\"" + NS_SOAP12 + "\"><soap12:Body>"
				+ "<" + prefixo + "DadosMsg xmlns=\"" + ns + "\">" + xmlDados + "</" + prefixo + "DadosMsg></soap12:Body></soap12:Envelope>";
		LOG.debug("SEFAZ " + url + " (" + versao + "): " + xmlDados);
		byte[] resposta;
		int status;
		try {
			// A POST with the SOAP 1.2 content type. The body is written and its stream closed
			// before the response code is read.
			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
			con.setConnectTimeout(TIMEOUT_MS);
			con.setReadTimeout(TIMEOUT_MS);
			con.setDoOutput(true);
			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Type", "application/soap+xml; charset=utf-8");
			try (OutputStream out = con.getOutputStream()) {
				out.write(envelope.getBytes(StandardCharsets.UTF_8));
			}
			status = con.getResponseCode();
			// Codes of 400 and above read the error stream, because getInputStream would throw
			// there. A SOAP fault sent with an error status is therefore still parsed and reported
			// as a fault.
			try (InputStream in = status < HttpURLConnection.HTTP_BAD_REQUEST ? con.getInputStream() : con.getErrorStream()) {
				resposta = ler(in);
			}
		} catch (IOException e) {
			throw new FalhaComunicacaoException("Falha de comunicacao com " + url + ": " + e.getMessage(), e);
		}
		Document doc;
		try {
			// Decoded as UTF-8 whatever charset the server declares. An empty body fails here as
			// not being XML.
			doc = DOMUtil.parse(new String(resposta, StandardCharsets.UTF_8));
		} catch (SAXException e) {
			throw new RespostaInvalidaException("Resposta de " + url + " (HTTP " + status + ") nao e XML: " + e.getMessage(), e);
		}
		// A Fault in the SOAP 1.2 namespace anywhere in the answer takes precedence over any
		// result and becomes FalhaTransmissaoException with its trimmed text.
		Node fault = doc.getElementsByTagNameNS(NS_SOAP12, "Fault").item(0);
		if (fault != null) {
			throw new FalhaTransmissaoException("Falha SOAP de " + url + ": " + fault.getTextContent().trim());
		}
		Node resultado = doc.getElementsByTagNameNS(ns, prefixo + "ResultMsg").item(0);
		if (resultado == null) {
			throw new RespostaInvalidaException("Resposta de " + url + " (HTTP " + status + ") sem " + prefixo + "ResultMsg");
		}
		// Returns the first element child of the ResultMsg, skipping whitespace and other text
		// nodes. A ResultMsg with no element child is an invalid response.
		for (Node no = resultado.getFirstChild(); no != null; no = no.getNextSibling()) {
			if (no instanceof Element) {
				String xml = serializar(no);
				LOG.debug("SEFAZ " + url + " respondeu: " + xml);
				return xml;
			}
		}
		throw new RespostaInvalidaException("Resposta de " + url + " sem retorno em " + prefixo + "ResultMsg");
	}

	private static byte[] ler(InputStream in) throws IOException {
		ByteArrayOutputStream saida = new ByteArrayOutputStream();
		// getErrorStream may return null when there is no body. That gives an empty array, which
		// then fails parsing as not XML.
		if (in != null) {
			byte[] buffer = new byte[8192];
			for (int lidos; (lidos = in.read(buffer)) > 0;) {
				saida.write(buffer, 0, lidos);
			}
		}
		return saida.toByteArray();
	}

	/**
	 * Serializes without an XML declaration so the text can be embedded in another document. A new
	 * Transformer is made per call, and a TransformerException is rethrown unchecked.
	 */
	private static String serializar(Node no) {
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter sw = new StringWriter();
			t.transform(new DOMSource(no), new StreamResult(sw));
			return sw.toString();
		} catch (TransformerException e) {
			throw new IllegalStateException(e);
		}
	}
}
