package br.com.zenmeren.me.negocio;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.me.entidade.EInutilizacao;
import br.com.zenmeren.me.entidade.EMensagemEletronicaPojo;
import br.com.zenmeren.nfe.negocio.ObjetoNegocio;
import br.com.zenmeren.util.Data;
import br.com.zenmeren.util.UCpfCnpj;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;
import org.utils.core.listagem.ValueList;

public class NBuracosNumeracao extends ObjetoNegocio<EInutilizacao> {
	private static final long serialVersionUID = 5100510331610631602L;
	private static Logger log = Logger.getLogger(NBuracosNumeracao.class);

	// ------------------------------------------------------------------------------
	// Consulta por buracos na numeracao
	// ------------------------------------------------------------------------------
	/**
	 * Localiza buracos na numeracao das NFe.
	 * 
	 *	<ul>
	 *		<li>Selecionar todos os números de NF-e para o um determinado período (data de inicio e data de fim) para o CNPJ;</li>
	 *		<li>Tudo que não foi contemplado dentro do intervalo é considerado buraco não registrado.</li>
	 *		<li>Tudo que foi contemplado e não foi auturizado são considerados buracos registrados.</li>
	 *			<ul>
	 *				<li>Se estiver dentro do intervalo inutilizado deve ser considerado apenas para visualizar.</li>
	 *			</ul>
	 *		</li>
	 *	</ul>
	 * 
	 * @param cnpj
	 * @param modelo
	 * @param serie
	 * @param tipoAmbiente
	 * @param dataInicial
	 * @param dataFinal
	 * @param numeroInicio
	 * @param numeroFim
	 * @return
	 */
	public List<PeriodoBuracoNumeracao> listarBuracosNumeracao(UCpfCnpj cnpj, MODELO_ME modelo, String serie, TIPO_AMBIENTE tipoAmbiente, Date dataInicial, Date dataFinal, Integer numeroInicio, Integer numeroFim) {
		
		// --------------------------------------------------------------------------------
		// Obtem o periodo consultado.
		// --------------------------------------------------------------------------------
		PeriodoBuracoNumeracao periodoConsulta = consultarPeriodoConsultado(cnpj, modelo, serie, tipoAmbiente, nonNullData(dataInicial, true), nonNullData(dataFinal, false), numeroInicio, numeroFim);
		
		// A missing range bound is taken from the lowest or highest number issued in the period,
		// and that bound then drives all three lookups below.
		if(numeroInicio == null) {
			numeroInicio = periodoConsulta.getInicio().intValue();
		}
		
		if(numeroFim == null) {
			numeroFim = periodoConsulta.getFim().intValue();
		}
		
		List<PeriodoBuracoNumeracao> listaPeriodosNaoRegistrados = consultarBuracosNaoRegistrados(cnpj, modelo, serie, tipoAmbiente, numeroInicio, numeroFim, dataInicial, dataFinal);
		List<PeriodoBuracoNumeracao> listaPeriodosRegistrados = consultarPeriodosRegistradosNaoAutorizados(tipoAmbiente, modelo, cnpj, serie, numeroInicio, numeroFim, dataInicial, dataFinal); 
		// Passing null as the unregistered period makes the lookup use the requested numeric range
		// instead.
		List<PeriodoBuracoNumeracao> listaPeriodosInutilizados = consultarPeriodosInutilizacao(null, tipoAmbiente, modelo, cnpj, serie, numeroInicio, numeroFim, dataInicial, dataFinal);
		return dividirPeriodos(listaPeriodosInutilizados, listaPeriodosNaoRegistrados, listaPeriodosRegistrados);
	}
	
