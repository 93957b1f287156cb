/*
 * Runs TXT "SP" lote and cancellation files through their converters. The lote tests use
 * preConverter, which checks recognition of lote-31.txt and applies the chosen version's
 * pre-converter chain to a clone. They then parse the result with the official 4.00 or 3.10 XML
 * types. A blank required field must raise ConversaoException naming its group. The cancellation
 * test builds the cancellation receptor from config-motor.xml and converts with the recogniser
 * that accepts the file.
 */
package br.com.zenmeren.me.recepcao.txt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.me.entidade.ECancelamento;
import br.com.zenmeren.me.entidade.EConteudoCustomizado;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeCancelamento;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.entidade.envelope.EMetaMensagem;
import br.com.zenmeren.me.recepcao.Conversor;
import br.com.zenmeren.me.recepcao.PreConversor;
import br.com.zenmeren.me.recepcao.RecepcaoCancTemplate;
import br.com.zenmeren.me.recepcao.RecepcaoMain;
import br.com.zenmeren.me.recepcao.ReconhecedorMensagemCrua;
import br.com.zenmeren.me.recepcao.ServicoTemplate;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.me.util.MotorUtil;
import br.inf.portalfiscal.nfe4_00.EnviNFeDocument;
import br.inf.portalfiscal.nfe4_00.TNFe;

import org.apache.xmlbeans.XmlOptions;
import org.dom4j.Element;
import org.junit.Test;

/**
 * Lote TXT "SP" (lote-N.txt): o 4.00 passa pelo ConversorLoteTxtSPV4_00, pelo leiaute proprio e chega ao lote SEFAZ
 * normalizado; uma linha com campo obrigatorio vazio rejeita o lote com o grupo. O cancelamento TXT "SP" (canc-N.txt)
 * vai pelo receptor de cancelamento do config-motor.xml ao envelope.
 */
public class ConversorEnvioNfeTxtSPTest {

	/**
	 * Pipe-separated, positional 4.00 lote with one note and one item under ICMSSN102 and
	 * PIS/COFINS CST 07, plus totals and a single payment in YA/YB. Empty fields keep their pipes
	 * so that later fields stay in position.
	 */
	static final String TXT_4_00 = "NOTAFISCAL|1|\n"
			+ "A|4.00|||\n"
			+ "B|35||VENDA|55|1|123|2026-12-12T10:00:00-03:00||1|1|3550308|1|1||2|1|1|1|0|1.0|||\n"
			+ "C|EMITENTE TESTE||111111111111||||1|\n"
			+ "C02|11222333000181|\n"
			+ "C05|RUA A|10||CENTRO|3550308|SAO PAULO|SP|01001000||||\n"
			+ "H|1||\n"
			+ "I|1|SEM GTIN|PRODUTO|21069090|||5102|UN|1.0000|10.00|10.00|SEM GTIN|UN|1.0000|10.00|||||1||||||\n"
			+ "M||\n"
			+ "N|\n"
			+ "N10d|0|102|\n"
			+ "Q|\n"
			+ "Q04|07|\n"
			+ "S|\n"
			+ "S04|07|\n"
			+ "W|\n"
			+ "W02|0.00|0.00|0.00||||0.00|0.00|0.00|0.00|0.00|10.00|0.00|0.00|0.00|0.00|0.00|0.00|0.00|0.00|0.00|10.00||\n"
			+ "X|9|\n"
			+ "YA||\n"
			+ "YB|01||10.00|||||||||||\n";

	/**
	 * Builds the 3.10 form by text replacement: B gains indPag 0 after natOp, several lines lose
	 * empty fields, W02 is rewritten with fewer totals, and payment becomes a single YA line.
	 * String.replace does nothing when its text is missing, so a changed TXT_4_00 can silently
	 * leave 4.00 lines here.
	 */
	static final String TXT_3_10 = TXT_4_00.replace("A|4.00", "A|3.10")
			.replace("B|35||VENDA|55|", "B|35||VENDA|0|55|").replace("|1|0|1.0|||\n", "|1|0|1.0||\n")
			.replace("21069090|||5102", "21069090||5102").replace("|10.00|||||1||||||\n", "|10.00|||||1|||\n")
			.replaceFirst("W02\\|[^\\n]*", "W02|0.00|0.00|0.00|0.00|0.00|10.00|0.00|0.00|0.00|0.00|0.00|0.00|0.00|0.00|10.00||")
			.replace("YA||\nYB|01||10.00|||||||||||\n", "YA|01|10.00|||||\n");

	private static EMensagemCrua mensagem(String nome, String conteudo) {
		EMensagemCrua msg = new EMensagemCrua();
		EMetaMensagem meta = new EMetaMensagem();
		meta.setNome(nome);
		msg.setMetaMensagem(meta);
		msg.setConteudo(conteudo);
		return msg;
	}

	/**
	 * Every call uses the name entrada/lote-31.txt, and each pre-converter gets a fresh
	 * EConteudoCustomizado.
	 */
	private static EMensagemCrua preConverter(String txt, VERSAO_ME versao) throws Exception {
		ConversorEnvioNfeTxtSP conv = ConversorEnvioNfeTxtSP.getInstance(null);
		EMensagemCrua msg = mensagem("entrada/lote-31.txt", txt);
		assertTrue(conv.reconhece(msg));
		EMensagemCrua aux = msg.clone();
		for (PreConversor pre : conv.getPreConversores(versao)) {
			aux = pre.preConverter(aux, new EConteudoCustomizado());
		}
		return aux;
	}

