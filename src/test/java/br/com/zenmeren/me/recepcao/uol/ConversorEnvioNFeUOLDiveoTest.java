/*
 * Builds a semicolon-separated batch text line by line and drives it through the 4.00 chain,
 * checking the notes produced at three points: the parsed `enviNFe` XML, the batch POJO inside the
 * envelope, and the transport vehicle group read by two converter versions. Amounts are written
 * without a decimal separator, and the assertions show how they are scaled. The main test changes
 * JVM-wide state (default time zone, `MEConfig` properties) and restores it in a `finally` block.
 */
package br.com.zenmeren.me.recepcao.uol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.me.entidade.EConteudoCustomizado;
import br.com.zenmeren.me.entidade.ELotePojo;
import br.com.zenmeren.me.entidade.EMensagemEletronicaPojo;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeLote;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.entidade.envelope.EMetaMensagem;
import br.com.zenmeren.me.recepcao.PreConversor;
import br.com.zenmeren.nfe.MEConfig;
import br.inf.portalfiscal.nfe4_00.EnviNFeDocument;
import br.inf.portalfiscal.nfe4_00.TNFe;

import java.util.Arrays;
import java.util.TimeZone;

import org.apache.xmlbeans.XmlOptions;
import org.junit.Test;

/**
 * Lote UOL Diveo (NFE_..._UF.txt, campos separados por ";" e valores sem separador decimal) pela cadeia 4.00 ate o
 * lote SEFAZ e o envelope.
 */
public class ConversorEnvioNFeUOLDiveoTest {

	/** Linha do grupo com o tamanho dado; pares posicao, valor. */
	private static String linha(String grupo, int tamanho, Object... valores) {
		// Every field starts as an empty string, so positions that are not given become empty
		// fields between semicolons; position 0 always holds the group code.
		String[] campos = new String[tamanho];
		Arrays.fill(campos, "");
		campos[0] = grupo;
		// `valores` is read in pairs: an `Integer` position followed by its `String` value. An odd
		// count, or a position at or beyond `tamanho`, throws. For example, `linha("30", 56, 1,
		// "PIS", 2, "07")` yields "30;PIS;07" followed by 53 more semicolons and CRLF.
		for (int i = 0; i < valores.length; i += 2) {
			campos[(Integer) valores[i]] = (String) valores[i + 1];
		}
		// Each line ends with CRLF, and joining 56 fields always gives 55 separators, even when
		// the trailing fields are empty.
		return String.join(";", campos) + "\r\n";
	}

	static final String LOTE = linha("10", 71, 1, "35", 2, "VENDA", 3, "1", 4, "123", 5, "2026-12-12T10:00:00-03:00", 6, "1",
			7, "3550308", 8, "1", 9, "11222333000181", 10, "EMITENTE TESTE", 11, "RUA A", 12, "10", 14, "CENTRO", 15, "3550308",
			16, "SAO PAULO", 17, "SP", 18, "01001000", 19, "111111111111", 21, "12345678909", 22, "DESTINATARIO", 23, "RUA B",
			24, "20", 26, "CENTRO", 27, "3550308", 28, "SAO PAULO", 29, "SP", 30, "01001000", 58, "3", 61, "1", 62, "1", 63, "1",
			65, "9", 70, "-03:00")
			+ linha("20", 36, 1, "1", 2, "P1", 3, "SEM GTIN", 4, "PRODUTO", 5, "21069090", 9, "5102", 10, "UN", 11, "10000",
					12, "100000000000", 13, "1000", 14, "SEM GTIN", 15, "UN", 16, "10000", 18, "100000000000", 28, "1")
			+ linha("30", 56, 1, "ICMS", 2, "00", 3, "3", 4, "1000", 5, "1800", 6, "180", 23, "0")
			+ linha("30", 56, 1, "PIS", 2, "07")
			+ linha("30", 56, 1, "COFINS", 2, "07")
			+ linha("50", 20, 9, "9")
			+ linha("60", 43, 1, "1000", 2, "180", 3, "0", 4, "0", 5, "1000", 6, "0", 7, "0", 8, "0", 9, "0", 10, "0", 11, "0",
					12, "0", 13, "0", 14, "1000", 28, "0", 39, "0", 40, "0", 41, "0", 42, "0")
			+ linha("91", 4, 1, "01", 2, "1000");