	/**
	 * Transforma os periodos de acordo com o tipo.
	 * 
	 * @param listaPeriodoInut
	 * @param listaPeriodoBuracoNaoRegistrado
	 * @param listaPeriodoBuracoRegistrado
	 * @return
	 */
	public static List<PeriodoBuracoNumeracao> dividirPeriodos(List<PeriodoBuracoNumeracao> listaPeriodoInut, List<PeriodoBuracoNumeracao> listaPeriodoBuracoNaoRegistrado, List<PeriodoBuracoNumeracao> listaPeriodoBuracoRegistrado) {
		// Keyed by document number and kept sorted, so the final pass walks numbers in ascending
		// order. Later puts overwrite earlier ones, so a number present in several lists takes the
		// type of the last list applied.
		Map<Integer, TipoPeriodoBuracoNumeracao> mapa = new TreeMap<Integer, TipoPeriodoBuracoNumeracao>();
		
		for (PeriodoBuracoNumeracao periodoBuraco : listaPeriodoBuracoNaoRegistrado) {
			Integer inicio = periodoBuraco.getInicio();
			Integer fim = periodoBuraco.getFim();
			// Every number in the range becomes its own map entry, so a range such as 1 to 100000
			// costs 100000 entries.
			for (int i = inicio; i <= fim; i++) {
				mapa.put(i, periodoBuraco.getTipo());
			}
		}
		
		for (PeriodoBuracoNumeracao periodoBuraco : listaPeriodoBuracoRegistrado) {
			Integer inicio = periodoBuraco.getInicio();
			Integer fim = periodoBuraco.getFim();
			for (int i = inicio; i <= fim; i++) {
				mapa.put(i, periodoBuraco.getTipo());
			}
		}
				
		// Applied last so that disabled ranges win over both registered and unregistered gaps for
		// the same number.
		for (PeriodoBuracoNumeracao periodoBuraco : listaPeriodoInut) {
			Integer inicio = periodoBuraco.getInicio();
			Integer fim = periodoBuraco.getFim();
			for (int i = inicio; i <= fim; i++) {
				mapa.put(i, periodoBuraco.getTipo());
			}
		}
		
		List<PeriodoBuracoNumeracao> listaPeriodos = new LinkedList<PeriodoBuracoNumeracao>();
		PeriodoBuracoNumeracao periodoAnterior = null;
		
		// Consecutive numbers of the same type are merged into one period; a jump in number or a
		// change of type starts a new period. For example 5, 6 and 7 as BURACO followed by 8 as
		// INUTILIZACAO gives the periods 5-7 and 8-8.
		for (Integer numero : mapa.keySet()) {
			TipoPeriodoBuracoNumeracao tipo = mapa.get(numero);
			PeriodoBuracoNumeracao periodoAtual = new PeriodoBuracoNumeracao(tipo, numero, numero);
			
			// The first number seeds the previous period without being added to the list, so the
			// else branch below still has to add it.
			if (periodoAnterior == null) {
				periodoAnterior = periodoAtual;
			}
			
			// The comparison unboxes both sides, so Integer identity plays no part here.
			if (numero == periodoAnterior.getFim() + 1 && periodoAnterior.getTipo().equals(periodoAtual.getTipo())) {
				periodoAnterior.unir(periodoAtual);
			} else {
				listaPeriodos.add(periodoAtual);
				periodoAnterior = periodoAtual;
			}
		}
		
		return listaPeriodos;
	}

