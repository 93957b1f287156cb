/*
 * Converts a CFe sale XML, recognized by file names such as "cfe-15.xml", into a SAT envelope,
 * with two JSON-to-XML pre-converters available beforehand. converterParaEnvelope parses the XML
 * and fills the tax-estimate fields through IbptUtils. It then sets signAC from the emitter's CNPJ
 * and the ide CNPJ to the software-house CNPJ, each only when non-blank. Schema validation runs
 * after all these edits, against the preferred version for sending, so the text that is validated
 * is the text that gets enveloped. Any failure becomes a ConversaoException carrying a rejection
 * message.
 */
package br.com.zenmeren.me.recepcao.sat;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.OPERACAO;
import br.com.zenmeren.exception.PLNaoEncontradoException;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.entidade.envelope.sat.EEnvelopeSat;
import br.com.zenmeren.me.entidade.envelope.xmlbind.sat.CFeDocumentTransformer;
import br.com.zenmeren.me.reader.TIPO_DOCUMENTO;
import br.com.zenmeren.me.recepcao.PreConversor;
import br.com.zenmeren.me.recepcao.ReconhecedorPadraoEntrada;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.me.recepcao.ibpt.IbptUtils;
import br.com.zenmeren.me.recepcao.sefaz.PreConversorEnvioCFeJsonToXmlSefaz;
import br.com.zenmeren.me.recepcao.sefaz.PreConversorEnvioCFeV008JsonToXmlSefaz;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.nfe.util.DFeUtil;
import br.com.zenmeren.sat.CFeDocument;
import br.com.zenmeren.xml.SchemaValidator;
import br.com.zenmeren.xml.SchemaValidatorException;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.xmlbeans.XmlException;
import org.dom4j.Element;

public class ConversorCFeSatEnvio extends ConversorCFeSat {

	/**
	 * Uses the prefix "cfe"; "cfecanc-1.xml" does not match, because the pattern requires a hyphen
	 * right after "cfe".
	 */
	public static final String PADRAO_MSG = REGEX_NOME
	    .replace(SEP, "cfe");

	private static final ReconhecedorPadraoEntrada reconhecedorCfe = new ReconhecedorPadraoEntrada(
	    PADRAO_MSG);

	private static ConversorCFeSatEnvio instance = new ConversorCFeSatEnvio();

	public static ConversorCFeSatEnvio getInstance(Element xconv) {
		return instance;
	}

	public ConversorCFeSatEnvio() {
		super(null);
	}

	@Override
	public ReconhecedorPadraoEntrada getReconhecedor() {
		return reconhecedorCfe;
	}

	@Override
	public String getPadraoEntradaDefault() {
		return PADRAO_MSG;
	}

	@Override
	public String identificarOriginador(EMensagemCrua msg) {
		return DFeUtil.extrairCnpjOuCpfEmitDoXml(msg.getConteudo());
	}

	@Override
	public MODELO_ME getModelo() {
		return MODELO_ME.SAT_CFE;
	}

	@Override
	public OPERACAO getOperacao() {
		return OPERACAO.ENVIO;
	}

	@Override
	public List<PreConversor> getPreConversores() {
	    // Builds a fresh list on each call, holding both pre-converters in a fixed order.
	    ArrayList<PreConversor> preConversors = new ArrayList<>();
	    preConversors.add(new PreConversorEnvioCFeJsonToXmlSefaz());
	    preConversors.add(new PreConversorEnvioCFeV008JsonToXmlSefaz());
		return preConversors ;
	}

	@Override
	public boolean reconhece(EMensagemCrua msg) {
		return getReconhecedor().reconhece(msg);
	}

	@Override
	protected EEnvelopeSat converterParaEnvelope(String xml)
	    throws ConversaoException {
		try {
			CFeDocumentTransformer documentXmlBind = CFeDocumentTransformer
			    .getInstance();

			CFeDocument envidoc = documentXmlBind.asDocument(xml);
			// A document without a CFe root is rejected as a schema failure before any field is
			// read.
			if (envidoc.getCFe() == null) {
				throw new ConversaoException(
				    MensagemBuilder.mensagemRejeicaoFalhaSchema());
			}

			CFeDocument.CFe.InfCFe infCfe = envidoc.getCFe().getInfCFe();
			CFeDocument.CFe.InfCFe.InfAdic infAdicCfe = envidoc.getCFe().getInfCFe()
			    .getInfAdic();

			// Runs before signing and validation, so the added tax fields are covered by both.
			IbptUtils.preencherIbptCfe(infCfe, infAdicCfe);

			// The signature is keyed by the emitter CNPJ exactly as written in the XML, not
			// derived from an access key as in the cancellation path.
			String assinatura = super.getAssinatura(envidoc.getCFe().getInfCFe()
			    .getEmit().getCNPJ());

			if (StringUtils.isNotBlank(assinatura)) {
				envidoc.getCFe().getInfCFe().getIde().setSignAC(assinatura);
			}

			String cnpjSoftwareHouse = getCnpjSoftwareHouse();
			if (StringUtils.isNotBlank(cnpjSoftwareHouse)) {
				envidoc.getCFe().getInfCFe().getIde().setCNPJ(cnpjSoftwareHouse);
			}

			try {
				// Validation sees the document after every edit above, so an edit that breaks the
				// schema is caught here.
				SchemaValidator.validate(TIPO_DOCUMENTO.CFE, getVersaoCfe(),
				    envidoc.xmlText(), null, true);
			} catch (PLNaoEncontradoException | SchemaValidatorException e) {
				// Only the cause of the validation exception is kept, not the exception itself.
				throw new ConversaoException(
				    MensagemBuilder.mensagemRejeicaoFalhaSchemaOobj(), e.getCause());
			}

			return documentXmlBind.asEnvelope(envidoc, null);
		} catch (XmlException e) {
			// Parse errors are rejected with the schema-failure message, keeping the parser's text
			// and cause.
			throw new ConversaoException(
			    MensagemBuilder.mensagemRejeicaoFalhaSchema(), e.getMessage(), e);
		}
	}
}