	@Test
	public void loteUolChegaAoLoteSefazEAoEnvelope() throws Exception {
		// a data de emissao do leiaute e escrita no fuso da maquina (o do emitente, SP); lote 4.00 em homologacao
		TimeZone fuso = TimeZone.getDefault();
		MEConfig config = MEConfig._getInstance();
		String versao = MEConfig.ME_KEYS.NFE_VERSAO_PREFERIDA.getValor();
		String homologacao = MEConfig.ME_KEYS.EMITIR_NFE_HOMOLOGACAO.getValor();
		TimeZone.setDefault(TimeZone.getTimeZone("America/Sao_Paulo"));
		config.setProperty(MEConfig.ME_KEYS.NFE_VERSAO_PREFERIDA, "4.00");
		config.setProperty(MEConfig.ME_KEYS.EMITIR_NFE_HOMOLOGACAO, "true");
		try {
			converter();
		} finally {
			TimeZone.setDefault(fuso);
			config.setProperty(MEConfig.ME_KEYS.NFE_VERSAO_PREFERIDA, versao);
			config.setProperty(MEConfig.ME_KEYS.EMITIR_NFE_HOMOLOGACAO, homologacao);
		}
	}

	/** Grupo 50 com veiculo: placa no campo 7, UF no 8, modFrete no 9 e o RNTC no 10. */
	static final String GRUPO50_VEICULO = linha("50", 20, 7, "ABC1D23", 8, "SP", 9, "0", 10, "12345678");

	/**
	 * The substitution works only because `linha` rebuilds exactly the same text for the default
	 * group 50 line used in `LOTE`.
	 */
	static final String LOTE_VEICULO = LOTE.replace(linha("50", 20, 9, "9"), GRUPO50_VEICULO);

	@Test
	public void veiculoDoGrupo50LevaORntcDoSeuCampo() throws Exception {
		// The 4.00 converter gets the whole batch, while the converter built for 3.10 gets only
		// the group 50 line; both must read the RNTC from field 10.
		assertEquals("12345678", new ConversorLoteNFeUOLDiveoV4_00(LOTE_VEICULO).getXmlOobj().getEnviNFe().getNFe().getInfNFe()
				.getTransp().getVeicTransp().getRNTC());
		assertEquals("12345678", new ConversorLoteNFeUOLDiveoImpl(VERSAO_ME.NFE_3_10, GRUPO50_VEICULO).getXmlOobj().getEnviNFe()
				.getNFe().getInfNFe().getTransp().getVeicTransp().getRNTC());
	}

	private void converter() throws Exception {
		ConversorEnvioNFeUOLDiveo conv = ConversorEnvioNFeUOLDiveo.getInstance(null);
		EMensagemCrua msg = new EMensagemCrua();
		EMetaMensagem meta = new EMetaMensagem();
		// The name follows the `NFE_..._UF.txt` pattern that the file-type recognizer checks; 123
		// appears both here and as field 4 of the header line.
		meta.setNome("entrada/NFE_000000123_2026_12_12_10_00_00_SP.txt");
		msg.setMetaMensagem(meta);
		msg.setConteudo(LOTE);
		assertTrue(conv.reconhece(msg));

		// The chain works on a clone so that `msg` stays intact for the full `converter(msg)` call
		// below. Unlike the SEFAZ test, each step here gets a fresh `EConteudoCustomizado`.
		EMensagemCrua aux = msg.clone();
		for (PreConversor pre : conv.getPreConversores(VERSAO_ME.NFE_4_00)) {
			aux = pre.preConverter(aux, new EConteudoCustomizado());
		}
		TNFe.InfNFe inf = EnviNFeDocument.Factory.parse(aux.getConteudo(), new XmlOptions().setDocumentType(EnviNFeDocument.type))
				.getEnviNFe().getNFeArray(0).getInfNFe();
		assertEquals("11222333000181", inf.getEmit().getCNPJ());
		assertEquals("12345678909", inf.getDest().getCPF());
		assertEquals("10.00", inf.getDetArray(0).getProd().getVProd());
		assertEquals("1.80", inf.getDetArray(0).getImposto().getICMS().getICMS00().getVICMS());
		assertEquals("10.00", inf.getTotal().getICMSTot().getVNF());
		assertEquals("10.00", inf.getPag().getDetPagArray(0).getVPag());

		ELotePojo lote = (ELotePojo) ((EEnvelopeLote) conv.converter(msg)).getProcessavel();
		assertEquals(Long.valueOf(123), lote.getIdLoteERP());
		EMensagemEletronicaPojo nfe = lote.getListLoteMensagemEletronica().get(0).getMensagemEletronica();
		// Only the first 34 characters of the key are compared; the rest of it is not asserted.
		assertEquals("3526121122233300018155001000000123", nfe.getChaveAcessoString().substring(0, 34));
		// The note is tagged with the converter's own custom-content type constant, which is how
		// later steps can tell where it came from.
		assertEquals(ConversorEnvioNFeUOLDiveo.TIPO_CONTEUDO_CUSTOMIZADO, nfe.getTipoConteudoCustomizado());
	}
}
