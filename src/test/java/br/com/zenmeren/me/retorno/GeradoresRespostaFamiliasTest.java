/*
 * Starts an in-memory `FilasCentral` with a local `ProcessadorRecepcao` once for the whole class,
 * so every test shares one running central and its state. Each test builds an envelope, binds it
 * to XML and enqueues it on the reception queue. It then waits for exactly one answer on the
 * responses queue, unbinds that answer and hands it to a response generator, checking the
 * generated file name and content. The consultation and event tests skip the central and unbind or
 * build the message directly. Configuration points at a fresh temp folder and turns off proc
 * recording before the central starts.
 */
package br.com.zenmeren.me.retorno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import br.com.zenmeren.central.EstadoCentral;
import br.com.zenmeren.central.FilasCentral;
import br.com.zenmeren.central.ProcessadorRecepcao;
import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.entidade.ECancelamento;
import br.com.zenmeren.me.entidade.EInutilizacao;
import br.com.zenmeren.me.entidade.ELoteNFe;
import br.com.zenmeren.me.entidade.ENFe;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeCancelamento;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeConsCad;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeInutilizacao;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeLote;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.entidade.envelope.EMetaMensagem;
import br.com.zenmeren.me.entidade.envelope.xmlbind.EnvelopeCancelamentoXmlBind;
import br.com.zenmeren.me.entidade.envelope.xmlbind.EnvelopeInutilizacaoXmlBind;
import br.com.zenmeren.me.entidade.envelope.xmlbind.EnvelopeLoteXmlBind;
import br.com.zenmeren.me.entidade.envelope.xmlbind.EnvelopeXmlBindDelegate;
import br.com.zenmeren.me.recepcao.exception.ValidacaoException;
import br.com.zenmeren.me.util.MOTOR_KEYS;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.me.util.PerifericoConfigFactory;
import br.com.zenmeren.nfe.ConfigFactoryDelegate;
import br.com.zenmeren.nfe.MEConfig;
import br.com.zenmeren.me.retorno.ini.GeradorRespostaInutNfeIni;
import br.com.zenmeren.me.retorno.conscad.GeradorRepostaConsCad;
import br.com.zenmeren.me.retorno.ds.GeradorRespostaLoteDs;
import br.com.zenmeren.me.retorno.oobj.GeradorRespostaLoteOobj;
import br.com.zenmeren.me.retorno.senior.GeradorRespostaCancNfeTxtSenior;
import br.com.zenmeren.me.retorno.sefaz.anbfarma.GeradorRespostaLoteNfeSefazANBFarma;
import br.com.zenmeren.me.retorno.sefaz.danone.GeradorRespostasLoteNfeSefazDanone;
import br.com.zenmeren.me.retorno.sefaz.openname.GeradorRespostasLoteNFeSefazOpenName;
import br.com.zenmeren.me.retorno.sovos.json.GeradorRespostaEventoNfceJsonSovos;
import br.com.zenmeren.me.retorno.txt.GeradorRespostaLoteTxt;
import br.com.zenmeren.me.retorno.uol.GeradorRespostaLoteNFeUOLDiveo;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.nfe.retorno.painelfiscal.GeradorRespostaLoteNFeTXTPainelFiscal;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;
import br.com.zenmeren.util.fila.http.ConstantesFilaHttp;

import br.inf.portalfiscal.nfe2_00.RetConsCadDocument;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Cada familia de GeradorRespostas sobre a resposta que o servico central local devolve: o envelope
 * respondido pelo ProcessadorRecepcao, desfeito como o ConsumidorRespostasLote o desfaz, vira o arquivo
 * de resposta da familia.
 */
public class GeradoresRespostaFamiliasTest
{
	/**
	 * The unit property of every queued message and the emitter of every note; the generators echo
	 * it in several of the expected contents.
	 */
	private static final String CNPJ = "11222333000181";

	/**
	 * The default key for the batch tests and the cancellation; the expected file names and
	 * contents below embed it.
	 */
	private static final String CHAVE = "35261211222333000181550010000001241100000133";

