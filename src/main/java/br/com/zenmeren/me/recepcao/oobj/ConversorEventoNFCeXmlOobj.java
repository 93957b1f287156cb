package br.com.zenmeren.me.recepcao.oobj;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.PreConversor;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

public class ConversorEventoNFCeXmlOobj extends ConversorEventoNFeXmlOobj {

	/**
	 * Padrão de entrada customizado para as mensagens Oobj de evento.
	 */
	private static final String PADRAO_MSG_EVENTO_OOBJ_XML = "([a-zA-Z0-9 \\-_]*[\\\\\\/])*loteeventonfce-[0-9]{1,15}\\.xml";

	private static ConversorEventoNFCeXmlOobj instance;
	
	public ConversorEventoNFCeXmlOobj(Element xconv) {
		super(xconv);
	}
	
	/**
	 * Separate singleton from the NF-e event converter; xconv counts only on the first call.
	 */
	public static ConversorEventoNFCeXmlOobj getInstance(Element xconv) {
		if (instance == null) {
			synchronized (ConversorEventoNFCeXmlOobj.class) {
				if (instance == null) {
					instance = new ConversorEventoNFCeXmlOobj(xconv);
				}
			}
		}
		return instance;
	}

	@Override
	public String getPadraoEntradaDefault() {
		return PADRAO_MSG_EVENTO_OOBJ_XML;
	}
	
	@Override
	public VERSAO_ME determinarVersaoDestino(EMensagemCrua emsg) throws ConversaoException {
		// Fixed target version; the content's version is never read.
		return VERSAO_ME.NFCE_EVENTO_1_00;
	}
	
	@Override
	public MODELO_ME getModelo() {
		return MODELO_ME.NFCE;
	}

	/**
	 * Starts with the parent's steps, which take only NF-e event versions and so are skipped for
	 * an NFC-e event; the NFC-e converter runs last and writes the batch itself.
	 */
	@Override
	public List<PreConversor> getPreConversores() {
		// Copied into a new list because the parent's Arrays.asList list is fixed-size and cannot
		// be added to.
		ArrayList<PreConversor> list = new ArrayList<PreConversor>(super.getPreConversores());
		list.add(new PreConversorEventoNFCeXmlOobjToXmlSefaz());
		return list;
	}
}
