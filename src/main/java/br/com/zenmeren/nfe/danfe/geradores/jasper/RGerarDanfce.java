/*
 * Adds the NFC-e specifics to the Jasper DANFE: its own default model and sub-model names, and a
 * QR Code built when neither the caller nor the XML supplies one. preencherBean lets the parent
 * fill the bean first. Only if the QR Code is still blank and a QR Code utility was given does
 * gerarQrCode run. It reads the emitter, UF, environment, recipient, totals, digest and emission
 * type from the DOM and asks the utility for the value. A failure there is logged and leaves an
 * empty QR Code instead of stopping the print.
 */
package br.com.zenmeren.nfe.danfe.geradores.jasper;

import br.com.zenmeren.dame.ConfigDame;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.TIPO_EMISSAO;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.exception.TokenNaoEncontradoException;
import br.com.zenmeren.me.util.qrcode.AbstractQRCodeUtil;
import br.com.zenmeren.nfe.danfe.RDanfeBean;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;

import java.io.File;
import java.util.Date;

import net.sf.jasperreports.engine.JasperPrint;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlObject;
import org.w3c.dom.Node;

/**
 * DANFC-e (NFC-e, modelo 65) em Jasper, leiaute 3.00: o QR Code, que o XML desta versao nao traz, e montado
 * com o utilitario de QR Code. Modelos padrao: danfe_nfce_padrao e, para os itens, subdanfe_nfce_padrao.
 */
public class RGerarDanfce extends RGerarDanfe {

	private static final Logger LOG = Logger.getLogger(RGerarDanfce.class);

	/**
	 * May be null; then no QR Code is generated and the bean keeps whatever the caller or
	 * infNFeSupl provided.
	 */
	private final AbstractQRCodeUtil qrCodeUtil;

	public RGerarDanfce(AbstractQRCodeUtil qrCodeUtil, ConfigDame config) {
		super(config);
		this.qrCodeUtil = qrCodeUtil;
	}

	/**
	 * Used by the 3.10 and 4.00 subclasses, which therefore never generate a QR Code and rely on
	 * the XML or the caller.
	 */
	protected RGerarDanfce(ConfigDame config) {
		this(null, config);
	}

	@Override
	protected String getNomeModelo() {
		return "danfe_nfce_padrao";
	}

	@Override
	protected String getNomeSubmodelo() {
		return "subdanfe_nfce_padrao";
	}

	@Override
	protected RDanfeBean preencherBean(XmlObject nfe, Long nProt, Date dhProt, String custom, String qrCode, String mensagemFisco) {
		RDanfeBean bean = super.preencherBean(nfe, nProt, dhProt, custom, qrCode, mensagemFisco);
		// Runs only after the parent has applied the caller's value and then the XML's
		// infNFeSupl/qrCode, so either of those wins over a generated one.
		if (StringUtils.isBlank(bean.getQrCode()) && qrCodeUtil != null) {
			bean.setQrCode(gerarQrCode(nfe.getDomNode(), bean.getChaveAcesso()));
		}
		return bean;
	}

	private String gerarQrCode(Node xml, String chave) {
		try {
			UF uf = UF.fromCodigo(valor(xml, "ide/cUF"));
			TIPO_AMBIENTE ambiente = TIPO_AMBIENTE.fromValue(valor(xml, "ide/tpAmb"));
			String vICMS = valor(xml, "ICMSTot/vICMS");
			// A blank recipient document is passed as null and a blank vICMS counts as 0. vNF and
			// tpEmis have no such fallback, so a value that fails to parse throws
			// NumberFormatException, which the catch below handles.
			return qrCodeUtil.gerarValorQRCodeNFCe(new UCpfCnpj(valor(xml, "emit/CNPJ", "emit/CPF")), valor(xml, "ide/dhEmi"), uf,
					new ChaveAcesso(chave), ambiente, StringUtils.defaultIfBlank(valor(xml, "dest/CNPJ", "dest/CPF", "dest/idEstrangeiro"), null),
					Double.valueOf(valor(xml, "ICMSTot/vNF")), StringUtils.isNotBlank(vICMS) ? Double.valueOf(vICMS) : 0D,
					valor(xml, "Reference/DigestValue").getBytes(), TIPO_EMISSAO.fromValue(Integer.parseInt(valor(xml, "ide/tpEmis"))),
					VERSAO_ME.NFCE_3_10);
		} catch (TokenNaoEncontradoException | RuntimeException e) {
			// Both the missing-token exception and any runtime failure end here, so the DANFC-e is
			// still produced, only without a QR Code.
			LOG.warn("QR Code da NFC-e nao gerado: " + e.getMessage());
			return "";
		}
	}
}
