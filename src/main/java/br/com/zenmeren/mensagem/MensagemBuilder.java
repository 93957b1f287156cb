/*
 * Static factory for Mensagem values. The overloads either turn their code into a Cstat through
 * CstatImpl.fromCodigo or take a Cstat directly. They then delegate to MensagemFactory.mensagem
 * with an optional description, model and operation. Named helpers fix a SEFAZ code or one of the
 * engine's own 5xxx constants, and comDetalhe appends a detail to the catalog description.
 */
package br.com.zenmeren.mensagem;

import org.apache.commons.lang3.StringUtils;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.OPERACAO;
import br.com.zenmeren.dfeholder.util.IChaveAcesso;
import br.com.zenmeren.mensagem.cstat.Cstat;
import br.com.zenmeren.mensagem.cstat.internal.CstatImpl;

/**
 * Monta as mensagens do motor: a partir de um cStat (da SEFAZ ou proprio) e as rejeicoes e situacoes que o
 * motor atribui por conta propria.
 */
public final class MensagemBuilder {

	/**
	 * Mensagem predicates such as isEmissaoEmContingencia, isSucesso and isRejeicaoFalhaSchema
	 * compare against these values, so renumbering one changes what those predicates report.
	 */
	public static final int EMISSAO_EM_CONTINGENCIA_OOBJ = 5001;
	public static final int FALHA_ASSINATURA_DIGITAL_OOBJ = 5014;
	public static final int FALHA_CONVERSAO_TXT_OOBJ = 5016;
	public static final int FALHA_SCHEMA_OOBJ = 5019;
	public static final int CERTIFICADO_ASSINATURA_VENCIDO = 5030;
	public static final int SUBSTITUICAO_NAO_PERMITIDA_OOBJ = 5050;
	public static final int LOTE_ID_INVALIDO_OOBJ = 5101;
	public static final int EVENTO_DFE_INEXISTENTE_OOBJ = 5102;
	public static final int DIGITO_VERIFICADOR_INVALIDO_OOBJ = 5103;
	public static final int TAMANHO_MENSAGEM_EXCEDEU_OOBJ = 5104;
	public static final int NAO_PODE_CANCELAR_NAO_AUTORIZADA_OOBJ = 5105;
	public static final int NAO_PODE_CANCELAR_EVENTO_NAO_AUTORIZADA_OOBJ = 5106;
	public static final int EVENTO_NAO_RECONHECIDO_OOBJ = 5107;
	public static final int TOKEN_NAO_ENCONTRADO_OOBJ = 5108;
	public static final int TIPO_EVENTO_INFORMADO_INVALIDO_OOBJ = 5109;
	public static final int NFCE_CAUT_NAO_SIGNIFICATIVO_OOBJ = 5110;
	public static final int ENVIO_EMAIL_SUCESSO_OOBJ = 5113;
	public static final int CAMPO_OBRIGATORIO_NAO_INFORMADO = 5114;
	public static final int CAMPO_GRUPO_OBRIGATORIO_NAO_INFORMADO = 5115;
	public static final int CNPJ_CPF_INVALIDO_OOBJ = 5207;
	public static final int ERRO_NAO_CATALOGADO_OOBJ = 5999;

	private MensagemBuilder() {
	}

	/** Mensagem do codigo com a descricao do catalogo. */
	public static Mensagem mensagem(int codigo) {
		return mensagem(codigo, (MODELO_ME) null);
	}

	public static Mensagem mensagem(int codigo, MODELO_ME modelo) {
		// Boxing selects the (Integer, String, MODELO_ME) overload directly, with a null
		// description.
		return mensagem(Integer.valueOf(codigo), null, modelo);
	}

	public static Mensagem mensagem(Integer codigo, MODELO_ME modelo) {
		return mensagem(codigo, null, modelo);
	}

	public static Mensagem mensagem(String codigo, MODELO_ME modelo) {
		return mensagem(codigo, null, modelo);
	}

	/** Mensagem do codigo (cStat do xml) com a descricao dada (xMotivo) ou, se vazia, a do catalogo. */
	public static Mensagem mensagem(String codigo, String descricao, MODELO_ME modelo) {
		// StringUtils.trim strips surrounding whitespace, so a padded cStat such as " 100 "
		// parses. A null code stays null after trim, and Integer.valueOf then throws
		// NumberFormatException, as it does for any non-numeric text.
		return mensagem(Integer.valueOf(StringUtils.trim(codigo)), descricao, modelo);
	}

	public static Mensagem mensagem(int codigo, String descricao, MODELO_ME modelo) {
		return mensagem(Integer.valueOf(codigo), descricao, modelo);
	}

	public static Mensagem mensagem(Integer codigo, String descricao, MODELO_ME modelo) {
		// All overloads that take an int, Integer or String code and no operation end here, with
		// the operation left null.
		return MensagemFactory.mensagem(CstatImpl.fromCodigo(codigo), descricao, modelo, null);
	}

