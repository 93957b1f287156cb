/*
 * Substituto da interface gerada (Axis) do servico de averbacao de seguro de carga (ATM).
 */
package br.com.zenmeren.ATMWebSvr_pkg;

import java.rmi.RemoteException;

public interface ATMWebSvrPortType extends java.rmi.Remote {

	/** Averba o XML do CT-e; devolve o XML de retorno (sucesso ou erro, ver RetAverbacaoBuilder). */
	String averbaCTe(String usuario, String senha, String codatm, String xml) throws RemoteException;

	/** Averba o XML da NF-e; devolve o XML de retorno (sucesso ou erro, ver RetAverbacaoBuilder). */
	String averbaNFe(String usuario, String senha, String codatm, String xml) throws RemoteException;
}