	/**
	 * Shared by all tests, created in `iniciar` and stopped in `parar`, so anything one test sends
	 * the central also affects the tests that follow.
	 */
	private static FilasCentral filas;

	private static ProcessadorRecepcao central;

	@BeforeClass
	public static void iniciar() throws Exception
	{
		// A new temp root each run; the test never deletes it.
		File raiz = Files.createTempDirectory("respostas").toFile();
		MTPConfig.setPastaRaiz(raiz);
		// como no MotorPerifericoMain; o proc salvo tem seu proprio teste
		ConfigFactoryDelegate.setDelegate(new PerifericoConfigFactory());
		// Proc recording is turned off, yet its folder is still pointed inside the temp root so no
		// path outside it is used.
		MTPConfig.getInstancePadrao().setProperty(MEConfig.ME_KEYS.HABILITAR_GRAVAR_PROC, "false");
		MTPConfig.getInstancePadrao().setProperty(MOTOR_KEYS.PASTA_GRAVACAO_PROC_AUTORIZADAS, new File(raiz, "proc").getAbsolutePath());
		filas = new FilasCentral();
		central = new ProcessadorRecepcao(filas, new EstadoCentral());
		// The central must be started before `responder` enqueues anything, otherwise `consumir`
		// just times out.
		central.iniciar();
	}

	@AfterClass
	public static void parar()
	{
		central.parar();
	}

	/**
	 * O envelope que o central devolve para o envelope enviado, desfeito.
	 */
	private static EMensagemCrua responder(String envelope) throws Exception
	{
		// The queue message is a plain map with the keys `tipo`, `conteudo` and `propriedades`,
		// and the properties carry the unit CNPJ.
		Map<String, Object> propriedades = new HashMap<String, Object>();
		propriedades.put("unidade", CNPJ);
		Map<String, Object> mensagem = new HashMap<String, Object>();
		mensagem.put("tipo", ConstantesFilaHttp.TIPO_TEXTO);
		mensagem.put("conteudo", envelope);
		mensagem.put("propriedades", propriedades);
		filas.enfileirar("oobj_nfe_recepcao", mensagem);
		// This waits for at most one message for up to 20000 ms; if nothing arrives, the size
		// assertion fails instead of the test hanging.
		List<Map<String, Object>> respostas = filas.consumir("oobj_nfe_respostas", null, 1, 20000L);
		assertEquals("o central responde", 1, respostas.size());
		// `unbind` returns the concrete envelope subtype for the XML it reads, which is why
		// callers cast the result, for example to `EEnvelopeLote`.
		return EnvelopeXmlBindDelegate.unbind((String) respostas.get(0).get("conteudo"));
	}

	private static EEnvelopeLote lote(String nomeArquivo) throws Exception
	{
		return lote(nomeArquivo, null);
	}

	private static EEnvelopeLote lote(String nomeArquivo, String conteudoCustomizado) throws Exception
	{
		return lote(nomeArquivo, conteudoCustomizado, MODELO_ME.NFE, CHAVE);
	}

	private static EEnvelopeLote lote(String nomeArquivo, String conteudoCustomizado, MODELO_ME modelo, String chave) throws Exception
	{
		// `montar` must run before `getPrimeiraME`, since the first note it returns is cast to
		// `ENFe` and then filled with the key and emitter.
		ELoteNFe lote = new ELoteNFe(modelo);
		lote.setAmbiente(TIPO_AMBIENTE.HOMOLOGACAO);
		lote.setUfReceptora(UF.SAO_PAULO);
		lote.setIdLoteERP(124L);
		lote.montar();
		ENFe nfe = (ENFe) lote.getPrimeiraME();
		nfe.setChaveAcesso(new ChaveAcesso(chave));
		nfe.setAmbiente(TIPO_AMBIENTE.HOMOLOGACAO);
		nfe.setUfReceptora(UF.SAO_PAULO);
		nfe.setCnpjEmit(new UCpfCnpj(CNPJ));
		nfe.setNumrDocumentoFiscal(124);
		nfe.setSerie(1);
		nfe.setVersao("4.00");
		// Null in most calls; only the tests that need custom content pass a string.
		nfe.setXmlConteudoCustomizado(conteudoCustomizado);

		EMetaMensagem meta = new EMetaMensagem();
		meta.setNome(nomeArquivo);
		meta.setDataCriacao(new Date());
		meta.setUnidade(new UCpfCnpj(CNPJ));
		EEnvelopeLote env = new EEnvelopeLote();
		env.setMetaMensagem(meta);
		env.setLote(lote);
		// A minimal batch body with just the version and `idLote` 124, matching
		// `setIdLoteERP(124L)`.
		env.setConteudo("<enviNFe versao=\"4.00\"><idLote>124</idLote></enviNFe>");
		return (EEnvelopeLote) responder(EnvelopeLoteXmlBind.bind(env, true));
	}

