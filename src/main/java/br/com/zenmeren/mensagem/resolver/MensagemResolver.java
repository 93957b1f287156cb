/*
 * Keeps one static catalogue from numeric codes to description templates, filled once by the
 * static block, and gives each instance a model whose description fills the "{dfe}" placeholder at
 * lookup time. getDescricao finds the template by the cStat's code, replaces every placeholder
 * occurrence and returns the text, or null for an uncatalogued code, which MensagemFactory turns
 * into its "não catalogado" text. The three getters at the end return the interned cStats of
 * engine codes 5111, 5112 and 5116, each of which has a catalogue entry. Instances are built only
 * inside the package, one per model plus one without a model, by MensagemResolverFactory.
 */
package br.com.zenmeren.mensagem.resolver;

import java.util.HashMap;
import java.util.Map;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.mensagem.cstat.Cstat;
import br.com.zenmeren.mensagem.cstat.internal.CstatImpl;

/**
 * Catalogo das descricoes dos codigos de situacao para um modelo de documento: os codigos da SEFAZ que o motor
 * trata e os codigos proprios do motor. Nas descricoes, o nome do documento e o do modelo (NF-e, CT-e ...).
 */
public class MensagemResolver {

	/**
	 * Replaced by the model's description in getDescricao, and templates without this marker come
	 * back unchanged.
	 */
	private static final String DFE = "{dfe}";

	/**
	 * The map is shared by all instances. It is written only while the static block runs and is
	 * only read afterwards.
	 */
	private static final Map<Integer, String> CATALOGO = new HashMap<Integer, String>();

	static {
		// SEFAZ
		put(100, "Autorizado o uso da {dfe}");
		put(101, "Cancelamento de {dfe} homologado");
		put(102, "Inutilização de número homologado");
		put(103, "Lote recebido com sucesso");
		put(104, "Lote processado");
		put(105, "Lote em processamento");
		put(106, "Lote não localizado");
		put(107, "Serviço em Operação");
		put(108, "Serviço Paralisado Momentaneamente (curto prazo)");
		put(109, "Serviço Paralisado sem Previsão");
		put(110, "Uso Denegado");
		put(124, "EPEC Autorizado");
		put(128, "Lote de Evento Processado");
		put(135, "Evento registrado e vinculado a {dfe}");
		put(136, "Evento registrado, mas não vinculado a {dfe}");
		// Codes 150 and 151 repeat the wording of 100 and 101 with an out-of-deadline note, so
		// each template needs its own entry.
		put(150, "Autorizado o uso da {dfe}, autorização fora de prazo");
		put(151, "Cancelamento de {dfe} homologado fora de prazo");
		put(155, "Cancelamento homologado fora de prazo");
		put(201, "Rejeição: O número máximo de numeração a inutilizar ultrapassou o limite");
		put(204, "Rejeição: Duplicidade de {dfe}");
		put(205, "Rejeição: {dfe} está denegada na base de dados da SEFAZ");
		put(206, "Rejeição: {dfe} já está inutilizada na Base de dados da SEFAZ");
		put(215, "Rejeição: Falha no schema XML");
		put(216, "Rejeição: Chave de Acesso difere da cadastrada");
		put(217, "Rejeição: {dfe} não consta na base de dados da SEFAZ");
		put(218, "Rejeição: {dfe} já está cancelada na base de dados da SEFAZ");
		put(223, "Rejeição: CNPJ do transmissor do lote difere do CNPJ do transmissor da consulta");
		put(225, "Rejeição: Falha no Schema XML do lote de {dfe}");
		put(236, "Rejeição: Chave de Acesso inválida");
		put(240, "Rejeição: Cancelamento/Inutilização - Irregularidade Fiscal do Emitente");
		put(252, "Rejeição: Ambiente informado diverge do Ambiente de recebimento");
		put(256, "Rejeição: Uma {dfe} da faixa já está inutilizada na Base de dados da SEFAZ");
		put(280, "Rejeição: Certificado Transmissor inválido");
		put(281, "Rejeição: Certificado Transmissor Data Validade");
		put(282, "Rejeição: Certificado Transmissor sem CNPJ");
		put(283, "Rejeição: Certificado Transmissor - erro Cadeia de Certificação");
		put(284, "Rejeição: Certificado Transmissor revogado");
		put(285, "Rejeição: Certificado Transmissor difere ICP-Brasil");
		put(286, "Rejeição: Certificado Transmissor erro no acesso a LCR");
		put(301, "Uso Denegado: Irregularidade fiscal do emitente");
		put(302, "Uso Denegado: Irregularidade fiscal do destinatário");
		put(303, "Uso Denegado: Destinatário não habilitado a operar na UF");
		put(402, "Rejeição: XML da área de dados com codificação diferente de UTF-8");
		put(420, "Rejeição: Cancelamento para {dfe} já cancelada");
		put(452, "Rejeição: Solicitada resposta síncrona para Lote com mais de um documento");
		put(539, "Rejeição: Duplicidade de {dfe} com diferença na Chave de Acesso");
		put(554, "Rejeição: Mês de Emissão informado na Chave de Acesso difere do Mês de Emissão da {dfe}");
		put(562, "Rejeição: Código Numérico informado na Chave de Acesso difere do Código Numérico da {dfe}");
		put(563, "Rejeição: Já existe pedido de Inutilização com a mesma faixa de inutilização");
		put(573, "Rejeição: Duplicidade de Evento");
		put(613, "Rejeição: Chave de Acesso difere da existente em BD");
		put(656, "Rejeição: Consumo Indevido");
		// Codes 999 and 5999 carry the same text, one in each range, and isCstatOobj still tells
		// them apart.
		put(999, "Rejeição: Erro não catalogado");
		// proprias do motor
		put(5001, "Emitido em contingência");
		// Every engine code from here on lies within 5000 to 5999, so isCstatOobj is true for each
		// of them.
		put(5006, "Tempo de processamento atingido");
		put(5014, "Rejeição: Falha na assinatura digital do documento");
		put(5016, "Rejeição: Falha na conversão do arquivo");
		put(5019, "Rejeição: Falha no schema XML do documento");
		put(5030, "Rejeição: Certificado digital de assinatura vencido");
		put(5050, "Rejeição: Substituição do documento não permitida");
		put(5101, "Rejeição: Identificador do lote inválido");
		put(5102, "Rejeição: {dfe} do evento inexistente na base de dados");
		put(5103, "Rejeição: Dígito verificador da chave de acesso inválido");
		put(5104, "Rejeição: Tamanho da mensagem excedeu o limite estabelecido");
		put(5105, "Rejeição: Não é possível cancelar {dfe} não autorizada");
		put(5106, "Rejeição: Não é possível cancelar evento não autorizado");
		put(5107, "Rejeição: Evento não reconhecido");
		put(5108, "Rejeição: Token (CSC) não encontrado");
		put(5109, "Rejeição: Tipo de evento informado inválido");
		put(5110, "Rejeição: Código de autorização (cAut) do pagamento não significativo");
		put(5111, "Rejeição: Processamento da {dfe} interrompido");
		put(5112, "Rejeição: {dfe} não encontrada na base de dados");
		put(5113, "E-mail enviado com sucesso");
		put(5114, "Rejeição: Campo obrigatório não informado");
		put(5115, "Rejeição: Campo obrigatório do grupo não informado");
		put(5116, "Rejeição: EPEC homologado e {dfe} ainda não processada");
		put(5207, "Rejeição: CNPJ/CPF inválido");
		put(5300, "Rejeição: Data em formato inválido");
		put(5999, "Rejeição: Erro não catalogado");
	}

