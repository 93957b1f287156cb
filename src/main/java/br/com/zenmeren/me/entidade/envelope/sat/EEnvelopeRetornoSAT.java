/*
 * Parses the pipe-separated reply of a SAT command into named fields and renders them as a retCFe
 * XML document. The string constructor splits the reply, reads the command from field 1, lets
 * defineIndicesParse pick the field positions for that command, and then calls parse to copy each
 * position into its field. For most commands parse also decodes the content from Base64.
 * isSucesso, buildQRCode and getIdentificacaoImpressao derive values from the parsed fields, and
 * bind serialises them with dom4j in a fixed element order. The other two constructors only set
 * the positions, so the fields stay empty until parse or the setters fill them.
 */
package br.com.zenmeren.me.entidade.envelope.sat;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.util.ChaveConsulta;
import br.com.zenmeren.dfeholder.util.IChaveAcesso;
import br.com.zenmeren.me.sat.util.CFeUtil;
import br.com.zenmeren.util.Base64;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;

public class EEnvelopeRetornoSAT implements Serializable {
	// COM DADOS DE VENDA
	private static final int IND_COD_ERRO_DADOS_VENDA = 2;
	/**
	 * Positions for sale, cancel-last-sale and session-number replies: session at 0, code at 1,
	 * data error at 2, then the SAT message at 3 through the QR code signature at 11.
	 */
	private static final int IND_MSG_SAT_VENDA = 3;
	private static final int IND_COD_SEFAZ_VENDA = 4;
	private static final int IND_MSG_SEFAZ_VENDA = 5;
	private static final int IND_CONTEUDO_VENDA = 6;
	private static final int IND_TIMESTAMP_VENDA = 7;
	private static final int IND_CHAVE_VENDA = 8;
	private static final int IND_TOTAL_VENDA = 9;
	private static final int IND_CNPJ_VENDA = 10;
	private static final int IND_QRCODE_VENDA = 11;

	// COM DADOS DE CANCELAMENTO
	private static final int IND_MSG_SAT_CANC = 2;
	/**
	 * The end-to-end test layout takes its timestamp (6) and access key (8) from this group, and
	 * position 7, between them, is not mapped.
	 */
	private static final int IND_COD_SEFAZ_CANC = 3;
	private static final int IND_MSG_SEFAZ_CANC = 4;
	private static final int IND_CONTEUDO_CANC = 5;
	private static final int IND_TIMESTAMP_CANC = 6;
	private static final int IND_CHAVE_CANC = 8;

	// SEM DADOS DE RETORNO ADICIONAIS
	private static final int IND_MSG_SAT = 2;
	/**
	 * The short layout: message at 2, SEFAZ code at 3, SEFAZ message at 4 and content at 5.
	 */
	private static final int IND_COD_SEFAZ = 3;
	private static final int IND_MSG_SEFAZ = 4;
	private static final int IND_CONTEUDO = 5;

	/**
	 * get only reads indexes below the field count, so this position gives null for any reply with
	 * fewer than 1000 fields and leaves the field empty.
	 */
	private static final int IRRELEVANTE = 999; // desconsidera comparacao

	private static final long serialVersionUID = 1L;

	/**
	 * The session number and SAT code sit at 0 and 1 in every layout, and defineIndicesParse sets
	 * all other positions.
	 */
	protected int indNumeroSessao = 0;
	protected int indCodSat = 1;
	protected int indCodErroDados;
	protected int indMsgSat;
	protected int indCodSefaz;
	protected int indMsgSefaz;
	protected int indConteudo;

	protected int indTimestamp;
	protected int indChaveConsulta;

	protected int indTotal;
	protected int indCnpj;
	protected int indAssinaturaQrCode;

