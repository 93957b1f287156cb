/*
 * Declares the read-only view of a response listing MDF-e documents: version, environment, state
 * and status message, plus one entry per listed document with its access key and protocol number.
 */
package br.com.zenmeren.mdfe_1_00.entidade.xbean;

import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.util.UF;

import java.util.List;

/**
 * Interface que representa o retorno da solicitacao de lista de MDFes.
 */
public interface RetConsMDFeNaoEnc {

	VERSAO_ME getVersao();

	TIPO_AMBIENTE getAmbiente();

	UF getUf();

	Mensagem getMensagem();

	List<RetInfMDFeNaoEnc> getNaoEncs();

	interface RetInfMDFeNaoEnc {

		ChaveAcesso getChaveAcesso();

		String getNProt();
	}
}
