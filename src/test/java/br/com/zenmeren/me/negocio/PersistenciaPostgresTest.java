/*
 * Round-trips entities through the PostgreSQL database of the oobj-nfe-motor unit using the
 * business classes: DF-e query history, a long e-mail subject, an NSU distribution request, a
 * branch with its company, municipality, parameters and user, and an NF-e in EPEC with its event
 * in the newer data model. Each test derives an 8-digit CNPJ base from System.nanoTime to keep its
 * rows apart. It writes, closes the current entity manager, then reads back through the business
 * method under test. The factory is created once in @BeforeClass, and the manager a test leaves
 * open is closed in @After.
 */
package br.com.zenmeren.me.negocio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.utils.core.dao.jpa.jse.JpaDaoImplJse;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.StatusImpressao;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.TIPO_CONSULTA;
import br.com.zenmeren.dfeholder.enums.TIPO_EMISSAO;
import br.com.zenmeren.dfeholder.enums.TIPO_EVENTO_DFE;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.mde.distdfe.v_1_00.DistDFe_1_00;
import br.com.zenmeren.me.entidade.ConfiguracaoContingencia;
import br.com.zenmeren.me.entidade.EHistoricoConsultaDFe;
import br.com.zenmeren.me.entidade.distribuicao.EDistribuicao;
import br.com.zenmeren.model.entidades.dfe.DFe;
import br.com.zenmeren.model.entidades.dfe.DocumentoEventoDFe;
import br.com.zenmeren.model.entidades.dfe.EventoDFe;
import br.com.zenmeren.model.entidades.nfe.DocumentoNFe;
import br.com.zenmeren.model.entidades.nfe.EventoNFe;
import br.com.zenmeren.model.entidades.nfe.NFe;
import br.com.zenmeren.nfe.entidade.EEmpresa;
import br.com.zenmeren.nfe.entidade.EFilial;
import br.com.zenmeren.nfe.entidade.EMunicipio;
import br.com.zenmeren.nfe.entidade.EParametrosEmpresa;
import br.com.zenmeren.nfe.entidade.EUsuario;
import br.com.zenmeren.nfe.entidade.TipoCertificado;
import br.com.zenmeren.nfe.negocio.NEmpresa;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;
import br.com.zenmeren.nfe.negocio.ObjetoNegocio;
import br.com.zenmeren.recebe.entidade.EEmailProcessado;
import br.com.zenmeren.util.exception.NaoEncontradoException;

/**
 * Entidades gravadas e relidas no PostgreSQL da unidade oobj-nfe-motor (127.0.0.1:5432/test, ou o banco das
 * propriedades hibernate.connection.*), pelas classes de negocio.
 */
public class PersistenciaPostgresTest {

	/** A unidade de persistencia, criada como o RecepcaoMain a cria. */
	@BeforeClass
	public static void criarUnidade() {
		// Created once for the class; every business object below uses it.
		JpaDaoImplJse.createEntityManagerFactory("oobj-nfe-motor");
	}

	@After
	public void fecharEntityManager() {
		// Closes the manager a test leaves open, so tests do not share loaded entities.
		JpaDaoImplJse.closeCurrentEntityManager();
	}

	private static String cnpjBaseUnico() {
		// Eight digits for a nanoTime remainder from 0 to 89999999; for example, remainder 5 gives
		// 10000005.
		return String.valueOf(10000000L + System.nanoTime() % 90000000L);
	}

