/*
 * Lists and saves records of invalidated number ranges (EInutilizacao) through the inherited DAO
 * service. The three list methods each build a JPQL fragment of " and ..." clauses and a map of
 * named parameters, then pass both, with the filter object and paging info, to
 * getDaoService().listar. When the filter has no emitter CNPJ, each one limits results to the
 * CNPJs of the branches the logged user can access. consultarPorChaveNegocial finds a record by
 * its key fields, and incluirOuAlterar uses it to choose between updating a record and inserting
 * one.
 */
package br.com.zenmeren.me.negocio;

import br.com.zenmeren.dfeholder.enums.STATUS_INUT;
import br.com.zenmeren.me.entidade.EInutilizacao;
import br.com.zenmeren.me.entidade.Inut;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.nfe.entidade.EFilial;
import br.com.zenmeren.nfe.entidade.EUsuario;
import br.com.zenmeren.nfe.negocio.ObjetoNegocio;
import br.com.zenmeren.util.Data;
import br.com.zenmeren.util.exception.NaoEncontradoException;
import br.com.zenmeren.util.exception.ValidacaoException;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.utils.core.exceptions.BaseException;
import org.utils.core.listagem.ValueList;
import org.utils.core.listagem.ValueListInfo;

/**
 * Holds no instance state of its own; getDaoService, alterar and incluir come from ObjetoNegocio.
 */
public class NInutilizacaoME extends ObjetoNegocio<EInutilizacao> {

	private static final long serialVersionUID = 5100510331610631602L;
	private static final Logger LOG = Logger
	.getLogger(NInutilizacaoME.class);

	/**
	 * Filters by the user's branches, environment and model, and passes false as the last listar
	 * flag.
	 */
	public ValueList<EInutilizacao> listarFalhas(EInutilizacao inutilizacao,
			EUsuario usuarioLogado, ValueListInfo valueListInfo) {
		StringBuilder jpql = new StringBuilder();
		Map<String, Object> params = new HashMap<String, Object>();
		// The branch clause is added only when the filter has no CNPJ and the user is non-null
		// with at least one accessible branch; otherwise no CNPJ restriction is added here.
		if ((inutilizacao.getCnpjEmit() == null)
				&& ((usuarioLogado != null)
						&& (usuarioLogado.getFiliaisComAcesso() != null) && (usuarioLogado
								.getFiliaisComAcesso().size() > 0))) {
			jpql.append(" and bean.cnpjEmitString in (");
			for (Iterator<EFilial> iterator = usuarioLogado
					.getFiliaisComAcesso().iterator(); iterator.hasNext();) {
				EFilial filial = iterator.next();
				// Each branch gets its own parameter, named by UF abbreviation plus CNPJ string
				// and bound to the CNPJ string: UF "SP" and CNPJ "123" add ":SP123" to the clause
				// and map "SP123" to "123".
				jpql.append(":"
						+ filial.getEMunicipio().getUf().getSigla()
						+ filial.getCnpjString());
				params.put(filial.getEMunicipio().getUf().getSigla()
						+ filial.getCnpjString(), filial.getCnpjString());
				if (iterator.hasNext()) {
					jpql.append(",");
				}
			}
			jpql.append(")");
		}
		if (inutilizacao.getTpAmb() != null) {
			jpql.append(" and bean.codigoTpAmb = :codigoTpAmb ");
			params.put("codigoTpAmb", inutilizacao.getTpAmb().getValue());
		}
		if (inutilizacao.getModelo() != null) {
			jpql.append(" and bean.modString = :modelo");
			params.put("modelo", inutilizacao.getModString());
		}
		// modString is cleared after its value is bound, so the filter passed to listar no longer
		// carries it, and the caller's object is changed by this call.
		inutilizacao.setModString(null);
		return getDaoService().listar(inutilizacao, valueListInfo,
				jpql.toString(), params, false);
	}
	