	/**
	 * Gerador de cada familia, nome do arquivo enviado, nome do arquivo de resposta e o que o conteudo traz da nota autorizada.
	 */
	@Test
	public void respostaDoLoteAutorizadoEmCadaFamilia() throws Exception
	{
		// Each row holds the generator, the sent file name, a regex for the response name and a
		// substring the content must contain. Every name is used as a regex, so the `\d` groups
		// match a timestamp, and a literal `.` in the other names matches any character.
		Object[][] familias = {
				{ new GeradorRespostaLoteTxt(), "lotenfe-124.txt", "respLotenfe-124.txt", "B|" + CHAVE + "|1|124|" },
				{ new GeradorRespostaLoteOobj(), "lotenfe-124.xml", "respLotenfe-124.xml", "<chNFe>" + CHAVE + "</chNFe><serie>1</serie><nNF>124</nNF>" },
				{ new GeradorRespostasLoteNFeSefazOpenName(), "lotenfe-124.xml", "respLotenfe-124.xml", "<chNFe>" + CHAVE + "</chNFe>" },
				{ new GeradorRespostaLoteNfeSefazANBFarma(), "lotenfe-124.xml", CHAVE + "_Proc.SMSG", "<cStat>100</cStat>" },
				{ new GeradorRespostasLoteNfeSefazDanone(), "lotenfe-124.xml", "retEnvio_" + CHAVE + "_\\d{2}_\\d{2}_\\d{4}-\\d{6}_100000133.xml", "<cStat>100</cStat>" },
				{ new GeradorRespostaLoteNFeUOLDiveo(), "lotenfe-124.txt", "respLotenfe-124.txt", "124;1;SP;" },
				{ new GeradorRespostaLoteNFeTXTPainelFiscal(), "lotenfe-124.txt", "lotenfe-124.txt", "001|1|" + CNPJ + "|124|1|Autorizado o uso da NF-e\r\n002|" + CHAVE + "|" } };
		// Every row does its own round trip through the central with a fresh batch; failure
		// messages start with the generator's simple class name so the failing row can be seen.
		for (Object[] familia : familias)
		{
			GeradorRespostas gerador = (GeradorRespostas) familia[0];
			List<EMensagemCrua> respostas = gerador.gerarResposta(lote((String) familia[1]));
			assertEquals(gerador.getClass().getSimpleName(), 1, respostas.size());
			String nome = respostas.get(0).getMetaMensagem().getNome();
			String conteudo = respostas.get(0).getConteudo();
			assertTrue(gerador.getClass().getSimpleName() + ": " + nome, nome.matches((String) familia[2]));
			assertTrue(gerador.getClass().getSimpleName() + ": " + conteudo, conteudo.contains((String) familia[3]));
		}
	}

