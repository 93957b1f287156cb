/*
 * Feeds NF-e 1.10 batches through a batch receiver built from an XML descriptor that lists four
 * legacy converters. It checks which converter the receiver picks for each message and what
 * reaches the envelope. Each test wraps a name and content in an EMensagemCrua, asks the receiver
 * for a converter, asserts its class, converts, and unwraps the single NF-e. The batch id comes
 * from the file name, and each converter tags the NF-e with its own custom content type. The last
 * test derives the own-XML form from the TXT layout, then shows a value outside the schema raising
 * ConversaoException.
 */
package br.com.zenmeren.me.recepcao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import br.com.zenmeren.me.entidade.ELoteNFe;
import br.com.zenmeren.me.entidade.ENFe;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeLote;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.entidade.envelope.EMetaMensagem;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.me.recepcao.ini.ConversorLoteNfeIniXmlAntigo;
import br.com.zenmeren.me.recepcao.oobj.ConversorLoteXmlOobjAdapterAntigo;
import br.com.zenmeren.me.recepcao.os.ConversorLoteNfeTxtOpenSolutionAdapter;
import br.com.zenmeren.me.recepcao.txt.ConversorLoteTxtSPXmlAdapterAntigo;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Lotes NF-e 1.10 pelos conversores antigos montados no receptor de lote como o RecepcaoMain faz: TXT-SP (lote-N.txt),
 * INI (notaN#CNPJ.txt), OpenSolution (nN.txt) e o XML proprio (lote-N.xml) passam pelo XML proprio 1.10, validado contra
 * nfe/schemas/oobj/enviNFe.xsd, e chegam ao envelope do lote; o XML proprio fora do esquema e rejeitado.
 */
public class ConversoresLoteAntigosV1_10Test {

	/**
	 * One note in TXT-SP 1.10: 2 units at 5.00, ICMS at 18% giving 1.80, PIS 0.17 and COFINS 0.76,
	 * total 10.00; the key in the A line carries note number 9.
	 */
	static final String TXT_1_10 = "NOTAFISCAL|1|\n"
			+ "A|1.10|NFe35261211222333000181550010000000091000000090|\n"
			+ "B|35||VENDA|0|55|1|9|2026-12-12||1|3550308|1|1||2|1|0|ERP 1.0|\n"
			+ "C|EMITENTE LTDA||111111111111||||\n"
			+ "C02|11222333000181|\n"
			+ "C05|RUA A|10||CENTRO|3550308|SAO PAULO|SP|01001000|1058|BRASIL||\n"
			+ "E|DESTINATARIO|ISENTO||\n"
			+ "E03|12345678909|\n"
			+ "E05|RUA B|20||CENTRO|3550308|SAO PAULO|SP|01001000|1058|BRASIL||\n"
			+ "H|1||\n"
			+ "I|P1||PRODUTO|||00|5102|UN|2.0000|5.0000|10.00||UN|2.0000|5.0000||||\n"
			+ "M|\nN|\nN02|0|00|3|10.00|18.00|1.80|\n"
			+ "Q|\nQ02|01|10.00|1.65|0.17|\n"
			+ "S|\nS02|01|10.00|7.60|0.76|\n"
			+ "W|\nW02|10.00|1.80|0|0|10.00|0|0|0|0|0|0.17|0.76|0|10.00|\n"
			+ "X|0|\n";

	/**
	 * The same kind of note in INI form, with note number 10; the item sections follow the --
	 * line.
	 */
	static final String INI = "[IDE]\nCUF=35\nNATOP=VENDA\nINDPAG=0\nMOD=55\nSERIE=1\nNNF=10\nDEMI=2026-12-12\nTPNF=1\n"
			+ "CMUNFG=3550308\nTPIMP=1\nTPEMIS=1\nTPAMB=2\nFINNFE=1\nPROCEMI=0\nVERPROC=ERP 1.0\n"
			+ "[EMIT]\nXNOME=EMITENTE LTDA\nIE=111111111111\nCNPJ=11222333000181\n"
			+ "[ENDEREMIT]\nXLGR=RUA A\nNRO=10\nXBAIRRO=CENTRO\nCMUN=3550308\nXMUN=SAO PAULO\nUF=SP\n"
			+ "[DEST]\nXNOME=DESTINATARIO\nIE=ISENTO\nCPF=12345678909\n"
			+ "[ENDERDEST]\nXLGR=RUA B\nNRO=20\nXBAIRRO=CENTRO\nCMUN=3550308\nXMUN=SAO PAULO\nUF=SP\n"
			+ "[ICMSTOT]\nVBC=10.00\nVICMS=1.80\nVBCST=0\nVST=0\nVPROD=10.00\nVFRETE=0\nVSEG=0\nVDESC=0\nVII=0\nVIPI=0\n"
			+ "VPIS=0.17\nVCOFINS=0.76\nVOUTRO=0\nVNF=10.00\n"
			+ "[TRANSP]\nMODFRETE=0\n"
			+ "--\n"
			+ "[PROD]\nCPROD=P1\nXPROD=PRODUTO\nCFOP=5102\nUCOM=UN\nQCOM=2.0000\nVUNCOM=5.0000\nVPROD=10.00\nUTRIB=UN\n"
			+ "QTRIB=2.0000\nVUNTRIB=5.0000\n"
			+ "[ICMS00]\nORIG=0\nCST=00\nMODBC=3\nVBC=10.00\nPICMS=18.00\nVICMS=1.80\n"
			+ "[PISALIQ]\nCST=01\nVBC=10.00\nPPIS=1.65\nVPIS=0.17\n"
			+ "[COFINSALIQ]\nCST=01\nVBC=10.00\nPCOFINS=7.60\nVCOFINS=0.76\n";

	/**
	 * Built once for the class and shared by every test; each test asks it for a converter per
	 * message.
	 */
	private static ServicoTemplate receptor;

	@BeforeClass
	public static void montarReceptor() throws Exception {
		// One conversor element per converter, listed in the order they are given to the receiver.
		Element xrec = DocumentHelper.parseText("<receptorLote classe=\"" + RecepcaoLoteInhouse.class.getName() + "\">"
				+ "<conversor classe=\"" + ConversorLoteTxtSPXmlAdapterAntigo.class.getName() + "\"/>"
				+ "<conversor classe=\"" + ConversorLoteNfeIniXmlAntigo.class.getName() + "\"/>"
				+ "<conversor classe=\"" + ConversorLoteNfeTxtOpenSolutionAdapter.class.getName() + "\"/>"
				+ "<conversor classe=\"" + ConversorLoteXmlOobjAdapterAntigo.class.getName() + "\"/>"
				+ "</receptorLote>").getRootElement();
		receptor = new RecepcaoLoteInhouse(null, xrec);
	}

	private static EMensagemCrua mensagem(String nome, String conteudo) {
		EMensagemCrua msg = new EMensagemCrua();
		EMetaMensagem meta = new EMetaMensagem();
		meta.setNome(nome);
		msg.setMetaMensagem(meta);
		msg.setConteudo(conteudo);
		return msg;
	}

	private static ELoteNFe converter(String nome, String conteudo, Class<?> conversor) throws Exception {
		EMensagemCrua msg = mensagem(nome, conteudo);
		Conversor conv = receptor.getConversor(msg);
		// Fails when the receiver picked any converter other than the one expected for this name
		// and content.
		assertEquals(conversor, conv.getClass());
		// Every converter returns an EEnvelopeLote whose processable item is the batch itself.
		return (ELoteNFe) ((EEnvelopeLote) conv.converter(msg)).getProcessavel();
	}

	private static ENFe nfe(ELoteNFe lote) {
		// Each input holds one note, so exactly one batch entry is expected.
		assertEquals(1, lote.getListLoteMensagemEletronica().size());
		return lote.getListLoteMensagemEletronica().get(0).getMensagemEletronica();
	}

	@Test
	public void loteTxtSpV1_10ChegaAoEnvelope() throws Exception {
		ELoteNFe lote = converter("entrada/lote-42.txt", TXT_1_10, ConversorLoteTxtSPXmlAdapterAntigo.class);
		// The id 42 comes from the name lote-42.txt.
		assertEquals(Long.valueOf(42), lote.getIdLoteERP());
		ENFe nfe = nfe(lote);
		assertEquals("11222333000181", nfe.getCnpjEmitString());
		assertEquals("3526121122233300018155001000000009", nfe.getChaveAcessoString().substring(0, 34));
		assertEquals("tpcustom-txt", nfe.getTipoConteudoCustomizado());
	}

	@Test
	public void loteIniChegaAoEnvelope() throws Exception {
		ELoteNFe lote = converter("entrada/nota000000010#11222333000181.txt", INI, ConversorLoteNfeIniXmlAntigo.class);
		// 181000000010 matches the last three CNPJ digits, 181, followed by the note number
		// 000000010 from the name.
		assertEquals(Long.valueOf(181000000010L), lote.getIdLoteERP());
		ENFe nfe = nfe(lote);
		assertEquals("11222333000181", nfe.getCnpjEmitString());
		assertEquals("3526121122233300018155001000000010", nfe.getChaveAcessoString().substring(0, 34));
		assertEquals("tpcustom-ini", nfe.getTipoConteudoCustomizado());
	}

	@Test
	public void loteOpenSolutionPassaPeloTxtSpV1_10() throws Exception {
		// The name n77-2.txt gives id 77; the recipient's IE is given here as a dotted number.
		ELoteNFe lote = converter("n77-2.txt", TXT_1_10.replace("E|DESTINATARIO|ISENTO|", "E|DESTINATARIO|110.042.490.114|"),
				ConversorLoteNfeTxtOpenSolutionAdapter.class);
		assertEquals(Long.valueOf(77), lote.getIdLoteERP());
		ENFe nfe = nfe(lote);
		assertEquals("11222333000181", nfe.getCnpjEmitString());
		assertEquals("tpcustom-opensolution", nfe.getTipoConteudoCustomizado());
	}

	@Test
	public void xmlProprioLevaAmbienteDoLoteEBoletosERejeitaForaDoEsquema() throws Exception {
		// Converts the TXT with batch id 5 to the own XML and blanks the 2 in the B line. It also
		// adds tpAmb and tpEmis after idLote, so the environment comes from the batch header, and
		// adds a boletos block after infNFe.
		String xml = br.com.zenmeren.conversor.txt.ConversorTxtXml.converter(TXT_1_10.replace("|1|1||2|1|0|ERP", "|1|1|||1|0|ERP"), 5)
				.replace("nfe:", "").replace("xmlns:nfe=", "xmlns=")
				.replace("</idLote>", "</idLote><tpAmb>2</tpAmb><tpEmis>2</tpEmis>")
				.replace("</infNFe>", "</infNFe><boletos><boleto><nossoNumero>123</nossoNumero></boleto></boletos>");
		ENFe nfe = nfe(converter("entrada/lote-5.xml", xml, ConversorLoteXmlOobjAdapterAntigo.class));
		assertEquals("2", nfe.getAmbiente().getValueString());
		assertEquals("2", nfe.getTipoEmissao().getValueString());
		// The boletos block survives the conversion inside the custom XML.
		assertTrue(nfe.getXmlConteudoCustomizado(), nfe.getXmlConteudoCustomizado().contains("<nossoNumero>123</nossoNumero>"));

		try {
			// tpEmis 9 is outside the 1.10 schema, so schema validation makes the converter throw
			// ConversaoException, whose message names the element or the value.
			converter("entrada/lote-5.xml", xml.replace("<tpEmis>2</tpEmis>", "<tpEmis>9</tpEmis>"), ConversorLoteXmlOobjAdapterAntigo.class);
			fail("tipo de emissao fora do leiaute 1.10 aceito");
		} catch (ConversaoException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("tpEmis") || e.getMessage().contains("'9'"));
		}
	}
}
