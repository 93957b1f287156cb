/*
 * Checks which wrapper class each DFe factory returns for a given XML version. Small builders
 * assemble minimal procCanc, procEvento and retConsReci documents from a document suffix, a
 * namespace, a version and an access key. Each test feeds these documents, or authorized files
 * read through WrappersVersaoTest.ler, to a factory. It then asserts the class returned and a few
 * values read back. Documents of the wrong kind give null, and MensagemEletronicaXmlFactory
 * rejects NF-e 4.00.
 */
package br.com.zenmeren.me.entidade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.apache.xmlbeans.XmlOptions;
import org.junit.Test;

import br.com.zenmeren.cte1_04.entidade.xbean.EProcCancCTe_1_04;
import br.com.zenmeren.cte2_00.entidade.xbean.EProcEventoCTe_2_00;
import br.com.zenmeren.cte2_00.entidade.xbean.ERetConsReciCTe;
import br.com.zenmeren.cte3_00.entidade.xbean.EProcEventoCTe_3_00;
import br.com.zenmeren.cte4_00.entidade.xbean.EProcEventoCte_4_00;
import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_EVENTO_DFE;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.mdfe_1_00.entidade.xbean.EProcEventoMDFe_1_00;
import br.com.zenmeren.mdfe_3_00.entidade.xbean.EProcEventoMDFe_3_00;
import br.com.zenmeren.me.entidade.evento.EEventoCTe;
import br.com.zenmeren.me.entidade.evento.EEventoDFe;
import br.com.zenmeren.me.entidade.evento.EEventoDFeFactory;
import br.com.zenmeren.me.entidade.evento.EEventoNFe;
import br.com.zenmeren.me.entidade.evento.EProcEventoNFe_2_00;
import br.com.zenmeren.me.entidade.evento.ProcEventoDFe;
import br.com.zenmeren.me.entidade.evento.ProcEventoDFeFactory;
import br.com.zenmeren.nfe1_10.entidade.xbean.ENFeXbean_1_10;
import br.com.zenmeren.nfe1_10.entidade.xbean.EProcCancNFe_1_10;
import br.com.zenmeren.nfe2.entidade.xbean.ENFeXbean_2_00;
import br.com.zenmeren.nfe2.entidade.xbean.EProcCancNFe_2_00;
import br.com.zenmeren.nfe3.entidade.xbean.ENFeXbean_3_00;
import br.com.zenmeren.nfe3_10.entidade.xbean.ERetConsReciNFe_3_10;
import br.com.zenmeren.nfe4_00.entidade.xbean.ERetConsReciNFe_4_00;

/**
 * A escolha do wrapper pela versao nas fabricas que o XmlWrapperFactoryTest e o WrappersVersaoTest nao
 * cobrem: cancelamento (ProcDFeFactory.getProcCancDFe), procEvento de CT-e e MDF-e (ProcEventoDFeFactory,
 * EEventoDFeFactory) e o MensagemEletronicaXmlFactory (NF-e ate 3.00 e retorno de consulta de recibo).
 */
public class FabricasDFeVersaoTest {

	/**
	 * These are 44-digit keys of an NF-e, a CT-e and an MDF-e. CH_NFE is also the key inside
	 * procNFe-2.00.xml, which mensagemEletronicaXmlFactoryLeNFeAte300 relies on when it compares
	 * the key read from that file.
	 */
	private static final String CH_NFE = "35110612345678000190550010000002001000014000";
	private static final String CH_CTE = "35140512345678000190570010000002001000014000";
	private static final String CH_MDFE = "35191012345678000190580010000003001000021009";

	/**
	 * Builds procCanc<doc> from a request canc<doc> with protocol 135000000000200 and a return
	 * retCanc<doc> with cStat 101 and protocol 135000000000201. With doc "CTe" and ns "cte", the
	 * root is procCancCTe in the cte namespace and the key sits in chCTe. Every versao attribute
	 * takes the same value.
	 */
	private static String procCanc(String doc, String ns, String versao, String ch) {
		return "<procCanc" + doc + " xmlns=\"http://www.portalfiscal.inf.br/" + ns + "\" versao=\"" + versao + "\"><canc"
				+ doc + " versao=\"" + versao + "\"><infCanc Id=\"ID" + ch + "\"><tpAmb>2</tpAmb><xServ>CANCELAR</xServ><ch"
				+ doc + ">" + ch + "</ch" + doc + "><nProt>135000000000200</nProt><xJust>Erro de digitacao no valor</xJust>"
				+ "</infCanc></canc" + doc + "><retCanc" + doc + " versao=\"" + versao + "\"><infCanc><tpAmb>2</tpAmb>"
				+ "<verAplic>SP</verAplic><cStat>101</cStat><xMotivo>Cancelamento homologado</xMotivo><cUF>35</cUF><ch" + doc
				+ ">" + ch + "</ch" + doc + "><dhRecbto>2011-06-11T10:00:00</dhRecbto><nProt>135000000000201</nProt>"
				+ "</infCanc></retCanc" + doc + "></procCanc" + doc + ">";
	}