	@Test
	public void salvarHistoricoIncluiUmaVezEConsultaPeloCnpjBase() throws Exception {
		NHistoricoConsultaDFe negocio = NHistoricoConsultaDFe.getInstance();
		String cnpjBase = cnpjBaseUnico();
		try {
			// A base that was just generated has no history, so the lookup must throw
			// NaoEncontradoException rather than return null.
			negocio.consultarPorCnpjBase(cnpjBase);
			fail("historico inexistente foi encontrado");
		} catch (NaoEncontradoException e) {
			// esperado
		}

		// A fixed epoch time whose last three digits are non-zero milliseconds, so the comparison
		// below also checks that millisecond precision survives storage.
		Date data = new Date(1700000000123L);
		EHistoricoConsultaDFe historico = new EHistoricoConsultaDFe();
		historico.setCnpjBaseDest(cnpjBase);
		historico.setDataUltimaConsulta(data);
		negocio.salvar(historico);
		EHistoricoConsultaDFe outro = new EHistoricoConsultaDFe();
		outro.setCnpjBaseDest(cnpjBase);
		outro.setDataUltimaConsulta(data);
		// A second, separate object with the same CNPJ base is saved; the count below proves that
		// salvar updated the existing row instead of inserting another one.
		negocio.salvar(outro);
		JpaDaoImplJse.closeCurrentEntityManager();

		// The date is read back through the dedicated query for the base and compared to the
		// millisecond.
		assertEquals(data.getTime(), negocio.consultarDataUltimaConsultaPorCnpjBase(cnpjBase).getTime());
		Number total = (Number) negocio.getDaoService().executarJpaqlUniqueResult(
				"select count(h) from EHistoricoConsultaDFe h where h.cnpjBaseDest = :cnpj",
				Collections.singletonMap("cnpj", cnpjBase));
		// Exactly one history row per CNPJ base after two saves.
		assertEquals(1, total.intValue());
	}

	@Test
	public void textoLobGravadoComoTextoDaColuna() throws Exception {
		// The anonymous subclass records EEmailProcessado as its superclass type argument, which,
		// unlike a plain new ObjetoNegocio<Object>(), is readable at run time.
		ObjetoNegocio<EEmailProcessado> negocio = new ObjetoNegocio<EEmailProcessado>() {
			private static final long serialVersionUID = 1L;
		};
		String cnpjBase = cnpjBaseUnico();
		StringBuilder assunto = new StringBuilder("Nota fiscal eletr\u00f4nica autorizada ");
		// The loop appends the current length until the text reaches 5000 characters; the
		// 34-character prefix gets "34", then "36", "38" and so on. The prefix also holds a
		// non-ASCII letter, so encoding is checked too.
		while (assunto.length() < 5000) {
			assunto.append(assunto.length());
		}
		EEmailProcessado email = new EEmailProcessado();
		email.setCpnjBase(cnpjBase);
		email.setAssunto(assunto.toString());
		email.setDataEnvio(new Date());
		negocio.incluir(email, false);
		JpaDaoImplJse.closeCurrentEntityManager();

		EEmailProcessado filtro = new EEmailProcessado();
		filtro.setCpnjBase(cnpjBase);
		// Reading through the entity must return the full subject unchanged.
		assertEquals(assunto.toString(), negocio.consultarObjeto(filtro).getAssunto());
		// The native query reads the raw column. Equality with a plain String list shows that the
		// column holds the text itself rather than a large-object reference.
		List<?> colunas = negocio.getDaoService().executeNativeQuery(
				"select assunto from email_processado where cnpj_base = :cnpj", Collections.singletonMap("cnpj", cnpjBase));
		assertEquals(Collections.singletonList(assunto.toString()), colunas);
	}

	@Test
	public void distribuicaoPorUmNsuGravadaERelida() throws Exception {
		// A distribution request for a single NSU, 42, for a fresh CNPJ in homologation.
		EDistribuicao distribuicao = new EDistribuicao().setDistDFe(new DistDFe_1_00(VERSAO_ME.DIST_NFE_1_00,
				TIPO_AMBIENTE.HOMOLOGACAO, UF.fromSigla("SP"), new UCpfCnpj(cnpjBaseUnico() + "000199"), null, 42L));
		ObjetoNegocio<Object> negocio = new ObjetoNegocio<Object>();
		negocio.getDaoService().incluir(distribuicao);
		JpaDaoImplJse.closeCurrentEntityManager();

		EDistribuicao lida = (EDistribuicao) negocio.getDaoService().executarJpaqlUniqueResult(
				"select d from EDistribuicao d where d.id = :id", Collections.singletonMap("id", distribuicao.getId()));
		// After reloading, the version, the NSU and the query type CONS_NSU must be restored, the
		// last one following from the request having an NSU.
		assertEquals(VERSAO_ME.DIST_NFE_1_00, lida.getVersaoME());
		assertEquals(Long.valueOf(42L), lida.getNsuConsulta());
		assertEquals(TIPO_CONSULTA.CONS_NSU, lida.getTipoConsulta());
	}

