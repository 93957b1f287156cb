/*
 * Turns a Painel Fiscal number-range disablement TXT line into an Oobj InutNFe XML. The class
 * declares itself compatible with every layout version: isCompativel always answers true and
 * getVersaoME gives null. validarMensagemCrua checks the pipe-separated fields against the layout.
 * preConverterParaString then reads them by fixed position and looks up the emitter's branch to
 * fill in the state code.
 */
package br.com.zenmeren.nfe.envio.painelfiscal;

import br.com.zenmeren.afp.FactoryUtil;
import br.com.zenmeren.conversor.txt.FalhaArquivoException;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.me.FORMATO_INTEGRACAO;
import br.com.zenmeren.me.entidade.EConteudoCustomizado;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.AbstractPreConversorInutilizacaoBase;
import br.com.zenmeren.me.recepcao.ConversorUtil;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.nfe.InutNFeDocument;
import br.com.zenmeren.nfe.TCodUfIBGE;
import br.com.zenmeren.nfe.TInutNFe;
import br.com.zenmeren.nfe.entidade.EFilial;
import br.com.zenmeren.nfe.negocio.NEmpresa;
import br.com.zenmeren.nfe.util.XmlBeanUtil;
import br.com.zenmeren.util.UCpfCnpj;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * <p>
 * Conversor TXT para XML InutNFe versão Oobj
 * </p>
 * <p>
 * Layout do TXT:<br />
 * <br />
 * 001|CNPJ_EMITENTE|ANO|NRSERIE|NRINICIAL|NRFINAL|JUSTIFICATIVA|USUARIO?
 * </p>
 */
public class PreConversorInutilizacaoNFeTXTPainelFiscalToXMLOobj extends AbstractPreConversorInutilizacaoBase {
	
	private static Logger log = Logger.getLogger(PreConversorInutilizacaoNFeTXTPainelFiscalToXMLOobj.class);

	@Override
	public FORMATO_INTEGRACAO getFormatoEntrada() {
		return FORMATO_INTEGRACAO.NFE_TXT_PAINEL_FISCAL;
	}

	@Override
	public FORMATO_INTEGRACAO getFormatoSaida() {
		return FORMATO_INTEGRACAO.NFE_XML_OOBJ;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isCompativel(VERSAO_ME versao) {
		// Esse conversor é compatível com todas as versões
		return true;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public VERSAO_ME getVersaoME() {
		return null; 	// Compativel com todas as versoes
	}
	
	@Override
	protected boolean suportaValidacao() {
		return true;
	}

	@Override
	protected void validarMensagemCrua(String conteudo) throws ConversaoException {
		String[] campos = StringUtils.splitPreserveAllTokens(conteudo, "|");
		String estrutura = "001|CNPJ_EMITENTE|ANO|NRSERIE|NRINICIAL|NRFINAL|JUSTIFICATIVA|USUARIO?";
		
		try {
			ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
		} catch (FalhaArquivoException e) {
			// Failures are logged with their detail and rethrown with the standard TXT rejection
			// message, as in the cancellation pre-converter.
			log.error(MensagemBuilder.mensagemRejeicaoFalhaConversaoTXTOobj() + e.getMessage(), e);
			
			throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaConversaoTXTOobj(), e.getMessage());
		}
		
	}
	
	@Override
	protected String preConverterParaString(EMensagemCrua emsg, EConteudoCustomizado ecustom) throws ConversaoException {
		// Field 0 is the record id 001, so reading starts at index 1. For 001|C|24|1|10|20|Motivo
		// the steps give CNPJ C, ano 24, serie 1, the range 10 to 20 and the justification Motivo.
		String[] campos = StringUtils.splitPreserveAllTokens(emsg.getConteudo(), "|");

		// Para compatibilidade de layout os campos devem ser mantidos fixo
		int i = 1;
		InutNFeDocument inutDoc = InutNFeDocument.Factory.newInstance();
		TInutNFe.InfInut inf = inutDoc.addNewInutNFe().addNewInfInut();
		String cnpj = campos[i++].trim();
		inf.setCNPJ(cnpj);
		
		// Obter estado da empresa
		NEmpresa nEmpresa = FactoryUtil.getFactory().get(NEmpresa.class);
		// The CNPJ must belong to a registered branch whose municipality and state are set,
		// because that state's IBGE code becomes cUF.
		EFilial eFilial = nEmpresa.consultarFilial(new UCpfCnpj(cnpj));
		
		inf.setCUF(TCodUfIBGE.Enum.forString(eFilial.getEMunicipio().getUf().getCodIbgeString()));
		inf.setAno(campos[i++].trim());
		inf.setSerie(campos[i++].trim());
		inf.setNNFIni(campos[i++].trim());
		inf.setNNFFin(campos[i++].trim());
		// After five increments i is 6, the JUSTIFICATIVA position; a trailing USUARIO field, if
		// present, is never read.
		inf.setXJust(campos[i].trim());

		// The serialized document is logged at debug level before being returned as this step's
		// output.
		String inutDocSTR = XmlBeanUtil.xmlText(inutDoc);
		log.debug(new StringBuilder("XML NF-e resultante do TXT Painel Fiscal de inutilização:\n").append(inutDocSTR).toString());
		return inutDocSTR;
	}
}
