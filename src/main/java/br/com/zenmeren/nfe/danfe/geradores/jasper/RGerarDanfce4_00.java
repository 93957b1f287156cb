/*
 * Prints the DANFC-e of a cancelled NFC-e. After the usual bean filling it adds the cancellation
 * protocol and renders with the cancelled-document model instead of the normal one, keeping the
 * usual item sub-model.
 */
package br.com.zenmeren.nfe.danfe.geradores.jasper;

import br.com.zenmeren.dame.ConfigDame;
import br.com.zenmeren.nfe.danfe.RDanfeBean;
import br.com.zenmeren.util.UCpfCnpj;

import java.io.File;
import java.util.Date;

import net.sf.jasperreports.engine.JasperPrint;

import org.apache.commons.lang3.StringUtils;
import org.apache.xmlbeans.XmlObject;

/**
 * DANFC-e do leiaute 4.00 da NFC-e; tambem a do documento cancelado (modelo padrao
 * danfe_nfce_cancelada_padrao, ou o modelo de cancelada da configuracao).
 */
public class RGerarDanfce4_00 extends RGerarDanfce {

	public RGerarDanfce4_00(ConfigDame config) {
		super(config);
	}

	@Override
	public JasperPrint gerarJasperPrint(XmlObject nfe, Long nProt, Date dhProt, File logo, String custom, String qrCode,
			String mensagemFisco, Long nProtCancelamento, Date dhRegEvento) {
		RDanfeBean bean = preencherBean(nfe, nProt, dhProt, custom, qrCode, mensagemFisco);
		// Uses the same formatting helper as the authorization protocol, here with the
		// cancellation number and event time.
		bean.setProtocoloCancelamento(formatarProtocolo(nProtCancelamento, dhRegEvento));
		String emitente = getDocumentoEmitente(nfe);
		UCpfCnpj cnpj = StringUtils.isNotBlank(emitente) ? new UCpfCnpj(emitente) : null;
		// The emitter's CNPJ or CPF, or null when blank, is passed to the config lookups. Without
		// a config both files stay null, and carregar gets them together with the default model
		// names.
		File cancelada = config != null ? config.getDameCancelada(cnpj) : null;
		File subdame = config != null ? config.getSubdame(cnpj) : null;
		return gerar(bean, carregar(cancelada, "danfe_nfce_cancelada_padrao"), carregar(subdame, getNomeSubmodelo()), logo);
	}
}