	@Test
	public void respostaIniDaInutilizacaoHomologada() throws Exception
	{
		EInutilizacao inut = new EInutilizacao();
		inut.setTpAmb(TIPO_AMBIENTE.HOMOLOGACAO);
		inut.setUf(UF.SAO_PAULO);
		inut.setAno(26);
		inut.setCnpjEmit(new UCpfCnpj(CNPJ));
		inut.setModelo(MODELO_ME.NFE);
		inut.setSerie(1);
		inut.setNIni(130);
		inut.setNFim(131);
		inut.setJustificativa("NUMERACAO PULADA POR FALHA NO ERP");
		inut.setVersao("4.00");
		EMetaMensagem meta = new EMetaMensagem();
		meta.setNome("inutiliza130-131#" + CNPJ + ".txt");
		meta.setUnidade(new UCpfCnpj(CNPJ));
		EEnvelopeInutilizacao env = new EEnvelopeInutilizacao();
		env.setMetaMensagem(meta);
		env.setEInut(inut);

		// The unbound answer goes straight to the INI generator, with no cast needed.
		EMensagemCrua resposta = new GeradorRespostaInutNfeIni().gerarResposta(responder(EnvelopeInutilizacaoXmlBind.bind(env))).get(0);

		assertEquals("resp-inutiliza130-131#" + CNPJ + ".txt", resposta.getMetaMensagem().getNome());
		String ini = resposta.getConteudo();
		// The INI starts with the result status 102 and uses CRLF line breaks throughout.
		assertTrue(ini, ini.startsWith("Resultado=102\r\n"));
		assertTrue(ini, ini.contains("\r\nCNPJ=" + CNPJ + "\r\nMODELO=55\r\nSERIE=1\r\nNFEINI=130\r\nNFEFIM=131\r\n"));
	}

	@Test
	public void respostaSeniorDoCancelamentoHomologado() throws Exception
	{
		// A batch round trip runs first and its result is thrown away; only its effect on the
		// central's shared state matters for the cancellation that follows.
		lote("lotenfe-124.txt");
		ECancelamento canc = new ECancelamento();
		canc.setChaveAcesso(new ChaveAcesso(CHAVE));
		canc.setTpAmb(TIPO_AMBIENTE.HOMOLOGACAO);
		canc.setNProt(135260000000001L);
		canc.setJustificativa("PEDIDO CANCELADO PELO CLIENTE");
		EMetaMensagem meta = new EMetaMensagem();
		meta.setNome("canc-" + CHAVE + ".txt");
		meta.setUnidade(new UCpfCnpj(CNPJ));
		EEnvelopeCancelamento env = new EEnvelopeCancelamento();
		env.setMetaMensagem(meta);
		env.setECanc(canc);

		EMensagemCrua resposta = new GeradorRespostaCancNfeTxtSenior().gerarResposta(responder(EnvelopeCancelamentoXmlBind.bind(env))).get(0);

		assertEquals("respCanc-" + CHAVE + ".txt", resposta.getMetaMensagem().getNome());
		assertTrue(resposta.getConteudo(), resposta.getConteudo().startsWith("RETCANC|"));
		// The Senior text answer is pipe-separated and carries status 101 with its message,
		// followed by the key.
		assertTrue(resposta.getConteudo(), resposta.getConteudo().contains("|101|Cancelamento de NF-e homologado|35|" + CHAVE + "|"));
	}

	/**
	 * A consulta de cadastro nao passa pelo central: a resposta da SEFAZ volta no envelope serializado, desfeito
	 * como o ConsumidorRespostasLote o desfaz.
	 */
	@Test
	public void respostaDaConsultaDeCadastro() throws Exception
	{
		// A consultation answer holding nothing but the CNPJ is enough for the generator to
		// recognize it and copy the CNPJ out.
		RetConsCadDocument ret = RetConsCadDocument.Factory.newInstance();
		ret.addNewRetConsCad().addNewInfCons().setCNPJ(CNPJ);
		EEnvelopeConsCad env = new EEnvelopeConsCad();
		EMetaMensagem meta = new EMetaMensagem();
		meta.setNome("consCad-7.xml");
		env.setMetaMensagem(meta);
		env.setRetCons(ret);

		GeradorRepostaConsCad gerador = new GeradorRepostaConsCad();
		// Bound and unbound locally, with no central involved, so the generator gets the same
		// envelope type that the response consumer would produce.
		EMensagemCrua resposta = EnvelopeXmlBindDelegate.unbind(env.bind());
		assertTrue(gerador.reconhece(resposta));
		resposta = gerador.gerarResposta(resposta).get(0);

		assertEquals("respConsCad-7.xml", resposta.getMetaMensagem().getNome());
		assertTrue(resposta.getConteudo(), resposta.getConteudo().contains("CNPJ>" + CNPJ + "</"));
	}

