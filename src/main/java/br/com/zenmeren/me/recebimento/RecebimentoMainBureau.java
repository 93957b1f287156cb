/*
 * Consumes document messages from a JMS queue, writes each XML under a configured base folder and
 * can render its PDF DAdFe. iniciarRecebimento registers this object as listener of a queue
 * consumer run by a thread pool. novaMensagem reads the message properties, picks the file name,
 * builds a subfolder from the folder-division settings and guards against paths that leave the
 * base folder. It then saves the XML, produces the PDF through gravarDadfe when allowed, and
 * reports the delivery to the central services. Failures reading the required properties or the
 * body are rethrown as PropriedadeJmsRuntimeException.
 */
package br.com.zenmeren.me.recebimento;

import br.com.zenmeren.DameData;
import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_EVENTO_DFE;
import br.com.zenmeren.me.controle.FachadaServicosCentral;
import br.com.zenmeren.me.exceptions.PropriedadeJmsRuntimeException;
import br.com.zenmeren.me.reader.TIPO_DOCUMENTO;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.me.util.MTPConfig.MTP_KEYS;
import br.com.zenmeren.model.entidades.nfse.NFSe;
import br.com.zenmeren.model.xml.wrapper.XmlWrapperFactory;
import br.com.zenmeren.model.xml.wrapper.dfe.IXmlDFe;
import br.com.zenmeren.model.xml.wrapper.dfe.IXmlProcDFe;
import br.com.zenmeren.model.xml.wrapper.dfe.IXmlProtDFe;
import br.com.zenmeren.model.xml.wrapper.nfe.IXmlProtNFe;
import br.com.zenmeren.model.xml.wrapper.nfse.IXmlNFSe;
import br.com.zenmeren.model.xml.wrapper.nfse.NFSeXmlWrapperToEntity;
import br.com.zenmeren.model.xml.wrapper.support.XmlWrapperException;
import br.com.zenmeren.nfe.util.DameUtil;
import br.com.zenmeren.nfse.danfse.RGerarDanfse;
import br.com.zenmeren.util.Arquivo;
import br.com.zenmeren.util.ArquivoCompress;
import br.com.zenmeren.util.Tempo;
import br.com.zenmeren.util.TipoDivisaoPasta;
import br.com.zenmeren.util.fila.ConsumidorListener;
import br.com.zenmeren.util.fila.ConsumidorNotificante;
import br.com.zenmeren.util.fila.ConsumidorNotificanteBuilder;
import br.com.zenmeren.util.thread.InfinityThreadPoolExecutor;
import br.com.zenmeren.util.xmltransform.XmlUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.TextMessage;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlObject;

public class RecebimentoMainBureau implements ConsumidorListener {

	private static final Logger LOG = Logger.getLogger(RecebimentoMainBureau.class);
	private static final long CINCO_SEGUNDOS = 5000L;
	private static final String DIVISOR_DE_PASTAS = "/";

	public void iniciarRecebimento(String nomeFilaRecebimento) {
		// The consumer is built for the given queue with this instance as listener, so each
		// delivered message reaches novaMensagem.
		ConsumidorNotificante consumidor = new ConsumidorNotificanteBuilder(
				nomeFilaRecebimento,
				null,
				this
				)
		.build();
		@SuppressWarnings("resource")
		/* A instancia fica rodando infinitamente, logo, nao e' preciso guarda-la */
		InfinityThreadPoolExecutor executor = new InfinityThreadPoolExecutor(consumidor, "Consumidor-Mensagens-Resposta");
	}


