/*
 * Converts a cancellation envelope to and from XML rooted at envCanc with fixed child names:
 * chaveAcesso, optional nProt and tpAmb, just, versao, optional xml, an optional ret block with
 * the return status, and the message metadata. Optional children are written only when their
 * values are present or, for text, not blank, and unbind reads each one only if its element
 * exists. The access key's model drives both the default version on binding and the status message
 * lookup on unbinding.
 */
package br.com.zenmeren.me.entidade.envelope.xmlbind;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.OPERACAO;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.entidade.ECancelamento;
import br.com.zenmeren.me.entidade.ERetCanc;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeCancelamento;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.nfe.util.DFeUtil;
import br.com.zenmeren.util.exception.BindingException;

import java.io.StringReader;
import java.text.MessageFormat;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class EnvelopeCancelamentoXmlBind {
	private static Logger log = Logger.getLogger(EnvelopeCancelamentoXmlBind.class);

	public static String bind(EEnvelopeCancelamento env) throws BindingException {
		// Any RuntimeException while building, such as an absent access key or return status, is
		// rethrown as BindingException.
		try {
			DocumentFactory factory = DocumentFactory.getInstance();
			Document doc = factory.createDocument();
			Element root = factory.createElement("envCanc");
			doc.setRootElement(root);
			ECancelamento canc = env.getECanc();
			Element chaveAcesso = factory.createElement("chaveAcesso");
			chaveAcesso.setText(canc.getChaveAcesso().getNoMask());
			root.add(chaveAcesso);
			if (canc.getNProt() != null) {
				Element nProt = factory.createElement("nProt");
				nProt.setText(canc.getNProt().toString());
				root.add(nProt);
			}
			if (canc.getTpAmb() != null) {
				Element amb = factory.createElement("tpAmb");
				amb.setText(canc.getTpAmb().getValueString());
				root.add(amb);
			}
			Element just = factory.createElement("just");
			just.setText(canc.getJustificativa());
			root.add(just);

			Element versao = factory.createElement("versao");
			// When no version is set, the preferred cancellation version for the key's model is
			// written and a warning logged, so the output always has a versao element.
			if (canc.getVersao() != null) {
				versao.setText(canc.getVersao());
			} else {
				MODELO_ME modelo = canc.getChaveAcesso().getModelo();
				String versaoPreferida = DFeUtil.getVersaoPreferida(modelo, OPERACAO.CANCELAMENTO).getVersaoEspecifica(OPERACAO.CANCELAMENTO);

				log.warn(MessageFormat.format(
					"ECancelamento gerado pelo conversor nao teve campo versao informado. Utilizando versao preferida para {0}: {1}",
					modelo.getDescricao(), versaoPreferida));

				versao.setText(versaoPreferida);
			}

			root.add(versao);

			if (StringUtils.isNotBlank(canc.getXml())) {
				Element xml = factory.createElement("xml");
				xml.setText(canc.getXml());
				root.add(xml);
			}

			if (canc.getERetCanc() != null) {
				Element xret = factory.createElement("ret");
				ERetCanc ret = canc.getERetCanc();
				Element xstat = factory.createElement("cStat");
				// cStat is required inside ret; it is written as the message code string and
				// rebuilt on unbind from that code and the key's model.
				xstat.setText(ret.getCStat().getCodigoString());
				xret.add(xstat);
				if (ret.getNProt() != null) {
					Element nprot = factory.createElement("nProt");
					nprot.setText(ret.getNProt().toString());
					xret.add(nprot);
				}
				if (ret.getDhCancelamento() != null) {
					Element xdh = factory.createElement("dhCanc");
					// The cancellation time is stored as milliseconds since the epoch, and unbind
					// turns it back with new Date(Long.parseLong(...)), so the instant is kept to
					// the millisecond.
					xdh.setText(Long.toString(ret.getDhCancelamento().getTime()));
					xret.add(xdh);
				}
				if (StringUtils.isNotBlank(ret.getVerAplic())) {
					Element verAplic = factory.createElement("verAplic");
					verAplic.setText(ret.getVerAplic());
					xret.add(verAplic);
				}
				root.add(xret);
			}

			MetaMensagemXmlBind.bind(env.getMetaMensagem(), root);

			return doc.asXML();
		} catch (RuntimeException excp) {
			throw new BindingException(excp);
		}
	}

	public static EEnvelopeCancelamento unbind(String xml) throws BindingException {
		Document doc;
		try {
			doc = parseXml(xml);
		} catch (DocumentException excp) {
			throw new BindingException(excp);
		}
		Element root = doc.getRootElement();
		EEnvelopeCancelamento env = new EEnvelopeCancelamento();
		ECancelamento ecanc = new ECancelamento();
		env.setECanc(ecanc);

		// The key must be read before ret, since MensagemBuilder needs its model to resolve cStat.
		ChaveAcesso chaveAcesso = new ChaveAcesso(root.elementText("chaveAcesso"));
		ecanc.setChaveAcesso(chaveAcesso);
		Element nProt = root.element("nProt");
		if (nProt != null) {
			// nProt is trimmed before parsing here, while the nProt inside ret is not; non-numeric
			// text propagates as NumberFormatException.
			ecanc.setNProt(Long.parseLong(nProt.getTextTrim()));
		}
		Element tpAmb = root.element("tpAmb");
		if (tpAmb != null) {
			ecanc.setTpAmb(TIPO_AMBIENTE.fromValue(tpAmb.getText()));
		}

		ecanc.setJustificativa(root.elementText("just"));
		// just and versao are read as given; elementText yields null when the element is absent.
		ecanc.setVersao(root.elementText("versao"));

		Element xxml = root.element("xml");
		if (xxml != null) {
			ecanc.setXml(xxml.getText());
		}

		Element xret = root.element("ret");
		if (xret != null) {
			ERetCanc eret = new ERetCanc();
			Mensagem mensagem = MensagemBuilder.mensagem(xret.elementText("cStat"), chaveAcesso.getModelo());
			eret.setCStat(mensagem);
			eret.setVerAplic(xret.elementText("verAplic"));
			Element xprot = xret.element("nProt");
			if (xprot != null) {
				eret.setNProt(Long.parseLong(xprot.getText()));
			}
			Element xdh = xret.element("dhCanc");
			if (xdh != null) {
				eret.setDhCancelamento(new Date(Long.parseLong(xdh.getText())));
			}
			ecanc.setERetCanc(eret);
		}

		env.setMetaMensagem(MetaMensagemXmlBind.unbind(root));
		return env;
	}

	private static Document parseXml(String xml) throws DocumentException {
		SAXReader reader = new SAXReader();
		try {
			// External entities and external DTD loading are disabled before the read so parsing
			// stays within the supplied string.
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException excp) {
			throw new DocumentException(excp);
		}
		return reader.read(new StringReader(xml));
	}
}
