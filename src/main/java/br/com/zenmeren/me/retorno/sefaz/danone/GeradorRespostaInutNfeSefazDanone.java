/*
 * Names the response file for a Danone voiding request as retInut_<first>_<last>_<date
 * part><seconds>_1.xml. Recognition is delegated to the Danone voiding converter, and the rest of
 * generation comes from the parent class.
 */
package br.com.zenmeren.me.retorno.sefaz.danone;

import br.com.zenmeren.me.entidade.envelope.EEnvelopeInutilizacao;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.sefaz.danone.ConversorInutilizacaoNfeSefazDanone;
import br.com.zenmeren.me.retorno.RetornoUtil;
import br.com.zenmeren.me.retorno.sefaz.openname.GeradorRespostasInutNFeSefazOpenName;
import br.com.zenmeren.util.Texto;

import java.util.Calendar;

public class GeradorRespostaInutNfeSefazDanone extends
		GeradorRespostasInutNFeSefazOpenName {

	@Override
	protected String getNomeArquivoRetorno(EMensagemCrua env) {
		final String nomeOriginal = env.getMetaMensagem().getNome();

		StringBuilder sb = new StringBuilder();

		sb.append("retInut_");

		String numIni, numFim;
		// Defaults to now, replaced by the receipt time only for an envelope that has one.
		Calendar cal = Calendar.getInstance();
		if (env instanceof EEnvelopeInutilizacao) {
			final EEnvelopeInutilizacao envInut = (EEnvelopeInutilizacao) env;
			numIni = envInut.getEInut().getNIni().toString();
			numFim = envInut.getEInut().getNFim().toString();
			if (envInut.getEInut().getDhRecebimento() != null)
				cal.setTime(envInut.getEInut().getDhRecebimento());
		} else {
			// For other messages the range is read from fixed positions in the incoming name:
			// characters 24–31 for the first number and 32–40 for the last. Each is passed through
			// Texto.removerZeroAEsquerda.
			numIni = Texto.removerZeroAEsquerda(nomeOriginal.substring(24, 32));
			numFim = Texto.removerZeroAEsquerda(nomeOriginal.substring(32, 41));
		}

		sb.append(numIni).append("_");
		sb.append(numFim).append("_");

		RetornoUtil.insereDadosDataNomeArquivoRetornoDanone(sb, cal);
		int segundo = cal.get(Calendar.SECOND);
		// After the helper's date part and the seconds, the name always ends in _1.xml.
		sb.append(Texto.alinhaDireitaTruncado(String.valueOf(segundo), 2, "0"))
				.append("_1");

		return sb.append(".xml").toString();
	}

	@Override
	public boolean reconhece(EMensagemCrua msg) {
		return ConversorInutilizacaoNfeSefazDanone.getInstance(null).reconhece(
				msg);
	}
}
