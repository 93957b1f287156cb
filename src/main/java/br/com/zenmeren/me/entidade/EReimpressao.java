package br.com.zenmeren.me.entidade;

import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.util.UCpfCnpj;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Pedido de reimpressao de documentos ja processados: as chaves de acesso, na ordem do pedido, a
 * impressora (null: a padrao da configuracao) e os dados do Pix a imprimir por chave.
 */
public class EReimpressao implements Processavel {

	private static final long serialVersionUID = 8532790741618190313L;

	/**
	 * Insertion order keeps the keys in request order for printing and identification. Equal keys
	 * are kept once.
	 */
	private final Set<ChaveAcesso> chaves = new LinkedHashSet<ChaveAcesso>();
	/**
	 * Holds only the keys that came with Pix data. A missing entry means there is no Pix to print
	 * for that key.
	 */
	private final Map<ChaveAcesso, String> dadosPix = new HashMap<ChaveAcesso, String>();
	private String impressoraPadrao;

	/**
	 * These are live collections, and the parser fills them in place.
	 */
	public Set<ChaveAcesso> getChaves() {
		return chaves;
	}

	public Map<ChaveAcesso, String> getDadosPix() {
		return dadosPix;
	}

	public String getImpressoraPadrao() {
		return impressoraPadrao;
	}

	public void setImpressoraPadrao(String impressoraPadrao) {
		this.impressoraPadrao = impressoraPadrao;
	}

	@Override
	public String getIdentificacao() {
		// Example: two keys give "Reimpressao K1 K2", with each key unmasked. An empty request
		// gives just "Reimpressao".
		StringBuilder sb = new StringBuilder("Reimpressao");
		for (ChaveAcesso chave : chaves) {
			sb.append(' ').append(chave.getNoMask());
		}
		return sb.toString();
	}

	/** O emitente da primeira chave, ou null sem chaves. */
	@Override
	public UCpfCnpj getUnidade() {
		return chaves.isEmpty() ? null : chaves.iterator().next().getCnpjEmitente();
	}
}
