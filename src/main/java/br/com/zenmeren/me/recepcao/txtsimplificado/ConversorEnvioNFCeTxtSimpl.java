/*
 * Converts NFCe messages in the simplified pipe-delimited TXT layout. Recognition and the default
 * input pattern go to the ReconhecedorNFCeTXTSimplificado singleton, and the lot id comes from
 * ConversorUtil. The emitter CNPJ is read from the IDE group of the text. Versions 3.10 and 4.00
 * each get a chain of three pre-converters: TXT to Oobj XML, Oobj XML to Sefaz XML, then a Sefaz
 * normalizer, all for the NFCE model. Validation of the converted XML is always requested.
 */
package br.com.zenmeren.me.recepcao.txtsimplificado;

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
import br.com.zenmeren.util.LeitorTextoDelimitado;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;

public class ConversorEnvioNFCeTxtSimpl extends AbstractConversorEnvioNFCe {
	
	private static ConversorEnvioNFCeTxtSimpl instance = null;
	public static final String TIPO_CONTEUDO_CUSTOMIZADO = "tpcustom-txtsimpl";
	
	protected ConversorEnvioNFCeTxtSimpl(Element xconv) {
		super(xconv);
	}
	
	/**
	 * Only the first call builds the instance, so its xconv is the one kept; later calls get that
	 * same object whatever element they pass.
	 */
	public static ConversorEnvioNFCeTxtSimpl getInstance(Element xconv) {
		if (instance == null) {
			synchronized (ConversorEnvioNFCeTxtSimpl.class) {
				if (instance == null) {
					instance = new ConversorEnvioNFCeTxtSimpl(xconv);
				}
			}
		}
		return instance;
	}

	@Override
	protected String getVersaoInformadaErp(EMensagemCrua emsg) {
		// No version is taken from the ERP message for this layout.
		return null;
	}

	@Override
	public String getPadraoEntradaDefault() {
		return ReconhecedorNFCeTXTSimplificado.getInstance().getPatternEntrada();
	}
	
	@Override
	public boolean reconhece(EMensagemCrua msg) {
		return ReconhecedorNFCeTXTSimplificado.getInstance().reconhece(msg);
	}

	@Override
	public String identificarOriginador(EMensagemCrua msg) {
		// The lookup yields null when the IDE group is absent or its CNPJ field is blank;
		// otherwise it returns the field trimmed, e.g. " 12345678000199 " becomes
		// "12345678000199".
		LeitorTextoDelimitado leitor = new LeitorTextoDelimitado(msg.getConteudo(), "\\|");
		LeitorTextoDelimitado.Grupo ide = leitor.getGrupo(ConstantesPosicionaisTxtSimplificado.IDENTIFICADOR_GRUPO_IDE);
		if (ide != null && StringUtils.isNotBlank(ide.getCampo(ConstantesPosicionaisTxtSimplificado.GRUPO_IDE_CNPJ_EMITENTE))) {
			return ide.getCampo(ConstantesPosicionaisTxtSimplificado.GRUPO_IDE_CNPJ_EMITENTE).trim();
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
	
	public static boolean s_reconhece(EMensagemCrua env) {
		ReconhecedorNFCeTXTSimplificado rcc = ReconhecedorNFCeTXTSimplificado.getInstance();
		return rcc.reconhece(env);
	}

	@Override
	protected List<PreConversor> getPreConversores3_10() {
		// The 3.10 TXT step uses its no-argument constructor, while the Oobj-to-Sefaz step gets
		// model NFCE with false.
		List<PreConversor> listPreConv = new ArrayList<PreConversor>();
		listPreConv.add(new PreConversorEnvioNFCeTxtSimplToXmlOobjV3_10());
		listPreConv.add(new PreConversorEnvioNfeXmlOobjToXmlSefazV3_10(MODELO_ME.NFCE, false));
		listPreConv.add(new PreConversorEnvioNfeXmlSefazNormalizerV3_10(MODELO_ME.NFCE));
		return listPreConv;
	}

	@Override
	protected List<PreConversor> getPreConversores4_00() {
		List<PreConversor> listPreConv = new ArrayList<PreConversor>();
		// Unlike the 3.10 chain, the TXT step here receives an explicit false.
		listPreConv.add(new PreConversorEnvioNFCeTxtSimplToXmlOobjV4_00(false));
		listPreConv.add(new PreConversorEnvioNfeXmlOobjToXmlSefazV4_00(MODELO_ME.NFCE, false));
		listPreConv.add(new PreConversorEnvioNfeXmlSefazNormalizerV4_00(MODELO_ME.NFCE));
		return listPreConv;
	}

}
