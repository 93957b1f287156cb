/*
 * Starts RecepcaoMain once for the whole class and sends messages to the reception queue, each
 * named after a layout and holding its content. Each test then reads the output queue it expects,
 * through a helper that waits up to a minute for a message containing a given fragment. The
 * printing test first stores an authorized NF-e with its procNFe document. The rejection test
 * reads the responses queue. The last test builds a folder receiver directly with buildRec and
 * calls it without the broker.
 */
package br.com.zenmeren.me.recepcao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.STATUS_DFE;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.TIPO_EMISSAO;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.entidade.envelope.EMetaMensagem;
import br.com.zenmeren.me.entidade.envelope.xmlbind.MensagemCruaXmlBind;
import br.com.zenmeren.me.negocio.NLoteME;
import br.com.zenmeren.me.reader.TIPO_DOCUMENTO;
import br.com.zenmeren.me.util.InicializacaoFila;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.me.util.MotorUtil;
import br.com.zenmeren.model.entidades.dfe.Origem;
import br.com.zenmeren.model.entidades.nfe.DocumentoNFe;
import br.com.zenmeren.model.entidades.nfe.NFe;
import br.com.zenmeren.util.ArquivoCompress;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;
import br.com.zenmeren.util.fila.Consumidor;
import br.com.zenmeren.util.fila.FilaFactory;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;

import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.TextMessage;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.utils.core.dao.jpa.jse.JpaDaoImplJse;

/**
 * Os receptores do config-motor.xml sem outro teste, pelo RecepcaoMain no broker e no banco: a mensagem posta na fila
 * de recepcao e reconhecida pelo receptor do seu conversor e sai na fila que ele alimenta (consulta cadastro, consulta
 * situacao, kill, evento, e reimpressao, reimpressao em lote e impressao com pre-impressao de uma NF-e autorizada
 * gravada no banco); a que falha (nome fora do padrao, copia de e-mail de chave que nao existe) passa pelo tratador de
 * falhas de validacao, que a grava e a devolve na fila de respostas. O receptor que grava em pasta e montado como o
 * RecepcaoMain monta os da configuracao.
 */
public class ReceptoresRecepcaoMainTest {

	private static final String CNPJ = "11222333000181";
	/**
	 * A fixed key used by the status query and the e-mail copy. The rejection test depends on no
	 * NF-e with this key being stored.
	 */
	private static final String CHAVE = "35261211222333000181550010000001231000001238";

	@Rule
	public TemporaryFolder pasta = new TemporaryFolder();

	/**
	 * The queues, the database and the receivers are started once, so all tests share them and the
	 * messages on their output queues.
	 */
	@BeforeClass
	public static void iniciarRecepcao() throws Exception {
		MTPConfig.setPastaRaiz(Files.createTempDirectory("recepcao").toFile());
		InicializacaoFila.inicializarFila();
		JpaDaoImplJse.createEntityManagerFactory("oobj-nfe-motor");
		new RecepcaoMain().iniciar(MotorUtil.getConfigRoot("config-motor.xml", "recepcao"));
	}

	private static EMensagemCrua mensagem(String nome, String conteudo) {
		EMensagemCrua msg = new EMensagemCrua();
		EMetaMensagem meta = new EMetaMensagem();
		meta.setNome(nome);
		// Every message carries the fixed CNPJ as its unit, including the ones whose content names
		// another CNPJ.
		meta.setUnidade(new UCpfCnpj(CNPJ));
		msg.setMetaMensagem(meta);
		msg.setConteudo(conteudo);
		return msg;
	}

	private static void enviar(String nome, String conteudo) throws Exception {
		FilaFactory.getInstance().getEnfileirador("oobj_nfe_recepcao").enfileirar(MensagemCruaXmlBind.bind(mensagem(nome, conteudo)));
	}

	/** O texto da primeira mensagem da fila que contem o trecho (as outras sao descartadas). */
	private static String receber(String fila, String trecho) throws Exception {
		// Each consumir call waits up to 5 s, until the 60 s deadline is reached. Messages that do
		// not contain the fragment are consumed and dropped, so they are lost to any later reader
		// of the same queue. Returns null when the deadline passes, and the finally block closes
		// the consumer in every case.
		Consumidor consumidor = FilaFactory.getInstance().getConsumidor(fila, true);
		try {
			long fim = System.currentTimeMillis() + 60000;
			while (System.currentTimeMillis() < fim) {
				// When consumir returns without a message, neither instanceof test matches, texto
				// stays null and the loop goes on.
				Message m = consumidor.consumir(5000);
				// os pedidos de impressao vao compactados (byte[] em ObjectMessage)
				String texto = m instanceof TextMessage ? ((TextMessage) m).getText()
						: m instanceof ObjectMessage ? ArquivoCompress.unzipString((byte[]) ((ObjectMessage) m).getObject()) : null;
				if (texto != null && texto.contains(trecho)) {
					return texto;
				}
			}
			return null;
		} finally {
			consumidor.fechar();
		}
	}

