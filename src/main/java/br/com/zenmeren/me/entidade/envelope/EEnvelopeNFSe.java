/*
 * Envelope for NFS-e messages that adds only an ambiente of type TIPO_AMBIENTE; the processavel
 * field and its accessors are inherited from EMensagemProcessavel unchanged.
 */
package br.com.zenmeren.me.entidade.envelope;

import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;

public class EEnvelopeNFSe extends EMensagemProcessavel{

	private static final long serialVersionUID = -7595025642003689843L;
	
	private TIPO_AMBIENTE ambiente;
	
	public void setAmbiente(TIPO_AMBIENTE ambiente) {
		this.ambiente = ambiente;
	}

	public TIPO_AMBIENTE getAmbiente() {
		return ambiente;
	}
}
