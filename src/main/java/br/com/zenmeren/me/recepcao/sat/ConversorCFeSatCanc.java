/*
 * Converts a CFe cancellation XML, recognized by file names such as "cfecanc-42.xml", into a SAT
 * envelope. converterParaEnvelope parses the XML with CFeCancDocumentTransformer and reads the
 * chCanc access key. It parses that key to get the issuer's CNPJ, then fills signAC with that
 * CNPJ's signature and the ide CNPJ with the software-house CNPJ, each only when non-blank. The
 * edited document is then turned back into an envelope. Every getInstance call returns the same
 * shared instance, whatever element is passed.
 */
package br.com.zenmeren.me.recepcao.sat;

import br.com.zenmeren.dfeholder.enums.OPERACAO;
import br.com.zenmeren.dfeholder.util.ChaveConsulta;
import br.com.zenmeren.dfeholder.util.IChaveAcesso;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.entidade.envelope.sat.EEnvelopeSat;
import br.com.zenmeren.me.entidade.envelope.xmlbind.sat.CFeCancDocumentTransformer;
import br.com.zenmeren.me.recepcao.PreConversor;
import br.com.zenmeren.me.recepcao.ReconhecedorPadraoEntrada;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.nfe.util.DFeUtil;
import br.com.zenmeren.sat.CFeCancDocument;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.xmlbeans.XmlException;
import org.dom4j.Element;

public class ConversorCFeSatCanc extends ConversorCFeSat {

	/**
	 * Gives REGEX_NOME with the prefix "cfecanc", so "dir/cfecanc-7.xml" matches.
	 */
	public static final String PADRAO_MSG = REGEX_NOME
	    .replace(SEP, "cfecanc");

	private static final ReconhecedorPadraoEntrada reconhecedorCancCfe = new ReconhecedorPadraoEntrada(
	    PADRAO_MSG);

	/**
	 * Shared singleton; getInstance ignores its argument.
	 */
	private static ConversorCFeSatCanc instance = new ConversorCFeSatCanc();

	public static ConversorCFeSatCanc getInstance(Element xconv) {
		return instance;
	}

	public ConversorCFeSatCanc() {
		super(null);
	}

	@Override
	public ReconhecedorPadraoEntrada getReconhecedor() {
		return reconhecedorCancCfe;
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
	public List<PreConversor> getPreConversores() {
		// Returns a new empty list on each call, so no pre-conversion step runs before this
		// converter.
		return new ArrayList<>();
	}

	@Override
	public boolean reconhece(EMensagemCrua msg) {
		// Goes through getReconhecedor() rather than the field, so a subclass that overrides
		// getReconhecedor also changes what is recognized.
		return getReconhecedor().reconhece(msg);
	}

	@Override
	protected EEnvelopeSat converterParaEnvelope(String xml)
	    throws ConversaoException {
		try {
			CFeCancDocumentTransformer transformer = CFeCancDocumentTransformer
			    .getInstance();

			CFeCancDocument cancdoc = transformer.asDocument(xml);
			// A document without a CFeCanc root is not a cancellation and is rejected as a schema
			// failure.
			if (cancdoc.getCFeCanc() == null) {
				throw new ConversaoException(
				    MensagemBuilder.mensagemRejeicaoFalhaSchema());
			}

			String chave = cancdoc.getCFeCanc().getInfCFe().getChCanc();
			// tryParse yields null for a key it cannot parse; that case is rejected below instead
			// of failing later on a null.
			IChaveAcesso chaveConsulta = ChaveConsulta.tryParse(chave);
			if (chaveConsulta == null) {
				throw new ConversaoException(
				    MensagemBuilder.mensagemRejeicaoFalhaSchema());
			}

			// The signature is looked up by the issuer CNPJ taken from the access key, without
			// mask characters.
			String assinatura = super.getAssinatura(chaveConsulta
			    .getCnpjEmitente().getNoMask());
			// A blank signature leaves whatever signAC the document already carries.
			if (StringUtils.isNotBlank(assinatura)) {
				cancdoc.getCFeCanc().getInfCFe().getIde().setSignAC(assinatura);
			}

			String cnpjSoftwareHouse = getCnpjSoftwareHouse();
			if (StringUtils.isNotBlank(cnpjSoftwareHouse)) {
				cancdoc.getCFeCanc().getInfCFe().getIde().setCNPJ(cnpjSoftwareHouse);
			}

			return transformer.asEnvelope(cancdoc);
		} catch (XmlException e) {
			throw new ConversaoException(
			    MensagemBuilder.mensagemRejeicaoFalhaSchema(), e.getMessage(), e);
		}
	}

	@Override
	public OPERACAO getOperacao() {
		return OPERACAO.CANCELAMENTO;
	}
}
