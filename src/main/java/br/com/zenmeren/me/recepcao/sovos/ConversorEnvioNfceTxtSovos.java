package br.com.zenmeren.me.recepcao.sovos;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.AbstractConversorEnvioNFCe;
import br.com.zenmeren.me.recepcao.ConversorUtil;
import br.com.zenmeren.me.recepcao.PreConversor;
import br.com.zenmeren.me.recepcao.exception.IDLoteInvalidoException;
import br.com.zenmeren.me.recepcao.oobj.PreConversorEnvioNfeXmlOobjToXmlSefazV4_00;
import br.com.zenmeren.me.recepcao.sefaz.PreConversorEnvioNfeXmlSefazNormalizerV4_00;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.dom4j.Element;

public class ConversorEnvioNfceTxtSovos extends AbstractConversorEnvioNFCe {

	/** Reconhecedor TXT Envio NFCe Sovos. */
	private static final ReconhecedorTxtSovos RECONHECEDOR_ENVIO_NFCE_TXT_SOVOS = ReconhecedorTxtSovos.reconhecedorEnvioNfceTxtSovos();

	/**
	 * This content type is returned by getTipoConteudoCustomizado and marks messages that came in
	 * as Sovos TXT.
	 */
	private static final String TIPO_CONTEUDO_CUSTOMIZADO = "tpcustom-txt-sovos";

	/** Instancia unica. */
	private static ConversorEnvioNfceTxtSovos instance;

	/**
	 * Construtor.
	 * 
	 * @param xconv
	 *            elemento xml de configuracao interna da Canonic.
	 */
	protected ConversorEnvioNfceTxtSovos(final Element xconv) {
		super(xconv);
	}

	/**
	 * Obtem instancia.
	 * 
	 * @return singleton.
	 */
	public static ConversorEnvioNfceTxtSovos getInstance() {
		// The first call decides the configuration; the null here is kept for good if it runs
		// first.
		return getInstance(null);
	}

	/**
	 * Obtem instancia.
	 * 
	 * @param xconv
	 *            elemento xml de configuracao interna da Canonic.
	 * @return singleton.
	 */
	public static synchronized ConversorEnvioNfceTxtSovos getInstance(Element xconv) {
		// Synchronized lazy creation builds a single instance; any xconv passed after the first
		// call is ignored.
		if (instance == null) {
			instance = new ConversorEnvioNfceTxtSovos(xconv);
		}
		return instance;
	}

	@Override
	public String getPadraoEntradaDefault() {
		// This file-name pattern is the same as the CFe converter's, so which converter applies
		// depends on reconhece, not on the name.
		return "nfce-sovos-[0-9]{1,15}-[0-9]{1,15}\\.txt";
	}

	@Override
	public boolean reconhece(EMensagemCrua msg) {
		return RECONHECEDOR_ENVIO_NFCE_TXT_SOVOS.reconhece(msg);
	}

	@Override
	protected String getVersaoInformadaErp(EMensagemCrua emsg) {
		return SovosUtil.getVersaoInformadaErp(emsg);
	}

	@Override
	public String identificarOriginador(EMensagemCrua msg) {
		return SovosUtil.identificarOriginador(msg);
	}

	@Override
	protected Long getIdLote(EMensagemCrua msg) throws IDLoteInvalidoException {
		return ConversorUtil.getInstance().getIdLote(msg);
	}

	@Override
	protected boolean isFazerValidacaoXmlConvertido(final VERSAO_ME versao) {
		// Converted XML is always validated, whatever the version.
		return true;
	}

	@Override
	protected String getTipoConteudoCustomizado() {
		return TIPO_CONTEUDO_CUSTOMIZADO;
	}

	@Override
	protected List<PreConversor> getPreConversores3_10() {
		// Não existe layout anterior a 4.00
		return Collections.emptyList();
	}

	/**
	 * Layout NFCe Sovos -> XML NFCe Oobj Id.
	 * Layout XML NFCe Oobj Id -> XML Sefaz.
	 * Pre-conversor normalizador XML Oobj Id para enviar para Sefaz.
	 */
	@Override
	protected List<PreConversor> getPreConversores4_00() {
		// Each step consumes the output of the one before it: Sovos TXT, then Oobj XML, then Sefaz
		// XML, then normalized Sefaz XML.
		List<PreConversor> listPreConv = new ArrayList<PreConversor>();
		listPreConv.add(new PreConversorEnvioNfceTxtSovosToXmlOobjV400());  // Layout TXT Sovos -> XML Oobj
		listPreConv.add(new PreConversorEnvioNfeXmlOobjToXmlSefazV4_00(MODELO_ME.NFCE, false));  // Layout XML Oobj -> XML Sefaz
		listPreConv.add(new PreConversorEnvioNfeXmlSefazNormalizerV4_00(MODELO_ME.NFCE)); // XML Sefaz Normalizado
		return listPreConv;
	}

}
