/*
 * Substituto do localizador gerado (Axis) do servico DocFinder do grupo Panpharma. O endereco padrao sai da
 * propriedade de sistema "docfinder.endereco" (o programa ou o teste a aponta para o substituto local) ou do
 * setter, como nos localizadores gerados.
 */
package br.com.zenmeren.recebe.distribui.entregador.ws.docfinder2;

import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;

import javax.xml.rpc.ServiceException;

import br.com.zenmeren.parceiros.ChamadaSoap;

public class WsXMLoObjLocator {

	private String wsXMLoObjSoap12_address = System.getProperty("docfinder.endereco", "http://servico-dfe.example/ws.asmx");

	public void setwsXMLoObjSoap12EndpointAddress(String endereco) {
		this.wsXMLoObjSoap12_address = endereco;
	}

	public WsXMLoObjSoap_PortType getwsXMLoObjSoap12() throws ServiceException {
		try {
			return getwsXMLoObjSoap12(new URL(wsXMLoObjSoap12_address));
		} catch (MalformedURLException e) {
			throw new ServiceException(e);
		}
	}

	public WsXMLoObjSoap_PortType getwsXMLoObjSoap12(URL endereco) throws ServiceException {
		return new Porta(endereco);
	}

	private static class Porta extends ChamadaSoap implements WsXMLoObjSoap_PortType {

		Porta(URL endereco) {
			super(endereco, "http://tempuri.org/");
		}

		@Override
		public String setXML(String senha, String xml, String chave) throws RemoteException {
			return chamar("setXML", "senha", senha, "xml", xml, "chave", chave).get("setXMLResult");
		}
	}
}
