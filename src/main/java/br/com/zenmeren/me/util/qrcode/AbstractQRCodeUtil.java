/*
 * Builds NFC-e QR code values and per-state URLs. URL templates come from a properties resource
 * that is loaded once into URLS at class initialization and keyed as sigla.environment.type.
 * gerarValorQRCodeNFCe gets the current CSC token from the subclass and lays out the parameters by
 * version. It then appends an uppercase SHA-1 of the parameter text followed by the token secret.
 */
package br.com.zenmeren.me.util.qrcode;

import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.TIPO_EMISSAO;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.dfeholder.util.IChaveAcesso;
import br.com.zenmeren.exception.TokenNaoEncontradoException;
import br.com.zenmeren.me.util.TokenModel;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Calendar;
import java.util.Properties;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Monta o valor do QR Code da NFC-e (URL de consulta da UF com os parametros e o hash do CSC) e a URL da
 * consulta por chave de acesso. Versao 3.10: QR Code versao 100; 4.00: QR Code versao 2. O token (CSC) do
 * emitente vem de {@link #getToken}.
 */
public abstract class AbstractQRCodeUtil {

	private static final Logger LOG = Logger.getLogger(AbstractQRCodeUtil.class);

	private static final String ARQUIVO_URLS = "urls-nfce.properties";

	private static final String VERSAO_QRCODE_100 = "100";

	private static final String VERSAO_QRCODE_2 = "2";

	private static final String SEPARADOR = "|";

	/**
	 * If the resource is missing or unreadable, this stays empty and every getUrl call throws
	 * IllegalArgumentException.
	 */
	private static final Properties URLS = carregarUrls();

	/**
	 * O token (CSC) vigente do emitente para a UF e o ambiente.
	 */
	public abstract TokenModel getToken(UCpfCnpj cnpjEmit, UF ufReceptora, int anoEmissao, TIPO_AMBIENTE ambiente)
			throws TokenNaoEncontradoException;

	public String getUrlConsultaChAcessoNFCe(UF uf, TIPO_AMBIENTE ambiente, VERSAO_ME versao) {
		return getUrl(uf, ambiente, "chave");
	}

	public String getUrlQRCodeNFCe(UF uf, TIPO_AMBIENTE ambiente) {
		return getUrl(uf, ambiente, "qrcode");
	}

	public String gerarValorQRCodeNFCe(UCpfCnpj cnpjEmit, String dhEmissao, UF ufReceptora, IChaveAcesso chaveAcesso,
			TIPO_AMBIENTE ambiente, String cIdDestinatario, Double valorTotal, Double valorIcms, byte[] digestValue,
			TIPO_EMISSAO tipoEmissao, VERSAO_ME versao) throws TokenNaoEncontradoException {
		TokenModel token = getToken(cnpjEmit, ufReceptora, anoEmissao(dhEmissao), ambiente);
		String idToken = String.valueOf(token.getSeq());
		String url = getUrlQRCodeNFCe(ufReceptora, ambiente);
		// Only NFCE_3_10 takes the named-parameter query; every other version falls through to the
		// pipe-separated form.
		if (versao == VERSAO_ME.NFCE_3_10) {
			StringBuilder parametros = new StringBuilder();
			parametros.append("chNFe=").append(chaveAcesso.getNoMask());
			parametros.append("&nVersao=").append(VERSAO_QRCODE_100);
			parametros.append("&tpAmb=").append(ambiente.getValue());
			// A blank cDest is left out entirely, so it is absent from the hashed text too.
			if (StringUtils.isNotBlank(cIdDestinatario)) {
				parametros.append("&cDest=").append(cIdDestinatario);
			}
			// dhEmi and digVal are sent as lowercase hex of their bytes, and dhEmissao is encoded
			// with the platform default charset.
			parametros.append("&dhEmi=").append(Hex.encodeHexString(dhEmissao.getBytes()));
			parametros.append("&vNF=").append(formatarValor(valorTotal));
			parametros.append("&vICMS=").append(formatarValor(valorIcms));
			parametros.append("&digVal=").append(Hex.encodeHexString(digestValue));
			// Zero-padded to six digits, e.g. seq 7 gives 000007.
			parametros.append("&cIdToken=").append(StringUtils.leftPad(idToken, 6, '0'));
			// The hash covers the exact text sent, so any change in parameter order or formatting
			// changes it.
			String hash = DigestUtils.sha1Hex(parametros.toString() + token.getToken()).toUpperCase();
			return url + "?" + parametros + "&cHashQRCode=" + hash;
		}
		StringBuilder parametros = new StringBuilder();
		parametros.append(chaveAcesso.getNoMask()).append(SEPARADOR).append(VERSAO_QRCODE_2).append(SEPARADOR).append(ambiente.getValue());
		// Offline emission adds the day, total and digest to the signed text; otherwise only the
		// key, version, environment and token id are signed.
		if (tipoEmissao == TIPO_EMISSAO.OFF_NFCE) {
			// Takes characters 8 and 9, which are the day in a value beginning yyyy-MM-dd. A
			// string shorter than 10 throws StringIndexOutOfBoundsException.
			parametros.append(SEPARADOR).append(dhEmissao.substring(8, 10));
			parametros.append(SEPARADOR).append(formatarValor(valorTotal));
			parametros.append(SEPARADOR).append(Hex.encodeHexString(digestValue));
		}
		// Here the token id is not padded, unlike in the 3.10 form.
		parametros.append(SEPARADOR).append(idToken);
		String hash = DigestUtils.sha1Hex(parametros.toString() + token.getToken()).toUpperCase();
		return url + "?p=" + parametros + SEPARADOR + hash;
	}

	private static int anoEmissao(String dhEmissao) {
		// If dhEmissao is null, shorter than four characters, or does not start with four digits,
		// the current year is used instead.
		if (StringUtils.length(dhEmissao) >= 4 && StringUtils.isNumeric(dhEmissao.substring(0, 4))) {
			return Integer.parseInt(dhEmissao.substring(0, 4));
		}
		return Calendar.getInstance().get(Calendar.YEAR);
	}

	private static String formatarValor(Double valor) {
		// Null counts as zero. Rounding is half-up to two places with no exponent, e.g. 10.005
		// gives 10.01 and 3.0 gives 3.00.
		return BigDecimal.valueOf(valor != null ? valor : 0D).setScale(2, RoundingMode.HALF_UP).toPlainString();
	}

	private static String getUrl(UF uf, TIPO_AMBIENTE ambiente, String tipo) {
		// A null or non-homologacao environment maps to producao; e.g. SP in homologacao with type
		// qrcode reads SP.homologacao.qrcode.
		String chave = uf.getSigla() + "." + (ambiente != null && ambiente.isHomologacao() ? "homologacao" : "producao") + "." + tipo;
		String url = URLS.getProperty(chave);
		if (url == null) {
			throw new IllegalArgumentException("URL de NFC-e nao cadastrada: " + chave);
		}
		return url;
	}

	private static Properties carregarUrls() {
		Properties urls = new Properties();
		// A relative resource name resolves in this class's package, and read errors are only
		// logged.
		try (InputStream in = AbstractQRCodeUtil.class.getResourceAsStream(ARQUIVO_URLS)) {
			if (in != null) {
				urls.load(in);
			}
		} catch (IOException e) {
			LOG.error("Falha ao ler as URLs de NFC-e", e);
		}
		return urls;
	}
}
