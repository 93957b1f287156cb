/*
 * Exercises business classes of the emission engine against a PostgreSQL database through the
 * oobj-nfe-motor persistence unit. The unit is created once per class. Each test that writes rows
 * does so under a freshly generated emitter CNPJ, so runs sharing the database do not see each
 * other's notes. Helpers build NF-e entities from the 4.00 test document, homologation series 1
 * inutilizations and contingency activations. Tests close the current entity manager between
 * writing and reading, so the business call under test opens a new one, and the @After hook closes
 * whatever a test leaves open. One test only builds a JPQL parameter map and needs no rows.
 */
package br.com.zenmeren.me.negocio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.xmlbeans.XmlOptions;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.utils.core.dao.jpa.jse.JpaDaoImplJse;
import org.utils.core.listagem.ValueListInfo;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.STATUS_INUT;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.TIPO_EMISSAO;
import br.com.zenmeren.me.AverbacaoFiltro;
import br.com.zenmeren.me.entidade.EAcionamentoContingencia;
import br.com.zenmeren.me.entidade.EAverbacao;
import br.com.zenmeren.me.entidade.EFiltroMensagemEletronica;
import br.com.zenmeren.me.entidade.EInutilizacao;
import br.com.zenmeren.me.entidade.EMensagemEletronicaPojo;
import br.com.zenmeren.me.entidade.ENFe;
import br.com.zenmeren.me.entidade.STATUS;
import br.com.zenmeren.me.entidade.WrappersVersaoTest;
import br.com.zenmeren.nfe.entidade.EEmpresa;
import br.com.zenmeren.nfe.entidade.EFilial;
import br.com.zenmeren.nfe.entidade.EMunicipio;
import br.com.zenmeren.nfe.entidade.EUsuario;
import br.com.zenmeren.nfe.negocio.ObjetoNegocio;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;
import br.com.zenmeren.util.exception.ValidacaoException;
import br.inf.portalfiscal.nfe4_00.NfeProcDocument;

/**
 * As classes de negocio das listagens do motor no PostgreSQL: buracos de numeracao, inutilizacao homologada,
 * averbacoes e acionamentos de contingencia, sobre NF-e gravadas a partir do documento 4.00 de teste.
 */
public class NegocioMePostgresTest {

	/** A unidade de persistencia, criada como o RecepcaoMain a cria. */
	@BeforeClass
	public static void criarUnidade() {
		// Runs once before any test, so every helper and business class below can open entity
		// managers from this factory.
		JpaDaoImplJse.createEntityManagerFactory("oobj-nfe-motor");
	}

	@After
	public void fecharEntityManager() {
		// Runs after every test, including failed ones, so the next test never inherits an entity
		// manager or its loaded objects.
		JpaDaoImplJse.closeCurrentEntityManager();
	}

	/**
	 * Builds a 14-character CNPJ from an 8-digit base and a fixed six-digit suffix; for example, a
	 * nanoTime remainder of 12345678 gives 22345678000199, which isolates each run's rows by
	 * emitter.
	 */
	private static String cnpjUnico() {
		return String.valueOf(10000000L + System.nanoTime() % 90000000L) + "000199";
	}

	/**
	 * One shared business object whose DAO service inserts the raw entities that the tests need
	 * before calling the class under test.
	 */
	private static final ObjetoNegocio<Object> DAO = new ObjetoNegocio<Object>();

