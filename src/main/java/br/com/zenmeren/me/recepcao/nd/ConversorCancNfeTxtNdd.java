/*
 * Recognizes NF-e cancellation text files by their path and prepares them for conversion. The
 * static recognizer matches paths against PADRAO_MSG_CANC_ND. getVersaoInformadaErp reads the
 * layout version from the content, and determinarVersaoDestino turns it into a cancellation
 * VERSAO_ME for the NFE model. getPreConversores supplies the one pre-converter for the text, and
 * getInstance lazily builds a single shared instance.
 */
package br.com.zenmeren.me.recepcao.nd;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.OPERACAO;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.AbstractConversorCancelamentoBase;
import br.com.zenmeren.me.recepcao.PreConversor;
import br.com.zenmeren.me.recepcao.ReconhecedorPadraoEntrada;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;

public class ConversorCancNfeTxtNdd extends AbstractConversorCancelamentoBase {

	/**
	 * Any number of leading directory segments ending in / or \, then a 44-digit key with 55 at
	 * positions 21–22, _8 digits_6 digits, and a -ped-canc or -ped_canc suffix before .txt.
	 */
	public static final String PADRAO_MSG_CANC_ND = "([a-zA-Z0-9 \\-_]*[\\\\\\/])*"
			+ "[0-9]{20}55"
			+ "[0-9]{22}_[0-9]{8}_[0-9]{6}(\\-ped\\-can(c)|(\\-ped\\_can(c)))\\.txt";
	
	private static ConversorCancNfeTxtNdd instance;
	/**
	 * Built once from the default pattern and shared by reconhece, s_reconhece and
	 * getReconhecedor; the xconv given to constructors does not change it.
	 */
	private static ReconhecedorPadraoEntrada reconhecedorCancNdd = new ReconhecedorPadraoEntrada(PADRAO_MSG_CANC_ND);
	
	public ConversorCancNfeTxtNdd(Element xconv) {
		super(xconv);
	}
	
	/**
	 * Only the first call's xconv is used; later calls return that same instance whatever they
	 * pass.
	 */
	public static ConversorCancNfeTxtNdd getInstance(Element xconv){
		if(instance == null){
			synchronized (ConversorInutNfeTxtNdd.class) {
				if(instance == null){
					instance = new ConversorCancNfeTxtNdd(xconv);
				}
			}
		}
		return instance;
	}

	@Override
	public VERSAO_ME determinarVersaoDestino(EMensagemCrua emsg) throws ConversaoException {
		return VERSAO_ME.from(getVersaoInformadaErp(emsg), getModelo(), OPERACAO.CANCELAMENTO);
	}

	/**
	 * Extrai do corpo do documento a versão do documento que foi informada pelo ERP (segunda coluna
	 * da primeira linha).
	 * @param emsg {@link EMensagemCrua} o documento a ter a versão extraída
	 * @return {@link String} "2.00" quando informada, senão "1.10".
	 */
	@Override
	protected String getVersaoInformadaErp(EMensagemCrua emsg) {
		String [] linhas = emsg.getConteudo().split("[\\r\\n]+");
		String versao = null;
		// The first line needs at least two ';' fields or index [1] throws. Only "2.00" is kept;
		// any other value yields "1.10", e.g. a first line "X;3.00" gives "1.10".
		if(!StringUtils.splitPreserveAllTokens(linhas[0],";")[1].equals("1.10")){
			if(StringUtils.splitPreserveAllTokens(linhas[0],";")[1].equals("2.00")){
				// pega a informação da versão que vem no pedido
				versao = StringUtils.splitPreserveAllTokens(linhas[0],";")[1];
			}else{
				// versões não reconhecidas usam a versão padrão
				versao = "1.10";
			}
		}else{
			// versão padrão
			versao = "1.10";
		}
		return versao;
	}

	@Override
	public MODELO_ME getModelo() {
		return MODELO_ME.NFE;
	}

	@Override
	public String getPadraoEntradaDefault() {
		return PADRAO_MSG_CANC_ND;
	}

	@Override
	public String identificarOriginador(EMensagemCrua msg) {
		return null;
	}

	@Override
	public List<PreConversor> getPreConversores() {
		// Each call builds a new list holding a new pre-converter.
		ArrayList<PreConversor> listConv = new ArrayList<PreConversor>();
		
		listConv.add(new PreConversorCancNfeTxtNDToXMLOobj());
		
		return listConv;
	}
	
	public boolean reconhece(EMensagemCrua msg) {
		return reconhecedorCancNdd.reconhece(msg);
	}
	
	public static boolean s_reconhece(EMensagemCrua msg) {
		return reconhecedorCancNdd.reconhece(msg);
	}
	
	public ReconhecedorPadraoEntrada getReconhecedor(){
		return reconhecedorCancNdd;
	}

}
