/*
 * Serializable pickup summary: a company header shared in type with the pickup order, the carrier,
 * the listed protocols and a total. All parts except the total are created with the bean, so they
 * can be filled through their getters.
 */
package br.com.zenmeren.dadfe.preimpressao.resumo;

import br.com.zenmeren.dadfe.preimpressao.ordemColeta.OrdemColetaBean.Cabecalho;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Resumo da coleta: empresa, transportadora, protocolos e total.
 */
public class ResumoColetaBean implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Imported from OrdemColetaBean, so the summary header has the same fields and nested address
	 * as an order header.
	 */
	private Cabecalho cabecalho = new Cabecalho();
	private TransportadoraColetaBean transportadora = new TransportadoraColetaBean();
	/**
	 * Starts empty; each protocol is one ProtocoloBean, added through the live list from the
	 * getter.
	 */
	private List<ProtocoloBean> protocolos = new ArrayList<ProtocoloBean>();
	/**
	 * Plain text, not derived from the protocol list, so the caller keeps it in step with the
	 * listed protocols.
	 */
	private String total;

	public Cabecalho getCabecalho() {
		return cabecalho;
	}

	public void setCabecalho(Cabecalho cabecalho) {
		this.cabecalho = cabecalho;
	}

	public TransportadoraColetaBean getTransportadora() {
		return transportadora;
	}

	public void setTransportadora(TransportadoraColetaBean transportadora) {
		this.transportadora = transportadora;
	}

	public List<ProtocoloBean> getProtocolos() {
		return protocolos;
	}

	public void setProtocolos(List<ProtocoloBean> protocolos) {
		this.protocolos = protocolos;
	}

	public String getTotal() {
		return total;
	}

	public void setTotal(String total) {
		this.total = total;
	}
}
