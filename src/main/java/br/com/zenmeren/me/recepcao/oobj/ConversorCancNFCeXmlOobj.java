/*
 * Specializes the NF-e cancellation converter for NFC-e: it reports the NFCE model, defaults to
 * cancnfce- names, and takes the destination version from the message content using the inherited
 * version determiner and operation.
 */
package br.com.zenmeren.me.recepcao.oobj;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;

import org.dom4j.Element;

/**
 * Conversor de cancelamentos de NFC-e com layout oobj.
 * 
 */
public class ConversorCancNFCeXmlOobj extends ConversorCancNfeXmlOobj {

	/**
	 * Allows optional directory segments, each ending in a slash or backslash, then cancnfce-, a
	 * name with no dots or slashes, and .xml; for example, in/cancnfce-001.xml.
	 */
	public static final String PADRAO_MSG_CANC_OOBJ = "([a-zA-Z0-9 \\-_]*[\\\\\\/])*cancnfce-[^\\.\\/\\\\]+\\.xml";
	
	protected ConversorCancNFCeXmlOobj(Element xconv) {
		super(xconv);
	}

	@Override
	public MODELO_ME getModelo() {
		return MODELO_ME.NFCE;
	}

	@Override
	public String getPadraoEntradaDefault() {
		return PADRAO_MSG_CANC_OOBJ;
	}
	
	@Override
	public VERSAO_ME determinarVersaoDestino(EMensagemCrua emsg) throws ConversaoException {
		return determinadorVersaoLoteDFe.getVersaoLoteExtrairVersaoErpFromConteudo(emsg.getConteudo(), getOperacao());
	}

}