	@Test
	public void loteTxt400ViraLoteSefaz() throws Exception {
		EMensagemCrua lote = preConverter(TXT_4_00, VERSAO_ME.NFE_4_00);
		TNFe.InfNFe inf = EnviNFeDocument.Factory.parse(lote.getConteudo(),
				new XmlOptions().setDocumentType(EnviNFeDocument.type)).getEnviNFe().getNFeArray(0).getInfNFe();
		// 31 is taken from lote-31.txt in the file name that preConverter uses.
		assertEquals("31", EnviNFeDocument.Factory.parse(lote.getConteudo()).getEnviNFe().getIdLote());
		assertEquals("11222333000181", inf.getEmit().getCNPJ());
		assertEquals("PRODUTO", inf.getDetArray(0).getProd().getXProd());
		assertEquals("102", inf.getDetArray(0).getImposto().getICMS().getICMSSN102().getCSOSN().toString());
		assertEquals("10.00", inf.getPag().getDetPagArray(0).getVPag());
		// Same check-digit rule as the own-layout test: the last character of the 47-character Id
		// equals cDV.
		assertEquals(inf.getId().substring(46), inf.getIde().getCDV());
	}

	/** O COFINS ST por aliquota (T02) vai para a base e a aliquota do grupo COFINSST. */
	@Test
	public void cofinsStPorAliquotaVaiParaBaseEAliquota() throws Exception {
		// Inserts the COFINS ST groups T and T02 after S04. The T02 values 10.00 and 5.00 must
		// land in vBC and pCOFINS of COFINSST.
		EMensagemCrua lote = preConverter(TXT_4_00.replace("S04|07|\n", "S04|07|\nT|0.50|\nT02|10.00|5.00|\n"), VERSAO_ME.NFE_4_00);
		TNFe.InfNFe.Det.Imposto.COFINSST cofinsSt = EnviNFeDocument.Factory.parse(lote.getConteudo(),
				new XmlOptions().setDocumentType(EnviNFeDocument.type)).getEnviNFe().getNFeArray(0).getInfNFe().getDetArray(0)
				.getImposto().getCOFINSST();
		assertEquals("10.00", cofinsSt.getVBC());
		assertEquals("5.00", cofinsSt.getPCOFINS());
	}

	@Test
	public void loteTxt310PassaPeloConversorV3_10() throws Exception {
		EMensagemCrua lote = preConverter(TXT_3_10, VERSAO_ME.NFE_3_10);
		br.inf.portalfiscal.nfe3_10.TNFe.InfNFe inf = br.inf.portalfiscal.nfe3_10.EnviNFeDocument.Factory.parse(lote.getConteudo(),
				new XmlOptions().setDocumentType(br.inf.portalfiscal.nfe3_10.EnviNFeDocument.type)).getEnviNFe().getNFeArray(0).getInfNFe();
		assertEquals("3.10", inf.getVersao());
		// In 3.10, indPag stays in ide and payment is a repeated pag group read through
		// getPagArray, unlike the 4.00 detPag.
		assertEquals("0", inf.getIde().getIndPag().toString());
		assertEquals("10.00", inf.getPagArray(0).getVPag());
	}

	@Test
	public void campoObrigatorioVazioRejeitaOLote() throws Exception {
		try {
			// Emptying the CNPJ in C02 must make the chain throw. The group name may appear in
			// either the reason or the message, so both are searched.
			preConverter(TXT_4_00.replace("C02|11222333000181|", "C02||"), VERSAO_ME.NFE_4_00);
			fail("CNPJ vazio aceito");
		} catch (ConversaoException e) {
			assertTrue(e.getMotivo() + " " + e.getMessage(), (e.getMotivo() + e.getMessage()).contains("C02"));
		}
	}

	/**
	 * Com a versao preferida padrao (4.00) o cancelamento e por evento: a versao escolhida tem de ser a do
	 * pre-conversor (NFE_EVENTO_1_00), senao o TXT chega cru ao parser de XML.
	 */
	@Test
	public void cancelamentoTxtChegaAoEnvelopePeloReceptorDoConfigMotor() throws Exception {
		// Keeps the last receptor in config-motor.xml whose classe attribute is
		// RecepcaoCancTemplate.
		Element xrec = null;
		for (Object o : MotorUtil.getConfigRoot("config-motor.xml", "recepcao").element("receptores").elements("receptor")) {
			if (RecepcaoCancTemplate.class.getName().equals(((Element) o).attributeValue("classe"))) {
				xrec = (Element) o;
			}
		}
		ServicoTemplate receptor = (ServicoTemplate) new RecepcaoMain().buildRec(xrec);
		String chave = "35261211222333000181550010000001231000001238";
		EMensagemCrua msg = mensagem("entrada/canc-123.txt", "CANC|2|" + chave + "|PEDIDO CANCELADO PELO CLIENTE|\n");
		Conversor conv = null;
		// Every recogniser is asked, and the last one that accepts the message wins; it is
		// expected to be ConversorCancNfeTxtSp.
		for (ReconhecedorMensagemCrua r : receptor.getReconhecedores()) {
			if (r.reconhece(msg)) {
				conv = (Conversor) r;
			}
		}
		assertTrue(String.valueOf(conv), conv instanceof ConversorCancNfeTxtSp);
		ECancelamento canc = ((EEnvelopeCancelamento) conv.converter(msg)).getECanc();
		assertEquals(chave, canc.getChaveAcesso().getNoMask());
		assertEquals("PEDIDO CANCELADO PELO CLIENTE", canc.getJustificativa());
		// 1.00 is the event version, showing that with the default preferred version the
		// cancellation went the event route.
		assertEquals("1.00", canc.getVersao());
	}
}
