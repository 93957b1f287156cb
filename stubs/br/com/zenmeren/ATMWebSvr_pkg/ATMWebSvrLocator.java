/*
 * Substituto do localizador gerado (Axis) do servico de averbacao de seguro de carga (ATM): chama por SOAP o
 * endereco dado ou, se houver, o da propriedade de sistema "averbacao.endereco" (o entregador da um endereco fixo;
 * o programa ou o teste a aponta para o substituto local).
 */
package br.com.zenmeren.ATMWebSvr_pkg;

import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;

import javax.xml.rpc.ServiceException;

import br.com.zenmeren.parceiros.ChamadaSoap;

public class ATMWebSvrLocator {

	public ATMWebSvrPortType getATMWebSvrPort(URL endereco) throws ServiceException {
		String configurado = System.getProperty("averbacao.endereco");
		try {
			return new Porta(configurado != null ? new URL(configurado) : endereco);
		} catch (MalformedURLException e) {
			throw new ServiceException("averbacao.endereco invalido: " + configurado, e);
		}
	}

	private static class Porta extends ChamadaSoap implements ATMWebSvrPortType {

		Porta(URL endereco) {
			super(endereco, "urn:ATMWebSvr");
		}

		@Override
		public String averbaCTe(String usuario, String senha, String codatm, String xml) throws RemoteException {
			return chamar("averbaCTe", "usuario", usuario, "senha", senha, "codatm", codatm, "xmlCTe", xml).get("Response");
		}

		@Override
		public String averbaNFe(String usuario, String senha, String codatm, String xml) throws RemoteException {
			return chamar("averbaNFe", "usuario", usuario, "senha", senha, "codatm", codatm, "xmlNFe", xml).get("Response");
		}
	}
}
