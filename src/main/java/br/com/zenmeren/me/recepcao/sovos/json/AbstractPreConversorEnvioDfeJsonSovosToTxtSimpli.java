/*
 * Turns a JSON order document into pipe-separated text lines, each ending in CRLF, in the order
 * IDE, DEST, ENDERDEST, one PROD per item, TRA, one PAG per payment, INT and OBS. converter parses
 * the message once into a tree, and each converter step reads its own path and maps it to a DTO.
 * Payments are converted first because they set the shared change value that the IDE line prints,
 * although the PAG lines are written later. Item tax columns come from the tax calculation
 * service, and the invoice number comes from the meta message or the DFe sequence cache.
 * Subclasses format the change value and may override the series, the number and the tax lookup.
 */
package br.com.zenmeren.me.recepcao.sovos.json;

import br.com.zenmeren.afp.FactoryUtil;
import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.TIPO_PAGAMENTO;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.localdatabase.models.motorcalculo.MotorCalculoItem;
import br.com.zenmeren.localdatabase.models.motorcalculo.MotorCalculoItemNcm;
import br.com.zenmeren.localdatabase.sequence.DFeSequenceModel;
import br.com.zenmeren.me.FORMATO_INTEGRACAO;
import br.com.zenmeren.me.entidade.EConteudoCustomizado;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.motorcalculo.MotorCalculoService;
import br.com.zenmeren.me.orderprocessor.dfesequence.DatabaseDFeSequenceCacheProvider;
import br.com.zenmeren.me.orderprocessor.nfeconvert.NFeConversionException;
import br.com.zenmeren.me.recepcao.AbstractPreConversorEnvioBase;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.me.recepcao.sovos.json.dto.JsonSovosDestinatarioDTO;
import br.com.zenmeren.me.recepcao.sovos.json.dto.JsonSovosDocumentDTO;
import br.com.zenmeren.me.recepcao.sovos.json.dto.JsonSovosEmitenteDTO;
import br.com.zenmeren.me.recepcao.sovos.json.dto.JsonSovosEnderecoEmitenteDTO;
import br.com.zenmeren.me.recepcao.sovos.json.dto.JsonSovosIntermediarioDTO;
import br.com.zenmeren.me.recepcao.sovos.json.dto.JsonSovosItensDTO;
import br.com.zenmeren.me.recepcao.sovos.json.dto.JsonSovosPagamentoCartaoDTO;
import br.com.zenmeren.me.recepcao.sovos.json.dto.JsonSovosPagamentoDTO;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.util.Data;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public abstract class AbstractPreConversorEnvioDfeJsonSovosToTxtSimpli extends AbstractPreConversorEnvioBase {

	private static final Logger LOG = Logger.getLogger(AbstractPreConversorEnvioDfeJsonSovosToTxtSimpli.class);
	/**
	 * Obtained once through getInstance(true). obterNnf asks it for the next number when the meta
	 * message carries none or incremental contingency is on.
	 */
	private final DatabaseDFeSequenceCacheProvider sequenceCacheProvider;

	private final VERSAO_ME versao;
	private final MODELO_ME modelo;
	/**
	 * Instance state shared across calls: holds the change value of the last payment that carried
	 * one, and is reset to 0 for every message.
	 */
	private Double vTroco = 0d;

	private static final String RED_V_ICMS_BCPIS_COFINS_TRUE = "1";
	private static final String DEDUCAO_QUALQUER_CST_TRUE = "1";
	private static final String INSERIR_FCP_PARA_CST_20_TRUE = "1";

	/**
	 * Values written to the indPres column of the IDE line: 1 for a presencial sale, 4 otherwise.
	 * The intermediary flag 1 is written only in the non-presencial case.
	 */
	private static final String INDPRES_DELIVERY = "4";
	private static final String IND_PRES_PRESENCIAL = "1";
	private static final String IND_INTERMED_COM_INTERMEDIADOR = "1";

	private static final String DATE_PATTERN = "ddMMyy";

	private final ObjectMapper mapper = new ObjectMapper();

	/**
	 * versao is only reported back by getVersaoME, while modelo selects which sequence obterNnf
	 * draws from.
	 */
	public AbstractPreConversorEnvioDfeJsonSovosToTxtSimpli(final VERSAO_ME versao, final MODELO_ME modelo) {
		this.sequenceCacheProvider = DatabaseDFeSequenceCacheProvider.getInstance(true);
		this.versao = versao;
		this.modelo = modelo;
	}

	@Override
	protected boolean suportaValidacao() {
		return false;
	}

	/**
	 * Logs the raw JSON before converting it. The custom content argument is not used here.
	 */
	@Override
	protected String preConverterParaString(EMensagemCrua emsg, EConteudoCustomizado ecustom) throws ConversaoException {
		LOG.info("Início conversão Layout Envio Json Sovos para TXT Simplificado:\n" + emsg.getConteudo());

		return converter(emsg);
	}

	/**
	 * Synchronized because converterPag writes vTroco and converterIde reads it within one call,
	 * so two messages on the same instance cannot mix change values. An IOException from parsing
	 * the tree or any DTO becomes a ConversaoException carrying the schema-failure rejection
	 * message. ConversaoException and runtime exceptions from the steps propagate unchanged.
	 */
	private synchronized String converter(final EMensagemCrua emsg) throws ConversaoException {

		final String conteudo = emsg.getConteudo();
		final StringBuilder sb = new StringBuilder();

		try {
			final JsonNode jsonNode = mapper.readTree(conteudo);
			final UCpfCnpj emitente = new UCpfCnpj(identificarEmitente(jsonNode));
			// Must run before converterIde, since it stores the change value that the IDE line
			// prints. Its text is kept here and appended after the transport line.
			final String pagamentos = converterPag(jsonNode);

			sb.append(converterIde(emsg, emitente));
			sb.append(converterDest(jsonNode));
			sb.append(converterEndDest(jsonNode));
			sb.append(converterProd(jsonNode));
			sb.append(converterTransp(jsonNode));
			sb.append(pagamentos);
			sb.append(converterIntermediador(jsonNode));
			sb.append(converterObsCont(emsg));

		} catch (final IOException e) {
			throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaSchemaOobj(), e);
		}
		LOG.info("JsonSOVOS convertido para TXT Simples: " + sb);

		return sb.toString();
	}

	/**
	 * Maps the /document/issuer subtree to the issuer DTO and returns its document number.
	 * converter wraps that number in UCpfCnpj for both the IDE line and the sequence lookup.
	 */
	private String identificarEmitente(final JsonNode jsonNode) throws IOException {
		final String emitenteJson = jsonNode.at("/document/issuer").toString();
		final JsonSovosEmitenteDTO emitente = mapper.readValue(emitenteJson, JsonSovosEmitenteDTO.class);
		return emitente.getDocumento();
	}

	/**
	 * Builds the single IDE line: IDE|issuer digits|number|series|empty access key|PDV|additional
	 * info|change|indPres|intermediary flag. The whole message is parsed again into the document
	 * DTO to read the order id, the additional info and indPres.
	 */
	private String converterIde(final EMensagemCrua emsg, final UCpfCnpj emitente) throws IOException, ConversaoException {
		final JsonSovosDocumentDTO ideDto = mapper.readValue(emsg.getConteudo(), JsonSovosDocumentDTO.class);
		final StringBuilder sb = new StringBuilder();

		sb.append("IDE|").append(emitente.getNoMask()).append("|");
		sb.append(obterNnf(emsg, emitente, obterIdentificador(ideDto))).append("|");
		sb.append(getSerie(emitente)).append("|");
		sb.append("|");
		// chaveAcesso

		// Pdv da APP até o momento deve ter o mesmo número da série
		final String idPdv = getSerie(emitente);
		sb.append(idPdv).append("|");

		sb.append(emptyIfBlank(tratarInformacoesAdicionais(ideDto.getDadosDocument().getInfAdic()))).append("|");
		// Relies on converterPag having already run for this message. The value is 0.0 when no
		// payment carried change, and the subclass decides how it is printed.
		sb.append(obterVTroco(vTroco)).append("|");

		// Vendas efetuadas a partir de APPs de entrega possuem atributo
		// indPres=IND_PRES_DELIVERY.
		// Vendas efetuadas na própria APP "online" (ex: cliente em casa, comprando na
		// APP) possuem atributo indPres=IND_PRES_PRESENCIAL.
		final boolean vendaPresencial = ideDto.getDadosDocument().getIndPres();

		sb.append(vendaPresencial ? IND_PRES_PRESENCIAL : INDPRES_DELIVERY).append("|");
		// A presencial sale leaves the last column empty; otherwise it holds 1. For example,
		// indPres false ends the line with |4|1.
		sb.append(vendaPresencial ? "" : IND_INTERMED_COM_INTERMEDIADOR);
		sb.append("\r\n");
		return sb.toString();
	}

	/**
	 * Overridable source of the series; the default delegates to JsonSovosUtil. converterIde calls
	 * it twice, once for the series column and once for the PDV column.
	 */
	protected String getSerie(UCpfCnpj emitente) throws ConversaoException {
		return JsonSovosUtil.getSerie(emitente);
	}

	/**
	 * A number already present in the meta message is kept unless incremental contingency was
	 * triggered, in which case a fresh one is drawn. Otherwise the cache is asked using the
	 * date-suffixed order id, the issuer, the model, the series parsed as an int, the issuer's
	 * environment and the contingency flag. Both a null sequence and an NFeConversionException end
	 * as a RuntimeException, not a ConversaoException.
	 */
	protected String obterNnf(final EMensagemCrua emsg, final UCpfCnpj emitente, final String orderId) throws ConversaoException {

		final String numero = emsg.getMetaMensagem().getNumeroDocumento();

		if (StringUtils.isNotBlank(numero) && !emsg.getMetaMensagem().isAcionadaContingenciaIncremental()) {
			LOG.info(String.format("Numero já identificando na meta mensagem, vou assumir que devo manter essa numeração: %s", numero));
			return numero;
		}

		try {

			final TIPO_AMBIENTE ambiente = getAmbiente(UCpfCnpj.parse(emitente.getCpfCnpj()));
			final DFeSequenceModel sequence = this.sequenceCacheProvider.next(orderId, emitente, this.modelo, Integer.parseInt(JsonSovosUtil.getSerie(emitente)), ambiente,
					emsg.getMetaMensagem().isAcionadaContingenciaIncremental());

			if (sequence == null) {
				throw new RuntimeException("Não foi configurado previamente DFe sequence para este CNPJ: " + emitente);
			} else {
				return sequence.getProximoNumero().toString();
			}

		} catch (final NFeConversionException e) {
			final String msg = " Falha ao obter Valor do DFe Sequence para a NFCe";
			LOG.error(e.getMessage() + msg, e);
			throw new RuntimeException(msg, e);
		}
	}

	/**
	 * Writes a DEST line only when a recipient is present and its document is non-empty. The
	 * document lands in one of three columns: a valid CNPJ gives DEST|cnpj|||name|||||, a valid
	 * CPF gives DEST||cpf||name|||||, and anything else gives DEST|||doc|name|||||.
	 */
	private String converterDest(final JsonNode node) throws IOException {

		final String destString = node.at("/document/recipient").toString();
		// A JSON null serializes as the text null, so both that text and blank text mean there is
		// no recipient.
		if (StringUtils.isBlank(destString) || StringUtils.equalsIgnoreCase(destString, "null")) {
			return "";
		}

		final JsonSovosDestinatarioDTO destinatarioDto = mapper.readValue(destString, JsonSovosDestinatarioDTO.class);
		final StringBuilder sb = new StringBuilder();

		if (StringUtils.isNotEmpty(destinatarioDto.getDocumento())) {

			final UCpfCnpj cpfCnpj = new UCpfCnpj(destinatarioDto.getDocumento());

			sb.append("DEST|");

			if (cpfCnpj.isValidCnpj()) {
				sb.append(cpfCnpj.getNoMask()).append("||");
			} else if (cpfCnpj.isValidCpf()) {
				sb.append("|").append(cpfCnpj.getNoMask()).append("|");
			} else {
				// é o caso de Documento estrangeiro.
				sb.append("||").append(cpfCnpj.getNoMask());
			}

			sb.append("|");

			if (!StringUtils.isEmpty(destinatarioDto.getNome())) {
				sb.append(destinatarioDto.getNome());
			}
			sb.append("|||||");
			sb.append("\r\n");
		}
		return sb.toString();
	}

	/**
	 * Writes ENDERDEST only when street, number, district, municipality code and name, and UF are
	 * all non-null. Complement and CEP are optional and become empty columns when blank; empty
	 * trailing columns follow the CEP.
	 */
	private String converterEndDest(final JsonNode node) throws IOException {

		final String destString = node.at("/document/recipient").toString();
		if (StringUtils.isBlank(destString) || StringUtils.equalsIgnoreCase(destString, "null")) {
			return "";
		}

		if (StringUtils.isBlank(destString)) {
			return "";
		}

		final JsonSovosDestinatarioDTO endDestDto = mapper.readValue(destString, JsonSovosDestinatarioDTO.class);
		final boolean isDadosObrigatoriosEndDestPreenchido = verificarDadosEndDest(endDestDto);
		if (!isDadosObrigatoriosEndDestPreenchido) {
			LOG.info("Nao irei preencher o endereco do destinatario, pois nao foram informados todos os dados obrigatorios");
			return "";
		}

		final StringBuilder sb = new StringBuilder();

		sb.append("ENDERDEST|");
		sb.append(endDestDto.getLogradouro()).append("|");
		sb.append(endDestDto.getEndNumero()).append("|");

		if (StringUtils.isNotBlank(endDestDto.getEndComplemento())) {
			sb.append(endDestDto.getEndComplemento());
		}
		sb.append("|");

		sb.append(endDestDto.getEndBairro()).append("|");
		sb.append(endDestDto.getcMun()).append("|");
		sb.append(endDestDto.getxMun()).append("|");
		sb.append(endDestDto.getUf()).append("|");

		if (StringUtils.isNotBlank(endDestDto.getCep())) {
			sb.append(endDestDto.getCep());
		}
		sb.append("|||");
		sb.append("\r\n");

		return sb.toString();
	}

	/**
	 * Checks only for null, so an empty string passes and is written as an empty column.
	 */
	private boolean verificarDadosEndDest(final JsonSovosDestinatarioDTO endDest) {
		return endDest.getLogradouro() != null
				&& endDest.getEndNumero() != null && endDest.getEndBairro() != null
				&& endDest.getcMun() != null && endDest.getxMun() != null && endDest.getUf() != null;
	}

	/**
	 * The issuer's municipality code is read once and passed to every item, where it decides
	 * whether the Goiás desoneration columns are filled. A missing or non-array items node has
	 * size 0 and yields no PROD lines.
	 */
	private String converterProd(final JsonNode node) throws IOException, ConversaoException {

		final JsonNode dadosEmitente = node.at("/document/issuer");
		final JsonSovosEnderecoEmitenteDTO itemDto = mapper.readValue(dadosEmitente.toString(), JsonSovosEnderecoEmitenteDTO.class);
		final String codMunicipio = itemDto.getcMun();

		final JsonNode itens = node.at("/document/items");

		final StringBuilder sb = new StringBuilder();

		for (int i = 0; i < itens.size(); i++) {
			addProd(sb, itens.get(i), codMunicipio);
		}

		return sb.toString();
	}

	/**
	 * Writes one PROD line whose columns are positional: each bare pipe is an empty column, so
	 * adding or dropping one shifts every later column. Tax data comes from
	 * preencherMotorDeCalculo; when none is found, the whole message fails with a
	 * ConversaoException naming the product.
	 */
	private void addProd(final StringBuilder sb, final JsonNode itemJson, final String codMunicipio) throws IOException, ConversaoException {

		final JsonSovosItensDTO itemDto = mapper.readValue(itemJson.toString(), JsonSovosItensDTO.class);
		final MotorCalculoItemNcm impostos = preencherMotorDeCalculo(itemDto);
		if (impostos == null) {
			throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaSchemaOobj(), "Nao foi possivel encontrar os dados de impostos para o produto "
					+ itemDto.getDescricaoProduto());
		}

		// Strips 0. from the tax record's CST, so 0.20 becomes 20. The desoneration helpers below
		// read the CST from the record themselves, without this step.
		final String icmsCst = normalizarCst(impostos.getCsticms());

		LOG.info("Iniciando o preenchimento do seguinte item: \n " + itemDto.getDescricaoProduto());

		sb.append("PROD|");
		sb.append(itemDto.getCodigoProduto()).append("|");
		sb.append(itemDto.getCeanProduto()).append("|");
		sb.append(itemDto.getDescricaoProduto()).append("|");
		sb.append(itemDto.getCodigoNcm()).append("|");
		sb.append(itemDto.getCodCest()).append("|");

		// nve
		sb.append("").append("|");
		sb.append(impostos.getCfop()).append("|");
		
		sb.append(itemDto.getUnidadeProduto()).append("|");
		sb.append(itemDto.getQuantidade()).append("|");
		sb.append(itemDto.getValorUnitario()).append("|");

		// VOutro (Utilizado na composição do Valor Total da NFe se a TAG “PIndTot” for
		// =”0”)
		sb.append("|");

		// pDesc(Percentual de Desconto sobre o item)
		sb.append("|");
		sb.append(itemDto.getOrigemProduto()).append("|");

		// cEnqIpi
		sb.append("|");

		// Dados da situacao Tributaria Municipal
		sb.append(icmsCst).append("|");
		sb.append(impostos.getModalidadeBaseIcms()).append("|");
		// The reduced-base percentage column is left empty when the value parses as zero, for
		// example 0.00.
		sb.append(emptyIfZero(impostos.getPercentualBaseReduzidaIcms().toString())).append("|");
		// The ICMS base column is the item total minus the item discount.
		sb.append(calcularValorIcmsIssVbc(itemDto)).append("|");
		sb.append(impostos.getAliquotaIcms()).append("|");

		// vICMS
		sb.append("|");
		// Base Calculo Retido
		sb.append("|");
		// Condutor
		sb.append("|");
		// Aliquota Destino
		sb.append("|");
		// Aliquota Interestadual
		sb.append("|");
		// %DifIcms
		sb.append("|");
		// Valor Destino
		sb.append("|");

		// Valor Operacao
		sb.append("|");

		// %de diferimento
		sb.append("|");
		sb.append("|");

		// IcmsSt
		sb.append(devePreencherIcmsDeson(codMunicipio) ? calcularVIcmsDeson(itemDto, impostos) : "");
		sb.append("|");
		sb.append(devePreencherIcmsDeson(codMunicipio) ? validarMotDeson(impostos): "");

		// IcmsSnSemPermissaoCredito
		sb.append("|");
		// PIS and COFINS both use the item total as base. Their value column is that total
		// multiplied by the stored rate through calcularValorImposto; for PIS, the quantity and a
		// fixed 0.00 sit between the rate and the value.
		sb.append(impostos.getCstPis()).append("|");
		sb.append(itemDto.getValorTotal()).append("|");
		sb.append(impostos.getAliquotaPis()).append("|");
		sb.append(itemDto.getQuantidade()).append("|");
		sb.append("0.00").append("|");
		sb.append(calcularValorImposto(itemDto.getValorTotal(), impostos.getAliquotaPis().doubleValue())).append("|");

		sb.append(impostos.getCstCofins()).append("|");
		sb.append(itemDto.getValorTotal()).append("|");
		sb.append(impostos.getAliquotaCofins()).append("|");
		sb.append("|");
		sb.append("|");
		sb.append(calcularValorImposto(itemDto.getValorTotal(), impostos.getAliquotaCofins().doubleValue())).append("|");
		sb.append("|");
		sb.append("|");
		sb.append("|");
		// vTotTrib
		sb.append("|");

		// vTotTribMunicipal
		sb.append(emptyIfZero(itemDto.getValorDesconto().toString())).append("|");

		// vIssDeducao
		sb.append("|");

		// tpRetIssqn
		sb.append("|");

		// ITEMBENEFICIO
		sb.append("1").append("|");
		sb.append(itemDto.getCeanProduto()).append("|");
		// cda
		sb.append("|");
		// qtnEstoque
		sb.append("|");
		// qtd ini
		sb.append("|");

		// CBenefFiscal
		sb.append(emptyIfBlank(impostos.getcBenef())).append("|");

		// ICMSUF
		sb.append(emptyIfZero(impostos.getAliquotaIcmsFcp().toString())).append("|");
		// FcpUF
		sb.append(emptyIfZero(calcularValorImposto(
				itemDto.getValorTotal(),
				impostos.getPercentualBaseIcmsfcp().divide(BigDecimal.valueOf(100))
		).toString())).append("|");

		//Desconsiderar vSt no calculo total. Corresponde ao valor da Tag <vProd> dentro de infADProd
		sb.append("1").append("|");
		
		// Abaixa ou nao valor de impostos totais?
		sb.append("1");
		sb.append("\r\n");

	}

	/**
	 * Maps the issuer's municipality code to its UF; only Goiás enables the desoneration columns.
	 * addProd calls this twice per item with the same code.
	 */
	private boolean devePreencherIcmsDeson(final String codMunicipio) {
		final UF ufEmitente = UF.fromCodigoMunicipio(codMunicipio);
		return ufEmitente.equals(UF.GOIAS);
	};

	/**
	 * Percentages become fractions at four decimals, rounded up. For CST 20 and 70 the result is
	 * vProd times (1 - p(1 - pRedBC))/(1 - p), with the ratio rounded up to four decimals, minus
	 * vProd. For example, vProd 100.0, ICMS 17 and reduction 40 give 0.8980/0.8300 = 1.0820 and a
	 * result of 8.20000. The text keeps the BigDecimal scale, and a 100% rate makes 1 - p zero, so
	 * divide throws ArithmeticException.
	 */
	private String calcularVIcmsDeson(final JsonSovosItensDTO itemDto, final MotorCalculoItemNcm impostos) {

		String vIcmsDeson = null;
		final BigDecimal CEM = new BigDecimal(100);
		final BigDecimal UM = new BigDecimal(1);
		final BigDecimal aliquotaDecimal = impostos.getAliquotaIcms().divide(CEM, 4, RoundingMode.CEILING);
		final BigDecimal valorTotalItemDecimal = BigDecimal.valueOf(itemDto.getValorTotal().doubleValue());
		final BigDecimal pRedBcDecimal = impostos.getPercentualBaseReduzidaIcms().divide(CEM, 4, RoundingMode.CEILING);
		final String ZERO = "0.00";

		final String cstIcms = impostos.getCsticms();
		if ( cstIcms.equals("20")	|| cstIcms.equals("70")	) {
			final BigDecimal calculo = (valorTotalItemDecimal // x(vProd)
			.multiply(UM.subtract(
					(aliquotaDecimal.multiply((UM.subtract(pRedBcDecimal))))) // (1-p*(1-pRedBC))
			.divide(UM.subtract(aliquotaDecimal), 4, RoundingMode.CEILING))  // (1-p)
			).subtract(valorTotalItemDecimal); // (-vProd)
			vIcmsDeson = calculo.toString();
		} else if( cstIcms.equals("30")	|| cstIcms.equals("40")	|| cstIcms.equals("41")	|| cstIcms.equals("50")	) {
			final BigDecimal calculo = aliquotaDecimal.multiply( valorTotalItemDecimal.divide(
					(UM.subtract(aliquotaDecimal)), 
					4, 
					RoundingMode.CEILING));
			vIcmsDeson = calculo.toString();
		} else if( cstIcms.equals("90")	) {
			vIcmsDeson = ZERO;
		} else {
			return "";
		}

		LOG.info("Resultado calculo vIcmsDeson: "+ vIcmsDeson);
		return vIcmsDeson;
	}

	/**
	 * Returns the record's desoneration reason for CSTs 20, 30, 40, 41, 50, 70 and 90, and an
	 * empty column otherwise. It compares the CST exactly as stored in the tax record.
	 */
	private String validarMotDeson(final MotorCalculoItemNcm impostos) {

		final String cstIcms = impostos.getCsticms();
		if (isDesonerado(cstIcms)) {
			return impostos.getMotDeson();
		} else {
			return "";
		}
	}
	
	private boolean isDesonerado(final String cstIcms) {
		return "20".equals(cstIcms)
			|| "30".equals(cstIcms)
			|| "40".equals(cstIcms)
			|| "41".equals(cstIcms)
			|| "50".equals(cstIcms)
			|| "70".equals(cstIcms)
			|| "90".equals(cstIcms);
	}

	/**
	 * Removes every occurrence of 0., not only a leading one; for example, 0.40 becomes 40 and 40
	 * stays 40.
	 */
	private String normalizarCst(final String csticms) {
		return csticms.replace("0." , "");
	}

	/**
	 * Looks the item up by product code first and falls back to its NCM in dotted form. When both
	 * lookups return null, addProd rejects the message.
	 */
	protected MotorCalculoItemNcm preencherMotorDeCalculo(final JsonSovosItensDTO itemDto) {

		final MotorCalculoService motorCalculoService = FactoryUtil.getFactory().get(MotorCalculoService.class);
		final MotorCalculoItem item = motorCalculoService.findByCodigoItem(itemDto.getCodigoProduto());

		if (item == null) {
			final String ncmFormatado = formatarNcm(itemDto.getCodigoNcm());
			return motorCalculoService.findByNcm(ncmFormatado);
		}

		return item;
	}

	/**
	 * Reformats exactly eight digits, so 22021000 becomes 2202.10.00. Any other input, whether
	 * already dotted or of another length, is returned unchanged.
	 */
	private static String formatarNcm(final String itemNcm) {

		final Pattern pattern = Pattern.compile("(\\d{4})(\\d{2})(\\d{2})");
		final Matcher matcher = pattern.matcher(itemNcm);

		if (matcher.matches()) {
			return matcher.replaceAll("$1.$2.$3");
		}
		return itemNcm;
	}

	// Grupo de informações do transportador.
	private String converterTransp(final JsonNode node) throws IOException {

		// Writes TRA with the value at shipping_mode/shipping_mode with its quotes removed. When
		// an intermediary CNPJ is present it is appended right after, on the same line, and CRLF
		// is appended in every case.
		final JsonNode frete = node.at("/document/shipping_mode");

		final StringBuilder sb = new StringBuilder();
		if (StringUtils.isNotEmpty(frete.toString())) {
			sb.append("TRA|").append(frete.at("/shipping_mode").toString().replace("\"", "")).append("|");
		}

		final JsonNode intermedJson = node.at("/document/intermediary_data");
		final String intermedJsonString = intermedJson.toString();
		if (StringUtils.isNotBlank(intermedJsonString) && !StringUtils.equalsIgnoreCase(intermedJsonString, "null")) {

			final JsonSovosIntermediarioDTO intermedDto = mapper.readValue(intermedJsonString, JsonSovosIntermediarioDTO.class);

			if (StringUtils.isNotEmpty(intermedDto.getCnpjIntermed())) {
				sb.append(intermedDto.getCnpjIntermed());
			}
		}

		sb.append("\r\n");
		return sb.toString();
	}

	/**
	 * Resets vTroco before the loop so no change value carries over from a previous message. Each
	 * payment with change overwrites the previous one, so the last wins: change 5.00 followed by a
	 * payment without change leaves 5.0. Non-numeric change throws NumberFormatException, which
	 * converter does not catch.
	 */
	private String converterPag(final JsonNode node) throws IOException {

		final JsonNode pagamentos = node.at("/document/payments");
		vTroco = 0d;

		final StringBuilder sb = new StringBuilder();
		for (int i = 0; i < pagamentos.size(); i++) {

			final JsonNode pagamentoJson = pagamentos.get(i);
			final JsonSovosPagamentoDTO pagDto = mapper.readValue(pagamentoJson.toString(), JsonSovosPagamentoDTO.class);

			addDetPag(pagamentoJson, pagDto, sb);

			if (pagDto.getValorTroco() != null) {
				vTroco = Double.parseDouble(pagDto.getValorTroco());
			}

		}

		return sb.toString();
	}

	// Só serão gerados os grupos de TagCard caso o tPag for Tipo Cartao.
	private void addDetPag(final JsonNode pagamento, final JsonSovosPagamentoDTO pagDto, final StringBuilder sb) throws IOException {

		// Each payment gives PAG|tPag|vPag. A card type adds integration type, the card's CNPJ,
		// the brand left-padded to two digits (3 becomes 03), the authorization code and an empty
		// user column. Type OUTROS adds five empty columns and the description. tPag is parsed as
		// an integer only when it is not a card type, and a non-numeric value then throws
		// NumberFormatException.
		final String tPag = pagDto.getTPag();
		sb.append("PAG|");
		sb.append(tPag).append("|");
		sb.append(StringUtils.trimToEmpty(pagDto.getvPag()));

		if (TIPO_PAGAMENTO.tipoDePagamentoEhCartao(tPag)) {
			final JsonSovosPagamentoCartaoDTO cardDto = mapper.readValue(pagamento.at("/card").toString(), JsonSovosPagamentoCartaoDTO.class);

			sb.append("|");
			sb.append(StringUtils.trimToEmpty(cardDto.getTpIntegra())).append("|");
			sb.append(StringUtils.trimToEmpty(cardDto.getCnpj())).append("|");
			sb.append(StringUtils.leftPad(cardDto.gettBand(), 2, "0")).append("|");
			sb.append(StringUtils.trimToEmpty(cardDto.getcAut())).append("|");
			// usuarioAut
			sb.append("").append("|");
		} else if (TIPO_PAGAMENTO.OUTROS.getTipo().equals(Integer.parseInt(tPag))) {
			sb.append("|||||");
			sb.append(pagDto.getDescPag());
		}

		sb.append("\r\n");
	}

	/**
	 * Writes INT|cnpj|name only when intermediary_data is present and carries a non-empty CNPJ.
	 * The same CNPJ is also appended to the TRA line.
	 */
	private String converterIntermediador(final JsonNode node) throws IOException {

		final StringBuilder sb = new StringBuilder();
		final JsonNode intermediador = node.at("/document/intermediary_data");
		final String intermediadorString = intermediador.toString();
		if (StringUtils.isBlank(intermediadorString) || StringUtils.equalsIgnoreCase(intermediadorString, "null")) {
			return "";
		}

		final JsonSovosIntermediarioDTO intermedDto = mapper.readValue(intermediadorString, JsonSovosIntermediarioDTO.class);

		if (StringUtils.isNotEmpty(intermedDto.getCnpjIntermed())) {
			sb.append("INT|").append(intermedDto.getCnpjIntermed()).append("|").append(intermedDto.getNomeIntermed()).append("\r\n");
		}

		return sb.toString();
	}

	/**
	 * Parses the whole message again to read the order id and writes the closing
	 * OBS|ID_CONTA|orderId|C line.
	 */
	private String converterObsCont(final EMensagemCrua emsg) throws IOException {
		final JsonSovosDocumentDTO ideDto	 = mapper.readValue(emsg.getConteudo(), JsonSovosDocumentDTO.class);
		final StringBuilder sb = new StringBuilder();
		sb.append("OBS").append("|ID_CONTA|").append(ideDto.getOrderId()).append("|C");
		sb.append("\r\n");
		return sb.toString();
	}

	@Override
	public FORMATO_INTEGRACAO getFormatoSaida() {
		return null;
	}

	@Override
	public VERSAO_ME getVersaoME() {
		return versao;
	}

	/**
	 * Turns null or whitespace-only text into an empty column, since appending a null String would
	 * write the text null.
	 */
	private String emptyIfBlank(final String valor) {
		if (StringUtils.isBlank(valor)) {
			return "";
		}

		return valor;
	}

	/**
	 * Compares the parsed number, so 0, 0.0 and 0.00 all become an empty column. Null or
	 * non-numeric text throws from Double.parseDouble.
	 */
	private String emptyIfZero(final String valor) {
		if(Double.parseDouble(valor) == 0 ) {
			return "";
		}
		return valor;
	}

	/**
	 * Double inputs go through new BigDecimal(double), which keeps the binary expansion of the
	 * double, and the product is returned as a Double. A null base or rate is rejected with a
	 * ConversaoException.
	 */
	private Double calcularValorImposto(final Double baseCalculo, final Double aliquota) throws ConversaoException {
		if (baseCalculo == null || aliquota == null) {
			throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaSchemaOobj(), "Nao foi possivel calcular valor total. Aliquota ou vBC esta null");
		}

		return calcularValorImposto(new BigDecimal(baseCalculo.doubleValue()), new BigDecimal(aliquota.doubleValue()));
	}


	private Double calcularValorImposto(final Double baseCalculo, final BigDecimal aliquota) throws ConversaoException {
		if (baseCalculo == null || aliquota == null) {
			throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaSchemaOobj(), "Nao foi possivel calcular valor total. Aliquo ou vBC esta null");
		}

		return calcularValorImposto(new BigDecimal(baseCalculo.doubleValue()), aliquota);
	}

	private Double calcularValorImposto(final BigDecimal baseCalculo, final BigDecimal aliquota) {
		return baseCalculo.multiply(aliquota).doubleValue();
	}

	/**
	 * Returns the order id followed by today's date as ddMMyy, so order 123 gives 123 plus six
	 * date digits. This is the key obterNnf passes to the sequence cache, so the same order id on
	 * another day gives a different key.
	 */
	private String obterIdentificador(final JsonSovosDocumentDTO ideDto) {
		final String orderId = ideDto.getOrderId();
		final String data = Data.formatar(new Date(), DATE_PATTERN);
		return orderId + data;
	}

	/**
	 * Subclasses format the change value stored by converterPag for the IDE line; 0.0 is passed
	 * when no payment carried change.
	 */
	protected abstract String obterVTroco(Double valorTroco);

	/**
	 * Computes the item total minus the item discount as a BigDecimal; for example, 50.0 and 5.0
	 * give 45.0.
	 */
	private BigDecimal calcularValorIcmsIssVbc(final JsonSovosItensDTO itemDto) {
		final BigDecimal valorTotal = BigDecimal.valueOf(itemDto.getValorTotal().doubleValue());
		final BigDecimal valorDesconto = BigDecimal.valueOf(itemDto.getValorDesconto().doubleValue());
		return valorTotal.subtract(valorDesconto);
	}

	/**
	 * Replaces pipes with underscores because the pipe separates columns, so a|b becomes a_b. Null
	 * passes through unchanged, and emptyIfBlank then writes an empty column.
	 */
	private String tratarInformacoesAdicionais(final String infAdic) {
		if (infAdic != null && infAdic.contains("|")) {
			return infAdic.replace("|", "_");
		}

		return infAdic;
	}
}