	private static String procEvento(String doc, String ns, String versao, String ch, String tpEvento, String det) {
		// NF-e events use unsuffixed evento and retEvento elements and a versao attribute on
		// detEvento. CT-e and MDF-e events add the suffix and use versaoEvento. For example, doc
		// "MDFe" yields <eventoMDFe versao="3.00"> and <detEvento versaoEvento="3.00">.
		String ev = "NFe".equals(doc) ? "" : doc;
		String atributoDet = "NFe".equals(doc) ? "versao" : "versaoEvento";
		// The Id is "ID" + event type + key + "01". The return carries cStat 135 and protocol
		// 135000000000300, which procEventoPelaVersaoDoEvento expects from every case.
		return "<procEvento" + doc + " xmlns=\"http://www.portalfiscal.inf.br/" + ns + "\" versao=\"" + versao + "\"><evento"
				+ ev + " versao=\"" + versao + "\"><infEvento Id=\"ID" + tpEvento + ch + "01\"><cOrgao>35</cOrgao>"
				+ "<tpAmb>2</tpAmb><CNPJ>12345678000190</CNPJ><ch" + doc + ">" + ch + "</ch" + doc + "><dhEvento>"
				+ "2020-01-11T10:00:00-03:00</dhEvento><tpEvento>" + tpEvento + "</tpEvento><nSeqEvento>1</nSeqEvento>"
				+ "<detEvento " + atributoDet + "=\"" + versao + "\">" + det + "</detEvento></infEvento></evento" + ev
				+ "><retEvento" + ev + " versao=\"" + versao + "\"><infEvento><tpAmb>2</tpAmb><verAplic>SP</verAplic>"
				+ "<cOrgao>35</cOrgao><cStat>135</cStat><xMotivo>Evento registrado</xMotivo><ch" + doc + ">" + ch + "</ch" + doc
				+ "><tpEvento>" + tpEvento + "</tpEvento><nSeqEvento>1</nSeqEvento><dhRegEvento>2020-01-11T10:00:05-03:00"
				+ "</dhRegEvento><nProt>135000000000300</nProt></infEvento></retEvento" + ev + "></procEvento" + doc + ">";
	}

	/**
	 * Builds the cancellation detail placed inside detEvento for CT-e and MDF-e, as evCancCTe or
	 * evCancMDFe.
	 */
	private static String cancelamento(String doc) {
		return "<evCanc" + doc + "><descEvento>Cancelamento</descEvento><nProt>135000000000200</nProt>"
				+ "<xJust>Erro de digitacao no valor</xJust></evCanc" + doc + ">";
	}

	@Test
	public void procCancelamentoPelaVersaoDoCancelamento() throws Exception {
		ProcCanc nfe200 = ProcDFeFactory.getInstance().getProcCancDFe(procCanc("NFe", "nfe", "2.00", CH_NFE));
		assertEquals(EProcCancNFe_2_00.class, nfe200.getClass());
		assertEquals(CH_NFE, nfe200.getChNFe().getNoMask());
		// The protocol is read from the return, ending in 201, not from the request's 200.
		assertEquals(Long.valueOf(135000000000201L), nfe200.getNProt());
		// An NF-e 1.07 cancellation is read by the 1.10 wrapper.
		assertEquals(EProcCancNFe_1_10.class,
				ProcDFeFactory.getInstance().getProcCancDFe(procCanc("NFe", "nfe", "1.07", CH_NFE)).getClass());
		// CT-e 1.02 a 1.04 usam o wrapper de cancelamento da 1.04
		ProcCanc cte = ProcDFeFactory.getInstance().getProcCancDFe(procCanc("CTe", "cte", "1.03", CH_CTE));
		assertEquals(EProcCancCTe_1_04.class, cte.getClass());
		assertEquals(Integer.valueOf(101), cte.getCStat().getCodigo());
		// An authorized NF-e is not a cancellation, so the factory returns null.
		assertNull(ProcDFeFactory.getInstance().getProcCancDFe(WrappersVersaoTest.ler("procNFe-2.00.xml")));
	}

