/*
 * Substituto da interface gerada (Axis) do servico AAKOnLine da Volkswagen, que recebe XMLs de NF-e.
 */
package br.com.zenmeren.wsvw.wsdl;

import java.rmi.RemoteException;

public interface AAKOnLineSoap extends java.rmi.Remote {

	EnviaXMLResponseEnviaXMLResult enviaXML(EnviaXMLNFe nfe) throws RemoteException;
}
