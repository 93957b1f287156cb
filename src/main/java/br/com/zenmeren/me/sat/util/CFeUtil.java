package br.com.zenmeren.me.sat.util;

import br.com.zenmeren.nfe.MEConfig;
import br.com.zenmeren.sat.CFeDocument;
import br.com.zenmeren.sat.CFeDocument.CFe.InfCFe;

import org.apache.commons.lang3.StringUtils;

/**
 * Utilitarios do CF-e SAT: o conteudo do QR Code do extrato e os dados do aplicativo comercial
 * (CNPJ da software house e assinatura signAC) que o motor grava no CF-e antes de envia-lo ao SAT.
 */
public final class CFeUtil {

	/** CNPJ da software house, gravado em ide/CNPJ (em branco: fica o que veio do ERP). */
	public static final String CHAVE_CNPJ_SOFTWARE_HOUSE = "CNPJ_SOFTWARE_HOUSE_SAT";

	/** Prefixo da chave de configuracao da assinatura signAC de cada contribuinte (+ CNPJ). */
	public static final String PREFIXO_CHAVE_ASSINATURA = "ASSINATURA_AC_SAT_";

	public static final String SEPARADOR_QRCODE = "|";

	private CFeUtil() {
	}

	/**
	 * @return a assinatura do aplicativo comercial (signAC) configurada para o CNPJ do contribuinte,
	 *         ou vazio quando nao ha
	 */
	public static String getAssinatura(String cnpjContribuinte) {
		// Non-digits are stripped, so "12.345.678/0001-90" and "12345678000190" both look up
		// ASSINATURA_AC_SAT_12345678000190.
		String cnpj = StringUtils.defaultString(cnpjContribuinte).replaceAll("\\D", "");
		// A null or digit-free CNPJ returns empty without reading the configuration, so the bare
		// prefix is never looked up.
		if (cnpj.isEmpty()) {
			return "";
		}
		return StringUtils.defaultString(MEConfig.getInstance().getString(PREFIXO_CHAVE_ASSINATURA + cnpj));
	}

	/** @return o CNPJ da software house configurado, ou vazio */
	public static String getCnpjSoftwareHouse() {
		return StringUtils.defaultString(MEConfig.getInstance().getString(CHAVE_CNPJ_SOFTWARE_HOUSE));
	}

	/**
	 * Conteudo do QR Code do extrato do CF-e: chave (44 digitos), data e hora da emissao
	 * (AAAAMMDDHHMMSS), valor total, CPF/CNPJ do consumidor (vazio quando nao informado) e a
	 * assinatura do QR Code, separados por "|".
	 */
	public static String buildQRCode(String chave, String timestamp, String valorTotal, String cpfCnpj,
			String assinaturaQrCode) {
		// Only the chave is reduced to digits, and the other fields go in as given. Null fields
		// become empty, so the result always has five fields and four separators.
		return new StringBuilder()
				.append(StringUtils.defaultString(chave).replaceAll("\\D", "")).append(SEPARADOR_QRCODE)
				.append(StringUtils.defaultString(timestamp)).append(SEPARADOR_QRCODE)
				.append(StringUtils.defaultString(valorTotal)).append(SEPARADOR_QRCODE)
				.append(StringUtils.defaultString(cpfCnpj)).append(SEPARADOR_QRCODE)
				.append(StringUtils.defaultString(assinaturaQrCode))
				.toString();
	}

	/** O conteudo do QR Code de um CF-e de venda emitido pelo SAT. */
	public static String buildQRCode(CFeDocument doc) {
		// doc, its CFe and its infCFe must be non-null. Ide, total and dest may be absent, and
		// then their fields come out empty.
		InfCFe infCFe = doc.getCFe().getInfCFe();
		String timestamp = null;
		String assinatura = null;
		if (infCFe.getIde() != null) {
			// Date and time are joined with no separator. If one of them is missing, only the
			// other remains.
			timestamp = StringUtils.defaultString(infCFe.getIde().getDEmi()) + StringUtils.defaultString(infCFe.getIde().getHEmi());
			assinatura = infCFe.getIde().getAssinaturaQRCODE();
		}
		String valorTotal = infCFe.getTotal() != null ? infCFe.getTotal().getVCFe() : null;
		String cpfCnpj = null;
		if (infCFe.getDest() != null) {
			// The CNPJ is used when set, otherwise the CPF. A null CPF becomes an empty field.
			cpfCnpj = infCFe.getDest().isSetCNPJ() ? infCFe.getDest().getCNPJ() : infCFe.getDest().getCPF();
		}
		return buildQRCode(infCFe.getId(), timestamp, valorTotal, cpfCnpj, assinatura);
	}
}
