/*
 * Builds the INI-style text reply for an NF-e cancellation by flattening the cancellation return
 * document into CRLF-separated key=value lines. The reply file name is derived from the incoming
 * message name. Recognition is the INI cancellation converter's own test, and the rest of the flow
 * is inherited from the Oobj cancellation generator.
 */
package br.com.zenmeren.me.retorno.ini;

import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.ini.ConversorCancNfeIni;
import br.com.zenmeren.me.retorno.oobj.GeradorRespostaCancOobj;
import br.com.zenmeren.nfe.RetCancNFeDocument;
import br.com.zenmeren.nfe.TRetCancNFe;

public class GeradorRespostaCancNfeIni 
	extends GeradorRespostaCancOobj
{
	/**
	 * Resultado and Mensagem lines are always written, while ChaveNFe and nProtocolo are added
	 * only when set, so a return with neither gives exactly two lines.
	 */
	protected String converterRespostaString(RetCancNFeDocument retDoc)
	{
		StringBuilder sb = new StringBuilder();
		TRetCancNFe.InfCanc inf = retDoc.getRetCancNFe().getInfCanc();
		sb.append("Resultado="); sb.append(inf.getCStat());
		sb.append("\r\nMensagem="); sb.append(inf.getXMotivo());
		if (inf.isSetChNFe())
		{
			sb.append("\r\nChaveNFe="); sb.append(inf.getChNFe());
		}
		if (inf.isSetNProt())
		{
			sb.append("\r\nnProtocolo="); sb.append(inf.getNProt());			
		}
		return sb.toString();
	}

	@Override
	protected String getNomeArquivoRetorno(ChaveAcesso ch, EMensagemCrua env) 
	{
		String nome = env.getMetaMensagem().getNome();
		// The last "cancel" is the insertion point, so "x-cancel.txt" becomes "x-resp-cancel.txt".
		// A name without "cancel" gives -1, and insert then throws
		// StringIndexOutOfBoundsException.
		int i = nome.lastIndexOf("cancel");
		StringBuilder sb = new StringBuilder(nome.length()+5);
		sb.append(nome);
		sb.insert(i, "resp-");
		return sb.toString();
	}

	public boolean reconhece(EMensagemCrua env)
	{
		return ConversorCancNfeIni.getInstance(null).reconhece(env);
	}

	@Override
	protected String getChaveAcesso(EMensagemCrua msg)
	{
		// No access key is read from the raw message here, and null is returned for every input.
		return null;
	}
}
