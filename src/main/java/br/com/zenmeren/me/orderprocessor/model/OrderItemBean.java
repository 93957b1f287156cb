/*
 * Holds one order item as plain fields with matching getters and setters, with no validation and
 * no computed totals. Fiscal detail lives in two referenced beans, complemento and
 * CombustivelBean, and both stay null unless set.
 */
package br.com.zenmeren.me.orderprocessor.model;

import br.com.zenmeren.me.orderprocessor.complementadores.ComplementoProdutoBean;

import java.util.List;

/**
 * Item de um pedido: produto, quantidade e valores. Os dados fiscais ficam no complemento (ou no
 * provedor de complementos); o vDesc e o desconto total do item.
 */
public class OrderItemBean {

	private String cProd;

	private String xProd;

	/**
	 * Quantity, unit value and unit are kept twice, as qCom, vUnCom, uCom and as qTrib, vUnTrib,
	 * uTrib; nothing here copies one set to the other or multiplies quantity by unit value.
	 */
	private Double qCom;

	private Double vUnCom;

	private String uCom;

	private Double qTrib;

	private Double vUnTrib;

	private String uTrib;

	/**
	 * Stored as given; no total is computed from it or checked against the quantities.
	 */
	private Double vDesc;

	private Double vOutro;

	private Double vFrete;

	/**
	 * The setter keeps the caller's list reference and the getter returns that same reference, so
	 * later changes to the list show through this bean; null and empty lists are both accepted.
	 */
	private List<OrderGCredBean> gCred;

	private ComplementoProdutoBean complemento;

	private CombustivelBean combustivelBean;

	public String getcProd() {
		return cProd;
	}

	public void setcProd(String cProd) {
		this.cProd = cProd;
	}

	public String getxProd() {
		return xProd;
	}

	public void setxProd(String xProd) {
		this.xProd = xProd;
	}

	public Double getqCom() {
		return qCom;
	}

	public void setqCom(Double qCom) {
		this.qCom = qCom;
	}

	public Double getvUnCom() {
		return vUnCom;
	}

	public void setvUnCom(Double vUnCom) {
		this.vUnCom = vUnCom;
	}

	public String getuCom() {
		return uCom;
	}

	public void setuCom(String uCom) {
		this.uCom = uCom;
	}

	public Double getqTrib() {
		return qTrib;
	}

	public void setqTrib(Double qTrib) {
		this.qTrib = qTrib;
	}

	public Double getvUnTrib() {
		return vUnTrib;
	}

	public void setvUnTrib(Double vUnTrib) {
		this.vUnTrib = vUnTrib;
	}

	public String getuTrib() {
		return uTrib;
	}

	public void setuTrib(String uTrib) {
		this.uTrib = uTrib;
	}

	public Double getvDesc() {
		return vDesc;
	}

	public void setvDesc(Double vDesc) {
		this.vDesc = vDesc;
	}

	public Double getvOutro() {
		return vOutro;
	}

	public void setvOutro(Double vOutro) {
		this.vOutro = vOutro;
	}

	public Double getvFrete() {
		return vFrete;
	}

	public void setvFrete(Double vFrete) {
		this.vFrete = vFrete;
	}

	public List<OrderGCredBean> getgCred() {
		return gCred;
	}

	public void setgCred(List<OrderGCredBean> gCred) {
		this.gCred = gCred;
	}

	public ComplementoProdutoBean getComplemento() {
		return complemento;
	}

	public void setComplemento(ComplementoProdutoBean complemento) {
		this.complemento = complemento;
	}

	public CombustivelBean getCombustivelBean() {
		return combustivelBean;
	}

	public void setCombustivelBean(CombustivelBean combustivelBean) {
		this.combustivelBean = combustivelBean;
	}
}
