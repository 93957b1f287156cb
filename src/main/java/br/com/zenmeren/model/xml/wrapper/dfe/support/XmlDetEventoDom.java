package br.com.zenmeren.model.xml.wrapper.dfe.support;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_EVENTO_DFE;
import br.com.zenmeren.model.xml.wrapper.cte.IXmlDetCTeCanc;
import br.com.zenmeren.model.xml.wrapper.mdfe.IXmlDetEventoMDFeCanc;
import br.com.zenmeren.model.xml.wrapper.nfe.IXmlDetEventoNFe;
import br.com.zenmeren.model.xml.wrapper.nfe.IXmlDetEventoNFeCCe;
import br.com.zenmeren.model.xml.wrapper.nfe.IXmlDetEventoNFeCanc;
import br.com.zenmeren.model.xml.wrapper.nfe.IXmlDetEventoNFeMDe;

import org.w3c.dom.Element;

/**
 * Detalhe (detEvento) de um evento. Na NF-e os campos ficam no proprio detEvento; no CT-e e no
 * MDF-e, no grupo do evento dentro dele (evCancCTe, evCancMDFe ...).
 */
public class XmlDetEventoDom extends XmlDom implements IXmlDetEvento {

	public XmlDetEventoDom(Element detEvento) {
		super(detEvento);
	}

	/**
	 * O detalhe no tipo do modelo e do evento: cancelamento, carta de correcao e manifestacao do
	 * destinatario tem tipos proprios.
	 */
	public static XmlDetEventoDom criar(MODELO_ME modelo, TIPO_EVENTO_DFE tipo, Element detEvento) {
		// Cancellation is checked first, so it wins over the other flags of the same type.
		boolean canc = tipo != null && tipo.isCancelamento();
		// NF-e and NFC-e always get an NFe subtype, even with a null tipo. CT-e and MDF-e get a
		// typed detail only for cancellation. A null modelo gives the generic detail.
		if (modelo != null && modelo.isNfeNfce()) {
			if (canc) {
				return new NFeCanc(detEvento);
			} else if (tipo != null && tipo.isCartaCorrecao()) {
				return new NFeCCe(detEvento);
			} else if (tipo != null && tipo.isEventoManifestacao()) {
				return new NFeMDe(detEvento);
			}
			return new NFe(detEvento);
		} else if (canc && modelo == MODELO_ME.CTE) {
			return new CTeCanc(detEvento);
		} else if (canc && modelo == MODELO_ME.MDFE) {
			return new MDFeCanc(detEvento);
		}
		return new XmlDetEventoDom(detEvento);
	}

	/** O texto do campo no detEvento ou no grupo do evento dentro dele. */
	protected String campo(String nome) {
		String valor = texto(nome);
		// Only the first element child is searched; that is where evCancCTe, evCancMDFe and
		// similar groups sit.
		return valor != null ? valor : texto(primeiroFilho(getElemento()), nome);
	}

	@Override
	public String getDescricaoEvento() {
		return campo("descEvento");
	}

	/**
	 * Public here so CTeCanc meets IXmlDetCTeCanc without code of its own.
	 */
	public String getProtocolo() {
		return campo("nProt");
	}

	public String getJustificativa() {
		return campo("xJust");
	}

	public static class NFe extends XmlDetEventoDom implements IXmlDetEventoNFe {
		public NFe(Element detEvento) {
			super(detEvento);
		}
	}

	public static class NFeCanc extends NFe implements IXmlDetEventoNFeCanc {
		public NFeCanc(Element detEvento) {
			super(detEvento);
		}
	}

	public static class NFeMDe extends NFe implements IXmlDetEventoNFeMDe {
		public NFeMDe(Element detEvento) {
			super(detEvento);
		}
	}

	/** Na carta de correcao a justificativa e o texto da correcao. */
	public static class NFeCCe extends NFe implements IXmlDetEventoNFeCCe {
		public NFeCCe(Element detEvento) {
			super(detEvento);
		}

		@Override
		public String getJustificativa() {
			// The correction text is in xCorrecao, not xJust.
			return campo("xCorrecao");
		}
	}

	public static class CTeCanc extends XmlDetEventoDom implements IXmlDetCTeCanc {
		public CTeCanc(Element detEvento) {
			super(detEvento);
		}
	}

	public static class MDFeCanc extends XmlDetEventoDom implements IXmlDetEventoMDFeCanc {
		public MDFeCanc(Element detEvento) {
			super(detEvento);
		}
	}
}
