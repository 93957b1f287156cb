/*
 * Converts NF-e send files in SEFAZ XML layout into batches for submission. It gives its abstract
 * base a file-name pattern, the batch ID, a custom content type, the sender's document and one
 * pre-converter list per layout version: 2.00, 3.00, 3.10 and 4.00. The batch ID and the
 * ERP-declared version are both read through the shared ConversorUtil helper. Validation of the
 * converted XML is requested for every version.
 */
package br.com.zenmeren.me.recepcao.sefaz;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.AbstractConversorEnvioNFe;
import br.com.zenmeren.me.recepcao.ConversorUtil;
import br.com.zenmeren.me.recepcao.PreConversor;
import br.com.zenmeren.me.recepcao.exception.IDLoteInvalidoException;
import br.com.zenmeren.nfe.util.DFeUtil;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

/**
 * Conversor de XML de lote SEFAZ para envio a receita
 */
public class ConversorEnvioNfeXmlSefaz extends AbstractConversorEnvioNFe {

	/**
	 * Optional leading folders made of letters, digits, spaces, hyphens or underscores, each
	 * ending in a slash or backslash, then an optional "lote", "nfe-", one to fifteen digits and
	 * ".xml". For example "entrada/lotenfe-123.xml" and "nfe-7.xml" match, while "NFE-7.xml" does
	 * not, since the letters are case-sensitive.
	 */
	public static final String PADRAO_MSG_LOTE_OU_NFE_SEFAZ = "([a-zA-Z0-9 \\-_]*[\\\\\\/])*(lote)?nfe-[0-9]{1,15}\\.xml";

	private static ConversorEnvioNfeXmlSefaz instance = null;

	public static final String TIPO_CONTEUDO_CUSTOMIZADO_SEFAZ = "tpcustom-nfe-sefaz";

	public ConversorEnvioNfeXmlSefaz(Element xconv) {
		super(xconv);
	}

	/** Retorna conversor (singleton). */
	public static ConversorEnvioNfeXmlSefaz getInstance(Element xconv) {
		// Double-checked creation: only the first call builds the instance, so the xconv passed on
		// later calls is ignored.
		if (instance == null) {
			synchronized (ConversorEnvioNfeXmlSefaz.class) {
				if (instance == null) {
					instance = new ConversorEnvioNfeXmlSefaz(xconv);
				}
			}
		}
		return instance;
	}

	@Override
	protected List<PreConversor> getPreConversores2_00() {
		// Each call builds a new list, so a caller that changes it affects no other caller.
		List<PreConversor> list = new ArrayList<PreConversor>();
		list.add(new PreConversorEnvioNfeXmlNfeInfToLoteV2_00());
		list.add(new PreConversorEnvioNfeXmlSefazNormalizerV2_00());
		return list;
	}

	@Override
	protected List<PreConversor> getPreConversores3_00() {
		List<PreConversor> list = new ArrayList<PreConversor>();
		list.add(new PreConversorEnvioNfeXmlNfeInfToLoteV3_00(MODELO_ME.NFE));
		list.add(new PreConversorEnvioNfeXmlSefazNormalizerV3_00(MODELO_ME.NFE));
		return list;
	}

	@Override
	protected List<PreConversor> getPreConversores3_10() {
		List<PreConversor> list = new ArrayList<PreConversor>();
		list.add(new PreConversorEnvioNfeXmlNfeInfToLoteV3_10(MODELO_ME.NFE));
		list.add(new PreConversorEnvioNfeXmlSefazNormalizerV3_10(MODELO_ME.NFE));
		// Only the 3.10 list adds a 2.00-to-3.10 transformer, placed after its normalizer.
		list.add(new PreConversorEnvioNfeXmlSefazTransformerV2_00ToV3_10(MODELO_ME.NFE));
		return list;
	}

	@Override
	protected List<PreConversor> getPreConversores4_00() {
		List<PreConversor> list = new ArrayList<PreConversor>();
		// Only the 4.00 list starts with a JSON-to-XML step.
		list.add(new PreConversorEnvioNfeIntegracaoHttpJsonToXmlSefazV4_00());
		list.add(new PreConversorEnvioNfeXmlNfeInfToLoteV4_00(MODELO_ME.NFE));
		list.add(new PreConversorEnvioNfeXmlSefazNormalizerV4_00(MODELO_ME.NFE));
		return list;
	}

	/** Retorna ID do lote */
	protected Long getIdLote(EMensagemCrua msg) throws IDLoteInvalidoException {
		return ConversorUtil.getInstance().getIdLote(msg);
	}

	@Override
	protected String getTipoConteudoCustomizado() {
		return TIPO_CONTEUDO_CUSTOMIZADO_SEFAZ;
	}

	protected boolean isFazerValidacaoXmlConvertido(VERSAO_ME versao) {
		return true;
	}

	public String getPadraoEntradaDefault() {
		return PADRAO_MSG_LOTE_OU_NFE_SEFAZ;
	}

	public String identificarOriginador(EMensagemCrua msg) {
		// The sender is the emitter's CNPJ or CPF, taken from the raw XML content.
		return DFeUtil.extrairCnpjOuCpfEmitDoXml(msg.getConteudo());
	}

	@Override
	protected String getVersaoInformadaErp(EMensagemCrua emsg) {
		return ConversorUtil.getInstance().extrairVersaoInformadaErpFromXml(emsg.getConteudo());
	}

}
