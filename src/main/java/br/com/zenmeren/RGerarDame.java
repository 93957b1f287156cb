package br.com.zenmeren;

import br.com.zenmeren.dame.ConfigDame;

import java.io.File;
import java.util.Date;

import net.sf.jasperreports.engine.JasperPrint;

/**
 * Base dos geradores Jasper do documento auxiliar (DANFE, DANFC-e, DACTE, DAMDFE, DACFE...). Os modelos
 * vem da configuracao (por CNPJ do emitente) ou, sem configuracao, dos arquivos dados no construtor.
 *
 * @param <T> tipo do XML do documento
 */
public abstract class RGerarDame<T> {

	/**
	 * Each constructor sets one source and leaves the other null: either config, or the three
	 * files.
	 */
	protected final ConfigDame config;
	protected final File dame;
	protected final File subdame;
	protected final File logo;

	protected RGerarDame(ConfigDame config) {
		this.config = config;
		this.dame = null;
		this.subdame = null;
		this.logo = null;
	}

	protected RGerarDame(File dame, File subdame, File logo) {
		this.config = null;
		this.dame = dame;
		this.subdame = subdame;
		this.logo = logo;
	}

	/** Gera o documento auxiliar do XML com o protocolo de autorizacao. */
	public abstract JasperPrint gerarJasperPrint(T doc, Long nProt, Date dhProt, File logo, String custom,
			String mensagemFisco);

	/** Com o QR Code do documento; os documentos sem QR Code o ignoram. */
	public JasperPrint gerarJasperPrint(T doc, Long nProt, Date dhProt, File logo, String custom, String qrCode,
			String mensagemFisco) {
		// By default the qrCode is dropped.
		return gerarJasperPrint(doc, nProt, dhProt, logo, custom, mensagemFisco);
	}

	/** Documento cancelado, com o protocolo e a data do evento de cancelamento. */
	public JasperPrint gerarJasperPrint(T doc, Long nProt, Date dhProt, File logo, String custom, String qrCode,
			String mensagemFisco, Long nProtCancelamento, Date dhRegEvento) {
		// Generators that print cancelled documents must override this; the default always throws.
		throw new UnsupportedOperationException("Documento cancelado nao suportado por " + getClass().getSimpleName());
	}

	/** Com o QR Code do PIX para pagamento. */
	public JasperPrint gerarJasperPrintComPix(T doc, Long nProt, Date dhProt, File logo, String custom,
			String mensagemFisco, String dadosPix) {
		// Only generators that override this accept PIX data; the default always throws.
		throw new UnsupportedOperationException("QR Code do PIX nao suportado por " + getClass().getSimpleName());
	}
}
