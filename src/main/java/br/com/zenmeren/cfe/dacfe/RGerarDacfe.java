/*
 * Builds the Jasper print of a SAT CF-e extract. The XML's runtime type picks a filler from the
 * factory, and that filler fills one RDacfeBean. The inherited gerar renders the bean with the
 * issuer CNPJ and logo, using the fixed main and item template names.
 */
package br.com.zenmeren.cfe.dacfe;

import br.com.zenmeren.afp.FactoryUtil;
import br.com.zenmeren.dame.ConfigDame;
import br.com.zenmeren.relatorio.RGerarDameJasper;
import br.com.zenmeren.sat.CFeCancDocument;
import br.com.zenmeren.sat.CFeDocument;

import java.io.File;
import java.util.Date;

import net.sf.jasperreports.engine.JasperPrint;

import org.apache.xmlbeans.XmlObject;

/**
 * DACFE (extrato do CF-e SAT, de venda ou de cancelamento) em Jasper. Modelos padrao: dacfe_cfe_padrao e,
 * para os itens, subdacfe_cfe_padrao.
 */
public class RGerarDacfe extends RGerarDameJasper<XmlObject> {

	public RGerarDacfe(ConfigDame config) {
		super(config);
	}

	@Override
	protected String getNomeModelo() {
		return "dacfe_cfe_padrao";
	}

	@Override
	protected String getNomeSubmodelo() {
		return "subdacfe_cfe_padrao";
	}

	@Override
	public JasperPrint gerarJasperPrint(XmlObject doc, Long nProt, Date dhProt, File logo, String custom, String mensagemFisco) {
		// The overload without a QR code passes null for qrCode to the full version.
		return gerarJasperPrint(doc, nProt, dhProt, logo, custom, null, mensagemFisco);
	}

	@Override
	public JasperPrint gerarJasperPrint(XmlObject doc, Long nProt, Date dhProt, File logo, String custom, String qrCode,
			String mensagemFisco) {
		RDacfeBean bean = new RDacfeBean();
		if (doc instanceof CFeDocument) {
			// The custom text goes only to the cancellation filler; the sale filler never receives
			// it.
			FactoryUtil.getFactory().get(PreenchedorDacfe.class).preencher(bean, (CFeDocument) doc, nProt, dhProt, qrCode);
		} else if (doc instanceof CFeCancDocument) {
			FactoryUtil.getFactory().get(PreenchedorDacfeCanc.class).preencher(bean, (CFeCancDocument) doc, nProt,
					dhProt, custom, qrCode);
		} else {
			// Null also lands here, since instanceof is false for it.
			throw new IllegalArgumentException("Tipo de documento xml invalido para relatorio CFE");
		}
		return gerar(bean, bean.getEmitCnpj(), logo);
	}
}
