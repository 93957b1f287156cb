package br.com.zenmeren.model.support;

import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.util.IChaveAcesso;

/**
 * Chave de unicidade de um documento fiscal (coluna chave_unica): o que identifica o documento na
 * SEFAZ sem o que muda entre tentativas de emissao (data, tipo de emissao, codigo numerico e
 * digito): UF, CNPJ/CPF do emitente, modelo, serie e numero, mais o ambiente.
 */
public class ChaveUnicaUtil {

	private ChaveUnicaUtil() {
	}

	/**
	 * @param complementos partes acrescentadas ao fim, na ordem dada
	 */
	public static String getChaveUnica(IChaveAcesso chaveAcesso, TIPO_AMBIENTE ambiente, String... complementos) {
		String chave = chaveAcesso.getNoMask();
		StringBuilder sb = new StringBuilder(33);
		// From a 44-digit key, characters 0-1 (UF) and 6-33 (CNPJ/CPF, modelo, serie, numero) give
		// 30 characters. Year-month, tpEmis, cNF and DV are left out. A key shorter than 34
		// characters throws.
		sb.append(chave, 0, 2).append(chave, 6, 34);
		if (ambiente != null) {
			sb.append(ambiente.getValueString());
		}
		if (complementos != null) {
			for (String complemento : complementos) {
				sb.append(complemento);
			}
		}
		return sb.toString();
	}
}