	@Test
	public void filialDaEmpresaGravadaEhAQueOSqlNativoDaContingenciaEncontraPeloCnpj() throws Exception {
		ObjetoNegocio<EFilial> negocio = new ObjetoNegocio<EFilial>() {
			private static final long serialVersionUID = 1L;
		};
		String cnpjBase = cnpjBaseUnico();
		String cnpj = cnpjBase + "000199";
		// Company, its parameters with an A3 certificate, the municipality, the branch and a user
		// with access to it are inserted in dependency order.
		EEmpresa empresa = new EEmpresa();
		empresa.setCnpjBase(new UCpfCnpj(cnpjBase));
		empresa.setRazaoSocial("Empresa " + cnpjBase);
		negocio.getDaoService().incluir(empresa);
		EParametrosEmpresa parametros = new EParametrosEmpresa();
		parametros.setEmpresa(empresa);
		parametros.setTipoCertificado(TipoCertificado.A3);
		negocio.getDaoService().incluir(parametros);
		EMunicipio municipio = new EMunicipio();
		municipio.setNomeMunicipio("Sao Paulo");
		municipio.setUf(UF.fromSigla("SP"));
		negocio.getDaoService().incluir(municipio);
		EFilial filial = new EFilial();
		filial.setCnpj(new UCpfCnpj(cnpj));
		filial.setEMunicipio(municipio);
		filial.setEEmpresa(empresa);
		negocio.incluir(filial, false);
		EUsuario usuario = new EUsuario();
		usuario.setUsername("u" + cnpj);
		usuario.getFiliaisComAcesso().add(filial);
		negocio.getDaoService().incluir(usuario);

		// JPA requires an active transaction for executeUpdate, so an explicit manager and
		// transaction wrap the native insert, and commit makes the row visible to the business
		// lookup.
		EntityManager em = JpaDaoImplJse.openCurrentEntityManager();
		em.getTransaction().begin();
		// The contingency configuration is written through native SQL for model 55, using the
		// sequence for its id, with automatic mode on.
		em.createNativeQuery("insert into configuracao_contingencia (id_configuracao_contingencia, filial_id, modelo, "
				+ "justificativa, automatico) values (nextval('seq_id_configuracao_contingencia'), ?, 55, ?, true)")
				.setParameter(1, filial.getId()).setParameter(2, "SEFAZ fora do ar").executeUpdate();
		em.getTransaction().commit();
		JpaDaoImplJse.closeCurrentEntityManager();

		// The business class must find that row by the branch CNPJ and model 55.
		ConfiguracaoContingencia config = new NConfiguracaoContingencia().consultarConfiguracaoContingencia(cnpj, 55);
		assertEquals("SEFAZ fora do ar", config.getJustificativa());
		assertTrue(config.isAutomatico());
		EUsuario filtro = new EUsuario();
		filtro.setUsername("u" + cnpj);
		EUsuario lido = negocio.getDaoService().consultarObjeto(filtro);
		// Walking user → branch → municipality → UF on the reloaded user checks that these
		// associations were persisted.
		assertEquals(UF.fromSigla("SP"), lido.getFiliaisComAcesso().get(0).getEMunicipio().getUf());
		// Closed again so NEmpresa below starts with a fresh manager.
		JpaDaoImplJse.closeCurrentEntityManager();

		NEmpresa nEmpresa = new NEmpresa();
		assertEquals("Empresa " + cnpjBase, nEmpresa.consultarFilial(new UCpfCnpj(cnpj)).getEEmpresa().getRazaoSocial());
		// True because the company's parameters carry a certificate type.
		assertTrue(nEmpresa.empresaTemCertificadoQuietly(new UCpfCnpj(cnpj)));
		try {
			// A newly generated CNPJ has no company, so the lookup must throw.
			nEmpresa.consultar(new UCpfCnpj(cnpjBaseUnico() + "000199"));
			fail("empresa inexistente encontrada");
		} catch (NaoEncontradoException e) {
			// esperado
		}
	}

