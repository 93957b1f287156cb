package br.com.zenmeren.model.dfe.repository;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.me.reader.ModeloEntidadeUtils;
import br.com.zenmeren.model.entidades.dfe.DFe;
import br.com.zenmeren.nfe.negocio.ObjetoNegocio;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Consultas aos DF-e do modelo novo de dados (tabela dfe) de um modelo, para quem ainda trabalha
 * no modelo antigo (mensagem eletronica e lote).
 */
public class DFeLegacyRepository extends ObjetoNegocio<DFe> {

	private static final Logger LOG = Logger.getLogger(DFeLegacyRepository.class);
	private static final long serialVersionUID = 7002839658398425106L;

	private final MODELO_ME modelo;

	private DFeLegacyRepository(MODELO_ME modelo) {
		this.modelo = modelo;
	}

	/**
	 * Builds a new repository on every call; nothing is cached per model.
	 */
	public static DFeLegacyRepository getRepository(MODELO_ME modelo) {
		return new DFeLegacyRepository(modelo);
	}

	/**
	 * O DF-e do emitente com a serie e o numero no ambiente; havendo mais de um, o gravado por
	 * ultimo. null quando nao ha.
	 */
	public DFe findByCnpjAmbienteModeloSerieNumero(String documentoEmitente, Integer tipoAmbiente, Integer serie,
			Integer numero) {
		Map<String, Object> parametros = new HashMap<String, Object>();
		parametros.put("documentoEmitente", documentoEmitente);
		parametros.put("tipoAmbiente", tipoAmbiente);
		parametros.put("serie", serie);
		// Bound as Long rather than Integer for the comparison with bean.numero. A null numero
		// stays null, and since = never holds against null, it matches no row. The same holds for
		// any other null parameter.
		parametros.put("numero", numero != null ? Long.valueOf(numero.longValue()) : null);
		// The entity name comes from the model, so one query text serves every model. Ordering by
		// id desc puts the row saved last first.
		String jpql = new StringBuilder("select bean from ").append(ModeloEntidadeUtils.getNomeEntidadeFromModelo(modelo))
				.append(" bean where bean.documentoEmitente = :documentoEmitente and bean.tipoAmbiente = :tipoAmbiente")
				.append(" and bean.serie = :serie and bean.numero = :numero order by bean.id desc").toString();
		List<?> dfes = getDaoService().executarJpaql(jpql, parametros).getList();
		LOG.debug(dfes.size() + " DF-e encontrado(s) para " + documentoEmitente + " serie " + serie + " numero " + numero);
		// Only the row with the highest id is returned; any other matches are discarded.
		return dfes.isEmpty() ? null : (DFe) dfes.get(0);
	}
}
