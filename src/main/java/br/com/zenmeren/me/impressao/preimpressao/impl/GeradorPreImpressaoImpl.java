package br.com.zenmeren.me.impressao.preimpressao.impl;

import br.com.zenmeren.dadfe.preimpressao.PreImpressaoBean;
import br.com.zenmeren.me.entidade.PreImpressao;
import br.com.zenmeren.me.impressao.ConfigImpressao;
import br.com.zenmeren.me.impressao.preimpressao.GeradorPreImpressao;
import br.com.zenmeren.me.impressao.preimpressao.GeradorPreImpressaoException;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;
import net.sf.jasperreports.engine.util.JRLoader;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Implementacao padrao do gerador de pre impressao.
 */
public class GeradorPreImpressaoImpl implements GeradorPreImpressao {

	private static final Logger LOGGER = Logger.getLogger(GeradorPreImpressaoImpl.class);
	/**
	 * Nome do parametro que possui o caminho onde é salvo o sub relatorio de pre impressao.
	 */
	private static final String NOME_PARAMETRO_SUB_RELATORIO = "caminhoSubrelatorioDadpre";

	/**
	 * Never null: the constructor rejects a null config before assigning it.
	 */
	private final ConfigImpressao config;

	/**
	 * Cria uma instancia do gerador de pre impressão
	 *
	 * @param config encapsula os dados para impressão.
	 *
	 * @throws {@link GeradorPreImpressaoException}
	 */
	public GeradorPreImpressaoImpl(ConfigImpressao config) throws GeradorPreImpressaoException {
		if (config == null) {
			throw new GeradorPreImpressaoException("Config não pode ser nulo/vazio");
		}
		this.config = config;
	}

	/**
	 * Gera um jasper print para a pre impressao do manifesto destinatário, se todos dados estiverem preenchidos.
	 *
	 * @param preImpressao dados de pre impressão
	 *
	 * @return um jasper print caso todos os dados estejam preenchidos,
	 * null caso os dados não estejam preenchidos.
	 *
	 * @throws {@link GeradorPreImpressaoException} erro de geracao do jasper print
	 */
	@Override
	public JasperPrint gerarJasperPrintManifestoDestinatario(PreImpressao preImpressao) throws GeradorPreImpressaoException {
		try {
			final JRBeanCollectionDataSource dataSource = montarListaBean(preImpressao);
			if (dataSource == null) {
				return null;
			} else {
				// The template file is opened and closed by JRLoader.
				final JasperReport report = (JasperReport) JRLoader.loadObject(this.config.getDadpre());

				// The JSON is parsed a second time here, because a fresh data source is built
				// instead of reusing the one checked above; both parses come from the same
				// content.
				return JasperFillManager.fillReport(report, montarParametros(preImpressao), montarListaBean(preImpressao));
			}
		} catch (JRException e) {
			LOGGER.error("Erro ao gerar JasperPrint", e);
			throw new GeradorPreImpressaoException(e);
		}
	}

	/**
	 * Monta o DataSource que será utilizado para criar o relatório de preImpressão.
	 *
	 * @param preImpressao dados de preImpressao
	 *
	 * @return o data source que representa os dados da pre impressao
	 *
	 * @throws {@link GeradorPreImpressaoException} erro na montagem da lista de pre impressao
	 */
	private JRBeanCollectionDataSource montarListaBean(PreImpressao preImpressao) throws GeradorPreImpressaoException {
		if (preImpressao != null) {
			// A null or invalid JSON string surfaces as GeradorPreImpressaoException via
			// getPreImpressaoBean; a JSON literal null would make the bean null and fail on the
			// next line.
			final PreImpressaoBean preImpressaoBean = getPreImpressaoBean(preImpressao.getConteudoPreImpressao());

			// The manifest needs a non-blank header; a bean without one gives null, and the caller
			// then returns null rather than an empty report.
			if (StringUtils.isNotBlank(preImpressaoBean.getCabecalho())) {
				return new JRBeanCollectionDataSource(Collections.singletonList(preImpressaoBean));
			} else {
				return null;
			}
		}
		return null;
	}

