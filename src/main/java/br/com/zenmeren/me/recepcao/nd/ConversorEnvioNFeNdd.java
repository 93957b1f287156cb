/*
 * Handles NF-e submission text files. PADRAO_MSG_ND recognizes them by path, and
 * getVersaoInformadaErp reads the layout version from the content. identificarOriginador takes the
 * emitter CNPJ from group 2200. For each target version, a getPreConversores method builds the
 * list of pre-converters for the text. Batch ids come from ConversorUtil, validation of the
 * converted XML is requested for every version, and a single instance is built lazily and shared.
 */
package br.com.zenmeren.me.recepcao.nd;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.AbstractConversorEnvioNFe;
import br.com.zenmeren.me.recepcao.ConversorUtil;
import br.com.zenmeren.me.recepcao.PreConversor;
import br.com.zenmeren.me.recepcao.exception.IDLoteInvalidoException;
import br.com.zenmeren.me.recepcao.oobj.PreConversorEnvioNfeXmlOobjToXmlSefazV2_00;
import br.com.zenmeren.me.recepcao.oobj.PreConversorEnvioNfeXmlOobjToXmlSefazV3_00;
import br.com.zenmeren.me.recepcao.oobj.PreConversorEnvioNfeXmlOobjToXmlSefazV3_10;
import br.com.zenmeren.me.recepcao.oobj.PreConversorEnvioNfeXmlOobjToXmlSefazV4_00;
import br.com.zenmeren.me.recepcao.sefaz.PreConversorEnvioNfeXmlSefazNormalizerV2_00;
import br.com.zenmeren.me.recepcao.sefaz.PreConversorEnvioNfeXmlSefazNormalizerV3_00;
import br.com.zenmeren.me.recepcao.sefaz.PreConversorEnvioNfeXmlSefazNormalizerV3_10;
import br.com.zenmeren.me.recepcao.sefaz.PreConversorEnvioNfeXmlSefazNormalizerV4_00;
import br.com.zenmeren.me.recepcao.sefaz.PreConversorEnvioNfeXmlSefazTransformerV2_00ToV3_10;
import br.com.zenmeren.util.LeitorTextoDelimitado;
import br.com.zenmeren.util.UCpfCnpj;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;

public class ConversorEnvioNFeNdd extends AbstractConversorEnvioNFe {
	
	// nomes de arquivo por id de lote (lotend-<id>) ou pela chave da NF-e modelo 55 (_env / _envi)
	public final static String SUB_PADRAO_MSG_ND_ID = "lotend-[0-9]{1,15}";
	/**
	 * An optional 9-digit prefix with underscore, then a 44-digit key, _8 digits_6 digits, and
	 * _env or _envi.
	 */
	public final static String SUB_PADRAO_MSG_ND_CHAVE = "([0-9]{9}_)?[0-9]{20}55[0-9]{22}_[0-9]{8}_[0-9]{6}_env(i)?";
	/**
	 * Any leading directory segments ending in / or \, then either form and .txt, e.g.
	 * lotend-42.txt.
	 */
	public static final String PADRAO_MSG_ND = "([a-zA-Z0-9 \\-_]*[\\\\\\/])*" + "(" + SUB_PADRAO_MSG_ND_ID + "|" + SUB_PADRAO_MSG_ND_CHAVE +")" + "\\.txt";
	
	private static ConversorEnvioNFeNdd instance = null;
	
	protected ConversorEnvioNFeNdd(Element xconv) {
		super(xconv);
	}

	/**
	 * Double-checked creation: only the first xconv is used, and later calls return that instance.
	 */
	public static ConversorEnvioNFeNdd getInstance(Element xconv){
		if(instance == null){
			synchronized (ConversorEnvioNFeNdd.class) {
				if(instance == null){
					instance = new ConversorEnvioNFeNdd(xconv);
				}
			}
		}
		return instance;
	}
	
	@Override
	protected Long getIdLote(EMensagemCrua msg) throws IDLoteInvalidoException {
		return ConversorUtil.getInstance().getIdLote(msg);
	}

	@Override
	protected String getTipoConteudoCustomizado() {
		return "tpcustom-boleto";
	}

	@Override
	protected boolean isFazerValidacaoXmlConvertido(VERSAO_ME versao) {
		// Returns true whatever the version.
		return true;
	}
	
