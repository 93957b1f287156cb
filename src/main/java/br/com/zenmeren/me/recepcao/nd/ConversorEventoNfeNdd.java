package br.com.zenmeren.me.recepcao.nd;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.OPERACAO;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.AbstractConversorEventoNFeBase;
import br.com.zenmeren.me.recepcao.ConversorUtil;
import br.com.zenmeren.me.recepcao.PreConversor;
import br.com.zenmeren.me.recepcao.exception.IDLoteInvalidoException;
import br.com.zenmeren.me.recepcao.oobj.PreConversorEventoNFeXmlOobjToXmlSefaz;
import br.com.zenmeren.util.UCpfCnpj;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;

/**
 * Accepts event files named by a numeric id with -ped-evt, or by a model-55 key ending -ped-evt,
 * _evt or _canc. The _canc key name lands here, while ConversorCancNfeTxtNdd needs -ped-canc or
 * -ped_canc.
 */
public class ConversorEventoNfeNdd extends AbstractConversorEventoNFeBase{

	private static ConversorEventoNfeNdd instance = null;
	
	/**
	 * Padrão de reconhecimento de nome de arquivo baseado no ID da mensagem.
	 */
	public final static String SUB_PADRAO_MSG_EVENTO_NDD_ID = "[0-9]{1,15}-ped-evt";
	
	/**
	 * Padrão de reconhecimento de nome de arquivo baseado na chave NFe. 
	 */
	public final static String SUB_PADRAO_MSG_EVENTO_NDD_CHAVE = "([0-9]{9}_)?" + "[0-9]{20}55[0-9]{22}_[0-9]{8}_[0-9]{6}(-ped-evt|_evt|_canc)";

	/**
	 * Padrão de reconhecimento de nomes de arquivos de evento. 
	 */
	public final static String PADRAO_MSG_EVENTO_NDD_TXT = "([a-zA-Z0-9 \\-_]*[\\\\\\/])*" + "(" + SUB_PADRAO_MSG_EVENTO_NDD_ID + "|" + SUB_PADRAO_MSG_EVENTO_NDD_CHAVE + ")" + "\\.txt";
	
	public ConversorEventoNfeNdd(Element xconv) {
		super(xconv);
	}
	
	/**
	 * Synchronized on every call, and the first xconv wins.
	 */
	public static synchronized ConversorEventoNfeNdd getInstance(Element xconv) {
		if(instance == null)
			instance = new ConversorEventoNfeNdd(xconv);
		return instance;
	}

	@Override
	public String getPadraoEntradaDefault() {
		return PADRAO_MSG_EVENTO_NDD_TXT;
	}

	@Override
	public String identificarOriginador(EMensagemCrua msg) {
		// The originator is field 5 of the fourth non-blank line, with the mask removed. At least
		// four lines and five fields are needed, and String.split drops trailing empty fields.
		String[] linhas = msg.getConteudo().split("[\\r\\n]+");
		String[] grupo2100 = linhas[3].split(";");
		return UCpfCnpj.retiraMascara(grupo2100[4]);
	}

	@Override
	public VERSAO_ME determinarVersaoDestino(EMensagemCrua emsg) {
		return VERSAO_ME.from(getVersaoInformadaErp(emsg), getModelo(), OPERACAO.EVENTO);
	}

	/**
	 * Extrai do corpo do documento a versão do documento que foi informada pelo ERP (segunda coluna
	 * da primeira linha).
	 * @param emsg {@link EMensagemCrua} o documento a ter a versão extraída
	 * @return {@link String} "2.00" quando informada, senão "1.00".
	 */
	@Override
	protected String getVersaoInformadaErp(EMensagemCrua emsg) {
		String [] linhas = emsg.getConteudo().split("[\\r\\n]+");
		String versao = null;
		// The first line must hold at least two ';' fields. Only "2.00" is kept, and anything else
		// becomes "1.00".
		if(!StringUtils.splitPreserveAllTokens(linhas[0],";")[1].equals("1.00")){
			if(StringUtils.splitPreserveAllTokens(linhas[0],";")[1].equals("2.00")){
				// pega a informação da versão que vem no pedido
				versao = StringUtils.splitPreserveAllTokens(linhas[0],";")[1];
			}else{
				// versões não reconhecidas usam a versão padrão
				versao = "1.00";
			}
		}
		else{
			// versão padrão
			versao = "1.00";
		}
		return versao;
	}
	
	@Override
	public MODELO_ME getModelo() {
		return MODELO_ME.NFE;
	}

	/**
	 * Obtém o id do lote.
	 * @param msg {@link EMensagemCrua} mensagem original
	 * @return id do lote.
	 * @throws IDLoteInvalidoException
	 */
	@Override
	protected Long getIdLote(EMensagemCrua msg)	throws IDLoteInvalidoException 
	{
		return ConversorUtil.getInstance().getIdLote(msg); 
	}

	@Override
	protected boolean isFazerValidacaoXmlConvertido() {
		// Unlike envio, converted event XML is not validated.
		return false;
	}

	@Override
	public List<PreConversor> getPreConversores() {
		ArrayList<PreConversor> listConv = new ArrayList<PreConversor>();
		// Text to Oobj XML, then Oobj to SEFAZ, with no normalizer step.
		listConv.add(new PreConversorEventoNfeTxtNdToXMLOobj());
		listConv.add(new PreConversorEventoNFeXmlOobjToXmlSefaz());
		return listConv;
	}

}
