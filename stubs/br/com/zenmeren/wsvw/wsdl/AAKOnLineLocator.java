/*
 * Substituto do localizador gerado (Axis) do servico AAKOnLine da Volkswagen: chama por SOAP o endereco da
 * propriedade de sistema "volkswagen.endereco" (o programa ou o teste a aponta para um servico local).
 */
package br.com.zenmeren.wsvw.wsdl;

import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.List;

import javax.xml.rpc.ServiceException;

import org.apache.axis.message.MessageElement;
import org.dom4j.Element;

import br.com.zenmeren.parceiros.ChamadaSoap;
import br.com.zenmeren.util.xml.DOMUtil;

public class AAKOnLineLocator {

	/**
	 * Unlike an Axis-generated locator, this stub has no setAAKOnLineSoapEndpointAddress or
	 * getAAKOnLineSoap(URL), so the system property, read when each instance is created, is the
	 * only way to change the address.
	 */
	private String AAKOnLineSoap_address = System.getProperty("volkswagen.endereco", "http://aakonline.example/AAKOnLine.asmx");

	public AAKOnLineSoap getAAKOnLineSoap() throws ServiceException {
		try {
			return new Porta(new URL(AAKOnLineSoap_address));
		} catch (MalformedURLException e) {
			throw new ServiceException(e);
		}
	}

	private static class Porta extends ChamadaSoap implements AAKOnLineSoap {

		Porta(URL endereco) {
			super(endereco, "http://tempuri.org/");
		}

		@Override
		public EnviaXMLResponseEnviaXMLResult enviaXML(EnviaXMLNFe nfe) throws RemoteException {
			StringBuilder xml = new StringBuilder("<nfe>");
			try {
				for (MessageElement e : nfe.get_any()) {
					xml.append(e.getAsString().replaceFirst("^<\\?xml[^>]*\\?>", ""));
				}
			} catch (Exception e) {
				throw new RemoteException(e.getMessage(), e);
			}
			Element resposta = chamarXml("EnviaXML", xml.append("</nfe>").toString());
			Element resultado = resposta.element("EnviaXMLResult");
			if (resultado == null || resultado.elements().isEmpty()) {
				return null;
			}
			List<?> filhos = resultado.elements();
			MessageElement[] any = new MessageElement[filhos.size()];
			try {
				for (int i = 0; i < any.length; i++) {
					any[i] = new MessageElement(DOMUtil.parse(((Element) filhos.get(i)).asXML()).getDocumentElement());
				}
			} catch (Exception e) {
				throw new RemoteException(e.getMessage(), e);
			}
			return new EnviaXMLResponseEnviaXMLResult(any);
		}
	}
}
