/*
 * Converts oobj-layout NF-e cancellation files through AbstractConversorCancelamentoBase. It
 * supplies the canc- file-name pattern, the NFE model, an empty pre-converter list, the ERP
 * version read from the XML content, and the issuer CNPJ taken from the access key. One instance
 * is created on the first getInstance call.
 */
package br.com.zenmeren.me.recepcao.oobj;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.AbstractConversorCancelamentoBase;
import br.com.zenmeren.me.recepcao.ConversorUtil;
import br.com.zenmeren.me.recepcao.PreConversor;
import br.com.zenmeren.util.UCpfCnpj;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

/**
 * Conversor de cancelamentos de NFe com layout oobj.
 * 
 */
public class ConversorCancNfeXmlOobj extends AbstractConversorCancelamentoBase {

	/**
	 * Padrão de entrada default do conversor.
	 */
	public static final String PADRAO_MSG_CANC_OOBJ = "([a-zA-Z0-9 \\-_]*[\\\\\\/])*canc-[^\\.\\/\\\\]+\\.xml";

	private static ConversorCancNfeXmlOobj instance;
	

	protected ConversorCancNfeXmlOobj(Element xconv) {
		super(xconv);
	}

	/**
	 * Obtem a instancia singleton do conversor.
	 * 
	 * @param xconv
	 *            XML de configuracao do conversor.
	 * @return conversor para NFe OOBJ.
	 */
	public static ConversorCancNfeXmlOobj getInstance(Element xconv) {
		// Double-checked creation builds one instance. The xconv passed on the first call
		// configures it, and later arguments are ignored.
		if (instance == null) {
			synchronized (ConversorCancNfeXmlOobj.class) {
				if (instance == null) {
					instance = new ConversorCancNfeXmlOobj(xconv);
				}
			}
		}
		return instance;
	}

	@Override
	public List<PreConversor> getPreConversores() {
		// Returns a new empty list on each call, so a change made by one caller is not seen by
		// others.
		return new ArrayList<PreConversor>();
	}

	@Override
	protected String getVersaoInformadaErp(EMensagemCrua emsg) {
		return ConversorUtil.getInstance().extrairVersaoInformadaErpFromXml(emsg.getConteudo());
	}

	@Override
	public MODELO_ME getModelo() {
		return MODELO_ME.NFE;
	}

	@Override
	public String getPadraoEntradaDefault() {
		return PADRAO_MSG_CANC_OOBJ;
	}

	@Override
	public String identificarOriginador(EMensagemCrua msg) {
		String aux = msg.getConteudo();
		int i = aux.indexOf("<chNFe>");
		if (i < 0)
			return null;
		// 7 is the length of <chNFe>; only the first occurrence in the content is read.
		aux = aux.substring(i + 7);
		i = aux.indexOf("</chNFe>");
		if (i < 0)
			return null;
		aux = aux.substring(0, i).trim();
		if (!aux.matches("[0-9]{44}"))
			return null;
		// Offsets 6 to 19 are the 14 digits after the 2-digit state code and 4-digit year-month of
		// the 44-digit key, so a key starting 352301 followed by 12345678000195 gives
		// 12345678000195. The result is null if the tag is missing or unclosed, the key is not 44
		// digits, or the CNPJ is invalid.
		aux = aux.substring(6, 20);
		if (UCpfCnpj.isValidCNPJ(aux)) {
			return UCpfCnpj.retiraMascara(aux);
		}
		return null;
	}

}
