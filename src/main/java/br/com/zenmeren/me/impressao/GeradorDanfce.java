/*
 * Builds NFC-e receipt printouts, either as a Jasper report or as plain text, from an XML string,
 * following the layout version held in versao. Each rendering method parses the XML with the
 * XmlBeans NFeDocument class for that version. It reads the emitter's CNPJ to look up a logo
 * through getLogomarca and hands the parsed NFe to the inherited geradorDame or geradorDameTexto.
 * The factory hooks getGeradorDame and getGeradorDameTexto return the renderer for that same
 * version. Supported versions differ from method to method, so a version that renders in one
 * method can throw in another.
 */
package br.com.zenmeren.me.impressao;

import br.com.zenmeren.GerarDameTexto;
import br.com.zenmeren.RGerarDame;
import br.com.zenmeren.afp.FactoryUtil;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.impressao.model.ImpressaoDFeEmTexto;
import br.com.zenmeren.me.impressao.dto.GeradorDameDto;
import br.com.zenmeren.me.util.MotorBaseQRCodeUtil;
import br.com.zenmeren.nfe.danfe.geradores.jasper.RGerarDanfce;
import br.com.zenmeren.nfe.danfe.geradores.jasper.RGerarDanfce3_10;
import br.com.zenmeren.nfe.danfe.geradores.jasper.RGerarDanfce4_00;
import br.com.zenmeren.nfe.danfe.geradores.texto.GeradorDanfceTextoV3_10;
import br.com.zenmeren.nfe.danfe.geradores.texto.GeradorDanfceTextoV4_00;
import br.inf.portalfiscal.nfe3_00.NFeDocument;
import br.inf.portalfiscal.nfe3_00.TNFe;

import java.util.Date;

import net.sf.jasperreports.engine.JasperPrint;

import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;

public class GeradorDanfce extends GeradorDame {

	/**
	 * The version given here is stored by the superclass and chooses the branch in every switch
	 * below.
	 */
	protected GeradorDanfce(ConfigImpressao config, VERSAO_ME versao) {
		super(config, versao);
	}

	/**
	 * Version 3.00 builds its renderer with a QR code helper taken from the shared factory, while
	 * 3.10 and 4.00 need only the config. Any other version throws IllegalArgumentException.
	 */
	@Override
	protected RGerarDame getGeradorDame(ConfigImpressao config) {
		switch (this.versao) {
		case NFCE_3_00:
			MotorBaseQRCodeUtil qrCodeUtil = 
					FactoryUtil.getFactory().get(MotorBaseQRCodeUtil.class);
			return new RGerarDanfce(qrCodeUtil, config);
		case NFCE_3_10:
			return new RGerarDanfce3_10(config);
		case NFCE_4_00:
			return new RGerarDanfce4_00(config);
		default:
			throw new IllegalArgumentException(
					"Versao NFE nao suportada: " + (this.versao != null ? this.versao.toString() : null));
		}
	}

	/**
	 * There is no 3.00 case here, so text output exists only for 3.10 and 4.00.
	 */
	@Override
	protected GerarDameTexto getGeradorDameTexto(ConfigImpressao config) {
		switch (this.versao) {
		case NFCE_3_10:
			return new GeradorDanfceTextoV3_10(config);
		case NFCE_4_00:
			return new GeradorDanfceTextoV4_00(config);
		default:
			throw new IllegalArgumentException(
					"Versao NFE nao suportada: " + (this.versao != null ? this.versao.toString() : null));
		}
	}

	/**
	 * Only 3.00 and 4.00 parse here. A 3.10 instance reaches the default branch and throws, even
	 * though it renders elsewhere.
	 */
	@Override
	protected XmlObject getXmlObject(String xml) throws XmlException {
		switch (this.versao) {
		case NFCE_3_00:
			NFeDocument nfe3 = NFeDocument.Factory.parse(xml, new XmlOptions().setDocumentType(NFeDocument.type));
			return nfe3.getNFe();
		case NFCE_4_00:
			br.inf.portalfiscal.nfe4_00.NFeDocument nfe4 = br.inf.portalfiscal.nfe4_00.NFeDocument.Factory.parse(xml,
					new XmlOptions().setDocumentType(br.inf.portalfiscal.nfe4_00.NFeDocument.type));
			return nfe4.getNFe();
		default:
			throw new IllegalArgumentException(
					"Versao NFCE nao suportada: " + (this.versao != null ? this.versao.toString() : null));
		}
	}

