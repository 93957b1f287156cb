/*
 * Turns a raw Datasul batch message into SEFAZ NFe 2.00 enviNFe XML text, using
 * ConversorLoteXmlDatasulV2_00 to check the schema and parse. After parsing, the converter's empty
 * reply is escaped and wrapped into the custom content, whether or not the parse succeeded. An
 * empty batch is rejected; otherwise the first NFe gets process fields, a recomputed access key
 * and check digit, and test environment when configured. That TNFe is also attached to a new
 * NFe-model ELoteNFe, and the edited document is returned as a string.
 */
package br.com.zenmeren.me.recepcao.ds;

import br.com.zenmeren.conversor.ConversorLoteXmlDatasulV2_00;
import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.FORMATO_INTEGRACAO;
import br.com.zenmeren.me.entidade.EConteudoCustomizado;
import br.com.zenmeren.me.entidade.ELoteNFe;
import br.com.zenmeren.me.entidade.ENFe;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.AbstractPreConversorEnvioBase;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.me.recepcao.exception.UnexpectedConversaoException;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.nfe.ConfigFactoryDelegate;
import br.com.zenmeren.nfe.util.ChaveAcessoUtil;
import br.com.zenmeren.util.UCpfCnpj;
import br.inf.portalfiscal.nfe2_00.EnviNFeDocument;
import br.inf.portalfiscal.nfe2_00.TAmb;
import br.inf.portalfiscal.nfe2_00.TNFe;
import br.inf.portalfiscal.nfe2_00.TProcEmi;

import java.text.MessageFormat;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlException;
import org.xml.sax.SAXException;

public class PreConversorEnvioNfeDatasulToXmlSefazV2_00 extends AbstractPreConversorEnvioBase {

	private static Logger log = Logger.getLogger(PreConversorEnvioNfeDatasulToXmlSefazV2_00.class);

	public static final String TIPO_CONTEUDO_CUSTOMIZADO = "tpcustom-cabecalho-datasul";
	
	/**
	 * Leaves the pre-validation setting as the base class sets it.
	 */
	PreConversorEnvioNfeDatasulToXmlSefazV2_00() {
	}
	
	/**
	 * Lets the caller choose whether the base class validates before converting.
	 */
	PreConversorEnvioNfeDatasulToXmlSefazV2_00(boolean validarAntes) {
		super();
		setFazerValidacaoAntes(validarAntes);
	}

	@Override
	public FORMATO_INTEGRACAO getFormatoEntrada() {
		return FORMATO_INTEGRACAO.NFE_DATASUL;
	}

	@Override
	public FORMATO_INTEGRACAO getFormatoSaida() {
		return FORMATO_INTEGRACAO.NFE_NFE_SEFAZ;
	}

	@Override
	public VERSAO_ME getVersaoME() {
		return VERSAO_ME.NFE_2_00;
	}

