/*
 * Handles NFC-e events in SEFAZ XML by reusing the NF-e event converter and changing only the
 * model, the accepted file-name pattern and the destination version. The destination version is
 * always NFC-e event 1.00, whatever the content says. It keeps its own singleton, separate from
 * the parent's.
 */
package br.com.zenmeren.me.recepcao.sefaz;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;

import org.dom4j.Element;

/**
 * Conversor de evento NFC-e SEFAZ
 */
public class ConversorEventoNFCeXmlSefaz extends ConversorEventoNFeXmlSefaz {

	/**
	 * Matches names such as "eventonfce-42.xml". The parent's "evento-" pattern cannot match these
	 * names, because it needs a hyphen right after "evento".
	 */
	private static final String PADRAO_MSG_EVENTO_SEFAZ_XML = "([a-zA-Z0-9 \\-_]*[\\\\\\/])*eventonfce-[0-9]{1,15}\\.xml";

	private static ConversorEventoNFCeXmlSefaz instance;

	private ConversorEventoNFCeXmlSefaz(Element xconv) {
		super(xconv);
	}

	public static ConversorEventoNFCeXmlSefaz getInstance(Element xconv) {
		if (instance == null) {
			synchronized (ConversorEventoNFCeXmlSefaz.class) {
				if (instance == null) {
					instance = new ConversorEventoNFCeXmlSefaz(xconv);
				}
			}
		}
		return instance;
	}

	@Override
	public MODELO_ME getModelo() {
		return MODELO_ME.NFCE;
	}

	@Override
	public String getPadraoEntradaDefault() {
		return ConversorEventoNFCeXmlSefaz.PADRAO_MSG_EVENTO_SEFAZ_XML;
	}

	@Override
	public VERSAO_ME determinarVersaoDestino(EMensagemCrua emsg) throws ConversaoException {
		return VERSAO_ME.NFCE_EVENTO_1_00;
	}

}
