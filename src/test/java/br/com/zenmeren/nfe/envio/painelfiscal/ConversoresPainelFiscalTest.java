package br.com.zenmeren.nfe.envio.painelfiscal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.zenmeren.me.recepcao.CadastroFilialTeste;
import br.com.zenmeren.dfeholder.enums.LAYOUT_INTEGRACAO;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.me.entidade.ECancelamento;
import br.com.zenmeren.me.entidade.EInutilizacao;
import br.com.zenmeren.me.entidade.ELotePojo;
import br.com.zenmeren.me.entidade.EMensagemEletronicaPojo;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeCancelamento;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeInutilizacao;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeLote;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.entidade.envelope.EMetaMensagem;
import br.com.zenmeren.me.negocio.NLoteME;
import br.com.zenmeren.me.recepcao.Conversor;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.me.util.PerifericoConfigFactory;
import br.com.zenmeren.nfe.ConfigFactoryDelegate;
import br.com.zenmeren.nfe.MEConfig;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.io.IOUtils;
import org.dom4j.Element;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.utils.core.dao.jpa.jse.JpaDaoImplJse;

/**
 * Arquivos TXT do Painel Fiscal (feitos para o teste, em painel-fiscal/) na pasta de entrada do Motor Periferico: os conversores
 * do leiaute LAYOUT_NFE_TXT_PAINEL_FISCAL carregados como o MotorPerifericoMain os carrega, e o primeiro que reconhece
 * o nome converte. O lote so tem a versao 2.00 (a versao preferida da NF-e tem de ser 2.00); o cancelamento acha a
 * chave da NF-e no banco pelo CNPJ, numero e serie, e a inutilizacao a UF pela filial do CNPJ.
 */
public class ConversoresPainelFiscalTest {

	@BeforeClass
	public static void configurar() throws Exception {
		// Each run gets its own empty root folder, so configuration and files left by other runs
		// are not read.
		MTPConfig.setPastaRaiz(Files.createTempDirectory("painel-fiscal").toFile());
		// The cancellation lookup queries this persistence unit, so it has to be open before any
		// test.
		JpaDaoImplJse.createEntityManagerFactory("oobj-nfe-motor");
		ConfigFactoryDelegate.setDelegate(new PerifericoConfigFactory());
		MTPConfig.getInstancePadrao().setProperty(MEConfig.ME_KEYS.EMITIR_NFE_HOMOLOGACAO, "true");
		// The batch converter only produces 2.00, so the preferred NF-e version is forced to it.
		MTPConfig.getInstancePadrao().setProperty(MEConfig.ME_KEYS.NFE_VERSAO_PREFERIDA, "2.00");
	}

	@AfterClass
	public static void restaurar() {
		// Restores both keys to their defaults so later test classes in the same JVM do not
		// inherit homologation and 2.00.
		MTPConfig.getInstancePadrao().setProperty(MEConfig.ME_KEYS.EMITIR_NFE_HOMOLOGACAO,
				MEConfig.ME_KEYS.EMITIR_NFE_HOMOLOGACAO.getValorDefault());
		MTPConfig.getInstancePadrao().setProperty(MEConfig.ME_KEYS.NFE_VERSAO_PREFERIDA,
				MEConfig.ME_KEYS.NFE_VERSAO_PREFERIDA.getValorDefault());
		JpaDaoImplJse.closeCurrentEntityManager();
	}

	/** O arquivo de painel-fiscal/ com o emitente trocado por um CNPJ so deste teste. */
	private static EMensagemCrua arquivo(String nome, String cnpj) throws Exception {
		EMensagemCrua msg = new EMensagemCrua();
		EMetaMensagem meta = new EMetaMensagem();
		meta.setNome("entrada/" + nome);
		meta.setUnidade(new UCpfCnpj(cnpj));
		msg.setMetaMensagem(meta);
		try (InputStream in = ConversoresPainelFiscalTest.class.getResourceAsStream("/painel-fiscal/" + nome)) {
			// The resource files carry emitter 11222333000181. Replacing it keeps each run's rows
			// apart in the shared database.
			msg.setConteudo(IOUtils.toString(in, StandardCharsets.UTF_8).replace("11222333000181", cnpj));
		}
		return msg;
	}

	private static Conversor conversorQueReconhece(EMensagemCrua msg) throws Exception {
		for (String nome : LAYOUT_INTEGRACAO.LAYOUT_NFE_TXT_PAINEL_FISCAL.getListConversores()) {
			// Each converter is built through its static getInstance(Element) with a null element.
			// The first one that recognizes the message wins, so list order matters.
			Conversor conv = (Conversor) Class.forName(nome).getDeclaredMethod("getInstance", Element.class)
					.invoke(null, new Object[] { null });
			if (conv.reconhece(msg)) {
				// The recognized model is copied onto the meta before converter() is called.
				msg.getMetaMensagem().setModelo(conv.getModelo());
				return conv;
			}
		}
		// Returns null when nothing recognizes the name; the instanceof asserts then fail with
		// "null" as the message.
		return null;
	}

