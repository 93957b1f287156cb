/*
 * Prints a JEditorPane on a fixed PrintService. The two-argument-plus-scale print stores the pane
 * and scale in fields and starts a PrinterJob, which calls back the Printable print for each page
 * index until it returns NO_SUCH_PAGE.
 */
package br.com.zenmeren.me.totem.localtefconnector;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import javax.print.PrintService;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.swing.JEditorPane;

/**
 * Imprime o conteudo de um JEditorPane na impressora dada, numa escala, na largura da pagina e em quantas
 * paginas a altura pedir.
 */
public class DocumentRenderer implements Printable {

	private final PrintService printService;

	private JEditorPane pane;

	private double escala;

	public DocumentRenderer(PrintService printService) {
		this.printService = printService;
	}

	public void print(JEditorPane pane, PrintRequestAttributeSet atributos, double escala) throws PrinterException {
		this.pane = pane;
		this.escala = escala;
		PrinterJob job = PrinterJob.getPrinterJob();
		job.setPrintService(printService);
		job.setPrintable(this);
		job.print(atributos);
	}

	@Override
	public int print(Graphics g, PageFormat pf, int pageIndex) throws PrinterException {
		double largura = pf.getImageableWidth() / escala;
		// The pane is first sized to the page width with a huge height so it lays out its content
		// at that width. It is then shrunk to the preferred height that layout yields.
		pane.setSize((int) largura, Integer.MAX_VALUE / 2);
		pane.setSize((int) largura, pane.getPreferredSize().height);
		double alturaPagina = pf.getImageableHeight() / escala;
		// With an imageable height of 720 and escala 0.5, each page covers 1440 pane units. A pane
		// 3000 high prints pages 0 to 2, and page 3 would start at 4320, past the end.
		if (pageIndex * alturaPagina >= pane.getHeight()) {
			return NO_SUCH_PAGE;
		}
		Graphics2D g2d = (Graphics2D) g;
		g2d.translate(pf.getImageableX(), pf.getImageableY());
		g2d.scale(escala, escala);
		g2d.translate(0, -pageIndex * alturaPagina);
		g2d.setClip(new Rectangle(0, (int) (pageIndex * alturaPagina), (int) largura, (int) alturaPagina));
		pane.paint(g2d);
		return PAGE_EXISTS;
	}
}
