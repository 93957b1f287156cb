/*
 * Configures reception of NF-e batches sent as TXT-SP files named lote-<number>.txt. The layout
 * version comes from the second line, the originator from the first usable C02 record and the
 * batch id from ConversorUtil, and converted XML is always validated. It supplies pre-converter
 * chains for versions 2.00, 3.10 and 4.00, each built anew on every call, while 3.00 gets an empty
 * chain. Every non-empty chain starts with text to Oobj XML, then Oobj XML to Sefaz XML, then a
 * version-specific normalizer.
 */
package br.com.zenmeren.me.recepcao.txt;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.AbstractConversorEnvioNFe;
import br.com.zenmeren.me.recepcao.ConversorUtil;
import br.com.zenmeren.me.recepcao.PreConversor;
import br.com.zenmeren.me.recepcao.exception.IDLoteInvalidoException;
import br.com.zenmeren.me.recepcao.oobj.PreConversorEnvioNfeXmlOobjToXmlSefazV2_00;
import br.com.zenmeren.me.recepcao.oobj.PreConversorEnvioNfeXmlOobjToXmlSefazV3_10;
import br.com.zenmeren.me.recepcao.oobj.PreConversorEnvioNfeXmlOobjToXmlSefazV4_00;
import br.com.zenmeren.me.recepcao.sefaz.PreConversorEnvioNfeXmlSefazNormalizerV2_00;
import br.com.zenmeren.me.recepcao.sefaz.PreConversorEnvioNfeXmlSefazNormalizerV3_10;
import br.com.zenmeren.me.recepcao.sefaz.PreConversorEnvioNfeXmlSefazNormalizerV4_00;
import br.com.zenmeren.me.recepcao.sefaz.PreConversorEnvioNfeXmlSefazTransformerV2_00ToV3_10;
import br.com.zenmeren.util.Texto;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;

public class ConversorEnvioNfeTxtSP extends AbstractConversorEnvioNFe {
	
	private static final String PIPE = "\\|";
	private static final String PATTERN_PIPE = "[\\r\\n]+";
	/**
	 * Matches lote- followed by 1 to 15 digits and .txt, optionally after directory segments
	 * ending in / or \. lotenfce-1.txt does not match because only digits may follow lote-.
	 */
	public static final String PADRAO_MSG_LOTE_TXTSP = "([a-zA-Z0-9 \\-_]*[\\\\\\/])*lote-[0-9]{1,15}\\.txt";
	private static ConversorEnvioNfeTxtSP instance = null;	
	public static final String TIPO_CONTEUDO_CUSTOMIZADO = "tpcustom-txt";
	
	protected ConversorEnvioNfeTxtSP(Element xconv) {
		super(xconv);
	}
	/**
	 * Double-checked lazy singleton. The lock is taken only while no instance has been seen, and
	 * the inner check keeps two threads from both constructing one. Only the first call's xconv is
	 * used.
	 */
	public static ConversorEnvioNfeTxtSP getInstance(Element xconv) {
		if (instance == null) {
			synchronized (ConversorEnvioNfeTxtSP.class) {
				if (instance == null) {
					instance = new ConversorEnvioNfeTxtSP(xconv);
				}
			}
		}
		return instance;
	}

	//------------------------------------------------------------------------
	// PASSOS DO PROCESSAMENTO
	//------------------------------------------------------------------------

	/**
	 * Para TXT-SP a versao informada esta no segundo campo do segundo registro (tipo B).
	 */
	@Override
	protected String getVersaoInformadaErp(EMensagemCrua emsg) {
		// For a content of A|... then a line break then B|4.00|..., the second line is B|4.00|...
		// and its second token, trimmed, gives 4.00. A single line or a blank second field gives
		// null.
		String[] linhas = emsg.getConteudo().split(PATTERN_PIPE);
		
		//Avaliando a segunda linha
		if (linhas != null && linhas.length > 1) {
			// Backslash and pipe both act as separators here, and empty fields are kept, so the
			// version stays at index 1 even when earlier fields are empty.
			String[] segundalinha = StringUtils.splitPreserveAllTokens(linhas[1], PIPE);
			if (segundalinha == null || segundalinha.length < 2 || StringUtils.isBlank(segundalinha[1])) {
				return null;
			} else {
				return segundalinha[1].trim();
			}
		} else {
			return null;
		}
	}
	
	@Override
	public String getPadraoEntradaDefault() {
		return PADRAO_MSG_LOTE_TXTSP;
	}

