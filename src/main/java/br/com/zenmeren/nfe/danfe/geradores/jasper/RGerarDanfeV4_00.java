/*
 * Extends the DANFE with PIX payment data. gerarJasperPrintComPix fills the bean as usual, stores
 * dadosPix on it, then renders through gerar with the emitter's document.
 */
package br.com.zenmeren.nfe.danfe.geradores.jasper;

import br.com.zenmeren.dame.ConfigDame;
import br.com.zenmeren.nfe.danfe.RDanfeBean;

import java.io.File;
import java.util.Date;

import net.sf.jasperreports.engine.JasperPrint;

import org.apache.xmlbeans.XmlObject;

/**
 * DANFE do leiaute 4.00 da NF-e; tambem com os dados do PIX para pagamento.
 */
public class RGerarDanfeV4_00 extends RGerarDanfe {

	public RGerarDanfeV4_00(ConfigDame config) {
		super(config);
	}

	public RGerarDanfeV4_00(File dame, File subdame, File logo) {
		super(dame, subdame, logo);
	}

	@Override
	public JasperPrint gerarJasperPrintComPix(XmlObject nfe, Long nProt, Date dhProt, File logo, String custom,
			String mensagemFisco, String dadosPix) {
		// The QR Code argument is null, so only infNFeSupl/qrCode from the XML, if present,
		// reaches the bean.
		RDanfeBean bean = preencherBean(nfe, nProt, dhProt, custom, null, mensagemFisco);
		bean.setDadosPix(dadosPix);
		return gerar(bean, getDocumentoEmitente(nfe), logo);
	}
}
