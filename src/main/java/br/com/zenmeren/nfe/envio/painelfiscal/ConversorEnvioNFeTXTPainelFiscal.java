/*
 * Handles Painel Fiscal NF-e lot submission files in TXT form. It recognizes their file names by
 * pattern, reads the emitter CNPJ from the text, parses the lot id and supplies the pre-converter
 * chain for each layout version. Only version 2.00 gets a chain, which turns the TXT into Oobj
 * XML, then into Sefaz XML, and finally normalizes it. The other versions get an empty list and a
 * logged warning. getInstance lazily creates one shared instance under a class lock and hands it
 * to every later caller.
 */
package br.com.zenmeren.nfe.envio.painelfiscal;

import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.AbstractConversorEnvioNFe;
import br.com.zenmeren.me.recepcao.PreConversor;
import br.com.zenmeren.me.recepcao.oobj.PreConversorEnvioNfeXmlOobjToXmlSefazV2_00;
import br.com.zenmeren.me.recepcao.sefaz.PreConversorEnvioNfeXmlSefazNormalizerV2_00;
import br.com.zenmeren.me.util.UtilitariosIntegracaoPainelFiscal;
import br.com.zenmeren.util.LeitorTextoDelimitado;
import br.com.zenmeren.util.UCpfCnpj;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Element;

public class ConversorEnvioNFeTXTPainelFiscal extends AbstractConversorEnvioNFe {

	private static final Logger LOG = Logger.getLogger(ConversorEnvioNFeTXTPainelFiscal.class);
	
	/**
	 * Padrão em regex default para arquivos txt do Painel Fiscal para Lote
	 */
	public static final String PADRAO_MSG_LOTE_TXT_PAINEL_FISCAL = "([a-zA-Z0-9 \\-_]*[\\\\\\/])*nfe_envi_\\w{2,3}_[0-9]{3}_[0-9]{9}\\.(txt|tmp)";
	
	private static ConversorEnvioNFeTXTPainelFiscal instance = null;
	
	public static final String TIPO_CONTEUDO_CUSTOMIZADO = "tpcustom-txtpainel";
	
	public ConversorEnvioNFeTXTPainelFiscal(Element xconv){
		super(xconv);
	}
	
	/**
	 * Only the first call's Element reaches the constructor; later calls return the cached
	 * instance and ignore their argument.
	 */
	public static ConversorEnvioNFeTXTPainelFiscal getInstance(Element xconv){
		synchronized (ConversorEnvioNFeTXTPainelFiscal.class) {
			if (instance == null){
				instance = new ConversorEnvioNFeTXTPainelFiscal(xconv);
			}
		}
		return instance;
	}

	/**
	 * Obtem o padrão de arquivo de entrada para este conversor: <br />
	 * nfe_envi_PP_MMM_nnnnnnnnn.(txt|tmp).
	 */
	public String getPadraoEntradaDefault() {
		// Before the file name the pattern accepts an optional chain of directories made of
		// letters, digits, spaces, hyphens or underscores, each ending in / or \, for example
		// entrada/nfe_envi_SP_001_000000123.txt.
		return PADRAO_MSG_LOTE_TXT_PAINEL_FISCAL;
	}
	
	@Override
	public String identificarOriginador(EMensagemCrua msg) {
		// Splits the raw content on | and takes the next field of group 002 as the emitter CNPJ.
		// It returns null when that group is absent, or when the field is blank or fails the CNPJ
		// check.
		LeitorTextoDelimitado leitor = new LeitorTextoDelimitado(msg.getConteudo(), "|");
		LeitorTextoDelimitado.Grupo grupo = leitor.getGrupo("002");
		
		if(grupo == null) {
			return null;
		}
		
		String cnpjEmitente = grupo.next().trim();
		
		if(StringUtils.isNotBlank(cnpjEmitente) && UCpfCnpj.isValidCNPJ(cnpjEmitente)) {
			return cnpjEmitente;
		}
		
		return null;
	}

	@Override
	protected List<PreConversor> getPreConversores2_00() {
		// Order matters because each step consumes the format the previous one produced: TXT
		// becomes Oobj XML, which becomes Sefaz XML.
		List<PreConversor> listPreConv = new ArrayList<PreConversor>();
		listPreConv.add(new PreConversorEnvioNFeTXTPainelFiscalToXMLOobjV2_00());
		listPreConv.add(new PreConversorEnvioNfeXmlOobjToXmlSefazV2_00());
		//A normalização do XML da Sefaz é aplicada ao final da sequencia de pre conversores
		listPreConv.add(new PreConversorEnvioNfeXmlSefazNormalizerV2_00());
		
		return listPreConv;
	}
	
	@Override
	protected List<PreConversor> getPreConversores3_00() {
		// V. 3.00 Não é implementada para TXT
		LOG.warn("Versão 3.00 não implementada para Conversor TXT Painel Fiscal");
		
		// Collections.emptyList is immutable, so callers cannot add pre-converters to the returned
		// list.
		return Collections.emptyList();
	}
	
	@Override
	protected List<PreConversor> getPreConversores3_10() {
		// V. 3.10 Não é implementada para TXT
		LOG.warn("Versão 3.10 não implementada para Conversor TXT Painel Fiscal");
		
		return Collections.emptyList();
	}
	
	@Override
	protected List<PreConversor> getPreConversores4_00() {
		// V 4.00 Não é implementada para TXT
		LOG.warn("Versão 4.00 não implementada para Conversor TXT Painel Fiscal");
		
		return Collections.emptyList();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Long getIdLote(EMensagemCrua msg) {
		// The id text from UtilitariosIntegracaoPainelFiscal goes through Long.parseLong, so a
		// missing or non-numeric id throws NumberFormatException.
		return Long.parseLong(UtilitariosIntegracaoPainelFiscal.getInstance().getIDLote(msg.getConteudo()));
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean isFazerValidacaoXmlConvertido(VERSAO_ME versao) {
		// Converted XML is validated whatever the version.
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected String getTipoConteudoCustomizado() {
		return TIPO_CONTEUDO_CUSTOMIZADO;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected String getVersaoInformadaErp(EMensagemCrua emsg) {
		//TXT Painel Fiscal não traz indicação de versão default 
		return null;
	}
}
