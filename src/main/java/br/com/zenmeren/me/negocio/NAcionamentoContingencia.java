package br.com.zenmeren.me.negocio;

import br.com.zenmeren.dfeholder.enums.TIPO_EMISSAO;
import br.com.zenmeren.me.entidade.EAcionamentoContingencia;
import br.com.zenmeren.nfe.entidade.EFilial;
import br.com.zenmeren.nfe.negocio.ObjetoNegocio;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.utils.core.listagem.Sort;
import org.utils.core.listagem.SortDirection;
import org.utils.core.listagem.ValueList;
import org.utils.core.listagem.ValueListInfo;

public class NAcionamentoContingencia extends ObjetoNegocio<EAcionamentoContingencia> {

  private static final long serialVersionUID = 5273217313396023127L;

  private static final Logger LOG = LoggerFactory.getLogger(NAcionamentoContingencia.class);

  // 3 horas em minutos.
  private final int TRES_HORAS = 180;

  @Override
  protected void antesInclusao(EAcionamentoContingencia acionamento) {
    if (acionamento.getDataInicial() == null) {
      acionamento.setDataInicial(new Date());
    }
    // The end date defaults to now only when the record has one; a record without an end keeps a
    // null end and stays open in age-based listings.
    if (!acionamento.isSemDataTermino() && acionamento.getDataFinal() == null) {
      acionamento.setDataFinal(new Date());
    }
  }

  @Override
  protected void antesAlteracao(EAcionamentoContingencia acionamento) {
    if (!acionamento.isSemDataTermino() && acionamento.getDataFinal() == null) {
      acionamento.setDataFinal(new Date());
    }
    // Once edited, a record created from an XML counts as per-branch, so the XML origin is not
    // kept across an update.
    if (acionamento.getTipoAcionamento() == EAcionamentoContingencia.TIPO_ACIONAMENTO.POR_XML) {
      acionamento.setTipoAcionamento(EAcionamentoContingencia.TIPO_ACIONAMENTO.POR_FILIAL);
    }
  }

  /**
   * Lista os acionamentos no intervalo entre 3 horas atrás, até o momento em que a chamada for feita.
   */
  public ValueList<EAcionamentoContingencia> listarAcionamentos(EFilial filial, TIPO_EMISSAO tipoEmissao) {
    return listarUltimosAcionamentos(filial, tipoEmissao, TRES_HORAS, null);
  }

  /**
   * Lista os acionamentos no intervalo entre 3 horas atrás, até o momento em que a chamada for feita. Este método possibilita
   * ainda definir o número máximo de registros retornados.
   */
  public ValueList<EAcionamentoContingencia> listarAcionamentos(EFilial filial, TIPO_EMISSAO tipoEmissao,
      Integer maxRegistros) {
    return listarUltimosAcionamentos(filial, tipoEmissao, TRES_HORAS, maxRegistros);
  }

  /**
   * Lista todos os acionamentos da filial para o tipo de emissão informado, independente da data final.
   *
   * @param filial Filial a ser pesquisada.
   * @param tipoEmissao Tipo de emissão em que o acionamento foi efetuado.
   */
  public ValueList<EAcionamentoContingencia> listarTodosAcionamentos(EFilial filial,
      TIPO_EMISSAO tipoEmissao, Integer maxRegistros) {
    return listarUltimosAcionamentos(filial, tipoEmissao, null, maxRegistros);
  }

  /**
   * Lista todos os acionamentos do intervalo de tempo informado, através da data final do registro.
   *
   * @param filial empresa a qual os acionamentos serão listados.
   * @param tipoEmissao tipo de emissão do acionamento desejado.
   * @param idadeFinalMaximoMinutos intervalo de tempo entre o valor informado e o momento atual, para procurar os acionamentos
   *        desejados. Caso nulo ou menor ou igual a zero, o intervalo será ignorado.
   * @param maxRegistros número máximo de acionamentos buscados.
   */
  public ValueList<EAcionamentoContingencia> listarUltimosAcionamentos(EFilial filial,
      TIPO_EMISSAO tipoEmissao, Integer idadeFinalMaximoMinutos, Integer maxRegistros) {
    return listarUltimosAcionamentos(filial, tipoEmissao == null ? null : Collections.singletonList(tipoEmissao),
        idadeFinalMaximoMinutos, maxRegistros, null);
  }

  /**
   * Lista todos os acionamentos do intervalo de tempo informado, através da data final do registro.
   *
   * @param filial empresa a qual os acionamentos serão listados.
   * @param tipoEmissao tipo de emissão do acionamento desejado.
   * @param idadeFinalMaximoMinutos intervalo de tempo entre o valor informado e o momento atual, para procurar os acionamentos
   *        desejados. Caso nulo ou menor ou igual a zero, o intervalo será ignorado.
   * @param maxRegistros número máximo de acionamentos buscados.
   * @param tipoAcionamento Filtra o respectivo tipo de acionamento informado, caso este seja preenchido.
   */
  public ValueList<EAcionamentoContingencia> listarUltimosAcionamentos(EFilial filial,
      List<TIPO_EMISSAO> tipoEmissao, Integer idadeFinalMaximoMinutos, Integer maxRegistros,
      EAcionamentoContingencia.TIPO_ACIONAMENTO tipoAcionamento) {
    return listarAcionamentos(filial, tipoEmissao, idadeFinalMaximoMinutos, maxRegistros, false, tipoAcionamento);
  }