	/**
	 * Date-range variant that keeps only records with a protocol number (NProt not null) and
	 * passes true as the last listar flag.
	 */
	public ValueList<EInutilizacao> listarFalhas(Inut inutilizacao, Date dataInicial, Date dataFinal, 
			EUsuario usuarioLogado, ValueListInfo valueListInfo) {
		StringBuilder jpql = new StringBuilder();
		Map<String, Object> params = new HashMap<String, Object>();
		if ((inutilizacao.getCnpjEmit() == null)
				&& ((usuarioLogado != null)
						&& (usuarioLogado.getFiliaisComAcesso() != null) && (usuarioLogado
								.getFiliaisComAcesso().size() > 0))) {
			jpql.append(" and bean.cnpjEmitString in (");
			for (Iterator<EFilial> iterator = usuarioLogado
					.getFiliaisComAcesso().iterator(); iterator.hasNext();) {
				EFilial filial = iterator.next();
				jpql.append(":"
						+ filial.getEMunicipio().getUf().getSigla()
						+ filial.getCnpjString());
				params.put(filial.getEMunicipio().getUf().getSigla()
						+ filial.getCnpjString(), filial.getCnpjString());
				if (iterator.hasNext()) {
					jpql.append(",");
				}
			}
			jpql.append(")");
		}
		// Both dates give a BETWEEN clause, a single date gives >= or <=, and no date adds
		// nothing; the two-date case uses getDataPrimeiraHora/getDataUltimaHora, the single-date
		// cases primeiraHora/ultimaHora.
		if ((dataInicial != null) && (dataFinal != null)) {
			jpql.append(" and bean.dhRecebimento BETWEEN :dataInicial AND :dataFinal");
			params.put("dataInicial", Data.getDataPrimeiraHora(dataInicial));
			params.put("dataFinal", Data.getDataUltimaHora(dataFinal));
		} else if ((dataInicial != null) && (dataFinal == null)) {
			jpql.append(" and bean.dhRecebimento >= :dataInicial");
			params.put("dataInicial", Data.primeiraHora(dataInicial));
		} else if ((dataFinal != null) && (dataInicial == null)) {
			jpql.append(" and bean.dhRecebimento <= :dataFinal");
			params.put("dataFinal", Data.ultimaHora(dataFinal));
		}
		
		jpql.append(" and bean.NProt is not null");
		
		return getDaoService().listar(inutilizacao, valueListInfo,
				jpql.toString(), params, true);
	}

	/**
	 * Copies only the key fields (year, CNPJ, environment, model, number range, series, UF) into a
	 * fresh filter, so other values on the argument do not narrow the lookup and the argument is
	 * not modified; a null DAO result becomes NaoEncontradoException.
	 */
	public EInutilizacao consultarPorChaveNegocial(EInutilizacao einut)
			throws NaoEncontradoException {
		EInutilizacao filtro = new EInutilizacao();
		filtro.setAno(einut.getAno());
		filtro.setCnpjEmit(einut.getCnpjEmit());
		filtro.setTpAmb(einut.getTpAmb());
		filtro.setModelo(einut.getModelo());
		filtro.setNFim(einut.getNFim());
		filtro.setNIni(einut.getNIni());
		filtro.setSerie(einut.getSerie());
		filtro.setUf(einut.getUf());
		
		einut = getDaoService().consultarObjeto(filtro);

		if (einut == null) {
			throw new NaoEncontradoException();
		}

		return einut;
	}

	/**
	 * An existing record that is not yet homologated is overwritten with the incoming result and
	 * marked HOMOLOGADA, an already homologated one raises ValidacaoException, and a missing one
	 * is inserted.
	 */
	public void incluirOuAlterar(EInutilizacao einut) throws BaseException,
			ValidacaoException {
		try {
			EInutilizacao einutbd = this.consultarPorChaveNegocial(einut);
			// The catch below handles only NaoEncontradoException, so this exception reaches the
			// caller and nothing is saved.
			if (einutbd.getStatus() == STATUS_INUT.HOMOLOGADA) {
				throw new ValidacaoException(
						"Inutilizacao ja esta homologada no banco e nao sera alterada: "
								+ einutbd.toString());
			}
			einutbd.setCStat(MensagemBuilder.mensagemInutilizacaoHomologada());
			einutbd.setDhRecebimento(einut.getDhRecebimento());
			einutbd.setDhTentativaEnvio(einut.getDhRecebimento());
			einutbd.setJustificativa(einut.getJustificativa());
			einutbd.setNProt(einut.getNProt());
			einutbd.setStatus(STATUS_INUT.HOMOLOGADA);
			einutbd.setVersaoAplicativoSefaz(einut.getVersaoAplicativoSefaz());
			einutbd.setXmlInut(einut.getXmlInut());
			einutbd.setVersao(einut.getVersao());
			alterar(einutbd, true);
			LOG.debug("Inutilizacao atualizada: " + einut.toString());
		} catch (NaoEncontradoException e) {
			LOG.trace(e.getMessage(), e);
			this.incluir(einut, true);
			LOG.debug("Inutilizacao incluida: " + einut.toString());
		}
	}

