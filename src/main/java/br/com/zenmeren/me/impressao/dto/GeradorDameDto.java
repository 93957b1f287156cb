/*
 * Mutable holder for an XML string and the values sent with it to a generator: a VERSAO_ME, a
 * custom string, nProt and dhProt, a QR code, mensagemFisco, nProtCancelamento and dhRegEvento, a
 * copy count and Pix data. It has only the default constructor and plain getters and setters with
 * no checks, so every field stays null until it is set.
 */
package br.com.zenmeren.me.impressao.dto;

import br.com.zenmeren.dfeholder.enums.VERSAO_ME;

import java.util.Date;

public class GeradorDameDto {
	private String xml;
	private VERSAO_ME versao;
	private String custom;
	/**
	 * Boxed Long, Date and Integer fields can hold null, and GeradorDameDtoFactory passes null for
	 * any value a caller leaves out.
	 */
	private Long nProt;
	private Date dhProt;
	private String qrCode;
	private String mensagemFisco;
	private Long nProtCancelamento;
	private Date dhRegEvento;
	private Integer copiasDfePainel;
	private String dadosPix;

	public String getXml() {
		return xml;
	}

	public void setXml(String xml) {
		this.xml = xml;
	}

	public String getCustom() {
		return custom;
	}

	public void setCustom(String custom) {
		this.custom = custom;
	}

	public Long getnProt() {
		return nProt;
	}

	public void setnProt(Long nProt) {
		this.nProt = nProt;
	}

	public Date getDhProt() {
		return dhProt;
	}

	public void setDhProt(Date dhProt) {
		this.dhProt = dhProt;
	}

	public String getQrCode() {
		return qrCode;
	}

	public void setQrCode(String qrCode) {
		this.qrCode = qrCode;
	}

	public String getMensagemFisco() {
		return mensagemFisco;
	}

	public void setMensagemFisco(String mensagemFisco) {
		this.mensagemFisco = mensagemFisco;
	}

	public Long getnProtCancelamento() {
		return nProtCancelamento;
	}

	public void setnProtCancelamento(Long nProtCancelamento) {
		this.nProtCancelamento = nProtCancelamento;
	}

	public Date getDhRegEvento() {
		return dhRegEvento;
	}

	public void setDhRegEvento(Date dhRegEvento) {
		this.dhRegEvento = dhRegEvento;
	}

	public Integer getCopiasDfePainel() {
		return copiasDfePainel;
	}

	public void setCopiasDfePainel(Integer copiasDfePainel) {
		this.copiasDfePainel = copiasDfePainel;
	}

	public String getDadosPix() {
		return dadosPix;
	}

	public void setDadosPix(String dadosPix) {
		this.dadosPix = dadosPix;
	}

	public VERSAO_ME getVersao() {
		return versao;
	}

	public void setVersao(VERSAO_ME versao) {
		this.versao = versao;
	}
}
