package br.com.zenmeren.me.negocio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.utils.core.dao.jpa.jse.JpaDaoImplJse;

import br.com.zenmeren.me.entidade.EHistoricoConsultaDFe;
import br.com.zenmeren.nfe.negocio.ObjetoNegocio;
import br.com.zenmeren.recebe.entidade.EEmailProcessado;
import br.com.zenmeren.util.exception.NaoEncontradoException;

/**
 * Entidades gravadas e relidas no PostgreSQL da unidade oobj-nfe-motor (127.0.0.1:5432/test, ou o banco das
 * propriedades hibernate.connection.*), pelas classes de negocio.
 */
public class PersistenciaPostgresTest {

	@After
	public void fecharEntityManager() {
		JpaDaoImplJse.closeCurrentEntityManager();
	}

	private static String cnpjBaseUnico() {
		return String.valueOf(10000000L + System.nanoTime() % 90000000L);
	}

	@Test
	public void salvarHistoricoIncluiUmaVezEConsultaPeloCnpjBase() throws Exception {
		NHistoricoConsultaDFe negocio = NHistoricoConsultaDFe.getInstance();
		String cnpjBase = cnpjBaseUnico();
		try {
			negocio.consultarPorCnpjBase(cnpjBase);
			fail("historico inexistente foi encontrado");
		} catch (NaoEncontradoException e) {
			// esperado
		}

		Date data = new Date(1700000000123L);
		EHistoricoConsultaDFe historico = new EHistoricoConsultaDFe();
		historico.setCnpjBaseDest(cnpjBase);
		historico.setDataUltimaConsulta(data);
		negocio.salvar(historico);
		EHistoricoConsultaDFe outro = new EHistoricoConsultaDFe();
		outro.setCnpjBaseDest(cnpjBase);
		outro.setDataUltimaConsulta(data);
		negocio.salvar(outro);
		JpaDaoImplJse.closeCurrentEntityManager();

		assertEquals(data.getTime(), negocio.consultarDataUltimaConsultaPorCnpjBase(cnpjBase).getTime());
		Number total = (Number) negocio.getDaoService().executarJpaqlUniqueResult(
				"select count(h) from EHistoricoConsultaDFe h where h.cnpjBaseDest = :cnpj",
				Collections.singletonMap("cnpj", cnpjBase));
		assertEquals(1, total.intValue());
	}

	@Test
	public void textoLobGravadoComoTextoDaColuna() throws Exception {
		ObjetoNegocio<EEmailProcessado> negocio = new ObjetoNegocio<EEmailProcessado>() {
			private static final long serialVersionUID = 1L;
		};
		String cnpjBase = cnpjBaseUnico();
		StringBuilder assunto = new StringBuilder("Nota fiscal eletr\u00f4nica autorizada ");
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
		assertEquals(assunto.toString(), negocio.consultarObjeto(filtro).getAssunto());
		List<?> colunas = negocio.getDaoService().executeNativeQuery(
				"select assunto from email_processado where cnpj_base = :cnpj", Collections.singletonMap("cnpj", cnpjBase));
		assertEquals(Collections.singletonList(assunto.toString()), colunas);
	}
}