	/** Mensagem do codigo com a descricao do catalogo; sem acentuacao, a descricao vem sem acentos. */
	public static Mensagem mensagem(Integer codigo, MODELO_ME modelo, boolean acentuado) {
		Mensagem m = mensagem(codigo, null, modelo);
		// Builds twice: first for the catalog text, then with that text accent-stripped. When
		// acentuado is true or the first result is null, the first result is returned as is.
		return acentuado || m == null ? m : mensagem(codigo, StringUtils.stripAccents(m.getDescricao()), modelo);
	}

	public static Mensagem mensagem(Integer codigo, MODELO_ME modelo, OPERACAO operacao) {
		// Unlike the other Integer overloads, this one passes the operation, and the description
		// is null.
		return MensagemFactory.mensagem(CstatImpl.fromCodigo(codigo), null, modelo, operacao);
	}

	public static Mensagem mensagem(Cstat cstat, String descricao, MODELO_ME modelo) {
		return MensagemFactory.mensagem(cstat, descricao, modelo, null);
	}

	public static Mensagem mensagem(String codigo, String descricao, MODELO_ME modelo, OPERACAO operacao) {
		// Hands the String code to CstatImpl.fromCodigo directly, without the trim and Integer
		// parsing of the three-argument String overload.
		return MensagemFactory.mensagem(CstatImpl.fromCodigo(codigo), descricao, modelo, operacao);
	}

	private static Mensagem comDetalhe(int codigo, MODELO_ME modelo, String detalhe) {
		// Reads the catalog description first, then rebuilds the message with "description:
		// detail"; e.g. detail "x" gives "<catalog text>: x". A null or blank detail returns the
		// plain message.
		Mensagem m = mensagem(codigo, modelo);
		return StringUtils.isBlank(detalhe) ? m : mensagem(codigo, m.getDescricao() + ": " + detalhe, modelo);
	}

	public static Mensagem mensagemAutorizacaoHomologada() {
		// Code 100 satisfies both Mensagem.isAutorizacaoHomologada and isSucesso.
		return mensagem(100);
	}

	public static Mensagem mensagemCancelamentoHomologado() {
		return mensagem(101);
	}

	public static Mensagem mensagemCancelamentoHomologado(String descricao, MODELO_ME modelo) {
		return mensagem(101, descricao, modelo);
	}

	public static Mensagem mensagemInutilizacaoHomologada() {
		return mensagem(102);
	}

	public static Mensagem mensagemLoteProcessado() {
		return mensagem(104);
	}

	public static Mensagem mensagemLoteProcessado(String descricao, MODELO_ME modelo) {
		return mensagem(104, descricao, modelo);
	}

	public static Mensagem mensagemDpecRecebidoSCE() {
		return mensagem(124);
	}

	public static Mensagem mensagemEmissaoEmContingenciaOobj() {
		// 5001 is one of the two engine codes that isSucesso accepts; the other is
		// ENVIO_EMAIL_SUCESSO_OOBJ.
		return mensagem(EMISSAO_EM_CONTINGENCIA_OOBJ);
	}

	public static Mensagem mensagemEmissaoEmContingenciaOobj(MODELO_ME modelo) {
		return mensagem(EMISSAO_EM_CONTINGENCIA_OOBJ, modelo);
	}

	public static Mensagem mensagemRejeicaoDuplicidadeDFe() {
		return mensagem(204);
	}

	public static Mensagem mensagemRejeicaoFalhaSchema() {
		return mensagem(215);
	}

	public static Mensagem mensagemRejeicaoChaveAcessoInvalida(String chaveAcesso) {
		return comDetalhe(236, null, chaveAcesso);
	}

	public static Mensagem mensagemRejeicaoUsoDenegadoEmitenteIrregular() {
		// 301 is one of the codes isUsoDenegado matches, so Mensagem treats this message as
		// neither success nor rejection: isSucesso is false, and isRejeicao is false because of
		// the denial check.
		return mensagem(301);
	}

	public static Mensagem mensagemRejeicaoErroNaoCatalogado() {
		return mensagem(999);
	}

	public static Mensagem mensagemRejeicaoErroNaoCatalogado(String descricao, MODELO_ME modelo) {
		return mensagem(999, descricao, modelo);
	}

	public static Mensagem mensagemRejeicaoFalhaAssinaturaDigitalOobj() {
		return mensagem(FALHA_ASSINATURA_DIGITAL_OOBJ);
	}

	public static Mensagem mensagemRejeicaoFalhaConversaoTXTOobj() {
		return mensagem(FALHA_CONVERSAO_TXT_OOBJ);
	}

	public static Mensagem mensagemRejeicaoFalhaSchemaOobj() {
		return mensagem(FALHA_SCHEMA_OOBJ);
	}

	public static Mensagem mensagemRejeicaoFalhaSchemaOobj(MODELO_ME modelo) {
		return mensagem(FALHA_SCHEMA_OOBJ, modelo);
	}

