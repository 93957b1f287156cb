/*
 * Handles Senior inutilization text files named inu- plus 1 to 15 digits and .txt, for the NFe
 * model. Version and emitter come straight from pipe-delimited record fields, and no extra
 * validation is run. Conversion is delegated to a single pre-converter producing OOBJ XML, and the
 * converter itself is a lazily created singleton.
 */
package br.com.zenmeren.me.recepcao.senior;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.AbstractConversorInutilizacaoBase;
import br.com.zenmeren.me.recepcao.PreConversor;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.util.LeitorTextoDelimitado;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;

public class ConversorInutNfeTxtSenior extends AbstractConversorInutilizacaoBase {

	/**
	 * Example: dir/inu-123.txt matches, while inu-.txt or a name with 16 digits or with letters
	 * does not.
	 */
	public static final String PADRAO_MSG_INUT_TXT_SENIOR = "([a-zA-Z0-9 \\-_]*[\\\\\\/])*inu-[0-9]{1,15}\\.txt";
	
	private static ConversorInutNfeTxtSenior instance;

	protected ConversorInutNfeTxtSenior(Element xconv) {
		super(xconv);
	}
	
	public static ConversorInutNfeTxtSenior getInstance(Element xconv)
	{
		if (instance == null)
		{
			synchronized (ConversorInutNfeTxtSenior.class) {
				if (instance == null) {
					instance = new ConversorInutNfeTxtSenior(xconv);
				}
			}
		}
		return instance;
	}
	
	@Override
	public String getPadraoEntradaDefault() {
		return PADRAO_MSG_INUT_TXT_SENIOR;
	}

	@Override
	public String identificarOriginador(EMensagemCrua msg)
	{
		LeitorTextoDelimitado leitor = new LeitorTextoDelimitado(msg.getConteudo(), "\\|");
		// Returned exactly as read, without trimming or CNPJ validation, unlike the cancellation
		// converters that derive the CNPJ from the access key.
		String cnpj = leitor.getCampo("E", 0); // CNPJ Emitente
		return cnpj;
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
		LeitorTextoDelimitado leitor = new LeitorTextoDelimitado(emsg.getConteudo(), "\\|");
		// Reads the same field as determinarVersaoDestino. A blank value becomes null, so callers
		// see no ERP version rather than an empty string.
		String versao = leitor.getCampo("A", 0);
		
		return StringUtils.isNotBlank(versao) ? versao : null;
	}

	@Override
	public MODELO_ME getModelo() {
		return MODELO_ME.NFE;
	}
	
	@Override
	protected void validar(EMensagemCrua msg, VERSAO_ME versao)
			throws ConversaoException 
	{
		// Nenhuma validacao adicional para este formato
		return;
	}

	@Override
	public List<PreConversor> getPreConversores() {
		ArrayList<PreConversor> listConv = new ArrayList<>();
		PreConversorInutNfeTxtSeniorToXmlOobj preConv = new PreConversorInutNfeTxtSeniorToXmlOobj();
		listConv.add(preConv);
		return listConv;
	}
}
