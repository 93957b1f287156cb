/*
 * Maps abort envelopes to and from XML with a Jackson XmlMapper, through one lazily fetched
 * instance from FactoryUtil; any mapper error becomes BindingException.
 */
package br.com.zenmeren.me.entidade.envelope.xmlbind;

import br.com.zenmeren.afp.FactoryUtil;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeAbortDfe;
import br.com.zenmeren.util.exception.BindingException;

import com.fasterxml.jackson.dataformat.xml.XmlMapper;

public final class EnvelopeAbortDfeXmlBind {
	private static EnvelopeAbortDfeXmlBind instance;

	public static EnvelopeAbortDfeXmlBind getInstance() {
		if (instance == null) {
			instance = FactoryUtil.getFactory().get(EnvelopeAbortDfeXmlBind.class);
		}

		return instance;
	}

	private final XmlMapper xmlMapper = new XmlMapper();

	public String bind(EEnvelopeAbortDfe env) throws BindingException {
		try {
			return this.xmlMapper.writeValueAsString(env);
		} catch (Exception excp) {
			throw new BindingException(excp);
		}
	}

	public EEnvelopeAbortDfe unbind(String xml) throws BindingException {
		try {
			EEnvelopeAbortDfe env = this.xmlMapper.readValue(xml, EEnvelopeAbortDfe.class);
			// The raw XML is kept as the envelope content, so the original text travels with the
			// mapped fields.
			env.setConteudo(xml);
			return env;
		} catch (Exception excp) {
			throw new BindingException(excp);
		}
	}
}
