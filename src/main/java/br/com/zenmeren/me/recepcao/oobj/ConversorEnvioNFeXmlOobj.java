/*
 * Adapts Oobj XML NF-e submission batches to AbstractConversorEnvioNFe by supplying its hooks.
 * These hooks cover the batch id, the custom content type, validation of converted XML, the
 * ERP-declared version, the originator and the pre-converter chain for each layout version (2.00,
 * 3.00, 3.10, 4.00). Each chain converts Oobj XML to the SEFAZ layout and then normalizes it. Some
 * chains add a JSON-to-Oobj step first or a layout transformer last.
 */
package br.com.zenmeren.me.recepcao.oobj;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.AbstractConversorEnvioNFe;
import br.com.zenmeren.me.recepcao.ConversorUtil;
import br.com.zenmeren.me.recepcao.PreConversor;
import br.com.zenmeren.me.recepcao.exception.IDLoteInvalidoException;
import br.com.zenmeren.me.recepcao.json.PreConversorEnvioNfeIntegracaoHttpJsonToXmlOobjV4_00;
import br.com.zenmeren.me.recepcao.sefaz.PreConversorEnvioNfeXmlSefazNormalizerV2_00;
import br.com.zenmeren.me.recepcao.sefaz.PreConversorEnvioNfeXmlSefazNormalizerV3_00;
import br.com.zenmeren.me.recepcao.sefaz.PreConversorEnvioNfeXmlSefazNormalizerV3_10;
import br.com.zenmeren.me.recepcao.sefaz.PreConversorEnvioNfeXmlSefazNormalizerV4_00;
import br.com.zenmeren.me.recepcao.sefaz.PreConversorEnvioNfeXmlSefazTransformerV2_00ToV3_10;
import br.com.zenmeren.nfe.util.DFeUtil;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

public class ConversorEnvioNFeXmlOobj extends AbstractConversorEnvioNFe {

	/**
	 * Content type this converter reports for its custom input.
	 */
	private static final String TIPO_CONTEUDO_CUSTOMIZADO = "tpcustom-oobj";

	/**
	 * Padrão de entrada customizado para as mensagens Oobj de lote.
	 */
	public static final String PADRAO_MSG_LOTE_OOBJ = "([a-zA-Z0-9 \\-_]*[\\\\\\/])*lote-[0-9]{1,15}\\.xml";

	/**
	 * Created lazily by getInstance; the NFC-e subclasses keep their own separate instances.
	 */
	private static ConversorEnvioNFeXmlOobj instance = null;

	public ConversorEnvioNFeXmlOobj(Element xconv) {
		super(xconv);
	}

	public static ConversorEnvioNFeXmlOobj getInstance(Element xconv) {
		if (instance == null) {
			synchronized (ConversorEnvioNFeXmlOobj.class) {
				if (instance == null) {
					instance = new ConversorEnvioNFeXmlOobj(xconv);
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
		return TIPO_CONTEUDO_CUSTOMIZADO;
	}

	@Override
	protected boolean isFazerValidacaoXmlConvertido(VERSAO_ME versao) {
		// Converted XML is validated for every target version.
		return true;
	}
	
	@Override
	protected String getVersaoInformadaErp(EMensagemCrua emsg) {
		// The version comes from the raw XML content, not from the file name.
		return ConversorUtil.getInstance().extrairVersaoInformadaErpFromXml(emsg.getConteudo());
	}

	/**
	 * @see br.com.zenmeren.me.recepcao.Conversor#getPadraoEntradaDefault()
	 */
	public String getPadraoEntradaDefault() {
		// "lote-42.xml" matches, but "lotenfce-42.xml" does not, because the digits must follow
		// "lote-" directly.
		return PADRAO_MSG_LOTE_OOBJ;
	}
	
	@Override
	public String identificarOriginador(EMensagemCrua msg) {
		// The originator is the emitter's CNPJ or CPF read from the batch XML.
		return DFeUtil.extrairCnpjOuCpfEmitDoXml(msg.getConteudo());
	}
	
	@Override
	protected List<PreConversor> getPreConversores2_00() {
		List<PreConversor> list = new ArrayList<PreConversor>();
		PreConversorEnvioNfeXmlOobjToXmlSefazV2_00 pre = new PreConversorEnvioNfeXmlOobjToXmlSefazV2_00();
		// Only the 2.00 chain asks its Oobj-to-SEFAZ step to validate before converting.
		pre.setFazerValidacaoAntes(true);
		list.add(pre);
		list.add(new PreConversorEnvioNfeXmlSefazNormalizerV2_00());
		return list;
	}
	
	@Override
	protected List<PreConversor> getPreConversores3_00() {
		List<PreConversor> list = new ArrayList<PreConversor>();
		list.add(new PreConversorEnvioNfeXmlOobjToXmlSefazV3_00(MODELO_ME.NFE));
		list.add(new PreConversorEnvioNfeXmlSefazNormalizerV3_00(MODELO_ME.NFE));
		return list;
	}
	
	@Override
	protected List<PreConversor> getPreConversores3_10() {
		List<PreConversor> list = new ArrayList<PreConversor>();
		list.add(new PreConversorEnvioNfeXmlOobjToXmlSefazV3_10(MODELO_ME.NFE));
		list.add(new PreConversorEnvioNfeXmlSefazNormalizerV3_10(MODELO_ME.NFE));
		// The 3.10 chain ends with a transformer from the 2.00 to the 3.10 layout, placed after
		// normalization.
		list.add(new PreConversorEnvioNfeXmlSefazTransformerV2_00ToV3_10(MODELO_ME.NFE));
		return list;
	}
	@Override
	protected List<PreConversor> getPreConversores4_00() {
		List<PreConversor> list = new ArrayList<PreConversor>();
		// A JSON-to-Oobj step leads the 4.00 chain, so its later steps receive Oobj XML.
		list.add(new PreConversorEnvioNfeIntegracaoHttpJsonToXmlOobjV4_00());
		list.add(new PreConversorEnvioNfeXmlOobjToXmlSefazV4_00(MODELO_ME.NFE));
		list.add(new PreConversorEnvioNfeXmlSefazNormalizerV4_00(MODELO_ME.NFE));
		return list;
	}

}