	/**
	 * Boxing to Integer matches the keys that Cstat.getCodigo returns, so equal values find their
	 * entry. Registering a code twice would overwrite the earlier text.
	 */
	private static void put(int codigo, String descricao) {
		CATALOGO.put(Integer.valueOf(codigo), descricao);
	}

	private final MODELO_ME modelo;

	/**
	 * The model may be null, and getDescricao then uses "DF-e" for the placeholder.
	 */
	MensagemResolver(MODELO_ME modelo) {
		this.modelo = modelo;
	}

	public MODELO_ME getModelo() {
		return modelo;
	}

	/** Descricao do codigo para o modelo; null se o codigo nao estiver catalogado. */
	public String getDescricao(Cstat cstat) {
		// A null cStat gives null like an unknown code, instead of throwing.
		String descricao = cstat == null ? null : CATALOGO.get(cstat.getCodigo());
		if (descricao == null) {
			return null;
		}
		// String.replace swaps every occurrence. For example, code 135 with a model whose
		// description is "NF-e" turns "Evento registrado e vinculado a {dfe}" into "Evento
		// registrado e vinculado a NF-e", and with no model the text says "DF-e".
		return descricao.replace(DFE, modelo != null ? modelo.getDescricao() : "DF-e");
	}

	public Cstat getCstatRejeicaoProcessamentoDFeInterrompidoOobj() {
		// Code 5111, the catalogue's "processamento interrompido" entry, as its interned instance.
		return CstatImpl.fromCodigo(Integer.valueOf(5111));
	}

	public Cstat getCstatRejeicaoDFeNaoEncontradoNaBaseDeDadosOobj() {
		// Code 5112, the catalogue's "não encontrada na base de dados" entry.
		return CstatImpl.fromCodigo(Integer.valueOf(5112));
	}

	public Cstat getCstatRejeicaoEpecHomologadoDocAindaNaoProcessado() {
		// Code 5116, the catalogue's entry for EPEC homologated with the document not yet
		// processed.
		return CstatImpl.fromCodigo(Integer.valueOf(5116));
	}
}
