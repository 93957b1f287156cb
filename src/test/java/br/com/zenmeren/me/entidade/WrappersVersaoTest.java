/*
 * Runs one test per authorized NF-e, CT-e and MDF-e file, and each run is named after its file. A
 * run reads the file from /autorizados/ and takes its version from
 * TIPO_DOCUMENTO.identificaVersao. It reads the file through ProcDFeFactory when a proc class is
 * given, or straight through MensagemEletronicaXmlFactory when that class is null. It then checks
 * the wrapper classes and values derived from the key. Last, it writes a lot with montarXmlLote
 * and checks that the key and version survive.
 */
package br.com.zenmeren.me.entidade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameter;
import org.junit.runners.Parameterized.Parameters;

import br.com.zenmeren.cte1_02.entidade.xbean.ECTeXbean_1_02;
import br.com.zenmeren.cte1_04.entidade.xbean.ECTeXbean_1_04;
import br.com.zenmeren.cte1_04.entidade.xbean.EProcCTe_1_04;
import br.com.zenmeren.cte2_00.entidade.xbean.ECTeXbean_2_00;
import br.com.zenmeren.cte2_00.entidade.xbean.EProcCTe_2_00;
import br.com.zenmeren.cte3_00.entidade.xbean.ECTeXbean_3_00;
import br.com.zenmeren.cte3_00.entidade.xbean.EProcCTe_3_00;
import br.com.zenmeren.cte4_00.entidade.xbean.ECteXbean_4_00;
import br.com.zenmeren.cte4_00.entidade.xbean.EProcCte_4_00;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.mdfe_1_00.entidade.xbean.EMDFeXbean_1_00;
import br.com.zenmeren.mdfe_1_00.entidade.xbean.EProcMDFe_1_00;
import br.com.zenmeren.mdfe_3_00.entidade.xbean.EMDFeXbean_3_00;
import br.com.zenmeren.mdfe_3_00.entidade.xbean.EProcMDFe_3_00;
import br.com.zenmeren.me.reader.TIPO_DOCUMENTO;
import br.com.zenmeren.nfe1_10.entidade.xbean.ENFeXbean_1_10;
import br.com.zenmeren.nfe1_10.entidade.xbean.EProcNFe_1_10;
import br.com.zenmeren.nfe2.entidade.xbean.ENFeXbean_2_00;
import br.com.zenmeren.nfe2.entidade.xbean.EProcNFe_2_00;
import br.com.zenmeren.nfe3.entidade.xbean.ENFeXbean_3_00;
import br.com.zenmeren.nfe3.entidade.xbean.EProcNFe_3_00;
import br.com.zenmeren.nfe3_10.entidade.xbean.ENFeXbean_3_10;
import br.com.zenmeren.nfe3_10.entidade.xbean.EProcNFe_3_10;
import br.com.zenmeren.nfe4_00.entidade.xbean.ENFeXbean_4_00;
import br.com.zenmeren.nfe4_00.entidade.xbean.EProcNFe_4_00;

/**
 * Cada versao de NF-e, CT-e e MDF-e: o documento autorizado (proc) da versao, lido pelo wrapper que o
 * ProcDFeFactory escolhe (o CT-e 1.02, sem proc proprio, pelo MensagemEletronicaXmlFactory, no leiaute 1.03
 * dos tipos gerados), com a chave montada do grupo ide, o protocolo, e o lote de envio escrito de volta.
 */
@RunWith(Parameterized.class)
public class WrappersVersaoTest {

