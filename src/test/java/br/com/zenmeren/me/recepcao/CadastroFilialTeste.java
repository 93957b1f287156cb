package br.com.zenmeren.me.recepcao;

import br.com.zenmeren.nfe.entidade.EEmpresa;
import br.com.zenmeren.nfe.entidade.EFilial;
import br.com.zenmeren.nfe.entidade.EMunicipio;
import br.com.zenmeren.nfe.negocio.ObjetoNegocio;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;

/**
 * Cadastro, no banco dos testes, da filial de um CNPJ (com a empresa da sua raiz e o municipio), que os conversores
 * consultam; e CNPJs com digitos verificadores.
 */
public final class CadastroFilialTeste {

	private CadastroFilialTeste() {
	}

	/** O CNPJ dos 12 primeiros digitos dados, com os dois digitos verificadores. */
	public static String cnpjValido(String doze) {
		// Mod 11 check digits: the first pass weighs the 12 given digits and the second weighs
		// those 13, the new digit included. Example: 112223330001 gives sums 102 (102 % 11 = 3,
		// digit 8) and 120 (120 % 11 = 10, digit 1), so 11222333000181.
		String cnpj = doze;
		for (int[] pesos : new int[][] { { 5, 4, 3, 2, 9, 8, 7, 6, 5, 4, 3, 2 }, { 6, 5, 4, 3, 2, 9, 8, 7, 6, 5, 4, 3, 2 } }) {
			int soma = 0;
			for (int i = 0; i < pesos.length; i++) {
				soma += (cnpj.charAt(i) - '0') * pesos[i];
			}
			// A remainder below 2 gives 0, otherwise 11 − remainder (1 to 9), so exactly one
			// character is appended each pass. The input must hold at least 12 digit characters.
			cnpj += soma % 11 < 2 ? 0 : 11 - soma % 11;
		}
		return cnpj;
	}

	public static EFilial cadastrar(String cnpj, String razaoSocial, String nomeMunicipio, String uf) throws Exception {
		ObjetoNegocio<EFilial> negocio = new ObjetoNegocio<EFilial>() {
		};
		EEmpresa empresa = new EEmpresa();
		// The company is keyed by the CNPJ root, its first 8 digits.
		empresa.setCnpjBase(new UCpfCnpj(cnpj.substring(0, 8)));
		empresa.setRazaoSocial(razaoSocial);
		negocio.getDaoService().incluir(empresa);
		EMunicipio municipio = new EMunicipio();
		municipio.setNomeMunicipio(nomeMunicipio);
		municipio.setUf(UF.fromSigla(uf));
		negocio.getDaoService().incluir(municipio);
		EFilial filial = new EFilial();
		filial.setCnpj(new UCpfCnpj(cnpj));
		filial.setEMunicipio(municipio);
		filial.setEEmpresa(empresa);
		// The company and the municipality are stored first because the filial references both.
		negocio.incluir(filial, false);
		return filial;
	}
}
