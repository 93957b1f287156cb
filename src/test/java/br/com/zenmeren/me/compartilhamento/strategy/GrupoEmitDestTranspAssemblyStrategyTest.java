/*
 * Checks that the strategy returns only the deliverer linked to the issuer's group, matched by the
 * CNPJ root. The test stores an owner user, two CNPJ groups with different clock-based roots and
 * one delivery link per group, each holding a serialized deliverer. It then closes the entity
 * manager, asks the strategy for deliverers, and re-reads the stored link to confirm the owner and
 * the group's CNPJ list. The factory is created once per class and the current entity manager is
 * closed after each test.
 */
package br.com.zenmeren.me.compartilhamento.strategy;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.utils.core.dao.jpa.jse.JpaDaoImplJse;

import br.com.zenmeren.dfeholder.DFeDestinado;
import br.com.zenmeren.dfeholder.DocumentoFiscal;
import br.com.zenmeren.dfeholder.enums.ORIGEM_ARQUIVO;
import br.com.zenmeren.dfeholder.enums.STATUS_ARQUIVO;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.compartilhamento.EntregadorDFe;
import br.com.zenmeren.me.compartilhamento.impl.EntregadorXmlDummy;
import br.com.zenmeren.nfe.entidade.EGrupoCpfCnpj;
import br.com.zenmeren.nfe.entidade.EUsuario;
import br.com.zenmeren.nfe.negocio.ObjetoNegocio;
import br.com.zenmeren.util.UCpfCnpj;

/**
 * Vinculos de entrega gravados no PostgreSQL pela entidade e achados pelo SQL nativo da estrategia: o grupo do
 * emitente casa pela raiz do CNPJ, o vinculo de outro grupo fica de fora.
 */
public class GrupoEmitDestTranspAssemblyStrategyTest {

	/** A unidade de persistencia, criada como o RecepcaoMain a cria. */
	@BeforeClass
	public static void criarUnidade() {
		JpaDaoImplJse.createEntityManagerFactory("oobj-nfe-motor");
	}

	@After
	public void fecharEntityManager() {
		JpaDaoImplJse.closeCurrentEntityManager();
	}

	/**
	 * Derives a root from the clock so runs are unlikely to clash with rows left by earlier runs;
	 * for example, a remainder of 2345678 gives 12345678.
	 */
	private static String cnpjBaseUnico() {
		return String.valueOf(10000000L + System.nanoTime() % 90000000L);
	}

	@Test
	public void entregadorDoGrupoDoEmitenteAchadoPelaRaizDoCnpj() throws Exception {
		ObjetoNegocio<EGrupoCpfCnpjVinculoEntrega> negocio = new ObjetoNegocio<EGrupoCpfCnpjVinculoEntrega>();
		String base = cnpjBaseUnico();
		EUsuario dono = new EUsuario();
		dono.setUsername("entrega" + base);
		negocio.getDaoService().incluir(dono);
		EGrupoCpfCnpj grupoEmit = new EGrupoCpfCnpj();
		// Shares its root with the document's issuer but has a different branch suffix, so a match
		// shows the search goes by the root and not the full CNPJ.
		grupoEmit.setCpfCnpjs(Arrays.asList(base + "000280"));
		negocio.getDaoService().incluir(grupoEmit);
		EGrupoCpfCnpj outroGrupo = new EGrupoCpfCnpj();
		// A second call gives this group a different root, so its link, with the DocFinder
		// deliverer, must not be returned.
		outroGrupo.setCpfCnpjs(Arrays.asList(cnpjBaseUnico() + "000199"));
		negocio.getDaoService().incluir(outroGrupo);

		EGrupoCpfCnpjVinculoEntrega vinculo = new EGrupoCpfCnpjVinculoEntrega();
		vinculo.setGrupoEmitente(grupoEmit);
		vinculo.setUsuarioDono(dono);
		// o entregador como o vinculo o grava e le (xml do XStream)
		vinculo.setEntregadorString("<br.com.zenmeren.me.compartilhamento.impl.EntregadorXmlDummy/>");
		negocio.incluir(vinculo, false);
		EGrupoCpfCnpjVinculoEntrega outro = new EGrupoCpfCnpjVinculoEntrega();
		outro.setGrupoEmitente(outroGrupo);
		outro.setUsuarioDono(dono);
		outro.setEntregadorString("<br.com.zenmeren.me.compartilhamento.impl.EntregadorXmlDocfinder/>");
		negocio.incluir(outro, false);
		// Closing here means the strategy and the later find do not get the objects this manager
		// still holds.
		JpaDaoImplJse.closeCurrentEntityManager();

		List<EntregadorDFe> entregadores = new GrupoEmitDestTranspAssemblyStrategy()
				.montarEntregadores(new Documento(base + "000199", "98765432000198"));
		assertEquals(1, entregadores.size());
		// The class check shows the stored XStream string came back as an EntregadorXmlDummy
		// instance.
		assertEquals(EntregadorXmlDummy.class, entregadores.get(0).getClass());

		EGrupoCpfCnpjVinculoEntrega lido = JpaDaoImplJse.openCurrentEntityManager().find(EGrupoCpfCnpjVinculoEntrega.class,
				vinculo.getId());
		assertEquals("entrega" + base, lido.getUsuarioDono().getUsername());
		// Copied into an ArrayList so the comparison is list equality whatever collection type the
		// entity returns.
		assertEquals(Arrays.asList(base + "000280"), new ArrayList<String>(lido.getGrupoEmitente().getCpfCnpjs()));
	}

	/** Documento com emitente e destinatario, o que a estrategia le. */
	private static class Documento implements DocumentoFiscal, DFeDestinado {

		private static final long serialVersionUID = 1L;

		private final UCpfCnpj emitente;
		private final UCpfCnpj destinatario;

		Documento(String emitente, String destinatario) {
			this.emitente = new UCpfCnpj(emitente);
			this.destinatario = new UCpfCnpj(destinatario);
		}

		public UCpfCnpj getCpfCnpjEmitente() {
			return emitente;
		}

		public UCpfCnpj getCpfCnpjDestinatario() {
			return destinatario;
		}

		/**
		 * Everything apart from the two CNPJ getters returns null; the test relies on
		 * montarEntregadores reading only the issuer and destination.
		 */
		public String getXmlProc() {
			return null;
		}

		public ChaveAcesso getChaveAcesso() {
			return null;
		}

		public Date getDataEmissao() {
			return null;
		}

		public TIPO_AMBIENTE getTipoAmbiente() {
			return null;
		}

		public VERSAO_ME getVersao() {
			return null;
		}

		public STATUS_ARQUIVO getStatusArquivo() {
			return null;
		}

		public ORIGEM_ARQUIVO getOrigemArquivo() {
			return null;
		}

		public Date getDataHoraObtencao() {
			return null;
		}

		public Date getDataHoraProcessamentoSefaz() {
			return null;
		}
	}
}