	/**
	 * Each version passes a different argument set. 3.00 omits qrCode and passes null for its last
	 * argument. 3.10 passes qrCode but null instead of mensagemFisco. 4.00 forwards everything.
	 */
	@Override
	public JasperPrint gerarDAME(String xml, String custom, Long nProt, Date dhProt, String qrCode,
			String mensagemFisco) throws XmlException {

		JasperPrint jp = null;

		switch (this.versao) {
		case NFCE_3_00:
			NFeDocument nfe3 = NFeDocument.Factory.parse(xml, new XmlOptions().setDocumentType(NFeDocument.type));
			TNFe.InfNFe infNFe3 = nfe3.getNFe().getInfNFe();
			// The emitter's CNPJ is the key used to choose the logo printed on the receipt.
			jp = this.geradorDame.gerarJasperPrint(nfe3.getNFe(), nProt, dhProt, getLogomarca(infNFe3.getEmit().getCNPJ()), custom, 
					null);
			break;
		case NFCE_3_10:
			br.inf.portalfiscal.nfe3_10.NFeDocument nfe3_10 = br.inf.portalfiscal.nfe3_10.NFeDocument.Factory.parse(
					xml, new XmlOptions().setDocumentType(br.inf.portalfiscal.nfe3_10.NFeDocument.type));
			br.inf.portalfiscal.nfe3_10.TNFe.InfNFe infNFe3_10 = nfe3_10.getNFe().getInfNFe();
			jp = this.geradorDame.gerarJasperPrint(nfe3_10.getNFe(), nProt, dhProt,
					getLogomarca(infNFe3_10.getEmit().getCNPJ()), custom, qrCode, null);
			break;
		case NFCE_4_00:
			br.inf.portalfiscal.nfe4_00.NFeDocument nfe4_00 = br.inf.portalfiscal.nfe4_00.NFeDocument.Factory.parse(
					xml, new XmlOptions().setDocumentType(br.inf.portalfiscal.nfe4_00.NFeDocument.type));
			br.inf.portalfiscal.nfe4_00.TNFe.InfNFe infNFe4_00 = nfe4_00.getNFe().getInfNFe();
			jp = this.geradorDame.gerarJasperPrint(nfe4_00.getNFe(), nProt, dhProt,
					getLogomarca(infNFe4_00.getEmit().getCNPJ()), custom, qrCode, mensagemFisco);
			break;
		default:
			throw new IllegalArgumentException(
					"Versao NFCE nao suportada: " + (this.versao != null ? this.versao.toString() : null));
		}

		return jp;
	}
	
	/**
	 * This DTO path accepts only version 4.00. Every other version throws before any parsing.
	 */
	@Override
	protected JasperPrint gerarDameDto(GeradorDameDto geradorDameDto) throws XmlException {
		
		JasperPrint jp = null;
		
		switch (this.versao) {
		case NFCE_4_00:
			br.inf.portalfiscal.nfe4_00.NFeDocument nfe4_00 = br.inf.portalfiscal.nfe4_00.NFeDocument.Factory.parse(
					geradorDameDto.getXml(), new XmlOptions().setDocumentType(br.inf.portalfiscal.nfe4_00.NFeDocument.type));
			br.inf.portalfiscal.nfe4_00.TNFe.InfNFe infNFe4_00 = nfe4_00.getNFe().getInfNFe();
			jp = this.geradorDame.gerarJasperPrint(nfe4_00.getNFe(), geradorDameDto.getnProt(), geradorDameDto.getDhProt(),
					getLogomarca(infNFe4_00.getEmit().getCNPJ()), geradorDameDto.getCustom(), geradorDameDto.getQrCode(), geradorDameDto.getMensagemFisco());
			// The null test runs before the Integer is unboxed for the comparison, so a missing
			// copy count prints one receipt instead of failing. For example, a count of 3 calls
			// gerarCopiasConcatenadasJp(3, jp), while null, 0 or 1 leave jp as rendered.
			if (geradorDameDto.getCopiasDfePainel() != null && geradorDameDto.getCopiasDfePainel() > 1) {
				// The return value of this call is not kept. The method returns the same jp
				// object.
				this.gerarCopiasConcatenadasJp(geradorDameDto.getCopiasDfePainel(), jp);
			}
			break;
		default:
			throw new IllegalArgumentException(
					"Versao NFCE nao suportada: " + (this.versao != null ? this.versao.toString() : null));
		}
		
		return jp;
		
	}

