package br.com.zenmeren.me.recepcao.nd;

import br.com.zenmeren.dfeholder.enums.TIPO_EVENTO_DFE;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.me.FORMATO_INTEGRACAO;
import br.com.zenmeren.me.entidade.EConteudoCustomizado;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.AbstractPreConversorEventoNFeBase;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.nfe.DetEvento;
import br.com.zenmeren.nfe.EnvEventoDocument;
import br.com.zenmeren.nfe.TAmb;
import br.com.zenmeren.nfe.TCOrgaoIBGE;
import br.com.zenmeren.nfe.TCodUfIBGE;
import br.com.zenmeren.nfe.TEnvEvento;
import br.com.zenmeren.nfe.TEvento;
import br.com.zenmeren.nfe.TTpEvento;
import br.com.zenmeren.nfe.util.XmlBeanUtil;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Pre conversor de TXT NDD para XML Oobj com envio de eventos da NFe versão
 * 1.00
 */
public class PreConversorEventoNfeTxtNdToXMLOobj extends
		AbstractPreConversorEventoNFeBase {

	/**
	 * Shared by all instances; receives the warnings for empty fields and the debug dump of the
	 * generated XML.
	 */
	private static Logger log = Logger
			.getLogger(PreConversorEventoNfeTxtNdToXMLOobj.class);

	@Override
	public FORMATO_INTEGRACAO getFormatoEntrada() {
		return FORMATO_INTEGRACAO.NFE_NDD;
	}

	@Override
	public FORMATO_INTEGRACAO getFormatoSaida() {
		return FORMATO_INTEGRACAO.NFE_XML_OOBJ;
	}

	@Override
	public VERSAO_ME getVersaoME() {
		return VERSAO_ME.NFE_EVENTO_1_00;
	}

	@Override
	protected boolean suportaValidacao() {
		return false;
	}

	/**
	 * Monta o XML de envio de evento a partir das linhas do TXT NDD; campos
	 * ausentes são apenas registrados no log.
	 */
	@Override
	protected String preConverterParaString(EMensagemCrua emsg,
			EConteudoCustomizado ecustom) throws ConversaoException {

		// Splits on runs of CR and LF, so CRLF endings and blank lines between records collapse.
		// Index 0 is then the 0000 header, 1 the 1000 line, 3 the 2100 line and 4 the first detail
		// group.
		String[] linhas = emsg.getConteudo().split("[\\r\\n]+");

		// Builds the envEvento > evento > infEvento > detEvento chain once; every later setter
		// fills one of these four nodes.
		EnvEventoDocument eventoDoc = EnvEventoDocument.Factory.newInstance();
		TEnvEvento tEnvEvento = eventoDoc.addNewEnvEvento();
		TEvento tEvento = tEnvEvento.addNewEvento();
		TEvento.InfEvento infEvento = tEvento.addNewInfEvento();
		DetEvento detEvento = infEvento.addNewDetEvento();

		// O arquivo TXT ND possui apenas o campo idLote na linha 1
		String idLote = StringUtils.splitPreserveAllTokens(linhas[1], ";")[1];
		// splitPreserveAllTokens keeps empty tokens, so "1000;" gives "" at index 1 and takes the
		// warning branch instead of shifting positions. Long.valueOf normalises the id, so "007"
		// is stored as "7", and non-numeric text throws NumberFormatException.
		if (idLote != null && !idLote.isEmpty()) {
			tEnvEvento.setIdLote(Long.valueOf(idLote).toString());
		} else {
			log.warn("Valor de idLote não foi encontrado no arquivo TXT-NDD de evento");
		}

		// TXT ND tem estes campos na linha 3:
		// cOrgao;tpAmb;CNPJ;chNFe;dhEvento;tpEvento;nSeqEvento;verEvento
		String cOrgao = StringUtils.splitPreserveAllTokens(linhas[3], ";")[2];
		// The 2100 line holds the code plus nine fields (indices 0 to 9); index 1 is never read,
		// and cOrgao starts at index 2.
		if (cOrgao != null && !cOrgao.isEmpty()) {
			infEvento.setCOrgao(TCOrgaoIBGE.Enum.forString(cOrgao));
		} else {
			log.warn("Valor de cOrgao não foi encontrado no arquivo TXT-NDD de evento");
		}

		String tpAmb = StringUtils.splitPreserveAllTokens(linhas[3], ";")[3];
		// Unlike its neighbours, tpAmb uses isNotBlank and logs nothing when absent, so a
		// whitespace-only value is silently skipped.
		if (StringUtils.isNotBlank(tpAmb)) {
			tEnvEvento.setTpAmb(TAmb.Enum.forString(tpAmb));
		}

		String cnpj = StringUtils.splitPreserveAllTokens(linhas[3], ";")[4];
		if (cnpj != null && !cnpj.isEmpty()) {
			infEvento.setCNPJ(cnpj);
		} else {
			log.warn("Valor de CNPJ não foi encontrado no arquivo TXT-NDD de evento");
		}

		String chNFe = StringUtils.splitPreserveAllTokens(linhas[3], ";")[5];
		if (chNFe != null && !chNFe.isEmpty()) {
			infEvento.setChNFe(chNFe);
		} else {
			log.warn("Valor de chNFe não foi encontrado no arquivo TXT-NDD de evento");
		}

		String dhEvento = StringUtils.splitPreserveAllTokens(linhas[3], ";")[6];
		if (StringUtils.isNotBlank(dhEvento)) {
			infEvento.setDhEvento(dhEvento);
		} else {
			log.warn("Valor de dhEvento não foi encontrado no arquivo TXT-NDD de evento");
		}

		String tpEvento = StringUtils.splitPreserveAllTokens(linhas[3], ";")[7];
		if (tpEvento != null && !tpEvento.isEmpty()) {
			infEvento.setTpEvento(TTpEvento.Enum.forString(tpEvento));
		} else {
			log.warn("Valor de tpEvento não foi encontrado no arquivo TXT-NDD de evento");
		}

		String nSeqEvento = StringUtils.splitPreserveAllTokens(linhas[3], ";")[8];
		if (nSeqEvento != null && !nSeqEvento.isEmpty()) {
			infEvento.setNSeqEvento(nSeqEvento);
		} else {
			log.warn("Valor de nSeqEvento não foi encontrado no arquivo TXT-NDD de evento");
		}

		String verEvento = StringUtils.splitPreserveAllTokens(linhas[3], ";")[9];
		if (verEvento != null && !verEvento.isEmpty()) {
			infEvento.setVerEvento(verEvento);
		} else {
			log.warn("Valor de verEvento não foi encontrado no arquivo TXT-NDD de evento");
		}

		// Uses the raw tpEvento text even when it was empty, and the result selects the detail
		// branch in the switch below.
		TIPO_EVENTO_DFE tipoEvento = TIPO_EVENTO_DFE.fromId(getVersaoME()
				.getModelo(), tpEvento);

		// TXT ND tem estes campos: descEvento
		String descEvento = StringUtils
				.splitPreserveAllTokens(linhas[4], ";")[2];
		// On the detail line, index 0 is the group code and index 1 is not read; descEvento sits
		// at index 2 for every event type.
		if (descEvento != null && !descEvento.isEmpty()) {
			detEvento.setDescEvento(DetEvento.DescEvento.Enum.forString(descEvento));
		} else {
			log.warn("Valor de descEvento não foi encontrado no arquivo TXT-NDD de evento");
		}

		switch (tipoEvento) {
		case CARTA_CORRECAO:
			// TXT ND tem estes campos: xCorrecao
			String xCorrecao = StringUtils.splitPreserveAllTokens(linhas[4],
					";")[3];
			if (xCorrecao != null && !xCorrecao.isEmpty()) {
				detEvento.setXCorrecao(xCorrecao);
			} else {
				log.warn("Valor de xCorrecao não foi encontrado no arquivo TXT-NDD de evento");
			}
			break;

		case CANCELAMENTO:
			// TXT ND tem estes campos: nProt;xJust
			String nProt = StringUtils.splitPreserveAllTokens(linhas[4], ";")[3];
			if (nProt != null && !nProt.isEmpty()) {
				detEvento.setNProt(nProt);
			} else {
				log.warn("Valor de nProt não foi encontrado no arquivo TXT-NDD de evento");
			}

			String xJustCanc = StringUtils
					.splitPreserveAllTokens(linhas[4], ";")[4];
			if (xJustCanc != null && !xJustCanc.isEmpty()) {
				detEvento.setXJust(xJustCanc);
			} else {
				log.warn("Valor de xJust não foi encontrado no arquivo TXT-NDD de evento");
			}
			break;

		case DESCONHECIMENTO_OPERACAO:
			// TXT ND tem estes campos: xJust
			String xJustDO = StringUtils.splitPreserveAllTokens(linhas[4], ";")[3];
			if (xJustDO != null && !xJustDO.isEmpty()) {
				detEvento.setXJust(xJustDO);
			} else {
				log.warn("Valor de xJust não foi encontrado no arquivo TXT-NDD de evento");
			}
			break;

		case OPERACAO_NAO_REALIZADA:
			// TXT ND tem estes campos: xJust
			String xJustONR = StringUtils
					.splitPreserveAllTokens(linhas[4], ";")[3];
			if (xJustONR != null && !xJustONR.isEmpty()) {
				detEvento.setXJust(xJustONR);
			} else {
				log.warn("Valor de xJust não foi encontrado no arquivo TXT-NDD de evento");
			}
			break;
		// Delivery receipt and its cancellation have longer layouts, so they are handled in
		// separate helpers that fill the same detEvento.
		case COMPROVANTE_ENTREGA_NFE:
			setDadosComprovanteEntrega(linhas[4], detEvento);
			break;
		case CANCELAMENTO_COMPROVANTE_ENTREGA_NFE:
			setDadosCancelamentoComprovanteEntrega(linhas[4], detEvento);
			break;
		// Any other event type leaves detEvento with descEvento only.
		default:
			break;
		}

		// The serialised document is both logged at debug level and returned as the conversion
		// result.
		String eventoDocNd = XmlBeanUtil.xmlText(eventoDoc);
		log.debug(new StringBuilder(
				"XML resultante do TXT-NDD de evento:\n").append(eventoDocNd)
				.toString());
		return eventoDocNd;
	}

	@Override
	public boolean isFazerValidacaoAntes() {
		// Boolean.TRUE is auto-unboxed, so this always returns true.
		return Boolean.TRUE;
	}

	@Override
	protected void validarMensagemCrua(String conteudo)
			throws ConversaoException {
		// Each alternative matches one detail group by its leading code and a fixed field count.
		// For example, 3100 must carry exactly four more fields, as in "3100;a;b;c;d".
		String subRegexGrupoEventos = "(3000;[^;]*;[^;]*;[^;]*)|"
				+ "(3100;[^;]*;[^;]*;[^;]*;[^;]*)|" + "(3200;[^;]*;[^;]*)|"
				+ "(3300;[^;]*;[^;]*)|" + "(3400;[^;]*;[^;]*;[^;]*)|"
				+ "(3500;[^;]*;[^;]*;[^;]*)|"
				+ "(3900;)[^;]*;[^;]*;[^;]*;[^;]*;[^;]*;[^;]*;[^;]*;[^;]*;[^;]*;"
				+ "[^;]*;[^;]*;[^;]*|" + "(4000;)[^;]*;[^;]*;[^;]*;[^;]*;[^;]*;[^;]*";
		// Optional trailing records 10000 and 10100, each of which must begin on a new line.
		String regexCamposOpcionais = "(\\n10000;[^;]*)?"
				+ "(\\n10100;[^;]*;[^;]*)?";
		StringBuilder regex = new StringBuilder();
		// Linhas fixas de cabeçalho: 0000, 1000, 2000 e 2100
		regex.append("^0000;[^;]*;[^;]*\\n"
				+ "1000;[^;]*\\n"
				+ "2000;[^;]*\\n"
				+ "2100;[^;]*;[^;]*;[^;]*;[^;]*;[^;]*;");
		// Completes the 2100 pattern begun above: the code plus nine fields, followed by the line
		// break before the detail groups.
		regex.append("[^;]*;[^;]*;[^;]*;[^;]*\\n").append("(")
			.append(subRegexGrupoEventos).append(")*") // Grupos de detalhe do evento
		     .append(regexCamposOpcionais);


		regex.append("$");

		// Line breaks in the pattern are bare \n, so content with CR characters fails here even
		// though preConverterParaString would accept them. A mismatch becomes a ConversaoException
		// carrying the schema-failure rejection message.
		if (!conteudo.matches(regex.toString())) {
			throw new ConversaoException(
					MensagemBuilder.mensagemRejeicaoFalhaSchema(),
					"Conteudo do arquivo não respeita o layout TXT NDD");
		}
	}

	/**
	 * Reads the delivery-receipt layout from indices 3 to 12 of the detail line. Fields 3 to 8, 11
	 * and 12 are set only when isCampoPreenchido accepts them.
	 */
	private void setDadosComprovanteEntrega(String linha, DetEvento detEvento) {
		String codigoOrgaoAutor = StringUtils.splitPreserveAllTokens(linha,
				";")[3];
		if (isCampoPreenchido(codigoOrgaoAutor, "cOrgaoAutor")) {
			detEvento.setCOrgaoAutor(TCodUfIBGE.Enum.forString(codigoOrgaoAutor));
		}

		String tipoAutor = StringUtils.splitPreserveAllTokens(linha, ";")[4];
		if (isCampoPreenchido(tipoAutor, "tpAutor")) {
			detEvento.setTpAutor(DetEvento.TpAutor.Enum.forString(tipoAutor));
		}

		String versaoAplicativo = StringUtils.splitPreserveAllTokens(linha,
				";")[5];
		if (isCampoPreenchido(versaoAplicativo, "verAplic")) {
			detEvento.setVerAplic(versaoAplicativo);
		}

		String dataHoraEntrega = StringUtils.splitPreserveAllTokens(linha, ";")[6];
		if (isCampoPreenchido(dataHoraEntrega, "dhEntrega")) {
			detEvento.setDhEntrega(dataHoraEntrega);
		}

		String numeroDocumento = StringUtils.splitPreserveAllTokens(linha, ";")[7];
		if (isCampoPreenchido(numeroDocumento, "nDoc")) {
			detEvento.setNDoc(numeroDocumento);
		}

		String xNome = StringUtils.splitPreserveAllTokens(linha, ";")[8];
		if (isCampoPreenchido(xNome, "xNome")) {
			detEvento.setXNome(xNome);
		}

		// Latitude and longitude are copied without the emptiness check, so an empty token is
		// still set as an empty value.
		detEvento.setLatGPS(StringUtils.splitPreserveAllTokens(linha, ";")[9]);
		detEvento.setLongGPS(StringUtils.splitPreserveAllTokens(linha, ";")[10]);

		String hashComprovante = StringUtils.splitPreserveAllTokens(linha, ";")[11];
		if (isCampoPreenchido(hashComprovante, "hashComprovante")) {
			// The text field carries Base64, and it is stored as the decoded raw bytes.
			detEvento.setHashComprovante(Base64.decodeBase64(hashComprovante));
		}

		String dataHoraHashComprovante = StringUtils.splitPreserveAllTokens(
				linha, ";")[12];
		if (isCampoPreenchido(dataHoraHashComprovante, "dhHashComprovante")) {
			detEvento.setDhHashComprovante(dataHoraHashComprovante);
		}

	}

	/**
	 * The cancellation layout reuses indices 3 to 5 from the receipt layout (cOrgaoAutor, tpAutor,
	 * verAplic) and then reads nProtEvento at index 6.
	 */
	private void setDadosCancelamentoComprovanteEntrega(String linha,
			DetEvento detEvento) {
		String codigoOrgaoAutor = StringUtils.splitPreserveAllTokens(linha,
				";")[3];
		if (isCampoPreenchido(codigoOrgaoAutor, "cOrgaoAutor")) {
			detEvento.setCOrgaoAutor(TCodUfIBGE.Enum.forString(codigoOrgaoAutor));
		}

		String tipoAutor = StringUtils.splitPreserveAllTokens(linha, ";")[4];
		if (isCampoPreenchido(tipoAutor, "tpAutor")) {
			detEvento.setTpAutor(DetEvento.TpAutor.Enum.forString(tipoAutor));
		}

		String versaoAplicativo = StringUtils.splitPreserveAllTokens(linha,
				";")[5];
		if (isCampoPreenchido(versaoAplicativo, "verAplic")) {
			detEvento.setVerAplic(versaoAplicativo);
		}

		String numeroProtocoloEvento = StringUtils.splitPreserveAllTokens(linha,
				";")[6];
		if (isCampoPreenchido(numeroProtocoloEvento, "nProtEvento")) {
			detEvento.setNProtEvento(numeroProtocoloEvento);
		}
	}

	/**
	 * Whitespace-only counts as missing here, which is stricter than the empty-string checks in
	 * preConverterParaString. A missing field is logged with its name, and the method returns
	 * false so the caller skips the setter.
	 */
	private boolean isCampoPreenchido(String valor, String nomeCampo) {
		if (StringUtils.isNotBlank(valor)) {
			return true;
		} else {
			log.warn(String.format(
					"Valor de %s não foi encontrado no arquivo TXT-NDD de evento",
					nomeCampo));
			return false;
		}
	}

}
