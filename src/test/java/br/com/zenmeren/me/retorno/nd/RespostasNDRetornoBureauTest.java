package br.com.zenmeren.me.retorno.nd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.zenmeren.afp.FactoryUtil;
import br.com.zenmeren.central.EstadoCentral;
import br.com.zenmeren.central.FilasCentral;
import br.com.zenmeren.central.ProcessadorRecepcao;
import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.TIPO_EMISSAO;
import br.com.zenmeren.me.entidade.EMensagemEletronicaPojo;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeEnvioImpressao;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeLote;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.entidade.envelope.EMetaMensagem;
import br.com.zenmeren.me.entidade.envelope.xmlbind.EnvelopeLoteXmlBind;
import br.com.zenmeren.me.entidade.envelope.xmlbind.EnvelopeXmlBindDelegate;
import br.com.zenmeren.me.recepcao.Conversor;
import br.com.zenmeren.me.recepcao.nd.ConversorCancNfeTxtNdd;
import br.com.zenmeren.me.recepcao.nd.ConversorEnvioNDTest;
import br.com.zenmeren.me.recepcao.nd.ConversorEnvioNFeNdd;
import br.com.zenmeren.me.recepcao.nd.ConversorEventoNfeNdd;
import br.com.zenmeren.me.retorno.GeradorRespostas;
import br.com.zenmeren.me.retorno.RespostaService;
import br.com.zenmeren.me.retorno.RetornoMainBureau;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.me.util.PerifericoConfigFactory;
import br.com.zenmeren.nfe.ConfigFactoryDelegate;
import br.com.zenmeren.nfe.MEConfig;
import br.com.zenmeren.nfe.entidade.EFilial;
import br.com.zenmeren.nfe.negocio.NEmpresa;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.fila.http.ConstantesFilaHttp;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Respostas ND do lote, do cancelamento, do evento e da impressao em contingencia: o envelope convertido do TXT ND vai ao
 * central local, a resposta desfeita como o ConsumidorRespostasLote a desfaz escolhe, na lista de geradores do
 * RetornoMainBureau (modulo NF-e ativo), o primeiro que a reconhece, como o RespostaService, e vira o arquivo de saida.
 */
public class RespostasNDRetornoBureauTest {

	private static final String CNPJ = "11222333000181";

	/** A nota 456 (so deste teste): o gerador do cancelamento procura a NF-e no banco pela chave. */
	private static final String CHAVE = "35261211222333000181550010000004561000004560";

	private static final String TXT_4_00 = ConversorEnvioNDTest.TXT_4_00.replace(ConversorEnvioNDTest.CHAVE, CHAVE)
			.replace("2100;35;00000123;VENDA;55;1;123;", "2100;35;00000456;VENDA;55;1;456;").replace(";3550308;1;1;8;2;", ";3550308;1;1;0;2;");

	private static FilasCentral filas;

	private static ProcessadorRecepcao central;

	private static RespostaService servico;

	@BeforeClass
	public static void iniciar() throws Exception {
		File raiz = Files.createTempDirectory("respostas-nd").toFile();
		MTPConfig.setPastaRaiz(raiz);
		ConfigFactoryDelegate.setDelegate(new PerifericoConfigFactory());
		MTPConfig.getInstancePadrao().setProperty(MEConfig.ME_KEYS.HABILITAR_GRAVAR_PROC, "false");
		MTPConfig.getInstancePadrao().setProperty(MTPConfig.MTP_KEYS.MODULO_ATIVO_EMISSAO_NFE, "true");
		MTPConfig.getInstancePadrao().setProperty(MEConfig.ME_KEYS.EMITIR_NFE_HOMOLOGACAO, "true");
		filas = new FilasCentral();
		central = new ProcessadorRecepcao(filas, new EstadoCentral());
		central.iniciar();

		// a lista de geradores do retorno do periferico, instanciada como o RetornoMainBureau a instancia
		Method lista = RetornoMainBureau.class.getDeclaredMethod("criaListaNomesClassesGeradorResposta");
		lista.setAccessible(true);
		List<GeradorRespostas> geradores = new ArrayList<GeradorRespostas>();
		for (Object nome : (List<?>) lista.invoke(new RetornoMainBureau())) {
			try {
				geradores.add((GeradorRespostas) Class.forName((String) nome).getDeclaredConstructor().newInstance());
			} catch (ClassNotFoundException e) {
				// como no RetornoMainBureau: classe ausente fica de fora
			}
		}
		servico = new RespostaService(geradores, Collections.emptyList());
	}

