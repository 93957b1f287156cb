/*
 * Read-only contract for a CTe message, joining the XML message contract with contingency, CFOP
 * and recipient data. It adds getters for the Rem, Exped, Receb and Tomador parties, the start and
 * end route, the modal and the monetary values.
 */
package br.com.zenmeren.me.entidade;

import br.com.zenmeren.me.ICFOP;
import br.com.zenmeren.me.ICTe;
import br.com.zenmeren.me.IDestinatario;
import br.com.zenmeren.me.IInfoContingencia;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;

public interface MensagemEletronicaXmlCte extends ICTe, MensagemEletronicaXml, IInfoContingencia, ICFOP, IDestinatario {
	public String getMunicipioFim();
	public String getMunicipioInicio();
	public String getRazaoSocialRem();
	public UCpfCnpj getCpfReceb();
	public UCpfCnpj getCnpjReceb();
	public String getRazaoSocialExped();
	public Integer getTomador();
	/**
	 * Only Tomador also exposes IE and UF. The other parties give just CPF, CNPJ and company name,
	 * with CPF and CNPJ split into separate getters.
	 */
	public UCpfCnpj getCpfTomador();
	public UCpfCnpj getCnpjTomador();
	public String getTomadorIE();
	public UF getTomadorUF();
	public UCpfCnpj getCpfRem();
	public UCpfCnpj getCnpjRem();
	public String getRazaoSocialReceb();
	public String getRazaoSocialTomador();
	public UCpfCnpj getCpfExped();
	public UCpfCnpj getCnpjExped();
	public UF getUfInicioServico();
	public UF getUfFimServico();
	public UF getUfEmitenteServico();
	public Integer getModal();
	/**
	 * Values come back as Strings, so callers must parse them before doing any arithmetic.
	 */
	public String getVicms();
	public String getVCarga();
	public String getVTPrest();
}
