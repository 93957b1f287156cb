// Stand-in for the maker's central service (not had here): takes each message that reaches a
// reception queue of the central (oobj_nfe_recepcao, engine_recepcao) and puts its answer on the
// matching answer queue (oobj_nfe_respostas, engine_resp_dfe_client). The answer is the envelope that
// came in (<envLote>, <envCanc>, <envInut>, <envEvento>, the formats of the envelope binders of
// me.entidade.envelope.xmlbind) with the tax authority's result filled in, computed from the
// document's own content and from what the central already answered (EstadoCentral). The tax
// authority itself is a plain stand-in: a valid access key is authorised (cStat 100) with a new
// protocol number. A message that is no envelope is answered with a <msgCrua> carrying error 999.
package br.com.zenmeren.central;

import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.util.fila.http.ClienteFilaHttp;
import br.com.zenmeren.util.fila.http.ConstantesFilaHttp;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.QName;
import org.dom4j.io.SAXReader;

public class ProcessadorRecepcao
{
	private static final Logger LOG = Logger.getLogger(ProcessadorRecepcao.class);

	/**
	 * Pares fila de recepcao, fila de respostas.
	 */
	static final String[][] FILAS = { { "oobj_nfe_recepcao", "oobj_nfe_respostas" }, { "engine_recepcao", "engine_resp_dfe_client" } };

	private static final String VERSAO_APLICATIVO = "CENTRAL-LOCAL";

	private static final String NAMESPACE_NFE = "http://www.portalfiscal.inf.br/nfe";

	private static final String FORMATO_DATA_XSTREAM = "yyyy-MM-dd HH:mm:ss.S z";

	private static final String FORMATO_DATA_XML = "yyyy-MM-dd'T'HH:mm:ssXXX";

	private static final Pattern ID_DOCUMENTO = Pattern.compile("Id=\"(?:NFe|CTe|MDFe)(\\d{44})\"");

	/**
	 * O ambiente que o proprio documento traz (o primeiro tpAmb, o do ide).
	 */
	private static final Pattern TP_AMB_DOCUMENTO = Pattern.compile("<(?:\\w+:)?tpAmb>\\s*([12])\\s*</(?:\\w+:)?tpAmb>");

	private static final Pattern MUNICIPIO_DOCUMENTO = Pattern.compile("<(?:\\w+:)?(?:CodigoMunicipio|cMun)>(\\d{2})\\d{5}</");

	private static final Map<String, String> MOTIVOS = new HashMap<String, String>();

	static
	{
		MOTIVOS.put("100", "Autorizado o uso da NF-e");
		MOTIVOS.put("101", "Cancelamento de NF-e homologado");
		MOTIVOS.put("102", "Inutilizacao de numero homologado");
		MOTIVOS.put("135", "Evento registrado e vinculado a NF-e");
		MOTIVOS.put("217", "Rejeicao: NF-e nao consta na base de dados da SEFAZ");
		MOTIVOS.put("218", "Rejeicao: NF-e ja esta cancelada na base de dados da SEFAZ");
		MOTIVOS.put("236", "Rejeicao: Chave de Acesso com digito verificador invalido");
		MOTIVOS.put("573", "Rejeicao: Duplicidade de Evento");
	}

	private final FilasCentral filas;

	private final EstadoCentral estado;

	private final ImpressaoCentral impressao;

	private volatile boolean parado;

	public ProcessadorRecepcao(FilasCentral filas, EstadoCentral estado)
	{
		this.filas = filas;
		this.estado = estado;
		this.impressao = new ImpressaoCentral(filas);
	}