	/**
	 * Consulta o menor e o maior numero dos documentos emitidos no periodo
	 * informado.
	 * 
	 * @param cnpj
	 * @param modelo
	 * @param serie
	 * @param tipoAmbiente
	 * @param dataInicial
	 * @param dataFinal
	 * @param numeroInicio
	 * @param numeroFim
	 */
	public PeriodoBuracoNumeracao consultarPeriodoConsultado(UCpfCnpj cnpj, MODELO_ME modelo, String serie, TIPO_AMBIENTE tipoAmbiente, Date dataInicial, Date dataFinal, Integer numeroInicio, Integer numeroFim) {
		
		Map<String, Object> params = new HashMap<String, Object>();

		StringBuilder sql = new StringBuilder();
		sql.append("SELECT MIN(bean.numrDocumentoFiscal), MAX(bean.numrDocumentoFiscal) ");

		sql.append("\n FROM ").append(EMensagemEletronicaPojo.class.getName()).append(" bean ");

		sql.append("\n WHERE bean.codigoAmbiente = :ambiente");
		sql.append("\n AND bean.serie = :serie ");
		sql.append("\n AND bean.cnpjEmitString = :cnpj ");

		// The number filter is applied only when both bounds are present and positive; otherwise
		// only the dates limit the result.
		if (numeroInicio != null && numeroInicio.intValue() > 0 && numeroFim != null && numeroFim.intValue() > 0) {
			sql.append("\n AND bean.numrDocumentoFiscal BETWEEN :nInicio AND :nFim");
			params.put("nInicio", numeroInicio);
			params.put("nFim", numeroFim);
		}

		sql.append(" AND bean.dataEmissao BETWEEN :dInicio AND :dFim ");

		params.put("ambiente", tipoAmbiente.getValue());
		params.put("serie", Integer.valueOf(serie));
		params.put("cnpj", cnpj.getNoMask());
		params.put("dInicio", dataInicial);
		params.put("dFim", dataFinal);

		log.debug(new StringBuilder("SQL gerado para consulta do periodo:\n").append(sql.toString()).toString());
		log.debug(params);

		ValueList valueList = getDaoService().executarJpaql(sql.toString(), params, null, false);
		List list = valueList.getList();
		// MIN and MAX always return exactly one row, so index 0 exists. That row holds nulls when
		// nothing matches, and then both values stay 0.
		Object[] row = (Object[]) list.get(0);

		Integer inicio = 0;
		Integer fim = 0;

		// The driver may return numbers as BigDecimal or as Integer, so both types are handled.
		// Any other type leaves the default of 0.
		if (row[0] instanceof BigDecimal) {
			inicio = ((BigDecimal) row[0]).intValue();
		} else if (row[0] instanceof Integer) {
			inicio = (Integer) row[0];
		}

		if (row[1] instanceof BigDecimal) {
			fim = ((BigDecimal) row[1]).intValue();
		} else if (row[1] instanceof Integer) {
			fim = (Integer) row[1];
		}

		if (inicio == null) {
			inicio = 0;
		}

		if (fim == null) {
			fim = 0;
		}

		return new PeriodoBuracoNumeracao(null, inicio, fim);
	}
	
	
	/**
	 * Consulta os periodos da numeracao que nao possuem documento registrado.
	 * 
	 * 
	 * @param cnpj
	 * @param modelo
	 * @param serie
	 * @param tipoAmbiente
	 * @param numeroInicio
	 * @param numeroFim
	 * @param dataInicio
	 * @param dataFim
	 * @return
	 */
	public List<PeriodoBuracoNumeracao> consultarBuracosNaoRegistrados(UCpfCnpj cnpj,
			MODELO_ME modelo, String serie, TIPO_AMBIENTE tipoAmbiente,
			Integer numeroInicio, Integer numeroFim, Date dataInicio,
			Date dataFim) {
		
		// Missing dates default to the first or last day of the current year.
		dataInicio = nonNullData(dataInicio, true);
		dataFim = nonNullData(dataFim, false);

		// ----------------------------------------------------------------------------------------------------
		// Identifica os buracos na numeracao de modo que todos os periodos
		// sejam validados.
		// ----------------------------------------------------------------------------------------------------
		Map<String, Object> params = new HashMap<String, Object>();
		StringBuilder sql = new StringBuilder();

		sql.append("   SELECT numero_doc_fiscal\t\t\t\t\n")
				.append("      FROM eng_mensagem_eletronica \t\t\n")
				.append("     WHERE numero_doc_fiscal IS NOT NULL\t\n")
				.append("       AND tipo_ambiente = :tipoAmbiente").append("\n \t  AND serie\t= :serie ")
				.append("\n  \t  AND cnpj_emit = :cnpjEmit ")
				.append("\n \t  AND numero_doc_fiscal BETWEEN :numeroInicio AND :numeroFim ")
				.append("\n \t  AND data_emissao BETWEEN :dataInicio AND :dataFim ")
				.append("\n  ORDER BY numero_doc_fiscal");

		// Inclui os termos da pesquisa
		params.put("tipoAmbiente", tipoAmbiente.getValue());
		params.put("serie", Integer.valueOf(serie));
		params.put("cnpjEmit", cnpj.getNoMask());
		params.put("numeroInicio", numeroInicio);
		params.put("numeroFim", numeroFim);
		params.put("dataInicio", dataInicio);
		params.put("dataFim", dataFim);

		log.debug( new StringBuilder( "SQL gerado para consulta de nao registrados:\n" ).append( sql.toString() ).toString() );
		log.debug( params );
		
		List list = getDaoService().executeNativeQuery(sql.toString(), params);
		List<Integer> faixa = new ArrayList<Integer>();

		// ----------------------------------------------------------------------------------------------------
		// Recuperando os buracos dos registros NF-e
		// ----------------------------------------------------------------------------------------------------
		for (Object numero : list) {
			Integer atual = null;
			if (numero instanceof BigDecimal) {
				atual = ((BigDecimal) numero).intValue();
			} else if (numero instanceof Integer) {
				atual = (Integer) numero;
			}

			// The first row seeds the list with the range start, or 1 when the start is not
			// positive, so numbers before the first issued one count as a gap.
			if (faixa.isEmpty()){
				if (numeroInicio > 0) {
					faixa.add(numeroInicio);
				} else {
					faixa.add(Integer.valueOf(1));
				}
			}

			// The list holds what the driver returned, so contains with an Integer matches only if
			// the driver also returned Integers.
			if (!list.contains(atual-1)){
				faixa.add(atual-1);
			}

			if (!list.contains(atual+1)){	
				faixa.add(atual+1);
			}

		}

		// periodos sem registro sem traatamento para periodos inutilizados
		List<PeriodoBuracoNumeracao> periodosNaoRegistrados = new ArrayList<PeriodoBuracoNumeracao>();
		// The bounds are read in pairs, start then end, and i skips one extra step per pair. With
		// an odd count, the final get(i+1) throws and that last unpaired value is dropped.
		for( int i = 0; i < faixa.size(); i++ ) {
			try {
				if(i < faixa.size()){
					periodosNaoRegistrados.add(new PeriodoBuracoNumeracao(TipoPeriodoBuracoNumeracao.BURACO, faixa.get(i), faixa.get(i+1)));
				}else{
					periodosNaoRegistrados.add(new PeriodoBuracoNumeracao(TipoPeriodoBuracoNumeracao.BURACO, faixa.get(i-1), faixa.get(i)));
				}
				i++;
			} catch (IndexOutOfBoundsException e) {
				log.trace("Rompi o tamanho máximo do array.", e);
			}
		}
		return periodosNaoRegistrados;
	}

