/*
 * Substituto do localizador gerado (Axis) do portal de recebimento de NF-e do Walmart: chama por SOAP o endereco
 * dado (os entregadores o leem das configuracoes URL_ENTREGADOR_WALMART e URL_ENTREGADOR_WALMART_2).
 */
package br.com.pontsystems.www;

import java.math.BigDecimal;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.Map;

import javax.xml.rpc.ServiceException;

import br.com.zenmeren.parceiros.ChamadaSoap;

public class Cls_403_nfe_xmlLocator {

	public Cls_403_nfe_xmlSoap getcls_403_nfe_xmlSoap(URL endereco) throws ServiceException {
		return new Porta(endereco);
	}

	private static class Porta extends ChamadaSoap implements Cls_403_nfe_xmlSoap {

		Porta(URL endereco) {
			super(endereco, "http://www.pontsystems.com.br/");
		}

		@Override
		public SqlExecutionRetn fu_upld(String tipoUsuario, BigDecimal cpfCnpj, String xml) throws RemoteException {
			Map<String, String> r = chamar("fu_upld", "tp_usr", tipoUsuario, "nr_cpf_cnpj", cpfCnpj, "xml", xml);
			return new SqlExecutionRetn(r.get("return_code"), r.get("return_chav"));
		}
	}
}
