/*
 * Builds retDistDFeInt responses by hand and parses them through MDeXBeanFactory. Each document
 * travels inside a docZip element as gzip-compressed, Base64-encoded XML. The first test checks
 * that the documents come back in order as the matching DocDist subclass, with NSU, value and
 * access key read from the inner XML. The second test expects XbeanParseRuntimeException when an
 * inner document cannot be parsed.
 */
package br.com.zenmeren.mde;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;

import br.com.zenmeren.mde.distdfe.DocDist;
import br.com.zenmeren.mde.distdfe.ResumoEventoDocDist;
import br.com.zenmeren.mde.distdfe.ResumoNFeDocDist;
import br.com.zenmeren.mde.distdfe.RetDistDFe;
import br.com.zenmeren.me.negocio.XbeanParseRuntimeException;
import br.com.zenmeren.util.UCpfCnpj;

/**
 * Retorno da distribuicao de DF-e: cada docZip e descompactado e classificado pelo seu tipo.
 */
public class RetDistDFeTest {

	/**
	 * One namespace serves both the envelope and the inner resNFe and resEvento documents.
	 */
	private static final String NS = "http://www.portalfiscal.inf.br/nfe";
	/**
	 * The same key goes into both resumes, so the event's key can be compared against a known
	 * value.
	 */
	private static final String CH = "35200112345678000190550010000000011000000010";

	/**
	 * Encodes XML the way the distribution return carries it: UTF-8 bytes, gzipped, then Base64
	 * text in a docZip element whose NSU attribute is the given string; the schema attribute is
	 * fixed.
	 */
	private static String docZip(String nsu, String xml) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The try-with-resources closes the GZIP stream before toByteArray is read, and closing
		// writes the gzip trailer; bytes taken inside the block would form a truncated stream.
		try (GZIPOutputStream gz = new GZIPOutputStream(bytes)) {
			gz.write(xml.getBytes(StandardCharsets.UTF_8));
		}
		return "<docZip NSU=\"" + nsu + "\" schema=\"x.xsd\">" + Base64.getEncoder().encodeToString(bytes.toByteArray())
				+ "</docZip>";
	}

	@Test
	public void resumosDeNFeEDeEventoClassificados() throws Exception {
		String resNFe = "<resNFe xmlns=\"" + NS + "\" versao=\"1.01\"><chNFe>" + CH + "</chNFe><CNPJ>12345678000190</CNPJ>"
				+ "<xNome>Emitente</xNome><IE>111</IE><dhEmi>2020-01-10T10:00:00-03:00</dhEmi><tpNF>1</tpNF><vNF>150.25</vNF>"
				+ "<digVal>AAAA</digVal><dhRecbto>2020-01-10T10:00:05-03:00</dhRecbto><nProt>135200000000001</nProt>"
				+ "<cSitNFe>1</cSitNFe></resNFe>";
		String resEvento = "<resEvento xmlns=\"" + NS + "\" versao=\"1.01\"><cOrgao>35</cOrgao><CNPJ>12345678000190</CNPJ>"
				+ "<chNFe>" + CH + "</chNFe><dhEvento>2020-01-11T10:00:00-03:00</dhEvento><tpEvento>110111</tpEvento>"
				+ "<nSeqEvento>1</nSeqEvento><xEvento>Cancelamento</xEvento><dhRecbto>2020-01-11T10:00:05-03:00</dhRecbto>"
				+ "<nProt>135200000000002</nProt></resEvento>";
		String ret = "<retDistDFeInt xmlns=\"" + NS + "\" versao=\"1.01\"><tpAmb>2</tpAmb><verAplic>1</verAplic><cStat>138</cStat>"
				+ "<xMotivo>Documento localizado</xMotivo><dhResp>2020-01-12T10:00:00-03:00</dhResp><ultNSU>000000000000002</ultNSU>"
				+ "<maxNSU>000000000000002</maxNSU><loteDistDFeInt>" + docZip("000000000000001", resNFe)
				+ docZip("000000000000002", resEvento) + "</loteDistDFeInt></retDistDFeInt>";

		// getRetDistDFe takes a CNPJ as well as the XML; here it differs from the emitter CNPJ
		// inside the documents.
		RetDistDFe retorno = MDeXBeanFactory.getInstance().getRetDistDFe(new UCpfCnpj("98765432000198"), ret);
		List<DocDist> docs = retorno.getDocs();
		assertEquals(2, docs.size());
		assertTrue(docs.get(0) instanceof ResumoNFeDocDist);
		// NSU "000000000000001" comes back as the Long 1, so the leading zeros are not kept.
		assertEquals(Long.valueOf(1L), docs.get(0).getNSU());
		// vNF 150.25 is compared as a double with a tolerance of 0.001.
		assertEquals(150.25d, ((ResumoNFeDocDist) docs.get(0)).getVNF(), 0.001d);
		assertTrue(docs.get(1) instanceof ResumoEventoDocDist);
		assertEquals(CH, docs.get(1).getChaveAcesso().getNoMask());
	}

	/**
	 * Um docZip que nao se le (resNFe cortado) falha a leitura dos documentos, em vez de sumir da lista enquanto o
	 * ultNSU avanca.
	 */
	@Test(expected = XbeanParseRuntimeException.class)
	public void documentoQueNaoSeLeNaoSomeDaLista() throws Exception {
		String ret = "<retDistDFeInt xmlns=\"" + NS + "\" versao=\"1.01\"><tpAmb>2</tpAmb><verAplic>1</verAplic><cStat>138</cStat>"
				+ "<xMotivo>Documento localizado</xMotivo><dhResp>2020-01-12T10:00:00-03:00</dhResp><ultNSU>000000000000001</ultNSU>"
				+ "<maxNSU>000000000000001</maxNSU><loteDistDFeInt>"
				+ docZip("000000000000001", "<resNFe xmlns=\"" + NS + "\" versao=\"1.01\"><chNFe>" + CH + "</chNFe>")
				+ "</loteDistDFeInt></retDistDFeInt>";

		// The exception may come from getRetDistDFe or from getDocs; both run inside the test, so
		// either satisfies the expected exception.
		MDeXBeanFactory.getInstance().getRetDistDFe(new UCpfCnpj("98765432000198"), ret).getDocs();
	}
}
