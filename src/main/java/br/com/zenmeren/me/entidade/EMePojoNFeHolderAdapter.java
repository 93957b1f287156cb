package br.com.zenmeren.me.entidade;

import br.com.zenmeren.dfeholder.nfe.NFeHolder;
import br.com.zenmeren.me.ITransportador;
import br.com.zenmeren.util.UCpfCnpj;

/**
 * <pre>
 * Adapter para NFeHolder, sem relacionamentos com outras classes e somente 
 * acessadores com leitura.
 * </pre>
 *
 */
public class EMePojoNFeHolderAdapter extends EMePojoDFeHolderAdapter implements NFeHolder {

	
	public EMePojoNFeHolderAdapter(EMensagemEletronicaPojo eme) {
		super(eme);
	}

	@Override
	public UCpfCnpj getCpfCnpjTransportador() {
		// Assumes the NFe XML implements ITransportador; otherwise this throws ClassCastException.
		return ((ITransportador) eme.getMeXml()).getCpfCnpjTransp();
	}

}
