/*
 * Draws 1000 session numbers and checks that each one equals current() right after next() and lies
 * between 0 and 999999.
 */
package br.com.zenmeren.me.processamento.sat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ControleNumeroSessoesTest {

	@Test
	public void numeroDeSessaoTemSeisDigitosNoMaximo() {
		ControleNumeroSessoes controle = new ControleNumeroSessoes();
		for (int i = 0; i < 1000; i++) {
			int sessao = controle.next();
			assertEquals(sessao, controle.current());
			assertTrue(sessao >= 0 && sessao <= 999999);
		}
	}
}
