/*
 * Catalogs event types with their code, description, detail flags and the models each one applies
 * to, and answers lookups by code, by model or by description. Each constant packs its detail
 * rules into a bit mask built from F; the justification, nProt, layout and recipient queries read
 * that mask through tem. The lookups scan values() in declaration order, so where a code or
 * description repeats, the earlier constant wins unless a model narrows the match.
 */
package br.com.zenmeren.dfeholder.enums;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Tipos de evento (tpEvento) dos documentos fiscais eletronicos, com o codigo e a descricao (descEvento) dos
 * leiautes. O mesmo codigo pode valer para mais de um modelo (ex.: 110111, cancelamento) ou ter sentidos
 * diferentes em modelos diferentes (ex.: 110112), por isso cada constante diz a quais modelos se aplica.
 */
public enum TIPO_EVENTO_DFE {

	/**
	 * Arguments are the code, the description, the F flag mask and then the models; a mask of 0,
	 * as here, means none of the detail rules apply.
	 */
	CARTA_CORRECAO(110110, "Carta de Correção", 0, MODELO_ME.NFE, MODELO_ME.CTE, MODELO_ME.CTE_OS),
	CANCELAMENTO(110111, "Cancelamento", F.JUST | F.NPROT, MODELO_ME.NFE, MODELO_ME.NFCE, MODELO_ME.CTE, MODELO_ME.CTE_OS, MODELO_ME.MDFE),
	/**
	 * Shares code 110112 with ENCERRAMENTO; only the model lists (NFC-e versus MDF-e) tell the two
	 * apart, and only in fromId(modelo, ...).
	 */
	CANCELAMENTO_SUBSTITUICAO(110112, "Cancelamento por substituicao", F.JUST | F.NPROT | F.NOVO_LEIAUTE, MODELO_ME.NFCE),
	ENCERRAMENTO(110112, "Encerramento", F.NPROT, MODELO_ME.MDFE),
	EPEC_CTE(110113, "EPEC", F.JUST, MODELO_ME.CTE),
	INCLUSAO_CONDUTOR(110114, "Inclusao Condutor", 0, MODELO_ME.MDFE),
	INCLUSAO_DFE(110115, "Inclusao DF-e", F.NPROT, MODELO_ME.MDFE),
	PAGTO_OPERACAO(110116, "Pagamento Operacao MDF-e", F.NPROT, MODELO_ME.MDFE),
	ALTERACAO_PAGAMENTO_SERVICO_TRANSPORTE(110118, "Alteracao Pagamento Servico MDFe", F.NPROT, MODELO_ME.MDFE),
	COMPROVANTE_ENTREGA_NFE(110130, "Comprovante de Entrega da NF-e", F.NOVO_LEIAUTE, MODELO_ME.NFE),
	CANCELAMENTO_COMPROVANTE_ENTREGA_NFE(110131, "Cancelamento Comprovante de Entrega da NF-e", F.NOVO_LEIAUTE | F.NPROT_EVENTO, MODELO_ME.NFE),
	EPEC_NFE(110140, "EPEC", F.NOVO_LEIAUTE, MODELO_ME.NFE, MODELO_ME.NFCE),
	REGISTRO_MULTIMODAL(110160, "Registro Multimodal", 0, MODELO_ME.CTE),
	COMPROVANTE_ENTREGA_ELETRONICO(110180, "Comprovante de Entrega do CT-e", F.NPROT, MODELO_ME.CTE),
	CANCELAMENTO_COMPROVANTE_ENTREGA_ELETRONICO(110181, "Cancelamento do Comprovante de Entrega do CT-e", F.NPROT | F.NPROT_EVENTO, MODELO_ME.CTE),
	INSUCESSO_ENTREGA_CTE(110190, "Insucesso na Entrega do CT-e", F.NPROT, MODELO_ME.CTE),
	CANCELAMENTO_INSUCESSO_ENTREGA_CTE(110191, "Cancelamento do Insucesso de Entrega do CT-e", F.NPROT | F.NPROT_EVENTO, MODELO_ME.CTE),
	PEDIDO_PRORROGACAO_1_PRAZO(111500, "Pedido de Prorrogação", F.NPROT, MODELO_ME.NFE),
	PEDIDO_PRORROGACAO_2_PRAZO(111501, "Pedido de Prorrogação", F.NPROT, MODELO_ME.NFE),
	CANCELAMENTO_PEDIDO_PRORROGACAO_1_PRAZO(111502, "Cancelamento de Pedido de Prorrogação", F.NPROT_EVENTO, MODELO_ME.NFE),
	CANCELAMENTO_PEDIDO_PRORROGACAO_2_PRAZO(111503, "Cancelamento de Pedido de Prorrogação", F.NPROT_EVENTO, MODELO_ME.NFE),
	CONFIRMACAO_OPERACAO(210200, "Confirmação da Operação", F.JUST_OPCIONAL | F.DESTINATARIO, MODELO_ME.NFE),
	CIENCIA_OPERACAO(210210, "Ciência da Operação", F.JUST_OPCIONAL | F.DESTINATARIO, MODELO_ME.NFE),
	DESCONHECIMENTO_OPERACAO(210220, "Desconhecimento da Operação", F.JUST_OPCIONAL | F.DESTINATARIO, MODELO_ME.NFE),
	OPERACAO_NAO_REALIZADA(210240, "Operação não Realizada", F.JUST | F.DESTINATARIO, MODELO_ME.NFE),
	PRESTACAO_SERVICO_DESACORDO(610110, "Prestação do Serviço em Desacordo", F.DESTINATARIO, MODELO_ME.CTE, MODELO_ME.CTE_OS);


