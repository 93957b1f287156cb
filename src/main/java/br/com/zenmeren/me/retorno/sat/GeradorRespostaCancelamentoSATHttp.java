/*
 * Answers SAT CF-e cancellation returns. gerarResposta unbinds the XML envelope from the message
 * content, turns its SAT payload into a cancellation document, writes that payload to disk when
 * configured, and renders a pipe-delimited RETEVENTO line plus an A line. That text is wrapped as
 * a single cancellation reply. The disk flags and the base folder are read from MEConfig on each
 * call. Subclasses reuse gerarResposta and can override the protected converterRespostaString and
 * salvarCFeNaPasta.
 */
package br.com.zenmeren.me.retorno.sat;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.OPERACAO;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.entidade.envelope.sat.EEnvelopeRetornoSAT;
import br.com.zenmeren.me.entidade.envelope.xmlbind.sat.CFeCancDocumentTransformer;
import br.com.zenmeren.me.entidade.envelope.xmlbind.sat.EnvelopeRetornoSatXmlBind;
import br.com.zenmeren.me.recepcao.sat.reconhecedor.ReconhecedorEventoCancelamentoCFeTxtOobj;
import br.com.zenmeren.me.retorno.RetornoUtil;
import br.com.zenmeren.me.util.UtilitariosIntegracaoPainelFiscal;
import br.com.zenmeren.nfe.MEConfig;
import br.com.zenmeren.nfe.retorno.painelfiscal.AbstractGeradorRespostaCancelamentoTXTPainelFiscal;
import br.com.zenmeren.sat.CFeCancDocument;
import br.com.zenmeren.util.Arquivo;
import br.com.zenmeren.util.exception.BindingException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlException;

/**
 * 
 * Gerador de respostas de cancelamento de CF-e SAT,
 * obtidos através de requisições HTTP.
 *
 */
public class GeradorRespostaCancelamentoSATHttp extends AbstractGeradorRespostaCancelamentoTXTPainelFiscal {
    private static final Logger LOG = Logger.getLogger(GeradorRespostaCancelamentoSATHttp.class);
    
    private static final String EXTENSAO_ARQUIVO_SALVO = ".xml";
    /**
     * Calendar.MONTH counts from zero, so one is added to get the calendar month used in folder
     * names.
     */
    private static final int INCREMENTO_MES_CALENDAR = 1;
    private static final String NOME_PASTA_PARA_REJEITADOS = "rejeitados";
    private static final String NOME_PASTA_PARA_CANCELADOS = "cancelados";
    
    /**
     * Empty filler for layout fields that have no SAT value, so each one still takes its slot
     * between pipes.
     */
    private static final String PADRAO_NAO_SE_APLICA_SAT = "";
    private static final String PADRAO_GRUPO_EVENTO = "RETEVENTO|%s|%s|";
    /**
     * Starts with CRLF so the A line follows the RETEVENTO line directly. Its nine slots are
     * tpAmb, verAplic, cOrgao, cStat, xMotivo, chave, tpEvento, xEvento and nSeqEvento, in that
     * order.
     */
    private static final String PADRAO_GRUPO_A = "\r\nA|%s|%s|%s|%s|%s|%s|%s|%s|%s|";
    
    private final UtilitariosIntegracaoPainelFiscal utilsPainelFiscal;
    
    public GeradorRespostaCancelamentoSATHttp() {
    	utilsPainelFiscal = UtilitariosIntegracaoPainelFiscal.getInstance();
    }
    
    @Override
    public boolean reconhece(EMensagemCrua msg) {
	    return ReconhecedorEventoCancelamentoCFeTxtOobj.getInstance().reconhece(msg);
    }

	@Override
	public List<EMensagemCrua> gerarResposta(EMensagemCrua env) {
		// The reply name is computed before parsing so the error path can reuse it.
		String nomeArquivo = getNomeArquivoRetorno(env);
		try {
			EEnvelopeRetornoSAT retorno = 
					EnvelopeRetornoSatXmlBind.unbind(env.getConteudo());
			CFeCancDocument cancelamento = 
					CFeCancDocumentTransformer.getInstance().asDocument(retorno.getConteudoSAT());
			// Saving happens only after both parses succeed. A BindingException or XmlException
			// skips the disk write, and the reply content becomes the exception message instead of
			// the pipe text.
			salvarCFeNaPasta(retorno);
			String resultado = converterRespostaString(retorno, cancelamento, nomeArquivo);
			List<EMensagemCrua> lista = new ArrayList<>();
			lista.add(utilsPainelFiscal.gerarMensagemCruaRetorno(nomeArquivo, resultado, OPERACAO.CANCELAMENTO));
			return lista;
		} catch (BindingException | XmlException e) {
			LOG.error("Falha ao efetuar parse da mensagem recebida", e);
			List<EMensagemCrua> lista = new ArrayList<>();
			lista.add(utilsPainelFiscal.gerarMensagemCruaRetorno(nomeArquivo, e.getMessage(), OPERACAO.CANCELAMENTO));
			return lista;
		}
	}
	