	@Parameters(name = "{0}")
	public static Collection<Object[]> versoes() {
		// The columns are the resource file, the expected proc wrapper, the expected document
		// wrapper and the 44-digit key. The proc wrapper is null for the CT-e 1.03 file, which is
		// read without a proc. The key is the source for the protocol and number checks.
		return Arrays.asList(new Object[][] {
				{ "procNFe-1.10.xml", EProcNFe_1_10.class, ENFeXbean_1_10.class, "35090512345678000190550010000001100000007700" },
				{ "procNFe-2.00.xml", EProcNFe_2_00.class, ENFeXbean_2_00.class, "35110612345678000190550010000002001000014000" },
				{ "procNFe-3.00.xml", EProcNFe_3_00.class, ENFeXbean_3_00.class, "35130712345678000190550010000003001000021000" },
				{ "procNFe-3.10.xml", EProcNFe_3_10.class, ENFeXbean_3_10.class, "35150812345678000190550010000003101000021704" },
				{ "procNFe-4.00.xml", EProcNFe_4_00.class, ENFeXbean_4_00.class, "35200112345678000190550010000004001000028000" },
				{ "procCTe-1.03.xml", null, ECTeXbean_1_02.class, "35100312345678000190570010000001030000007210" },
				{ "procCTe-1.04.xml", EProcCTe_1_04.class, ECTeXbean_1_04.class, "35120412345678000190570010000001041000007280" },
				{ "procCTe-2.00.xml", EProcCTe_2_00.class, ECTeXbean_2_00.class, "35140512345678000190570010000002001000014000" },
				{ "procCTe-3.00.xml", EProcCTe_3_00.class, ECTeXbean_3_00.class, "35180612345678000190570010000003001000021002" },
				{ "procCTe-4.00.xml", EProcCte_4_00.class, ECteXbean_4_00.class, "35240712345678000190570010000004001000028007" },
				{ "procMDFe-1.00.xml", EProcMDFe_1_00.class, EMDFeXbean_1_00.class, "35140912345678000190580010000001001000007006" },
				{ "procMDFe-3.00.xml", EProcMDFe_3_00.class, EMDFeXbean_3_00.class, "35191012345678000190580010000003001000021009" } });
	}

	@Parameter(0)
	public String arquivo;

	@Parameter(1)
	public Class<?> classeProc;

	@Parameter(2)
	public Class<?> classeDFe;

	@Parameter(3)
	public String chave;

	/**
	 * Also used by FabricasDFeVersaoTest. It reads a classpath resource under /autorizados/ as
	 * UTF-8 text and closes the stream afterwards.
	 */
	public static String ler(String arquivo) throws Exception {
		InputStream in = WrappersVersaoTest.class.getResourceAsStream("/autorizados/" + arquivo);
		try {
			return IOUtils.toString(in, "UTF-8");
		} finally {
			in.close();
		}
	}

	@Test
	public void procLidoPeloWrapperDaVersaoEMontadoNoLote() throws Exception {
		String xml = ler(arquivo);
		String versao = TIPO_DOCUMENTO.identificaVersao(xml);
		MensagemEletronicaXml dfe;
		if (classeProc != null) {
			ProcDFe proc = ProcDFeFactory.getInstance().getProcDFe(xml);
			assertEquals(classeProc, proc.getClass());
			assertEquals(chave, proc.getProt().getChaveAcesso().getNoMask());
			// Key characters 20-21 hold the model. An MDF-e key, with 58 there, expects protocol
			// prefix 935; every other key expects 135.
			String prefixo = chave.startsWith("58", 20) ? "935" : "135";
			// The expected protocol is the prefix, seven zeros and key characters 29-33. For
			// 35090512345678000190550010000001100000007700 those characters are 00110, so the
			// protocol is 135000000000110.
			assertEquals(Long.valueOf(prefixo + "0000000" + chave.substring(29, 34)), proc.getProt().getNProt());
			dfe = proc.getDFe();
		} else {
			dfe = new MensagemEletronicaXmlFactory().newMeXml(xml, null);
		}
		assertEquals(classeDFe, dfe.getClass());
		assertEquals(chave, dfe.getChaveAcesso().getNoMask());
		assertEquals("12345678000190", dfe.getCnpjEmit().getNoMask());
		// Key characters 25-33 are the document number, so 000000110 gives 110 for the NF-e 1.10
		// file.
		assertEquals(Integer.valueOf(chave.substring(25, 34)), dfe.getNumrDocumentoFiscal());
		assertEquals(Integer.valueOf(1), dfe.getSerie());
		assertEquals(TIPO_AMBIENTE.HOMOLOGACAO, dfe.getAmbiente());
		// The wrapper must report the same version that identificaVersao found in the source file.
		assertEquals(versao, dfe.getVersao());

		String lote = dfe.montarXmlLote(7L);
		// The key followed by a double quote shows it ends an attribute value in the lot. The lot
		// text itself is the failure message.
		assertTrue(lote, lote.contains(chave + "\""));
		assertEquals(versao, TIPO_DOCUMENTO.identificaVersao(lote));
	}
}
