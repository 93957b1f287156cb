/*
 * Base class for CF-e sending converters. Subclasses supply one pre-converter chain per layout
 * version (0.06, 0.07 and 0.08), and getPreConversores joins them in that order. The raw XML that
 * reaches montarMensagemProcessavel is turned into a SAT envelope by ConversorEnvelopeCFe. Model
 * and operation are fixed as SAT CF-e and sending for every subclass.
 */
package br.com.zenmeren.me.recepcao.sat;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.OPERACAO;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.me.entidade.EConteudoCustomizado;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.entidade.envelope.EMensagemProcessavel;
import br.com.zenmeren.me.entidade.envelope.sat.EEnvelopeSat;
import br.com.zenmeren.me.recepcao.AbstractConversorBase;
import br.com.zenmeren.me.recepcao.PreConversor;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.mensagem.MensagemBuilder;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractConversorEnvioCFe extends AbstractConversorBase {

	private static final Logger LOGGER = LoggerFactory.getLogger(AbstractConversorEnvioCFe.class);

	protected AbstractConversorEnvioCFe(Element xconv) {
		super(xconv);
	}
	
	@Override
	public List<PreConversor> getPreConversores() {
		// A fresh list on each call. Null version lists are skipped and the order is 0.06, 0.07,
		// 0.08. With three chains of four steps each, the result has twelve entries.
		List<PreConversor> list = new ArrayList<>();
		List<PreConversor> auxlist = getPreConversoresV0_06();
		if(auxlist != null){
			list.addAll(auxlist);
		}
		
		auxlist = getPreConversoresV0_07();
		if(auxlist != null){
			list.addAll(auxlist);
		}
		
		auxlist = getPreConversoresV0_08();
		if(auxlist != null){
			list.addAll(auxlist);
		}
		return list;
	}
	
	protected abstract List<PreConversor> getPreConversoresV0_06();
	
	protected abstract List<PreConversor> getPreConversoresV0_07();
	
	protected abstract List<PreConversor> getPreConversoresV0_08();
	
	@Override
	protected EMensagemProcessavel montarMensagemProcessavel(EMensagemCrua msg, EConteudoCustomizado ecustom, VERSAO_ME versao)
			throws ConversaoException {

		String xml = msg.getConteudo();

		// Only XML that EEnvelopeSat recognises as a sending document is converted. Anything else
		// is rejected as a schema failure.
		if (EEnvelopeSat.isEnvio(xml)) {
			EEnvelopeSat emp = ConversorEnvelopeCFe.converter(xml, ecustom);

			// The envelope carries the raw message's metadata and is marked as inbound.
			emp.setMetaMensagem(msg.getMetaMensagem());
			emp.setDirecao(EMensagemCrua.DIRECAO.ENTRADA);

			LOGGER.debug(emp.getConteudo());
			return emp;
		}

		throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaSchema(),
				"Arquivo nao \u00e9 um documento XML de CFe.");
	}

	@Override
	public MODELO_ME getModelo() {
		return MODELO_ME.SAT_CFE;
	}

	@Override
	public OPERACAO getOperacao() {
		return OPERACAO.ENVIO;
	}
	
	/**
	 * Para cfe nao ha versao informada pelo ERP.
	 */
	@Override
	protected String getVersaoInformadaErp(EMensagemCrua emsg) {
		return null;
	}
}
