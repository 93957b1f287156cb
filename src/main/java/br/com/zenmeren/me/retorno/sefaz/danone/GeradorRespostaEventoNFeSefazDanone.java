/*
 * Names the response files for Danone NF-e events, either MDe or cancellation, each recognised
 * through its own Danone converter. The rest of response generation comes from the parent class.
 * Time and key come from the event envelope when there is one; otherwise they come from the
 * current time and the incoming file name.
 */
package br.com.zenmeren.me.retorno.sefaz.danone;

import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeEventoDFe;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.sefaz.danone.ConversorEventoCancelamentoNFeXmlSefazDanone;
import br.com.zenmeren.me.recepcao.sefaz.danone.ConversorEventoNfeXmlSefazDanone;
import br.com.zenmeren.me.retorno.RetornoUtil;
import br.com.zenmeren.me.retorno.sefaz.openname.GeradorRespostasEventoNFeSefazOpenName;
import br.com.zenmeren.util.Texto;

import java.util.Calendar;

import org.apache.log4j.Logger;

public class GeradorRespostaEventoNFeSefazDanone extends
		GeradorRespostasEventoNFeSefazOpenName {

	private static final Logger LOG = Logger
			.getLogger(GeradorRespostaEventoNFeSefazDanone.class);

	@Override
	protected String getNomeArquivoRetorno(EMensagemCrua env) {
		final String nomeOriginal = env.getMetaMensagem().getNome();

		ChaveAcesso chaveAcesso = null;
		// Defaults to now; only an EEnvelopeEventoDFe replaces it with the event's registration
		// time.
		Calendar cal = Calendar.getInstance();

		if (env instanceof EEnvelopeEventoDFe) {
			EEnvelopeEventoDFe envEvento = (EEnvelopeEventoDFe) env;
			cal.setTime(envEvento.getEvento().getDhRegEvento());
			chaveAcesso = envEvento.getEvento().getChaveAcesso();
		}

		StringBuilder sb = new StringBuilder();

		// MDe is tested first, so a message both converters recognise gets the retMDe_ prefix. If
		// neither matches, no prefix is written, and a message that is not an event envelope keeps
		// a null key.
		if (reconheceEventoMDeSefaz(env)) {
			sb.append("retMDe_");
			// Without an envelope, the key is taken from the name's first ChaveAcesso.TAMANHO
			// characters. A name shorter than that throws StringIndexOutOfBoundsException.
			if (chaveAcesso == null)
				chaveAcesso = new ChaveAcesso(nomeOriginal.substring(0, ChaveAcesso.TAMANHO));
		} else if (reconheceEventoCancelamentoSefaz(env)) {
			sb.append("retCanc_");
			// For cancellation the key is read from characters 6 to 49 of the incoming name.
			if (chaveAcesso == null)
				chaveAcesso = new ChaveAcesso(nomeOriginal.substring(6, 50));
		}

		if (chaveAcesso != null)
			sb.append(chaveAcesso.getNoMask()).append("_");
		else
			GeradorRespostaEventoNFeSefazDanone.LOG
					.warn("Chave de Acesso eh nula, nome arquivo retorno ficara incompleto");

		// The helper writes the date part into the builder. The seconds follow here, then the
		// key's numeric code and check digit when a key exists.
		RetornoUtil.insereDadosDataNomeArquivoRetornoDanone(sb, cal);

		int segundo = cal.get(Calendar.SECOND);
		sb.append(Texto.alinhaDireitaTruncado(String.valueOf(segundo), 2, "0"))
				.append("_");

		if (chaveAcesso != null)
			sb.append(chaveAcesso.getCodigoNumerico())
					.append(chaveAcesso.getDv());

		return sb.append(".xml").toString();
	}

	@Override
	public boolean reconhece(EMensagemCrua msg) {
		if (reconheceEventoMDeSefaz(msg) || reconheceEventoCancelamentoSefaz(msg))
			return true;
		else
			return false;
	}

	private boolean reconheceEventoCancelamentoSefaz(EMensagemCrua msg) {
		return ConversorEventoCancelamentoNFeXmlSefazDanone.getInstance(null)
				.reconhece(msg);
	}

	private boolean reconheceEventoMDeSefaz(EMensagemCrua msg) {
		return ConversorEventoNfeXmlSefazDanone.getInstance(null).reconhece(msg);
	}
}
