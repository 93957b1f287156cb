/*
 * Substituto do localizador gerado (Axis) do servico de recepcao de NF-e do Pao de Acucar (GPA): chama por SOAP o
 * endereco dado (o entregador o le do parametro dinamico EntregadorXmlPaoDeAcucar.URL).
 */
package servicos.gpanet.com.br;

import java.net.URL;
import java.rmi.RemoteException;
import java.util.Map;

import javax.xml.rpc.ServiceException;
import javax.xml.rpc.holders.StringHolder;

import br.com.zenmeren.parceiros.ChamadaSoap;

public class NfeServiceLocator {

	public NfeService getnfePort(URL endereco) throws ServiceException {
		return new Porta(endereco);
	}

	private static class Porta extends ChamadaSoap implements NfeService {

		Porta(URL endereco) {
			super(endereco, "http://servicos.gpanet.com.br/");
		}

		@Override
		public void recepcaoOperation(String cabecalho, String xml, StringHolder codigoRetorno,
				StringHolder mensagemRetorno) throws RemoteException {
			Map<String, String> r = chamar("recepcaoOperation", "nfeCabecMsg", cabecalho, "nfeDadosMsg", xml);
			codigoRetorno.value = r.get("codigoRetorno");
			mensagemRetorno.value = r.get("mensagemRetorno");
		}
	}
}