	/**
	 * Condition-of-use text returned by getCondicaoDeUso; the next constant holds the same wording
	 * without accents or special symbols, for getCondicaoDeUsoSemAcentuacao.
	 */
	private static final String CONDICAO_USO_CCE = "A Carta de Correção é disciplinada pelo § 1º-A do art. 7º do Convênio S/N, de 15 de dezembro de 1970 e pode ser utilizada para regularização de erro ocorrido na emissão de documento fiscal, desde que o erro não esteja relacionado com: I - as variáveis que determinam o valor do imposto tais como: base de cálculo, alíquota, diferença de preço, quantidade, valor da operação ou da prestação; II - a correção de dados cadastrais que implique mudança do remetente ou do destinatário; III - a data de emissão ou de saída.";
	private static final String CONDICAO_USO_CCE_SEM_ACENTUACAO = "A Carta de Correcao e disciplinada pelo paragrafo 1o-A do art. 7o do Convenio S/N, de 15 de dezembro de 1970 e pode ser utilizada para regularizacao de erro ocorrido na emissao de documento fiscal, desde que o erro nao esteja relacionado com: I - as variaveis que determinam o valor do imposto tais como: base de calculo, aliquota, diferenca de preco, quantidade, valor da operacao ou da prestacao; II - a correcao de dados cadastrais que implique mudanca do remetente ou do destinatario; III - a data de emissao ou de saida.";

	/** Caracteristicas do detalhe de cada evento. */
	private static final class F {
		/**
		 * Each flag is a distinct power of two, so flags combine with | without clashing; e.g.
		 * CANCELAMENTO holds JUST | NPROT = 1 + 4 = 5.
		 */
		static final int JUST = 1;
		/**
		 * Kept separate from JUST: only the manifestation events carry it, and only
		 * isJustificativaOpcional reads it.
		 */
		static final int JUST_OPCIONAL = 2;
		static final int NPROT = 4;
		/**
		 * Marks events whose nProt refers to another event; combined with NPROT it turns
		 * isNecessitaNProtAutorizacao off.
		 */
		static final int NPROT_EVENTO = 8;
		static final int NOVO_LEIAUTE = 16;
		static final int DESTINATARIO = 32;
	}

	/**
	 * Kept as an Integer so the lookups compare it with equals; getTipoId widens it to a Long.
	 */
	private final Integer tipoId;
	private final String descricao;
	/**
	 * Bit mask of F constants, tested only through tem.
	 */
	private final int flags;
	/**
	 * Models in which this code has this meaning; the model-aware fromId overloads match against
	 * this list.
	 */
	private final List<MODELO_ME> modelos;

	private TIPO_EVENTO_DFE(int tipoId, String descricao, int flags, MODELO_ME... modelos) {
		this.tipoId = Integer.valueOf(tipoId);
		this.descricao = descricao;
		this.flags = flags;
		this.modelos = Arrays.asList(modelos);
	}

	/** Codigo do evento (tpEvento). */
	public Long getTipoId() {
		// Boxes a new Long from the int code on each call, e.g. 110111 becomes 110111L.
		return Long.valueOf(tipoId);
	}

	public Integer getCodigo() {
		return tipoId;
	}

	public String getDescricao() {
		return descricao;
	}

	public String getDescricaoSemAcentuacao() {
		// Removes diacritics only, e.g. "Ciência da Operação" becomes "Ciencia da Operacao";
		// fromDescricao also compares against this form.
		return StringUtils.stripAccents(descricao);
	}

	/** Condicao de uso da carta de correcao (xCondUso); null nos demais eventos. */
	public String getCondicaoDeUso() {
		return isCartaCorrecao() ? CONDICAO_USO_CCE : null;
	}

