/*
 * Substituto da biblioteca externa gov.sefaz.util (sem artefato em registro publico): uma impressora do
 * sistema (javax.print), com a lista dos nomes e a impressao de relatorios Jasper no spooler.
 */
package gov.sefaz.util;

import br.com.zenmeren.impressao.NomeAPIImpressao;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Media;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.MediaTray;
import javax.print.event.PrintServiceAttributeListener;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.export.JRPrintServiceExporter;
import net.sf.jasperreports.export.SimpleExporterInput;
import net.sf.jasperreports.export.SimplePrintServiceExporterConfiguration;

import org.apache.log4j.Logger;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.printing.PDFPageable;

public class Impressora {

	private static final Logger LOG = Logger.getLogger(Impressora.class);

	private final PrintService servico;
	private MediaSizeName mediaSizeName;
	private boolean utilizarImplementacaoJasperParaImpressao = true;

	private Impressora(PrintService servico) {
		this.servico = servico;
	}

	/** Nomes das impressoras instaladas; vazio se nao ha nenhuma. */
	public static String[] getNomesImpressoras() {
		PrintService[] servicos = PrintServiceLookup.lookupPrintServices(null, null);
		String[] nomes = new String[servicos.length];
		for (int i = 0; i < servicos.length; i++) {
			nomes[i] = servicos[i].getName();
		}
		return nomes;
	}

	/** A impressora com o nome dado (sem diferenciar maiusculas), ou null se nao ha. */
	public static Impressora getImpressora(String nome) {
		if (nome == null || nome.trim().isEmpty()) {
			return null;
		}
		for (PrintService servico : PrintServiceLookup.lookupPrintServices(null, null)) {
			if (servico.getName().equalsIgnoreCase(nome.trim())) {
				return new Impressora(servico);
			}
		}
		return null;
	}

	/** A impressora padrao do sistema, ou null se nao ha. */
	public static Impressora getImpressoraPadrao() {
		PrintService servico = PrintServiceLookup.lookupDefaultPrintService();
		return servico != null ? new Impressora(servico) : null;
	}

	public String getNome() {
		return servico.getName();
	}

	public void addPrintServiceAttributeListener(PrintServiceAttributeListener listener) {
		servico.addPrintServiceAttributeListener(listener);
	}

	public void setMediaSizeName(MediaSizeName mediaSizeName) {
		this.mediaSizeName = mediaSizeName;
	}

	public void setUtilizarImplementacaoJasperParaImpressao(boolean utilizarImplementacaoJasperParaImpressao) {
		this.utilizarImplementacaoJasperParaImpressao = utilizarImplementacaoJasperParaImpressao;
	}

	public void imprimirJasperPrint(JasperPrint jasperPrint) throws JRException {
		imprimirJasperPrint(jasperPrint, null, -1L);
	}

	/**
	 * Envia o relatorio ao spooler desta impressora, na bandeja de nome dado (se a impressora a tem).
	 * O envio e sincrono; o timeout nao se aplica a ele.
	 */
	public void imprimirJasperPrint(JasperPrint jasperPrint, String bandeja, long timeout) throws JRException {
		PrintRequestAttributeSet atributos = new HashPrintRequestAttributeSet();
		if (mediaSizeName != null) {
			atributos.add(mediaSizeName);
		}
		MediaTray tray = getBandeja(bandeja);
		if (tray != null) {
			atributos.add(tray);
		}
		if (utilizarImplementacaoJasperParaImpressao) {
			JRPrintServiceExporter exporter = new JRPrintServiceExporter();
			exporter.setExporterInput(new SimpleExporterInput(jasperPrint));
			SimplePrintServiceExporterConfiguration configuracao = new SimplePrintServiceExporterConfiguration();
			configuracao.setPrintService(servico);
			configuracao.setPrintRequestAttributeSet(atributos);
			configuracao.setDisplayPageDialog(false);
			configuracao.setDisplayPrintDialog(false);
			exporter.setConfiguration(configuracao);
			exporter.exportReport();
		} else {
			// envia o PDF do relatorio direto ao spooler
			byte[] pdf = JasperExportManager.exportReportToPdf(jasperPrint);
			Doc doc = new SimpleDoc(new ByteArrayInputStream(pdf), DocFlavor.INPUT_STREAM.AUTOSENSE, null);
			DocPrintJob job = servico.createPrintJob();
			try {
				job.print(doc, atributos);
			} catch (PrintException e) {
				throw new JRException(e);
			}
		}
		LOG.debug("Relatorio enviado a impressora " + getNome() + ": " + jasperPrint.getName());
	}

	/**
	 * Envia um PDF ao spooler desta impressora: JAVA_DEFAULT passa o arquivo ao servico de impressao (javax.print);
	 * PDFBOX desenha as paginas pelo Apache PDFBox e as imprime pelo java.awt.print.
	 */
	public void imprimir(File pdf, NomeAPIImpressao api) throws PrintException {
		if (api == NomeAPIImpressao.PDFBOX) {
			imprimirComPdfBox(pdf);
			return;
		}
		PrintRequestAttributeSet atributos = new HashPrintRequestAttributeSet();
		if (mediaSizeName != null) {
			atributos.add(mediaSizeName);
		}
		DocFlavor flavor = servico.isDocFlavorSupported(DocFlavor.INPUT_STREAM.PDF) ? DocFlavor.INPUT_STREAM.PDF
				: DocFlavor.INPUT_STREAM.AUTOSENSE;
		try (InputStream entrada = new FileInputStream(pdf)) {
			servico.createPrintJob().print(new SimpleDoc(entrada, flavor, null), atributos);
		} catch (IOException e) {
			throw new PrintException(e);
		}
		LOG.debug("PDF enviado a impressora " + getNome() + ": " + pdf.getName());
	}

	private void imprimirComPdfBox(File pdf) throws PrintException {
		try (PDDocument documento = PDDocument.load(pdf)) {
			PrinterJob job = PrinterJob.getPrinterJob();
			job.setPrintService(servico);
			job.setPageable(new PDFPageable(documento));
			job.print();
		} catch (IOException | PrinterException e) {
			throw new PrintException(e);
		}
		LOG.debug("PDF impresso pelo PDFBox na impressora " + getNome() + ": " + pdf.getName());
	}

	private MediaTray getBandeja(String bandeja) {
		if (bandeja == null || bandeja.trim().isEmpty()) {
			return null;
		}
		Object valores = servico.getSupportedAttributeValues(Media.class, null, null);
		if (valores instanceof Media[]) {
			for (Media media : (Media[]) valores) {
				if (media instanceof MediaTray && media.toString().equalsIgnoreCase(bandeja.trim())) {
					return (MediaTray) media;
				}
			}
		}
		LOG.warn("Bandeja '" + bandeja + "' nao encontrada na impressora " + getNome());
		return null;
	}
}
