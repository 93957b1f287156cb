/*
 * Turns a cancellation result into one pipe-delimited RETCANC line, overriding the string
 * conversion inherited from GeradorRespostaCancOobj, and claims only messages that
 * ConversorCancTxtSPAntigo recognizes.
 */
package br.com.zenmeren.me.retorno.txt;

import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.txt.ConversorCancTxtSPAntigo;
import br.com.zenmeren.me.retorno.oobj.GeradorRespostaCancOobj;
import br.com.zenmeren.nfe.RetCancNFeDocument;
import br.com.zenmeren.nfe.TRetCancNFe;

public class GeradorRespostaCancNfeTxtSp extends GeradorRespostaCancOobj
{
	@Override
	protected String converterRespostaString(RetCancNFeDocument retDoc)
	{
		TRetCancNFe.InfCanc inf = retDoc.getRetCancNFe().getInfCanc();
		StringBuilder sb = new StringBuilder();
		// Columns in order: environment, application version, status, reason, UF, key, receipt
		// time and protocol. A null in a checked column is written empty but keeps its pipe, so
		// every column stays at a fixed position.
		sb.append("RETCANC|");
		sb.append(inf.getTpAmb() != null ? inf.getTpAmb().toString() : "").append("|");
		sb.append(inf.getVerAplic() != null ? inf.getVerAplic() : "").append("|");
		sb.append(inf.getCStat()).append("|");
		sb.append(inf.getXMotivo()).append("|");
		sb.append(inf.getCUF() != null ? inf.getCUF().toString() : "").append("|");
		sb.append(inf.getChNFe() != null ? inf.getChNFe() : "").append("|");
		sb.append(inf.getDhRecbto() != null ? inf.getDhRecbto() : "").append("|");
		sb.append(inf.getNProt() != null ? inf.getNProt() : "").append("|");
		return sb.toString();
	}
	
	@Override
	public boolean reconhece(EMensagemCrua env)
	{
		return ConversorCancTxtSPAntigo.s_reconhece(env);
	}
}
