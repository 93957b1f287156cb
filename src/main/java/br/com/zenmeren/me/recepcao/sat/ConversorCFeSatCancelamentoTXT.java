/*
 * Handles cancellation requests that arrive as delimited text instead of XML. The text is
 * normalized to pipe-separated form using the shared mapCampos field map. The access key is then
 * read from group B, and the point-of-sale id and recipient document from group D. A minimal
 * CFeCanc XML is built from these values and passed to the parent's XML conversion, which signs it
 * and builds the envelope. reconhece accepts a message only when group B holds a key, the
 * recognizer accepts the message, and the key's model is CFe. The recipient document is written
 * only when the configured SAT version is 0.06.
 */
package br.com.zenmeren.me.recepcao.sat;

import br.com.zenmeren.conversor.txt.ConversorTxtUtil;
import br.com.zenmeren.conversor.txt.FalhaArquivoException;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.entidade.envelope.sat.EEnvelopeSat;
import br.com.zenmeren.me.recepcao.ReconhecedorPadraoEntrada;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.me.recepcao.sat.reconhecedor.ReconhecedorEventoCancelamentoCFeTxtOobj;
import br.com.zenmeren.me.recepcao.txt.ConversorEventoNFeTxtOobj;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.nfe.MEConfig;
import br.com.zenmeren.util.LeitorTextoDelimitado;
import br.com.zenmeren.util.config.Config;
import br.com.zenmeren.util.config.ConfigPool;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Element;

public class ConversorCFeSatCancelamentoTXT extends ConversorCFeSatCanc {
	private static final Logger LOG = Logger.getLogger(ConversorCFeSatCancelamentoTXT.class);

	private static final ConversorCFeSatCancelamentoTXT INSTANCE = new ConversorCFeSatCancelamentoTXT();

	private static final String TAG_INICIO_DESTINATARIO_CPF = "<CPF>";
	private static final String TAG_FIM_DESTINATARIO_CPF = "</CPF>";
	private static final String TAG_INICIO_DESTINATARIO_CNPJ = "<CNPJ>";
	private static final String TAG_FIM_DESTINATARIO_CNPJ = "</CNPJ>";

	private static final String INTRODUCAO_CHAVE_CFE = "CFe";
	/**
	 * An 11-character document is treated as a CPF; any other length gets CNPJ tags.
	 */
	private static final int TAMANHO_CPF = 11;

	/**
	 * Loaded once and shared by reconhece and the text conversion, so both read the same field
	 * layout.
	 */
	private static Config mapCampos = ConfigPool.getConfig("map-campos-txteventos");

	public static ConversorCFeSatCancelamentoTXT getInstance(Element e) {
		return INSTANCE;
	}

	@Override
	public ReconhecedorPadraoEntrada getReconhecedor() {
		return ReconhecedorEventoCancelamentoCFeTxtOobj.getInstance().getReconhecedorEntrada();
	}

	@Override
	public String getPadraoEntradaDefault() {
		return "loteevento-[0-9]{1,15}\\.txt";
	}

	@Override
	public boolean reconhece(EMensagemCrua msg) {
		try {
			String txt = ConversorTxtUtil.normalizarTxt(msg.getConteudo(), "|", mapCampos);
			LeitorTextoDelimitado leitor = new LeitorTextoDelimitado(txt, "\\|");
			String chaveStr = obterChaveDeAcesso(leitor);
			// A blank key means the text is not a cancellation this converter can handle.
			if (!StringUtils.isNotBlank(chaveStr))
				return false;

			ChaveAcesso chave = new ChaveAcesso(chaveStr);
			// Both conditions must hold; a key whose model is not CFe is refused even when the
			// file pattern matches.
			if (getReconhecedor().reconhece(msg) && chave.getModelo().isCfe())
				return true;
		} catch (FalhaArquivoException e) {
			LOG.trace(e.getMessage(), e);
		}
		return false;
	}

	@Override
	public String identificarOriginador(EMensagemCrua msg) {
		return ConversorEventoNFeTxtOobj.extrairCnpjEmit(msg);
	}

