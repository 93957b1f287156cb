/*
 * Names the response file for a Danone NF-e lot as retEnvio_<key>_<date and time>_<numeric
 * code><check digit>.xml, taking the key from the lot's first NF-e. Response generation itself
 * comes from the parent class. Only EEnvelopeLote messages that the Danone submission converter
 * recognises are accepted.
 */
package br.com.zenmeren.me.retorno.sefaz.danone;

import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.entidade.ELotePojo;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeLote;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.sefaz.danone.ConversorEnvioNFeXmlSefazDanone;
import br.com.zenmeren.me.retorno.sefaz.openname.GeradorRespostasLoteNFeSefazOpenName;
import br.com.zenmeren.util.Texto;

import java.util.Calendar;

public class GeradorRespostasLoteNfeSefazDanone extends
		GeradorRespostasLoteNFeSefazOpenName {

	@Override
	protected String getNomeArqRetorno(EEnvelopeLote env) {
		StringBuilder sb = new StringBuilder();

		sb.append("retEnvio_");

		// Only the first NF-e's key is used, for both the prefix and the suffix, so a lot with
		// several notes is named after its first one.
		final ChaveAcesso chaveAcesso = env.getLote().getPrimeiraME()
				.getChaveAcesso();
		sb.append(chaveAcesso.getNoMask() + "_");

		// usa a data de processamento do lote, se houver; senao, a data atual
		Calendar calendar = Calendar.getInstance();
		ELotePojo lote = env.getLote();
		if (lote.getDataHoraProcessamento() != null)
			calendar.setTime(lote.getDataHoraProcessamento());

		String dia = Texto.alinhaDireitaTruncado(
				String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)), 2, "0");
		sb.append(dia + "_");

		// Calendar.MONTH is zero-based, hence +1; HOUR_OF_DAY keeps the 24-hour clock, so 2:05 pm
		// writes hour 14 and minute 05.
		String mes = Texto.alinhaDireitaTruncado(
				String.valueOf((calendar.get(Calendar.MONTH) + 1)), 2, "0");
		sb.append(mes + "_");

		String ano = String.valueOf(calendar.get(Calendar.YEAR));
		sb.append(ano + "-");

		String hora = Texto.alinhaDireitaTruncado(
				String.valueOf(calendar.get(Calendar.HOUR_OF_DAY)), 2, "0");
		sb.append(hora);

		String minuto = Texto.alinhaDireitaTruncado(
				String.valueOf(calendar.get(Calendar.MINUTE)), 2, "0");
		sb.append(minuto);

		String segundo = Texto.alinhaDireitaTruncado(
				String.valueOf(calendar.get(Calendar.SECOND)), 2, "0");
		sb.append(segundo + "_");

		sb.append(chaveAcesso.getCodigoNumerico() + chaveAcesso.getDv());
		sb.append(".xml");

		return sb.toString();
	}

	@Override
	public boolean reconhece(EMensagemCrua env) {
		// Both conditions must hold: the message must be an EEnvelopeLote and the Danone converter
		// must recognise it.
		if (env instanceof EEnvelopeLote
				&& ConversorEnvioNFeXmlSefazDanone.getInstance(null)
						.reconhece(env))
			return true;
		else
			return false;
	}
}