	/**
	 * Consulta os periodos que foram registrados mas nao foram autorizados.
	 * 
	 * @param tipoAmbiente
	 * @param modelo
	 * @param cnpj
	 * @param serie
	 * @param numeroInicio
	 * @param numeroFim
	 * @param dataInicio
	 * @param dataFim
	 * @return
	 */
	public List<PeriodoBuracoNumeracao> consultarPeriodosRegistradosNaoAutorizados(TIPO_AMBIENTE tipoAmbiente, MODELO_ME modelo, UCpfCnpj cnpj, String serie,
																					Integer numeroInicio, Integer numeroFim, Date dataInicio, Date dataFim) {
		
		dataInicio = nonNullData(dataInicio, true);
		dataFim = nonNullData(dataFim, false);

		List<PeriodoBuracoNumeracao> periodosRegistradosNaoAutorizados = new LinkedList<PeriodoBuracoNumeracao>();

		StringBuilder jpql = new StringBuilder();
		// Any model that is not NF-e is queried as CT-e.
		String entidade = (modelo.isNfe()) ? "ENFe" : "ECTe";

		// -------------------------------------------------------------------------------------------------
		// CTe e NFe usam os mesmos atributos para filtragem, mudando apenas
		// a entidade consultada.
		// -------------------------------------------------------------------------------------------------
		jpql.append("select bean.numrDocumentoFiscal, bean.loteMeVigente.statusString");
		jpql.append(" from ").append(entidade).append(" bean ");
		jpql.append(" where bean.serie = :serie");
		jpql.append(" and bean.cnpjEmitString = :cnpjEmit ");
		jpql.append(" and bean.codigoAmbiente = :tipoAmbiente ");
		jpql.append(" and bean.dataEmissao >= :dataInicio ");
		jpql.append(" and bean.dataEmissao <= :dataFim ");

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("tipoAmbiente", tipoAmbiente.getValue());
		params.put("serie", Integer.valueOf(serie));
		params.put("cnpjEmit", cnpj.getNoMask());
		params.put("dataInicio", dataInicio);
		params.put("dataFim", dataFim);

		// Both bounds are exclusive here, unlike the BETWEEN used in the other queries.
		if (numeroInicio != null) {
			jpql.append("\n and bean.numrDocumentoFiscal > :numeroInicio ");
			params.put("numeroInicio", numeroInicio);
		}

		if (numeroFim != null) {
			jpql.append("\n and bean.numrDocumentoFiscal < :numeroFim");
			params.put("numeroFim", numeroFim);
		}

		// Desconsidera os documentos cujo status esteja entre os listados abaixo:
		jpql.append("\n and bean.loteMeVigente.statusString  not in ('IMP','RIM','AUT','AUS','CAN','SUB','IMS','ENC','DEN','INU','OFF','AOF','FIM')");

		jpql.append("\n order by bean.numrDocumentoFiscal");

		log.debug( new StringBuilder( "JPQL gerado para consulta de nao autorizados:\n" )
				.append( jpql.toString() ).toString() );
		log.debug( params );

		ValueList valuelist = getDaoService().executarJpaql(jpql.toString(), params, null, false);

		// ---------------------------------------------------------------------------------------------------------
		// Gera um periodo para cada número de NFe/CTe registrado e ainda não autorizado.
		// ---------------------------------------------------------------------------------------------------------
		for (Object registro : valuelist.getList()) {
			Object[] registroArray = (Object[]) registro;
			Integer numero = (Integer) registroArray[0];
			String status = (String) registroArray[1];
			TipoPeriodoBuracoNumeracao tipo = null;

			// ----------------------------------------------------------------------
			// Adequa o tipo de acordo com o status.
			// ----------------------------------------------------------------------
			if (!status.equals("IFS") && !status.equals("AFS") && !status.equals("IDP") && !status.equals("ADP")) {
				// Informa que o período não foi autorizado.
				tipo = TipoPeriodoBuracoNumeracao.BURACO_REGISTRADO;
			} else {
				tipo = TipoPeriodoBuracoNumeracao.AUTORIZADO_TEMPORARIAMENTE;
			}

			// Cria o trecho do período
			PeriodoBuracoNumeracao periodoAtual = new PeriodoBuracoNumeracao(tipo, numero, numero, status);
			periodosRegistradosNaoAutorizados.add(periodoAtual);
		}

		return periodosRegistradosNaoAutorizados;
	}


