/*
 * Pre-converts a pipe-delimited Senior cancellation text into OOBJ-format cancellation XML text.
 * It reports no fixed version, accepts every version and disables validation. It then builds a
 * CancNFe document from record A's access key and record D's justification and serializes it.
 */
package br.com.zenmeren.me.recepcao.senior;

import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.me.FORMATO_INTEGRACAO;
import br.com.zenmeren.me.entidade.EConteudoCustomizado;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.AbstractPreConversorCancelamentoBase;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.nfe.CancNFeDocument;
import br.com.zenmeren.nfe.TCancNFe;
import br.com.zenmeren.nfe.util.XmlBeanUtil;
import br.com.zenmeren.util.LeitorTextoDelimitado;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Pre conversor de um arquivo TEXTO para XML customizado da OOBJ
 * de cancelamento de NFe
 *
 */
public class PreConversorCancNfeTxtSeniorToXmlOobj extends AbstractPreConversorCancelamentoBase {

	private static Logger log = Logger.getLogger(PreConversorCancNfeTxtSeniorToXmlOobj.class);

	public FORMATO_INTEGRACAO getFormatoEntrada() {
		return FORMATO_INTEGRACAO.NFE_TXT_SENIOR;
	}

	public FORMATO_INTEGRACAO getFormatoSaida() {
		return FORMATO_INTEGRACAO.NFE_XML_OOBJ;
	}
	
	@Override
	public VERSAO_ME getVersaoME() {
		return null;
	}
	
	@Override
	public boolean isCompativel(VERSAO_ME versao) {
		return true;
	}
	
	@Override
	protected boolean suportaValidacao() {
		return false;
	}
	
	@Override
	protected String preConverterParaString(EMensagemCrua emsg, EConteudoCustomizado ecustom)
			throws ConversaoException {

		CancNFeDocument cancDoc;
		// Any failure, including the ConversaoException thrown by converterCancDoc, is rewrapped
		// with the same rejection message plus the original message and cause.
		try {
			cancDoc = converterCancDoc(emsg);
			// Logged before serialization, so the built document shows up in debug output even if
			// xmlText then fails.
			log.debug("XML resultante do TXT-Senior de Cancelamento:\n" + cancDoc);		
			return XmlBeanUtil.xmlText(cancDoc);
		} catch (Exception e) {
			throw new ConversaoException(
					MensagemBuilder.mensagemRejeicaoFalhaConversaoTXTOobj(), e.getMessage(), e);
		}
	}

	private CancNFeDocument converterCancDoc(EMensagemCrua emsg) throws ConversaoException {
		
		LeitorTextoDelimitado leitor = new LeitorTextoDelimitado(emsg.getConteudo(), "\\|");

		String ch = leitor.getCampo("A", 1); // Chave de acesso
		// Trimming first lets padded keys pass; chNFe then drops the 3-character NFe prefix,
		// leaving the 44 digits.
		if (StringUtils.isBlank(ch) || !ch.trim().matches("NFe[0-9]{44}"))
			throw new ConversaoException(
					MensagemBuilder.mensagemRejeicaoFalhaConversaoTXTOobj(), 
					"Chave de acesso nao foi informada ou eh invalida: " + ch);
		
		CancNFeDocument cancDoc = CancNFeDocument.Factory.newInstance();
		TCancNFe.InfCanc inf = cancDoc.addNewCancNFe().addNewInfCanc();
		inf.setChNFe(ch.trim().substring(3));
		
		String xJust = leitor.getCampo("D", 0); // Justificativa
		// Length is measured after trimming: 15 characters pass, while 14 characters followed by
		// trailing spaces are rejected.
		if (!StringUtils.isBlank(xJust) && xJust.trim().length() >= 15)
			inf.setXJust(xJust.trim());
		else
			throw new ConversaoException(
					MensagemBuilder.mensagemRejeicaoFalhaConversaoTXTOobj(), 
					"Deve ser informada justificativa com, no minimo, 15 caracteres: " + xJust);


		return cancDoc;
	}

}
