package br.com.zenmeren.me.recepcao.nd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import br.com.zenmeren.afp.FactoryUtil;
import br.com.zenmeren.dfeholder.enums.LAYOUT_INTEGRACAO;
import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.TIPO_EVENTO_DFE;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.me.entidade.ECancelamento;
import br.com.zenmeren.me.entidade.EConteudoCustomizado;
import br.com.zenmeren.me.entidade.ELotePojo;
import br.com.zenmeren.me.entidade.EMensagemEletronicaPojo;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeCancelamento;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeEventoDFe;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeLote;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.entidade.envelope.EMetaMensagem;
import br.com.zenmeren.me.entidade.evento.EEventoDFe;
import br.com.zenmeren.me.recepcao.Conversor;
import br.com.zenmeren.me.recepcao.PreConversor;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.me.util.PerifericoConfigFactory;
import br.com.zenmeren.nfe.ConfigFactoryDelegate;
import br.com.zenmeren.nfe.EnviNFeDocument;
import br.com.zenmeren.nfe.MEConfig;
import br.com.zenmeren.nfe.TNFe;
import br.com.zenmeren.nfe.entidade.EFilial;
import br.com.zenmeren.nfe.negocio.NEmpresa;
import br.com.zenmeren.util.UCpfCnpj;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.dom4j.Element;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Arquivos ND (feitos para o teste, em leiaute-nd/) deixados na pasta de entrada do Motor Periferico: os conversores do leiaute
 * LAYOUT_NFE_TXT_ND carregados como o MotorPerifericoMain os carrega, e o primeiro que reconhece o nome converte, como no
 * ControleMotorPeriferico (que tambem grava o modelo do conversor na mensagem).
 */
public class LeiauteNDMotorPerifericoTest {

	private static final String CHAVE = ConversorEnvioNDTest.CHAVE;

	/**
	 * A configuracao do periferico (pasta raiz temporaria), como no MotorPerifericoMain.
	 */
	@BeforeClass
	public static void configurar() throws Exception {
		// MTPConfig needs a root folder before any configuration is read. A new temporary folder
		// per run keeps files from other runs out.
		MTPConfig.setPastaRaiz(Files.createTempDirectory("leiaute-nd").toFile());
		// This must be set before any conversor is loaded, so that configuration lookups go to the
		// peripheral factory.
		ConfigFactoryDelegate.setDelegate(new PerifericoConfigFactory());
	}

	/**
	 * Conversores are built anew on every call, in the order of the leiaute list. The order
	 * matters, because the first one that recognizes a message wins.
	 */
	private static List<Conversor> conversoresDoLeiaute() throws Exception {
		List<Conversor> conversores = new ArrayList<Conversor>();
		for (String nome : LAYOUT_INTEGRACAO.LAYOUT_NFE_TXT_ND.getListConversores()) {
			Class<?> classe = Class.forName(nome);
			try {
				// getDeclaredMethod finds only methods declared in the class itself. A class that
				// merely inherits getInstance therefore falls through to its no-arg constructor.
				conversores.add((Conversor) classe.getDeclaredMethod("getInstance", Element.class).invoke(null, new Object[] { null }));
			} catch (NoSuchMethodException e) {
				conversores.add((Conversor) classe.getDeclaredConstructor().newInstance());
			}
		}
		return conversores;
	}

	private static EMensagemCrua arquivo(String nome, String recurso) throws Exception {
		EMensagemCrua msg = new EMensagemCrua();
		EMetaMensagem meta = new EMetaMensagem();
		meta.setNome(nome);
		msg.setMetaMensagem(meta);
		try (InputStream in = LeiauteNDMotorPerifericoTest.class.getResourceAsStream("/leiaute-nd/" + recurso)) {
			msg.setConteudo(IOUtils.toString(in, StandardCharsets.UTF_8));
		}
		return msg;
	}

	private static Conversor conversorQueReconhece(EMensagemCrua msg) throws Exception {
		for (Conversor conv : conversoresDoLeiaute()) {
			if (conv.reconhece(msg)) {
				// The modelo is recorded before conversion, as ControleMotorPeriferico does.
				msg.getMetaMensagem().setModelo(conv.getModelo());
				return conv;
			}
		}
		// Returns null when no conversor recognizes the message. instanceof on null yields false,
		// so the asserts below fail instead of throwing.
		return null;
	}