	@Test
	public void consultaCadastroVaiParaSuaFila() throws Exception {
		enviar("entrada/consCad-31.xml", "<ConsCad xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"2.00\"><infCons>"
				+ "<xServ>CONS-CAD</xServ><UF>SP</UF><CNPJ>99888777000166</CNPJ></infCons></ConsCad>");
		// Matched on the queried CNPJ from the content, then checked for carrying the original
		// file name.
		String texto = receber("oobj_dfe_cons_cad", "99888777000166");
		assertNotNull("consulta cadastro nao enfileirada", texto);
		assertTrue(texto, texto.contains("consCad-31.xml"));
	}

	@Test
	public void consultaSituacaoVaiParaSuaFila() throws Exception {
		enviar("entrada/consSitNFe-32.xml", "<consSitNFe xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"4.00\">"
				+ "<tpAmb>2</tpAmb><xServ>CONSULTAR</xServ><chNFe>" + CHAVE + "</chNFe></consSitNFe>");
		// Matched on the file name, then checked for carrying the queried key.
		String texto = receber("oobj_dfe_cons_sit", "consSitNFe-32.xml");
		assertNotNull("consulta situacao nao enfileirada", texto);
		assertTrue(texto, texto.contains(CHAVE));
	}

	@Test
	public void killVaiParaSuaFila() throws Exception {
		enviar("entrada/lotenfce-33-kill.xml", "<kill><CNPJ>" + CNPJ + "</CNPJ><tpAmb>2</tpAmb><ano>26</ano><serie>1</serie>"
				+ "<numero>33</numero></kill>");
		String texto = receber("oobj_kill_dfe", "lotenfce-33-kill.xml");
		assertNotNull("kill nao enfileirado", texto);
		assertTrue(texto, texto.contains(CNPJ));
	}

	@Test
	public void eventoVaiParaAFilaDeEventos() throws Exception {
		// a filial do autor do evento tem de estar no banco: CNPJ novo a cada execucao
		String cnpj = CadastroFilialTeste.cnpjValido(String.valueOf(10000000L + System.nanoTime() % 90000000L) + "0001");
		// The CNPJ is random per run, and the branch registration fails if the CNPJ already
		// exists.
		CadastroFilialTeste.cadastrar(cnpj, "EMITENTE TESTE", "Sao Paulo", "SP");

		// Series 001, nNF 000000037, emission type 1 and cNF 12345678 complete the key before the
		// check digit is appended.
		String chave = "352612" + cnpj + "55001000000037112345678";
		chave += ChaveAcesso.calculaDigitoVerificador(chave);
		enviar("entrada/loteevento-37.xml", "<envEvento xmlns=\"http://www.zenmeren.com.br/nfe\" versao=\"1.00\"><idLote>37</idLote>"
				+ "<tpAmb>2</tpAmb><evento versao=\"1.00\"><infEvento><cOrgao>35</cOrgao><CNPJ>" + cnpj + "</CNPJ><chNFe>" + chave
				+ "</chNFe><tpEvento>110110</tpEvento><nSeqEvento>1</nSeqEvento><detEvento versao=\"1.00\">"
				+ "<xCorrecao>CORRECAO DO ENDERECO DE ENTREGA</xCorrecao></detEvento></infEvento></evento></envEvento>");
		String texto = receber("oobj_dfe_eventos", chave);
		assertNotNull("evento nao enfileirado", texto);
		assertTrue(texto, texto.contains("CORRECAO DO ENDERECO DE ENTREGA"));
	}

