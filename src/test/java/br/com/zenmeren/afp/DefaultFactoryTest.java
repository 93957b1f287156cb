/*
 * Tests DefaultFactory replacement, caching and constructor choice. get returns one cached
 * instance per requested type, even for a replaced type. create builds a new instance on each
 * call, using the constructor that matches the arguments. set registers an instance that get then
 * returns. The nested classes offer constructors of different arity, types and visibility for the
 * factory to choose among.
 */
package br.com.zenmeren.afp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DefaultFactoryTest {

	public static class Gerador {
		final Object config;

		public Gerador() {
			this(null);
		}

		public Gerador(Object config) {
			this.config = config;
		}
	}

	public static class GeradorPeriferico extends Gerador {
		public GeradorPeriferico(String config) {
			super(config);
		}

		/**
		 * Private no-arg constructor. The test expects get to use it, since the instance it
		 * returns has config "padrao".
		 */
		private GeradorPeriferico() {
			super("padrao");
		}
	}

	public static class Fila {
		final String mecanismo;
		final String nome;
		final int tentativas;

		public Fila(String nome, int tentativas) {
			this(null, nome, tentativas);
		}

		public Fila(String mecanismo, String nome) {
			this(mecanismo, nome, 0);
		}

		private Fila(String mecanismo, String nome, int tentativas) {
			this.mecanismo = mecanismo;
			this.nome = nome;
			this.tentativas = tentativas;
		}
	}

	@Test
	public void substituicaoValeParaGetECreateESetPrevalece() {
		DefaultFactory factory = new DefaultFactory();
		// Two requested types are mapped to the same replacement class. The assertions below show
		// that get returns one shared instance for both.
		factory.replace(Gerador.class, GeradorPeriferico.class).replace(Object.class, GeradorPeriferico.class);

		Gerador unico = factory.get(Gerador.class);
		assertTrue(unico instanceof GeradorPeriferico);
		assertEquals("padrao", unico.config);
		assertSame(unico, factory.get(Gerador.class));
		assertSame("dois tipos atendidos pela mesma classe", unico, factory.get(Object.class));

		// create uses the replacement's public String constructor, so "cfg" ends up in config.
		Gerador novo = factory.create(Gerador.class, "cfg");
		assertTrue(novo instanceof GeradorPeriferico);
		assertEquals("cfg", novo.config);
		assertNotSame(novo, factory.create(Gerador.class, "cfg"));

		Gerador registrado = new Gerador();
		factory.set(Gerador.class, registrado);
		assertSame(registrado, factory.get(Gerador.class));
	}

	@Test
	public void createEscolheConstrutorPelosArgumentos() {
		Factory factory = new DefaultFactory();
		// Two Strings match Fila(String, String), which leaves tentativas at 0.
		Fila remota = factory.create(Fila.class, new Object[] { "motorcentral", "oobj_nfe_recepcao" });
		assertEquals("motorcentral", remota.mecanismo);
		assertEquals("oobj_nfe_recepcao", remota.nome);
		// A String and an int match Fila(String, int).
		Fila local = factory.create(Fila.class, "oobj_nfe_impressao", 3);
		assertEquals(3, local.tentativas);
	}

	@Test(expected = IllegalArgumentException.class)
	public void createSemConstrutorCompativelFalha() {
		// No Fila constructor accepts a single Long, so create throws IllegalArgumentException.
		new DefaultFactory().create(Fila.class, 1L);
	}

}
