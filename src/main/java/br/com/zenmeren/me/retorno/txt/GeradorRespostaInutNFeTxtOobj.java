/*
 * Writes inutilization replies as a single pipe-delimited A line with eleven fields after the
 * letter. gerarResposta dispatches on runtime type. An inutilization envelope gets a line filled
 * from its result entity, and any other message gets an error line built from its attached
 * validation exception. Both lines are returned through RetornoUtil.gerarListMensagemCrua under
 * the return file name from getNomeArquivoRetorno.
 */
package br.com.zenmeren.me.retorno.txt;

import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.me.entidade.EInutilizacao;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeInutilizacao;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.exception.ValidacaoException;
import br.com.zenmeren.me.recepcao.txt.ConversorInutNfeTxtSPAntigo;
import br.com.zenmeren.me.retorno.RetornoUtil;
import br.com.zenmeren.me.retorno.oobj.GeradorRespostaInutNFeXmlOobj;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.nfe.ConfigFactoryDelegate;
import br.com.zenmeren.util.Data;

import java.util.List;

/**
 * Gerador de Reposta de Inutilização no formato TXT Oobj
 *  
 *
 */
public class GeradorRespostaInutNFeTxtOobj extends GeradorRespostaInutNFeXmlOobj {
	
	@Override
	public List<EMensagemCrua> gerarResposta(EMensagemCrua msg) {
		// The cast selects the EEnvelopeInutilizacao overload. Overloads are resolved statically,
		// so passing msg directly would reach the error variant.
		if (msg instanceof EEnvelopeInutilizacao){
			EEnvelopeInutilizacao env = (EEnvelopeInutilizacao)msg;
			return _gerarResposta(env);
		}
		return _gerarResposta(msg);
	}
	
	/**
	 * Environment from global configuration, used when the message carries none. It is protected
	 * so subclasses can replace it.
	 */
	protected TIPO_AMBIENTE getAmbienteConfig() {
		return ConfigFactoryDelegate.getInstance().getAmbiente();
	}
	
	/*
	 * Gera resposta quando não conseguiu conversor
	 */
	@Override
	protected List<EMensagemCrua> _gerarResposta(EMensagemCrua msg) {
		// This expects an exception attached to the message, whose Mensagem supplies the status
		// code and text.
		ValidacaoException ve = msg.getException();
		
		StringBuilder sb = new StringBuilder(512);
		sb.append("A|");
		sb.append(getAmbienteConfig().getValueString()).append("|");
		sb.append(ve.getMensagem().getCodigoString()).append("|");
		// Pipes in the description become "(ou)", so the text cannot add columns.
		sb.append(ve.getMensagem().getDescricao().replaceAll("\\|", "(ou)")).append("|");
		// Eight empty columns keep the error line the same width as a success line.
		sb.append("").append("|");
		sb.append("").append("|");
		sb.append("").append("|");
		sb.append("").append("|");
		sb.append("").append("|");
		sb.append("").append("|");
		sb.append("").append("|");
		sb.append("").append("|");
		
		return RetornoUtil.gerarListMensagemCrua(getNomeArquivoRetorno(msg), sb.toString());
	}

	@Override
	protected List<EMensagemCrua> _gerarResposta(EEnvelopeInutilizacao env) {
		EInutilizacao einut = env.getEInut();
		// A missing cStat means no reply is written. After a half-second pause, the call fails
		// with a RuntimeException.
		if (einut.getCStat() == null) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				// This restores the interrupt flag, and the exception below is still thrown.
				Thread.currentThread().interrupt();
			}
			throw new RuntimeException("Erro inesperado: retorno de inutilizacao sem cStat");
		}
		
		StringBuilder sb = new StringBuilder(512);
		sb.append("A|");
		// The reply's own tpAmb wins, and configuration fills in only when it is null.
		sb.append((einut.getTpAmb() != null ? einut.getTpAmb() : getAmbienteConfig()).getValueString()).append("|");
		Mensagem cstat = einut.getCStat();
		sb.append(cstat.getCodigoString()).append("|");
		sb.append(cstat.getDescricao()).append("|");
		sb.append(einut.getUf().getCodIbgeString()).append("|");
		sb.append(einut.getAnoString()).append("|");
		sb.append(einut.getCnpjEmitString()).append("|");
		sb.append(einut.getSerie().toString()).append("|");
		sb.append(einut.getNIni().toString()).append("|");
		sb.append(einut.getNFim().toString()).append("|");
		// Optional columns become empty strings but keep their separator, so later column
		// positions never shift.
		sb.append(einut.getDhRecebimento() != null ? Data.formatarDataXmlRetorno(einut.getDhRecebimento(), einut.getUf()) : "").append("|");
		sb.append(einut.getNProt() != null ? einut.getNProt().toString() : "").append("|");
		
		return RetornoUtil.gerarListMensagemCrua(getNomeArquivoRetorno(env), sb.toString());
	}

	@Override
	public boolean reconhece(EMensagemCrua env) {
		return ConversorInutNfeTxtSPAntigo.s_reconhece(env);
	}
	
}