	/**
	 * Retorna um {@link PreImpressaoBean} deserializando o json dos dados de pre impressão.
	 *
	 * @param jsonPreImpressao conteudo da pre impressao em json
	 *
	 * @throws {@link GeradorPreImpressaoException}
	 *
	 * @return dados da pre impressao contidos no jsonPreImpressao
	 */
	private PreImpressaoBean getPreImpressaoBean(String jsonPreImpressao) throws GeradorPreImpressaoException {
		if (jsonPreImpressao == null) {
			throw new GeradorPreImpressaoException("Falha ao converter conteudo acompanhamento bean.");
		}
		try {
			// A new ObjectMapper is created on every call, so each of the four generation paths
			// pays its own parse of the full content.
			return new ObjectMapper().readValue(jsonPreImpressao, PreImpressaoBean.class);
		} catch (IOException e) {
			throw new GeradorPreImpressaoException("Falha ao converter conteudo acompanhamento bean.", e);
		}
	}

	/**
	 * Monta um mapa com os parametros que serão aplicados ao jrprint.
	 *
	 * @param preImpressao dados da pre impressao
	 *
	 * @return um map com os parametros para pre impressao.
	 */
	protected Map<String, Object> montarParametros(PreImpressao preImpressao) {
		// A fresh map on each call, so the fill of one report cannot leak parameters into the
		// next.
		final Map<String, Object> parameters = new HashMap<>();

		// Pegando os caminhos absolutos que serão passados como parametros e utilizados para encontrar arquivos normalmente
		if (this.config.getSubdadpre() != null) {
			parameters.put(NOME_PARAMETRO_SUB_RELATORIO, this.config.getSubdadpre().getAbsolutePath());
		}

		// Pegando o caminho absoluto da logo da pre impressao utilizando o padrao
		if (this.config.getLogoPadrao() != null) {
			parameters.put("caminhoImagem", this.config.getLogoPadrao().getAbsolutePath());
		}

		// Verifica o restante de parametros que serão passadas para o relatorio
		if (!this.config.getParametros().isEmpty()) {
			// Configured parameters are added after the subreport and logo paths, so an entry with
			// the same key overrides them; the date and locale put below in turn override any
			// configured value with those keys.
			parameters.putAll(this.config.getParametros());
		}

		// Inclui o parametro com o valor da data de emissao da primeira nfe do agrupamento.
		parameters.put("dhEmiPrimeiraNfe", preImpressao.getDataEmissaoPrimeiraNfe());

		// Informa a localidade a ser utilizada na pre impressao
		parameters.put("REPORT_LOCALE", new Locale("pt", "BR"));

		return parameters;

	}

	/**
	 * Gera um jasper print para a pre impressao das ordens de coleta, se todos dados estiverem preenchidos.
	 *
	 * @param preImpressao dados de pre impressão
	 *
	 * @return uma lista com jasper prints caso todos os dados estejam, preenchidos
	 *
	 * @throws {@link GeradorPreImpressaoException} erro de geracao do jasper print
	 */
	@Override
	public List<JasperPrint> gerarJasperPrintOrdensColeta(PreImpressao preImpressao) throws GeradorPreImpressaoException {
		// Missing content, blank content or no collection-order template all give an empty list
		// instead of an error.
		if (isOrdensColetaPreenchido(preImpressao)) {
			final List<JRBeanCollectionDataSource> dataSources = montarListaBeanOrdensColeta(preImpressao);
			if (CollectionUtils.isNotEmpty(dataSources)) {
				try {
					// The template is loaded only after at least one order exists, so an empty
					// order list never touches the file.
					final JasperReport report = (JasperReport) JRLoader.loadObject(this.config.getDaColeta());
					return fillReportsOrdensColeta(preImpressao, dataSources, report);
				} catch (net.sf.jasperreports.engine.JRException e) {
					LOGGER.error("Erro ao gerar JasperPrint", e);
					throw new GeradorPreImpressaoException(e);
				}
			}
		}
		return Collections.emptyList();
	}

	/**
	 * Verifica se os dados e arquivos de pre impressao das ordens de coleta foram preenchidos
	 *
	 * @param preImpressao dados de pre impressao
	 *
	 * @return <code>true</code> caso estejam preenchidos
	 * 		   <code>false</code> caso os dados não estejam preenchidos
	 */
	private boolean isOrdensColetaPreenchido(PreImpressao preImpressao) {
		// Only checks that the content is non-blank; whether it is valid JSON is found out later
		// during parsing.
		if (preImpressao != null
				&& StringUtils.isNotBlank(preImpressao.getConteudoPreImpressao())
				&& this.config.getDaColeta() != null) {
			return true;
		}
		return false;
	}