	@Test
	public void procEventoPelaVersaoDoEvento() throws Exception {
		ProcEventoDFeFactory fabrica = ProcEventoDFeFactory.getInstance();
		// Each row pairs an event XML with its expected wrapper class. CT-e 1.04 and 2.00 share
		// the 2.00 wrapper, and the NF-e 1.00 event maps to EProcEventoNFe_2_00.
		Object[][] casos = {
				{ procEvento("NFe", "nfe", "1.00", CH_NFE, "110111", "<descEvento>Cancelamento</descEvento>"
						+ "<nProt>135000000000200</nProt><xJust>Erro de digitacao no valor</xJust>"), EProcEventoNFe_2_00.class },
				{ procEvento("CTe", "cte", "1.04", CH_CTE, "110111", cancelamento("CTe")), EProcEventoCTe_2_00.class },
				{ procEvento("CTe", "cte", "2.00", CH_CTE, "110111", cancelamento("CTe")), EProcEventoCTe_2_00.class },
				{ procEvento("CTe", "cte", "3.00", CH_CTE, "110111", cancelamento("CTe")), EProcEventoCTe_3_00.class },
				{ procEvento("CTe", "cte", "4.00", CH_CTE, "110111", cancelamento("CTe")), EProcEventoCte_4_00.class },
				{ procEvento("MDFe", "mdfe", "1.00", CH_MDFE, "110111", cancelamento("MDFe")), EProcEventoMDFe_1_00.class },
				{ procEvento("MDFe", "mdfe", "3.00", CH_MDFE, "110111", cancelamento("MDFe")), EProcEventoMDFe_3_00.class } };
		for (Object[] caso : casos) {
			ProcEventoDFe proc = fabrica.getProcEventoDFe((String) caso[0]);
			assertEquals(caso[1], proc.getClass());
			assertEquals(Long.valueOf(135000000000300L), proc.getNProt());
			assertEquals(TIPO_EVENTO_DFE.CANCELAMENTO, proc.getTpEvento());
			// The key element name is rebuilt from the model's short description. For a CT-e, the
			// XML must therefore contain <chCTe> followed directly by the key read back.
			assertTrue(((String) caso[0]).contains("<ch" + proc.getModelo().getDescricaoSimpl() + ">"
					+ proc.getChaveAcesso().getNoMask() + "<"));
		}
		// An authorized MDF-e is a document, not an event, so the factory gives null.
		assertNull(fabrica.getProcEventoDFe(WrappersVersaoTest.ler("procMDFe-3.00.xml")));
	}

	@Test
	public void eventoDeMdfeComoEventoNFeEDeChaveCTeComoEventoCTe() throws Exception {
		// An MDF-e event still becomes an EEventoNFe, with the type, justification and protocol
		// read from its XML.
		EEventoDFe mdfe = EEventoDFeFactory.create(procEvento("MDFe", "mdfe", "3.00", CH_MDFE, "110111", cancelamento("MDFe")),
				9L);
		assertEquals(EEventoNFe.class, mdfe.getClass());
		assertEquals(TIPO_EVENTO_DFE.CANCELAMENTO, mdfe.getTipoEvento());
		assertEquals("Erro de digitacao no valor", mdfe.getJustificativa());
		assertEquals(Long.valueOf(135000000000300L), mdfe.getNProt());

		// When only a key is given, a CT-e key yields EEventoCTe. A bare NFC-e model yields
		// EEventoNFe.
		EEventoDFe cte = EEventoDFeFactory.create(new ChaveAcesso(CH_CTE));
		assertEquals(EEventoCTe.class, cte.getClass());
		assertEquals(CH_CTE, cte.getChaveAcesso().getNoMask());
		assertEquals(EEventoNFe.class, EEventoDFeFactory.create(MODELO_ME.NFCE).getClass());
	}

