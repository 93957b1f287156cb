/*
 * Looks up the access keys tied to an invoice number. lerBanco runs a query on a database view
 * whose name comes from MEConfig and joins every chave_acesso value into one comma-terminated
 * string. getChavesAcesso then drops the final comma, splits the string and wraps each part in a
 * ChaveAcesso. A SQL failure is only logged and gives back an empty list.
 */
package br.com.zenmeren.me;

import br.com.zenmeren.afp.FactoryUtil;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.nfe.MEConfig;

import gov.sefaz.persistencia.Transacao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class FaturaConsulta{
	
    private static final Logger LOG = Logger.getLogger(FaturaConsulta.class);

    /**
     * This alias is passed to the factory to pick the Transacao that supplies the connection.
     */
    private static final String ALIAS = "MIRA";

    public List<ChaveAcesso> getChavesAcesso(int nFatura) {

        List<ChaveAcesso> chavesList = new ArrayList<>();
        // Gives back an empty string when no row matches or when the query throws SQLException,
        // and both lead to an empty list.
        String chaves = lerBanco(nFatura);

        if (StringUtils.isNotBlank(chaves)){
            // remove a vírgula do final se encontrada
            if (chaves.lastIndexOf(",") == chaves.length() - 1){
                chaves = chaves.substring(0, chaves.length() - 1);
            }
            LOG.info(new StringBuilder("Chaves de acesso obtidas na view ").append(getNomeTabela()).append(": ").append(chaves).toString());
            String [] chavesArray = chaves.split(",");
            // Each split part, e.g. "k1" and then "k2", becomes its own ChaveAcesso in row order.
            for (String chUnitaria : chavesArray) {
                chavesList.add(new ChaveAcesso(chUnitaria));
            }
            return chavesList;
        } else {
            return chavesList;
        }
    }

    /**
     * Lombok's SneakyThrows lets any checked exception not caught below leave the method without a
     * throws clause.
     */
    @SneakyThrows
    private String lerBanco(int nFatura) {
        StringBuilder chaves = new StringBuilder();

        Transacao t = FactoryUtil.getFactory().create(Transacao.class , ALIAS);
        // a conexao e liberada pela propria transacao no closeQuietly
        Connection conn = t.getConnection();
        try {
            // Only nr_fatura is bound as a parameter; the view name is joined into the SQL text
            // from configuration.
            try(PreparedStatement ps = conn.prepareStatement(new StringBuilder()
                    .append("SELECT * FROM ")
                    .append(getNomeTabela())
                    .append(" WHERE nr_fatura = ?")
                    .toString())){
                ps.setInt(1, nFatura);
                try(ResultSet rs = ps.executeQuery()){
                    LOG.info(new StringBuilder("Consulta na view ").append(getNomeTabela()).append(" retornou com sucesso.").toString());
                    while(rs.next()){
                        // Each row appends its key and a comma, so two rows give "k1,k2,".
                        chaves.append(rs.getString("chave_acesso")).append(",");
                    }
                }
            }
        } catch (SQLException e) {
            LOG.error(new StringBuilder("Erro ao buscar chaves pelo numero de fatura ").append(nFatura).append(", na view ").append(getNomeTabela()).append(".").toString(), e);
        } finally {
            // Runs after both success and SQLException, so the transaction is closed before the
            // partial or empty string is returned.
            t.closeQuietly();
        }
        return chaves.toString();
    }

    
    /**
     * Reads the configured view name again on each call; one lookup calls it for the SQL and for
     * each log line.
     */
    public String getNomeTabela(){
    	return MEConfig.getInstance().getString(MEConfig.ME_KEYS.VIEW_CONSULTA_POR_NUMERO_FATURA);
    }

}