	/**
	 * Envio ND 2.00, 3.00 e 3.10: o conversor de envio le a versao da primeira linha e a cadeia da versao comeca pelo
	 * pre-conversor ND dela (2.00 e 3.00 com o ConversorNDV2_00, 3.10 com o ConversorNDV3_10), que gera o XML proprio.
	 */
	@Test
	public void envioNasVersoes200a310ViraXmlProprioDaVersao() throws Exception {
		// Each case holds the file name, the resource, the expected version and the expected first
		// pre-converter. The names differ to cover each name form the envio conversor accepts.
		String[][] casos = { { CHAVE + "_20261212_101500_env.txt", "nfe-2.00.txt", "2.00", "PreConversorEnvioNfeTxtNdToXmlOobjV2_00" },
				{ "lotend-7.txt", "nfe-3.00.txt", "3.00", "PreConversorEnvioNfeTxtNdToXmlOobjV3_00" },
				{ "loja1/123456789_" + CHAVE + "_20261212_101500_envi.txt", "nfe-3.10.txt", "3.10", "PreConversorEnvioNfeTxtNdToXmlOobjV3_10" } };
		for (String[] caso : casos) {
			EMensagemCrua msg = arquivo(caso[0], caso[1]);
			Conversor conv = conversorQueReconhece(msg);
			assertTrue(caso[0], conv instanceof ConversorEnvioNFeNdd);
			VERSAO_ME versao = VERSAO_ME.from(((ConversorEnvioNFeNdd) conv).getVersaoInformadaErp(msg), MODELO_ME.NFE);
			assertEquals(caso[2], versao.getVersao());

			PreConversor nd = ((ConversorEnvioNFeNdd) conv).getPreConversores(versao).get(0);
			assertEquals(caso[3], nd.getClass().getSimpleName());
			String xml = nd.preConverter(msg.clone(), new EConteudoCustomizado()).getConteudo();
			EnviNFeDocument doc = EnviNFeDocument.Factory.parse(xml);
			assertEquals(caso[2], doc.getEnviNFe().getVersao().toString());
			TNFe.InfNFe inf = doc.getEnviNFe().getNFe().getInfNFe();
			assertEquals("123", inf.getIde().getNNF());
			assertEquals("0", inf.getIde().getIndPag().toString());
			assertEquals("11222333000181", inf.getEmit().getCNPJ());
			assertEquals("55666777000199", inf.getDest().getCNPJ());
			assertEquals("1.80", inf.getDetArray(0).getImposto().getICMS().getICMS00().getVICMS());
			assertEquals("10.00", inf.getTotal().getICMSTot().getVNF());
			// so o leiaute 3.10 traz data e hora de emissao, destino da operacao e indicador de IE do destinatario
			boolean v310 = "3.10".equals(caso[2]);
			// dhEmi holds the emission date and time in 3.10 and is null in the older versions.
			assertEquals(caso[2], v310 ? "2026-12-12T10:00:00-03:00" : null, inf.getIde().getDhEmi());
			assertEquals(caso[2], v310, inf.getIde().getIdDest() != null);
			assertEquals(caso[2], v310, inf.getDest().getIndIEDest() != null);
		}
	}

	/**
	 * Envio ND 2.00 e 3.10 ate o envelope de lote: o XML proprio validado contra nfe/schemas/oobj/{versao}, o da SEFAZ
	 * contra nfe/schemas/sefaz/motor/{versao} (ainda sem assinatura). A unidade e a do processador da pasta de entrada
	 * (arg unidade); sem indSinc no lote 2.00, o conversor le dela o modo sincrono. O envio 3.00 nao chega: o leiaute ND
	 * 2.00 que ele usa nao traz idDest, indFinal e indPres, que o leiaute 3.00 exige.
	 */
	@Test
	public void envio200e310ViramEnvelopeDeLote() throws Exception {
		// Homologation emission is turned on in the shared default instance. The finally block
		// puts the default value back so other tests are unaffected.
		MTPConfig.getInstancePadrao().setProperty(MEConfig.ME_KEYS.EMITIR_NFE_HOMOLOGACAO, "true");
		try {
			String[][] casos = { { CHAVE + "_20261212_101500_env.txt", "nfe-2.00.txt", "2.00" },
					{ "loja1/123456789_" + CHAVE + "_20261212_101500_envi.txt", "nfe-3.10.txt", "3.10" } };
			for (String[] caso : casos) {
				EMensagemCrua msg = arquivo(caso[0], caso[1]);
				// Stands in for the folder processor's unidade. The 2.00 lote has no indSinc, so
				// the conversor reads the synchronous mode from it.
				msg.getMetaMensagem().setUnidade(new UCpfCnpj("11222333000181"));
				Conversor conv = conversorQueReconhece(msg);
				EEnvelopeLote env = (EEnvelopeLote) conv.converter(msg);
				EMensagemEletronicaPojo nfe = ((ELotePojo) env.getProcessavel()).getListLoteMensagemEletronica().get(0)
						.getMensagemEletronica();
				assertEquals(caso[2], nfe.getVersao());
				assertEquals(caso[2], CHAVE, nfe.getChaveAcessoString());
				assertEquals(caso[2], TIPO_AMBIENTE.HOMOLOGACAO, nfe.getAmbiente());
				// The final XML must carry infNFe with the case version and Id "NFe" plus the key.
				assertTrue(caso[2], nfe.getXmlVigente().contains("<infNFe versao=\"" + caso[2] + "\" Id=\"NFe" + CHAVE + "\""));
			}
		} finally {
			MTPConfig.getInstancePadrao().setProperty(MEConfig.ME_KEYS.EMITIR_NFE_HOMOLOGACAO,
					MEConfig.ME_KEYS.EMITIR_NFE_HOMOLOGACAO.getValorDefault());
		}
	}

