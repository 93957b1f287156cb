/*
 * Static factory for GeradorDameDto whose three public overloads differ only in whether dadosPix
 * and qrCode are given. Each overload delegates to one private method that runs nine setters,
 * passing null for any omitted value.
 */
package br.com.zenmeren.me.impressao.dto;

import br.com.zenmeren.dfeholder.enums.VERSAO_ME;

import java.util.Date;

public class GeradorDameDtoFactory {

	/**
	 * Throwing here stops the class from being instantiated, even through reflection.
	 */
	private GeradorDameDtoFactory() {
		throw new IllegalStateException("Utility class");
	}

	/**
	 * nProtCancelamento and dhRegEvento are not among the parameters, so every object built here
	 * leaves them null.
	 */
	private static GeradorDameDto criarGeradorDameDtoComum(String xml, VERSAO_ME versao, String custom, Long nProt, Date dhProt,
			String mensagemFisco, String dadosPix, Integer copiasDfePainel, String qrCode) {

		GeradorDameDto geradorDameDto = new GeradorDameDto();
		geradorDameDto.setXml(xml);
		geradorDameDto.setVersao(versao);
		geradorDameDto.setCustom(custom);
		geradorDameDto.setnProt(nProt);
		geradorDameDto.setDhProt(dhProt);
		geradorDameDto.setMensagemFisco(mensagemFisco);
		geradorDameDto.setDadosPix(dadosPix);
		geradorDameDto.setCopiasDfePainel(copiasDfePainel);
		geradorDameDto.setQrCode(qrCode);

		return geradorDameDto;
	}

	public static GeradorDameDto criarGeradorDameDto(String xml, VERSAO_ME versao, String custom, Long nProt, Date dhProt,
			String mensagemFisco, Integer copiasDfePainel) {

		// Both dadosPix and qrCode become null.
		return criarGeradorDameDtoComum(xml, versao, custom, nProt, dhProt, mensagemFisco, null, copiasDfePainel, null);
	}

	public static GeradorDameDto criarGeradorDameDto(String xml, VERSAO_ME versao, String custom, Long nProt, Date dhProt,
			String mensagemFisco, String dadosPix, Integer copiasDfePainel) {

		// Only qrCode is left null.
		return criarGeradorDameDtoComum(xml, versao, custom, nProt, dhProt, mensagemFisco, dadosPix, copiasDfePainel, null);
	}

	public static GeradorDameDto criarGeradorDameDto(String xml, VERSAO_ME versao, String custom, Long nProt, Date dhProt,
			String mensagemFisco, String dadosPix, Integer copiasDfePainel, String qrCode) {

		return criarGeradorDameDtoComum(xml, versao, custom, nProt, dhProt, mensagemFisco, dadosPix, copiasDfePainel, qrCode);
	}

}
