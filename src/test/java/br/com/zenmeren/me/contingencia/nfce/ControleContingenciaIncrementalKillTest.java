/*
 * Drives ControleContingenciaIncremental with an OFF-NFCE lot linked to a pending record in the
 * local SQLite store and follows the kill it produces. The test saves the record as AGUARDANDO,
 * registers the lot, takes the envelope from the local kill queue, and checks both the record's
 * new state and the envelope's metadata. It then fills the two embedded templates with values read
 * from the envelope and feeds each to its kill converter. The class setup must run first: it fixes
 * the root folder and preferences file, starts queues and database, installs the peripheral
 * factories and an NEmpresa stub, and switches on incremental contingency and homologation
 * issuing.
 */
package br.com.zenmeren.me.contingencia.nfce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import br.com.zenmeren.afp.FactoryUtil;
import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_EMISSAO;
import br.com.zenmeren.dfeholder.enums.TIPO_EVENTO_DFE;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.localdatabase.SQLiteServer;
import br.com.zenmeren.localdatabase.dto.ContingenciaIncremental;
import br.com.zenmeren.localdatabase.repository.ContingenciaIncrementalRepository;
import br.com.zenmeren.me.controle.ControleMotorPerifericoUtil;
import br.com.zenmeren.me.entidade.ELoteNFe;
import br.com.zenmeren.me.entidade.ENFe;
import br.com.zenmeren.me.entidade.ENFeLoteNFePojo;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeEventoDFe;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeInutilizacao;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeKillDFe;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeLote;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.entidade.envelope.EMensagemProcessavel;
import br.com.zenmeren.me.entidade.envelope.EMetaMensagem;
import br.com.zenmeren.me.entidade.envelope.xmlbind.EnvelopeXmlBindDelegate;
import br.com.zenmeren.me.entidade.evento.EEventoNFe;
import br.com.zenmeren.me.recepcao.Conversor;
import br.com.zenmeren.me.recepcao.oobj.ConversorKillEventoNFCeXmlOobj;
import br.com.zenmeren.me.recepcao.oobj.ConversorKillInutNFCeXmlOobj;
import br.com.zenmeren.me.util.InicializacaoFila;
import br.com.zenmeren.me.util.MOTOR_KEYS;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.me.util.PerifericoConfigFactory;
import br.com.zenmeren.me.util.PerifericoFactory;
import br.com.zenmeren.nfe.ConfigFactoryDelegate;
import br.com.zenmeren.nfe.MEConfig;
import br.com.zenmeren.nfe.entidade.EFilial;
import br.com.zenmeren.nfe.negocio.NEmpresa;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.fila.Consumidor;
import br.com.zenmeren.util.fila.FilaFactory;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.jms.TextMessage;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A copia OFF-NFCE que acionou a contingencia incremental, com a NFC-e normal ainda sem retorno, poe o kill da normal na
 * fila local oobj_kill_nfce_MTP; o envelope leva os modelos do evento de cancelamento por substituicao e da inutilizacao
 * (kill/nfce/xml-oobj) no leiaute proprio, que preenchidos com os dados do kill passam pelos conversores de kill.
 */
public class ControleContingenciaIncrementalKillTest {

	/**
	 * Appears in both keys right after the state, year and month digits, and is the only CNPJ the
	 * NEmpresa stub recognizes.
	 */
	private static final String CNPJ = "11222333000181";

	/**
	 * The normal key carries number 309 with emission type 1; this is the note the kill's receiver
	 * cancels by substitution.
	 */
	private static final String CHAVE_NORMAL = "35261211222333000181650010000003091000003090";

	/**
	 * The copy's key carries number 310 with emission type 9; it becomes the kill's referenced key
	 * and chNFeRef.
	 */
	private static final String CHAVE_OFF = "35261211222333000181650010000003109000003100";