	/**
	 * Each parsed value is null when its position is past the end, blank or mapped to IRRELEVANTE.
	 */
	protected Long numeroSessao;
	protected String codSAT;
	protected String codErroDados;
	protected String msgSAT;
	protected String codSefaz;
	protected String msgSefaz;
	protected String conteudoRetorno;
	protected String timestamp;
	protected String chaveConsulta;
	/**
	 * The key is parsed from chaveConsulta during parse, and setChaveConsulta does not update it.
	 */
	protected IChaveAcesso chaveConsultaType;
	protected String valorTotal;
	protected String cpfcnpj;
	protected String assinaturaQrCode;

	protected COMANDO_SAT comando;

	/**
	 * The decoded form of conteudoRetorno, which bind writes as CDATA in the conteudoSEFAZ
	 * element.
	 */
	protected String conteudoSAT;

	/**
	 * Callers set these values, and bind writes the OOBJ pair as two elements even when they are
	 * empty.
	 */
	private String codOOBJ;
	private String observacaoOOBJ;

	private String impressao;

	private boolean isEnfileiradoAnteriormente;

	private String validacaoPagamento;

	public EEnvelopeRetornoSAT() {
		// CONSULTAR_SAT is not one of the named commands, so it falls into the short layout.
		this(COMANDO_SAT.CONSULTAR_SAT);
	}

	public EEnvelopeRetornoSAT(final COMANDO_SAT comando) {
		// Only the command and positions are set here, and no field is filled.
		defineIndicesParse(comando);
	}

	/**
	 * <pre>
	 * Modelo padrao
	 * numero_sessao   0
	 * EEEEE           1
	 * 
	 * Como os retornos variam conforme o comando, procuramos identificar o comando logo na leitura e aplicar os indices corretos
	 * </pre>
	 */
	public EEnvelopeRetornoSAT(final String retorno) {
		// A blank reply is rejected before splitting.
		if (StringUtils.isBlank(retorno)) {
			throw new IllegalArgumentException("Retorno nao pode ser vazio");
		}
		// split takes a regex, so the pipe is escaped, and String.split drops trailing empty
		// fields, which get then treats as absent.
		final String[] campos = retorno.split("\\|");

		indNumeroSessao = 0;
		indCodSat = 1;

		// The command is read from the code field, so a reply needs at least two fields; "123"
		// alone gives one field and is rejected.
		if (campos.length <= indCodSat) {
			throw new IllegalArgumentException(String.format("Retorno deve ter pelo menos dois campos. [%s]", retorno));
		}

		// The positions must be set from the command before parse reads them.
		final COMANDO_SAT comando = COMANDO_SAT.get(campos[indCodSat]);
		defineIndicesParse(comando);
		// apos definir comando, os indices etc.
		parse(campos);
	}

	/**
	 * Picks one of three layouts from the command and stores the command for parse and bind. For
	 * ENVIAR_VENDA the key is read at 8 and the QR signature at 11. For TESTAR_FIM_A_FIM the key
	 * is also at 8, but total, document and signature are ignored. Any other command, null
	 * included, fails every comparison and reads only positions 2 to 5.
	 */
	private void defineIndicesParse(final COMANDO_SAT comando) {
		this.comando = comando;
		if (comando == COMANDO_SAT.ENVIAR_VENDA || comando == COMANDO_SAT.CANCELAR_ULTIMA_VENDA ||
		        comando == COMANDO_SAT.CONSULTAR_NUMERO_SESSAO) {
			indCodErroDados = IND_COD_ERRO_DADOS_VENDA;
			indMsgSat = IND_MSG_SAT_VENDA;
			indCodSefaz = IND_COD_SEFAZ_VENDA;
			indMsgSefaz = IND_MSG_SEFAZ_VENDA;
			indConteudo = IND_CONTEUDO_VENDA;
			indTimestamp = IND_TIMESTAMP_VENDA;
			indChaveConsulta = IND_CHAVE_VENDA;
			indTotal = IND_TOTAL_VENDA;
			indCnpj = IND_CNPJ_VENDA;
			indAssinaturaQrCode = IND_QRCODE_VENDA;
		} else if (comando == COMANDO_SAT.TESTAR_FIM_A_FIM) {
			indCodErroDados = IRRELEVANTE;
			indMsgSat = IND_MSG_SAT;
			indCodSefaz = IND_COD_SEFAZ;
			indMsgSefaz = IND_MSG_SEFAZ;
			indConteudo = IND_CONTEUDO;
			indTimestamp = IND_TIMESTAMP_CANC;
			indChaveConsulta = IND_CHAVE_CANC;
			indTotal = IRRELEVANTE;
			indCnpj = IRRELEVANTE;
			indAssinaturaQrCode = IRRELEVANTE;
		} else {
			indCodErroDados = IRRELEVANTE;
			indMsgSat = IND_MSG_SAT;
			indCodSefaz = IND_COD_SEFAZ;
			indMsgSefaz = IND_MSG_SEFAZ;
			indConteudo = IND_CONTEUDO;
			indTimestamp = IRRELEVANTE;
			indChaveConsulta = IRRELEVANTE;
			indTotal = IRRELEVANTE;
			indCnpj = IRRELEVANTE;
			indAssinaturaQrCode = IRRELEVANTE;
		}
	}