	@AfterClass
	public static void parar() {
		central.parar();
	}

	private static EMensagemCrua mensagem(String nome, String conteudo) {
		EMensagemCrua msg = new EMensagemCrua();
		EMetaMensagem meta = new EMetaMensagem();
		meta.setNome(nome);
		meta.setModelo(MODELO_ME.NFE);
		meta.setDataCriacao(new Date());
		meta.setUnidade(new UCpfCnpj(CNPJ));
		msg.setMetaMensagem(meta);
		msg.setConteudo(conteudo);
		return msg;
	}

	/**
	 * O envelope que o central devolve para o envelope enviado, desfeito.
	 */
	private static EMensagemCrua responder(EMensagemCrua envelope) throws Exception {
		Map<String, Object> propriedades = new HashMap<String, Object>();
		propriedades.put("unidade", CNPJ);
		Map<String, Object> mensagem = new HashMap<String, Object>();
		mensagem.put("tipo", ConstantesFilaHttp.TIPO_TEXTO);
		// como o ControleMotorPeriferico envia: o lote com a entidade serializada, os demais pelo delegate
		mensagem.put("conteudo", envelope instanceof EEnvelopeLote ? EnvelopeLoteXmlBind.bind((EEnvelopeLote) envelope, true)
				: EnvelopeXmlBindDelegate.bind(envelope));
		mensagem.put("propriedades", propriedades);
		filas.enfileirar("oobj_nfe_recepcao", mensagem);
		List<Map<String, Object>> respostas = filas.consumir("oobj_nfe_respostas", null, 1, 20000L);
		assertEquals("o central responde", 1, respostas.size());
		return EnvelopeXmlBindDelegate.unbind((String) respostas.get(0).get("conteudo"));
	}

	/**
	 * A unica linha que o gerador escolhido escreve; o nome de saida comeca pelo prefixo dado (na pasta da serie, 001/,
	 * quando o nome de entrada traz a chave).
	 */
	private static String[] respostaUnica(EMensagemCrua resposta, Class<?> gerador, String prefixoNome) throws Exception {
		GeradorRespostas escolhido = servico.getGerador(resposta);
		assertEquals(gerador, escolhido.getClass());
		List<EMensagemCrua> saida = escolhido.gerarResposta(resposta);
		assertEquals(1, saida.size());
		String nome = saida.get(0).getMetaMensagem().getNome();
		assertTrue(nome, nome.startsWith(prefixoNome));
		return saida.get(0).getConteudo().split(";", -1);
	}

