/*
 * Contract for an NFe message, joining the XML message contract with contingency, CFOP, recipient
 * and carrier data. It adds getters for ICMS values, recipient IE, issuer UF, TpNF, XPed and
 * duplicatas.
 */
package br.com.zenmeren.me.entidade;

import br.com.zenmeren.me.ICFOP;
import br.com.zenmeren.me.IDestinatario;
import br.com.zenmeren.me.IInfoContingencia;
import br.com.zenmeren.me.INFe;
import br.com.zenmeren.me.ITransportador;
import br.com.zenmeren.nfe.danfe.Duplicata;
import br.com.zenmeren.util.UF;

import java.util.List;

public interface MensagemEletronicaXmlNfe extends INFe, MensagemEletronicaXml, IInfoContingencia, ICFOP, IDestinatario, ITransportador {
	public String getValorIcms();
	public String getValorIcmsST();
	public String getIeDest();
	public UF getUFEmitente();
	public Integer getTpNF();
	public String getXPed();
    public List<Duplicata> getDuplicatas();
}
