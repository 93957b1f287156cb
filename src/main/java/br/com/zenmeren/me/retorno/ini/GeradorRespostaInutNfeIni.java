/*
 * Produces the INI text reply for an NF-e number-range invalidation. Processed envelopes report
 * the invalidation status and echo its range fields, and other raw messages report their
 * validation error. Each reply is a CRLF key=value text wrapped by RetornoUtil under a name with
 * "resp-" inserted before "inutiliza".
 */
package br.com.zenmeren.me.retorno.ini;

import br.com.zenmeren.me.entidade.EInutilizacao;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeInutilizacao;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.exception.ValidacaoException;
import br.com.zenmeren.me.recepcao.ini.ConversorInutNfeIni;
import br.com.zenmeren.me.retorno.RetornoUtil;
import br.com.zenmeren.me.retorno.oobj.GeradorRespostaInutNFeXmlOobj;

import java.util.List;

public class GeradorRespostaInutNfeIni
	extends GeradorRespostaInutNFeXmlOobj
{
	@Override
	public List<EMensagemCrua> gerarResposta(EMensagemCrua msg)
	{
		// Overloads are chosen at compile time, so the cast is what routes envelopes to the
		// detailed version instead of the error-only one.
		if (msg instanceof EEnvelopeInutilizacao)
		{
			EEnvelopeInutilizacao env = (EEnvelopeInutilizacao)msg;
			return _gerarResposta(env);
		}	
		return _gerarResposta(msg);
	}

	protected List<EMensagemCrua> _gerarResposta(EMensagemCrua msg)
	{
		// Expects the raw message to carry a ValidacaoException, whose Mensagem supplies both the
		// code and the description.
		ValidacaoException ve = msg.getException();
		StringBuilder sb = new StringBuilder(512);
		sb.append("Resultado=").append(ve.getMensagem().getCodigoString());
		sb.append("\r\nMensagem=").append(ve.getMensagem().getDescricao());
		
		return RetornoUtil.gerarListMensagemCrua(getNomeArquivoRetorno(msg), sb.toString());
	}
	
	protected List<EMensagemCrua> _gerarResposta(EEnvelopeInutilizacao env)
	{
		EInutilizacao einut = env.getEInut();
		// An envelope without cStat cannot be answered. The method pauses about 500 ms, ignoring
		// interruption, then throws a RuntimeException.
		if (einut.getCStat() == null)
		{
			try {Thread.sleep(500);} catch (InterruptedException ie) {}
			throw new RuntimeException("Erro inesperado: retorno de inutilizacao sem cStat");
		}
		StringBuilder sb = new StringBuilder(512);
		sb.append("Resultado=").append(einut.getCStat().getCodigoString());
		sb.append("\r\nMensagem=").append(einut.getCStat().getDescricao());
		// Only nProtocolo is optional. The UF, year, CNPJ, model, series, range bounds and
		// justification lines are always written.
		if (einut.getNProt() != null)
			sb.append("\r\nnProtocolo=").append(einut.getNProt());
		sb.append("\r\nCODIGOUF=").append(einut.getUf().getCodIbgeString());
		sb.append("\r\nANO=").append(einut.getAnoString());
		sb.append("\r\nCNPJ=").append(einut.getCnpjEmitString());
		sb.append("\r\nMODELO=").append(einut.getModString());
		sb.append("\r\nSERIE=").append(einut.getSerie().toString());
		sb.append("\r\nNFEINI=").append(einut.getNIni().toString());
		sb.append("\r\nNFEFIM=").append(einut.getNFim().toString());
		sb.append("\r\nJUSTIFICATIVA=").append(einut.getJustificativa());
		
		return RetornoUtil.gerarListMensagemCrua(getNomeArquivoRetorno(env), sb.toString());
	}

	@Override
	protected String getNomeArquivoRetorno(EMensagemCrua env) 
	{
		String nome = env.getMetaMensagem().getNome();
		// Unlike the other INI generators, this uses the first "inutiliza", so "inutiliza-1.txt"
		// becomes "resp-inutiliza-1.txt". An absent marker makes insert throw.
		int i = nome.indexOf("inutiliza");
		StringBuilder sb = new StringBuilder(nome.length()+5);
		sb.append(nome); sb.insert(i, "resp-");
		return sb.toString();
	}

	public boolean reconhece(EMensagemCrua env)
	{
		return ConversorInutNfeIni.getInstance(null).reconhece(env);
	}
}
