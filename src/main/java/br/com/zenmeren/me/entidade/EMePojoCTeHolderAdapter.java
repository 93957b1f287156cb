/*
 * Gives CT-e party identifiers from the wrapped message's XML view. Each of the four getters first
 * tries the party's CNPJ and, when that is null, falls back to the CPF. The result is null only
 * when both are null.
 */
package br.com.zenmeren.me.entidade;

import br.com.zenmeren.dfeholder.cte.CTeHolder;
import br.com.zenmeren.util.UCpfCnpj;

/**
 * <pre>
 * Adapter para CTeHolder, sem relacionamentos com outras classes e somente 
 * acessadores com leitura.
 * </pre>
 *
 */
public class EMePojoCTeHolderAdapter extends EMePojoDFeHolderAdapter implements CTeHolder {

	
	/**
	 * Package-private, so code outside this package gets instances through
	 * EMePojoDFeHolderFactory, which picks this class for CTe models.
	 */
	EMePojoCTeHolderAdapter(EMensagemEletronicaPojo eme) {
		super(eme);
	}

	@Override
	public UCpfCnpj getCpfCnpjTomador() {
		// The cast requires getMeXml to return a MensagemEletronicaXmlCte; a null XML view gives a
		// NullPointerException on the next line.
		MensagemEletronicaXmlCte xml = (MensagemEletronicaXmlCte) eme.getMeXml();
		UCpfCnpj cnpj = xml.getCnpjTomador();
		if (cnpj != null) {
			return cnpj;
		}
		return xml.getCpfTomador();
	}
	

	@Override
	public UCpfCnpj getCpfCnpjRecebedor() {
		MensagemEletronicaXmlCte xml = (MensagemEletronicaXmlCte) eme.getMeXml();
		UCpfCnpj cnpj = xml.getCnpjReceb();
		if (cnpj != null) {
			return cnpj;
		}
		return xml.getCpfReceb();
	}
	
	@Override
	public UCpfCnpj getCpfCnpjRemetente() {
		MensagemEletronicaXmlCte xml = (MensagemEletronicaXmlCte) eme.getMeXml();
		UCpfCnpj cnpj = xml.getCnpjRem();
		if (cnpj != null) {
			return cnpj;
		}
		return xml.getCpfRem();
	}
	
	@Override
	public UCpfCnpj getCpfCnpjExpedidor() {
		MensagemEletronicaXmlCte xml = (MensagemEletronicaXmlCte) eme.getMeXml();
		UCpfCnpj cnpj = xml.getCnpjExped();
		if (cnpj != null) {
			return cnpj;
		}
		return xml.getCpfExped();
	}
	
	
}
