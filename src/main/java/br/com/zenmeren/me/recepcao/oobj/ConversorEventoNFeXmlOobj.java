/*
 * Adapts Oobj XML NF-e event batches to AbstractConversorEventoNFeBase. The target version is
 * always NFE_EVENTO_1_00, no ERP version is read, and converted XML is not validated. Conversion
 * runs two steps: Oobj to SEFAZ event XML, then wrapping the event info in a batch. The originator
 * comes from the first CNPJ or CPF tag, or otherwise from the access key.
 */
package br.com.zenmeren.me.recepcao.oobj;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.AbstractConversorEventoNFeBase;
import br.com.zenmeren.me.recepcao.ConversorUtil;
import br.com.zenmeren.me.recepcao.PreConversor;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.me.recepcao.exception.IDLoteInvalidoException;
import br.com.zenmeren.me.recepcao.sefaz.PreConversorEventoNFeInfToLote;
import br.com.zenmeren.util.xmltransform.XmlUtil;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;

public class ConversorEventoNFeXmlOobj extends AbstractConversorEventoNFeBase {

	/**
	 * Padrão de entrada customizado para as mensagens Oobj de evento.
	 */
	private static final String PADRAO_MSG_EVENTO_OOBJ_XML = "([a-zA-Z0-9 \\-_]*[\\\\\\/])*loteevento-[0-9]{1,15}\\.xml";

	private static ConversorEventoNFeXmlOobj instance;
	
	/**
	 * Protected so that subclasses can build on it; callers outside the package and hierarchy go
	 * through getInstance.
	 */
	protected ConversorEventoNFeXmlOobj(Element xconv) {
		super(xconv);
	}
	
	public static ConversorEventoNFeXmlOobj getInstance(Element xconv) {
		if (instance == null) {
			synchronized (ConversorEventoNFeXmlOobj.class) {
				if (instance == null) {
					instance = new ConversorEventoNFeXmlOobj(xconv);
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
	public String identificarOriginador(EMensagemCrua msg) {
		String conteudo = msg.getConteudo();
		
		// The first CNPJ tag wins. If its content is blank or missing, the first CPF tag is used.
		String cpfOuCnpj = StringUtils.defaultIfBlank(XmlUtil.getConteudoPrimeiraTag(conteudo, "CNPJ")
				, XmlUtil.getConteudoPrimeiraTag(conteudo,"CPF"));
		
		if (StringUtils.isBlank(cpfOuCnpj)) {
			// Falls back to characters 6 to 19 of the first chNFe, the emitter CNPJ in the NF-e
			// access key layout. A missing key gives null, and a shorter key gives whatever part
			// of that range exists.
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
	public List<PreConversor> getPreConversores() {		
		// The first step produces SEFAZ event XML and the second wraps it in a batch.
		return Arrays.asList(
				new PreConversorEventoNFeXmlOobjToXmlSefaz(),
				new PreConversorEventoNFeInfToLote()
		);
	}

	@Override
	protected Long getIdLote(EMensagemCrua msg) throws IDLoteInvalidoException {
		return ConversorUtil.getInstance().getIdLote(msg);
	}

	@Override
	protected boolean isFazerValidacaoXmlConvertido() {
		// Converted event XML is never validated here, whatever the version.
		return false;
	}

}
