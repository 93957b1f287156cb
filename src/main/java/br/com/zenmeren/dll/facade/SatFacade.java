package br.com.zenmeren.dll.facade;

/**
 * Funcoes do dispositivo SAT usadas pelo motor. Cada uma devolve a resposta do SAT como texto
 * separado por "|" (numero da sessao, codigo do SAT, mensagens e conteudo conforme a funcao).
 */
public interface SatFacade {

	/**
	 * The byte[] form sends the caller's bytes as they are; the String form leaves the encoding to
	 * the native call.
	 */
	String enviarDadosVenda(int numeroSessao, String codigoAtivacao, byte[] dadosVenda);

	String enviarDadosVenda(int numeroSessao, String codigoAtivacao, String dadosVenda);

	String cancelarUltimaVenda(int numeroSessao, String codigoAtivacao, String chave, byte[] dadosCancelamento);

	String cancelarUltimaVenda(int numeroSessao, String codigoAtivacao, String chave, String dadosCancelamento);

	String consultarSAT(int numeroSessao);

	String consultarNumeroSessao(int numeroSessao, String codigoAtivacao, int numeroSessaoConsultar);
}
