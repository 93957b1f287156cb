package br.com.zenmeren.me.entidade;

import br.com.zenmeren.dfeholder.mdfe.MDFeHolder;
import br.com.zenmeren.util.UF;

/**
 * <pre>
 * Adapter para MDFeHolder, sem relacionamentos com outras classes e somente 
 * acessadores com leitura.
 * </pre>
 *
 */
public class EMePojoMDFeHolderAdapter extends EMePojoDFeHolderAdapter implements MDFeHolder {

	private static final long serialVersionUID = 1L;
	
	public EMePojoMDFeHolderAdapter(EMensagemEletronicaPojo eme) {
		super(eme);
	}

	/**
	 * Both UF getters cast the XML to the MDFe type; the factory creates this adapter only for
	 * MDFe models.
	 */
	@Override
	public UF getUFCarregamento() {
		return ((MensagemEletronicaXmlMdfe) eme.getMeXml()).getUfCarregamento();
	}

	@Override
	public UF getUFDescarregamento() {
		return ((MensagemEletronicaXmlMdfe) eme.getMeXml()).getUfDescarregamento();
	}

}