	public String getCondicaoDeUsoSemAcentuacao() {
		// Follows the same rule as getCondicaoDeUso: the result is non-null only for
		// CARTA_CORRECAO.
		return isCartaCorrecao() ? CONDICAO_USO_CCE_SEM_ACENTUACAO : null;
	}

	public List<MODELO_ME> getModelos() {
		return modelos;
	}

	private boolean tem(int flag) {
		// Masks one bit. For CANCELAMENTO (5), tem(F.NPROT) gives 5 & 4 = 4, so it is true;
		// tem(F.NOVO_LEIAUTE) gives 5 & 16 = 0, so it is false.
		return (flags & flag) != 0;
	}

	public boolean isCartaCorrecao() {
		return this == CARTA_CORRECAO;
	}

	public boolean isCancelamento() {
		// Covers both the plain cancellation (110111) and the substitution cancellation (110112,
		// NFC-e), so isNumeroSequencialSempreUm and TipoEnvioEmail treat them alike.
		return this == CANCELAMENTO || this == CANCELAMENTO_SUBSTITUICAO;
	}

	public boolean isEncerramento() {
		return this == ENCERRAMENTO;
	}

	public boolean isInclusaoCondutor() {
		return this == INCLUSAO_CONDUTOR;
	}

	public boolean isInclusaoDeDfe() {
		return this == INCLUSAO_DFE;
	}

	public boolean isPagtoOperacao() {
		return this == PAGTO_OPERACAO;
	}

	public boolean isAlteracaoPagamentoServicoTransporte() {
		return this == ALTERACAO_PAGAMENTO_SERVICO_TRANSPORTE;
	}

	public boolean isEpec() {
		// There are two EPEC constants because the code differs by model: 110140 for NF-e and
		// NFC-e, 110113 for CT-e.
		return this == EPEC_NFE || this == EPEC_CTE;
	}

	public boolean isProrrogacao() {
		return this == PEDIDO_PRORROGACAO_1_PRAZO || this == PEDIDO_PRORROGACAO_2_PRAZO;
	}

	public boolean isProrrogacaoCanc() {
		// These two constants carry only NPROT_EVENTO, so isNecessitaNProt adds them through this
		// check.
		return this == CANCELAMENTO_PEDIDO_PRORROGACAO_1_PRAZO || this == CANCELAMENTO_PEDIDO_PRORROGACAO_2_PRAZO;
	}

	/** Eventos de manifestacao do destinatario (210200, 210210, 210220, 210240). */
	public boolean isEventoManifestacao() {
		return this == CONFIRMACAO_OPERACAO || this == CIENCIA_OPERACAO || this == DESCONHECIMENTO_OPERACAO
				|| this == OPERACAO_NAO_REALIZADA;
	}

	public boolean isEventoComprovanteEntregaNfe() {
		return this == COMPROVANTE_ENTREGA_NFE;
	}

	public boolean isEventoCancelamentoComprovanteEntregaNfe() {
		return this == CANCELAMENTO_COMPROVANTE_ENTREGA_NFE;
	}

	public boolean isEventoComprovanteEntregaEletronico() {
		return this == COMPROVANTE_ENTREGA_ELETRONICO;
	}

	public boolean isEventoCancelamentoComprovanteEntregaEletronico() {
		return this == CANCELAMENTO_COMPROVANTE_ENTREGA_ELETRONICO;
	}

	public boolean isEventoInsucessoEntregaCte() {
		return this == INSUCESSO_ENTREGA_CTE;
	}

	public boolean isEventoCancelamentoInsucessoEntrega() {
		return this == CANCELAMENTO_INSUCESSO_ENTREGA_CTE;
	}

	public boolean isEventoPrestacaoServicoDesacordo() {
		return this == PRESTACAO_SERVICO_DESACORDO;
	}

	public boolean isNecessitaJustificativa() {
		// True for the two cancellations, EPEC_CTE and OPERACAO_NAO_REALIZADA, the only constants
		// whose masks include JUST.
		return tem(F.JUST);
	}

	public boolean isJustificativaOpcional() {
		// Set only on 210200, 210210 and 210220; 210240 carries JUST instead, so its justification
		// is required.
		return tem(F.JUST_OPCIONAL);
	}

	/** O detalhe do evento leva o protocolo de autorizacao do documento. */
	public boolean isNecessitaNProtAutorizacao() {
		// NPROT_EVENTO overrides NPROT. CANCELAMENTO_COMPROVANTE_ENTREGA_ELETRONICO has NPROT |
		// NPROT_EVENTO = 12, so tem(F.NPROT) is true but the result is false.
		return tem(F.NPROT) && !tem(F.NPROT_EVENTO);
	}

	/** O detalhe do evento leva o protocolo do evento que ele cancela. */
	public boolean isNecessitaNProtAutorizacaoEvento() {
		return tem(F.NPROT_EVENTO);
	}

