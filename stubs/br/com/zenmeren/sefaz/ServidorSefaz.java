// Stand-in for the tax authority's web services (SEFAZ, not had here): a small local HTTP server (JDK
// com.sun.net.httpserver, on this machine only) at the port of the setting URL_WEBSERVICES_SEFAZ. It
// answers the SOAP 1.2 calls that MEFacade makes (nfeDadosMsg -> nfeResultMsg), from the request's
// content: consStatServ, enviNFe/consReciNFe (authorises each NF-e of the lot once, by its key and
// signature digest), consSitNFe (what it authorised, with the events registered for the key) and
// envEvento (registers each event once; a cancellation cancels the NF-e). CT-e 4.00 and MDF-e 3.00
// (cteDadosMsg, mdfeDadosMsg): consStatServ, consSit and the event, answered with the generated
// XMLBeans types; no CT-e/MDF-e is authorised here (the facade sends no CT-e/MDF-e lot), so the
// consultation answers "not in the database" and an event is rejected for the same reason, after the
// signature check. Start: ServidorSefaz [config folder with meconfig.properties].
package br.com.zenmeren.sefaz;

import br.com.zenmeren.nfe.MEConfig;
import br.com.zenmeren.nfe4_00.client.ambiente.NFE4_00AmbienteConfig;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * atender takes the first element inside the SOAP 1.2 Body and the first element inside that, and
 * responder picks the answer by the inner element's local name. The reply goes back in an element
 * whose name swaps DadosMsg for ResultMsg, in the same namespace, and any path is served.
 * responder is synchronized, so the three maps change one call at a time. Unlike SEFAZ, which
 * keeps what it authorised, everything here lives in memory and is lost when the process ends.
 */
public class ServidorSefaz {

	private static final Logger LOG = Logger.getLogger(ServidorSefaz.class);

	private static final String NS_NFE = "http://www.portalfiscal.inf.br/nfe";
	private static final String NS_SOAP12 = "http://www.w3.org/2003/05/soap-envelope";
	private static final String NS_CTE = "http://www.portalfiscal.inf.br/cte";
	private static final String NS_MDFE = "http://www.portalfiscal.inf.br/mdfe";
	private static final String NS_DSIG = "http://www.w3.org/2000/09/xmldsig#";
	private static final String VER_APLIC = "STANDIN-1.0";
	private static final DateTimeFormatter FORMATO_DATA = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx");

	/** Uma NF-e autorizada: o protocolo e os eventos registrados. */
	private static class NotaAutorizada {
		String digVal;
		String nProt;
		String dhRecbto;
		boolean cancelada;
		final List<String> procEventos = new ArrayList<String>();
	}

	private final HttpServer servidor;
	private final AtomicLong sequencia = new AtomicLong();
	private final Map<String, NotaAutorizada> notas = new HashMap<String, NotaAutorizada>();
	private final Map<String, String> eventosRegistrados = new HashMap<String, String>();
	private final Map<String, String> protocolosDoRecibo = new HashMap<String, String>();

