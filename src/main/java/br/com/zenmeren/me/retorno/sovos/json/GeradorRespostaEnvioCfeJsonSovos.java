/*
 * Turns a CF-e send result into a Sovos JSON response. gerarResposta may first save the CF-e to a
 * folder. A carried exception, a SAT return without a consultation key, or an XML binding failure
 * each go to GeradorRespostaCruaLoteJsonSovos as an error JSON. Only a bound return that has a key
 * reaches JsonSovosRetornoLoteCfeBuilder. Recognition is left entirely to the injected recognizer.
 */
package br.com.zenmeren.me.retorno.sovos.json;

import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.entidade.envelope.sat.EEnvelopeRetornoSAT;
import br.com.zenmeren.me.entidade.envelope.xmlbind.sat.EnvelopeRetornoSatXmlBind;
import br.com.zenmeren.me.recepcao.ReconhecedorMensagemCrua;
import br.com.zenmeren.me.recepcao.sovos.json.ReconhecedorJsonSovos;
import br.com.zenmeren.me.retorno.RetornoUtil;
import br.com.zenmeren.me.retorno.sat.GeradorRespostaSAT;
import br.com.zenmeren.me.retorno.sovos.GeradorRespostaEnvioCfeTxtSovos;
import br.com.zenmeren.util.exception.BindingException;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class GeradorRespostaEnvioCfeJsonSovos extends GeradorRespostaSAT {

	private final ReconhecedorMensagemCrua reconhecedorMensagemCrua;

	private static final Logger LOG = Logger.getLogger(GeradorRespostaEnvioCfeTxtSovos.class);


	public GeradorRespostaEnvioCfeJsonSovos() {
		this(ReconhecedorJsonSovos.newReconhecedorCfeEnvio());
	}

	/**
	 * reconhece answers with this recognizer alone, so any recognizer passed here decides which
	 * messages this generator takes.
	 */
	public GeradorRespostaEnvioCfeJsonSovos(ReconhecedorMensagemCrua reconhecedorMensagemCrua) {
		this.reconhecedorMensagemCrua = reconhecedorMensagemCrua;
	}

	@Override
	public boolean reconhece(EMensagemCrua msg) {
		return reconhecedorMensagemCrua.reconhece(msg);
	}

	public List<EMensagemCrua> gerarResposta(EMensagemCrua env) {
		// This name is used only on the success path; error responses are named by
		// GeradorRespostaCruaLoteJsonSovos.
		String nomeArquivoRetorno = getNomeArquivoRetorno(env);
		// Saving runs before the exception check, so it also happens for failed messages.
		if (isSalvarEmPastaHabilitado()) {
			salvarCFeNaPasta(env);
		}

		Exception exception = env.getException();

		if (exception != null) {
			return new GeradorRespostaCruaLoteJsonSovos().gerarResposta(env);
		}

		try {
			EEnvelopeRetornoSAT retornoSat = EnvelopeRetornoSatXmlBind.unbind(env.getConteudo());

			// A blank key is handled as a failure, and the reason joins the SAT code and message
			// with a dash: code 123 and message "Erro" give "123-Erro".
			if(StringUtils.isBlank(retornoSat.getChaveConsulta())) {
				StringBuilder motivo = new StringBuilder();
						motivo.append(retornoSat.getCodSAT());
						motivo.append("-");
						motivo.append(retornoSat.getMsgSAT());
				return new GeradorRespostaCruaLoteJsonSovos().gerarResposta(env, motivo.toString());
			}
			JsonSovosRetornoLoteCfeBuilder builder = new JsonSovosRetornoLoteCfeBuilder();

			// The builder also receives the incoming message name alongside the bound return.
			String resposta = builder.montarRetornoSat(retornoSat, env.getMetaMensagem().getNome());
			return RetornoUtil.gerarListMensagemCrua(nomeArquivoRetorno, resposta);

		} catch (BindingException e) {
			// The full incoming content is logged so the unbindable XML can be inspected; the
			// response carries only the binding error message.
			LOG.error("Falha ao gerar resposta para a mensagem do seguinte conteudo: " + env.getConteudo());
			return new GeradorRespostaCruaLoteJsonSovos().gerarResposta(env, e.getMessage());
		}
	}

	protected ReconhecedorMensagemCrua getReconhecedorMensagemCrua() {
		return reconhecedorMensagemCrua;
	}
}
