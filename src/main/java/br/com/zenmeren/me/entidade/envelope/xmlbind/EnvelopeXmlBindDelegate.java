/*
 * Routes envelope messages to the binder for their type. unbind identifies the type by plain
 * substring search on the raw text, and the first match in a fixed order wins. bind dispatches on
 * the runtime class through an instanceof chain, also in a fixed order. When nothing matches,
 * either method throws BindingException.
 */
package br.com.zenmeren.me.entidade.envelope.xmlbind;

import br.com.zenmeren.me.entidade.envelope.EEnvelopeCancelamento;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeConsCad;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeConsSitNFe;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeEmailCopia;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeEnvioImpressao;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeEventoCancelamentoComImpressao;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeEventoDFe;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeInutilizacao;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeKillDFe;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeLote;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.util.exception.BindingException;

public final class EnvelopeXmlBindDelegate {

	/**
	 * Holds only static dispatch methods, so it is never instantiated.
	 */
	private EnvelopeXmlBindDelegate() {
	}

	public static EMensagemCrua unbind(String msg) throws BindingException {

		// When a message contains several markers, the earliest check in this sequence decides the
		// binder.
		if (msg.contains("<envLote>"))
			return EnvelopeLoteXmlBind.unbind(msg);

		if (msg.contains("<envCanc>"))
			return EnvelopeCancelamentoXmlBind.unbind(msg);

		if (msg.contains("<envInut>"))
			return EnvelopeInutilizacaoXmlBind.unbind(msg);

		if (msg.contains("<envEnvioImp>"))
			return EnvelopeEnvioImpressaoXmlBind.unbind(msg);

		if (msg.contains("<msgCrua>"))
			return MensagemCruaXmlBind.unbind(msg);

		// Matched on the bare type name rather than a tag, so the name appearing anywhere in the
		// text selects this binder.
		if (msg.contains("EEnvelopeEmailCopia"))
			return EEnvelopeEmailCopia.xmlUnbind(msg);

		if (msg.contains("<envCancelamentoComImpressao>"))
			return EnvelopeCancelamentoComImpressaoXmlBind.unbind(msg);

		if (msg.contains("<envEvento>")) {
			return EnvelopeEventoDFeXmlBind.unbind(msg);
		}

		// Also matched on a type name, not an element tag.
		if (msg.contains("RetConsCadDocumentImpl"))
			return EEnvelopeConsCad.unbind(msg);

		if (msg.contains("<kill>"))
			return EnvelopeKillDFeXmlBind.unbind(msg);

		if (msg.contains("<reimpressao>"))
			return EEnvelopeReimpressaoXmlBind.unbind(msg);

		if (msg.contains("<emissaoComImpressao>"))
			return EnvelopeEmissaoComImpressaoXmlBind.unbind(msg);

		if (msg.contains("<envioComImpressao>"))
			return EnvelopeEnvioEmissaoComImpressaoXmlBind.unbind(msg);
		
		// No angle brackets, so the tag name in an opening or closing tag, or in any text,
		// matches.
		if (msg.contains("retConsSitNFe"))
			return EEnvelopeConsSitNFe.unbind(msg);
		
		// This binder is reached through an instance rather than a static method.
		if (msg.contains("<abort>"))
			return EnvelopeAbortDfeXmlBind.getInstance().unbind(msg);

		throw new BindingException("Mensagem nao reconhecida!");
	}

	public static String bind(EMensagemCrua msg) throws BindingException {

		if (msg instanceof EEnvelopeLote) {
			return EnvelopeLoteXmlBind.bind((EEnvelopeLote) msg);
		} else if (msg instanceof EEnvelopeCancelamento) {
			return EnvelopeCancelamentoXmlBind.bind((EEnvelopeCancelamento) msg);
		} else if (msg instanceof EEnvelopeInutilizacao) {
			return EnvelopeInutilizacaoXmlBind.bind((EEnvelopeInutilizacao) msg);
		} else if (msg instanceof EEnvelopeEnvioImpressao) {
			return EnvelopeEnvioImpressaoXmlBind.bind((EEnvelopeEnvioImpressao) msg);
		} else if (msg instanceof EEnvelopeEmailCopia) {
			return ((EEnvelopeEmailCopia) msg).xmlBind();
		} else if (msg.getClass().equals(EMensagemCrua.class)) {
			return MensagemCruaXmlBind.bind(msg);
		} else if (msg instanceof EEnvelopeEventoDFe) {
			return EnvelopeEventoDFeXmlBind.bind((EEnvelopeEventoDFe) msg);
		} else if (msg instanceof EEnvelopeKillDFe) {
			return EnvelopeKillDFeXmlBind.bind((EEnvelopeKillDFe) msg);
		} else if (msg instanceof EEnvelopeEventoCancelamentoComImpressao) {
			return EnvelopeCancelamentoComImpressaoXmlBind.bind((EEnvelopeEventoCancelamentoComImpressao) msg);
		} else {
			throw new BindingException("Mensagem nao reconhecida!");
		}

	}

}
