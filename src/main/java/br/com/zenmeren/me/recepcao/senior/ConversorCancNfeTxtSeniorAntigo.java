/*
 * Legacy converter for the same Senior can-*.txt cancellation files. It parses pipe-delimited
 * records directly into a CancNFe document, taking the access key from record A and the
 * justification from record D. It also extracts the emitter CNPJ from that key, and recognition
 * goes through a pattern recognizer built from the configuration element.
 */
package br.com.zenmeren.me.recepcao.senior;

import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.ReconhecedorPadraoEntrada;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.me.recepcao.oobj.ConversorCancOobjAntigo;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.nfe.CancNFeDocument;
import br.com.zenmeren.nfe.TCancNFe;
import br.com.zenmeren.util.LeitorTextoDelimitado;
import br.com.zenmeren.util.UCpfCnpj;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;

public class ConversorCancNfeTxtSeniorAntigo extends ConversorCancOobjAntigo {

	public static final String PADRAO_MSG_CANC_TXT_SENIOR = "([a-zA-Z0-9 \\-_]*[\\\\\\/])*can-[^\\.\\/\\\\]+\\.txt";

	private ReconhecedorPadraoEntrada reconhecedorSenior = new ReconhecedorPadraoEntrada(PADRAO_MSG_CANC_TXT_SENIOR);

	private static ConversorCancNfeTxtSeniorAntigo instance;

	public ConversorCancNfeTxtSeniorAntigo(Element xconv) {
		// Replaces the recognizer made by the field initializer, so reconhece uses the one built
		// from this instance and xconv.
		reconhecedorSenior = new ReconhecedorPadraoEntrada(this, xconv);
	}
	
	public static ConversorCancNfeTxtSeniorAntigo getInstance(Element xconv)
	{
		if (instance == null)
			instance = new ConversorCancNfeTxtSeniorAntigo(xconv);
		return instance;
	}
	
	protected CancNFeDocument converterCancDoc(EMensagemCrua msg) throws ConversaoException
	{
		LeitorTextoDelimitado leitor = new LeitorTextoDelimitado(msg.getConteudo(), "\\|");

		String ch = leitor.getCampo("A", 1); // Chave de acesso
		if (StringUtils.isBlank(ch) || !ch.trim().matches("NFe[0-9]{44}"))
			throw new ConversaoException(
					MensagemBuilder.mensagemRejeicaoFalhaConversaoTXTOobj(), 
					"Chave de acesso nao foi informada ou eh invalida: " + ch);
		
		CancNFeDocument cancDoc = CancNFeDocument.Factory.newInstance();
		TCancNFe.InfCanc inf = cancDoc.addNewCancNFe().addNewInfCanc();
		// The key was checked as exactly NFe plus 44 digits after trimming, so substring(3) stores
		// only the 44 digits.
		inf.setChNFe(ch.trim().substring(3));
		
		String xJust = leitor.getCampo("D", 0); // Justificativa
		// Length counts after trimming: a 14-character text padded with spaces still fails, while
		// 15 non-blank characters pass.
		if (!StringUtils.isBlank(xJust) && xJust.trim().length() >= 15)
			inf.setXJust(xJust.trim());
		else
			throw new ConversaoException(
					MensagemBuilder.mensagemRejeicaoFalhaConversaoTXTOobj(), 
					"Deve ser informada justificativa com, no minimo, 15 caracteres: " + xJust);


		return cancDoc;
	}

	@Override
	public String getPadraoEntradaDefault() {
		return getPadraoEntrada();
	}

	public static String getPadraoEntrada() {
		return PADRAO_MSG_CANC_TXT_SENIOR;
	}

	@Override
	public boolean reconhece(EMensagemCrua msg) {
		return reconhecedorSenior.reconhece(msg);
	}

	public static boolean s_reconhece(EMensagemCrua msg) {
		// Uses the shared instance, creating it with a null configuration element if no earlier
		// getInstance call did.
		return getInstance(null).reconhece(msg);
	}

	@Override
	public ReconhecedorPadraoEntrada getReconhecedor() {
		return reconhecedorSenior;
	}

	@Override
	public String identificarOriginador(EMensagemCrua msg)
	{
		LeitorTextoDelimitado leitor = new LeitorTextoDelimitado(msg.getConteudo(), "\\|");
		String ch = leitor.getCampo("A", 1); // Chave de acesso
		if (!StringUtils.isBlank(ch) && ch.trim().matches("NFe[0-9]{44}"))
		{
			// Index 9 skips the 3-character NFe prefix and the first 6 key digits, and end index
			// 23 takes 14 digits. These are returned only if they form a valid CNPJ, otherwise
			// null.
			String cnpj = ch.trim().substring(9, 9+14);
			if (!UCpfCnpj.isValidCNPJ(cnpj))
				return null;
			return cnpj;
		} 
		else
			return null;
	}
}
