/*
 * Checks the NFC-e 4.00 QR code values for São Paulo homologation, in normal and offline emission,
 * and the key query URL. An anonymous AbstractQRCodeUtil provides the token with CSC id 1 and
 * checks the emission year it is given. The expected strings fix the URL, field order, formatting
 * and SHA-1 hash.
 */
package br.com.zenmeren.me.util.qrcode;

import static org.junit.Assert.assertEquals;

import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.TIPO_EMISSAO;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.util.TokenModel;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;

import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.junit.Test;

/**
 * Valor do QR Code da NFC-e 4.00 (versao 2 do QR Code): emissao normal e em contingencia off-line, com o hash SHA-1
 * do CSC; o token vem do emitente (getToken, que o periferico le da configuracao).
 */
public class QRCodeNFCeTest {

	/**
	 * 44-digit key with model 65 at positions 21-22.
	 */
	private static final String CHAVE = "35261211222333000181650010000001231000001236";

	private static final String URL_SP_HOMOLOGACAO = "https://www.homologacao.nfce.fazenda.sp.gov.br/NFCeConsultaPublica/Paginas/ConsultaQRCode.aspx";

	private final AbstractQRCodeUtil util = new AbstractQRCodeUtil() {
		@Override
		public TokenModel getToken(UCpfCnpj cnpjEmit, UF ufReceptora, int anoEmissao, TIPO_AMBIENTE ambiente) {
			// gerarValorQRCodeNFCe must pass the year taken from dhEmi.
			assertEquals(2026, anoEmissao);
			// Id 1 is the field that comes just before the hash in both expected values.
			return new TokenModel(ufReceptora, 1, "ABCDEF1234567890ABCDEF1234567890", new Date(), ambiente);
		}
	};

	@Test
	public void qrCodeVersao2NormalEOffline() throws Exception {
		// Passed as the bytes of this ASCII text; the offline value carries these bytes as
		// lowercase hex.
		byte[] digest = "dGVzdGU=".getBytes(StandardCharsets.US_ASCII);

		// 30D appears as 30.00 in the offline value; 3.6D appears in neither value.
		String normal = util.gerarValorQRCodeNFCe(new UCpfCnpj("11222333000181"), "2026-12-12T10:00:00-03:00", UF.SAO_PAULO, new ChaveAcesso(CHAVE),
				TIPO_AMBIENTE.fromValue(2), null, 30D, 3.6D, digest, TIPO_EMISSAO.SEFAZ_NORMAL, VERSAO_ME.NFCE_4_00);
		String offline = util.gerarValorQRCodeNFCe(new UCpfCnpj("11222333000181"), "2026-12-12T10:00:00-03:00", UF.SAO_PAULO, new ChaveAcesso(CHAVE),
				TIPO_AMBIENTE.fromValue(2), null, 30D, 3.6D, digest, TIPO_EMISSAO.OFF_NFCE, VERSAO_ME.NFCE_4_00);

		// Normal: key | QR version 2 | environment 2 | token id 1 | upper-case hash.
		assertEquals(URL_SP_HOMOLOGACAO + "?p=" + CHAVE + "|2|2|1|AACBC582AC80ED7E0A105E693556A08737AE0901", normal);
		// Offline adds, after the environment, the day of month of dhEmi (12), the total with two
		// decimals, and the hex digest.
		assertEquals(URL_SP_HOMOLOGACAO + "?p=" + CHAVE + "|2|2|12|30.00|6447567a6447553d|1|BBDF6AE1C98A76F1692DA9FC1CD1377B90B762FD", offline);
		assertEquals("https://www.homologacao.nfce.fazenda.sp.gov.br/consulta",
				util.getUrlConsultaChAcessoNFCe(UF.SAO_PAULO, TIPO_AMBIENTE.fromValue(2), VERSAO_ME.NFCE_4_00));
	}
}