	@Override
	public JasperPrint gerarDAME(String xml, String custom, Long nProt, Date dhProt, String mensagemFisco) throws XmlException {
		// This overload passes null for the QR code, so only the 3.00 path, which ignores it,
		// prints the same as with it supplied.
		return gerarDAME(xml, custom, nProt, dhProt, null, mensagemFisco);
	}

	/**
	 * Text output passes neither the logo nor custom. The 3.10 branch drops mensagemFisco by
	 * passing null.
	 */
	@Override
	public ImpressaoDFeEmTexto gerarImpressaoTexto(String xml, String custom, Long nProt, Date dhProt, String qrCode,
			String mensagemFisco) throws XmlException {
		switch (this.versao) {
		case NFCE_3_10:
			br.inf.portalfiscal.nfe3_10.NFeDocument nfe3_10 = br.inf.portalfiscal.nfe3_10.NFeDocument.Factory.parse(
					xml, new XmlOptions().setDocumentType(br.inf.portalfiscal.nfe3_10.NFeDocument.type));
			br.inf.portalfiscal.nfe3_10.TNFe.InfNFe infNFe3_10 = nfe3_10.getNFe().getInfNFe();
			return this.geradorDameTexto.gerarImpressaoTexto(nfe3_10.getNFe(), nProt, dhProt,
					qrCode, null);
		case NFCE_4_00:
			br.inf.portalfiscal.nfe4_00.NFeDocument nfe4_00 = br.inf.portalfiscal.nfe4_00.NFeDocument.Factory.parse(
					xml, new XmlOptions().setDocumentType(br.inf.portalfiscal.nfe4_00.NFeDocument.type));
			br.inf.portalfiscal.nfe4_00.TNFe.InfNFe infNFe4_00 = nfe4_00.getNFe().getInfNFe();
			return this.geradorDameTexto.gerarImpressaoTexto(nfe4_00.getNFe(), nProt, dhProt,
					qrCode, mensagemFisco);
		default:
			throw new IllegalArgumentException(
					"Versao NFCE nao suportada: " + (this.versao != null ? this.versao.toString() : null));
		}
	}

	/**
	 * This cancellation overload adds the cancellation protocol number and event time to the 4.00
	 * render.
	 */
	@Override
	public JasperPrint gerarDAME(String xml, String custom, Long nProt, Date dhProt, String qrCode,
			String mensagemFisco, Long nProtCancelamento, Date dhRegEvento) throws XmlException {

		JasperPrint jp = null;

		// The constant is on the left of equals, so a null versao just fails the test instead of
		// throwing. Unlike the other methods, any version other than 4.00 returns null here rather
		// than raising IllegalArgumentException.
		if (VERSAO_ME.NFCE_4_00.equals(this.versao)) {
			br.inf.portalfiscal.nfe4_00.NFeDocument nfe4_00 = br.inf.portalfiscal.nfe4_00.NFeDocument.Factory.parse(
					xml, new XmlOptions().setDocumentType(br.inf.portalfiscal.nfe4_00.NFeDocument.type));
			br.inf.portalfiscal.nfe4_00.TNFe.InfNFe infNFe4_00 = nfe4_00.getNFe().getInfNFe();
			jp = this.geradorDame.gerarJasperPrint(nfe4_00.getNFe(), nProt, dhProt,
					getLogomarca(infNFe4_00.getEmit().getCNPJ()), custom, qrCode, mensagemFisco, nProtCancelamento, dhRegEvento);
		}
		
		return jp;
	}
}