	@Test
	public void nfeEmEpecComEventoGravadaEReconsultadaPeloModeloNovo() throws Exception {
		String cnpj = cnpjBaseUnico() + "000199";
		// The partial key gets a random number from the nanoTime remainder below 10^9. The EPEC
		// emission type and an 8-digit code are appended, and the check digit is computed over the
		// 43 characters, giving a valid 44-character key.
		String semDv = ChaveAcesso.montarChaveAcessoParcial(cnpj, UF.fromSigla("SP"), new Date(), MODELO_ME.NFE, 1,
				System.nanoTime() % 1000000000L) + TIPO_EMISSAO.EPC.getValue() + "12345678";
		ChaveAcesso chave = new ChaveAcesso(semDv + ChaveAcesso.calculaDigitoVerificador(semDv));
		NFe nfe = new NFe();
		nfe.setChaveAcesso(chave.getNoMask());
		nfe.setTipoAmbiente(TIPO_AMBIENTE.HOMOLOGACAO.getValue());
		nfe.setTipoEmissao(TIPO_EMISSAO.EPC.getValue());
		nfe.setDocumentoEmitente(cnpj);
		nfe.setStatusImpressaoType(StatusImpressao.IMPRESSO);
		// The document points to the note and is also added to the note's collection, so both
		// sides of the relation agree before insert.
		DocumentoNFe documento = new DocumentoNFe();
		documento.setDFe(nfe);
		documento.setChaveAcesso(chave.getNoMask());
		documento.setDados("<NFe xmlns=\"http://www.portalfiscal.inf.br/nfe\"/>");
		documento.setDataCriacao(new Date());
		nfe.getDocumentos().add(documento);
		EventoNFe evento = new EventoNFe();
		evento.setChaveAcesso(chave.getNoMask());
		evento.setTipoAmbiente(nfe.getTipoAmbiente());
		evento.setTipoEventoType(TIPO_EVENTO_DFE.EPEC_NFE);
		evento.setProtocoloRegistro("135000000000001");
		// With this protocol and status code, the event is treated as homologated, as asserted
		// below.
		evento.setCstat(136);
		DocumentoEventoDFe xmlEvento = new DocumentoEventoDFe();
		xmlEvento.setEventoDFe(evento);
		xmlEvento.setDados("<procEventoNFe/>");
		evento.setDocumento(xmlEvento);
		NLoteME nLoteME = NLoteME.getInstance();
		// The note is inserted before its event, which refers to the same access key.
		nLoteME.getDaoService().incluir(nfe);
		nLoteME.getDaoService().incluir(evento);
		JpaDaoImplJse.closeCurrentEntityManager();

		// Reads the note back by key, model and environment in the newer model; the emitter
		// document must match the CNPJ used.
		DFe lido = nLoteME.consultarDFeNoModeloNovo(chave, MODELO_ME.NFE, TIPO_AMBIENTE.HOMOLOGACAO);
		assertEquals(cnpj, lido.getDocumentoEmitenteType().getNoMask());
		// The reprint lookup returns the current document, whose XML must equal what was stored.
		assertEquals(documento.getDados(), nLoteME.consultarDFeParaReimpressao(chave).getDocumentoVigente().getDados());
		// The EPEC query for the key must return the single event with its stored XML.
		List<EventoDFe> epec = NEventoDFe.getInstance().findEventosEpecHomologadosModeloNovo(
				Arrays.asList(chave.getNoMask()), nfe.getTipoAmbiente(), MODELO_ME.NFE);
		assertEquals(1, epec.size());
		assertTrue(epec.get(0).getStatusEventoType().isHomologado());
		assertEquals("<procEventoNFe/>", epec.get(0).getDocumento().getDados());

		// Changes the print status on the loaded note; the update must report success, and a fresh
		// read must see REIMPRESSO.
		lido.setStatusImpressaoType(StatusImpressao.REIMPRESSO);
		assertTrue(nLoteME.atualizaStatusImpressaoNoModeloNovoDeDados(lido));
		JpaDaoImplJse.closeCurrentEntityManager();
		assertEquals(StatusImpressao.REIMPRESSO, nLoteME.consultarDFeNoModeloNovo(chave, MODELO_ME.NFE,
				TIPO_AMBIENTE.HOMOLOGACAO).getStatusImpressaoType());
	}
}
