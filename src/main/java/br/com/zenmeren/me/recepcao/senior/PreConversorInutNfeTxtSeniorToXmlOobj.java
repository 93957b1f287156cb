/*
 * Turns a pipe-delimited Senior text message into an NF-e number-range voiding (inutilizacao) XML
 * document and returns it as text. preConverterParaString calls converterInutDoc, which reads each
 * field with LeitorTextoDelimitado by record key and index, fills the InfInut element, and renames
 * the incoming message after the access key it read. The resulting bean is then serialized with
 * XmlBeanUtil. The converter accepts any ME version and does not ask for validation.
 */
package br.com.zenmeren.me.recepcao.senior;

import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.me.FORMATO_INTEGRACAO;
import br.com.zenmeren.me.entidade.EConteudoCustomizado;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.AbstractPreConversorInutilizacaoBase;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.nfe.InutNFeDocument;
import br.com.zenmeren.nfe.TCodUfIBGE;
import br.com.zenmeren.nfe.TInutNFe;
import br.com.zenmeren.nfe.util.XmlBeanUtil;
import br.com.zenmeren.util.LeitorTextoDelimitado;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class PreConversorInutNfeTxtSeniorToXmlOobj extends AbstractPreConversorInutilizacaoBase {

	private static Logger log = Logger.getLogger(PreConversorInutNfeTxtSeniorToXmlOobj.class);
	
	@Override
	public FORMATO_INTEGRACAO getFormatoEntrada() {
		return FORMATO_INTEGRACAO.NFE_TXT_SENIOR;
	}

	@Override
	public FORMATO_INTEGRACAO getFormatoSaida() {
		return FORMATO_INTEGRACAO.NFE_XML_OOBJ;
	}

	@Override
	public VERSAO_ME getVersaoME() {
		return null; //Este preconversor eh compativel com qualquer versao
	}
	


	/**
	 * Retornar true se esta instancia se prestar a fazer a transformacao desejada. 
	 * Sobrescrever e fazer implementacao especifica para cada classe que estiver 
	 * herdando desta.
	 * @param versao
	 */
	@Override
	public boolean isCompativel(VERSAO_ME versao){
		// Accepts every version, consistent with getVersaoME returning null.
		return true;
	}
	
	@Override
	protected boolean suportaValidacao() {
		return false;
	}

	@Override
	protected String preConverterParaString(EMensagemCrua emsg, EConteudoCustomizado ecustom) throws ConversaoException {
		// Any failure is wrapped in a new ConversaoException carrying the TXT conversion rejection
		// message and the cause's text as detail, including a ConversaoException already raised by
		// converterInutDoc.
		try {
			InutNFeDocument inutDoc = converterInutDoc(emsg);
			log.debug("XML resultante do TXT-Senior de Cancelamento:\n" + inutDoc);
			
			return XmlBeanUtil.xmlText(inutDoc);
		} catch (Exception e) {
			throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaConversaoTXTOobj(), e.getMessage(), e);
		}
	}

	private InutNFeDocument converterInutDoc(EMensagemCrua emsg) throws ConversaoException {
		InutNFeDocument inutDoc = InutNFeDocument.Factory.newInstance();
		TInutNFe.InfInut infInut = inutDoc.addNewInutNFe().addNewInfInut();
		
		LeitorTextoDelimitado leitor = new LeitorTextoDelimitado(emsg.getConteudo(), "\\|");
		
		String ch = leitor.getCampo("A", 1);
		// The key is checked first, so an invalid message is rejected before it is renamed. After
		// trimming it must be the literal NFe followed by exactly 44 digits, so a bare 44-digit
		// key is rejected. The untrimmed value goes into the new name, giving inu-NFe followed by
		// the 44 digits and .txt.
		if (StringUtils.isBlank(ch) || !ch.trim().matches("NFe[0-9]{44}")) {
			throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaConversaoTXTOobj(), "Chave de acesso nao foi informada ou eh invalida: " + ch);
		}
		
		//--------------------------------------------------------------------------------------------
		//Alterar o nome da mensagem de entrada:
		//--------------------------------------------------------------------------------------------
		
		emsg.getMetaMensagem().setNome("inu-" + ch + ".txt");
		
		String cUF = leitor.getCampo("C", 0);
		infInut.setCUF(TCodUfIBGE.Enum.forString(cUF));

		String ano = leitor.getCampo("D", 0);
		infInut.setAno(ano);

		String cnpj = leitor.getCampo("E", 0);
		infInut.setCNPJ(cnpj);
		
		String serie = leitor.getCampo("G", 0);
		infInut.setSerie(serie);
		
		String nini = leitor.getCampo("H", 0);
		infInut.setNNFIni(nini);
		
		String nfim = leitor.getCampo("I", 0);
		infInut.setNNFFin(StringUtils.isNotBlank(nfim) ? nfim : nini); 
		
		String xJust = leitor.getCampo("J", 0);
		// Length is measured after trimming, but the untrimmed text is stored. A justification of
		// 14 characters padded with spaces is still rejected.
		if (StringUtils.isBlank(xJust) || xJust.trim().length() < 15) {
			throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaConversaoTXTOobj(), "Deve ser informada justificativa com, no minimo, 15 caracteres: " + xJust);
		} else { 
			infInut.setXJust(xJust);
		}
		
		return inutDoc;
	}
}