	/**
	 * Envio ND 3.10 com dois itens de exportacao indireta (3005 e 3007 em cada item, o primeiro sem nDraw), ICMSSN900
	 * sem pRedBC e 10100 sem lista de e-mails: chega ao envelope de lote, validado pelos schemas.
	 */
	@Test
	public void envio310ComExportacaoIndiretaViraEnvelopeDeLote() throws Exception {
		MTPConfig.getInstancePadrao().setProperty(MEConfig.ME_KEYS.EMITIR_NFE_HOMOLOGACAO, "true");
		try {
			EMensagemCrua msg = arquivo(CHAVE + "_20261212_101500_env.txt", "nfe-3.10-exportacao.txt");
			msg.getMetaMensagem().setUnidade(new UCpfCnpj("11222333000181"));
			EEnvelopeLote env = (EEnvelopeLote) conversorQueReconhece(msg).converter(msg);
			String xml = ((ELotePojo) env.getProcessavel()).getListLoteMensagemEletronica().get(0).getMensagemEletronica()
					.getXmlVigente();
			assertTrue(xml, xml.contains("<detExport><exportInd><nRE>123456789012</nRE>"));
			// The second item keeps nDraw ahead of exportInd, while the first has no nDraw.
			assertTrue(xml, xml.contains("<detExport><nDraw>20269999999</nDraw><exportInd><nRE>123456789013</nRE>"));
			// ICMSSN900 without pRedBC must not produce a pRedBC element.
			assertFalse(xml, xml.contains("pRedBC"));
		} finally {
			MTPConfig.getInstancePadrao().setProperty(MEConfig.ME_KEYS.EMITIR_NFE_HOMOLOGACAO,
					MEConfig.ME_KEYS.EMITIR_NFE_HOMOLOGACAO.getValorDefault());
		}
	}

	/**
	 * Cancelamento ND 2.00 com a versao preferida padrao (4.00): o conversor le a versao do arquivo e o pre-conversor
	 * gera o cancNFe 2.00 proprio, que chega ao envelope de cancelamento.
	 */
	@Test
	public void cancelamento200ViraEnvelopeComAPreferidaPadrao() throws Exception {
		// Version 2.00 comes from the file content, even though the preferred default is 4.00.
		EMensagemCrua msg = arquivo(CHAVE + "_20261212_101500-ped-canc.txt", "canc.txt");
		Conversor conv = conversorQueReconhece(msg);
		assertTrue(String.valueOf(conv), conv instanceof ConversorCancNfeTxtNdd);
		ECancelamento canc = ((EEnvelopeCancelamento) conv.converter(msg)).getECanc();
		assertEquals("2.00", canc.getVersao());
		assertEquals(CHAVE, canc.getChaveAcesso().getNoMask());
		assertEquals("CANCELAMENTO POR ERRO NA DIGITACAO DO PEDIDO", canc.getJustificativa());
	}

	/**
	 * Carta de correcao ND ate o envelope de evento: TXT -> XML proprio -> XML SEFAZ do evento. O emitente tem de ser
	 * filial cadastrada (NEmpresa), aqui a do CNPJ do evento.
	 */
	@Test
	public void cartaDeCorrecaoViraEnvelopeDeEvento() throws Exception {
		// Only CNPJ 11222333000181 is a registered filial. Any other CNPJ gets null, so an event
		// from another emitter has no filial.
		FactoryUtil.getFactory().set(NEmpresa.class, new NEmpresa() {
			private static final long serialVersionUID = 1L;

			@Override
			public EFilial consultarFilial(UCpfCnpj cnpj) {
				EFilial filial = new EFilial();
				filial.setCnpj(cnpj);
				return "11222333000181".equals(cnpj.getNoMask()) ? filial : null;
			}
		});
		try {
			EMensagemCrua msg = arquivo("lojas/5-ped-evt.txt", "evento-cce.txt");
			Conversor conv = conversorQueReconhece(msg);
			assertTrue(String.valueOf(conv), conv instanceof ConversorEventoNfeNdd);
			EEventoDFe evento = ((EEnvelopeEventoDFe) conv.converter(msg)).getEvento();
			assertEquals(TIPO_EVENTO_DFE.CARTA_CORRECAO, evento.getTipoEvento());
			assertEquals(CHAVE, evento.getChaveAcessoString());
			assertEquals("11222333000181", evento.getCnpjAutorString());
			assertEquals(Integer.valueOf(1), evento.getNumSeqEvento());
			assertEquals("TRANSPORTADORA CORRETA E OUTRA EMPRESA", evento.getJustificativa());
			assertNotNull(evento.getCondicaoUso());
		} finally {
			// Set back to null so later tests do not see this stub.
			FactoryUtil.getFactory().set(NEmpresa.class, null);
		}
	}
}
