/*
 * Substituto da interface gerada (Axis) do servico DocFinder do grupo Panpharma, que recebe XMLs de NF-e autorizadas.
 */
package br.com.zenmeren.recebe.distribui.entregador.ws.docfinder2;

import java.rmi.RemoteException;

public interface WsXMLoObjSoap_PortType extends java.rmi.Remote {

	/** Entrega o nfeProc da chave; devolve "true" se o servico o guardou, "false" se recusou. */
	String setXML(String senha, String xml, String chave) throws RemoteException;
}
