package br.com.zenmeren.model.xml.wrapper.nfse.txtabrasf.v500;

import br.com.zenmeren.util.LeitorTextoDelimitado;
import br.com.zenmeren.util.LeitorTextoDelimitado.Grupo;
import br.com.zenmeren.util.UCpfCnpj;

/**
 * Leitor do lote de NFS-e em TXT (padrao ABRASF 5.00): linhas "GRUPO|campo|campo|...". O grupo 60,
 * cujo nome e dado na construcao (ex.: "GN60"), traz os dados do prestador.
 */
public class LoteNFSeTxtAbrasfParser {

	private final LeitorTextoDelimitado leitor;

	private final String idGrupo60;

	public LoteNFSeTxtAbrasfParser(String conteudo, String idGrupo60) {
		this.leitor = new LeitorTextoDelimitado(conteudo, "|");
		this.idGrupo60 = idGrupo60;
	}

	/**
	 * Sem o grupo no lote, um grupo vazio, sem prestador.
	 */
	public Grupo60 getGrupo60() {
		// Builds a new Grupo60 on every call; nothing is cached.
		return new Grupo60(leitor.getGrupoNullSafe(idGrupo60));
	}

	/**
	 * O grupo do prestador.
	 */
	public static class Grupo60 {

		private final Grupo grupo;

		Grupo60(Grupo grupo) {
			this.grupo = grupo;
		}

		/**
		 * O primeiro campo do grupo que e um CPF ou CNPJ valido; null quando nao ha.
		 */
		public String getCpfCnpjPrestador() {
			return primeiroCpfCnpj(grupo);
		}
	}

	/**
	 * Shared with EventoNFSeTxtAbrasfParser. The group must not be null; this returns null when no
	 * field passes either check.
	 */
	static String primeiroCpfCnpj(Grupo grupo) {
		// Fields are tested from index 0 in order, and a null field is tested as an empty string.
		// The first field that passes is returned without its mask, so its position decides
		// between a CNPJ and a CPF.
		for (int i = 0; i < grupo.length(); i++) {
			String campo = grupo.getCampo(i) == null ? "" : grupo.getCampo(i).trim();
			if (UCpfCnpj.isValidCNPJ(campo) || UCpfCnpj.isValidCpf(campo)) {
				return UCpfCnpj.retiraMascara(campo);
			}
		}
		return null;
	}
}
