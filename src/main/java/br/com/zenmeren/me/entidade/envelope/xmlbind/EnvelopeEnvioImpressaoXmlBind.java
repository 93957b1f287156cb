/*
 * Converts a print-submission envelope to and from XML rooted at envEnvioImp. The access key,
 * submission time and emission type come first, then optional nreg, qrCode and xml children, then
 * the message metadata. Optional values are written only when present or not blank and read only
 * when their text is not blank. Both directions wrap runtime failures in BindingException, so bad
 * numbers or absent required fields come out as binding errors.
 */
package br.com.zenmeren.me.entidade.envelope.xmlbind;

import br.com.zenmeren.dfeholder.enums.TIPO_EMISSAO;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.entidade.EEnvioImpressao;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeEnvioImpressao;
import br.com.zenmeren.util.Data;
import br.com.zenmeren.util.exception.BindingException;

import java.io.StringReader;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class EnvelopeEnvioImpressaoXmlBind {
	public static String bind(EEnvelopeEnvioImpressao env) throws BindingException {
		try {
			DocumentFactory factory = DocumentFactory.getInstance();
			Document doc = factory.createDocument();
			Element root = factory.createElement("envEnvioImp");
			doc.setRootElement(root);

			EEnvioImpressao imp = env.getEnvioImpressao();

			Element chNFe = factory.createElement("chaveAcesso");
			chNFe.setText(imp.getChaveAcesso().getNoMask());
			root.add(chNFe);

			Element dhImp = factory.createElement("dhImp");
			// The time is written with Data.formatarDataXmlRetorno and read back with
			// Data.parseDataXml, so the two formats must stay compatible.
			dhImp.setText(Data.formatarDataXmlRetorno(imp.getDhEnvioImpressao()));
			root.add(dhImp);

			Element tpEmis = factory.createElement("tpEmis");
			tpEmis.setText(imp.getTipoEmissao().getValueString());
			root.add(tpEmis);

			// nreg is written with Long.toString and parsed with Long.parseLong, so a value
			// round-trips as digits: 123 becomes "123" and back.
			if (imp.getNRegDpec() != null) {
				Element nreg = factory.createElement("nreg");
				nreg.setText(imp.getNRegDpec().toString());
				root.add(nreg);
			}

			if (StringUtils.isNotBlank(imp.getQrCode())) {
				Element qrCode = factory.createElement("qrCode");
				qrCode.setText(imp.getQrCode());
				root.add(qrCode);
			}

			if (StringUtils.isNotBlank(imp.getXml())) {
				Element xml = factory.createElement("xml");
				xml.setText(imp.getXml());
				root.add(xml);
			}

			MetaMensagemXmlBind.bind(env.getMetaMensagem(), root);

			return doc.asXML();
		} catch (RuntimeException excp) {
			throw new BindingException(excp);
		}
	}

	public static EEnvelopeEnvioImpressao unbind(String xml) throws BindingException {
		try {
			Document doc;
			try {
				doc = parseXml(xml);
			} catch (DocumentException excp) {
				throw new BindingException(excp);
			}
			Element root = doc.getRootElement();
			EEnvelopeEnvioImpressao env = new EEnvelopeEnvioImpressao();
			EEnvioImpressao imp = new EEnvioImpressao();
			env.setEnvioImpressao(imp);

			imp.setChaveAcesso(new ChaveAcesso(root.elementText("chaveAcesso")));
			imp.setDhEnvioImpressao(Data.parseDataXml(root.elementText("dhImp")));
			// The emission type is resolved together with the key's model, so the access key must
			// be set before this line.
			imp.setTipoEmissao(TIPO_EMISSAO.fromValue(root.elementText("tpEmis"), imp.getChaveAcesso().getModelo()));

			String nreg = root.elementText("nreg");
			// A blank or absent nreg leaves the registration null instead of reaching parseLong.
			if (StringUtils.isNotBlank(nreg)) {
				imp.setNRegDpec(Long.parseLong(nreg));
			}

			String qrCode = root.elementText("qrCode");
			if (StringUtils.isNotBlank(qrCode)) {
				imp.setQrCode(qrCode);
			}

			String xmlDFe = root.elementText("xml");
			if (StringUtils.isNotBlank(xmlDFe)) {
				imp.setXml(xmlDFe);
			}

			env.setMetaMensagem(MetaMensagemXmlBind.unbind(root));

			return env;
		} catch (RuntimeException excp) {
			throw new BindingException(excp);
		}
	}

	private static Document parseXml(String xml) throws DocumentException {
		SAXReader reader = new SAXReader();
		try {
			// Turns off external entities and external DTD loading before the string is read.
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException excp) {
			throw new DocumentException(excp);
		}
		return reader.read(new StringReader(xml));
	}
}
