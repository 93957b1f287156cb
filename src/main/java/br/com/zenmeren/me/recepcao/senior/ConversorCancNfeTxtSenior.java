/*
 * Handles pipe-delimited Senior cancellation text files named can-*.txt for the NFe model. Record
 * A supplies the emitter and the target version. The conversion itself is handed to a single
 * pre-converter that builds OOBJ XML. The converter is a lazily created singleton.
 */
package br.com.zenmeren.me.recepcao.senior;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.AbstractConversorCancelamentoBase;
import br.com.zenmeren.me.recepcao.PreConversor;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.util.LeitorTextoDelimitado;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;

public class ConversorCancNfeTxtSenior extends AbstractConversorCancelamentoBase {

	/**
	 * Accepts any number of leading directory segments ending in / or \, then can- and at least
	 * one character that is not a dot or separator, e.g. lote/can-0001.txt.
	 */
	public static final String PADRAO_MSG_CANC_TXT_SENIOR = "([a-zA-Z0-9 \\-_]*[\\\\\\/])*can-[^\\.\\/\\\\]+\\.txt";

	private static ConversorCancNfeTxtSenior instance;

	protected ConversorCancNfeTxtSenior(Element xconv) {
		super(xconv);
	}
	
	public static ConversorCancNfeTxtSenior getInstance(Element xconv)
	{
		if (instance == null)
		{
			// The second null test inside the lock keeps two racing threads from each building an
			// instance, and only the first caller's xconv is kept.
			synchronized (ConversorCancNfeTxtSenior.class) {
				if (instance == null) {
					instance = new ConversorCancNfeTxtSenior(xconv);
				}
			}
		}
		return instance;
	}

	public String getPadraoEntradaDefault() {
		return PADRAO_MSG_CANC_TXT_SENIOR;
	}
	
	@Override
	public String identificarOriginador(EMensagemCrua msg)
	{
		LeitorTextoDelimitado leitor = new LeitorTextoDelimitado(msg.getConteudo(), "\\|");
		// a chave vem com o prefixo "NFe" (NFe + 44 digitos), como o pre-conversor a le
		ChaveAcesso chaveAcesso = new ChaveAcesso(StringUtils.removeStart(leitor.getCampo("A", 1), "NFe"));
		
		return chaveAcesso.getCnpjEmitente().getNoMask();
	}
	
	
	@Override
	public VERSAO_ME determinarVersaoDestino(EMensagemCrua emsg)
			throws ConversaoException {
		LeitorTextoDelimitado leitor = new LeitorTextoDelimitado(emsg.getConteudo(), "\\|");
		String versao = leitor.getCampo("A", 0);
		
		return VERSAO_ME.from(versao, getModelo());
	}
	
	@Override
	protected String getVersaoInformadaErp(EMensagemCrua emsg) {
		// This format carries no ERP-declared version, so none is reported.
		return null;
	}

	@Override
	public MODELO_ME getModelo() {
		return MODELO_ME.NFE;
	}
	
	@Override
	public List<PreConversor> getPreConversores() {
		ArrayList<PreConversor> listConv = new ArrayList<>();
		PreConversorCancNfeTxtSeniorToXmlOobj preConv = new PreConversorCancNfeTxtSeniorToXmlOobj();
		listConv.add(preConv);
		return listConv;
	}
}