	/**
	 * Preenche cada uma das ordens de coletas com os parametros e configurações de impressão informadas.
	 *
	 * @param preImpressao dados de pre impressao
	 * @param dataSources dados de pre impressão estruturados para a listagem do jrprint
	 * @param report dados do relatório template
	 *
	 * @return uma lista com os jasper prints de cada ordem de coleta gerada
	 *
	 * @throws {@link JRException} erro na geração do jasper print de uma determinada ordem de coleta
	 */
	private List<JasperPrint> fillReportsOrdensColeta(
			PreImpressao preImpressao,
			List<JRBeanCollectionDataSource> dataSources,
			JasperReport report) throws net.sf.jasperreports.engine.JRException {
		final List<JasperPrint> jasperPrintsOrdensColeta = new ArrayList<>();
		for (JRBeanCollectionDataSource dataSource : dataSources) {
			// Every data source gets its own parameter map and its own fill, giving one
			// JasperPrint per item, in list order. Sales reports reuse this method too.
			jasperPrintsOrdensColeta.add(JasperFillManager.fillReport(report, montarParametros(preImpressao), dataSource));
		}
		return jasperPrintsOrdensColeta;
	}

	/**
	 * Monta os data sources de cada ordens de coleta.
	 *
	 * @param preImpressao dados de pre impressao
	 *
	 * @return uma lista de data sources com base nas ordens contidas na pre impressao
	 *
	 * @throws {@link GeradorPreImpressaoException} erro na montagem dos dados da ordem de coleta
	 */
	private List<JRBeanCollectionDataSource> montarListaBeanOrdensColeta(PreImpressao preImpressao)
			throws GeradorPreImpressaoException {
		if (preImpressao != null) {
			final PreImpressaoBean preImpressaoBean = getPreImpressaoBean(preImpressao.getConteudoPreImpressao());
			// A null or empty order list yields an empty list, which the caller turns into an
			// empty result.
			if (CollectionUtils.isNotEmpty(preImpressaoBean.getOrdensColeta())) {
				List<JRBeanCollectionDataSource> dataSources = new ArrayList<>();
				// One single-element data source per order, e.g. three orders produce three data
				// sources and later three JasperPrints.
				preImpressaoBean.getOrdensColeta().forEach(ordemColeta -> {
					dataSources.add(new JRBeanCollectionDataSource(Collections.singletonList(ordemColeta)));
				});
				return dataSources;
			} else {
				return Collections.emptyList();
			}
		} else {
			// Unreachable from gerarJasperPrintOrdensColeta, which already checks for null before
			// calling here.
			throw new GeradorPreImpressaoException("Conteudo de Pré Impressão não informado");
		}
	}

	/**
	 * Gera um jasper print para a pre impressao do resumo das ordens de coleta, se todos dados estiverem preenchidos.
	 *
	 * @param preImpressao dados de pre impressão
	 *
	 * @return um jasper print caso todos os dados estejam, preenchidos
	 * null caso os dados não estejam preenchidos.
	 *
	 * @throws {@link GeradorPreImpressaoException} erro de geracao do jasper print
	 */
	@Override
	public JasperPrint gerarJasperPrintResumoColeta(PreImpressao preImpressao) throws GeradorPreImpressaoException {
		if (isResumoColetaPreenchido(preImpressao)) {
			try {
				// Unlike the other paths, the template is loaded before the JSON is parsed, so a
				// bad template path fails even when there is no summary.
				JasperReport report = (JasperReport) JRLoader.loadObject(this.config.getDaResumoColeta());
				JRBeanCollectionDataSource dataSource = montarListaBeanResumoColeta(preImpressao);
				// Content without a summary gives null here instead of an empty report.
				if (dataSource == null) {
					return null;
				} else {
					return JasperFillManager.fillReport(report, montarParametros(preImpressao), dataSource);
				}
			} catch (net.sf.jasperreports.engine.JRException e) {
				LOGGER.error("Erro ao gerar JasperPrint", e);
				throw new GeradorPreImpressaoException(e);
			}
		}
		return null;
	}

	/**
	 * Verifica se o resumo da ordem de coleta foi preenchido.
	 *
	 * @param preImpressao dados de pre impressao
	 *
	 * @return <code>true</code> caso todos os dados estejam preenchidos,
	 * 		   <code>false</code> caso nao estejam preenchidos.
	 */
	private boolean isResumoColetaPreenchido(PreImpressao preImpressao) {
		if (preImpressao != null
				&& StringUtils.isNotBlank(preImpressao.getConteudoPreImpressao())
				&& this.config.getDaResumoColeta() != null) {
			return true;
		}
		return false;
	}

