package br.com.zenmeren.relatorio;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JREmptyDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;
import net.sf.jasperreports.engine.export.JRPdfExporter;
import net.sf.jasperreports.engine.util.JRLoader;
import net.sf.jasperreports.export.SimpleExporterInput;
import net.sf.jasperreports.export.SimpleOutputStreamExporterOutput;
import net.sf.jasperreports.export.SimplePdfExporterConfiguration;

import org.apache.log4j.Logger;

/**
 * Utilitario de relatorios JasperReports: preenche um relatorio com uma lista de beans e exporta para PDF.
 * Os modelos podem vir compilados (.jasper) ou em fonte (.jrxml), que e compilado na carga.
 */
public final class RRelatorioJasper {

	private static final Logger LOG = Logger.getLogger(RRelatorioJasper.class);

	private RRelatorioJasper() {
	}

	/**
	 * Preenche o relatorio lido do stream com os parametros e os beans; sem beans, o relatorio e preenchido
	 * com um registro vazio.
	 */
	public static JasperPrint gerarJasperPrint(InputStream relatorio, Map<String, Object> parametros, Collection<?> beans) {
		try {
			return gerarJasperPrint(carregarRelatorio(relatorio), parametros, beans);
		} catch (JRException e) {
			throw new IllegalStateException("Falha ao gerar o relatorio: " + e.getMessage(), e);
		}
	}

	public static JasperPrint gerarJasperPrint(JasperReport relatorio, Map<String, Object> parametros, Collection<?> beans) throws JRException {
		// Only null becomes the one-record empty source. An empty collection is passed through
		// with zero records.
		JRDataSource dados = beans == null ? new JREmptyDataSource() : new JRBeanCollectionDataSource(beans);
		// Null parameters become an empty map.
		return JasperFillManager.fillReport(relatorio, parametros == null ? new HashMap<String, Object>() : parametros, dados);
	}

	/**
	 * Le um modelo compilado (.jasper) ou em fonte (.jrxml, reconhecido pelo '<' inicial) e o devolve compilado.
	 */
	public static JasperReport carregarRelatorio(InputStream relatorio) throws JRException {
		if (relatorio == null) {
			throw new JRException("Modelo de relatorio nao encontrado");
		}
		BufferedInputStream in = new BufferedInputStream(relatorio);
		try {
			// The peek below must stay within this 16-byte mark limit for reset to be guaranteed.
			in.mark(16);
			int primeiro = in.read();
			// Skips UTF-8 byte-order-mark bytes and leading whitespace, so a jrxml starting with
			// them is still recognised. End of stream (-1) stops the loop.
			while (primeiro == 0xEF || primeiro == 0xBB || primeiro == 0xBF || Character.isWhitespace(primeiro)) {
				primeiro = in.read();
			}
			// Rewinds so the compiler or loader receives the whole stream.
			in.reset();
			if (primeiro == '<') {
				LOG.debug("Compilando modelo jrxml");
				return JasperCompileManager.compileReport(in);
			}
			// Anything not starting with '<', an empty stream included, is read as a serialized
			// compiled report.
			return (JasperReport) JRLoader.loadObject(in);
		} catch (IOException e) {
			throw new JRException(e);
		}
	}

	public static JasperReport carregarRelatorio(File relatorio) throws JRException {
		if (relatorio == null || !relatorio.isFile()) {
			throw new JRException("Modelo de relatorio nao encontrado: " + relatorio);
		}
		try (InputStream in = new FileInputStream(relatorio)) {
			return carregarRelatorio(in);
		} catch (IOException e) {
			throw new JRException(e);
		}
	}

	/**
	 * Exporta o relatorio preenchido para PDF.
	 */
	public static byte[] geraRelatorioPDF(JasperPrint jasperPrint) {
		try {
			return JasperExportManager.exportReportToPdf(jasperPrint);
		} catch (JRException e) {
			throw new IllegalStateException("Falha ao exportar o PDF: " + e.getMessage(), e);
		}
	}

	/**
	 * Exporta os relatorios, em sequencia, para um unico PDF no caminho dado.
	 */
	public static File gerarRelatorioPDFEmDisco(List<JasperPrint> jasperPrints, String caminho) throws JRException {
		// An existing file at the path is overwritten.
		File arquivo = new File(caminho);
		JRPdfExporter exportador = new JRPdfExporter();
		exportador.setExporterInput(SimpleExporterInput.getInstance(jasperPrints));
		exportador.setExporterOutput(new SimpleOutputStreamExporterOutput(arquivo));
		SimplePdfExporterConfiguration configuracao = new SimplePdfExporterConfiguration();
		// One bookmark per report of the batch.
		configuracao.setCreatingBatchModeBookmarks(true);
		exportador.setConfiguration(configuracao);
		exportador.exportReport();
		return arquivo;
	}
}