	@Override
	public String identificarOriginador(EMensagemCrua msg){
		String[] linhas = Texto.retornarLinhasNaoVaziasTrim(msg.getConteudo());
		for (String linha : linhas) {
			if (linha.startsWith("C02")) {
				// Spaces and tabs are removed before splitting, so C02| 12345678000195| returns
				// 12345678000195. A C02 line with a blank second field is skipped and the search
				// goes on.
				String[] campos = linha.replaceAll("[ \\t]+", "").split("\\|");
				if (campos != null && campos.length >= 2 && StringUtils.isNotBlank(campos[1])) {
					return campos[1];
				}
			}
		}
		return null;
	}

	@Override
	protected Long getIdLote(EMensagemCrua msg) throws IDLoteInvalidoException{
		return ConversorUtil.getInstance().getIdLote(msg);
	}


	@Override
	protected boolean isFazerValidacaoXmlConvertido(VERSAO_ME versao) {
		return true;
	}

	@Override
	protected String getTipoConteudoCustomizado() {
		return TIPO_CONTEUDO_CUSTOMIZADO;
	}
	
	//---------------------------------------------------------------------------
	// CONVERSORES
	//---------------------------------------------------------------------------
	
	@Override
	protected List<PreConversor> getPreConversores2_00() { 
		// The 2.00 chain has no transformer; the first two steps have FazerValidacaoAntes turned
		// off.
		PreConversorEnvioNfeTxtSpToXmlOobjV2_00 preConv = new PreConversorEnvioNfeTxtSpToXmlOobjV2_00();
		preConv.setFazerValidacaoAntes(false);
		PreConversorEnvioNfeXmlOobjToXmlSefazV2_00 preConvXml = new PreConversorEnvioNfeXmlOobjToXmlSefazV2_00();
		preConvXml.setFazerValidacaoAntes(false);
		List<PreConversor> listPreConv = new ArrayList<PreConversor>();
		listPreConv.add(preConv);
		listPreConv.add(preConvXml);
		listPreConv.add(new PreConversorEnvioNfeXmlSefazNormalizerV2_00());
		return listPreConv; 
	}

	// Sem pre-conversores para a versao 3.00
	@Override
	protected List<PreConversor> getPreConversores3_00() {
		// A fresh empty list, so version 3.00 messages pass through no pre-converter.
		return new ArrayList<PreConversor>();
	}
	
	@Override
	protected List<PreConversor> getPreConversores3_10() {
		PreConversorEnvioNfeTxtSpToXmlOobjV3_10 preConv = new PreConversorEnvioNfeTxtSpToXmlOobjV3_10(MODELO_ME.NFE);
		preConv.setFazerValidacaoAntes(false);
		PreConversorEnvioNfeXmlOobjToXmlSefazV3_10 preConvXml = new PreConversorEnvioNfeXmlOobjToXmlSefazV3_10(MODELO_ME.NFE);
		preConvXml.setFazerValidacaoAntes(false);
		ArrayList<PreConversor> listPreConv = new ArrayList<PreConversor>();
		listPreConv.add(preConv);
		listPreConv.add(preConvXml);
		listPreConv.add(new PreConversorEnvioNfeXmlSefazNormalizerV3_10(MODELO_ME.NFE));
		// After normalizing, the 3.10 chain also runs the 2.00-to-3.10 transformer as its last
		// step.
		listPreConv.add(new PreConversorEnvioNfeXmlSefazTransformerV2_00ToV3_10(MODELO_ME.NFE));
		return listPreConv;
	}
	
	@Override
	protected List<PreConversor> getPreConversores4_00() {
		// The 4.00 chain has the same three steps as 2.00, built with MODELO_ME.NFE, with
		// FazerValidacaoAntes off on the first two.
		PreConversorEnvioNfeTxtSpToXmlOobjV4_00 preConv = new PreConversorEnvioNfeTxtSpToXmlOobjV4_00(MODELO_ME.NFE);
		preConv.setFazerValidacaoAntes(false);
		PreConversorEnvioNfeXmlOobjToXmlSefazV4_00 preConvXml = new PreConversorEnvioNfeXmlOobjToXmlSefazV4_00(MODELO_ME.NFE);
		preConvXml.setFazerValidacaoAntes(false);
		List<PreConversor> listPreConv = new ArrayList<>();
		listPreConv.add( preConv );
		listPreConv.add( preConvXml );
		listPreConv.add( new PreConversorEnvioNfeXmlSefazNormalizerV4_00(MODELO_ME.NFE) );
		return listPreConv; 
	}

}