	/**
	 * Monta o data source com os dados do resumo da ordem de coleta.
	 *
	 * @param preImpressao dados de pre impressao
	 *
	 * @return <code>null</code> caso nao haja resumo de ordem de coleta
	 * 		   o data source com os dados do resumo de ordem de coleta
	 *
	 * @throws {@link GeradorPreImpressaoException} erro na montagem dos dados a pre impressão do resumo de coleta.
	 */
	private JRBeanCollectionDataSource montarListaBeanResumoColeta(PreImpressao preImpressao)
			throws GeradorPreImpressaoException {
		if (preImpressao != null) {
			final PreImpressaoBean preImpressaoBean = getPreImpressaoBean(preImpressao.getConteudoPreImpressao());
			// The summary becomes a single-row data source; an absent summary gives null, not an
			// empty source.
			if (preImpressaoBean.getResumo() != null) {
				return new JRBeanCollectionDataSource(Collections.singletonList(preImpressaoBean.getResumo()));
			}
		}
		return null;
	}

	/**
	 * Gera um jasper print para a pre impressao das vendas, se todos dados estiverem preenchidos.
	 *
	 * @param preImpressao dados de pre impressão
	 *
	 * @return uma lista com jasper prints caso todos os dados estejam, preenchidos
	 *
	 * @throws {@link GeradorPreImpressaoException} erro de geracao do jasper print
	 */
	@Override
	public List<JasperPrint> gerarJasperPrintRelatorioVenda(PreImpressao preImpressao) throws GeradorPreImpressaoException {
		if (isRelatorioVendaPreenchido(preImpressao)) {
			final List<JRBeanCollectionDataSource> dataSources = montarListaBeanRelatoriosVenda(preImpressao);
			if (CollectionUtils.isNotEmpty(dataSources)) {
				try {
					final JasperReport report = (JasperReport) JRLoader.loadObject(this.config.getDaVenda());
					// Sales share the collection-order fill loop: one JasperPrint per sale, each
					// with its own parameter map.
					return fillReportsOrdensColeta(preImpressao, dataSources, report);
				} catch (JRException e) {
					LOGGER.error("Erro ao gerar JasperPrint", e);
					throw new GeradorPreImpressaoException(e);
				}
			}
		}
		return Collections.emptyList();
	}

	/**
	 * Verifica se os dados para montagem do relatório de venda foram preechidos.
	 *
	 * @param preImpressao dados de preImpressao
	 *
	 * @return <code>true</code> caso os dados de pre impressao estejam preenchidos,
	 * 		   <code>false</code> caso os dados não estejam preenchidos.
	 */
	private boolean isRelatorioVendaPreenchido(PreImpressao preImpressao) {
		if (preImpressao != null
				&& StringUtils.isNotBlank(preImpressao.getConteudoPreImpressao())
				&& this.config.getDaVenda() != null) {
			return true;
		}
		return false;
	}

	/**
	 * Monta os data sources de cada venda.
	 *
	 * @param preImpressao dados de pre impressao
	 *
	 * @return uma lista de data sources com base nas vendas contidas na pre impressao
	 *
	 * @throws {@link GeradorPreImpressaoException} erro na montagem dos dados das vendas
	 */
	private List<JRBeanCollectionDataSource> montarListaBeanRelatoriosVenda(PreImpressao preImpressao)
			throws GeradorPreImpressaoException {
		if (preImpressao != null) {
			final PreImpressaoBean preImpressaoBean = getPreImpressaoBean(preImpressao.getConteudoPreImpressao());
			if (CollectionUtils.isNotEmpty(preImpressaoBean.getVendas())) {
				final List<JRBeanCollectionDataSource> dataSources = new ArrayList<>();
				// One single-element data source per sale, keeping the order of the parsed list.
				preImpressaoBean.getVendas().forEach(ve -> {
					dataSources.add(new JRBeanCollectionDataSource(Collections.singletonList(ve)));
				});
				return dataSources;
			} else {
				return Collections.emptyList();
			}
		} else {
			// Unreachable from gerarJasperPrintRelatorioVenda, whose pre-check already rejects
			// null.
			throw new GeradorPreImpressaoException("Conteudo de Pré Impressão não informado");
		}
	}

}
