package br.com.zenmeren.me.impressao.preimpressao;

import br.com.zenmeren.me.entidade.PreImpressao;

import java.util.List;

import net.sf.jasperreports.engine.JasperPrint;

/**
 * Define uma padrão de contrato para todos e quaisquer gerador de pré impressão.
 */
public interface GeradorPreImpressao {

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
	JasperPrint gerarJasperPrintManifestoDestinatario(PreImpressao preImpressao) throws GeradorPreImpressaoException;

	/**
	 * Gera um jasper print para a pre impressao das ordens de coleta, se todos dados estiverem preenchidos.
	 *
	 * @param preImpressao dados de pre impressão
	 *
	 * @return uma lista com jasper prints caso todos os dados estejam, preenchidos
	 *
	 * @throws {@link GeradorPreImpressaoException} erro de geracao do jasper print
	 */
	List<JasperPrint> gerarJasperPrintOrdensColeta(PreImpressao preImpressao) throws GeradorPreImpressaoException;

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
	JasperPrint gerarJasperPrintResumoColeta(PreImpressao preImpressao) throws GeradorPreImpressaoException;

	/**
	 * Gera um jasper print para a pre impressao das vendas, se todos dados estiverem preenchidos.
	 *
	 * @param preImpressao dados de pre impressão
	 *
	 * @return uma lista com jasper prints caso todos os dados estejam, preenchidos
	 *
	 * @throws {@link GeradorPreImpressaoException} erro de geracao do jasper print
	 */
	List<JasperPrint> gerarJasperPrintRelatorioVenda(PreImpressao preImpressao) throws GeradorPreImpressaoException;

}