	/** O detalhe do evento leva o elemento nProt. */
	public boolean isNecessitaNProt() {
		// Broader than the two checks above: CANCELAMENTO_PEDIDO_PRORROGACAO_1_PRAZO carries only
		// NPROT_EVENTO (8), so tem(F.NPROT) is false and isProrrogacaoCanc supplies the true
		// result.
		return tem(F.NPROT) || isProrrogacaoCanc();
	}

	/** Eventos de leiaute novo, com o codigo do orgao autor (cOrgaoAutor) no detalhe. */
	public boolean isNovoLeiaute() {
		return tem(F.NOVO_LEIAUTE);
	}

	public boolean isEventoDestinatario() {
		return tem(F.DESTINATARIO);
	}

	public boolean isEventoEmitente() {
		// Plain negation, so every constant without DESTINATARIO counts as an emitter event,
		// including CARTA_CORRECAO and all the MDF-e events.
		return !isEventoDestinatario();
	}

	/** Eventos que so podem ocorrer uma vez por documento: o numero sequencial e sempre 1. */
	public boolean isNumeroSequencialSempreUm() {
		// Built from type checks rather than a flag, so a new single-occurrence event has to be
		// added to this expression.
		return isCancelamento() || isEncerramento() || isEpec() || isEventoManifestacao();
	}

	public static TIPO_EVENTO_DFE fromId(Integer tipoId) {
		if (tipoId == null) {
			return null;
		}
		// Returns the first match in declaration order and ignores the model, so 110112 always
		// yields CANCELAMENTO_SUBSTITUICAO and never ENCERRAMENTO; an unknown code gives null
		// rather than an exception.
		for (TIPO_EVENTO_DFE t : values()) {
			if (t.tipoId.equals(tipoId)) {
				return t;
			}
		}
		return null;
	}

	public static TIPO_EVENTO_DFE fromId(String tipoId) {
		// A blank string gives null; other text is trimmed and parsed with Integer.valueOf, so a
		// non-numeric value such as "abc" throws NumberFormatException.
		return StringUtils.isBlank(tipoId) ? null : fromId(Integer.valueOf(tipoId.trim()));
	}

	/** Tipo de evento do codigo no modelo dado; sem modelo, o primeiro com o codigo. */
	public static TIPO_EVENTO_DFE fromId(MODELO_ME modelo, String tipoId) {
		if (StringUtils.isBlank(tipoId)) {
			return null;
		}
		// Without a model the search falls back to the model-blind lookup, so the
		// declaration-order rule applies.
		if (modelo == null) {
			return fromId(tipoId);
		}
		// Parsed after the blank check. For example, (MDFE, " 110112 ") trims to 110112 and
		// matches ENCERRAMENTO, while (NFE, "110112") finds no constant and returns null.
		Integer id = Integer.valueOf(tipoId.trim());
		for (TIPO_EVENTO_DFE t : values()) {
			if (t.tipoId.equals(id) && t.modelos.contains(modelo)) {
				return t;
			}
		}
		return null;
	}

	public static TIPO_EVENTO_DFE fromId(MODELO_ME modelo, Integer tipoId) {
		// Converts the code to text and reuses the String overload, so the model and blank checks
		// happen there.
		return tipoId == null ? null : fromId(modelo, tipoId.toString());
	}

	public static TIPO_EVENTO_DFE fromId(MODELO_ME modelo, Long tipoId) {
		// Takes the same route through toString; the String overload then parses the code back to
		// an Integer.
		return tipoId == null ? null : fromId(modelo, tipoId.toString());
	}

	/** Tipo de evento pela descricao (com ou sem acentuacao, sem diferenciar caixa). */
	public static TIPO_EVENTO_DFE fromDescricao(String descricao) {
		for (TIPO_EVENTO_DFE t : values()) {
			// A null description equals nothing, so it yields null. Repeated descriptions resolve
			// to the first constant: "EPEC" gives EPEC_CTE, and "Pedido de Prorrogação" gives
			// PEDIDO_PRORROGACAO_1_PRAZO.
			if (t.descricao.equalsIgnoreCase(descricao) || t.getDescricaoSemAcentuacao().equalsIgnoreCase(descricao)) {
				return t;
			}
		}
		return null;
	}

	/** Evento EPEC do modelo: 110140 na NF-e, 110113 no CT-e. */
	public static TIPO_EVENTO_DFE getTipoEventoEpecConformeModelo(MODELO_ME modelo) {
		// A null model, or any model other than CT-e and CT-e OS (NFC-e included), falls through
		// to EPEC_NFE.
		return modelo != null && (modelo.isCte() || modelo.isCteOs()) ? EPEC_CTE : EPEC_NFE;
	}
}