	/** NF-e do documento 4.00 de teste (emitida em 10/01/2020, serie 1, homologacao) com outro emitente e numero. */
	private static ENFe gravarNFe(String cnpj, int numero) throws Exception {
		// The resource is parsed with the nfeProc document type forced, so the cast-free
		// getNfeProc chain below works on the test XML.
		NfeProcDocument proc = NfeProcDocument.Factory.parse(WrappersVersaoTest.ler("procNFe-4.00.xml"),
				new XmlOptions().setDocumentType(NfeProcDocument.type));
		// The emitter CNPJ is replaced before the entity is built from the XML, so the stored note
		// belongs to the caller's unique emitter.
		proc.getNfeProc().getNFe().getInfNFe().getEmit().setCNPJ(cnpj);
		ENFe nfe = (ENFe) EMensagemEletronicaPojo.newMensagemEletronica(MODELO_ME.NFE);
		nfe.setXmlObject(proc.getNfeProc().getNFe());
		nfe.ligarAoXml(true);
		nfe.setNumrDocumentoFiscal(numero);
		// Inserts immediately; callers close the entity manager afterwards before querying.
		DAO.getDaoService().incluir(nfe);
		return nfe;
	}

	/**
	 * Every field except CNPJ, range and status is fixed (homologation, SP, 2020, NF-e, series 1,
	 * version 4.00), matching the series and environment used by the listings and the business-key
	 * lookup in these tests.
	 */
	private static EInutilizacao inutilizacao(String cnpj, int ini, int fim, STATUS_INUT status) {
		EInutilizacao inut = new EInutilizacao();
		inut.setCnpjEmit(new UCpfCnpj(cnpj));
		inut.setTpAmb(TIPO_AMBIENTE.HOMOLOGACAO);
		inut.setUf(UF.fromSigla("SP"));
		inut.setAno(2020);
		inut.setModelo(MODELO_ME.NFE);
		inut.setSerie(1);
		inut.setNIni(ini);
		inut.setNFim(fim);
		inut.setJustificativa("Numeracao pulada por falha no sistema");
		inut.setStatus(status);
		inut.setVersao("4.00");
		inut.setDataCriacao(new Date());
		inut.setTipo(1);
		return inut;
	}