	public static Mensagem mensagemRejeicaoFalhaSchemaOobj(MODELO_ME modelo, String detalhe) {
		return comDetalhe(FALHA_SCHEMA_OOBJ, modelo, detalhe);
	}

	public static Mensagem mensagemRejeicaoCertificadoAssinaturaVencido() {
		return mensagem(CERTIFICADO_ASSINATURA_VENCIDO);
	}

	public static Mensagem mensagemRejeicaoSubstituicaoNaoPermitidaOobj() {
		return mensagem(SUBSTITUICAO_NAO_PERMITIDA_OOBJ);
	}

	public static Mensagem mensagemRejeicaoLoteIDInvalidoOobj(String idLote) {
		return comDetalhe(LOTE_ID_INVALIDO_OOBJ, null, idLote);
	}

	public static Mensagem mensagemRejeicaoEventoDfeInexistenteOobj(IChaveAcesso chaveAcesso) {
		// A null access key gives a null model and a null detail, so comDetalhe returns the plain
		// catalog message.
		return comDetalhe(EVENTO_DFE_INEXISTENTE_OOBJ, chaveAcesso != null ? chaveAcesso.getModelo() : null,
				chaveAcesso != null ? chaveAcesso.getNoMask() : null);
	}

	public static Mensagem mensagemRejeicaoDigitoVerificadorInvalidoOobj(String dvInformado, String dvCalculado) {
		// The detail is built before the blank check, so it is never blank, even when both digits
		// are null; e.g. "3" and "5" give "informado 3, calculado 5".
		return comDetalhe(DIGITO_VERIFICADOR_INVALIDO_OOBJ, null,
				"informado " + dvInformado + ", calculado " + dvCalculado);
	}

	public static Mensagem mensagemRejeicaoTamanhoMensagemExcedeuOobj() {
		return mensagem(TAMANHO_MENSAGEM_EXCEDEU_OOBJ);
	}

	public static Mensagem mensagemRejeicaoNaoPodeCancelarNaoAutorizadaOobj(MODELO_ME modelo) {
		return mensagem(NAO_PODE_CANCELAR_NAO_AUTORIZADA_OOBJ, modelo);
	}

	public static Mensagem mensagemRejeicaoNaoPodeCancelarEventoNaoAutorizadaOobj(MODELO_ME modelo, String detalhe) {
		return comDetalhe(NAO_PODE_CANCELAR_EVENTO_NAO_AUTORIZADA_OOBJ, modelo, detalhe);
	}

	public static Mensagem mensagemRejeicaoEventoNaoReconhecidoOobj(MODELO_ME modelo) {
		return mensagem(EVENTO_NAO_RECONHECIDO_OOBJ, modelo);
	}

	public static Mensagem mensagemRejeicaoTokenNaoEncontradoOobj() {
		// 5108 fails every success test in Mensagem (outside 100-199 and neither 5001 nor 5113),
		// and it is not a denial, so isRejeicao is true for it.
		return mensagem(TOKEN_NAO_ENCONTRADO_OOBJ);
	}

	public static Mensagem mensagemRejeicaoTipoEventoInformadoInvalidoOobj(String tipoEvento) {
		return comDetalhe(TIPO_EVENTO_INFORMADO_INVALIDO_OOBJ, null, tipoEvento);
	}

	public static Mensagem mensagemRejeicaoNFCeCAutNaoSignificativoOobj() {
		// Unlike the other named helpers, this one fixes the model to NFCE instead of taking it
		// from the caller or leaving it null.
		return mensagem(NFCE_CAUT_NAO_SIGNIFICATIVO_OOBJ, MODELO_ME.NFCE);
	}

	public static Mensagem mensagemRejeicaoCnpjEmitenteInvalidoOobj() {
		return mensagem(CNPJ_CPF_INVALIDO_OOBJ);
	}

	public static Mensagem mensagemRejeicaoCampoObrigatorioNaoInformado(String campo) {
		return comDetalhe(CAMPO_OBRIGATORIO_NAO_INFORMADO, null, campo);
	}

	public static Mensagem mensagemRejeicaoCampoGrupoObrigatorioNaoInformado(String campo, String grupo) {
		// As with the digit helper, the detail is never blank; e.g. campo "x" and grupo "y" give
		// "x (grupo y)".
		return comDetalhe(CAMPO_GRUPO_OBRIGATORIO_NAO_INFORMADO, null, campo + " (grupo " + grupo + ")");
	}

	public static Mensagem mensagemRejeicaoErroNaoCatalogadoOobj() {
		// This is distinct from mensagemRejeicaoErroNaoCatalogado, which uses 999;
		// Mensagem.isRejeicaoErroNaoCatalogado accepts both codes.
		return mensagem(ERRO_NAO_CATALOGADO_OOBJ);
	}

	public static Mensagem mensagemRejeicaoErroNaoCatalogadoOobj(MODELO_ME modelo) {
		return mensagem(ERRO_NAO_CATALOGADO_OOBJ, modelo);
	}
}
