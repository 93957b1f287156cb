/*
 * A cancellation envelope whose identification is the inherited identification prefixed with
 * CANC-, for example CANC- followed by the message name.
 */
package br.com.zenmeren.me.entidade.envelope.sat;

public class EEnvelopeCFeCanc extends EEnvelopeSat {
	private static final long serialVersionUID = 1L;

	@Override
	public String getIdentificacao() {
		return new StringBuilder("CANC").append('-').append(super.getIdentificacao()).toString();
	}
}
