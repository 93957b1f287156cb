/*
 * Contract for querying a document's status by its access key, version, environment type and
 * issuer UF, returning a RetConsSit or throwing ConsultarException.
 */
package br.com.zenmeren.me.negocio;

import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.consulta.ConsultarException;
import br.com.zenmeren.me.entidade.RetConsSit;
import br.com.zenmeren.util.UF;

public interface ConsultaStatusDFeService {

	RetConsSit consultar(ChaveAcesso chaveAcessoDFe, VERSAO_ME versao,
			TIPO_AMBIENTE tipoAmbienteDFe, UF ufEmitente)
			throws ConsultarException;

}
