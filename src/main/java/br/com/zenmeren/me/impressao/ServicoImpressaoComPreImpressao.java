/*
 * Turns each pre-print item of an envelope into PDF print jobs and sends them to a network printer
 * as raw PJL or, in test mode, saves them as PDF files. For each item, processar builds a stapled
 * batch and an unstapled batch of JasperPrint documents, and agregarJaspersPrint merges each batch
 * into one JasperPrint. imprimir then sends the merged document once per copy, pausing after each
 * send. When fazerLockPorImpressora is set, the sends for one item run while holding the
 * superclass's static lockImpressora. Any failure while building or sending an item requests a
 * pause and stops the remaining items of the envelope.
 */
package br.com.zenmeren.me.impressao;

import br.com.zenmeren.afp.FactoryUtil;
import br.com.zenmeren.me.entidade.EGrampeamentoImpressao;
import br.com.zenmeren.me.entidade.PreImpressao;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeImpressao;
import br.com.zenmeren.me.entidade.envelope.xmlbind.EImpressaoComPreImpressaoUnbind;
import br.com.zenmeren.me.entidade.envelope.xmlbind.EnvelopeImpressaoComPreImpressaoBeanUnbind;
import br.com.zenmeren.me.impressao.exception.ImpressaoException;
import br.com.zenmeren.me.impressao.exception.ImpressoraNaoEncontradaException;
import br.com.zenmeren.me.impressao.preimpressao.GeradorPreImpressaoDelegator;
import br.com.zenmeren.me.impressao.preimpressao.GeradorPreImpressaoException;
import br.com.zenmeren.me.impressao.servicos.ServicoImpressaoSpooler;
import br.com.zenmeren.relatorio.RRelatorioJasper;
import br.com.zenmeren.util.Arquivo;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import gov.sefaz.util.Impressora;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperPrint;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.xmlbeans.XmlException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServicoImpressaoComPreImpressao extends ServicoImpressaoSpooler {

	private static final Logger LOG = LoggerFactory.getLogger(ServicoImpressaoComPreImpressao.class);

	/**
	 * Resolved once when the class loads and shared by every instance; the constructor adds this
	 * service's configured custom generators to it.
	 */
	private static final GeradorCustomizadoDelegator CUSTOM_DELEGATOR = FactoryUtil
			.getFactory().get(GeradorCustomizadoDelegator.class);

	private static final GeradorPreImpressaoDelegator CUSTOM_PRE_DELEGATOR = GeradorPreImpressaoDelegator.getInstance();

	private static final String SEQ_VAZIO = "SEQ: VAZIO";

	private static final String CAMPO_NUMERO_SEQUENCIAL = "numeroSequencial";

	/**
	 * Each new instance registers the custom generators for its config through the static
	 * GeradorCustomizadoDelegator.addGeradorCustomizado call.
	 */
	public ServicoImpressaoComPreImpressao(ConfigImpressao config, boolean isJPAIniciado, boolean isMotorImpressao) {
		super(config, isJPAIniciado, isMotorImpressao);
		GeradorCustomizadoDelegator.addGeradorCustomizado(config);
	}

	@Override
	public void processar(EEnvelopeImpressao env) throws ImpressaoException, BoletoComDadosInvalidosException {
		// Envelopes of any other type are ignored without an error.
		if (env instanceof EnvelopeImpressaoComPreImpressaoBeanUnbind) {
			processar((EnvelopeImpressaoComPreImpressaoBeanUnbind) env);
		}
	}

	private void processar(EnvelopeImpressaoComPreImpressaoBeanUnbind env) throws ImpressaoException {
		List<JasperPrint> documentos;
		List<JasperPrint> documentosNaoGrampeados;
		int copias = copiasNormal;
		Impressora impressora = impressoraNormal;
		// The envelope's printer is used only if its name is non-blank and
		// Impressora.getImpressora finds it; otherwise impressoraNormal is kept, which may itself
		// be null.
		if (StringUtils.isNotBlank(env.getImpressora()) && (Impressora.getImpressora(env.getImpressora())) != null) {
			impressora = Impressora.getImpressora(env.getImpressora());
		}

		for (EImpressaoComPreImpressaoUnbind eImpPreUnbind : env.getEImpressoesComPreImpressaoUnbind()) {

			EGrampeamentoImpressao grampeamentoImpressao = eImpPreUnbind.getGrampeamentoImpressao();

			// Read before the try, so a bad pre-print payload never stops the item; at worst it
			// yields "SEQ: VAZIO" for the logs.
			String numeroSequencial = getSequencial(eImpPreUnbind.getPreImpressao());

			try {
				documentos = preencherDadosJasperPrint(eImpPreUnbind);
				documentosNaoGrampeados = preencherDadosJasperPrintNaoGrampeados(eImpPreUnbind);

				// Bloco concatenação na mesma impressora
				if (fazerLockPorImpressora) {
					final String nomeImpressora = (impressora != null) ? impressora.getNome() : null;
					lockImpressoraJasperPrints(documentos, documentosNaoGrampeados, copias, impressora, nomeImpressora,
							numeroSequencial, grampeamentoImpressao);
				} else {
					agregarJaspersPrint(documentos, documentosNaoGrampeados, copias, impressora, numeroSequencial,
							grampeamentoImpressao);
				}

			} catch (XmlException | ImpressaoException | BoletoComDadosInvalidosException
					| GeradorPreImpressaoException e) {
				// Asks the superclass for a pause with -1 before rethrowing, so a failed item
				// throttles the consumer before the message is handled again.
				solicitarPausaEntreConsumoEmCasoDeFalha(-1L);
				throw new ImpressaoException(e);
			}

		}
	}

	/**
	 * Returns null when the text is not valid JSON or is valid JSON but not an object, for example
	 * "[1]", whose getAsJsonObject throws IllegalStateException.
	 */
	private JsonObject getJsonObject(String json) {
		try {
			return new JsonParser().parse(json).getAsJsonObject();
		} catch (JsonSyntaxException | IllegalStateException e) {
			return null;
		}
	}

	private void lockImpressoraJasperPrints(List<JasperPrint> jaspersPrints, List<JasperPrint> documentosNaoGrampeados,
			int copias, Impressora impressora, String nomeImpressora, String numeroSequencial,
			EGrampeamentoImpressao grampeamentoImpressao) throws ImpressaoException {
		// The monitor is one static object, so every thread printing through this class waits here
		// whatever the printer name; nomeImpressora is used only in the log message.
		synchronized (ServicoImpressaoSpooler.lockImpressora) {
			// lock por impressora
			LOG.debug(getMensagemLockImpressora(nomeImpressora));
			agregarJaspersPrint(jaspersPrints, documentosNaoGrampeados, copias, impressora, numeroSequencial,
					grampeamentoImpressao);
		}
	}

	private String getMensagemLockImpressora(String nomeImpressora) {
		return String.format("Impressao sincronizada de documento principal + docs adicionais na impressora %s - inicio",
				nomeImpressora);
	}

	private void agregarJaspersPrint(List<JasperPrint> documentos, List<JasperPrint> documentosNaoGrampeados,
			int copias, Impressora impressora, String numeroSequencial,
			EGrampeamentoImpressao grampeamentoImpressao) throws ImpressaoException {
		JasperPrint jp = concatenarJaspersPrint(documentos);

		// The stapled batch is always sent first; the unstapled batch is sent after it with the
		// same copies, printer and grampeamentoImpressao. With copias = 2 and a non-empty
		// unstapled list, that is four sends: two of the stapled batch, then two of the unstapled
		// one.
		imprimir(jp, copias, impressora, numeroSequencial, grampeamentoImpressao);

		// Somente imprimir os documentos não grampeados se ele existir
		if (CollectionUtils.isNotEmpty(documentosNaoGrampeados)) {
			jp = concatenarJaspersPrint(documentosNaoGrampeados);

			imprimir(jp, copias, impressora, numeroSequencial, grampeamentoImpressao);
		}
	}

	/**
	 * Requires a non-empty list, since get(0) throws on an empty one. The pages of every later
	 * element are appended to the first JasperPrint itself, so that object is changed and returned
	 * rather than copied; for example, documents of 2, 1 and 3 pages return the first one now
	 * holding 6 pages.
	 */
	private JasperPrint concatenarJaspersPrint(List<JasperPrint> documentos) {
		// Envia todos em um jasper print e soma as paginas de todos os
		// relatorios
		JasperPrint jp = documentos.get(0);
		LOG.info("Enviando solicitação para imprimir em documento único");
		for (int i = 1; i < documentos.size(); i++) {
			JasperPrint bol = documentos.get(i);
			for (JRPrintPage page : bol.getPages()) {
				jp.addPage(page);
			}
		}
		return jp;
	}

	/**
	 * metodo para imprimir um JasperPrint N vezes em uma impressora.
	 * 
	 * @param jp
	 *            JasperPrint a ser impresso.
	 * @param copias
	 *            numero de copias.
	 * @param impressora
	 *            impressora que sera impresso.
	 * @param numeroSequencial
	 * @param grampeamentoImpressao
	 * @throws ImpressaoException
	 */
	public void imprimir(JasperPrint jp, int copias, Impressora impressora, String numeroSequencial,
			EGrampeamentoImpressao grampeamentoImpressao) throws ImpressaoException {
		// The Impressora object is only tested for null here; the bytes are sent to the address
		// and port from config, not to this printer.
		if (impressora != null) {
			try {
				for (int i = 0; i < copias; i++) {
					long totalTime = solicitarImpressaoJasperPrint(jp, numeroSequencial, grampeamentoImpressao);
					// The pause after each copy is based on how long that copy took to send.
					solicitarPausaEntreConsumo(totalTime);
				}
			} catch (ImpressaoException e) {
				throw new ImpressaoException(
						String.format("Erro ao processar Impressão com Pré Impressão : %s", e.getMessage()), e);
			}
		} else if (!config.isDescartarMensagemSeImpressoraIndisponivel()) {
			throw new ImpressoraNaoEncontradaException("Impressora nao encontrada. Mensagem sera reenfileirada");
		} else {
			LOG.debug("Nao imprimirei pois nao foi possivel encontrar nenhuma impressora na inicializacao.");
		}
	}

	/**
	 * Measures the wall-clock time of one full send, including PDF export and socket writes. The
	 * value is returned for the pause calculation.
	 */
	private Long solicitarImpressaoJasperPrint(JasperPrint jasper, String numeroSequencial,
			EGrampeamentoImpressao grampeamentoImpressao) throws ImpressaoException {
		LOG.debug("Imprimindo Impressão com Pré Impressão [{}] - inicio:{} ", numeroSequencial, jasper.getName());
		long startTime = System.currentTimeMillis();
		imprimir(jasper, grampeamentoImpressao);
		long totalTime = System.currentTimeMillis() - startTime;

		LOG.debug("Tempo de envio para impressora (em milissegundos): {}", totalTime);
		LOG.debug("Imprimindo Impressão com Pré Impressão Impressão [{}] - fim: {}", numeroSequencial,
				jasper.getName());
		return totalTime;
	}

	private void imprimir(JasperPrint jasper, EGrampeamentoImpressao grampeamentoImpressao)
			throws ImpressaoException {

		// In test mode nothing goes to the network; the document is written as a PDF into
		// pastaDame under a name built from "preImpressao" and the current milliseconds.
		if (config.isTesteImpressaoPreImpressao()) {
			byte[] bytesDame = RRelatorioJasper.geraRelatorioPDF(jasper);

			Arquivo.salvarArquivoPdf(this.config.getPastaDame(), bytesDame, "preImpressao" + System.currentTimeMillis());
		} else {
			imprimirUtilizandoPjl(jasper, grampeamentoImpressao);
		}

	}

	private void imprimirUtilizandoPjl(JasperPrint jasper, EGrampeamentoImpressao grampeamentoImpressao)
			throws ImpressaoException {
		String enderecoImpressora = this.config.getEnderecoImpressora();
		Integer portaImpressora = this.config.getPortaImpressora();

		// Returns without sending and without error if the document is null, the configured
		// address is blank, or the port is null.
		if ((jasper == null) || !StringUtils.isNotBlank(enderecoImpressora) || (portaImpressora == null)) {
			return;
		}

		// The socket is opened before the PDF export, so an export failure still closes it through
		// try-with-resources, and the error is rethrown as ImpressaoException.
		try (Socket socket = new Socket(enderecoImpressora, portaImpressora)) {

			String bandejaPjl = grampeamentoImpressao.getBandejaPjl();

			byte[] bytesPdf = JasperExportManager.exportReportToPdf(jasper);
			LOG.info("Tamanho total do arquivo de pré impressao: {}", bytesPdf.length);
			LOG.info("Valor conversão outbin: {}", bandejaPjl);

			// The job is written in a fixed order: a job header with fixed settings, then OUTBIN
			// when a tray value is present, then staple settings, then the switch to PDF, then the
			// PDF bytes and the closing sequence. The String.getBytes calls use the platform
			// default charset.
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());

			out.write(27);
			out.write("%-12345X@PJL\n".getBytes());
			out.write("@PJL SET HOSTNAME = \"printhost01.example\"".getBytes());

			out.write("@PJL SET AUTOTRAYCHANGE = ON".getBytes());

			out.write("@PJL SET DATAMODE = GRAYSCALE".getBytes());

			out.write("@PJL SET HOSTPRINTERNAME = \"printer01.example\"".getBytes());

			out.write("@PJL SET DUPLEX = OFF \n".getBytes());

			if (StringUtils.isNotBlank(bandejaPjl)) {
				out.write(("@PJL SET OUTBIN = " + bandejaPjl + "\n").getBytes());
			}

			setarStapleImpressaoPjl(out, grampeamentoImpressao);

			out.write("@PJL ENTER LANGUAGE = PDF\n".getBytes());
			out.write(bytesPdf);
			out.write(27);
			out.write("%-12345X".getBytes());
			// Flushed before closing so the buffered job data reaches the socket before it is
			// closed.
			out.flush();
			out.close();

		} catch (IOException | JRException e) {
			// portaImpressora is non-null here because a null port returns before the socket is
			// opened.
			LOG.error("Falha ao imprimir PJL Endereço: {} Porta: {}", enderecoImpressora,
					portaImpressora.toString(), e);
			throw new ImpressaoException(e.getMessage(), e);
		}

	}

	/**
	 * A blank grampo writes no staple commands at all. The HP_GRAMPO printer type gets a block of
	 * processing settings: one staple, no punch, a manual-duplex setting and a duplex setting.
	 * Every other type gets a single STAPLE line carrying the grampo value as given.
	 */
	private void setarStapleImpressaoPjl(DataOutputStream out, EGrampeamentoImpressao grampeamentoImpressao)
			throws IOException {

		if (StringUtils.isBlank(grampeamentoImpressao.getGrampo())) {
			return;
		}

		switch (grampeamentoImpressao.getTipoImpressora()) {

		case HP_GRAMPO:
			LOG.info("Impressora tipo HP identificada!");

			out.write("@PJL JOB MODE = \"NDDForm\"".getBytes());

			out.write("@PJL SET PROCESSINGACTION = APPEND\n".getBytes());
			out.write("@PJL SET PROCESSINGTYPE = \"STAPLING\"\n".getBytes());
			out.write("@PJL SET PROCESSINGOPTION = \"ONE_STAPLE\"\n".getBytes());
			out.write("@PJL SET PROCESSINGBOUNDARY = MOPY\n".getBytes());

			out.write("@PJL SET PROCESSINGTYPE = \"PUNCH\"\n".getBytes());
			out.write("@PJL SET PROCESSINGOPTION = \"NONE\"\n".getBytes());
			out.write("@PJL SET PROCESSINGBOUNDARY = MOPY\n".getBytes());

			out.write("@PJL SET MANUALDUPLEX = OFF \n".getBytes());

			out.write("@PJL SET DUPLEX = OFF \n".getBytes());
			break;

		default:
			out.write(("@PJL SET STAPLE = " + grampeamentoImpressao.getGrampo() + "\n").getBytes());
		}

	}

	/**
	 * Sets the page order of the stapled batch: the recipient manifest first, then, for each
	 * envelope in order, its document from geradorDame followed by its custom documents. After
	 * those come the collection orders and finally the sales reports. Generators that return null
	 * or empty lists add nothing, but the geradorDame document is always added.
	 */
	public List<JasperPrint> preencherDadosJasperPrint(EImpressaoComPreImpressaoUnbind eImpPreUnbind)
			throws XmlException, ImpressaoException, BoletoComDadosInvalidosException, GeradorPreImpressaoException {

		List<JasperPrint> docsToPrint = new ArrayList<>();

		gerarDocumentoAuxiliarManifestoDestinatario(docsToPrint, eImpPreUnbind.getPreImpressao());

		for (EEnvelopeImpressao envelopeImpressao : eImpPreUnbind.getEnvelopesImpressao()) {
			LOG.info("Gerando DANF-e e Boletos do documento: {}",
					envelopeImpressao.getChaveAcesso().getNoMask());
			gerarDocumentoAuxiliarDfe(docsToPrint, envelopeImpressao);
			gerarBoleto(docsToPrint, envelopeImpressao);
		}

		gerarDocumentoAuxiliarOrdemColeta(docsToPrint, eImpPreUnbind.getPreImpressao());

		gerarDocumentoAuxiliarRelatorioVenda(docsToPrint, eImpPreUnbind.getPreImpressao());

		return docsToPrint;
	}

	/**
	 * The unstapled batch holds only the collection summary, so it is empty when that generator
	 * returns null, and agregarJaspersPrint then skips the second send.
	 */
	public List<JasperPrint> preencherDadosJasperPrintNaoGrampeados(EImpressaoComPreImpressaoUnbind eImpPreUnbind)
			throws GeradorPreImpressaoException {

		List<JasperPrint> docsToPrint = new ArrayList<>();

		gerarDocumentoAuxiliarResumoColeta(docsToPrint, eImpPreUnbind.getPreImpressao());

		return docsToPrint;
	}

	private void gerarDocumentoAuxiliarManifestoDestinatario(List<JasperPrint> docsToPrint, PreImpressao preImpressao)
			throws GeradorPreImpressaoException {
		// The generator is chosen by config and the pre-print type on every call, so each of the
		// four pre-print documents resolves its own generator.
		JasperPrint manifesto = CUSTOM_PRE_DELEGATOR.delegate(config, preImpressao.getTipoPreImpressao())
				.gerarJasperPrintManifestoDestinatario(preImpressao);
		if (manifesto != null) {
			docsToPrint.add(manifesto);
		}
	}

	private void gerarDocumentoAuxiliarDfe(List<JasperPrint> docsToPrint, EEnvelopeImpressao envelopeImpressao)
			throws XmlException {
		JasperPrint dadfe = geradorDame.gerarDAME(envelopeImpressao.getXmlMensagemEletronica(),
				envelopeImpressao.getVersao(), envelopeImpressao.getXmlConteudoCustomizado(),
				envelopeImpressao.getNProt(), envelopeImpressao.getDataProt(),
				envelopeImpressao.getMensagemFisco());
		docsToPrint.add(dadfe);

		// The generated document is also passed to salvarPdfDoDadfe with the access key, in
		// addition to being queued for printing.
		salvarPdfDoDadfe(dadfe, envelopeImpressao.getChaveAcesso());
	}

	private void gerarBoleto(List<JasperPrint> docsToPrint, EEnvelopeImpressao envelopeImpressao)
			throws ImpressaoException, BoletoComDadosInvalidosException {

		// Only the map's values are used, added in the map's iteration order; the keys are
		// ignored.
		Map<String, JasperPrint> docsAdicionais = CUSTOM_DELEGATOR.gerarDocumentos(
				envelopeImpressao.getTipoConteudoCustomizado(), envelopeImpressao.getXmlConteudoCustomizado(),
				envelopeImpressao.getXmlMensagemEletronica());

		for (Map.Entry<String, JasperPrint> docsAdicionaisEntry : docsAdicionais.entrySet()) {
			docsToPrint.add(docsAdicionaisEntry.getValue());
		}
	}

	private void gerarDocumentoAuxiliarOrdemColeta(List<JasperPrint> docsToPrint, PreImpressao preImpressao)
			throws GeradorPreImpressaoException {
		List<JasperPrint> ordensColeta = CUSTOM_PRE_DELEGATOR.delegate(config, preImpressao.getTipoPreImpressao())
				.gerarJasperPrintOrdensColeta(preImpressao);
		if (CollectionUtils.isNotEmpty(ordensColeta)) {
			docsToPrint.addAll(ordensColeta);
		}
	}

	private void gerarDocumentoAuxiliarResumoColeta(List<JasperPrint> docsToPrint, PreImpressao preImpressao)
			throws GeradorPreImpressaoException {
		JasperPrint resumoColeta = CUSTOM_PRE_DELEGATOR.delegate(config, preImpressao.getTipoPreImpressao())
				.gerarJasperPrintResumoColeta(preImpressao);
		if (resumoColeta != null) {
			docsToPrint.add(resumoColeta);
		}
	}

	private void gerarDocumentoAuxiliarRelatorioVenda(List<JasperPrint> docsToPrint, PreImpressao preImpressao)
			throws GeradorPreImpressaoException {
		List<JasperPrint> relatoriosVenda = CUSTOM_PRE_DELEGATOR.delegate(config, preImpressao.getTipoPreImpressao())
				.gerarJasperPrintRelatorioVenda(preImpressao);
		if (CollectionUtils.isNotEmpty(relatoriosVenda)) {
			docsToPrint.addAll(relatoriosVenda);
		}
	}

	/**
	 * Extracts numeroSequencial from the pre-print JSON, only for logging. For example,
	 * {"numeroSequencial": 42} gives "42". Blank or null content gives "SEQ: VAZIO". Non-object
	 * JSON or a missing field logs a warning and gives the same value. A field that getAsString
	 * cannot read, such as a nested object, throws, is caught below, and also yields "SEQ: VAZIO".
	 */
	private String getSequencial(PreImpressao preImpressao) {
		String conteudoPreImpressao = null;
		try {
			String numeroSequencial = SEQ_VAZIO;
			if ((preImpressao != null) && StringUtils.isNotBlank(preImpressao.getConteudoPreImpressao())) {
				conteudoPreImpressao = preImpressao.getConteudoPreImpressao();
				JsonObject jsonObject = getJsonObject(conteudoPreImpressao);
				if ((jsonObject != null) && (jsonObject.get(CAMPO_NUMERO_SEQUENCIAL) != null)) {
					JsonElement numeroSequencialElement = jsonObject.get(CAMPO_NUMERO_SEQUENCIAL);
					numeroSequencial = numeroSequencialElement.getAsString();
					LOG.info("Iniciando pre impressão de sequencial: {}", numeroSequencial);
				} else {
					LOG.warn("Não consegui encontrar o campo [{}] no json: {}", CAMPO_NUMERO_SEQUENCIAL,
							conteudoPreImpressao);
				}
			}
			return numeroSequencial;
		} catch (Exception e) {
			LOG.error("Falha ao tentar extrair o campo numeroSequencial do Json: {}", conteudoPreImpressao, e);
			return SEQ_VAZIO;
		}

	}

}
