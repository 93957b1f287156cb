// Stand-in for the maker's central service (not had here): what the central knows of the documents
// it answered (authorisation protocols, cancellations, event sequence numbers, last numbers issued)
// and what the peripherals sent it (rejected messages, deliveries, connections, requests with no
// answer such as kills and reprints), kept in memory (the authorised and cancelled documents, the event
// sequences and the protocol counter also in a file, when the central runs as a program: guardarEm), and the answers of the "/servicos" actions that
// FachadaServicosCentral calls (XStream XML of the ConstantesMotorCentral classes).
package br.com.zenmeren.central;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class EstadoCentral
{
	private static final Logger LOG = Logger.getLogger(EstadoCentral.class);

	static final String SIT_NAO_LOCALIZADA = "SIT_NAO_LOCALIZADA";

	static final String SIT_NAO_AUTORIZADA = "SIT_NAO_AUTORIZADA";

	private static final String CLASSE_CONSTANTES = "br.com.zenmeren.me.util.ConstantesMotorCentral_-";

	private final Map<String, Long> autorizadas = new HashMap<String, Long>();

	private final Set<String> canceladas = new HashSet<String>();

	private final Map<String, Integer> sequenciasEvento = new HashMap<String, Integer>();

	private final Map<String, Integer> ultimosNumeros = new HashMap<String, Integer>();

	/**
	 * As faixas inutilizadas (inicio e fim) de cada emitente, ambiente, modelo, serie e ano.
	 */
	private final Map<String, List<long[]>> inutilizadas = new HashMap<String, List<long[]>>();

	private final List<String> mensagensRejeitadas = new ArrayList<String>();

	private final List<Map<String, String>> entregas = new ArrayList<Map<String, String>>();

	private final List<Map<String, String>> conexoes = new ArrayList<Map<String, String>>();

	/**
	 * Pedidos que chegam a recepcao e nao tem resposta (kill, reimpressao, copia de e-mail).
	 */
	private final List<String> pedidos = new ArrayList<String>();

	private long sequenciaProtocolo;

	/**
	 * Onde os documentos autorizados e cancelados ficam guardados; null, so em memoria.
	 */
	private File arquivo;

	/**
	 * Le os documentos ja guardados no arquivo (uma linha por autorizacao: chave|ambiente|protocolo, por
	 * cancelamento: chave|ambiente, por evento registrado: chave|ambiente|tipo|nSeq, e por protocolo dado: o sequencial)
	 * e passa a guardar nele os novos, para responder por eles depois de reiniciar.
	 */
	public synchronized void guardarEm(File arquivo) throws IOException
	{
		if (arquivo.isFile())
		{
			for (String linha : Files.readAllLines(arquivo.toPath(), StandardCharsets.UTF_8))
			{
				String[] campos = linha.split("\\|");
				if (campos.length == 3)
				{
					registrarAutorizacao(campos[0], campos[1], Long.parseLong(campos[2]));
					// os protocolos novos seguem dos ja dados
					sequenciaProtocolo = Math.max(sequenciaProtocolo, Long.parseLong(campos[2]) % 10000000000L);
				}
				else if (campos.length == 2)
				{
					registrarCancelamento(campos[0], campos[1]);
				}
				else if (campos.length == 4)
				{
					registrarEvento(campos[0], campos[1], campos[2], Integer.parseInt(campos[3]));
				}
				else if (campos.length == 1)
				{
					sequenciaProtocolo = Math.max(sequenciaProtocolo, Long.parseLong(campos[0]));
				}
			}
		}
		this.arquivo = arquivo;
		LOG.info("Documentos do central guardados em " + arquivo);
	}

	private void guardar(String linha)
	{
		if (arquivo == null)
		{
			return;
		}
		try
		{
			Files.write(arquivo.toPath(), (linha + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Protocolo de 15 digitos: tipo de autorizador (1), UF da chave, ano e sequencial.
	 */
	public synchronized long novoProtocolo(String cUF)
	{
		int ano = Calendar.getInstance().get(Calendar.YEAR) % 100;
		// A cUF that is not two digits, such as the null passed for receipts, inutilizacoes and
		// NFS-e, puts 00 in the protocol; SEFAZ protocols carry the authoriser's UF code there,
		// and 00 is not one.
		String uf = cUF == null || !cUF.matches("\\d{2}") ? "00" : cUF;
		guardar(String.valueOf(++sequenciaProtocolo));
		return Long.parseLong(String.format("1%s%02d%010d", uf, ano, sequenciaProtocolo));
	}

	/**
	 * A chave de 44 digitos: cUF(2) AAMM(4) CNPJ(14) mod(2) serie(3) numero(9) tpEmis(1) cNF(8) DV(1).
	 */
	public synchronized void registrarAutorizacao(String chave, String ambiente, long nProt)
	{
		autorizadas.put(chave + "|" + ambiente, nProt);
		guardar(chave + "|" + ambiente + "|" + nProt);
		String numeracao = chaveNumeracao(chave.substring(6, 20), chave.substring(20, 22), Integer.parseInt(chave.substring(22, 25)), ambiente);
		int numero = Integer.parseInt(chave.substring(25, 34));
		Integer ultimo = ultimosNumeros.get(numeracao);
		if (ultimo == null || ultimo < numero)
		{
			ultimosNumeros.put(numeracao, numero);
		}
	}

	/**
	 * O protocolo da autorizacao do documento; null quando nao autorizado aqui.
	 */
	public synchronized Long getProtocoloAutorizacao(String chave, String ambiente)
	{
		return autorizadas.get(chave + "|" + ambiente);
	}

	/**
	 * SIT_AUTORIZADA, SIT_NAO_AUTORIZADA (cancelada) ou SIT_NAO_LOCALIZADA.
	 */
	public synchronized String getSituacao(String chave, String ambiente)
	{
		if (!autorizadas.containsKey(chave + "|" + ambiente))
		{
			return SIT_NAO_LOCALIZADA;
		}
		return canceladas.contains(chave + "|" + ambiente) ? SIT_NAO_AUTORIZADA : "SIT_AUTORIZADA";
	}

	public synchronized void registrarCancelamento(String chave, String ambiente)
	{
		canceladas.add(chave + "|" + ambiente);
		guardar(chave + "|" + ambiente);
	}

	/**
	 * Guarda a faixa como inutilizada; false, sem guardar, quando ela toca uma faixa ja inutilizada.
	 */
	public synchronized boolean registrarInutilizacao(String numeracao, long inicio, long fim)
	{
		List<long[]> faixas = inutilizadas.computeIfAbsent(numeracao, chave -> new ArrayList<long[]>());
		for (long[] faixa : faixas)
		{
			if (inicio <= faixa[1] && faixa[0] <= fim)
			{
				return false;
			}
		}
		faixas.add(new long[] { inicio, fim });
		return true;
	}

	public synchronized int getUltimaSequenciaEvento(String chave, String ambiente, String tipoEvento)
	{
		Integer ultima = sequenciasEvento.get(chave + "|" + ambiente + "|" + tipoEvento);
		return ultima == null ? 0 : ultima;
	}

	public synchronized void registrarEvento(String chave, String ambiente, String tipoEvento, int nSeq)
	{
		sequenciasEvento.put(chave + "|" + ambiente + "|" + tipoEvento, nSeq);
		guardar(chave + "|" + ambiente + "|" + tipoEvento + "|" + nSeq);
	}

	/**
	 * A resposta da acao (mcs_ac) pedida; null quando a acao nao existe.
	 */
	public synchronized String responderServico(Map<String, String> params)
	{
		String acao = params.get("mcs_ac");
		String chave = params.get("mcs_cv");
		String ambiente = params.get("mcs_am");
		if ("P".equals(acao))
		{
			Long nProt = autorizadas.get(chave + "|" + ambiente);
			return xml("EConsultaProtAut", "<cStat>" + getSituacao(chave, ambiente) + "</cStat>" + (nProt == null ? "" : "<nProt>" + nProt + "</nProt>"));
		}
		if ("NS".equals(acao))
		{
			int proxima = getUltimaSequenciaEvento(chave, ambiente, params.get("mcs_tipo_evt")) + 1;
			return xml("EConsultaNSeq", "<nSeq>" + proxima + "</nSeq>");
		}
		if ("CNA".equals(acao))
		{
			// o ultimo numero que a filial emitiu na serie; 0 quando nao emitiu nenhum (a serie comeca no 1)
			Integer ultimo = ultimosNumeros.get(chaveNumeracao(params.get("mcs_cnpj"), params.get("mcs_modelo"),
					Integer.parseInt(params.get("mcs_se")), ambiente));
			return xml("EConsultaNumeroAtual", "<numeroAtual><numero>" + (ultimo == null ? 0 : ultimo) + "</numero></numeroAtual>");
		}
		if ("MR".equals(acao))
		{
			mensagensRejeitadas.add(params.get("mr_emr"));
			LOG.info("Mensagem rejeitada registrada (" + mensagensRejeitadas.size() + ")");
			return xml("ERetornoMensagemRejeitada", "<cStat>RET_INCLUSAO_SUCESSO</cStat>");
		}
		if ("EP".equals(acao))
		{
			entregas.add(params);
			LOG.info("Entrega registrada: " + chave + " em " + params.get("mcs_ce"));
			return "OK";
		}
		if ("RC".equals(acao))
		{
			conexoes.add(params);
			LOG.info("Conexao de periferico registrada, versao " + params.get("versao.cliente"));
			return "OK";
		}
		return null;
	}

	private static String chaveNumeracao(String cnpj, String modelo, int serie, String ambiente)
	{
		return cnpj + "|" + modelo + "|" + serie + "|" + ambiente;
	}

	private static String xml(String classe, String campos)
	{
		return "<" + CLASSE_CONSTANTES + classe + ">" + campos + "</" + CLASSE_CONSTANTES + classe + ">";
	}

	public synchronized void registrarPedido(String pedido)
	{
		pedidos.add(pedido);
	}

	public synchronized List<String> getPedidos()
	{
		return new ArrayList<String>(pedidos);
	}

	/**
	 * As entregas de documentos recebidos que os perifericos registraram (os parametros de cada uma).
	 */
	public synchronized List<Map<String, String>> getEntregas()
	{
		return new ArrayList<Map<String, String>>(entregas);
	}

	public synchronized List<String> getMensagensRejeitadas()
	{
		return new ArrayList<String>(mensagensRejeitadas);
	}
}