	/**
	 * Datasul: o protocolo da nota acrescentado ao retorno vazio que a recepcao guardou no conteudo customizado.
	 */
	@Test
	public void respostaDatasulDoLoteAutorizado() throws Exception
	{
		// The custom content holds the stored empty return as escaped XML; the assertions show it
		// comes back unescaped at the start, with the note's `retConsReciNFe` appended right after
		// `<Empresa>`.
		EMensagemCrua resposta = new GeradorRespostaLoteDs()
				.gerarResposta(lote("lotenfe-124.xml", "<conteudoCustomizado><retornoVazioDatasul>&lt;Lote&gt;&lt;Empresa&gt;1&lt;/Empresa&gt;&lt;/Lote&gt;</retornoVazioDatasul></conteudoCustomizado>")).get(0);

		assertEquals("respLotenfe-124.xml", resposta.getMetaMensagem().getNome());
		String xml = resposta.getConteudo();
		assertTrue(xml, xml.startsWith("<Lote><Empresa>1</Empresa><nfe:retConsReciNFe"));
		assertTrue(xml, xml.contains("chNFe>" + CHAVE + "</") && xml.contains("cStat>100</"));
	}

	/**
	 * Datasul NFC-e: o lote autorizado tem resposta, como o da NF-e.
	 */
	@Test
	public void respostaDatasulDoLoteNFCeAutorizado() throws Exception
	{
		// A separate NFC-e key, passed in with `MODELO_ME.NFCE` so that the batch and note are
		// built with that model.
		String chave = "35261211222333000181650010000001251100000133";
		EMensagemCrua resposta = new GeradorRespostaLoteDs().gerarResposta(lote("lotenfceds-125.xml",
				"<conteudoCustomizado><retornoVazioDatasul>&lt;Lote&gt;&lt;Empresa&gt;1&lt;/Empresa&gt;&lt;/Lote&gt;</retornoVazioDatasul></conteudoCustomizado>",
				MODELO_ME.NFCE, chave)).get(0);

		String xml = resposta.getConteudo();
		assertTrue(xml, xml.contains("chNFe>" + chave + "</") && xml.contains("cStat>100</"));
	}

	/**
	 * Sovos JSON: o cancelamento de NFC-e que falhou por vir sem a chave de acesso ainda volta como a rejeicao.
	 */
	@Test
	public void respostaSovosDoCancelamentoSemChaveQueFalhou() throws Exception
	{
		EMensagemCrua msg = new EMensagemCrua();
		// The JSON carries a model and a justification but no key, so the exception set below is
		// the only failure information the generator has.
		msg.setConteudo("{\"model\":\"65\",\"justification\":\"PEDIDO CANCELADO\"}");
		EMetaMensagem meta = new EMetaMensagem();
		meta.setNome("nfce-json-sovos-canc-5.txt");
		meta.setModelo(MODELO_ME.NFCE);
		msg.setMetaMensagem(meta);
		msg.setException(new ValidacaoException(MensagemBuilder.mensagemRejeicaoFalhaSchemaOobj(), "Chave de acesso invalida: null"));

		EMensagemCrua resposta = new GeradorRespostaEventoNfceJsonSovos().gerarResposta(msg).get(0);

		assertEquals("respNfce-json-sovos-canc-5.txt", resposta.getMetaMensagem().getNome());
		// Even with no key, the generator still writes a response, marked as not revoked.
		assertTrue(resposta.getConteudo(), resposta.getConteudo().contains("\"revoked\":false"));
	}
}