	@Test
	public void respostasDoLoteCancelamentoEventoEImpressaoEmContingencia() throws Exception {
		// lote: a NF-e autorizada
		EMensagemCrua envio = mensagem(CHAVE + "_20261212_101500_env.txt", TXT_4_00);
		EEnvelopeLote lote = (EEnvelopeLote) ConversorEnvioNFeNdd.getInstance(null).converter(envio);
		// o central substituto guarda a autorizacao pelo ambiente do lote serializado (o da NF-e fica so no XML)
		lote.getLote().setAmbiente(TIPO_AMBIENTE.HOMOLOGACAO);
		String[] campos = respostaUnica(responder(lote), GeradorRespostaND.class, "001/" + CHAVE + "_");
		assertEquals("2", campos[1]);
		assertEquals(CHAVE, campos[3]);
		assertTrue(campos[5], campos[5].matches("[0-9]{15}"));
		assertEquals("100", campos[7]);
		assertEquals("1", campos[9]);
		String protocolo = campos[5];

		// impressao: so a de contingencia tem resposta
		EMensagemEletronicaPojo nfe = lote.getLote().getListLoteMensagemEletronica().get(0).getMensagemEletronica();
		EMensagemCrua impressao = EnvelopeXmlBindDelegate.unbind(EnvelopeXmlBindDelegate.bind(
				EEnvelopeEnvioImpressao.newEEnvioImpressao(nfe, lote.getMetaMensagem())));
		GeradorRespostas gerador = servico.getGerador(impressao);
		assertEquals(GeradorRespostaImpND.class, gerador.getClass());
		assertTrue(gerador.gerarResposta(impressao).isEmpty());
		nfe.setTipoEmissao(TIPO_EMISSAO.FSDA, "CONTINGENCIA POR FALHA NA COMUNICACAO COM A SEFAZ", new Date());
		impressao = EnvelopeXmlBindDelegate.unbind(EnvelopeXmlBindDelegate.bind(
				EEnvelopeEnvioImpressao.newEEnvioImpressao(nfe, lote.getMetaMensagem())));
		campos = respostaUnica(impressao, GeradorRespostaImpND.class, "001/" + CHAVE + "_");
		assertEquals(nfe.getChaveAcessoString() + ";1;Impresso", String.join(";", campos));

		// evento: carta de correcao do emitente (filial cadastrada)
		FactoryUtil.getFactory().set(NEmpresa.class, new NEmpresa() {
			private static final long serialVersionUID = 1L;

			@Override
			public EFilial consultarFilial(UCpfCnpj cnpj) {
				EFilial filial = new EFilial();
				filial.setCnpj(cnpj);
				return filial;
			}
		});
		EMensagemCrua evento = mensagem("5-ped-evt.txt", "0000;1.00;\n1000;5\n2000;1\n2100;1;35;2;" + CNPJ + ";" + CHAVE
				+ ";2026-12-12T10:00:00-03:00;110110;1;1.00\n3000;1;Carta de Correcao;TRANSPORTADORA CORRETA E OUTRA EMPRESA\n");
		campos = respostaUnica(responder(ConversorEventoNfeNdd.getInstance(null).converter(evento)), GeradorRespostaEventoND.class, "resp5-ped-evt.txt");
		// o evento rejeitado sem proc (chave com digito verificador errado) traz o codigo da rejeicao
		String[] rejeitado = respostaUnica(responder(ConversorEventoNfeNdd.getInstance(null).converter(mensagem("6-ped-evt.txt",
				evento.getConteudo().replace(CHAVE, CHAVE.substring(0, 43) + "1")))), GeradorRespostaEventoND.class, "resp6-ped-evt.txt");
		assertEquals("236", rejeitado[1]);
		FactoryUtil.getFactory().set(NEmpresa.class, null);
		// a resposta sai do procEventoNFe que o central devolve
		assertEquals("ID" + CHAVE, campos[0]);
		assertEquals("35", campos[3]);
		assertEquals("135", campos[4]);
		assertEquals("Evento registrado e vinculado a NF-e", campos[5]);
		assertEquals(CHAVE, campos[6]);
		assertTrue(campos[13], campos[13].matches("[0-9]{15}"));

		// cancelamento 2.00 (preferida 2.00): homologado pelo central
		MTPConfig.getInstancePadrao().setProperty(MEConfig.ME_KEYS.NFE_VERSAO_PREFERIDA, "2.00");
		EMensagemCrua canc = mensagem(CHAVE + "_20261212_101600-ped-canc.txt",
				"0000;2.00\n1000;1\n1100;2;;" + CHAVE + ";;CANCELAMENTO POR ERRO NA DIGITACAO DO PEDIDO\n");
		Conversor convCanc = ConversorCancNfeTxtNdd.getInstance(null);
		campos = respostaUnica(responder(convCanc.converter(canc)), GeradorRespostaCancND.class, "001/" + CHAVE + "_");
		// o protocolo da NF-e, que o central acha para o cancelamento (o registro 1100 nao o traz)
		assertEquals("ID" + protocolo, campos[0]);
		assertEquals("101", campos[1]);
		assertEquals(CHAVE, campos[3]);
		assertTrue(campos[5], campos[5].matches("[0-9]{15}"));
	}
}