	public void iniciar()
	{
		for (final String[] par : FILAS)
		{
			Thread thread = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					processar(par[0], par[1]);
				}
			}, "central-" + par[0]);
			thread.setDaemon(true);
			thread.start();
		}
	}

	public void parar()
	{
		parado = true;
	}

	private void processar(String filaRecepcao, String filaResposta)
	{
		while (!parado)
		{
			List<String> ids = new ArrayList<String>();
			try
			{
				for (Map<String, Object> mensagem : filas.consumir(filaRecepcao, null, 10, 1000L))
				{
					ids.add((String) mensagem.get("id"));
					try
					{
						Map<String, Object> resposta = responder(filaRecepcao, mensagem);
						if (resposta != null)
						{
							filas.enfileirar(filaResposta, resposta);
						}
					}
					catch (Exception e)
					{
						LOG.error("Mensagem de " + filaRecepcao + " descartada: " + e.getMessage(), e);
					}
				}
			}
			catch (javax.jms.JMSException e)
			{
				LOG.error("Falha ao consumir a fila " + filaRecepcao + ": " + e.getMessage(), e);
			}
			filas.confirmar(ids, true);
		}
	}

	/**
	 * A mensagem de resposta no formato do protocolo das filas HTTP, com as propriedades que o
	 * seletor do periferico de origem aceita; null quando a mensagem nao tem resposta.
	 */
	@SuppressWarnings("unchecked")
	private Map<String, Object> responder(String filaRecepcao, Map<String, Object> mensagem) throws Exception
	{
		Object conteudo = mensagem.get("conteudo");
		String texto = ConstantesFilaHttp.TIPO_OBJETO.equals(mensagem.get("tipo")) ? String.valueOf(ClienteFilaHttp.desserializar((String) conteudo))
				: (String) conteudo;
		Map<String, Object> propriedades = mensagem.get("propriedades") instanceof Map ? (Map<String, Object>) mensagem.get("propriedades")
				: new HashMap<String, Object>();
		Map<String, Object> novasPropriedades = new HashMap<String, Object>();
		novasPropriedades.put("unidade", propriedades.get("unidade"));
		novasPropriedades.put("cnpjEmit", propriedades.get("unidade"));
		if (propriedades.get("origem") != null)
		{
			novasPropriedades.put("idPeriferico", propriedades.get("origem"));
		}
		novasPropriedades.put("data_mensagem", System.currentTimeMillis());

		String resposta;
		if (FILAS[1][0].equals(filaRecepcao))
		{
			String nome = String.valueOf(propriedades.get("file_name"));
			novasPropriedades.put("file_name", nome.startsWith("lote-") ? "proc" + nome : nome);
			novasPropriedades.put("ambiente_documento", propriedades.get("ambiente_documento"));
			// o emitente e a chave que o periferico usa para gravar o proc (SalvamentoProcEngines)
			long nProt = estado.novoProtocolo(null);
			novasPropriedades.put("emitente", propriedades.get("unidade"));
			novasPropriedades.put("chave_acesso", chaveNFSe(texto, String.valueOf(propriedades.get("unidade")), nProt));
			resposta = responderDocumentoEngine(texto, nome, nProt);
		}
		else if (texto.contains("<kill>") || texto.contains("<reimpressao>") || texto.contains("EEnvelopeEmailCopia"))
		{
			LOG.info("Pedido recebido em " + filaRecepcao + " (sem resposta ao periferico)");
			estado.registrarPedido(texto);
			if (texto.contains("<reimpressao>"))
			{
				impressao.reimprimir(texto, novasPropriedades);
			}
			return null;
		}
		else
		{
			resposta = responderEnvelope(texto);
			if (resposta.startsWith("<envLote>"))
			{
				try
				{
					resposta = impressao.imprimirLote(resposta, novasPropriedades);
				}
				catch (Exception e)
				{
					LOG.error("Impressao do lote nao enviada: " + e.getMessage(), e);
				}
			}
		}
		novasPropriedades.values().removeIf(valor -> valor == null);
		Map<String, Object> saida = new HashMap<String, Object>();
		saida.put("tipo", ConstantesFilaHttp.TIPO_TEXTO);
		saida.put("conteudo", resposta);
		saida.put("propriedades", novasPropriedades);
		return saida;
	}

	private String responderEnvelope(String texto)
	{
		try
		{
			if (texto.contains("<envLote>"))
			{
				return responderLote(ler(texto));
			}
			if (texto.contains("<envCanc>"))
			{
				return responderCancelamento(ler(texto));
			}
			if (texto.contains("<envInut>"))
			{
				return responderInutilizacao(ler(texto));
			}
			if (texto.contains("<envEvento>"))
			{
				return responderEvento(ler(texto));
			}
			return responderErro(texto, "Mensagem nao reconhecida pelo central");
		}
		catch (DocumentException | RuntimeException e)
		{
			LOG.warn("Envelope invalido recebido: " + e.getMessage(), e);
			return responderErro(texto, "Envelope invalido: " + e.getMessage());
		}
	}

	/**
	 * O lote serializado (XStream) em <elote> volta com o resultado de cada documento.
	 */
	private String responderLote(Document envelope) throws DocumentException
	{
		Element raizEnvelope = envelope.getRootElement();
		Element elote = raizEnvelope.element("elote");
		if (elote == null)
		{
			return responderErro(envelope.asXML(), "Lote sem o conteudo serializado (elote)");
		}
		Element lote = ler(elote.getText()).getRootElement();
		Date agora = new Date();
		String ambienteLote = valorAmbiente(lote.elementText("ambiente"));
		definir(lote, "statusLote", "LOTE_PROCESSADO");
		definir(lote, "numrRecibo", String.valueOf(estado.novoProtocolo(null)));
		definir(lote, "dataHoraRecibo", formatar(agora, FORMATO_DATA_XSTREAM));
		definir(lote, "dataHoraProcessamento", formatar(agora, FORMATO_DATA_XSTREAM));
		definir(lote, "versaoAplicativoSefaz", VERSAO_APLICATIVO);
		// resultado do processamento do lote: 104, lote processado (a mensagem em XStream, como o periferico a le)
		Element retorno = substituir(lote, "retornoProcLote");
		retorno.addAttribute("class", "br.com.zenmeren.mensagem.internal.MensagemDefault");
		Element cstat = retorno.addElement("cstat");
		cstat.addAttribute("class", "br.com.zenmeren.mensagem.cstat.internal.CstatImpl");
		cstat.addElement("codigo").setText("104");
		retorno.addElement("descricao").setText("Lote processado");
		retorno.addElement("modelo").setText("NFE");
		Element meta = raizEnvelope.element("meta");
		Element lista = lote.element("listLoteMensagemEletronica");
		for (Object item : lista == null ? new ArrayList<Object>() : lista.elements())
		{
			Element loteMensagem = (Element) item;
			Element mensagemEletronica = loteMensagem.element("mensagemEletronica");
			if (loteMensagem.attribute("reference") != null || mensagemEletronica == null)
			{
				continue;
			}
			// o nome do arquivo de entrada e a origem de cada documento vem da meta do lote, como no ServicoLoteTemplate
			for (String[] campo : new String[][] { { "nome", "nomeArquivoEntrada" }, { "idOrigem", "idOrigem" } })
			{
				if (meta != null && meta.elementText(campo[0]) != null)
				{
					definir(mensagemEletronica, campo[1], meta.elementText(campo[0]));
				}
			}
			Element xChave = mensagemEletronica.element("chaveAcesso");
			String chave = xChave == null ? null : xChave.elementTextTrim("chave");
			// documento ligado ao xml (xmlLinked): a chave esta so no Id do xml
			Matcher id = ID_DOCUMENTO.matcher(mensagemEletronica.getStringValue());
			if (chave == null && id.find())
			{
				chave = id.group(1);
			}
			Matcher tpAmb = TP_AMB_DOCUMENTO.matcher(mensagemEletronica.getStringValue());
			String ambiente = tpAmb.find() ? tpAmb.group(1) : mensagemEletronica.elementText("ambiente") == null ? ambienteLote
					: valorAmbiente(mensagemEletronica.elementText("ambiente"));
			if (!isChaveValida(chave))
			{
				definir(loteMensagem, "status", "REJEITADA");
				definir(loteMensagem, "codigoRetornoProcessamentoSefaz", "236");
				continue;
			}
			// como a recepcao da central (ServicoLoteTemplate.verificarDuplicidade, com REGERAR_RETORNO_SUBSTITUICAO_CONSUMADA):
			// o documento que ja tem retorno nesse ambiente nao e autorizado de novo, o retorno dele volta com o protocolo dado
			Long nProtAnterior = estado.getProtocoloAutorizacao(chave, ambiente);
			long nProt = nProtAnterior != null ? nProtAnterior : estado.novoProtocolo(chave.substring(0, 2));
			if (nProtAnterior == null)
			{
				estado.registrarAutorizacao(chave, ambiente, nProt);
			}
			definir(loteMensagem, "status", "AUTORIZADA");
			definir(loteMensagem, "codigoRetornoProcessamentoSefaz", "100");
			definir(loteMensagem, "nProtAutorizacao", String.valueOf(nProt));
			LOG.info("Documento autorizado: " + chave + " protocolo " + nProt);
		}
		elote.setText(lote.asXML());
		return raizEnvelope.asXML();
	}

	private String responderCancelamento(Document envelope)
	{
		Element raiz = envelope.getRootElement();
		String chave = raiz.elementTextTrim("chaveAcesso");
		String ambiente = raiz.elementTextTrim("tpAmb");
		Element ret = substituir(raiz, "ret");
		String cStat = situacaoDocumento(chave, ambiente, "101");
		definir(ret, "cStat", cStat);
		if ("101".equals(cStat))
		{
			estado.registrarCancelamento(chave, ambiente);
			// como a central, que acha no banco o protocolo da NF-e que o pedido nao traz (o cancNFe da SEFAZ o exige)
			if (raiz.element("nProt") == null)
			{
				definir(raiz, "nProt", String.valueOf(estado.getProtocoloAutorizacao(chave, ambiente)));
			}
			definir(ret, "nProt", String.valueOf(estado.novoProtocolo(chave.substring(0, 2))));
			definir(ret, "dhCanc", String.valueOf(System.currentTimeMillis()));
		}
		definir(ret, "verAplic", VERSAO_APLICATIVO);
		return raiz.asXML();
	}

	private String responderInutilizacao(Document envelope)
	{
		Element raiz = envelope.getRootElement();
		// como a SEFAZ: a faixa que toca numeros ja inutilizados e rejeitada (256)
		boolean inutilizada = estado.registrarInutilizacao(String.join("|", raiz.elementTextTrim("cnpjEmit"), raiz.elementTextTrim("tpAmb"),
				raiz.elementTextTrim("mod"), raiz.elementTextTrim("serie"), raiz.elementTextTrim("ano")), Long.parseLong(raiz.elementTextTrim("nIni")),
				Long.parseLong(raiz.elementTextTrim("nFim")));
		definir(raiz, "cStat", inutilizada ? "102" : "256");
		if (inutilizada)
		{
			definir(raiz, "nProt", String.valueOf(estado.novoProtocolo(null)));
		}
		definir(raiz, "dhRecebto", formatar(new Date(), FORMATO_DATA_XML));
		definir(raiz, "verAplic", VERSAO_APLICATIVO);
		return raiz.asXML();
	}

	private String responderEvento(Document envelope) throws DocumentException
	{
		Element raiz = envelope.getRootElement();
		Element infEvento = raiz.element("evento").element("infEvento");
		String chave = infEvento.elementTextTrim("chDFe") != null ? infEvento.elementTextTrim("chDFe") : infEvento.elementTextTrim("chNFe");
		String ambiente = raiz.elementTextTrim("tpAmb");
		String tipo = infEvento.elementTextTrim("tpEvento");
		String nSeq = infEvento.elementTextTrim("nSeqEvento");
		int sequencia = nSeq == null ? estado.getUltimaSequenciaEvento(chave, ambiente, tipo) + 1 : Integer.parseInt(nSeq);
		String cStat = situacaoDocumento(chave, ambiente, "135");
		if ("135".equals(cStat) && sequencia <= estado.getUltimaSequenciaEvento(chave, ambiente, tipo))
		{
			cStat = "573";
		}
		Element ret = substituir(raiz, "retEvento");
		definir(ret, "cStat", cStat);
		// The motives are the NF-e texts; for a CT-e or MDF-e key SEFAZ names that document
		// instead.
		definir(ret, "xMotivo", MOTIVOS.get(cStat));
		if ("135".equals(cStat))
		{
			estado.registrarEvento(chave, ambiente, tipo, sequencia);
			if ("110111".equals(tipo) || "110112".equals(tipo))
			{
				estado.registrarCancelamento(chave, ambiente);
			}
			definir(ret, "nProt", String.valueOf(estado.novoProtocolo(chave.substring(0, 2))));
			definir(infEvento, "nSeqEvento", String.valueOf(sequencia));
		}
		// o registro, como o retEvento da SEFAZ, e o proc do evento processado (registrado ou rejeitado), como a central
		definir(infEvento, "dhRegEvento", formatar(new Date(), FORMATO_DATA_XML));
		if (isChaveValida(chave) && chave.substring(20, 22).matches("55|65"))
		{
			definir(raiz, "xmlEvento", procEventoNFe(infEvento, ret, ambiente, tipo, chave, sequencia, raiz.elementText("xmlEvento")));
		}
		definir(ret, "verAplic", VERSAO_APLICATIVO);
		return raiz.asXML();
	}

	/**
	 * O procEventoNFe que a central devolve em <xmlEvento> do evento processado (RegistroEventoDFeService): o evento do
	 * envelope no leiaute da SEFAZ (o evento assinado no periferico, quando ele o manda; sem a assinatura, quando nao) e o
	 * retEvento.
	 */
	private static String procEventoNFe(Element infEventoEnvelope, Element ret, String ambiente, String tipo, String chave, int sequencia,
			String eventoAssinado) throws DocumentException
	{
		Element proc = DocumentHelper.createElement(QName.get("procEventoNFe", NAMESPACE_NFE));
		proc.addAttribute("versao", "1.00");
		if (eventoAssinado != null && eventoAssinado.contains("<Signature"))
		{
			proc.add(ler(eventoAssinado).getRootElement().createCopy());
		}
		else
		{
			Element evento = proc.addElement("evento", NAMESPACE_NFE).addAttribute("versao", "1.00");
			Element infEvento = evento.addElement("infEvento", NAMESPACE_NFE).addAttribute("Id", String.format("ID%s%s%02d", tipo, chave, sequencia));
			for (String nome : new String[] { "cOrgao", "tpAmb", "CNPJ", "CPF", "chNFe", "dhEvento", "tpEvento", "nSeqEvento", "verEvento", "detEvento" })
			{
				Element origem = "tpAmb".equals(nome) ? null : infEventoEnvelope.element("chNFe".equals(nome) && infEventoEnvelope.element(nome) == null ? "chDFe" : nome);
				if ("tpAmb".equals(nome) || origem != null)
				{
					Element elemento = infEvento.addElement(nome, NAMESPACE_NFE);
					if (origem != null && "detEvento".equals(nome))
					{
						elemento.addAttribute("versao", "1.00");
						for (Object filho : origem.elements())
						{
							elemento.addElement(((Element) filho).getName(), NAMESPACE_NFE).setText(((Element) filho).getText());
						}
					}
					else
					{
						elemento.setText(origem == null ? ambiente : origem.getText());
					}
				}
			}
		}
		Element infRet = proc.addElement("retEvento", NAMESPACE_NFE).addAttribute("versao", "1.00").addElement("infEvento", NAMESPACE_NFE);
		String[][] campos = { { "tpAmb", ambiente }, { "verAplic", VERSAO_APLICATIVO }, { "cOrgao", infEventoEnvelope.elementText("cOrgao") },
				{ "cStat", ret.elementText("cStat") }, { "xMotivo", ret.elementText("xMotivo") }, { "chNFe", chave }, { "tpEvento", tipo },
				{ "nSeqEvento", String.valueOf(sequencia) }, { "dhRegEvento", infEventoEnvelope.elementText("dhRegEvento") },
				{ "nProt", ret.elementText("nProt") } };
		for (String[] campo : campos)
		{
			if (campo[1] != null)
			{
				infRet.addElement(campo[0], NAMESPACE_NFE).setText(campo[1]);
			}
		}
		return proc.asXML();
	}

	/**
	 * NFS-e do motor de documentos: o documento volta dentro do retorno, com o protocolo.
	 */
	private String responderDocumentoEngine(String documento, String nome, long nProt)
	{
		Element ret = DocumentHelper.createElement("retornoNFSe");
		definir(ret, "cStat", "100");
		definir(ret, "xMotivo", "Autorizado o uso da NFS-e");
		definir(ret, "nProt", String.valueOf(nProt));
		definir(ret, "dhRecbto", formatar(new Date(), FORMATO_DATA_XML));
		definir(ret, "nome", nome);
		definir(ret, "documento", documento);
		return ret.asXML();
	}

	/**
	 * A chave (modelo 99) da NFS-e: UF do primeiro municipio do documento, ano e mes, CNPJ do emitente,
	 * serie 0, numero e codigo do protocolo, emissao normal e o digito verificador.
	 */
	private static String chaveNFSe(String documento, String emitente, long nProt)
	{
		Matcher municipio = MUNICIPIO_DOCUMENTO.matcher(documento);
		String chave = (municipio.find() ? municipio.group(1) : "00") + formatar(new Date(), "yyMM") + String.format("%14s", emitente).replace(' ', '0')
				+ "99000" + String.format("%09d1%08d", nProt % 1000000000L, nProt % 100000000L);
		return chave + ChaveAcesso.calculaDigitoVerificador(chave);
	}

	private static String responderErro(String conteudo, String motivo)
	{
		Element raiz = DocumentHelper.createElement("msgCrua");
		definir(raiz, "conteudo", conteudo);
		Element excecao = raiz.addElement("exception");
		definir(excecao, "codigo", "999");
		definir(excecao, "motivo", motivo);
		return raiz.asXML();
	}

	/**
	 * cStat do pedido sobre um documento ja autorizado: o codigo de sucesso, ou 236, 217 ou 218.
	 */
	private String situacaoDocumento(String chave, String ambiente, String sucesso)
	{
		if (!isChaveValida(chave))
		{
			return "236";
		}
		String situacao = estado.getSituacao(chave, ambiente);
		return EstadoCentral.SIT_NAO_LOCALIZADA.equals(situacao) ? "217" : EstadoCentral.SIT_NAO_AUTORIZADA.equals(situacao) ? "218" : sucesso;
	}

	/**
	 * 44 digitos com o digito verificador (modulo 11, pesos 2 a 9) certo.
	 */
	static boolean isChaveValida(String chave)
	{
		if (chave == null || !chave.matches("\\d{44}"))
		{
			return false;
		}
		int soma = 0;
		int peso = 2;
		for (int i = 42; i >= 0; i--)
		{
			soma += (chave.charAt(i) - '0') * peso;
			peso = peso == 9 ? 2 : peso + 1;
		}
		int resto = soma % 11;
		int dv = resto < 2 ? 0 : 11 - resto;
		return dv == chave.charAt(43) - '0';
	}

	private static String valorAmbiente(String nome)
	{
		return nome == null ? null : TIPO_AMBIENTE.valueOf(nome.trim()).getValueString();
	}

	private static void definir(Element pai, String nome, String valor)
	{
		Element filho = pai.element(nome);
		if (filho == null)
		{
			filho = pai.addElement(nome);
		}
		filho.setText(valor);
	}

	private static Element substituir(Element pai, String nome)
	{
		Element antigo = pai.element(nome);
		if (antigo != null)
		{
			pai.remove(antigo);
		}
		return pai.addElement(nome);
	}

	private static String formatar(Date data, String formato)
	{
		SimpleDateFormat formatador = new SimpleDateFormat(formato, Locale.ENGLISH);
		if (FORMATO_DATA_XSTREAM.equals(formato))
		{
			formatador.setTimeZone(TimeZone.getTimeZone("UTC"));
		}
		return formatador.format(data);
	}

	private static Document ler(String xml) throws DocumentException
	{
		SAXReader leitor = new SAXReader();
		try
		{
			leitor.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		}
		catch (org.xml.sax.SAXException e)
		{
			throw new DocumentException(e);
		}
		return leitor.read(new StringReader(xml));
	}
}
