/*
 * Converter for NFC-e sent in the Bematech pipe-delimited text layout, always targeting version
 * 3.10. It is a process-wide singleton, and recognition plus the default input pattern are
 * delegated to ReconhecedorBematech. Only version 3.10 has a pre-conversion chain. That chain runs
 * Bematech text to simplified text, then to Oobj XML, then to SEFAZ XML, and finally normalizes
 * it. Every other version gets an empty list. The originator is read from the HEADER group of the
 * raw text, and the converted XML is always validated.
 */
package br.com.zenmeren.me.recepcao.bematech;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.AbstractConversorEnvioNFe;
import br.com.zenmeren.me.recepcao.ConversorUtil;
import br.com.zenmeren.me.recepcao.PreConversor;
import br.com.zenmeren.me.recepcao.exception.IDLoteInvalidoException;
import br.com.zenmeren.me.recepcao.oobj.PreConversorEnvioNfeXmlOobjToXmlSefazV3_10;
import br.com.zenmeren.me.recepcao.sefaz.PreConversorEnvioNfeXmlSefazNormalizerV3_10;
import br.com.zenmeren.me.recepcao.txtsimplificado.PreConversorEnvioNFCeTxtSimplToXmlOobjV3_10;
import br.com.zenmeren.util.LeitorTextoDelimitado;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;

public class ConversorEnvioNFCeBematech extends AbstractConversorEnvioNFe {

	private static ConversorEnvioNFCeBematech instance = null;
	public static final String TIPO_CONTEUDO_CUSTOMIZADO = "tpcustom-bema";
	
	protected ConversorEnvioNFCeBematech(Element xconv) {
		super(xconv);
	}
	
	/**
	 * Only the first caller's xconv is used. Later calls return the existing instance whatever
	 * Element they pass.
	 */
	public static ConversorEnvioNFCeBematech getInstance(Element xconv) {
		if (instance == null) {
			synchronized (ConversorEnvioNFCeBematech.class) {
				if (instance == null) {
					instance = new ConversorEnvioNFCeBematech(xconv);
				}
			}
		}
		
		return instance;
	}
	
	@Override
	public VERSAO_ME determinarVersaoDestino(EMensagemCrua emsg) {
		// Fixed regardless of message content, matching the only version that has pre-converters
		// below.
		return VERSAO_ME.NFCE_3_10;
	}

	@Override
	protected String getVersaoInformadaErp(EMensagemCrua emsg) {
		// No sender-declared version is reported for this layout.
		return null;
	}

	@Override
	public String getPadraoEntradaDefault() {
		return ReconhecedorBematech.getInstance().getPatternEntrada();
	}

	@Override
	public String identificarOriginador(EMensagemCrua msg) {
		/* em formato de texto delimitado é o segundo campo do grupo
		 * Header, começando do 0 (zero): HEADER|estab|op|pdv|serie|numeroNota
		 */
		LeitorTextoDelimitado leitor = new LeitorTextoDelimitado(msg.getConteudo(), "\\|");
		LeitorTextoDelimitado.Grupo header = leitor.getGrupo("HEADER");
		// A missing HEADER group or a blank first field yields null. Otherwise the field is
		// returned trimmed, so " 001 " becomes "001".
		if (header != null && !StringUtils.isBlank(header.getCampo(0))) {
			return header.getCampo(0).trim();
		}
		return null;
	}
	
	@Override
	protected Long getIdLote(EMensagemCrua msg) throws IDLoteInvalidoException {
		// The batch id comes from the shared ConversorUtil rule, not from the Bematech text.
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
		return ReconhecedorBematech.getInstance().reconhece(env);
	}

	@Override
	protected List<PreConversor> getPreConversores2_00() {
		// Empty lists mean no pre-conversion steps for versions other than 3.10.
		return Collections.emptyList();
	}
	
	@Override
	protected List<PreConversor> getPreConversores3_00() {
		return Collections.emptyList();
	}
	
	@Override
	protected List<PreConversor> getPreConversores3_10() {
		//Obtem uma chamada ao Pré Conversor, e nele executará:
		//1 - Pré Conversão TEXTO tipo Bematech para TEXTO Tipo Oobj;
		PreConversorEnvioNFCeTxtBemaToTxtSimplV3_10 bema = new PreConversorEnvioNFCeTxtBemaToTxtSimplV3_10();
		// Validation before the step is turned off for the first three steps; the normalizer keeps
		// its default.
		bema.setFazerValidacaoAntes(false);

		//2 - Pré Conversão TEXTO tipo Oobj para XML Oobj
		PreConversorEnvioNFCeTxtSimplToXmlOobjV3_10 simpl = new PreConversorEnvioNFCeTxtSimplToXmlOobjV3_10();
		simpl.setFazerValidacaoAntes(false);
		
		//3 - Pré Conversão XML tipo Oobj para XML TIPO SEFAZ
		
		PreConversorEnvioNfeXmlOobjToXmlSefazV3_10 oobj = new PreConversorEnvioNfeXmlOobjToXmlSefazV3_10(MODELO_ME.NFCE);
		oobj.setFazerValidacaoAntes(false);
		
		// The list order is the conversion chain. Moving a step would hand it input in a format it
		// does not expect.
		List<PreConversor> listPreConv = new ArrayList<PreConversor>();
		listPreConv.add(bema);
		listPreConv.add(simpl);
		listPreConv.add(oobj);
		listPreConv.add(new PreConversorEnvioNfeXmlSefazNormalizerV3_10(MODELO_ME.NFCE));
		return listPreConv;
	}
	
	@Override
	protected List<PreConversor> getPreConversores4_00() {
		return Collections.emptyList();
	}
}
