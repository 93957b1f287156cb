/*
 * Lists averbação records by turning the filter into two query inputs: an example EAverbacao
 * carrying insurer, status and protocol, and HQL fragments with their named parameters. Both go to
 * the DAO's listar together with the caller's ValueListInfo. Users who are not admins only see
 * records whose issuer CNPJ belongs to one of their accessible branches, and get no rows when they
 * have none.
 */
package br.com.zenmeren.me.negocio;

import br.com.zenmeren.afp.FactoryUtil;
import br.com.zenmeren.me.AverbacaoFiltro;
import br.com.zenmeren.me.entidade.EAverbacao;
import br.com.zenmeren.nfe.entidade.EFilial;
import br.com.zenmeren.nfe.entidade.EUsuario;
import br.com.zenmeren.nfe.negocio.ObjetoNegocio;
import br.com.zenmeren.util.Data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.utils.core.listagem.ValueList;
import org.utils.core.listagem.ValueListInfo;

public class NAverbacao extends ObjetoNegocio<EAverbacao> {

  private static final long serialVersionUID = 2960640159936779988L;

  /**
   * Obtains the instance from the FactoryUtil factory rather than constructing it.
   */
  public static NAverbacao getInstance() {
    return FactoryUtil.getFactory().get(NAverbacao.class);
  }

  /**
   * The filter and its logged-in user must be non-null, since both are dereferenced without
   * checks.
   */
  public ValueList<EAverbacao> listarAverbacoes(final AverbacaoFiltro averbacaoFiltro, final ValueListInfo valueListInfo) {
    final StringBuffer hql = new StringBuffer();
    final Map<String, Object> params = new HashMap<String, Object>();
    final EAverbacao averbacao = new EAverbacao();

    // Null or blank filter values leave the matching field of the example object unset.
    if (StringUtils.isNotBlank(averbacaoFiltro.getSeguradora())) {
      averbacao.setSeguradora(averbacaoFiltro.getSeguradora());
    }

    if (averbacaoFiltro.getStatusAverbacao() != null) {
      averbacao.setStatus(averbacaoFiltro.getStatusAverbacao());
    }

    if (StringUtils.isNotBlank(averbacaoFiltro.getProtocolo())) {
      averbacao.setProtocolo(averbacaoFiltro.getProtocolo());
    }

    // Each fragment starts with "and" and ends with a space, so any subset of them concatenates
    // into a valid condition list.
    if (StringUtils.isNotBlank(averbacaoFiltro.getChaveAcesso())) {
      hql.append("and bean.mensagemEletronica.chaveAcessoString = :chaveAcesso ");
      params.put("chaveAcesso", averbacaoFiltro.getChaveAcesso());
    }

    // With both dates, the range runs from the first hour of the start day to the last hour of the
    // end day. With only one date, it becomes an open-ended bound.
    if ((averbacaoFiltro.getDataInicial() != null) && (averbacaoFiltro.getDataFinal() != null)) {
      hql.append("and bean.mensagemEletronica.dataEmissao BETWEEN :dataInicial AND :dataFinal ");
      params.put("dataInicial", Data.getDataPrimeiraHora(averbacaoFiltro.getDataInicial()));
      params.put("dataFinal", Data.getDataUltimaHora(averbacaoFiltro.getDataFinal()));
    } else if (averbacaoFiltro.getDataInicial() != null) {
      hql.append("and bean.mensagemEletronica.dataEmissao >= :dataInicial ");
      params.put("dataInicial", Data.primeiraHora(averbacaoFiltro.getDataInicial()));
    } else if (averbacaoFiltro.getDataFinal() != null) {
      hql.append("and bean.mensagemEletronica.dataEmissao <= :dataFinal ");
      params.put("dataFinal", Data.ultimaHora(averbacaoFiltro.getDataFinal()));
    }

    if (StringUtils.isNotBlank(averbacaoFiltro.getSerie())) {
      hql.append("and bean.mensagemEletronica.serie = :serie ");
      // Series and document numbers are parsed with Integer.valueOf, so non-numeric text raises
      // NumberFormatException.
      params.put("serie", Integer.valueOf(averbacaoFiltro.getSerie()));
    }

    // Both numbers give a BETWEEN range. Only one gives an exact match on it: start "10" with a
    // blank end filters numrDocumentoFiscal = 10, and a blank start with end "20" filters = 20.
    if (StringUtils.isNotBlank(averbacaoFiltro.getNumeroDocFiscal())
        && StringUtils.isNotBlank(averbacaoFiltro.getNumeroDocFiscalFinal())) {
      hql.append("and bean.mensagemEletronica.numrDocumentoFiscal BETWEEN :numDocIni AND :numDocFim ");
      params.put("numDocIni", Integer.valueOf(averbacaoFiltro.getNumeroDocFiscal()));
      params.put("numDocFim", Integer.valueOf(averbacaoFiltro.getNumeroDocFiscalFinal()));
    } else if (StringUtils.isNotBlank(averbacaoFiltro.getNumeroDocFiscal())
        && StringUtils.isBlank(averbacaoFiltro.getNumeroDocFiscalFinal())) {
      hql.append("and bean.mensagemEletronica.numrDocumentoFiscal = :numDoc ");
      params.put("numDoc", Integer.valueOf(averbacaoFiltro.getNumeroDocFiscal()));
    } else if (StringUtils.isBlank(averbacaoFiltro.getNumeroDocFiscal())
        && StringUtils.isNotBlank(averbacaoFiltro.getNumeroDocFiscalFinal())) {
      hql.append("and bean.mensagemEletronica.numrDocumentoFiscal = :numDoc ");
      params.put("numDoc", Integer.valueOf(averbacaoFiltro.getNumeroDocFiscalFinal()));
    }

    final EUsuario usuarioLogado = averbacaoFiltro.getUsuarioLogado();

    if (!usuarioLogado.isAdmin()) {
      final List<EFilial> filiaisComAcesso = usuarioLogado.getFiliaisComAcesso();
      final List<String> cnpjsFiliais = new ArrayList<String>();

      // With no branch selected, every accessible branch's unmasked CNPJ is allowed. A selected
      // branch counts only if it is in the user's access list.
      if (averbacaoFiltro.getFilialSelecionada() == null) {
        if ((filiaisComAcesso != null) && !filiaisComAcesso.isEmpty()) {
          for (final EFilial filial : filiaisComAcesso) {
            cnpjsFiliais.add(filial.getCnpj().getNoMask());
          }
        }
      } else if (filiaisComAcesso.contains(averbacaoFiltro.getFilialSelecionada())) {
        cnpjsFiliais.add(averbacaoFiltro.getFilialSelecionada().getCnpjString());
      }
      if (!cnpjsFiliais.isEmpty()) {
        hql.append("and bean.mensagemEletronica.cnpjEmitString IN (:cnpjsFiliais) ");
        params.put("cnpjsFiliais", cnpjsFiliais);
      } else {
        // An always-false condition, so a user with no allowed CNPJ gets an empty result instead
        // of an unfiltered one.
        hql.append("and 1 = 0 ");
      }
    } else {
      // Admins are unrestricted unless they pick a branch, which then filters by its CNPJ.
      if (averbacaoFiltro.getFilialSelecionada() != null) {
        hql.append("and bean.mensagemEletronica.cnpjEmitString = :cnpjEmitente ");
        params.put("cnpjEmitente", averbacaoFiltro.getFilialSelecionada().getCnpjString());
      }
    }

    return getDaoService().listar(averbacao, valueListInfo, hql.toString(), params);
  }
}