	/**
	 * Adds filters on number range and status strings to the date filter; listaStatus must not be
	 * null because isEmpty is called on it.
	 */
	public ValueList<EInutilizacao> listarInutilizacaoByDataAndStatusAndFaixa(Inut inutilizacao, Date dataInicial, 
		Date dataFinal, List<String> listaStatus, Integer faixaInicial, Integer faixaFinal, EUsuario usuarioLogado,
			ValueListInfo valueListInfo) {
		StringBuilder jpql = new StringBuilder();
		Map<String, Object> params = new HashMap<String, Object>();
		
		if ((inutilizacao.getCnpjEmit() == null)
				&& ((usuarioLogado != null)
						&& (usuarioLogado.getFiliaisComAcesso() != null) && (usuarioLogado
								.getFiliaisComAcesso().size() > 0))) {
			jpql.append(" and bean.cnpjEmitString in (");
			for (Iterator<EFilial> iterator = usuarioLogado
					.getFiliaisComAcesso().iterator(); iterator.hasNext();) {
				EFilial filial = iterator.next();
				jpql.append(":"
						+ filial.getEMunicipio().getUf().getSigla()
						+ filial.getCnpjString());
				params.put(filial.getEMunicipio().getUf().getSigla()
						+ filial.getCnpjString(), filial.getCnpjString());
				if (iterator.hasNext()) {
					jpql.append(",");
				}
			}
			jpql.append(")");
		}

		if ((dataInicial != null) && (dataFinal != null)) {
			jpql.append(" and bean.dhRecebimento BETWEEN :dataInicial AND :dataFinal");
			params.put("dataInicial", Data.getDataPrimeiraHora(dataInicial));
			params.put("dataFinal", Data.getDataUltimaHora(dataFinal));
		} else if ((dataInicial != null) && (dataFinal == null)) {
			jpql.append(" and bean.dhRecebimento >= :dataInicial");
			params.put("dataInicial", Data.primeiraHora(dataInicial));
		} else if ((dataFinal != null) && (dataInicial == null)) {
			jpql.append(" and bean.dhRecebimento <= :dataFinal");
			params.put("dataFinal", Data.ultimaHora(dataFinal));
		}
		
		// Zero counts as absent for both bounds: faixaInicial 10 with faixaFinal 0 adds only the
		// numr_inicial >= :faixaInicial clause, bound to 10.
		if((faixaInicial != null && faixaInicial != 0) && (faixaFinal != null && faixaFinal != 0)) {
			jpql.append(" and numr_inicial >= :faixaInicial AND numr_final <= :faixaFinal");
			params.put("faixaInicial", faixaInicial);
			params.put("faixaFinal", faixaFinal);
		} else if ((faixaInicial != null && faixaInicial != 0) && (faixaFinal == null || faixaFinal == 0)) {
			jpql.append(" and numr_inicial >= :faixaInicial");
			params.put("faixaInicial", faixaInicial);
		} else if ((faixaFinal != null && faixaFinal != 0) && (faixaInicial == null || faixaInicial == 0)) {
			jpql.append(" and numr_final <= :faixaFinal");
			params.put("faixaFinal", faixaFinal);
		}

		if (!listaStatus.isEmpty()) {
			jpql.append(" and bean.statusString IN ( ");
			// each status is bound as a named parameter
			int indiceStatus = 0;
			for (String status : listaStatus) {
				jpql.append(" :status" + indiceStatus + ",");
				params.put("status" + indiceStatus, status);
				indiceStatus++;
			}
			// Drops the comma after the last parameter: ["A","B"] yields "IN (  :status0, :status1
			// ) " with status0 bound to "A" and status1 to "B".
			jpql.deleteCharAt(jpql.length() - 1);
			jpql.append(" ) ");
		}

		return getDaoService().listar(inutilizacao, valueListInfo,
				jpql.toString(), params, false);
	}

}
