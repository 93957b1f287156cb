/*
 * Finds the delivery handlers that apply to a fiscal document by matching its emitter, and its
 * recipient when the document has one, against the CPF/CNPJ groups linked in
 * entrega_vinculo_grupo. It builds a native SQL query step by step, choosing joins and conditions
 * from the document's data. It then deserializes each distinct stored handler string.
 * getUniqueCriteriaId produces the matching cache key for AssemblyStrategyCache, built from the
 * same inputs that shape the query.
 */
package br.com.zenmeren.me.compartilhamento.strategy;

import br.com.zenmeren.dfe.patch.PatchUtil;
import br.com.zenmeren.dfeholder.DFeDestinado;
import br.com.zenmeren.dfeholder.DocumentoFiscal;
import br.com.zenmeren.me.compartilhamento.AbstractEntregadorDFe;
import br.com.zenmeren.me.compartilhamento.EntregadorDFe;
import br.com.zenmeren.nfe.negocio.ObjetoNegocio;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.HibernateException;
import org.hibernate.ejb.EntityManagerImpl;
import org.utils.core.dao.jpa.jse.JpaDaoImplJse;
import org.utils.core.exceptions.BaseException;

public class GrupoEmitDestTranspAssemblyStrategy implements CacheableEntregaAssemblyStrategy {
    @Override
    public List<EntregadorDFe> montarEntregadores(DocumentoFiscal dfe) {
        Map<String, Object> params = new HashMap<String, Object>();

        StringBuilder jpql = new StringBuilder();
        jpql.append("select distinct evg.entregador from entrega_vinculo_grupo evg ");

        // The left joins keep link rows that have no emitter group. A group with several CPF/CNPJ
        // entries yields one row per entry, which is why the select uses distinct.
        jpql.append("left join grupo_cpf_cnpj ge on ge.id_grupo_cpf_cnpj = evg.id_grupo_emit ");
        jpql.append("left join grupo_cpf_cnpj_list gel on gel.id_grupo_cpf_cnpj = ge.id_grupo_cpf_cnpj ");

        DFeDestinado destinado = null;
        if (dfe instanceof DFeDestinado) {
            destinado = (DFeDestinado) dfe;

            if (destinado != null && destinado.getCpfCnpjDestinatario() != null) {
                // The recipient group tables are joined only when a recipient is present; without
                // one, the condition added later tests only evg.id_grupo_dest.
                jpql.append("left join grupo_cpf_cnpj gd on gd.id_grupo_cpf_cnpj = evg.id_grupo_dest ");
                jpql.append("left join grupo_cpf_cnpj_list gdl on gdl.id_grupo_cpf_cnpj = gd.id_grupo_cpf_cnpj ");
            }
        }

        // o nome da funcao de substring depende do banco da conexao atual
        String substring;
        
        try {
			substring = PatchUtil.getComandoSubstring(((EntityManagerImpl)new JpaDaoImplJse().getCurrentEntityManager()).getSession().connection());
		} catch (HibernateException | SQLException e) {
			throw new BaseException(e);
		}

        // An emitter matches on an exact number or on the first 8 characters of a listed number.
        // For example, a listed "12345678000100" gives substring "12345678", which matches when
        // cnpjEmitBase is "12345678".
        jpql.append("where (evg.id_grupo_emit is null or gel.cpf_cnpj = :cnpjEmit or ")
            .append(substring).append("(gel.cpf_cnpj, 1, 8) = :cnpjEmitBase) ");

        params.put("cnpjEmit", dfe.getCpfCnpjEmitente().getNoMask());
        params.put("cnpjEmitBase", dfe.getCpfCnpjEmitente().getCnpjBase().getNoMask());

        if (destinado != null) {
            if (destinado.getCpfCnpjDestinatario() != null) {
                // A full CNPJ may also match by its 8-character base, like the emitter. Any other
                // number, such as a CPF, must match exactly.
                if (destinado.getCpfCnpjDestinatario().isCnpjCompleto()) {
                    jpql.append("and (evg.id_grupo_dest is null or gdl.cpf_cnpj = :cnpjDest or ").append(substring)
                        .append("(gdl.cpf_cnpj, 1, 8) = :cnpjDestBase) ");

                    params.put("cnpjDestBase", destinado.getCpfCnpjDestinatario().getCnpjBase().getNoMask());

                } else {
                    jpql.append("and (evg.id_grupo_dest is null or gdl.cpf_cnpj = :cnpjDest) ");
                }

                params.put("cnpjDest", destinado.getCpfCnpjDestinatario().getNoMask());

            } else {
                // A document with no recipient number matches only links that have no recipient
                // group. A document that is not a DFeDestinado adds no recipient condition at all.
                jpql.append("and evg.id_grupo_dest is null ");
            }
        }

        ObjetoNegocio<EGrupoCpfCnpjVinculoEntrega> negocio = new ObjetoNegocio<EGrupoCpfCnpjVinculoEntrega>();
        List<String> result = negocio.getDaoService().executeNativeQuery(jpql.toString(), params);

        // One handler is rebuilt from each distinct serialized string returned by the query.
        final List<EntregadorDFe> entregadores = new ArrayList<EntregadorDFe>(result.size());
        for (final String string : result) {
            entregadores.add(AbstractEntregadorDFe.deSerializar(string));
        }

        return entregadores;
    }

    @Override
    public String getUniqueCriteriaId(DocumentoFiscal dfe) {
        // The key mirrors the query inputs: emitter alone for plain documents, and emitter + "-" +
        // recipient, or "-EX" when the recipient is null, for destined documents.
        StringBuilder sb = new StringBuilder();

        sb.append(dfe.getCpfCnpjEmitente());

        if (dfe instanceof DFeDestinado) {
            final DFeDestinado destinado = (DFeDestinado) dfe;
            sb.append("-").append(destinado.getCpfCnpjDestinatario() != null ? destinado.getCpfCnpjDestinatario() : "EX");
        }

        return sb.toString();
    }

}