	/**
	 * Copies each mapped position into its field, and get never throws when the array is shorter
	 * than a position.
	 */
	protected void parse(final String... campos) {
		// Session text with a sign or spaces gives null, and a digit string beyond the long range
		// makes Long.valueOf throw NumberFormatException.
		numeroSessao = getLong(indNumeroSessao, campos);
		codSAT = get(indCodSat, campos);
		codErroDados = get(indCodErroDados, campos);
		msgSAT = get(indMsgSat, campos);
		codSefaz = get(indCodSefaz, campos);
		msgSefaz = get(indMsgSefaz, campos);

		// retorno associado aos comandos
		conteudoRetorno = get(indConteudo, campos);

		timestamp = get(indTimestamp, campos);
		chaveConsulta = get(indChaveConsulta, campos);
		// The key is parsed once here and kept in chaveConsultaType.
		chaveConsultaType = ChaveConsulta.tryParse(chaveConsulta);
		valorTotal = get(indTotal, campos);
		cpfcnpj = get(indCnpj, campos);
		assinaturaQrCode = get(indAssinaturaQrCode, campos);

		// Content is Base64-decoded for every command except the operational status query, which
		// keeps it as received; missing content leaves conteudoSAT null.
		if (StringUtils.isNotBlank(conteudoRetorno) && comando != COMANDO_SAT.CONSULTAR_STATUS_OPERACIONAL) {
			conteudoSAT = Base64.decodeToString(conteudoRetorno);
		} else {
			conteudoSAT = conteudoRetorno;
		}
	}

	/**
	 * Returns the element at i only when i is inside the array and its text is not blank, and
	 * returns null otherwise.
	 */
	protected final String get(final int i, final String[] campos) {
		if (campos.length > i && StringUtils.isNotBlank(campos[i])) {
			return campos[i];
		} else {
			return null;
		}
	}

	/**
	 * Parses the field at i as a Long only when it consists of digits alone, so null, blank or
	 * signed text gives null.
	 */
	protected final Long getLong(final int i, final String[] campos) {
		final String valor = get(i, campos);
		if (NumberUtils.isDigits(valor)) {
			return Long.valueOf(valor);
		} else {
			return null;
		}
	}

