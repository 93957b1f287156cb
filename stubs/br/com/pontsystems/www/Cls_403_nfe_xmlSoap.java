/*
 * Substituto da interface gerada (Axis) do portal de recebimento de NF-e do Walmart.
 */
package br.com.pontsystems.www;

import java.math.BigDecimal;
import java.rmi.RemoteException;

public interface Cls_403_nfe_xmlSoap extends java.rmi.Remote {

	/** Envia o XML do emitente (tipo "J" para CNPJ, "F" para CPF). */
	SqlExecutionRetn fu_upld(String tipoUsuario, BigDecimal cpfCnpj, String xml) throws RemoteException;
}
