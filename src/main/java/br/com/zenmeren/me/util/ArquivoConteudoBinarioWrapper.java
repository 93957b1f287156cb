package br.com.zenmeren.me.util;

/**
 * Expõe um conteúdo binário e seu nome como arquivo a entregar.
 */
public class ArquivoConteudoBinarioWrapper implements ArquivoWrapper<byte[]> {

	private String nome;
	private final byte[] conteudo;

	public ArquivoConteudoBinarioWrapper(byte[] conteudo, String nome) {
		// The array is kept and returned as given, so later changes by the caller show through
		// getConteudo.
		this.conteudo = conteudo;
		this.nome = nome;
	}

	@Override
	public String getNome() {
		return nome;
	}

	@Override
	public void setNome(String nome) {
		this.nome = nome;
	}

	@Override
	public byte[] getConteudo() {
		return conteudo;
	}
}
