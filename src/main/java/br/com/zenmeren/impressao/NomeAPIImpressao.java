package br.com.zenmeren.impressao;

/**
 * API usada para enviar um PDF ao spooler da impressora.
 */
public enum NomeAPIImpressao {

	/** Impressao pelo javax.print, com o PDF enviado como documento ao servico de impressao. */
	JAVA_DEFAULT,
	/** Impressao das paginas do PDF desenhadas pelo Apache PDFBox. */
	PDFBOX
}
