package br.com.zenmeren.me.entidade;

import br.com.zenmeren.dfeholder.util.ChaveAcesso;

import org.apache.commons.lang3.StringUtils;

/**
 * Leitura do TXT de pedido de reimpressao (impressao-N.txt, impressao-lote-N.txt,
 * impressao-cfe-N.txt). Uma linha por documento, campos separados por '|':
 * <pre>
 * chave de acesso[|dados do Pix]
 * IMPRESSORA|nome da impressora
 * </pre>
 * Linhas vazias sao ignoradas; a linha IMPRESSORA escolhe a impressora de todos os documentos.
 */
public class EReimpressaoUtil {

	private static final String IMPRESSORA = "IMPRESSORA";

	/**
	 * @throws IllegalArgumentException com uma chave de acesso invalida
	 */
	public EReimpressao converterStringTxtEmEReimpressao(String conteudo) {
		EReimpressao reimpressao = new EReimpressao();
		// Null content parses as empty and gives an empty request. Both LF and CRLF end a line.
		for (String linha : StringUtils.defaultString(conteudo).split("\\r?\\n")) {
			if (StringUtils.isBlank(linha)) {
				continue;
			}
			// The limit of 2 keeps any '|' inside the Pix data within the second field.
			String[] campos = linha.trim().split("\\|", 2);
			String primeiro = campos[0].trim();
			// A blank second field becomes null, so it adds no Pix entry.
			String segundo = campos.length > 1 ? StringUtils.trimToNull(campos[1]) : null;
			// Matched in any case. A later IMPRESSORA line replaces an earlier one, and one with
			// no name restores the default.
			if (IMPRESSORA.equalsIgnoreCase(primeiro)) {
				reimpressao.setImpressoraPadrao(segundo);
			} else {
				// An invalid key aborts the whole parse, and no partial request is returned.
				ChaveAcesso chave = new ChaveAcesso(primeiro);
				reimpressao.getChaves().add(chave);
				if (segundo != null) {
					// A repeated key with new Pix data overwrites the earlier data.
					reimpressao.getDadosPix().put(chave, segundo);
				}
			}
		}
		return reimpressao;
	}

	/**
	 * Impressora de um documento do pedido: o pedido traz uma so impressora para todas as chaves
	 * (linha IMPRESSORA); null quando nao informada, a padrao da configuracao.
	 */
	public String determinarImpressoraDaChaveDeAcesso(EReimpressao reimpressao, ChaveAcesso chave) {
		return reimpressao.getImpressoraPadrao();
	}
}
