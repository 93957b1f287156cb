/*
 * Envelope carrying a motor-calculation payload and its hash. Both fields are transient, so Java
 * serialization of the envelope drops them and a deserialized copy has them null.
 */
package br.com.zenmeren.me.entidade.envelope;

import br.com.zenmeren.dto.motorcalculo.PayloadMotorCalculoDto;

public class EEnvelopeMotorCalculo extends EMensagemProcessavelNaoEnviavel {
	
	private transient PayloadMotorCalculoDto payloadMotorCalculo;
	
	private transient String hashPayload;

	public PayloadMotorCalculoDto getPayloadMotorCalculo() {
		return payloadMotorCalculo;
	}

	public void setPayloadMotorCalculo(PayloadMotorCalculoDto payloadMotorCalculo) {
		this.payloadMotorCalculo = payloadMotorCalculo;
	}

	public String getHashPayload() {
		return hashPayload;
	}

	public void setHashPayload(String hashPayload) {
		this.hashPayload = hashPayload;
	}
}
