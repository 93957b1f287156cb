/*
 * Starts a local central processor over in-memory queues and builds a response service holding the
 * three Painel Fiscal TXT generators and no deliverers. Both tests then send a message named with
 * ARQUIVO through gerar. The homologated case first makes a real round trip: the inutilizacao
 * envelope is bound to XML, put on the central's reception queue, and the reply is taken from the
 * responses queue and unbound. The rejected case skips the central and hands over a raw message
 * that already carries a ValidacaoException. filas, central and servico are static and shared by
 * both tests, so they exist only between iniciar and parar.
 */
package br.com.zenmeren.nfe.retorno.painelfiscal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.zenmeren.central.EstadoCentral;
import br.com.zenmeren.central.FilasCentral;
import br.com.zenmeren.central.ProcessadorRecepcao;
import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.me.entidade.EInutilizacao;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeInutilizacao;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.entidade.envelope.EMetaMensagem;
import br.com.zenmeren.me.entidade.envelope.xmlbind.EnvelopeInutilizacaoXmlBind;
import br.com.zenmeren.me.entidade.envelope.xmlbind.EnvelopeXmlBindDelegate;
import br.com.zenmeren.me.recepcao.exception.ValidacaoException;
import br.com.zenmeren.me.retorno.EntregadorResposta;
import br.com.zenmeren.me.retorno.GeradorRespostas;
import br.com.zenmeren.me.retorno.RespostaService;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.me.util.PerifericoConfigFactory;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.nfe.ConfigFactoryDelegate;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;
import br.com.zenmeren.util.fila.http.ConstantesFilaHttp;

import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Respostas TXT do Painel Fiscal: o servico de respostas escolhe o gerador pelo nome do arquivo do
 * Painel Fiscal (NFE_INTI_…) e o arquivo de resposta (NFE_ONTO_…) traz o status do Painel Fiscal,
 * tanto da inutilizacao homologada pelo servico central local quanto do arquivo rejeitado na recepcao.
 */
public class RespostaPainelFiscalTest {

	private static final String CNPJ = "11222333000181";

	private static final String ARQUIVO = "NFE_INTI_SP_001_000000130.TXT";

	private static FilasCentral filas;

	private static ProcessadorRecepcao central;

	private static RespostaService servico;

	@BeforeClass
	public static void iniciar() throws Exception {
		// Points the configuration root at a new temporary folder, so each run starts from an
		// empty one.
		MTPConfig.setPastaRaiz(Files.createTempDirectory("painelfiscal").toFile());
		ConfigFactoryDelegate.setDelegate(new PerifericoConfigFactory());
		filas = new FilasCentral();
		central = new ProcessadorRecepcao(filas, new EstadoCentral());
		// responder waits for this processor to answer, so it must be running before any test
		// enqueues a message.
		central.iniciar();
		List<GeradorRespostas> geradores = Arrays.<GeradorRespostas>asList(new GeradorRespostaLoteNFeTXTPainelFiscal(),
				new GeradorRespostaCancelamentoNFeTXTPainelFiscal(), new GeradorRespostaInutilizacaoNFeTXTPainelFiscal());
		// The deliverer list can be empty because the tests only ask the service for a generator
		// and never deliver anything.
		servico = new RespostaService(geradores, Collections.<EntregadorResposta>emptyList());
	}

	@AfterClass
	public static void parar() {
		central.parar();
	}

	/**
	 * Checks three things: the service picks the generator from the file name, there is exactly
	 * one response, and its name swaps INTI for ONTO while keeping the UF, series and number of
	 * ARQUIVO.
	 */
	private static EMensagemCrua gerar(EMensagemCrua entrada) throws Exception {
		GeradorRespostas gerador = servico.getGerador(entrada);
		assertEquals(GeradorRespostaInutilizacaoNFeTXTPainelFiscal.class, gerador.getClass());
		List<EMensagemCrua> respostas = gerador.gerarResposta(entrada);
		assertEquals(1, respostas.size());
		assertEquals("NFE_ONTO_SP_001_000000130.TXT", respostas.get(0).getMetaMensagem().getNome());
		return respostas.get(0);
	}

	@Test
	public void inutilizacaoHomologadaTrazStatusEProtocolo() throws Exception {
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
		meta.setNome(ARQUIVO);
		meta.setUnidade(new UCpfCnpj(CNPJ));
		EEnvelopeInutilizacao env = new EEnvelopeInutilizacao();
		env.setMetaMensagem(meta);
		env.setEInut(inut);

		String txt = gerar(responder(EnvelopeInutilizacaoXmlBind.bind(env))).getConteudo();

		String[] linhas = txt.split("\n");
		// The homologated answer has exactly two lines, the 001 status line and the 002 protocol
		// line.
		assertEquals(txt, 2, linhas.length);
		// The 001 line echoes the request unpadded (year 26, series 1, numbers 130 to 131),
		// followed by status 1.
		assertTrue(txt, linhas[0].startsWith("001|" + CNPJ + "|26|1|130|131|1|"));
		// The 002 line carries 1, then a 15-digit field and then a 14-digit field.
		assertTrue(txt, linhas[1].matches("002\\|1\\|\\d{15}\\|\\d{14}"));
	}

	@Test
	public void arquivoRejeitadoNaRecepcaoTrazStatusDeRejeicao() throws Exception {
		EMetaMensagem meta = new EMetaMensagem();
		meta.setNome(ARQUIVO);
		EMensagemCrua crua = new EMensagemCrua();
		crua.setMetaMensagem(meta);
		// The justification field is empty, which is what the attached ValidacaoException reports.
		crua.setConteudo("001|" + CNPJ + "|26|1|130|131||");
		crua.setException(new ValidacaoException(MensagemBuilder.mensagemRejeicaoFalhaConversaoTXTOobj(), "JUSTIFICATIVA obrigatoria"));

		String txt = gerar(crua).getConteudo();

		String ano = new SimpleDateFormat("yy").format(new Date());
		// For a rejected file, the year comes from today's date and not from the content. Series
		// and numbers are zero-padded to 3 and 9 digits and are taken from the file name: both are
		// 000000130 even though the content ends at 131.
		assertTrue(txt, txt.startsWith("001|" + CNPJ + "|" + ano + "|001|000000130|000000130|3|"));
		// A rejection has no 002 protocol line.
		assertTrue(txt, !txt.contains("\n002|"));
	}

	/**
	 * O envelope que o central devolve para o envelope enviado, desfeito como o ConsumidorRespostasLote o desfaz.
	 */
	private static EMensagemCrua responder(String envelope) throws Exception {
		Map<String, Object> propriedades = new HashMap<String, Object>();
		// The unidade property carries the CNPJ that the envelope's meta also names.
		propriedades.put("unidade", CNPJ);
		Map<String, Object> mensagem = new HashMap<String, Object>();
		mensagem.put("tipo", ConstantesFilaHttp.TIPO_TEXTO);
		mensagem.put("conteudo", envelope);
		mensagem.put("propriedades", propriedades);
		filas.enfileirar("oobj_nfe_recepcao", mensagem);
		// Waits up to 20000 ms for at most one message; if the central does not answer in time,
		// the size assertion below fails.
		List<Map<String, Object>> respostas = filas.consumir("oobj_nfe_respostas", null, 1, 20000L);
		assertEquals("o central responde", 1, respostas.size());
		return EnvelopeXmlBindDelegate.unbind((String) respostas.get(0).get("conteudo"));
	}
}