	/**
	 * Success depends only on the end of the SAT code: a code ending in 000 succeeds, one ending
	 * in 001 fails, and a missing code fails.
	 */
	public final boolean isSucesso() {
		if (StringUtils.isNotBlank(codSAT) && codSAT.endsWith("000")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Serialises without the print and payment elements.
	 */
	public final String bind() {
		return bind(null, null);
	}

	/**
	 * Builds the retCFe document in a fixed element order. Every field element is present even
	 * when empty, while comando is added only when it is not null, and impressao and
	 * validacaoPagamento only when they are not blank. Those two come from the arguments, not from
	 * the fields of the same names. The text comes from dom4j asXML.
	 */
	public final String bind(final String bindImpressao, final String bindPagamentos) {
		final DocumentFactory factory = DocumentFactory.getInstance();
		final Document doc = factory.createDocument();
		final Element root = factory.createElement("retCFe");
		doc.setRootElement(root);
		// @formatter:off
		add(root, "numeroSessao", String.valueOf(numeroSessao))
					 .add(root, "sucesso", String.valueOf(isSucesso()))
					 .add(root, "codSAT", codSAT)
					 .add(root, "msgSAT", msgSAT)
				 	 .add(root, "codErroDados", codErroDados)
					 .add(root, "codSefaz", codSefaz)
					 .add(root, "msgSefaz", msgSefaz)
					 .addCDATA(root, "conteudoSEFAZ", conteudoSAT)
					 .add(root, "chaveConsulta", chaveConsulta)
					 .add(root, "timestamp", timestamp)
					 .add(root, "valorTotal", valorTotal)
					 .add(root, "cpfCnpj", cpfcnpj)
					 .add(root, "assinaturaQrCode", assinaturaQrCode)
					 // campos criados em cima do retorno
					 .add(root, "mod", MODELO_ME.SAT_CFE.getCodigoModelo());
		// @formatter:on
		if (comando != null) {
			add(root, "comando", comando.name());
		}
		add(root, "codOOBJ", getCodOOBJ());
		add(root, "observacaoOOBJ", getObservacaoOOBJ());
		if (StringUtils.isNotBlank(bindImpressao)) {
			add(root, "impressao", bindImpressao);
		}

		if (StringUtils.isNotBlank(bindPagamentos)) {
			add(root, "validacaoPagamento", bindPagamentos);
		}
		return doc.asXML();
	}

	/**
	 * Adds an element with the value as text, or an empty element when the value is blank, and
	 * returns this so that calls can be chained.
	 */
	private EEnvelopeRetornoSAT add(final Element root, final String nome, final String valor) {
		if (StringUtils.isNotBlank(valor)) {
			root.addElement(nome).setText(valor);
		} else {
			root.addElement(nome);
		}
		return this;
	}

	/**
	 * Works like add but stores the value as CDATA, so decoded content with markup characters is
	 * kept verbatim.
	 */
	private EEnvelopeRetornoSAT addCDATA(final Element root, final String nome, final String valor) {
		if (StringUtils.isNotBlank(valor)) {
			root.addElement(nome).addCDATA(valor);
		} else {
			root.addElement(nome);
		}
		return this;
	}

	public Long getNumeroSessao() {
		return numeroSessao;
	}

	public void setNumeroSessao(final Long numeroSessao) {
		this.numeroSessao = numeroSessao;
	}

	public String getCodSAT() {
		return codSAT;
	}

	public void setCodSAT(final String codSAT) {
		this.codSAT = codSAT;
	}

	public String getCodErroDados() {
		return codErroDados;
	}

	public void setCodErroDados(final String codErroDados) {
		this.codErroDados = codErroDados;
	}

	public String getMsgSAT() {
		return msgSAT;
	}

	public void setMsgSAT(final String msgSAT) {
		this.msgSAT = msgSAT;
	}

	public String getCodSefaz() {
		return codSefaz;
	}

	public void setCodSefaz(final String codSefaz) {
		this.codSefaz = codSefaz;
	}

	public String getMsgSefaz() {
		return msgSefaz;
	}

	public void setMsgSefaz(final String msgSefaz) {
		this.msgSefaz = msgSefaz;
	}

	public String getConteudoRetorno() {
		return conteudoRetorno;
	}

	public void setConteudoRetorno(final String conteudoRetorno) {
		this.conteudoRetorno = conteudoRetorno;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(final String timestamp) {
		this.timestamp = timestamp;
	}

	public String getChaveConsulta() {
		return chaveConsulta;
	}

	public void setChaveConsulta(final String chaveConsulta) {
		this.chaveConsulta = chaveConsulta;
	}

	public IChaveAcesso getChaveConsultaType() {
		// Parses chaveConsulta again on each call, so a value set through setChaveConsulta shows
		// here, unlike in getIChaveAcesso.
		return ChaveConsulta.tryParse(chaveConsulta);
	}

	public String getValorTotal() {
		return valorTotal;
	}

	public void setValorTotal(final String valorTotal) {
		this.valorTotal = valorTotal;
	}

	public String getCpfcnpj() {
		return cpfcnpj;
	}

	public void setCpfcnpj(final String cpfcnpj) {
		this.cpfcnpj = cpfcnpj;
	}

	public String getAssinaturaQrcode() {
		return assinaturaQrCode;
	}

	public void setAssinaturaQrcode(final String assinaturaQrCode) {
		this.assinaturaQrCode = assinaturaQrCode;
	}

	public String getConteudoSAT() {
		return conteudoSAT;
	}

	public void setConteudoSAT(final String conteudoSAT) {
		this.conteudoSAT = conteudoSAT;
	}

	public COMANDO_SAT getComando() {
		return comando;
	}

	public String getCodOOBJ() {
		return codOOBJ;
	}

	public void setCodOOBJ(final String codOOBJ) {
		this.codOOBJ = codOOBJ;
	}

	public String getObservacaoOOBJ() {
		return observacaoOOBJ;
	}

	public void setObservacaoOOBJ(final String observacaoOOBJ) {
		this.observacaoOOBJ = observacaoOOBJ;
	}

	public Long getIdentificacaoImpressao() {
		// Builds a numeric id from the key: the year-month text, the series padded to nine digits,
		// then the number padded to six. With series 5 and number 123, the digits after the
		// year-month are 000000005000123. Without a key from parse it returns null.
		if (getIChaveAcesso() != null) {
			final String aaMM = chaveConsultaType.getAnoMes();
			final int serie = chaveConsultaType.getSerie();
			final long numCFE = chaveConsultaType.getNumrDocFiscal();

			// Potencial problema se algum dia a serie ou o numCFE tiver mais
			// digitos do que o formato define
			final String sId = String.format("%s%09d%06d", aaMM, serie, numCFE);
			return Long.parseLong(sId);
		}

		return null;
	}

	/**
	 * Returns the key kept from parse.
	 */
	public IChaveAcesso getIChaveAcesso() {
		return chaveConsultaType;
	}

	/**
	 * @return o qrcode do retorno apenas se estiver autorizado. Retorna vazio caso contrario
	 */
	public String buildQRCode() {
		// Only a successful reply to a command flagged as relevant yields a QR code, and all other
		// replies return an empty string. The key comes from getChaveConsultaType, so it reflects
		// the current chaveConsulta.
		if (isSucesso() && getComando().isRelevante()) {
			return CFeUtil.buildQRCode(getChaveConsultaType().getNoMask(), getTimestamp(), getValorTotal(), getCpfcnpj(),
			        getAssinaturaQrcode());
		}
		return "";
	}

	public String getImpressao() {
		return impressao;
	}

	public void setImpressao(final String impressao) {
		this.impressao = impressao;
	}

	/**
	 * A flag held for callers, which neither parse nor bind reads.
	 */
	public boolean isEnfileiradoAnteriormente() {
		return isEnfileiradoAnteriormente;
	}

	public void setEnfileiradoAnteriormente(final boolean isEnfileiradoAnteriormente) {
		this.isEnfileiradoAnteriormente = isEnfileiradoAnteriormente;
	}

	public String getValidacaoPagamento() {
		return validacaoPagamento;
	}

	public void setValidacaoPagamento(final String validacaoPagamento) {
		this.validacaoPagamento = validacaoPagamento;
	}
}
