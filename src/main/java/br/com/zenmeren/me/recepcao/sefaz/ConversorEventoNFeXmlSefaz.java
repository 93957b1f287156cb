/*
 * Converts NF-e event files in SEFAZ XML into batches. It names the accepted file pattern, finds
 * the sender's CNPJ or CPF in the XML, fixes the destination version at NF-e event 1.00 and
 * supplies two pre-converters. No ERP-declared version is reported (null), and validation of the
 * converted XML is always requested. The constructor is protected so the NFC-e event converter can
 * extend it.
 */
package br.com.zenmeren.me.recepcao.sefaz;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.AbstractConversorEventoNFeBase;
import br.com.zenmeren.me.recepcao.ConversorUtil;
import br.com.zenmeren.me.recepcao.PreConversor;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.me.recepcao.exception.IDLoteInvalidoException;
import br.com.zenmeren.util.xmltransform.XmlUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;

public class ConversorEventoNFeXmlSefaz extends AbstractConversorEventoNFeBase {

	private static ConversorEventoNFeXmlSefaz instance = null;
	
	private static final String PADRAO_MSG_EVENTO_SEFAZ_XML = "([a-zA-Z0-9 \\-_]*[\\\\\\/])*evento-[0-9]{1,15}\\.xml";

	protected ConversorEventoNFeXmlSefaz(Element xconv) {
		super(xconv);
	}

	/**
	 * Only the first call creates the instance; xconv arguments passed on later calls are ignored.
	 */
	public static ConversorEventoNFeXmlSefaz getInstance(Element xconv) {
		if (instance == null) {
			synchronized (ConversorEventoNFeXmlSefaz.class) {
				if (instance == null) {
					instance = new ConversorEventoNFeXmlSefaz(xconv);
				}
			}
		}
		return instance;
	}

	@Override
	public String getPadraoEntradaDefault() {
		return PADRAO_MSG_EVENTO_SEFAZ_XML;
	}

	@Override
	public String identificarOriginador(EMensagemCrua msg) {
		String conteudo = msg.getConteudo();
		// The first CNPJ tag wins; a blank or missing one falls back to the first CPF tag.
		String cpfOuCnpj = StringUtils.defaultIfBlank(XmlUtil.getConteudoPrimeiraTag(conteudo, "CNPJ"), XmlUtil.getConteudoPrimeiraTag(conteudo, "CPF"));
		if(StringUtils.isBlank(cpfOuCnpj)){
			// tag CNPJ (evento apenas com pk) nao informada
			// entao pegar CNPJ pela chave
			return StringUtils.substring(XmlUtil.getConteudoPrimeiraTag(conteudo, "chNFe"), 6, 20);
		}
		return cpfOuCnpj;
	}
	
	@Override
	public VERSAO_ME determinarVersaoDestino(EMensagemCrua emsg) throws ConversaoException {
		return VERSAO_ME.NFE_EVENTO_1_00;
	}

	@Override
	protected String getVersaoInformadaErp(EMensagemCrua emsg) {
		return null;
	}

	@Override
	public MODELO_ME getModelo() {
		return MODELO_ME.NFE;
	}

	@Override
	/** Retorna lista de pre-conversores */
	public List<PreConversor> getPreConversores() {
		// A new list is built on each call.
		List<PreConversor> list = new ArrayList<PreConversor>();
		list.add(new PreConversorEventoNFCeJsonToXmlSefaz());
		list.add(new PreConversorEventoNFeInfToLote());
		return list;
	}

	/** Retorna ID do lote */
	protected Long getIdLote(EMensagemCrua msg) throws IDLoteInvalidoException {
		return ConversorUtil.getInstance().getIdLote(msg);
	}
	
	@Override
	protected boolean isFazerValidacaoXmlConvertido() {
		return true;
	}

}
