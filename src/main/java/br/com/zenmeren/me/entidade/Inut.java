package br.com.zenmeren.me.entidade;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;

/**
 * Dados de uma inutilizacao de numeracao usados como filtro das listagens (NInutilizacaoME).
 */
public interface Inut {

	TIPO_AMBIENTE getTpAmb();

	UF getUf();

	Integer getAno();

	String getAnoString();

	UCpfCnpj getCnpjEmit();

	MODELO_ME getModelo();

	String getModString();

	/**
	 * This is the only setter; every other value is read-only through this interface.
	 */
	void setModString(String mod);

	Integer getSerie();

	Integer getNIni();

	Integer getNFim();

	String getJustificativa();

}