	@Override
	public boolean novaMensagem(String fila, Message obj) {
		MTPConfig mtpconfig = MTPConfig.getInstancePadrao();
		File pastaBase = new File(mtpconfig.getString(MTPConfig.MTP_KEYS.PASTA_BASE_RECEBIMENTO));
		String chaveAcesso;
		try {
			// chaveAcesso, amb and nomeArquivoEntrada are required: on a JMSException the thread
			// pauses five seconds before the wrapped exception propagates.
			chaveAcesso = obj.getStringProperty("chaveAcesso");
		} catch (JMSException e) {
			Tempo.esperar(CINCO_SEGUNDOS);
			throw new PropriedadeJmsRuntimeException("Erro ao obter propriedade 'chaveAcesso': " + e.getMessage(), e);
		}
		String amb;
		try {
			amb = obj.getStringProperty("amb");
		} catch (JMSException e) {
			Tempo.esperar(CINCO_SEGUNDOS);
			throw new PropriedadeJmsRuntimeException("Erro ao obter propriedade 'amb': " + e.getMessage(), e);
		}
		String nomeArquivoEntrada;
		String nomeArquivoRenomeado;
		try {
			nomeArquivoEntrada = obj.getStringProperty("nomeArquivoEntrada");
			// Assigning null here makes the variable definitely assigned. Without it, use below
			// would not compile, because the later catch leaves it unassigned.
			nomeArquivoRenomeado = null;
		} catch (JMSException e) {
			Tempo.esperar(CINCO_SEGUNDOS);
			throw new PropriedadeJmsRuntimeException("Erro ao obter propriedade 'nomeArquivoEntrada':" + e.getMessage(), e);
		}
		// Optional property: on failure it stays null and the entry name is used, after the same
		// five-second pause.
		try {
			nomeArquivoRenomeado = obj.getStringProperty("nomeArquivoRenomeado");
		} catch (JMSException e) {
			// propriedade opcional: a falha nao interrompe o processamento do xml
			Tempo.esperar(CINCO_SEGUNDOS);
		}
		// For example, renamed "nota_final.xml" wins over entry "nota.xml", while a blank or null
		// renamed value falls back to the entry name.
		final String nomeArquivo = StringUtils.isNotBlank(nomeArquivoRenomeado) ? nomeArquivoRenomeado : nomeArquivoEntrada;

		// The result is either empty or ends with "/", so plain concatenation with the file name
		// forms a relative path.
		String subPasta = obterSubPastas(obj, mtpconfig);

		final File file = criarArquivo(pastaBase, subPasta, nomeArquivo);
		try{
			String mensagemString;
			// A TextMessage carries the XML directly; any other message is cast to ObjectMessage
			// whose payload must be zipped bytes. Another message type fails the cast with an
			// uncaught ClassCastException.
			if (obj instanceof TextMessage) {
				mensagemString = ((TextMessage)obj).getText();
			} else {
				byte[] zipbytes = (byte[]) ((ObjectMessage) obj).getObject();
				mensagemString = ArquivoCompress.unzipString(zipbytes);
			}
			//obtem o tipo de documento
			TIPO_DOCUMENTO tpDoc = TIPO_DOCUMENTO.identificaTipoDocumento(mensagemString);
			String tipoEvento = XmlUtil.getConteudoPrimeiraTag(mensagemString, "tpEvento");
			// fromId can yield null when the document is not an event, which is why the log line
			// below checks tpEvt.
			TIPO_EVENTO_DFE tpEvt = TIPO_EVENTO_DFE.fromId(tpDoc.getModelo(), tipoEvento);
			String nSeqEvt = XmlUtil.getConteudoPrimeiraTag(mensagemString, "nSeqEvento");
			LOG.debug("Novo arquivo recebido em: " + file.getAbsolutePath());
			LOG.info("Arquivo recebido é do tipo: " + tpDoc.toString().concat(tpEvt != null ? " " +tpEvt.toString() : ""));
			//salva o arquivo
			Arquivo.salvarArquivo(file, mensagemString);
			//caso o arquivo nao possua status autorizado, DAdFe nao sera' gerado
			boolean gerarDadfe = !obj.propertyExists("gerarDadfe") || obj.getBooleanProperty("gerarDadfe");
			if (gerarDadfe) {
				gravarDadfe(mensagemString, tpDoc, subPasta, mtpconfig);
			} else {
				LOG.info("DADFe não será gerado pois o documento está com status diferente de AUTORIZADO.");
			}
			// The notification runs only after the XML is saved and the PDF attempt is over, and
			// it reports the XML path.
			notificaEntregaArqRecebido(chaveAcesso, amb, tpDoc, tpEvt, nSeqEvt, file, mtpconfig);
		} catch (IOException | JMSException e) {
			throw new PropriedadeJmsRuntimeException(e);
		}

		return true;
	}