	@Override
	protected EEnvelopeSat converterParaEnvelope(String posicionalTXTSP) throws ConversaoException {
		// The text becomes XML first, so parsing, signing and the software-house CNPJ are applied
		// by the parent exactly as for an XML cancellation.
		String xmlCFeCanc = converterTxtSPEmXMLCancelamento(posicionalTXTSP);
		return super.converterParaEnvelope(xmlCFeCanc);
	}

	public String converterTxtSPEmXMLCancelamento(String posicionalTXTSP) throws ConversaoException {
		try {
			String txt = ConversorTxtUtil.normalizarTxt(posicionalTXTSP, "|", mapCampos);
			LeitorTextoDelimitado leitor = new LeitorTextoDelimitado(txt, "\\|");
			String chaveAcesso = obterChaveDeAcesso(leitor);
			// Group D field 0 holds the point-of-sale id and field 1 holds the recipient document.
			LeitorTextoDelimitado.Grupo grupo = leitor.getGrupo("D");
			String idPDV = grupo.getCampo(0);
			String cpfDestinatario = grupo.getCampo(1);
			return construirArquivoCancelamentoCFe(chaveAcesso, idPDV, cpfDestinatario);
		} catch (FalhaArquivoException e) {
			// Text failures are rejected with the text-conversion message, unlike XML failures,
			// which use the schema message.
			throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaConversaoTXTOobj(), e.getMessage(), e);
		}
	}

	private String obterChaveDeAcesso(LeitorTextoDelimitado leitor) {
		LeitorTextoDelimitado.Grupo grupo = leitor.getGrupo("B");
		// The access key is field index 2 of group B.
		return grupo.getCampo(2);
	}

	private String construirArquivoCancelamentoCFe(String chaveAcesso, String idPDV, String cnpjDestinatario) {
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?><CFeCanc><infCFe chCanc=\"");
		// The "CFe" prefix is added only when missing, so a bare numeric key gains it and an
		// already-prefixed key is left as is.
		if (!chaveAcesso.startsWith(INTRODUCAO_CHAVE_CFE))
			sb.append(INTRODUCAO_CHAVE_CFE);

		sb.append(chaveAcesso);
		// signAC is left empty here and is filled by the parent conversion when a signature
		// exists. leftPad turns "7" into "007" and leaves "1234" untouched.
		sb.append("\"><ide><signAC/><numeroCaixa>");
		// o numero do caixa e completado à esquerda por zeros até 3 caracteres
		sb.append(StringUtils.leftPad(idPDV, 3, "0"));
		sb.append("</numeroCaixa></ide>");
		sb.append("<emit></emit><dest>"); // Nao ha tag EMIT no arquivo posicional
		// colocamos DEST para manter compatibilidade com o XSD
		construirTagCpfOuCnpj(cnpjDestinatario, sb);
		sb.append("</dest><total></total></infCFe></CFeCanc>");
		return sb.toString();
	}

	private void construirTagCpfOuCnpj(String cnpjDestinatario, StringBuilder sb) {
		// With no recipient document, dest stays empty.
		if (StringUtils.isBlank(cnpjDestinatario))
			return;

		// Defaults to "0.07" when nothing is configured, so by default no recipient tag is
		// written.
		String versaoProp = MEConfig.getInstance()
				.getString(MEConfig.ME_KEYS.VERSAO_SAT, "0.07");

		// o destinatário só é informado quando a versão configurada é a 0.06
		if (!VERSAO_ME.CFE_0_06.getVersao().equals(versaoProp))
			return;

		String tagInicio;
		String tagFim;
		// For example, "12345678901" (11 characters) becomes <CPF>12345678901</CPF>, while a
		// 14-character value is wrapped in CNPJ tags.
		if (cnpjDestinatario.length() == TAMANHO_CPF) {
			tagInicio = TAG_INICIO_DESTINATARIO_CPF;
			tagFim = TAG_FIM_DESTINATARIO_CPF;
		} else {
			tagInicio = TAG_INICIO_DESTINATARIO_CNPJ;
			tagFim = TAG_FIM_DESTINATARIO_CNPJ;
		}
		sb.append(tagInicio).append(cnpjDestinatario).append(tagFim);
	}
}