  /**
   * Lista todos os acionamentos que ainda estão ativos (em data especificada) na filial informada, independente do tipo de
   * emissão.
   *
   * @param filial Filial em que os acionamentos são pesquisados.
   */
  public ValueList<EAcionamentoContingencia> listarAcionamentosEmAberto(EFilial filial) {
    return listarAcionamentosEmAberto(filial, null);
  }

  /**
   * Lista todos os acionamentos que ainda estão ativos (em data especificada) na filial informada, filtrando pelo tipo de
   * emissão.
   *
   * @param filial Filial em que os acionamentos são pesquisados.
   */
  public ValueList<EAcionamentoContingencia> listarAcionamentosEmAberto(EFilial filial, TIPO_EMISSAO tpEmis) {
    return listarAcionamentos(filial, tpEmis, null, null, true);
  }

  private ValueList<EAcionamentoContingencia> listarAcionamentos(EFilial filial, TIPO_EMISSAO tipoEmissao,
      Integer idadeFinalMaximoMinutos, Integer maxRegistros, boolean somenteEmAberto) {
    return listarAcionamentos(filial, tipoEmissao == null ? null : Collections.singletonList(tipoEmissao),
        idadeFinalMaximoMinutos, maxRegistros, somenteEmAberto, null);
  }

  private ValueList<EAcionamentoContingencia> listarAcionamentos(EFilial filial, List<TIPO_EMISSAO> tipoEmissao,
      Integer idadeFinalMaximoMinutos, Integer maxRegistros, boolean somenteEmAberto,
      EAcionamentoContingencia.TIPO_ACIONAMENTO tipoAcionamento) {
    // The probe entity carries the branch as the base filter, and the query fragments below each
    // start with "and" so they can be added to that filter.
    final EAcionamentoContingencia acionamento = new EAcionamentoContingencia();

    acionamento.setFilial(filial);
    LOG.debug(new StringBuilder().append("Filial adicionada no objeto de acionamento de contingência: ")
        .append(filial)
        .toString());
    if (tipoEmissao != null) {
      String tiposEmissao = tipoEmissao.stream()
          .map(TIPO_EMISSAO::getDescricao)
          .collect(Collectors.joining(", "));
      LOG.debug("Tipo de emissão do acionamento de contingência: {}", tiposEmissao);
    }

    final StringBuilder jpql = new StringBuilder();
    final Map<String, Object> params = new HashMap<String, Object>();
    final Date agora = new Date();

    if (somenteEmAberto) {
      // A record counts as open only when it started no later than now and its end is later than
      // one second ago, so one that ends this very second still counts; one with a null end has no
      // end, so it always counts as open.
      jpql.append(" and (bean.dataInicial <= :dataInicial and (bean.dataFinal is null or bean.dataFinal > :dataFinal))");
      final Calendar calendar = Calendar.getInstance();

      calendar.setTime(agora);
      // For example, with now at 10:00:00 the lower bound on the end is 09:59:59.
      calendar.add(Calendar.SECOND, -1);
      params.put("dataInicial", agora);
      params.put("dataFinal", calendar.getTime());
    } else if ((idadeFinalMaximoMinutos != null) && (idadeFinalMaximoMinutos > 0)) {
      // A null end means the period has no end, so it is always kept, whatever its age.
      jpql.append(" and (bean.dataFinal is null or bean.dataFinal > :dataFinal)");

      final Calendar calendar = Calendar.getInstance();

      calendar.setTime(agora);
      // With the default of 180 minutes and a call at 15:00, only records ending after 12:00 are
      // kept.
      calendar.add(Calendar.MINUTE, -1 * idadeFinalMaximoMinutos);
      params.put("dataFinal", calendar.getTime());
    }
    if (tipoAcionamento != null) {
      jpql.append(" and (bean.tipoAcionamentoInt = :tipoAcionamentoInt)");
      params.put("tipoAcionamentoInt", tipoAcionamento.getValue());
    }
    // An empty list is treated like null, so no emission-type filter is added.
    if (CollectionUtils.isNotEmpty(tipoEmissao)) {
      jpql.append(" and (bean.tipoEmissaoInt in (:tipoEmissaoIntList))");
      params.put("tipoEmissaoIntList", tipoEmissao.stream()
          .map(TIPO_EMISSAO::getValue)
          .collect(Collectors.toList()));
    }

    final ValueListInfo valueListInfo = new ValueListInfo();

    // Without a limit the paging settings are left as they are; with one, only the first page of
    // that size is fetched, and the descending sort makes it the most recent records.
    if (maxRegistros != null) {
      valueListInfo.setAllPages(false);
      valueListInfo.setPagingNumberPer(maxRegistros);
      valueListInfo.setPagingPage(1);
    }
    // Ordena do último para o primeiro.
    valueListInfo.addSort(new Sort("dataInicial", SortDirection.DESCENDING));

    final ValueList<EAcionamentoContingencia> valueList = this.getDaoService()
        .listar(acionamento, valueListInfo, jpql.toString(), params);

    return valueList;
  }
}
