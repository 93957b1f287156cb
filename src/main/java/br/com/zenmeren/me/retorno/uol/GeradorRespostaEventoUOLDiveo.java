/*
 * Turns a recognized DFe event envelope into a single semicolon-separated reply message. Only
 * cancellation events get the "307"/"CAN" pair; every other event type gets "306"/"CCE". The
 * reply's name is the incoming message name with "resp" plus that code inserted before its "EV_"
 * marker.
 */
package br.com.zenmeren.me.retorno.uol;

import br.com.zenmeren.dfeholder.enums.TIPO_EVENTO_DFE;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeEventoDFe;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.entidade.envelope.EMetaMensagem;
import br.com.zenmeren.me.entidade.evento.EEventoDFe;
import br.com.zenmeren.me.recepcao.uol.ConversorEventoNFeUOLDiveo;
import br.com.zenmeren.me.retorno.GeradorRespostas;
import br.com.zenmeren.util.Data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class GeradorRespostaEventoUOLDiveo implements GeradorRespostas {

	@Override
	public boolean reconhece(EMensagemCrua msg) {
		// Recognition is delegated to the converter instance obtained with a null argument, so
		// this generator accepts exactly what that converter accepts.
		return ConversorEventoNFeUOLDiveo.getInstance(null).reconhece(msg);
	}

	@Override
	public List<EMensagemCrua> gerarResposta(EMensagemCrua env) {
		EEnvelopeEventoDFe envelope = null;
		// Any message that is not an event envelope yields an empty list instead of a reply.
		if (env instanceof EEnvelopeEventoDFe) {
			envelope = (EEnvelopeEventoDFe) env;
			EEventoDFe evento = envelope.getEvento();
			String nomeResposta, respostaRequisicao;
			
			TIPO_EVENTO_DFE tipoEvento = evento.getTipoEvento();
			switch (tipoEvento) {
				case CANCELAMENTO:
					respostaRequisicao = "307";
					nomeResposta = "CAN";
					break;
				default:
					respostaRequisicao = "306";
					nomeResposta = "CCE";
					break;
			}
			String cpfCnpj = evento.getCnpjAutorString();
			String chave = evento.getChaveAcessoString();
			Integer cOrgao = evento.getCodOrgaoInteiro();
			String xMotivo = evento.getJustificativa();
			Date dhRegEvento = evento.getDhRegEvento();
			Integer nSeq =  evento.getNumSeqEvento();
			Integer cStat = evento.getCStatInteiro();
			Long prot =  evento.getNProt();
			String xml = evento.getXmlEvento();
			
			StringBuilder conteudo = new StringBuilder();
			// The fields are: request code, two reserved blanks, author, access key, organ,
			// reason, registration time, sequence, status, a blank, protocol and the event XML. A
			// null status or protocol becomes an empty field.
			conteudo.append(respostaRequisicao).append(";")
			.append(";")    //reservado
			.append(";")    //reservado
			.append(cpfCnpj).append(";")
			.append(chave).append(";")
			.append(cOrgao).append(";")
			.append(xMotivo).append(";")
			.append(Data.formatarPadraoSefaz(dhRegEvento)).append(";")
			.append(nSeq).append(";")
			.append(cStat!=null?cStat:"").append(";")
			.append(";")
			.append(prot!=null?prot:"").append(";")
			.append(xml);
			
			EMensagemCrua msg = new EMensagemCrua();
			msg.setConteudo(conteudo.toString());
			msg.setMetaMensagem(new EMetaMensagem());
			
			String name = env.getMetaMensagem().getNome();
			
			// The search for "EV_" ignores case, so "nfe_ev_1.txt" with a cancellation becomes
			// "nfe_respCAN_ev_1.txt". If the marker is absent, indexOf returns -1 and insert
			// throws StringIndexOutOfBoundsException.
			int indexOf = name.toUpperCase().indexOf("EV_");
			String respName = new StringBuilder(name).insert(indexOf, new StringBuilder("resp").append(nomeResposta).append("_").toString()).toString();
			msg.getMetaMensagem().setNome(respName);
			List<EMensagemCrua> mensagens = new ArrayList<>();
			mensagens.add(msg);
			return mensagens;
		}
		return Collections.emptyList();
	}


}