	/** Porta 0 escolhe uma porta livre. */
	public ServidorSefaz(int porta) throws IOException {
		servidor = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), porta), 0);
		servidor.createContext("/", this::atender);
	}

	public static void main(String[] args) throws Exception {
		if (args.length > 0) {
			System.setProperty("config.dir", args[0]);
		}
		URL url = new URL(MEConfig.getInstance().getString(NFE4_00AmbienteConfig.CHAVE_URL_BASE));
		ServidorSefaz sefaz = new ServidorSefaz(url.getPort());
		sefaz.iniciar();
		LOG.info("SEFAZ (stand-in) em " + url);
	}

	public void iniciar() {
		servidor.start();
	}

	public void parar() {
		servidor.stop(0);
	}

	public int getPorta() {
		return servidor.getAddress().getPort();
	}

	private void atender(HttpExchange troca) throws IOException {
		String resposta;
		int status = 200;
		try {
			Document pedido = parse(new String(ler(troca.getRequestBody()), StandardCharsets.UTF_8));
			Element dadosMsg = primeiroFilho((Element) pedido.getElementsByTagNameNS(NS_SOAP12, "Body").item(0));
			Element dados = primeiroFilho(dadosMsg);
			String retorno = responder(dados);
			String resultMsg = dadosMsg.getLocalName().replace("DadosMsg", "ResultMsg");
			resposta = "<soap12:Envelope xmlns:soap12=\"" + NS_SOAP12 + "\"><soap12:Body><" + resultMsg + " xmlns=\"" + dadosMsg.getNamespaceURI()
					+ "\">" + retorno + "</" + resultMsg + "></soap12:Body></soap12:Envelope>";
		} catch (Exception e) {
			LOG.warn("Pedido nao atendido: " + e.getMessage(), e);
			status = 500;
			resposta = "<soap12:Envelope xmlns:soap12=\"" + NS_SOAP12 + "\"><soap12:Body><soap12:Fault><soap12:Code><soap12:Value>"
					+ "soap12:Sender</soap12:Value></soap12:Code><soap12:Reason><soap12:Text xml:lang=\"pt\">" + escapar(String.valueOf(e.getMessage()))
					+ "</soap12:Text></soap12:Reason></soap12:Fault></soap12:Body></soap12:Envelope>";
		}
		byte[] bytes = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + resposta).getBytes(StandardCharsets.UTF_8);
		troca.getResponseHeaders().set("Content-Type", "application/soap+xml; charset=utf-8");
		troca.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = troca.getResponseBody()) {
			out.write(bytes);
		}
	}

	private synchronized String responder(Element dados) throws Exception {
		String nome = dados.getLocalName();
		if ("consStatServ".equals(nome)) {
			return consultarStatus(dados);
		} else if ("consSitNFe".equals(nome)) {
			return consultarSituacao(dados);
		} else if ("enviNFe".equals(nome)) {
			return receberLote(dados);
		} else if ("consReciNFe".equals(nome)) {
			return consultarRecibo(dados);
		} else if ("envEvento".equals(nome)) {
			return registrarEventos(dados);
		} else if ("consStatServCTe".equals(nome)) {
			return consultarStatusCTe(dados);
		} else if ("consStatServMDFe".equals(nome)) {
			return consultarStatusMDFe(dados);
		} else if ("consSitCTe".equals(nome)) {
			return consultarSituacaoCTe(dados);
		} else if ("consSitMDFe".equals(nome)) {
			return consultarSituacaoMDFe(dados);
		} else if ("eventoCTe".equals(nome)) {
			return registrarEventoCTe(dados);
		} else if ("eventoMDFe".equals(nome)) {
			return registrarEventoMDFe(dados);
		}
		throw new IllegalArgumentException("Mensagem nao atendida: " + nome);
	}

	private String consultarStatus(Element dados) {
		// Always 107 with tMed 1, unlike SEFAZ, which can also report the service stopped (108,
		// 109).
		return "<retConsStatServ xmlns=\"" + NS_NFE + "\" versao=\"4.00\"><tpAmb>" + texto(dados, "tpAmb") + "</tpAmb><verAplic>" + VER_APLIC
				+ "</verAplic><cStat>107</cStat><xMotivo>Servico em Operacao</xMotivo><cUF>" + texto(dados, "cUF") + "</cUF><dhRecbto>"
				+ agora() + "</dhRecbto><tMed>1</tMed></retConsStatServ>";
	}

	private String consultarSituacao(Element dados) {
		String tpAmb = texto(dados, "tpAmb");
		String chave = texto(dados, "chNFe");
		NotaAutorizada nota = notas.get(chave);
		StringBuilder ret = new StringBuilder("<retConsSitNFe xmlns=\"" + NS_NFE + "\" versao=\"4.00\"><tpAmb>" + tpAmb + "</tpAmb><verAplic>"
				+ VER_APLIC + "</verAplic>");
		if (nota == null) {
			ret.append("<cStat>217</cStat><xMotivo>Rejeicao: NF-e nao consta na base de dados da SEFAZ</xMotivo>");
		} else if (nota.cancelada) {
			ret.append("<cStat>101</cStat><xMotivo>Cancelamento de NF-e homologado</xMotivo>");
		} else {
			ret.append("<cStat>100</cStat><xMotivo>Autorizado o uso da NF-e</xMotivo>");
		}
		ret.append("<cUF>").append(chave.substring(0, 2)).append("</cUF><dhRecbto>").append(agora()).append("</dhRecbto><chNFe>").append(chave)
				.append("</chNFe>");
		if (nota != null) {
			ret.append(protNFe(tpAmb, chave, nota));
			for (String proc : nota.procEventos) {
				ret.append(proc);
			}
		}
		return ret.append("</retConsSitNFe>").toString();
	}

	private String protNFe(String tpAmb, String chave, NotaAutorizada nota) {
		return "<protNFe versao=\"4.00\"><infProt><tpAmb>" + tpAmb + "</tpAmb><verAplic>" + VER_APLIC + "</verAplic><chNFe>" + chave
				+ "</chNFe><dhRecbto>" + nota.dhRecbto + "</dhRecbto><nProt>" + nota.nProt + "</nProt><digVal>" + nota.digVal
				+ "</digVal><cStat>100</cStat><xMotivo>Autorizado o uso da NF-e</xMotivo></infProt></protNFe>";
	}

	/** Autoriza cada NF-e do lote (uma chave ja autorizada e rejeitada por duplicidade). */
	private String receberLote(Element dados) throws Exception {
		String tpAmb = null;
		String cUF = null;
		StringBuilder protocolos = new StringBuilder();
		NodeList nfes = dados.getElementsByTagNameNS(NS_NFE, "NFe");
		for (int i = 0; i < nfes.getLength(); i++) {
			Element nfe = (Element) nfes.item(i);
			Element infNFe = (Element) nfe.getElementsByTagNameNS(NS_NFE, "infNFe").item(0);
			String chave = infNFe.getAttribute("Id").replaceFirst("^NFe", "");
			tpAmb = texto(infNFe, "tpAmb");
			cUF = texto(infNFe, "cUF");
			// Only the presence of a DigestValue decides acceptance, unlike SEFAZ, which verifies
			// the signature, the certificate and the schema; any new key with one is authorised.
			String digVal = texto(nfe, NS_DSIG, "DigestValue");
			if (notas.containsKey(chave)) {
				protocolos.append("<protNFe versao=\"4.00\"><infProt><tpAmb>").append(tpAmb).append("</tpAmb><verAplic>").append(VER_APLIC)
						.append("</verAplic><chNFe>").append(chave).append("</chNFe><dhRecbto>").append(agora()).append("</dhRecbto>")
						.append(digVal != null ? "<digVal>" + digVal + "</digVal>" : "")
						.append("<cStat>204</cStat><xMotivo>Rejeicao: Duplicidade de NF-e</xMotivo></infProt></protNFe>");
			} else if (digVal == null) {
				protocolos.append("<protNFe versao=\"4.00\"><infProt><tpAmb>").append(tpAmb).append("</tpAmb><verAplic>").append(VER_APLIC)
						.append("</verAplic><chNFe>").append(chave).append("</chNFe><dhRecbto>").append(agora())
						.append("</dhRecbto><cStat>290</cStat><xMotivo>Rejeicao: Certificado Assinatura invalido</xMotivo></infProt></protNFe>");
			} else {
				NotaAutorizada nota = new NotaAutorizada();
				nota.digVal = digVal;
				nota.nProt = novoProtocolo(cUF);
				nota.dhRecbto = agora();
				notas.put(chave, nota);
				protocolos.append(protNFe(tpAmb, chave, nota));
			}
		}
		if (nfes.getLength() == 0) {
			throw new IllegalArgumentException("Lote sem NF-e");
		}
		boolean sincrono = "1".equals(texto(dados, "indSinc"));
		StringBuilder ret = new StringBuilder("<retEnviNFe xmlns=\"" + NS_NFE + "\" versao=\"4.00\"><tpAmb>" + tpAmb + "</tpAmb><verAplic>"
				+ VER_APLIC + "</verAplic>");
		if (sincrono) {
			ret.append("<cStat>104</cStat><xMotivo>Lote processado</xMotivo><cUF>").append(cUF).append("</cUF><dhRecbto>").append(agora())
					.append("</dhRecbto>").append(protocolos);
		} else {
			// The lot is done at once, so consultarRecibo finds the stored protocols and answers
			// 104 on the first query, never 105 as SEFAZ does for a lot still in processing.
			String recibo = cUF + String.format("%013d", sequencia.incrementAndGet());
			protocolosDoRecibo.put(recibo, protocolos.toString());
			ret.append("<cStat>103</cStat><xMotivo>Lote recebido com sucesso</xMotivo><cUF>").append(cUF).append("</cUF><dhRecbto>")
					.append(agora()).append("</dhRecbto><infRec><nRec>").append(recibo).append("</nRec><tMed>1</tMed></infRec>");
		}
		return ret.append("</retEnviNFe>").toString();
	}

	private String consultarRecibo(Element dados) {
		String tpAmb = texto(dados, "tpAmb");
		String recibo = texto(dados, "nRec");
		String protocolos = protocolosDoRecibo.get(recibo);
		StringBuilder ret = new StringBuilder("<retConsReciNFe xmlns=\"" + NS_NFE + "\" versao=\"4.00\"><tpAmb>" + tpAmb + "</tpAmb><verAplic>"
				+ VER_APLIC + "</verAplic><nRec>" + recibo + "</nRec>");
		if (protocolos == null) {
			ret.append("<cStat>106</cStat><xMotivo>Lote nao localizado</xMotivo>");
		} else {
			ret.append("<cStat>104</cStat><xMotivo>Lote processado</xMotivo>");
		}
		ret.append("<cUF>").append(recibo.substring(0, 2)).append("</cUF><dhRecbto>").append(agora()).append("</dhRecbto>");
		return ret.append(protocolos != null ? protocolos : "").append("</retConsReciNFe>").toString();
	}

	/**
	 * Registra cada evento: 135 vinculado a uma NF-e autorizada aqui, 136 sem NF-e, 573 se o evento
	 * (chave, tipo, sequencia) ja foi registrado. O cancelamento registrado cancela a NF-e.
	 */
	private String registrarEventos(Element dados) throws Exception {
		StringBuilder retornos = new StringBuilder();
		String tpAmb = null;
		String cOrgao = null;
		NodeList eventos = dados.getElementsByTagNameNS(NS_NFE, "evento");
		for (int i = 0; i < eventos.getLength(); i++) {
			Element evento = (Element) eventos.item(i);
			Element inf = (Element) evento.getElementsByTagNameNS(NS_NFE, "infEvento").item(0);
			tpAmb = texto(inf, "tpAmb");
			cOrgao = texto(inf, "cOrgao");
			String chave = texto(inf, "chNFe");
			String tpEvento = texto(inf, "tpEvento");
			String nSeq = texto(inf, "nSeqEvento");
			String identificacao = chave + tpEvento + nSeq;
			NotaAutorizada nota = notas.get(chave);
			String cStat;
			String xMotivo;
			String nProt = null;
			// A repeated chave+tpEvento+nSeqEvento is rejected before the signature is looked at.
			// The signature is only tested for a SignatureValue, unlike SEFAZ, which verifies it.
			if (eventosRegistrados.containsKey(identificacao)) {
				cStat = "573";
				xMotivo = "Rejeicao: Duplicidade de Evento";
			} else if (texto(evento, NS_DSIG, "SignatureValue") == null) {
				cStat = "290";
				xMotivo = "Rejeicao: Certificado Assinatura invalido";
			} else {
				cStat = nota != null ? "135" : "136";
				xMotivo = nota != null ? "Evento registrado e vinculado a NF-e" : "Evento registrado, mas nao vinculado a NF-e";
				nProt = novoProtocolo(cOrgao);
			}
			String retEvento = "<retEvento xmlns=\"" + NS_NFE + "\" versao=\"" + evento.getAttribute("versao") + "\"><infEvento><tpAmb>" + tpAmb
					+ "</tpAmb><verAplic>" + VER_APLIC + "</verAplic><cOrgao>" + cOrgao + "</cOrgao><cStat>" + cStat + "</cStat><xMotivo>"
					+ xMotivo + "</xMotivo><chNFe>" + chave + "</chNFe><tpEvento>" + tpEvento + "</tpEvento><xEvento>"
					+ escapar(texto(inf, "descEvento")) + "</xEvento><nSeqEvento>" + nSeq + "</nSeqEvento><dhRegEvento>" + agora()
					+ "</dhRegEvento>" + (nProt != null ? "<nProt>" + nProt + "</nProt>" : "") + "</infEvento></retEvento>";
			retornos.append(retEvento);
			if (nProt != null) {
				String proc = "<procEventoNFe xmlns=\"" + NS_NFE + "\" versao=\"" + evento.getAttribute("versao") + "\">" + serializar(evento)
						+ retEvento + "</procEventoNFe>";
				eventosRegistrados.put(identificacao, proc);
				if (nota != null) {
					nota.procEventos.add(proc);
					nota.cancelada |= "110111".equals(tpEvento);
				}
			}
		}
		return "<retEnvEvento xmlns=\"" + NS_NFE + "\" versao=\"1.00\"><idLote>" + texto(dados, "idLote") + "</idLote><tpAmb>" + tpAmb
				+ "</tpAmb><verAplic>" + VER_APLIC + "</verAplic><cOrgao>" + cOrgao + "</cOrgao><cStat>128</cStat><xMotivo>"
				+ "Lote de Evento Processado</xMotivo>" + retornos + "</retEnvEvento>";
	}

	private String consultarStatusCTe(Element dados) {
		br.inf.portalfiscal.cte4_00.RetConsStatServCTeDocument doc = br.inf.portalfiscal.cte4_00.RetConsStatServCTeDocument.Factory.newInstance();
		br.inf.portalfiscal.cte4_00.TRetConsStatServ ret = doc.addNewRetConsStatServCTe();
		ret.setVersao("4.00");
		ret.setTpAmb(br.inf.portalfiscal.cte4_00.TAmb.Enum.forString(texto(dados, NS_CTE, "tpAmb")));
		ret.setVerAplic(VER_APLIC);
		ret.setCStat("107");
		ret.setXMotivo("Servico em Operacao");
		ret.setCUF(br.inf.portalfiscal.cte4_00.TCodUfIBGE.Enum.forString(texto(dados, NS_CTE, "cUF")));
		ret.setDhRecbto(agora());
		ret.setTMed(BigInteger.ONE);
		return xml(doc);
	}

	private String consultarStatusMDFe(Element dados) {
		br.inf.portalfiscal.mdfe3_00.RetConsStatServMDFeDocument doc = br.inf.portalfiscal.mdfe3_00.RetConsStatServMDFeDocument.Factory
				.newInstance();
		br.inf.portalfiscal.mdfe3_00.TRetConsStatServ ret = doc.addNewRetConsStatServMDFe();
		ret.setVersao("3.00");
		ret.setTpAmb(br.inf.portalfiscal.mdfe3_00.TAmb.Enum.forString(texto(dados, NS_MDFE, "tpAmb")));
		ret.setVerAplic(VER_APLIC);
		ret.setCStat("107");
		ret.setXMotivo("Servico em Operacao");
		ret.setDhRecbto(agora());
		ret.setTMed(BigInteger.ONE);
		return xml(doc);
	}

	/** Nenhum CT-e e autorizado aqui: a chave nao consta. */
	private String consultarSituacaoCTe(Element dados) {
		String chave = texto(dados, NS_CTE, "chCTe");
		br.inf.portalfiscal.cte4_00.RetConsSitCTeDocument doc = br.inf.portalfiscal.cte4_00.RetConsSitCTeDocument.Factory.newInstance();
		br.inf.portalfiscal.cte4_00.TRetConsSitCTe ret = doc.addNewRetConsSitCTe();
		ret.setVersao("4.00");
		ret.setTpAmb(br.inf.portalfiscal.cte4_00.TAmb.Enum.forString(texto(dados, NS_CTE, "tpAmb")));
		ret.setVerAplic(VER_APLIC);
		ret.setCStat("217");
		ret.setXMotivo("Rejeicao: CT-e nao consta na base de dados da SEFAZ");
		ret.setCUF(br.inf.portalfiscal.cte4_00.TCodUfIBGE.Enum.forString(chave.substring(0, 2)));
		return xml(doc);
	}

	/** Nenhum MDF-e e autorizado aqui: a chave nao consta. */
	private String consultarSituacaoMDFe(Element dados) {
		String chave = texto(dados, NS_MDFE, "chMDFe");
		br.inf.portalfiscal.mdfe3_00.RetConsSitMDFeDocument doc = br.inf.portalfiscal.mdfe3_00.RetConsSitMDFeDocument.Factory.newInstance();
		br.inf.portalfiscal.mdfe3_00.TRetConsSitMDFe ret = doc.addNewRetConsSitMDFe();
		ret.setVersao("3.00");
		ret.setTpAmb(br.inf.portalfiscal.mdfe3_00.TAmb.Enum.forString(texto(dados, NS_MDFE, "tpAmb")));
		ret.setVerAplic(VER_APLIC);
		ret.setCStat("217");
		ret.setXMotivo("Rejeicao: MDF-e nao consta na base de dados da SEFAZ");
		ret.setCUF(br.inf.portalfiscal.mdfe3_00.TCodUfIBGE.Enum.forString(chave.substring(0, 2)));
		return xml(doc);
	}

	/** O evento do CT-e: sem assinatura 290; assinado, 217, pois o CT-e nao consta. */
	private String registrarEventoCTe(Element evento) {
		Element inf = (Element) evento.getElementsByTagNameNS(NS_CTE, "infEvento").item(0);
		br.inf.portalfiscal.cte4_00.RetEventoCTeDocument doc = br.inf.portalfiscal.cte4_00.RetEventoCTeDocument.Factory.newInstance();
		br.inf.portalfiscal.cte4_00.TRetEvento ret = doc.addNewRetEventoCTe();
		ret.setVersao(evento.getAttribute("versao"));
		br.inf.portalfiscal.cte4_00.TRetEvento.InfEvento retInf = ret.addNewInfEvento();
		retInf.setTpAmb(br.inf.portalfiscal.cte4_00.TAmb.Enum.forString(texto(inf, NS_CTE, "tpAmb")));
		retInf.setVerAplic(VER_APLIC);
		retInf.setCOrgao(br.inf.portalfiscal.cte4_00.TCOrgaoIBGE.Enum.forString(texto(inf, NS_CTE, "cOrgao")));
		boolean assinado = texto(evento, NS_DSIG, "SignatureValue") != null;
		retInf.setCStat(assinado ? "217" : "290");
		retInf.setXMotivo(assinado ? "Rejeicao: CT-e nao consta na base de dados da SEFAZ" : "Rejeicao: Certificado Assinatura invalido");
		retInf.setChCTe(texto(inf, NS_CTE, "chCTe"));
		retInf.setTpEvento(texto(inf, NS_CTE, "tpEvento"));
		retInf.setNSeqEvento(texto(inf, NS_CTE, "nSeqEvento"));
		retInf.setDhRegEvento(agora());
		return xml(doc);
	}

	/** O evento do MDF-e: sem assinatura 290; assinado, 217, pois o MDF-e nao consta. */
	private String registrarEventoMDFe(Element evento) {
		Element inf = (Element) evento.getElementsByTagNameNS(NS_MDFE, "infEvento").item(0);
		br.inf.portalfiscal.mdfe3_00.RetEventoMDFeDocument doc = br.inf.portalfiscal.mdfe3_00.RetEventoMDFeDocument.Factory.newInstance();
		br.inf.portalfiscal.mdfe3_00.TRetEvento ret = doc.addNewRetEventoMDFe();
		ret.setVersao(evento.getAttribute("versao"));
		br.inf.portalfiscal.mdfe3_00.TRetEvento.InfEvento retInf = ret.addNewInfEvento();
		retInf.setTpAmb(br.inf.portalfiscal.mdfe3_00.TAmb.Enum.forString(texto(inf, NS_MDFE, "tpAmb")));
		retInf.setVerAplic(VER_APLIC);
		retInf.setCOrgao(br.inf.portalfiscal.mdfe3_00.TCOrgaoIBGE.Enum.forString(texto(inf, NS_MDFE, "cOrgao")));
		boolean assinado = texto(evento, NS_DSIG, "SignatureValue") != null;
		retInf.setCStat(assinado ? "217" : "290");
		retInf.setXMotivo(assinado ? "Rejeicao: MDF-e nao consta na base de dados da SEFAZ" : "Rejeicao: Certificado Assinatura invalido");
		retInf.setChMDFe(texto(inf, NS_MDFE, "chMDFe"));
		retInf.setTpEvento(texto(inf, NS_MDFE, "tpEvento"));
		retInf.setNSeqEvento(texto(inf, NS_MDFE, "nSeqEvento"));
		retInf.setDhRegEvento(agora());
		return xml(doc);
	}

	private static String xml(XmlObject doc) {
		return doc.xmlText(new XmlOptions().setUseDefaultNamespace().setSaveAggressiveNamespaces());
	}

	/** Protocolo de 15 digitos: tipo (1), UF, ano e sequencia. */
	private String novoProtocolo(String cUF) {
		return "1" + cUF + ZonedDateTime.now().format(DateTimeFormatter.ofPattern("yy")) + String.format("%010d", sequencia.incrementAndGet());
	}

	private static String agora() {
		return ZonedDateTime.now(ZoneId.of("America/Sao_Paulo")).format(FORMATO_DATA);
	}

	private static String texto(Element elemento, String nome) {
		return texto(elemento, NS_NFE, nome);
	}

	private static String texto(Element elemento, String ns, String nome) {
		Node no = elemento.getElementsByTagNameNS(ns, nome).item(0);
		return no != null ? no.getTextContent().trim() : null;
	}

	private static Element primeiroFilho(Element elemento) {
		for (Node no = elemento.getFirstChild(); no != null; no = no.getNextSibling()) {
			if (no instanceof Element) {
				return (Element) no;
			}
		}
		throw new IllegalArgumentException(elemento.getLocalName() + " vazio");
	}

	private static Document parse(String xml) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		return dbf.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}

	private static String serializar(Node no) throws Exception {
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		StringWriter sw = new StringWriter();
		t.transform(new DOMSource(no), new StreamResult(sw));
		return sw.toString();
	}

	private static String escapar(String texto) {
		return texto == null ? "" : texto.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static byte[] ler(InputStream in) throws IOException {
		ByteArrayOutputStream saida = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int lidos; (lidos = in.read(buffer)) > 0;) {
			saida.write(buffer, 0, lidos);
		}
		return saida.toByteArray();
	}
}