	@Test
	public void reimpressaoEImpressaoComPreImpressaoDeNFeAutorizadaVaoParaAsFilasDeImpressao() throws Exception {
		// The partial key covers state, date, CNPJ, model, series and number; the emission type
		// and an eight-digit cNF are appended, then the check digit.
		String semDv = ChaveAcesso.montarChaveAcessoParcial(CNPJ, UF.fromSigla("SP"), new Date(), MODELO_ME.NFE, 1,
				System.nanoTime() % 1000000000L) + TIPO_EMISSAO.SEFAZ_NORMAL.getValue() + "12345678";
		String chave = semDv + ChaveAcesso.calculaDigitoVerificador(semDv);
		NFe nfe = new NFe();
		nfe.setChaveAcesso(chave);
		nfe.setTipoAmbiente(TIPO_AMBIENTE.HOMOLOGACAO.getValue());
		nfe.setTipoEmissao(TIPO_EMISSAO.SEFAZ_NORMAL.getValue());
		nfe.setDocumentoEmitente(CNPJ);
		nfe.setSerie(1);
		// Characters 25 to 33 of the 44-digit key are the nine-digit NF-e number, after 2 for the
		// state, 4 for the date, 14 for the CNPJ, 2 for the model and 3 for the series.
		nfe.setNumero(Long.valueOf(chave.substring(25, 34)));
		nfe.setVersao("4.00");
		nfe.setDataEmissao(new Date());
		nfe.setStatusDFeType(STATUS_DFE.AUTORIZADA);
		Origem origem = new Origem();
		origem.setIdentificacao("PERIFERICO-38");
		nfe.setOrigem(origem);
		DocumentoNFe documento = new DocumentoNFe();
		documento.setDFe(nfe);
		documento.setChaveAcesso(chave);
		documento.setTipoDocumentoType(TIPO_DOCUMENTO.PROC_NFE);
		// The stored document is the procNFe read from a test resource; the infNFe Id= checked
		// below comes from it.
		documento.setDados(new String(Files.readAllBytes(Paths.get(getClass().getResource("/autorizados/procNFe-4.00.xml").toURI())),
				StandardCharsets.UTF_8));
		documento.setDataCriacao(new Date());
		nfe.getDocumentos().add(documento);
		NLoteME.getInstance().getDaoService().incluir(nfe);
		// Ends the test thread's persistence context after the insert, before the receivers look
		// the key up.
		JpaDaoImplJse.closeCurrentEntityManager();

		// A pipe-separated printer line followed by the key; the result must carry the printer
		// name and the stored NF-e XML.
		enviar("entrada/impressao-38.txt", "IMPRESSORA|HP-38\n" + chave + "\n");
		String texto = receber("oobj_nfe_impressao", chave);
		assertNotNull("reimpressao nao enfileirada", texto);
		assertTrue(texto, texto.contains("HP-38") && texto.contains("infNFe Id="));

		// a reimpressao em lote procura a chave no modelo antigo (lote ME), onde esta NF-e nao esta: o lote sai vazio
		enviar("entrada/impressao-lote-40.txt", "IMPRESSORA|HP-40\n" + chave + "\n");
		assertNotNull("reimpressao em lote nao enfileirada", receber("oobj_nfe_impressao_lote", "HP-40"));

		// This layout uses semicolons. The asserted client name comes from the 22001 record and
		// the NF-e from the key in the 24000 record.
		enviar("entrada/pre-impressao-39.txt", "IMPRESSORA;HP-39\nSELECTOR;" + CNPJ + ";1;ROTA-39\n22000;EMPRESA TESTE\n"
				+ "22001;CLIENTE UM\n23000;R1;3;2;123;P-55;A;FRAGIL\n24000;" + chave + "\n25000;S\n");
		texto = receber("oobj_nfe_pre_impressao", "HP-39");
		assertNotNull("impressao com pre-impressao nao enfileirada", texto);
		assertTrue(texto, texto.contains("CLIENTE UM") && texto.contains("infNFe Id="));
	}

	@Test
	public void copiaDeEmailDeChaveInexistenteEOArquivoForaDoPadraoVoltamComoRejeicao() throws Exception {
		// An e-mail copy request for a key that is not stored. The rejection is found by the file
		// name on the responses queue and must mention e-mail.
		enviar("entrada/email-34.xml", "<envioEmail xmlns=\"http://www.zenmeren.com.br/nfe\"><tpAmb>2</tpAmb><chaveAcesso>" + CHAVE
				+ "</chaveAcesso><emailCopia><listaEmails>a@b.com.br</listaEmails><enviarDanfe/></emailCopia></envioEmail>");
		String texto = receber("oobj_nfe_respostas", "email-34.xml");
		assertNotNull("copia de e-mail de chave inexistente nao rejeitada", texto);
		assertTrue(texto, texto.contains("e-mail"));

		enviar("entrada/nada-35.abc", "qualquer coisa");
		texto = receber("oobj_nfe_respostas", "nada-35.abc");
		assertNotNull("arquivo fora do padrao nao rejeitado", texto);
		// The fragment stops before the accented letter, so the check does not depend on how that
		// letter is encoded.
		assertTrue(texto, texto.contains("fora do padr"));
	}

	@Test
	public void receptorDePastaGravaAMensagem() throws Exception {
		File saida = pasta.newFolder("saida");
		// The receiver is built from inline XML with its output folder, as RecepcaoMain builds the
		// receivers from the configuration.
		Element xrec = DocumentHelper.parseText("<receptor classe=\"" + GravaPastaServicoCallback.class.getName() + "\"><pastaSaida>"
				+ saida.getPath() + "</pastaSaida></receptor>").getRootElement();
		ServicoCallback receptor = new RecepcaoMain().buildRec(xrec);
		// A message named x with empty content is still recognized.
		assertTrue(receptor.reconhece(mensagem("x", "")));
		// The file is written in the output folder under the message's name, with the message
		// content as its text.
		receptor.processar(mensagem("resp-36.txt", "CONTEUDO 36"), null);
		assertEquals("CONTEUDO 36", new String(Files.readAllBytes(new File(saida, "resp-36.txt").toPath()), StandardCharsets.UTF_8));
	}
}