	/**
	 * clear() zeroes the time fields, so the result is local midnight, and the month is shifted to
	 * Calendar's zero-based value; data(2020, 1, 31) is January 31, 2020 at 00:00.
	 */
	private static Date data(int ano, int mes, int dia) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(ano, mes - 1, dia);
		return c.getTime();
	}

	@Test
	public void buracoEInutilizacaoEntreAsNotasEmitidas() throws Exception {
		// Notes 3, 4 and 8 plus a homologated inutilization of 6-7 leave only number 5 unaccounted
		// for between the first and last note.
		String cnpj = cnpjUnico();
		for (int numero : new int[] { 3, 4, 8 }) {
			gravarNFe(cnpj, numero);
		}
		DAO.getDaoService().incluir(inutilizacao(cnpj, 6, 7, STATUS_INUT.HOMOLOGADA));
		// Closing here makes the listing below read what was committed instead of the entities
		// still held by this manager.
		JpaDaoImplJse.closeCurrentEntityManager();

		List<PeriodoBuracoNumeracao> periodos = new NBuracosNumeracao().listarBuracosNumeracao(new UCpfCnpj(cnpj),
				MODELO_ME.NFE, "1", TIPO_AMBIENTE.HOMOLOGACAO, data(2020, 1, 1), data(2020, 1, 31), null, null);
		StringBuilder texto = new StringBuilder();
		for (PeriodoBuracoNumeracao periodo : periodos) {
			texto.append(periodo.getTipo()).append(' ').append(periodo.getInicio()).append('-').append(periodo.getFim()).append(';');
		}
		// Each period is rendered as "TYPE start-end;". Without number limits nothing is reported
		// before note 3 or after note 8, so only gap 5-5 and inutilization 6-7 appear.
		assertEquals("BURACO 5-5;INUTILIZACAO 6-7;", texto.toString());

		// com o numero inicial informado, o buraco antes da primeira nota comeca nele
		periodos = new NBuracosNumeracao().listarBuracosNumeracao(new UCpfCnpj(cnpj), MODELO_ME.NFE, "1",
				TIPO_AMBIENTE.HOMOLOGACAO, data(2020, 1, 1), data(2020, 1, 31), 1, 8);
		assertEquals("BURACO 1-2", periodos.get(0).getTipo() + " " + periodos.get(0).getInicio() + "-" + periodos.get(0).getFim());
	}

	@Test
	public void inutilizacaoRejeitadaEHomologadaDepoisNaoMudaMais() throws Exception {
		String cnpj = cnpjUnico();
		NInutilizacaoME negocio = new NInutilizacaoME();
		// The first save stores the range as rejected; the next save of the same business key must
		// update that row.
		negocio.incluirOuAlterar(inutilizacao(cnpj, 10, 12, STATUS_INUT.REJEITADA));
		JpaDaoImplJse.closeCurrentEntityManager();

		EInutilizacao homologada = inutilizacao(cnpj, 10, 12, STATUS_INUT.HOMOLOGADA);
		homologada.setNProt(135200000000009L);
		homologada.setDhRecebimento(new Date());
		// Same CNPJ, range and fixed fields as the rejected one, now homologated with a protocol,
		// so incluirOuAlterar finds the existing row and replaces its status.
		negocio.incluirOuAlterar(homologada);
		JpaDaoImplJse.closeCurrentEntityManager();

		// The lookup template carries a null status, so the business key is matched on the other
		// fields alone.
		EInutilizacao lida = negocio.consultarPorChaveNegocial(inutilizacao(cnpj, 10, 12, null));
		assertEquals(STATUS_INUT.HOMOLOGADA, lida.getStatus());
		assertEquals(Long.valueOf(135200000000009L), lida.getNProt());
		// A further save of an already homologated range must be refused with ValidacaoException;
		// any other outcome fails the test.
		try {
			negocio.incluirOuAlterar(homologada);
			fail("inutilizacao homologada alterada");
		} catch (ValidacaoException e) {
			// esperado
		}
	}

	@Test
	public void averbacaoListadaPelaChaveSoParaQuemVeAFilial() throws Exception {
		// A note with its own emitter and number 21, so the access key used in the filter matches
		// only this insurance record.
		ENFe nfe = gravarNFe(cnpjUnico(), 21);
		EAverbacao averbacao = new EAverbacao();
		averbacao.setMensagemEletronica(nfe);
		averbacao.setSeguradora("Seguradora Teste");
		averbacao.setProtocolo("AVB-1");
		averbacao.setData(new Date());
		averbacao.setStatus(STATUS.SUCESSO);
		DAO.getDaoService().incluir(averbacao);
		JpaDaoImplJse.closeCurrentEntityManager();

		AverbacaoFiltro filtro = new AverbacaoFiltro();
		filtro.setChaveAcesso(nfe.getChaveAcessoString());
		// An admin user sees the record without any branch access.
		EUsuario admin = new EUsuario();
		admin.setAdmin(true);
		filtro.setUsuarioLogado(admin);
		List<EAverbacao> lista = NAverbacao.getInstance().listarAverbacoes(filtro, new ValueListInfo()).getList();
		assertEquals(1, lista.size());
		assertEquals("AVB-1", lista.get(0).getProtocolo());

		// A plain user with no admin flag and no branches gets an empty list for the same key.
		filtro.setUsuarioLogado(new EUsuario());
		assertTrue(NAverbacao.getInstance().listarAverbacoes(filtro, new ValueListInfo()).getList().isEmpty());
	}

	@Test
	public void listagemDeNotasSoDasFiliaisQueOUsuarioMonitora() {
		// Only the CNPJ of this branch is in the user's access list; the filter asks for it and
		// for one more CNPJ.
		EFilial monitorada = new EFilial();
		monitorada.setCnpj(new UCpfCnpj("11222333000181"));
		EUsuario usuario = new EUsuario();
		usuario.setFiliaisComAcesso(Arrays.asList(monitorada));
		EFiltroMensagemEletronica filtro = new EFiltroMensagemEletronica();
		filtro.setUsuarioLogado(usuario);
		filtro.setModelo(MODELO_ME.NFE);
		filtro.setListaCnpjEmit(Arrays.asList(new UCpfCnpj("11222333000181"), new UCpfCnpj("44555666000122")));
		Map<String, Object> params = new HashMap<String, Object>();
		// Builds the query without running it; the parameter map is the only output checked.
		NLoteME.buildJpql(filtro, params);
		// The CNPJ the user does not monitor is dropped, leaving a single entry under cnpjsEmit.
		assertEquals(Arrays.asList("11222333000181"), params.get("cnpjsEmit"));
	}

	@Test
	public void acionamentoEmAbertoEUltimosAcionamentosDaFilial() throws Exception {
		// Company, municipality and branch are inserted in this order because the branch refers to
		// both; activations then hang off the branch.
		EEmpresa empresa = new EEmpresa();
		String cnpj = cnpjUnico();
		empresa.setCnpjBase(new UCpfCnpj(cnpj.substring(0, 8)));
		empresa.setRazaoSocial("Empresa " + cnpj);
		DAO.getDaoService().incluir(empresa);
		EMunicipio municipio = new EMunicipio();
		municipio.setNomeMunicipio("Sao Paulo");
		municipio.setUf(UF.fromSigla("SP"));
		DAO.getDaoService().incluir(municipio);
		EFilial filial = new EFilial();
		filial.setCnpj(new UCpfCnpj(cnpj));
		filial.setEMunicipio(municipio);
		filial.setEEmpresa(empresa);
		DAO.getDaoService().incluir(filial);

		NAcionamentoContingencia negocio = new NAcionamentoContingencia();
		// Offsets in milliseconds: 7200000 is two hours, 3600000 one hour and 600000 ten minutes,
		// so one activation ended an hour ago and the other started ten minutes ago and ends in an
		// hour.
		long agora = System.currentTimeMillis();
		EAcionamentoContingencia encerrado = acionamento(filial, new Date(agora - 7200000L), new Date(agora - 3600000L));
		negocio.incluir(encerrado, false);
		EAcionamentoContingencia aberto = acionamento(filial, new Date(agora - 600000L), new Date(agora + 3600000L));
		negocio.incluir(aberto, false);
		JpaDaoImplJse.closeCurrentEntityManager();

		// Only the activation whose interval contains the current time counts as open.
		List<EAcionamentoContingencia> abertos = negocio.listarAcionamentosEmAberto(filial).getList();
		assertEquals(1, abertos.size());
		assertEquals(aberto.getId(), abertos.get(0).getId());
		// Both SVC_AN activations come back, the later-starting open one first, then the closed
		// one.
		List<EAcionamentoContingencia> ultimos = negocio.listarAcionamentos(filial, TIPO_EMISSAO.SVC_AN).getList();
		assertEquals(Arrays.asList(aberto.getId(), encerrado.getId()),
				Arrays.asList(ultimos.get(0).getId(), ultimos.get(1).getId()));
		assertEquals(2, ultimos.size());
		// No activation of the FS emission type exists for this branch, so that listing is empty.
		assertTrue(negocio.listarAcionamentos(filial, TIPO_EMISSAO.FS).getList().isEmpty());
	}

	/**
	 * Fixes model NF-e, emission type SVC_AN and per-branch scope; only the branch and the
	 * interval vary.
	 */
	private static EAcionamentoContingencia acionamento(EFilial filial, Date inicio, Date fim) {
		EAcionamentoContingencia acionamento = new EAcionamentoContingencia();
		acionamento.setFilial(filial);
		acionamento.setModelo(MODELO_ME.NFE);
		acionamento.setTipoEmissao(TIPO_EMISSAO.SVC_AN);
		acionamento.setTipoAcionamento(EAcionamentoContingencia.TIPO_ACIONAMENTO.POR_FILIAL);
		acionamento.setJustificativa("SEFAZ de origem fora do ar");
		acionamento.setDataInicial(inicio);
		acionamento.setDataFinal(fim);
		return acionamento;
	}
}
