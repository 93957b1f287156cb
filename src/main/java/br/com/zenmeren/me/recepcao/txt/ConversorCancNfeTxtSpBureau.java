/*
 * Turns a pipe-delimited cancellation text message into a CancNFeDocument. The whole content is
 * checked against the layout regex first, then split on "|" to fill ambiente, chave and
 * justificativa. Recognition and input pattern come from the parent, and ambiente per CNPJ from
 * MTPConfig.
 */
package br.com.zenmeren.me.recepcao.txt;

import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.ConversorCanc;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.nfe.CancNFeDocument;
import br.com.zenmeren.nfe.TAmb;
import br.com.zenmeren.nfe.TCancNFe;
import br.com.zenmeren.util.UCpfCnpj;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;

public class ConversorCancNfeTxtSpBureau extends ConversorCancTxtSPAntigo implements ConversorCanc {
	
	public ConversorCancNfeTxtSpBureau() {
		this(null);
	}

	public ConversorCancNfeTxtSpBureau(Element xconv) {
		super(xconv);
	}
	
	@Override
	protected CancNFeDocument converterCancDoc(EMensagemCrua msg) throws ConversaoException {
		// The layout is CANC, an ambiente that is blank, 1 or 2, a 44-digit key, and a
		// justification of 15 to 255 characters with no pipe, tab or line break. An optional
		// trailing pipe and up to two CR/LF characters may follow, as in "CANC|1|<44 digits>|Erro
		// de digitacao|".
		if (!msg.getConteudo().matches("CANC\\|([ ]*|1|2)\\|[0-9]{44}\\|[^\\|\\r\\n\\t]{15,255}\\|?[\\r\\n]{0,2}")) {
			throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaConversaoTXTOobj(),
					"O conteúdo do arquivo não está de acordo com o leiaute de cancelamento especificado.");
		}
		String[] split = msg.getConteudo().split("\\|");
		CancNFeDocument cancDoc = CancNFeDocument.Factory.newInstance();
		TCancNFe cancNFe = cancDoc.addNewCancNFe();
		TCancNFe.InfCanc inf = cancNFe.addNewInfCanc();
		// A blank ambiente field such as "CANC| |..." leaves tpAmb unset, while "1" or "2" is
		// mapped through TAmb.Enum.
		if (StringUtils.isNotBlank(split[1])) {
			inf.setTpAmb(TAmb.Enum.forString(split[1]));
		}
		inf.setChNFe(split[2]);
		// Without a trailing pipe the last field keeps the line break, so "texto\r\n" is trimmed
		// to "texto".
		inf.setXJust(split[3].trim());
		return cancDoc;
	}
	
	@Override
	public String getPadraoEntradaDefault() {
		return getPadraoEntrada();
	}
	
	public static boolean s_reconhece(EMensagemCrua msg) {
		return ConversorCancTxtSPAntigo.s_reconhece(msg);
	}
	
	@Override
	protected TIPO_AMBIENTE getAmbiente(UCpfCnpj cnpj) {
		return MTPConfig.getAmbiente(cnpj);
	}

	protected String getPadrao() {
		return getPadraoEntrada();
	}
}