	/**
	 * Lote TXT -> XML proprio -> XML SEFAZ 2.00 validado -> envelope de lote; a NF-e dele gravada no PostgreSQL, e o
	 * cancelamento TXT (CNPJ, numero e serie) chega ao envelope com a chave dela; a inutilizacao, com a UF da filial.
	 */
	@Test
	public void loteCancelamentoEInutilizacaoChegamAosEnvelopes() throws Exception {
		// Builds an 8-digit base from nanoTime with the fixed tail 000199. For example, a
		// remainder of 12345 gives 10012345000199.
		String cnpj = String.valueOf(10000000L + System.nanoTime() % 90000000L) + "000199";
		EMensagemCrua lote = arquivo("nfe_envi_SP_001_000000123.txt", cnpj);
		Conversor conv = conversorQueReconhece(lote);
		assertTrue(String.valueOf(conv), conv instanceof ConversorEnvioNFeTXTPainelFiscal);
		ELotePojo elote = (ELotePojo) ((EEnvelopeLote) conv.converter(lote)).getProcessavel();
		assertEquals(Long.valueOf(77), elote.getIdLoteERP());
		EMensagemEletronicaPojo nfe = elote.getListLoteMensagemEletronica().get(0).getMensagemEletronica();
		assertEquals("2.00", nfe.getVersao());
		assertEquals(TIPO_AMBIENTE.HOMOLOGACAO, nfe.getAmbiente());
		assertEquals(Integer.valueOf(123), nfe.getNumrDocumentoFiscal());
		String xml = nfe.getXmlVigente();
		assertTrue(xml, xml.contains("<infNFe versao=\"2.00\" Id=\"NFe" + nfe.getChaveAcessoString() + "\""));
		assertTrue(xml, xml.contains("<vNF>10.00</vNF>"));
		assertTrue(xml, xml.contains("<compra><xPed>PED-9</xPed></compra>"));

		// The NF-e is stored and the entity manager closed, so the cancellation lookup by CNPJ,
		// number and series runs on a fresh one.
		NLoteME.getInstance().getDaoService().incluir(nfe);
		JpaDaoImplJse.closeCurrentEntityManager();

		EMensagemCrua canc = arquivo("nfe_cani_SP_001_000000123.txt", cnpj);
		conv = conversorQueReconhece(canc);
		assertTrue(String.valueOf(conv), conv instanceof ConversorCancelamentoNFeTXTPainelFiscal);
		ECancelamento ecanc = ((EEnvelopeCancelamento) conv.converter(canc)).getECanc();
		assertEquals(nfe.getChaveAcessoString(), ecanc.getChaveAcesso().getNoMask());
		assertEquals("2.00", ecanc.getVersao());
		assertEquals("CANCELAMENTO POR ERRO NO PEDIDO", ecanc.getJustificativa());

		// The inutilizacao takes its UF from the branch registered for the CNPJ (RJ), even though
		// the file name says SP.
		CadastroFilialTeste.cadastrar(cnpj, "EMITENTE TESTE", "Rio de Janeiro", "RJ");
		JpaDaoImplJse.closeCurrentEntityManager();

		EMensagemCrua inut = arquivo("nfe_inti_SP_001_000000124.txt", cnpj);
		conv = conversorQueReconhece(inut);
		assertTrue(String.valueOf(conv), conv instanceof ConversorInutilizacaoNFeTXTPainelFiscal);
		EInutilizacao einut = ((EEnvelopeInutilizacao) conv.converter(inut)).getEInut();
		assertEquals(UF.fromSigla("RJ"), einut.getUf());
		assertEquals(cnpj, einut.getCnpjEmitString());
		assertEquals(Integer.valueOf(124), einut.getNIni());
		assertEquals(Integer.valueOf(130), einut.getNFim());
	}

	/** Lote com uma duplicata (004): o valor, como os demais valores do arquivo, com duas casas, chega ao XML validado. */
	@Test
	public void duplicataChegaAoXml() throws Exception {
		String cnpj = String.valueOf(10000000L + System.nanoTime() % 90000000L) + "000199";
		EMensagemCrua lote = arquivo("nfe_envi_SP_001_000000123.txt", cnpj);
		// Inserts a 004 duplicata line before every 006| record. The 1000 in it carries two
		// implied decimals and comes out as 10.00.
		lote.setConteudo(lote.getConteudo().replace("006|", "004|001||1000|\n006|"));
		Conversor conv = conversorQueReconhece(lote);
		ELotePojo elote = (ELotePojo) ((EEnvelopeLote) conv.converter(lote)).getProcessavel();
		String xml = elote.getListLoteMensagemEletronica().get(0).getMensagemEletronica().getXmlVigente();
		assertTrue(xml, xml.contains("<nDup>001</nDup><vDup>10.00</vDup>"));
	}
}
