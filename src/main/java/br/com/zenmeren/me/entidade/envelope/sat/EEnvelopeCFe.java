/*
 * An envelope for sending a CFe, whose identification is the inherited identification prefixed
 * with ENV-.
 */
package br.com.zenmeren.me.entidade.envelope.sat;

public class EEnvelopeCFe extends EEnvelopeSat {
	private static final long serialVersionUID = 1L;

	@Override
	public String getIdentificacao() {
		return new StringBuilder("ENV").append('-').append(super.getIdentificacao()).toString();
	}
}
