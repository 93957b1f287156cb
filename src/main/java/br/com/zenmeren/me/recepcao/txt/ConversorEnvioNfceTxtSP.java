/*
 * Configures reception of NFC-e batches sent as TXT-SP files named lotenfce-<number>.txt. It reads
 * the layout version from the second line, takes the originator from the first usable C02 record
 * and delegates the batch id to ConversorUtil. It always validates the converted XML. For versions
 * 3.10 and 4.00 it supplies ordered pre-converter chains, built anew on each call, that take the
 * text to Oobj XML, then to Sefaz XML, then through a normalizer.
 */
package br.com.zenmeren.me.recepcao.txt;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.AbstractConversorEnvioNFCe;
import br.com.zenmeren.me.recepcao.ConversorUtil;
import br.com.zenmeren.me.recepcao.PreConversor;
import br.com.zenmeren.me.recepcao.exception.IDLoteInvalidoException;
import br.com.zenmeren.me.recepcao.oobj.PreConversorEnvioNfeXmlOobjToXmlSefazV3_10;
import br.com.zenmeren.me.recepcao.oobj.PreConversorEnvioNfeXmlOobjToXmlSefazV4_00;
import br.com.zenmeren.me.recepcao.sefaz.PreConversorEnvioNfeXmlSefazNormalizerV3_10;
import br.com.zenmeren.me.recepcao.sefaz.PreConversorEnvioNfeXmlSefazNormalizerV4_00;
import br.com.zenmeren.me.recepcao.sefaz.PreConversorEnvioNfeXmlSefazTransformerV2_00ToV3_10;
import br.com.zenmeren.util.Texto;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;

public class ConversorEnvioNfceTxtSP extends AbstractConversorEnvioNFCe {

	private static ConversorEnvioNfceTxtSP instance;
	private static final String PIPE = "\\|";
	/**
	 * Regex of one or more CR or LF characters, used to split content into lines. A CRLF pair or
	 * several blank lines count as one break.
	 */
	private static final String PATTERN_PIPE = "[\\r\\n]+";
	private static final String PADRAO_MSG_LOTE_TXTSP = "([a-zA-Z0-9 \\-_]*[\\\\\\/])*lotenfce-[0-9]{1,15}\\.txt";
	public static final String TIPO_CONTEUDO_CUSTOMIZADO = "tpcustom-txt";

	ConversorEnvioNfceTxtSP(Element xconv) {
		super(xconv);
	}

	/**
	 * Synchronized lazy singleton; the xconv of the first call is the one kept.
	 */
	public synchronized static ConversorEnvioNfceTxtSP getInstance(Element xconv) {
		if (instance == null) {
			instance = new ConversorEnvioNfceTxtSP(xconv);
		}
		return instance;
	}

	// ------------------------------------------------------------------------
	// PASSOS DO PROCESSAMENTO
	// ------------------------------------------------------------------------

	/**
	 * Para TXT-SP a versao informada esta no segundo campo do segundo registro (tipo B).
	 */
	@Override
	protected String getVersaoInformadaErp(EMensagemCrua emsg) {
		String[] linhas = emsg.getConteudo().split(PATTERN_PIPE);

		// Avaliando a segunda linha
		if (linhas.length <= 1) {
			return null;
		}
		// splitPreserveAllTokens treats PIPE as a set of separator characters, backslash and pipe,
		// and keeps empty fields. So B|4.00| yields B, 4.00 and an empty token, and 4.00 is
		// returned.
		String[] segundalinha = StringUtils.splitPreserveAllTokens(linhas[1], PIPE);
		if (segundalinha.length < 2 || StringUtils.isBlank(segundalinha[1])) {
			return null;
		} else {
			return segundalinha[1].trim();
		}

	}

	@Override
	public String getPadraoEntradaDefault() {
		return PADRAO_MSG_LOTE_TXTSP;
	}

	@Override
	public String identificarOriginador(EMensagemCrua msg) {
		// Lines come back trimmed and non-empty, and spaces and tabs are removed before splitting.
		// So C02| 12345678000195 | returns 12345678000195. A C02 line with a blank second field is
		// skipped in favour of a later one.
		String[] linhas = Texto.retornarLinhasNaoVaziasTrim(msg.getConteudo());
		for (String linha : linhas) {
			if (linha.startsWith("C02")) {
				String[] campos = linha.replaceAll("[ \\t]+", "").split("\\|");
				if (campos != null && campos.length >= 2 && StringUtils.isNotBlank(campos[1])) {
					return campos[1];
				}
			}
		}
		return null;
	}

	@Override
	protected Long getIdLote(EMensagemCrua msg) throws IDLoteInvalidoException {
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

	// ------------------------------------------------------------------------
	// CONVERSORES
	// ------------------------------------------------------------------------

	@Override
	protected List<PreConversor> getPreConversores3_10() {
		// Chain order for 3.10 is text to Oobj XML, Oobj XML to Sefaz XML, normalizer, then the
		// 2.00-to-3.10 transformer. The first two steps have FazerValidacaoAntes turned off.
		PreConversorEnvioNfeTxtSpToXmlOobjV3_10 preConv = new PreConversorEnvioNfeTxtSpToXmlOobjV3_10(MODELO_ME.NFCE);
		preConv.setFazerValidacaoAntes(false);
		PreConversorEnvioNfeXmlOobjToXmlSefazV3_10 preConvXml = new PreConversorEnvioNfeXmlOobjToXmlSefazV3_10(MODELO_ME.NFCE);
		preConvXml.setFazerValidacaoAntes(false);
		List<PreConversor> listPreConv = new ArrayList<PreConversor>();
		listPreConv.add(preConv);
		listPreConv.add(preConvXml);
		listPreConv.add(new PreConversorEnvioNfeXmlSefazNormalizerV3_10(MODELO_ME.NFCE));
		listPreConv.add(new PreConversorEnvioNfeXmlSefazTransformerV2_00ToV3_10(MODELO_ME.NFCE));
		return listPreConv;
	}

	@Override
	protected List<PreConversor> getPreConversores4_00() {
		List<PreConversor> listPreConv = new ArrayList<>();
		// Same three-step order for 4.00, passing MODELO_ME.NFCE and false to the first two
		// constructors.
		listPreConv.add(new PreConversorEnvioNfeTxtSpToXmlOobjV4_00(MODELO_ME.NFCE, false));
		listPreConv.add(new PreConversorEnvioNfeXmlOobjToXmlSefazV4_00(MODELO_ME.NFCE, false));
		listPreConv.add(new PreConversorEnvioNfeXmlSefazNormalizerV4_00(MODELO_ME.NFCE));
		return listPreConv;
	}

}
