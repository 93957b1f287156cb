/*
 * Response deliverer that claims every message, logging a warning, and whose entregar does
 * nothing, so responses are dropped.
 */
package br.com.zenmeren.me.retorno;

import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.retorno.exception.EntregaException;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Element;

public class DescartaEntregadorRespostas implements EntregadorResposta {
	private static final Logger LOG = Logger.getLogger(DescartaEntregadorRespostas.class);

	public DescartaEntregadorRespostas() {
	}
	/**
	 * Accepts a configuration element but reads nothing from it.
	 */
	public DescartaEntregadorRespostas(Element el) {
	}

	/**
	 * Always true, whatever the message list holds.
	 */
	@Override
	public boolean reconhece(EMensagemCrua msgProc, List<EMensagemCrua> msgs) {
		LOG.warn(new StringBuilder("Descartando mensagem (nao entregarei resposta): ").append(msgProc.getIdentificacao()).toString());
		return true;
	}

	@Override
	public void entregar(List<EMensagemCrua> list, Map<String, ? extends Object> props) throws EntregaException {
	}
}
