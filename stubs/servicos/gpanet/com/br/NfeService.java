/*
 * Substituto da interface gerada (Axis) do servico de recepcao de NF-e do Pao de Acucar (GPA).
 */
package servicos.gpanet.com.br;

import java.rmi.RemoteException;

import javax.xml.rpc.holders.StringHolder;

public interface NfeService extends java.rmi.Remote {

	/** Envia o XML; o codigo e a mensagem de retorno voltam nos holders. */
	void recepcaoOperation(String cabecalho, String xml, StringHolder codigoRetorno, StringHolder mensagemRetorno)
			throws RemoteException;
}
