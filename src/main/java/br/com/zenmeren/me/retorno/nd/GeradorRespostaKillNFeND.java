/*
 * Builds the text reply for a kill request on a DFe from the envelope's EKillDFe entity. It
 * returns an empty list when the envelope has no entity. Recognition requires both the envelope
 * type and acceptance by ConversorKillNFeTxtNdd.
 */
package br.com.zenmeren.me.retorno.nd;

import br.com.zenmeren.me.entidade.EKillDFe;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeKillDFe;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.nd.ConversorKillNFeTxtNdd;
import br.com.zenmeren.me.retorno.GeradorRespostas;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.util.Data;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class GeradorRespostaKillNFeND implements GeradorRespostas {

	public List<EMensagemCrua> gerarResposta(EMensagemCrua env) {

		List<EMensagemCrua> lista = new ArrayList<EMensagemCrua>();

		// The cast throws ClassCastException for any other message type, so callers are expected
		// to check reconhece first.
		EEnvelopeKillDFe envelopeKillDFe = (EEnvelopeKillDFe) env;
		EKillDFe kill = envelopeKillDFe.getKillDFe();

		if (kill != null) {

			Long id = kill.getId();
			StringBuilder sb = new StringBuilder();

			// A missing id is written as "1" and a missing environment as "2", and the date is
			// always the current time.
			sb.append(id != null ? id : "1").append(";").append(kill.getCnpjEmit().getNoMask()).append(";")
					.append(kill.getTipoAmbiente() != null ? kill.getTipoAmbiente().getValue() : "2").append(";")
					.append(kill.getAno()).append(";").append(kill.getSerie()).append(";").append(kill.getNumero())
					.append(";").append(Data.formatarDataAtualWithTimezone()).append(";");

			Mensagem retorno = kill.getcStatRetorno();
			// Status code and description are appended only when a return status is set; otherwise
			// the line ends with the separator after the date.
			if (retorno != null) {
				sb.append(retorno.getCodigo()).append(";").append(retorno.getDescricao());
			}

			lista.add(RespostaNDUtil.gerarMensagemCrua(env.getMetaMensagem().getNome(), sb.toString(), new Date()));
		}

		return lista;
	}

	public boolean reconhece(EMensagemCrua msg) {

		if (msg instanceof EEnvelopeKillDFe) {
			if (ConversorKillNFeTxtNdd.getInstance(null).reconhece(msg)) {
				return true;
			}
		}

		return false;
	}
}