	private boolean isSalvarEmPastaHabilitado() {
		return MEConfig.getInstance().getBoolean(MEConfig.ME_KEYS.HABILITAR_GRAVAR_CFE_EMITIDO, true);
	}

	/**
	 * Salva o retorno na pasta em disco
	 */
	protected void salvarCFeNaPasta(EEnvelopeRetornoSAT retorno) {
		// Both flags are read with a default of true, so a missing key enables writing. An empty
		// base folder is logged and the write is skipped; the reply is still built.
		if ( !isSalvarEmPastaHabilitado() ) {
			return;
		}
	    String caminhoPasta = MEConfig.getInstance().getString(MEConfig.ME_KEYS.PASTA_BASE_GRAVA_CFE_EMITIDO);
	    if (StringUtils.isEmpty(caminhoPasta)) {
			LOG.error("Salvamento de CFe em pasta habilitado porem a pasta nao foi definida");
			return;
		}
		try {
			File file = obterFileParaSalvamento(caminhoPasta, retorno);
			String xmlCancelado = retorno.getConteudoSAT();
			Arquivo.salvarArquivo(file, xmlCancelado);
			LOG.info("Xml de cancelamento do sat salvo na pasta: " + file.getAbsolutePath());
		} catch (IOException e) {
			LOG.error("Falha ao salvar arquivo de CFe na pasta", e);
		}
	}
	
	/**
	 * @param caminhoPasta   pasta base no disco
	 * @param retorno        retorno do SAT com a chave de consulta
	 * @return arquivo para salvamento do CFe
	 */
	private File obterFileParaSalvamento(String caminhoPasta, EEnvelopeRetornoSAT retorno) {
		// Successful returns go under cancelados and unsuccessful ones under rejeitados. Each file
		// is named by the query key plus .xml.
		final String nomeArquivo = retorno.getChaveConsulta() + EXTENSAO_ARQUIVO_SALVO;
		String subpasta = null;
		if (retorno.isSucesso()) {
			subpasta = NOME_PASTA_PARA_CANCELADOS;
		} else {
			subpasta = NOME_PASTA_PARA_REJEITADOS;
		}
		// Date parts come from the local clock at save time, not from the CF-e, and are not
		// zero-padded. With base /b, a successful return and the fifth day of the third month, the
		// path is /b/cancelados/<year>/3/5/<key>.xml.
		if ( isSalvarCFeSeparadoPorData() ) {
			Calendar calendar = Calendar.getInstance();
			String ano = Integer.toString( calendar.get(Calendar.YEAR) );
			String mes = Integer.toString( calendar.get(Calendar.MONTH) + INCREMENTO_MES_CALENDAR );
			String dia = Integer.toString( calendar.get(Calendar.DAY_OF_MONTH) );
			return Paths.get(caminhoPasta, subpasta, ano, mes, dia, nomeArquivo).toFile();
		} else {
			return Paths.get(caminhoPasta, subpasta, nomeArquivo).toFile();
		}
	}
	
	private boolean isSalvarCFeSeparadoPorData() {
		return MEConfig.getInstance().getBoolean(MEConfig.ME_KEYS.SEPARAR_CFE_POR_DATA, true);
	}
	
	protected String converterRespostaString(EEnvelopeRetornoSAT retornoSAT, CFeCancDocument cancelamento, String nomeArquivo) {
		StringBuilder retorno = new StringBuilder();

		// Example output with codSAT c, msgSAT m and cancelled key k: RETEVENTO|||, then CRLF,
		// then A||||c|m|k||||.
		String versaoLayout = PADRAO_NAO_SE_APLICA_SAT;
		String idLote = PADRAO_NAO_SE_APLICA_SAT;
		retorno.append(String.format(PADRAO_GRUPO_EVENTO, versaoLayout, idLote));

		String tpAmb = PADRAO_NAO_SE_APLICA_SAT;
		String cStat = retornoSAT.getCodSAT();
		String xMotivo = retornoSAT.getMsgSAT();
		String verAplic = PADRAO_NAO_SE_APLICA_SAT;
		String cOrgao = PADRAO_NAO_SE_APLICA_SAT;
		String chave = cancelamento.getCFeCanc().getInfCFe().getChCanc();
		String tpEvento = PADRAO_NAO_SE_APLICA_SAT;
		String xEvento = PADRAO_NAO_SE_APLICA_SAT;
		String nSeqEvento = PADRAO_NAO_SE_APLICA_SAT;
		retorno.append(String.format(PADRAO_GRUPO_A, tpAmb, verAplic, cOrgao, cStat, xMotivo, 
				chave, tpEvento, xEvento, nSeqEvento));

		return retorno.toString();
	}
	
	private String getNomeArquivoRetorno(EMensagemCrua env) {
		return RetornoUtil.getNomeArquivoRetorno(env);
	}

	@Override
	protected MODELO_ME getModelo() {
		return MODELO_ME.SAT_CFE;
	}

}