	/**
	 * Builds the relative subfolder from the message and settings. When division is disabled it
	 * returns empty. A blank pattern yields just the originator CNPJ plus "/", and a CNPJ that
	 * could not be read is concatenated as the text "null".
	 */
	private String obterSubPastas(Message obj, MTPConfig mtpconfig) {

		if(!mtpconfig.getBoolean(MTP_KEYS.DIVISAO_PASTAS_RECEBIMENTO_ATIVO)) {
			return StringUtils.EMPTY;
		}

		final String divisaoPastasRecebimento = mtpconfig.getString(MTP_KEYS.DIVISAO_PASTAS_RECEBIMENTO);
		String cnpjOrig = null;
		try {
			cnpjOrig = obj.getStringProperty("cnpjOriginadorEntrega");
		} catch (JMSException e) {
			LOG.error("Erro ao obter propriedade com CNPJ do Originador da Entrega: ", e);
		}

		if(StringUtils.isBlank(divisaoPastasRecebimento)) {
			return cnpjOrig+DIVISOR_DE_PASTAS;
		}

		// Each "/"-separated segment is resolved in order. Blank segments, from "//" or a leading
		// "/", are dropped. Segments not recognised by TipoDivisaoPasta are either the originator
		// CNPJ, when named cnpjOriginadorEntrega, or copied as is. Example: "a//b" with neither
		// segment recognised gives "a/b/".
		String[] divisaoPastas = divisaoPastasRecebimento.split(DIVISOR_DE_PASTAS);
		StringBuilder subpasta = new StringBuilder();

		for ( String divisao: divisaoPastas) {
			TipoDivisaoPasta tipoDivisaoPasta = TipoDivisaoPasta.getTipoDivisaoPasta(divisao);
			if(tipoDivisaoPasta == null) {
				if(StringUtils.isBlank(divisao)) {
					continue;
				}
				if(divisao.equals("cnpjOriginadorEntrega")) {
					subpasta.append(cnpjOrig);
				} else {
					subpasta.append(divisao);
				}
			} else {
				// Recognised division types compute their segment from the current date and the
				// message itself.
				subpasta.append(tipoDivisaoPasta.getDivisaoPastas().determinarDivisaoPastas(new Date(), obj));
			}
			subpasta.append(DIVISOR_DE_PASTAS);
		}
		return subpasta.toString();
	}

	/**
	 * Falls back to a uniquely named file under erro/ in the base folder when the name is missing
	 * or the combined path would escape the base folder.
	 */
	private File criarArquivo(File dirBase, String subpasta, String nomeArquivoEntrada) {
		if (nomeArquivoEntrada != null) {
			String caminho = subpasta + nomeArquivoEntrada;
			if (isCaminhoRelativoInterno(caminho)) {
				return new File(dirBase, caminho);
			}
			File erro = Arquivo.garantirNaoConflito(new File(dirBase, "erro/arquivo_com_erro.xml"), "_");
			LOG.error("Mensagem recebida com caminho de arquivo fora da pasta base: '" + caminho + "'. Sera gerado arquivo: " + erro.getAbsolutePath());
			return erro;
		} else {
			return criarArquivoErro(dirBase);
		}
	}

	/**
	 * normalize collapses "." and "..", so "x/../../f.xml" becomes "../f.xml" and is rejected,
	 * while "a/./f.xml" is accepted. getRoot also rejects rooted but non-absolute Windows forms
	 * such as "C:f.xml". Unparseable paths count as outside.
	 */
	private static boolean isCaminhoRelativoInterno(String caminho) {
		try {
			Path path = Paths.get(caminho).normalize();
			return !path.isAbsolute() && path.getRoot() == null && !path.startsWith("..");
		} catch (InvalidPathException e) {
			return false;
		}
	}

