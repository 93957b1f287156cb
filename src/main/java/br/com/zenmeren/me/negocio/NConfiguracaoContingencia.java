/*
 * Loads the contingency configuration for one issuer and document model with a native SQL query
 * that joins the configuration to its branch by the branch CNPJ. It returns a
 * ConfiguracaoContingencia built from the first matching row's justification and automatic flag,
 * or an empty one when nothing matches.
 */
package br.com.zenmeren.me.negocio;

import br.com.zenmeren.me.entidade.ConfiguracaoContingencia;
import br.com.zenmeren.nfe.negocio.ObjetoNegocio;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;

public class NConfiguracaoContingencia extends ObjetoNegocio {
    
    public ConfiguracaoContingencia consultarConfiguracaoContingencia(String documentoEmitente, Integer modelo) {
        final String select = "SELECT cc.justificativa, cc.automatico FROM configuracao_contingencia cc " 
                            + "INNER JOIN nfe_filial nf ON (nf.id_filial = cc.filial_id) "
                            + "WHERE nf.cnpj_filial = :documentoEmitente AND cc.modelo = :modelo";
        
        final Map<String, Object> parametros = new HashMap<>();
        parametros.put("documentoEmitente", documentoEmitente);
        parametros.put("modelo", modelo);
        
        final List<Object> results = getDaoService().executeNativeQuery(select, parametros);
        
        // With no matching row, an empty default-constructed configuration is returned rather than
        // null, so callers can use the result without a null check.
        if (CollectionUtils.isEmpty(results)) {
            return new ConfiguracaoContingencia();
        }
        
        // If several rows match, only the first is used.
        Object[] result = (Object[]) results.get(0);
        
        // Column positions follow the SELECT list: index 0 is the justification and index 1 is the
        // automatic flag.
        return new ConfiguracaoContingencia((String) result[0], (boolean) result[1]);
    }
    
}