	@Override
	public String preConverterParaString(EMensagemCrua emsg,
			EConteudoCustomizado ecustom) throws ConversaoException {
		String nome = emsg.getMetaMensagem().getNome();
		long idLote = DatasulUtil.getId(nome);
		String conteudo = emsg.getConteudo().trim();
		// Example: in 500 characters with a second "<?xml" at index 320, only characters 0 to 319
		// are kept, then trimmed; a declaration at index 0 is never cut.
		int idecl = conteudo.lastIndexOf("<?xml");
		if (idecl > 10) {
			conteudo = conteudo.substring(0, idecl).trim();
		}
		ConversorLoteXmlDatasulV2_00 conv = new ConversorLoteXmlDatasulV2_00(
				conteudo, idLote);
		if (!conv.isSchemaValido()) {
			throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaSchemaOobj(),
					conv.getSchemaErrorDetailMessage());
		}
		EnviNFeDocument envi;
		try {
			envi = (EnviNFeDocument) conv.getLoteNFe();
		} catch (XmlException e) {
			log.error(
					"Erro inesperado: falha no parse do xmlbeans sendo que o schema foi validado ok: "
							+ e.getMessage(), e);
			throw new UnexpectedConversaoException(
					MensagemBuilder.mensagemRejeicaoFalhaSchemaOobj(), e);
		}
		finally {
			// Because this runs in finally, the reply is stored after a successful parse or an
			// XmlException, but not after a schema failure, which throws before the try. An
			// exception thrown here replaces any exception already leaving the try.
			try {
				// escapeXml turns the reply into character data ("<r/>" becomes "&lt;r/&gt;"), so
				// retornoVazioDatasul holds it as text, not as child elements.
				ecustom.setXmlConteudoCustomizado(MessageFormat.format("<conteudoCustomizado><retornoVazioDatasul>{0}</retornoVazioDatasul></conteudoCustomizado>", StringEscapeUtils.escapeXml(conv.gerarRetornoVazio())));
			}
			catch (SAXException e) {
				throw new UnexpectedConversaoException(MensagemBuilder.mensagemRejeicaoFalhaSchemaOobj(), e.getMessage(), e);
			}
		}
		// A document with no enviNFe or no NFe is rejected with the plain schema message.
		// Otherwise only index 0 is edited, and any later NFe is returned as parsed.
		if(envi == null || envi.getEnviNFe() == null || envi.getEnviNFe().getNFeArray() == null || envi.getEnviNFe().getNFeArray().length < 1){
			throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaSchema(), "Nao foi encontrada NFE na posicao esperada no arquivo.");
		}
		TNFe.InfNFe inf = envi.getEnviNFe().getNFeArray(0)
				.getInfNFe();

		TNFe.InfNFe.Ide ide = inf.getIde();
		ide.setVerProc("ESALES-OOBJ-NFE-EE");
		ide.setProcEmi(TProcEmi.X_0);
		// The first 43 characters of the rebuilt key are kept and the computed digit is appended.
		// That one digit feeds both the "NFe" Id and cDV.
		String chnfe = ChaveAcessoUtil.montarChaveAcesso(inf);
		int dv = Integer.valueOf(ChaveAcesso.calculaDigitoVerificador(chnfe));
		chnfe = chnfe.substring(0, 43) + dv;
		inf.setId("NFe" + chnfe);
		ide.setCDV(Integer.toString(dv));

		// Only test mode is forced (tpAmb 2); any other environment keeps the tpAmb from the
		// input.
		if (getAmbiente(new UCpfCnpj(inf.getEmit().getCNPJ())) == TIPO_AMBIENTE.HOMOLOGACAO)
			ide.setTpAmb(TAmb.X_2);

		// The lot model is always NFE here, and the lot records the batch id taken from the
		// message name.
		ELoteNFe elote = new ELoteNFe(MODELO_ME.NFE);
		elote.montar();
		ENFe enfe = elote.getListLoteMensagemEletronica().get(0)
				.getMensagemEletronica();
		elote.setIdLoteERP(idLote);

		// monta uma nota com o xml
		TNFe tnfe = envi.getEnviNFe().getNFeArray(0);
		enfe.setXmlObject(tnfe);
		enfe.ligarAoXml(true);
		// The &apos; removal changes only the entity's current XML; envi.toString() still returns
		// the unmodified text.
		String xml = tratamentosXmlEspeciaisDatasul(enfe.getXmlVigente());
		enfe.setXmlVigente(xml);
		
		// The returned text carries every edit above, but not the &apos; removal, which touched
		// only the entity's XML.
		return envi.toString();
	}

	@Override
	protected boolean suportaValidacao() {
		return false;
	}

	@Override
	protected TIPO_AMBIENTE getAmbiente(UCpfCnpj cnpj) {
		return ConfigFactoryDelegate.getInstance(cnpj, true).getAmbiente();
	}

	/**
	 * For example "copo d&apos;agua" becomes "copo dagua"; the character is dropped, not turned
	 * back into an apostrophe.
	 */
	private String tratamentosXmlEspeciaisDatasul(String xml) {
		// remove a entidade &apos; do xml
		return xml.replaceAll("&apos;", "");
	}
}