	private File criarArquivoErro(File dirBase) {
		File erro = new File(dirBase, "erro/arquivo_com_erro.xml");
		erro = Arquivo.garantirNaoConflito(erro, "_");
		LOG.error("Mensagem recebida veio sem a propriedade 'nomeArquivoEntrada'. Sera gerado arquivo: " + erro.getAbsolutePath());
		return erro;
	}

	/**
	 * Grava o DAdFe caso a instancia esteja configurada para grava-lo no recebimento.<br/>
	 * @param mensagemString
	 * @param tpDoc {@link TIPO_DOCUMENTO} da mensagemString
	 */
	private void gravarDadfe(String mensagemString, TIPO_DOCUMENTO tpDoc,  String subpasta, MTPConfig mtpconfig) {
		// The whole PDF step is a configuration opt-in; when it is off nothing else below runs.
		if (!mtpconfig.getBoolean(MTP_KEYS.INSTANCIA_GRAVA_DADFE_RECEBIMENTO)) {
			LOG.warn("Geração de DADFE para xml será pulada.");
			return;
		}
		// Only these document types are rendered; any other type is just logged at debug level.
		List<TIPO_DOCUMENTO> modelosSuportados = Arrays.asList(new TIPO_DOCUMENTO[] {TIPO_DOCUMENTO.ABRASF_NFSE,
																					 TIPO_DOCUMENTO.MIDAS_NFSE,
																					 TIPO_DOCUMENTO.PROC_NFE,
																					 TIPO_DOCUMENTO.PROC_CTE,
																					 TIPO_DOCUMENTO.ABRASF_LOTE_NFSE});
		if(modelosSuportados.contains(tpDoc)) {
			try {
				IXmlDFe xmlDFe = getXmlDfe(mensagemString, tpDoc);
				File logo = RecebimentoDadfeConfig.getLogoPadrao();
				// Both templates are chosen by the document's model code; the sub-template is null
				// for models other than NFE and CTE.
				File dame = RecebimentoDadfeConfig.getDamePadrao(MODELO_ME.fromCodigo(xmlDFe.getModelo()));
				File subdame = RecebimentoDadfeConfig.getSubdamePadrao(MODELO_ME.fromCodigo(xmlDFe.getModelo()));
				LOG.debug("Gerando DameData....");
				String chave = xmlDFe.getChaveAcessoType().getNoMask();
				// gerarDadfe returns an empty array when rendering fails, and salvarDadfe then
				// writes nothing.
				byte[] arquivo = gerarDadfe(xmlDFe, logo, dame, subdame, mensagemString);
				salvarDadfe(subpasta, mtpconfig, arquivo, chave);
			} catch (XmlWrapperException e) {
				LOG.error("DADFe não gerado, houve um problema na hora de converter o arquivo.");
			}
		} else {
			LOG.debug("DADFe não gerado, tipo de documento " + tpDoc.toString() + " não suportado.");
		}
	}

	/**
	 * The PDF goes under its own base folder with the access key as file name, and the same
	 * containment check as the XML applies. Empty or null content is skipped, and write errors are
	 * logged, not rethrown.
	 */
	private void salvarDadfe(String subpasta, MTPConfig mtpconfig, byte[] arquivo, String chave) {
		if(arquivo != null && arquivo.length > 0) {
			if (!isCaminhoRelativoInterno(subpasta + chave + ".pdf")) {
				LOG.error("Falha ao salvar o PDF (DADFE), caminho fora da pasta base: " + subpasta + chave + ".pdf");
				return;
			}
			File fileDadfe = new File(
					mtpconfig.getString(MTP_KEYS.PASTA_BASE_GRAVA_DADFE_RECEBIMENTO),
					subpasta+chave+".pdf"
			);
			LOG.debug("Salvando arquivo em: " + fileDadfe.getPath());
			try {
				Arquivo.salvarArquivoBinario(fileDadfe, arquivo);
			} catch (IOException e) {
				LOG.error("Falha ao salvar o PDF (DADFE)", e);
			}
		}
	}