	/**
	 * Extrai do corpo do documento a versão do documento que foi informada pelo ERP (segunda coluna
	 * da primeira linha, ou da terceira linha quando a primeira não a tem).
	 * @param emsg {@link EMensagemCrua} o documento a ter a versão extraída
	 * @return {@link String} Retorna a versão informada no corpo do documento. 
	 */
	@Override
	protected String getVersaoInformadaErp(EMensagemCrua emsg) {
		String [] linhas = emsg.getConteudo().split("[\\r\\n]+");
		// Only content made of line breaks alone splits into an empty array, which yields null.
		if(linhas.length < 1)
			return null;
		
		String[] camposlinha1 = StringUtils.splitPreserveAllTokens(linhas[0],";");
		// The fallback reads the third line, so content whose first line is short needs at least
		// three lines or linhas[2] throws. Example: first line "1000" with third line "X; 3.10 "
		// yields "3.10".
		if(camposlinha1.length < 2){
			// primeira linha sem versão: procura na terceira linha
			String[] camposlinha3 = StringUtils.splitPreserveAllTokens(linhas[2],";");
			if(camposlinha3.length < 2 || StringUtils.isBlank(camposlinha3[1]))
				return null;
			else{
				return StringUtils.trimToNull(camposlinha3[1]);
			}
		}else if  (StringUtils.isBlank(camposlinha1[1])){
			return null;
		}else{
			// pega a informação da versão que vem no pedido
			return camposlinha1[1];
		}
	}

	@Override
	public String getPadraoEntradaDefault() {
		return PADRAO_MSG_ND;
	}

	@Override
	public String identificarOriginador(EMensagemCrua msg) {
		return identificarOriginador(msg.getConteudo());
	}

	/**
	 * A static form that works on raw content. It returns null for blank content, for content
	 * without a 2200 group, and when the group's next value is not a valid CNPJ after trimming.
	 */
	public static String identificarOriginador(String conteudo) {
		
		if(StringUtils.isBlank(conteudo)){
			return null;
		}
		LeitorTextoDelimitado leitor = new LeitorTextoDelimitado(conteudo, ";");

		LeitorTextoDelimitado.Grupo grupo = leitor.getGrupo("2200");
		
		if (grupo == null) {
			return null;
		}

		// Only the first value read from the group is checked, and it is returned trimmed.
		String cnpj = grupo.next();
		
		if (cnpj != null && UCpfCnpj.isValidCNPJ(cnpj.trim()))
			return cnpj.trim();
		else
			return null;
		
	}

	@Override
	protected List<PreConversor> getPreConversores2_00() {
		// The 2.00 list holds, in this order, text to Oobj XML, Oobj XML to SEFAZ XML with
		// validation switched on before converting, then the SEFAZ normalizer. Each call builds
		// new instances.
		List<PreConversor> listPreConv = new  ArrayList<PreConversor>();
		listPreConv.add(new PreConversorEnvioNfeTxtNdToXmlOobjV2_00());
		PreConversorEnvioNfeXmlOobjToXmlSefazV2_00 preConvOobj = new PreConversorEnvioNfeXmlOobjToXmlSefazV2_00();
		preConvOobj.setFazerValidacaoAntes(true);
		listPreConv.add(preConvOobj);
		listPreConv.add(new PreConversorEnvioNfeXmlSefazNormalizerV2_00());
		return listPreConv;
	}

	@Override
	protected List<PreConversor> getPreConversores3_00() {
		// The same three stages for 3.00, with MODELO_ME.NFE passed to the XML stages.
		List<PreConversor> listPreConv = new  ArrayList<PreConversor>();
		listPreConv.add(new PreConversorEnvioNfeTxtNdToXmlOobjV3_00());
		listPreConv.add(new PreConversorEnvioNfeXmlOobjToXmlSefazV3_00(MODELO_ME.NFE));
		listPreConv.add(new PreConversorEnvioNfeXmlSefazNormalizerV3_00(MODELO_ME.NFE));
		return listPreConv;
	}

	@Override
	protected List<PreConversor> getPreConversores3_10() {
		// Same three stages for 3.10, plus the transformer added last.
		List<PreConversor> listPreConv = new  ArrayList<PreConversor>();
		listPreConv.add(new PreConversorEnvioNfeTxtNdToXmlOobjV3_10());
		listPreConv.add(new PreConversorEnvioNfeXmlOobjToXmlSefazV3_10(MODELO_ME.NFE));
		listPreConv.add(new PreConversorEnvioNfeXmlSefazNormalizerV3_10(MODELO_ME.NFE));
		listPreConv.add(new PreConversorEnvioNfeXmlSefazTransformerV2_00ToV3_10(MODELO_ME.NFE));//limpa tags de versão antiga
		return listPreConv;
	}

	@Override
	protected List<PreConversor> getPreConversores4_00() {
		// Same three stages for 4.00, with MODELO_ME.NFE passed to the XML stages.
		List<PreConversor> listPreConv = new  ArrayList<PreConversor>();
		listPreConv.add(new PreConversorEnvioNfeTxtNdToXmlOobjV4_00());
		listPreConv.add(new PreConversorEnvioNfeXmlOobjToXmlSefazV4_00(MODELO_ME.NFE));
		listPreConv.add(new PreConversorEnvioNfeXmlSefazNormalizerV4_00(MODELO_ME.NFE));
		return listPreConv;
	}

}