	@BeforeClass
	public static void iniciar() throws Exception {
		File raiz = Files.createTempDirectory("kill-contingencia").toFile();
		MTPConfig.setPastaRaiz(raiz);
		// An empty per-CNPJ preferences file is placed in the root folder before queues and
		// configuration start.
		new File(raiz, "preferencias-" + CNPJ + ".properties").createNewFile();
		InicializacaoFila.inicializarFila();
		SQLiteServer.inicializarDB(raiz.getPath());
		ConfigFactoryDelegate.setDelegate(new PerifericoConfigFactory());
		FactoryUtil.setup(new PerifericoFactory());
		// o emitente do evento tem de ser filial cadastrada para quem recebe o kill
		FactoryUtil.getFactory().set(NEmpresa.class, new NEmpresa() {
			private static final long serialVersionUID = 1L;

			@Override
			public EFilial consultarFilial(UCpfCnpj cnpj) {
				EFilial filial = new EFilial();
				filial.setCnpj(cnpj);
				// Any other CNPJ gets null, so an event for another issuer would find no branch.
				return CNPJ.equals(cnpj.getNoMask()) ? filial : null;
			}
		});
		MTPConfig config = MTPConfig.getInstancePadrao();
		config.setProperty(MOTOR_KEYS.ATIVAR_CONTINGENCIA_INCREMENTAL, "true");
		config.setProperty(MEConfig.ME_KEYS.EMITIR_NFE_HOMOLOGACAO, "true");
	}

	/** O lote da copia OFF-NFCE, ligado ao registro da NFC-e normal, como o ControleMotorPeriferico o recebe. */
	private static EEnvelopeLote loteOff(String idContingencia) {
		// One NFC-e item typed OFF_NFCE under CHAVE_OFF; the metadata ties the lot to the saved
		// record through idContingencia, marks contingency as triggered, and uses the record's
		// file name.
		ELoteNFe lote = new ELoteNFe(MODELO_ME.NFCE);
		ENFe nfce = lote.newMensagemEletronica();
		nfce.setChaveAcesso(new ChaveAcesso(CHAVE_OFF));
		nfce.setCnpjEmit(new UCpfCnpj(CNPJ));
		nfce.setTipoEmissao(TIPO_EMISSAO.OFF_NFCE);
		ENFeLoteNFePojo item = lote.newLoteMensagemEletronica();
		item.setMensagemEletronica(nfce);
		lote.setListLoteMensagemEletronica(Collections.singletonList(item));
		EMetaMensagem meta = new EMetaMensagem();
		meta.setNome("lotenfce-309.xml");
		meta.setIdContingenciaIncremental(idContingencia);
		meta.setAcionadaContingenciaIncremental(true);
		EEnvelopeLote env = new EEnvelopeLote();
		env.setLote(lote);
		env.setMetaMensagem(meta);
		return env;
	}

	/** Preenche o texto dos elementos do modelo pelo nome local, como faz quem recebe o kill. */
	private static String preencher(String modelo, Map<String, String> valores) throws Exception {
		Document doc = DocumentHelper.parseText(modelo);
		preencher(doc.getRootElement(), valores);
		// Returns the root element's XML, without the declaration a whole-document serialization
		// would add.
		return doc.getRootElement().asXML();
	}

	/**
	 * Walks the tree depth first and overwrites the text of every element whose local name is a
	 * key, at any depth; elements not in the map keep their template text, and a name used at
	 * several levels is filled everywhere.
	 */
	private static void preencher(Element elemento, Map<String, String> valores) {
		if (valores.containsKey(elemento.getName())) {
			elemento.setText(valores.get(elemento.getName()));
		}
		for (Iterator<?> it = elemento.elementIterator(); it.hasNext();) {
			preencher((Element) it.next(), valores);
		}
	}

	/**
	 * Wraps the content in a raw message for CNPJ, asserts the converter recognizes it, with the
	 * file name as the failure message, and only then converts.
	 */
	private static EMensagemProcessavel converter(Conversor conversor, String nome, String conteudo) throws Exception {
		EMensagemCrua msg = ControleMotorPerifericoUtil.makeMensagemCrua(nome, conteudo,
				new UCpfCnpj(CNPJ));
		assertTrue(nome, conversor.reconhece(msg));
		return conversor.converter(msg);
	}

