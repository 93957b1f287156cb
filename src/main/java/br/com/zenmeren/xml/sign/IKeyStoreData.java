package br.com.zenmeren.xml.sign;

/**
 * Dados para abrir o keystore do certificado de uma empresa: A1 (conteudo PKCS#12 e senha), A3
 * (slot e biblioteca PKCS#11, PIN) ou HSM.
 */
public interface IKeyStoreData {

	/** CNPJ base da empresa dona do certificado. */
	String getIdentificacao();

	/** Senha do A1 ou PIN do A3. */
	String getSenha();

	/** Conteudo do arquivo .p12/.pfx do A1; null nos demais tipos. */
	byte[] getConteudo();

	/** Slot do token A3; null nos demais tipos. */
	Integer getSlot();

	/** Caminho da biblioteca PKCS#11 (DLL) do token A3. */
	String getCaminhoBiblioteca();

	/** Host do HSM; null nos demais tipos. */
	String getHsmHost();
}
