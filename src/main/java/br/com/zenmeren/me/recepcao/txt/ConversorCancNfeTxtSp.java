/*
 * Handles TXT-SP NF-e cancellation messages. Files are recognized by a canc-*.txt name, the issuer
 * is taken from the access key in the content, and conversion is delegated to a single
 * PreConversorCancNfeTxtSPToXmlOobj.
 */
package br.com.zenmeren.me.recepcao.txt;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.AbstractConversorCancelamentoBase;
import br.com.zenmeren.me.recepcao.PreConversor;
import br.com.zenmeren.util.UCpfCnpj;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

/**
 * Conversor de mensagens TXT-SP para informar cancelamento de NFe.
 * 
 */
public class ConversorCancNfeTxtSp extends AbstractConversorCancelamentoBase {

	/**
	 * Matches canc-<name>.txt, optionally after directory segments of letters, digits, spaces,
	 * hyphens or underscores, each ending in / or \. The name part may not contain dots or
	 * slashes, so canc-a.b.txt fails.
	 */
	public static final String PADRAO_MSG_CANC_TXT_SP = "([a-zA-Z0-9 \\-_]*[\\\\\\/])*canc-[^\\.\\/\\\\]+\\.txt";

	private static ConversorCancNfeTxtSp instance;

	public ConversorCancNfeTxtSp(Element xconv) {
		super(xconv);
	}

	/**
	 * Lazily created shared instance; only the first call's xconv is used and later arguments are
	 * ignored.
	 */
	public static ConversorCancNfeTxtSp getInstance(Element xconv) {
		if (instance == null) {
			instance = new ConversorCancNfeTxtSp(xconv);
		}
		return instance;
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
	public String identificarOriginador(EMensagemCrua msg) {
		// PADRAO:
		// CANC|2|CHAVE_NFE(44)|JUSTIFICATIVA AO CANCELAMENTO
		String[] split = msg.getConteudo().split("\\|");
		if (split.length < 3) {
			return null;
		}
		if (!split[2].trim().matches("[0-9]{44}")) {
			return null;
		}
		
		// In a 44-digit NF-e access key, indexes 6 to 19 (positions 7 to 20) hold the issuer's
		// CNPJ. A key whose slice fails the CNPJ check yields no originator.
		String cnpj = split[2].trim().substring(6, 20);
		if (!UCpfCnpj.isValidCNPJ(cnpj)){
			return null;
		}
		return UCpfCnpj.retiraMascara(cnpj);
	}

	@Override
	public String getPadraoEntradaDefault() {
		return PADRAO_MSG_CANC_TXT_SP;
	}

	// ------------------------------------------------------------------------
	// PASSOS DO PROCESSAMENTO
	// ------------------------------------------------------------------------
	
	@Override
	public List<PreConversor> getPreConversores() {
		List<PreConversor> listConv = new ArrayList<PreConversor>();
		PreConversor preConv = new PreConversorCancNfeTxtSPToXmlOobj();
		listConv.add(preConv);
		return listConv;
	}
}