	@Test
	public void killDaNFCeNormalLevaOsModelosQuePassamPelosConversoresDeKill() throws Exception {
		// AGUARDANDO marks the normal NFC-e as still without a response, the state in which
		// registering the OFF copy issues a kill.
		ContingenciaIncremental registro = new ContingenciaIncremental();
		registro.setId("kill-309");
		registro.setChaveNormal(CHAVE_NORMAL);
		registro.setNomeArquivo("lotenfce-309.xml");
		registro.setAmbiente(2);
		registro.setSerie(1);
		registro.setEmitente(CNPJ);
		registro.setRetorno("AGUARDANDO");
		ContingenciaIncrementalRepository.getInstance().salvar(registro);

		new ControleContingenciaIncremental().registrarEmissaoContingenciaIncremental(loteOff("kill-309"));

		// Consumes from the local kill queue for up to 20 seconds; a null there fails
		// assertNotNull, and the consumer is closed in finally either way.
		Consumidor fila = FilaFactory.getInstance().getConsumidor("oobj_kill_nfce_MTP", true);
		String texto;
		try {
			TextMessage mensagem = (TextMessage) fila.consumir(20000);
			assertNotNull("kill na fila local", mensagem);
			texto = mensagem.getText();
		} finally {
			fila.fechar();
		}
		// Registering the copy moved the record from AGUARDANDO to OFF.
		assertEquals("OFF", ContingenciaIncrementalRepository.getInstance().find("kill-309").getRetorno());

		EEnvelopeKillDFe kill = (EEnvelopeKillDFe) EnvelopeXmlBindDelegate.unbind(texto);
		// The lot name gets -kill before the extension: lotenfce-309.xml becomes
		// lotenfce-309-kill.xml.
		assertEquals("lotenfce-309-kill.xml", kill.getMetaMensagem().getNome());
		assertEquals(Integer.valueOf(309), kill.getKillDFe().getNumero());
		assertEquals(CHAVE_OFF, kill.getKillDFe().getChaveAcessoReferenciada());

		// The same text is parsed as plain XML to read the raw fields the receiver uses, including
		// both templates, which are carried as element text.
		Element raiz = DocumentHelper.parseText(texto).getRootElement();
		Map<String, String> valores = new HashMap<String, String>();
		valores.put("idLote", raiz.elementText("id"));
		valores.put("tpAmb", raiz.elementText("tpAmb"));
		// cOrgao and cUF both take the copy key's first two digits, 35.
		valores.put("cOrgao", CHAVE_OFF.substring(0, 2));
		valores.put("cUF", CHAVE_OFF.substring(0, 2));
		valores.put("CNPJ", raiz.elementText("cnpjEmit"));
		valores.put("ano", raiz.elementText("ano"));
		valores.put("serie", raiz.elementText("serie"));
		valores.put("nNFIni", raiz.elementText("numero"));
		valores.put("nNFFin", raiz.elementText("numero"));
		valores.put("chNFeRef", raiz.elementText("chNFeRef"));
		// a chave e o protocolo da NFC-e normal autorizada sao de quem recebe o kill
		valores.put("chNFe", CHAVE_NORMAL);
		valores.put("nProt", "135260000000309");

		// The filled event template must convert to a substitution cancellation of the normal key
		// that references the copy's key.
		EEnvelopeEventoDFe evento = (EEnvelopeEventoDFe) converter(ConversorKillEventoNFCeXmlOobj.getInstance(null),
				"kill-loteeventonfce-309.xml", preencher(raiz.elementText("templateEvento"), valores));
		EEventoNFe cancelamento = (EEventoNFe) evento.getEvento();
		assertEquals(TIPO_EVENTO_DFE.CANCELAMENTO_SUBSTITUICAO, cancelamento.getTipoEvento());
		assertEquals(CHAVE_NORMAL, cancelamento.getChaveAcessoString());
		assertEquals(CHAVE_OFF, cancelamento.getChaveAcessoRef().getNoMask());

		// The same values fill the inutilization template; nNFIni and nNFFin both take the kill
		// number, so the range is 309 to 309.
		EEnvelopeInutilizacao inut = (EEnvelopeInutilizacao) converter(ConversorKillInutNFCeXmlOobj.getInstance(null),
				"kill-inutnfce-309.xml", preencher(raiz.elementText("templateInutilizacao"), valores));
		assertEquals(Integer.valueOf(309), inut.getEInut().getNIni());
		assertEquals(Integer.valueOf(309), inut.getEInut().getNFim());
		assertEquals(CNPJ, inut.getEInut().getCnpjEmitString());
	}
}
