/*
 * Older TXT-SP cancellation converter that runs within ConversorCancOobjAntigo, overriding its
 * document building and input recognition. It recognizes canc-*.txt files through its own
 * ReconhecedorPadraoEntrada and builds the CancNFe document directly from a single CANC line. The
 * whole content must match the layout before it is split, which keeps the later fixed-index reads
 * within bounds.
 */
package br.com.zenmeren.me.recepcao.txt;

import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.ReconhecedorPadraoEntrada;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.me.recepcao.oobj.ConversorCancOobjAntigo;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.nfe.CancNFeDocument;
import br.com.zenmeren.nfe.TAmb;
import br.com.zenmeren.nfe.TCancNFe;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;

/**
 * Conversor de mensagens TXT-SP para informar cancelamento de NFe.
 * 
 */
public class ConversorCancTxtSPAntigo extends ConversorCancOobjAntigo {

	public static final String PADRAO_MSG_CANC_TXT_SP = "([a-zA-Z0-9 \\-_]*[\\\\\\/])*canc-[^\\.\\/\\\\]+\\.txt";

	private static ConversorCancTxtSPAntigo instance;

	/**
	 * Always replaced in the constructor by a recognizer built from this instance and the
	 * configuration element.
	 */
	private ReconhecedorPadraoEntrada reconhecedorTxt = new ReconhecedorPadraoEntrada(PADRAO_MSG_CANC_TXT_SP);

	public ConversorCancTxtSPAntigo(Element xconv) {
		this.reconhecedorTxt = new ReconhecedorPadraoEntrada(this, xconv);
	}

	public static ConversorCancTxtSPAntigo getInstance(Element xconv) {
		if (instance == null) {
			instance = new ConversorCancTxtSPAntigo(xconv);
		}
		return instance;
	}

	// ------------------------------------------------------------------------
	// PASSOS DO PROCESSAMENTO
	// ------------------------------------------------------------------------

	@Override
	protected CancNFeDocument converterCancDoc(EMensagemCrua msg) throws ConversaoException {
		// The whole content must be one CANC line with these parts: an environment that is blank,
		// 1 or 2; a 44-digit key; a 15 to 255 character justification without pipes, tabs or line
		// breaks; an optional closing pipe; and at most two CR/LF characters. For example,
		// CANC|2|<44 digits>|Erro no valor do produto| passes.
		if (!msg.getConteudo().matches("CANC\\|([ ]*|1|2)\\|[0-9]{44}\\|[^\\|\\r\\n\\t]{15,255}\\|?[\\r\\n]{0,2}")) {
			throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaConversaoTXTOobj(), 
					"O conteudo do arquivo nao esta de acordo com o leiaute de cancelamento especificado.");
		}

		String[] split = msg.getConteudo().split("\\|");
		CancNFeDocument cancDoc = CancNFeDocument.Factory.newInstance();
		TCancNFe.InfCanc inf = cancDoc.addNewCancNFe().addNewInfCanc();

		// Blank when the environment field was spaces, in which case tpAmb is left unset.
		if (StringUtils.isNotBlank(split[1])) {
			inf.setTpAmb(TAmb.Enum.forString(split[1]));
		}
		inf.setChNFe(split[2]);
		// Trimmed because, without a closing pipe, the trailing CR/LF ends up in this last field.
		inf.setXJust(split[3].trim());

		return cancDoc;
	}

	@Override
	public String getPadraoEntradaDefault() {
		return PADRAO_MSG_CANC_TXT_SP;
	}

	public static String getPadraoEntrada() {
		return PADRAO_MSG_CANC_TXT_SP;
	}

	@Override
	public boolean reconhece(EMensagemCrua msg) {
		return reconhecedorTxt.reconhece(msg);
	}

	public static boolean s_reconhece(EMensagemCrua msg) {
		// Uses the shared instance, creating it with a null element if none exists yet.
		return getInstance(null).reconhece(msg);
	}

	@Override
	public ReconhecedorPadraoEntrada getReconhecedor() {
		return reconhecedorTxt;
	}
}
