/*
 * Turns a Painel Fiscal cancellation TXT line into an Oobj CancNFe XML for layout 2.00.
 * validarMensagemCrua checks the pipe-separated fields against the expected structure.
 * preConverterParaString builds the XML from the access key and the justification, and it rejects
 * keys that are blank or of the wrong length.
 */
package br.com.zenmeren.nfe.envio.painelfiscal;

import br.com.zenmeren.conversor.txt.FalhaArquivoException;
import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.FORMATO_INTEGRACAO;
import br.com.zenmeren.me.entidade.EConteudoCustomizado;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.AbstractPreConversorCancelamentoBase;
import br.com.zenmeren.me.recepcao.ConversorUtil;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.me.util.UtilitariosIntegracaoPainelFiscal;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.nfe.CancNFeDocument;
import br.com.zenmeren.nfe.TCancNFe;
import br.com.zenmeren.nfe.util.XmlBeanUtil;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * <p>Preconversor de entrada TXT de cancelamento painel fiscal para XML CancNFe versão Oobj</p>
 */
public class PreConversorCancelamentoNFeTXTPainelFiscalToXMLOobj extends AbstractPreConversorCancelamentoBase {
	
	private static Logger log = Logger.getLogger(PreConversorCancelamentoNFeTXTPainelFiscalToXMLOobj.class);

	@Override
	public FORMATO_INTEGRACAO getFormatoEntrada() {
		return FORMATO_INTEGRACAO.NFE_TXT_PAINEL_FISCAL;
	}

	@Override
	public FORMATO_INTEGRACAO getFormatoSaida() {
		return FORMATO_INTEGRACAO.NFE_XML_OOBJ;
	}
	
	@Override
	public VERSAO_ME getVersaoME() {
		return VERSAO_ME.NFE_2_00;
	}
	
	@Override
	protected boolean suportaValidacao() {
		return true;
	}

	@Override
	protected void validarMensagemCrua(String conteudo) throws ConversaoException {
		// splitPreserveAllTokens keeps empty fields, so positions stay fixed: 001|X||9|1|J gives
		// an empty campos[2] and J in campos[5].
		String[] campos = StringUtils.splitPreserveAllTokens(conteudo, "|");
		String estrutura = "001|CNPJ_EMITENTE|NRREFSIS?|NR_DOCUMENTO|NR_SERIE|JUSTIFICATIVA|USUARIO?";
		
		try {
			ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
		} catch (FalhaArquivoException e) {
			log.error(MensagemBuilder.mensagemRejeicaoFalhaConversaoTXTOobj() + e.getMessage(), e);
			
			throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaConversaoTXTOobj(), e.getMessage());
		}
		
	}

	@Override
	protected String preConverterParaString(EMensagemCrua emsg, EConteudoCustomizado ecustom) throws ConversaoException {
		String[] campos = StringUtils.splitPreserveAllTokens(emsg.getConteudo(), "|");

		CancNFeDocument cancDoc = CancNFeDocument.Factory.newInstance();
		TCancNFe.InfCanc infCanc = cancDoc.addNewCancNFe().addNewInfCanc();
		
		// UtilitariosIntegracaoPainelFiscal builds the key from the split fields. The key must be
		// non-blank and exactly ChaveAcesso.TAMANHO characters long; otherwise conversion fails
		// with the key itself as the detail.
		String chaveAcesso = UtilitariosIntegracaoPainelFiscal.getInstance().getChaveAcesso(campos, MODELO_ME.NFE);
		if (!StringUtils.isNotBlank(chaveAcesso) || !(StringUtils.length(chaveAcesso) == ChaveAcesso.TAMANHO)) {
			throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaConversaoTXTOobj(), chaveAcesso);
		}
		infCanc.setChNFe(chaveAcesso);
		// Index 5 is JUSTIFICATIVA in the validated structure. It is copied without trimming, and
		// the line must have at least six fields for it to exist.
		infCanc.setXJust(campos[5]);

		// The serialized document is logged at debug level and returned as this step's output.
		String cancDocSTR = XmlBeanUtil.xmlText(cancDoc);
		log.debug(new StringBuilder("XML NF-e resultante do TXT Painel Fiscal de cancelamento:\n").append(cancDocSTR).toString());
		
		return cancDocSTR;
	}
}