	@Test
	public void mensagemEletronicaXmlFactoryLeNFeAte300() throws Exception {
		MensagemEletronicaXmlFactory fabrica = new MensagemEletronicaXmlFactory();
		assertEquals(ENFeXbean_1_10.class, fabrica.newMeXml(WrappersVersaoTest.ler("procNFe-1.10.xml"), null).getClass());
		MensagemEletronicaXml nfe200 = fabrica.newMeXml(WrappersVersaoTest.ler("procNFe-2.00.xml"), null);
		assertEquals(ENFeXbean_2_00.class, nfe200.getClass());
		assertEquals(CH_NFE, nfe200.getChaveAcesso().getNoMask());
		assertEquals(ENFeXbean_3_00.class, fabrica.newMeXml(WrappersVersaoTest.ler("procNFe-3.00.xml"), null).getClass());
		// Versions above 3.00 throw IllegalArgumentException instead of returning a wrapper.
		try {
			fabrica.newMeXml(WrappersVersaoTest.ler("procNFe-4.00.xml"), null);
			fail("NF-e 4.00 aceita pelo MensagemEletronicaXmlFactory");
		} catch (IllegalArgumentException e) {
			// esperado: so NF-e ate 3.00
		}
	}

	/**
	 * Builds retConsReci<doc> for a processed lot with cStat 104. It holds one prot<doc> for the
	 * key, with cStat 100 and protocol 135000000000400.
	 */
	private static String retConsReci(String doc, String ns, String versao, String ch) {
		return "<retConsReci" + doc + " xmlns=\"http://www.portalfiscal.inf.br/" + ns + "\" versao=\"" + versao + "\">"
				+ "<tpAmb>2</tpAmb><verAplic>SP</verAplic><nRec>351000000000001</nRec><cStat>104</cStat>"
				+ "<xMotivo>Lote processado</xMotivo><cUF>35</cUF><prot" + doc + " versao=\"" + versao + "\"><infProt>"
				+ "<tpAmb>2</tpAmb><verAplic>SP</verAplic><ch" + doc + ">" + ch + "</ch" + doc + "><dhRecbto>"
				+ "2020-01-10T10:00:05-03:00</dhRecbto><nProt>135000000000400</nProt><digVal>AAAA</digVal><cStat>100</cStat>"
				+ "<xMotivo>Autorizado o uso</xMotivo></infProt></prot" + doc + "></retConsReci" + doc + ">";
	}

	@Test
	public void retornoDaConsultaDeReciboPeloTipoGerado() throws Exception {
		String nfe = retConsReci("NFe", "nfe", "4.00", CH_NFE);
		// The document type is set on parse so the generated type of that version is used.
		// newRetConsReci then picks the wrapper from that generated type.
		RetConsReci nfe400 = MensagemEletronicaXmlFactory.newRetConsReci(br.inf.portalfiscal.nfe4_00.RetConsReciNFeDocument.Factory
				.parse(nfe, new XmlOptions().setDocumentType(br.inf.portalfiscal.nfe4_00.RetConsReciNFeDocument.type)));
		assertEquals(ERetConsReciNFe_4_00.class, nfe400.getClass());
		assertEquals(Integer.valueOf(104), nfe400.getCStat().getCodigo());
		assertEquals(Long.valueOf(135000000000400L), nfe400.getProtList().get(0).getNProt());
		// Replacing "4.00" with "3.10" changes both version attributes, the only places that text
		// occurs. Parsing with the 3.10 type then gives the 3.10 wrapper.
		assertEquals(ERetConsReciNFe_3_10.class, MensagemEletronicaXmlFactory.newRetConsReci(
				br.inf.portalfiscal.nfe3_10.RetConsReciNFeDocument.Factory.parse(nfe.replace("4.00", "3.10"),
						new XmlOptions().setDocumentType(br.inf.portalfiscal.nfe3_10.RetConsReciNFeDocument.type))).getClass());
		RetConsReci cte = MensagemEletronicaXmlFactory.newRetConsReci(br.inf.portalfiscal.cte2_00.RetConsReciCTeDocument.Factory
				.parse(retConsReci("CTe", "cte", "2.00", CH_CTE),
						new XmlOptions().setDocumentType(br.inf.portalfiscal.cte2_00.RetConsReciCTeDocument.type)));
		// A CT-e 2.00 return maps to ERetConsReciCTe, and the key of its first protocol is read
		// back.
		assertEquals(ERetConsReciCTe.class, cte.getClass());
		assertEquals(CH_CTE, cte.getProtList().get(0).getChaveAcesso().getNoMask());
	}
}
