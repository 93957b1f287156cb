/*
 * Answers a raw INI NF-e lot message that is still a plain EMensagemCrua. It builds an Oobj
 * receipt-query return from the message, renders it with the text layout of
 * GeradorRespostaLoteNfeIni and wraps it under a derived reply name. The static naming helper is
 * also used by the e-mail and lot INI generators.
 */
package br.com.zenmeren.me.retorno.ini;

import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.ini.ConversorLoteNfeIniXmlAntigo;
import br.com.zenmeren.me.retorno.GeradorRespostas;
import br.com.zenmeren.me.retorno.RetornoUtil;
import br.com.zenmeren.me.retorno.oobj.GeradorRespostaOobjUtil;
import br.com.zenmeren.nfe.RetConsReciNFeDocument;

import java.util.List;

public class GeradorRespostaCruaIni implements GeradorRespostas
{
	protected static String getNomeArqRetorno(EMensagemCrua env)
	{
		// Markers are tried in order (nota, cancel, inutiliza, email), each at its last
		// occurrence, and "resp-" is inserted before the first one found. For example,
		// "lote-nota.txt" becomes "lote-resp-nota.txt". If no marker is present, i stays -1 and
		// insert throws.
		String nome = env.getMetaMensagem().getNome();
		String id = "nota";		
		int i = nome.lastIndexOf(id);
		if (i < 0)
		{
			id = "cancel";
			i = nome.lastIndexOf(id);
		}
		if (i < 0)
		{
			id = "inutiliza";
			i = nome.lastIndexOf(id);
		}
		if (i < 0)
		{
			id = "email";
			i = nome.lastIndexOf(id);
		}
		StringBuilder sb = new StringBuilder(nome.length()+5);
		sb.append(nome); sb.insert(i, "resp-");
		return sb.toString();
	}

	public boolean reconhece(EMensagemCrua env)
	{
		// aqui devemos ver se e possivel identificar o tipo de mensagem atraves
		//  do texto em si
		if (env.getClass().equals(EMensagemCrua.class) && 
				ConversorLoteNfeIniXmlAntigo.s_reconhece(env))
		{
			return true;
		}
		return false;
	}	

	public List<EMensagemCrua> gerarResposta(EMensagemCrua env)
	{
		// A null second argument is passed, and the resulting return document feeds both the text
		// body and nothing else.
		RetConsReciNFeDocument retDoc = GeradorRespostaOobjUtil.gerarRetornoOobj(env, null);
		return RetornoUtil.gerarListMensagemCrua(getNomeArqRetorno(env), gerarTxtRetorno(retDoc));
	}
	
	private String gerarTxtRetorno(RetConsReciNFeDocument retDoc)
	{
		return GeradorRespostaLoteNfeIni.s_gerarConteudo(retDoc);
	}
}
