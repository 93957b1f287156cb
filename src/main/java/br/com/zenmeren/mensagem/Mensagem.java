package br.com.zenmeren.mensagem;

import java.io.Serializable;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.mensagem.cstat.Cstat;

/**
 * Mensagem de situacao de um documento ou lote: o codigo (cStat) e a descricao (xMotivo), devolvidos pela
 * SEFAZ ou proprios do motor (codigos 5000 a 5999). Os predicados dizem o que o codigo significa.
 */
public interface Mensagem extends Serializable {

	Cstat getCStat();

	String getDescricao();

	/** Modelo do documento a que a mensagem se refere; pode ser null. */
	MODELO_ME getModelo();

	default Integer getCodigo() {
		return getCStat().getCodigo();
	}

	default String getCodigoString() {
		return getCStat().getCodigoString();
	}

	/**
	 * No codes given yields false.
	 */
	default boolean is(int... codigos) {
		int c = getCodigo().intValue();
		for (int codigo : codigos) {
			if (c == codigo) {
				return true;
			}
		}
		return false;
	}

	default boolean isCstatOobj() {
		return getCStat().isCstatOobj();
	}

	default boolean isAutorizacaoHomologada() {
		return is(100, 150);
	}

	default boolean isCancelamentoHomologado() {
		// 155 also counts as a registered event.
		return is(101, 151, 155);
	}

	default boolean isInutilizacaoHomologada() {
		return is(102);
	}

	default boolean isLoteRecebido() {
		return is(103);
	}

	default boolean isLoteProcessado() {
		return is(104, 128);
	}

	default boolean isLoteEmProcessamento() {
		return is(105);
	}

	default boolean isUsoDenegado() {
		return is(110, 301, 302, 303);
	}

	default boolean isEpecHomologado() {
		return is(124);
	}

	default boolean isEventoRegistrado() {
		return is(135, 136, 155);
	}

	default boolean isEventoDuplicado() {
		return is(573);
	}

	default boolean isCstatSefaz() {
		return getCStat().isCstatSefaz();
	}

	default boolean isServicoEmOperacao() {
		return is(107);
	}

	/** Servico paralisado momentaneamente ou sem previsao. */
	default boolean isServicoEmManutencao() {
		return is(108, 109);
	}

	default boolean isEmissaoEmContingencia() {
		// Own code 5001; isSucesso counts it as success.
		return is(MensagemBuilder.EMISSAO_EM_CONTINGENCIA_OOBJ);
	}

	default boolean isEnvioEmailSucessoOobj() {
		return is(MensagemBuilder.ENVIO_EMAIL_SUCESSO_OOBJ);
	}

	/** Codigos de sucesso ou de situacao (1xx da SEFAZ e os proprios que nao sao rejeicao). */
	default boolean isSucesso() {
		int c = getCodigo().intValue();
		// Every 1xx counts, including 105 and 108; only 110 is excluded there as a denial.
		return (c >= 100 && c < 200 && !isUsoDenegado()) || isEmissaoEmContingencia() || isEnvioEmailSucessoOobj();
	}

	/** Rejeicoes da SEFAZ (2xx a 9xx, menos as denegacoes) e as rejeicoes proprias do motor. */
	default boolean isRejeicao() {
		// Everything else that is not a denial, including 999 and own codes other than 5001 and
		// 5113.
		return !isSucesso() && !isUsoDenegado();
	}

	/**
	 * Rejeicoes da propria consulta (consumo indevido, transmissor, ambiente, chave ou prazo de consulta), que
	 * nada dizem sobre a situacao do documento.
	 */
	default boolean isConsultaRejeitada() {
		return is(223, 226, 236, 252, 526, 656);
	}

	/**
	 * Resposta da SEFAZ que nao muda se o documento for enviado ou consultado de novo; em processamento,
	 * servico paralisado, consumo indevido e erro nao catalogado sao passageiros.
	 */
	default boolean isRespostaRetornoPermanente() {
		// Own codes (5000 to 5999) are never permanent here.
		return isCstatSefaz() && !is(105, 108, 109, 656, 999);
	}

	/** Evento processado com resposta definitiva: registrado ou rejeitado de forma permanente. */
	default boolean isRespostaEventoPermanente() {
		// A 656 or 999 rejection is transient, so it is not a final event answer.
		return isEventoRegistrado() || (isRejeicao() && isRespostaRetornoPermanente());
	}

	default boolean isRejeicaoDuplicidade() {
		return is(204, 539);
	}

	default boolean isRejeicaoDFeDenegada() {
		return is(205);
	}

	default boolean isRejeicaoFalhaSchema() {
		return is(215, 225, MensagemBuilder.FALHA_SCHEMA_OOBJ);
	}

	default boolean isRejeicaoChaveAcessoDifereCadastrada() {
		return is(216);
	}

	default boolean isRejeicaoNaoConstaSefaz() {
		return is(217);
	}

	default boolean isRejeicaoCnpjTransmissorDoLoteDiferenteDoCnpjTransmissorDaConsulta() {
		return is(223);
	}

	default boolean isRejeicaoDeCertificadoTransmissor() {
		return is(280, 281, 282, 283, 284, 285, 286);
	}

	default boolean isRejeicaoCodificacaoConteudoXml() {
		return is(402);
	}

	default boolean isRejeicaoEnvioSincrono() {
		return is(452);
	}

	default boolean isRejeicaoMesChaveAcessoDifereMesEmissao() {
		return is(554);
	}

	default boolean isRejeicaoCodNumericoChaveAcessoDifereCodNumericoDFe() {
		return is(562);
	}

	default boolean isRejeicaoChaveAcessoDifereExistente() {
		return is(613);
	}

	default boolean isRejeicaoConsumoIndevido() {
		return is(656);
	}

	default boolean isRejeicaoErroNaoCatalogado() {
		// Covers both SEFAZ 999 and own 5999.
		return is(999, MensagemBuilder.ERRO_NAO_CATALOGADO_OOBJ);
	}

	default boolean isRejeicaoSubstituicaoNaoPermitidaOobj() {
		return is(MensagemBuilder.SUBSTITUICAO_NAO_PERMITIDA_OOBJ);
	}

	default boolean isRejeicaoCnpjEmitenteInvalidoOobj() {
		return is(MensagemBuilder.CNPJ_CPF_INVALIDO_OOBJ);
	}
}