	private IXmlDFe getXmlDfe(String mensagemString, TIPO_DOCUMENTO tpDoc) {
		IXmlDFe xmlDFe;
		//obtem os XmlDFe e o tipo de DFe
		if(tpDoc.isProc() && tpDoc != TIPO_DOCUMENTO.MIDAS_NFSE && tpDoc != TIPO_DOCUMENTO.ABRASF_NFSE) {
			xmlDFe = XmlWrapperFactory.getInstance().getXmlProcDFe(mensagemString).getXmlDFe();
		} else {
			xmlDFe = XmlWrapperFactory.getInstance().getXmlDFe(mensagemString);
		}
		return xmlDFe;
	}

	/**
	 * NFSe documents are converted to an entity and rendered by RGerarDanfse. Other models reparse
	 * the whole message as a proc to take the protocol number, processing date and, for NFe
	 * protocols only, the fiscal message. Any runtime failure, such as a non-numeric protocol in
	 * Long.valueOf, yields an empty array.
	 */
	private byte[] gerarDadfe(IXmlDFe xmlDFe, File logo, File dame, File subdame, String mensagemString) {
		try {
			if (xmlDFe.getModeloType().isNfse()) {
				IXmlNFSe xmlNFSe = (IXmlNFSe) xmlDFe;
				NFSe nfse = NFSeXmlWrapperToEntity.getInstance().buildDFe(xmlDFe);
				RGerarDanfse<XmlObject> gerarDanfse = new RGerarDanfse<>(dame, subdame, logo);
				return ((RGerarDanfse) gerarDanfse).geraRelatorio(xmlNFSe, nfse);
			} else {
				XmlObject xmlObject = (XmlObject) xmlDFe.getXmlObject();
				String mensagemFisco = null;
				IXmlProcDFe xmlProcDFe = XmlWrapperFactory.getInstance().getXmlProcDFe(mensagemString);
				IXmlProtDFe protDfe = xmlProcDFe.getXmlProtDFe();
				if(protDfe instanceof IXmlProtNFe) {
					mensagemFisco = ((IXmlProtNFe) protDfe).getMensagemFisco();
				}
				DameData gerarDame = DameUtil.gerarDame(logo, dame, subdame, xmlObject, Long.valueOf(protDfe.getNumeroProtocolo()), protDfe.getDataProcessamento(), null, mensagemFisco);
				LOG.debug("DameData gerado com sucesso!");
				return gerarDame.getBytes();
			}
		} catch (RuntimeException e) {
			LOG.error("Descarte de DADF-e, falha ao gerar.", e);
			return new byte[0];
		}
	}

	/**
	 * Notification defaults to on. Any exception is only logged, so a failed notification never
	 * makes the message itself fail.
	 */
	private void notificaEntregaArqRecebido(String chaveAcesso, String amb, TIPO_DOCUMENTO tipoDoc, TIPO_EVENTO_DFE tipoEvt, String nSeqEvt, File file, MTPConfig mtpconfig) {
		if (mtpconfig.getBoolean(MTP_KEYS.NOTIFICAR_ENTREGA_ARQUIVO_RECEBIDO, true)) {
			try {
				String pathEntrega = file.getAbsolutePath();
				FachadaServicosCentral.getInstance().registraEntregaRecebePeriferico(chaveAcesso, amb, pathEntrega, tipoDoc, tipoEvt, nSeqEvt);
			} catch (Exception e) {
				LOG.error(MessageFormat.format("Erro ao registrar entrega do arquivo {0} junto ao bus: {1}", file.getAbsolutePath(), e.getMessage()), e);
			}
		}
	}

}