	/** Consulta por periodos e/ou numeros inutilizados */
	private List<PeriodoBuracoNumeracao> consultarPeriodosInutilizacao(PeriodoBuracoNumeracao periodoSemRegistro,	TIPO_AMBIENTE tipoAmbiente, MODELO_ME modelo, UCpfCnpj cnpj, String serie,
																		Integer numeroInicio, Integer numeroFim, Date dataInicio, Date dataFim) {
		
		Calendar calendar = Calendar.getInstance();
		
		dataInicio = nonNullData(dataInicio, true);
		dataFim = nonNullData(dataFim, false);
		
		calendar.setTime(dataInicio);
		// The table stores the year as two digits in text, so only the years of the two end dates
		// are matched. A span of three or more years skips the years in between.
		int anoIni = calendar.get(Calendar.YEAR)%100;
		
		calendar.setTime(dataFim);
		int anoFim = calendar.get(Calendar.YEAR)%100;

		StringBuilder sql = new StringBuilder();
		List<PeriodoBuracoNumeracao> periodosInutilizados = new ArrayList<PeriodoBuracoNumeracao>();

		sql.append(" select serie, numr_inicial, numr_final, cnpj").append("\n  from nfe_inutilizacao");
		sql.append("\n  where cnpj = :cnpjEmit");
		sql.append("\n  and serie = :serie");
		sql.append("\n  and (ano = :anoIni or ano = :anoFim) ");
		

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("tipoAmbiente", tipoAmbiente.getValue());
		params.put("serie", Integer.valueOf(serie));
		params.put("cnpjEmit", cnpj.getNoMask());
		params.put("anoIni", String.valueOf(anoIni));
		params.put("anoFim", String.valueOf(anoFim));

		if (periodoSemRegistro != null) {
			sql.append("\n  and numr_inicial <= :numeroInicio ");
			sql.append("  and numr_final >= :numeroFim ");
			params.put("numeroInicio", periodoSemRegistro.getFim());
			params.put("numeroFim", periodoSemRegistro.getInicio());
		} else {
			// The parameters are crossed on purpose: a disabled range is selected when it overlaps
			// the requested range, that is, when it starts at or before the requested end and ends
			// at or after the requested start.
			sql.append("\n  and numr_inicial <= :numeroInicio ");
			sql.append(" and numr_final >= :numeroFim ");
			params.put("numeroInicio", numeroFim);
			params.put("numeroFim", numeroInicio);
		}

		// Adiciona o ambiente na consulta
		sql.append("\n and tipo_ambiente = :tipoAmbiente ");

		// Inclui o modelo na consulta
		if (modelo != null) {
			sql.append("\n and modelo = :modelo ");
			params.put("modelo", modelo.getValue());
		}

		sql.append( "\n order by numr_inicial" );

		log.debug( new StringBuilder( "SQL gerado para consulta de inutilizacoes:\n" ).append( sql.toString() ).toString() );
		log.debug( params );

		List list = getDaoService().executeNativeQuery(sql.toString(), params);

		for (Object obj : list) {
			Object[] row = (Object[]) obj;
			Integer inicio = Integer.valueOf(row[1].toString());
			Integer fim = Integer.valueOf(row[2].toString());

			periodosInutilizados.add(new PeriodoBuracoNumeracao(TipoPeriodoBuracoNumeracao.INUTILIZACAO, inicio, fim));
		}

		return periodosInutilizados;
	}

	/**
	 * Retorna uma data supondo o inicio ou o fim de um exercicio,
	 * caso nao exista uma data inserida.
	 * 
	 * @param data
	 * @param inicio
	 * @return
	 */
	public Date nonNullData(Date data, boolean inicio){
		if(data == null) {
			if(inicio){
				// The year is taken from the server clock at the time of the call.
				return Data.getPrimeiroDiaDoAno(Calendar.getInstance().get(Calendar.YEAR));
			}else{
				return Data.getUltimoDiaDoAno(Calendar.getInstance().get(Calendar.YEAR));
			}
		}
		return data;
	}
}
