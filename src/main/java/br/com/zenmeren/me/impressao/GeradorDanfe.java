/*
 * Builds JasperReports prints of NF-e XML, with the layout version given to the constructor
 * deciding both the generator class and the XMLBeans schema used for parsing. Each entry point
 * switches on that version and parses the XML string into that version's NFeDocument. It then
 * reads the issuer CNPJ to look up a logo and hands the NFe element to the generator. Plain
 * printing covers versions 1.10 to 4.00, while Pix data, DTO-driven printing and the fiscal
 * message apply only to 4.00, and text output is refused.
 */
package br.com.zenmeren.me.impressao;

import br.com.zenmeren.GerarDameTexto;
import br.com.zenmeren.RGerarDame;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.impressao.model.ImpressaoDFeEmTexto;
import br.com.zenmeren.me.impressao.dto.GeradorDameDto;
import br.com.zenmeren.nfe.danfe.geradores.jasper.RGerarDanfe;
import br.com.zenmeren.nfe.danfe.geradores.jasper.RGerarDanfeV2_00;
import br.com.zenmeren.nfe.danfe.geradores.jasper.RGerarDanfeV3_00;
import br.com.zenmeren.nfe.danfe.geradores.jasper.RGerarDanfeV3_10;
import br.com.zenmeren.nfe.danfe.geradores.jasper.RGerarDanfeV4_00;
import br.inf.portalfiscal.nfe4_00.TNFe;

import java.util.Date;

import net.sf.jasperreports.engine.JasperPrint;

import org.apache.commons.lang3.StringUtils;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;

public class GeradorDanfe extends GeradorDame {
	/**
	 * Passes configuration and version up to the parent; the version fixes which branch every
	 * later switch in this class takes.
	 */
	protected GeradorDanfe(ConfigImpressao config, VERSAO_ME versao) {
		super(config, versao);
	}
	
	@Override
	protected RGerarDame getGeradorDame(ConfigImpressao config) {
		// Maps each supported NF-e layout to its own generator class, each built with the same
		// configuration; a version with no case falls through to the exception below.
		switch (this.versao) {
		case NFE_1_10:
			return new RGerarDanfe(config);
		case NFE_2_00:
			return new RGerarDanfeV2_00(config); 
		case NFE_3_00:
			return new RGerarDanfeV3_00(config); 
		case NFE_3_10:
			return new RGerarDanfeV3_10(config);
		case NFE_4_00:
			return new RGerarDanfeV4_00(config);
		}
		throw new IllegalArgumentException("Versao NFE nao suportada: " + (this.versao != null ? this.versao.toString() : null));
	}
	
	@Override
	protected GerarDameTexto getGeradorDameTexto(ConfigImpressao config) {
		// No text generator is provided for this document type, so callers of this method receive
		// null.
		return null;
	}
	
	@Override
	protected XmlObject getXmlObject(String xml) throws XmlException {
		// Setting the document type binds the parse to that version's schema type, and the inner
		// NFe element is returned rather than the wrapping document.
		switch (this.versao) {
		case NFE_1_10:
			br.inf.portalfiscal.nfe.NFeDocument nfe = br.inf.portalfiscal.nfe.NFeDocument.Factory.parse(xml, new XmlOptions().setDocumentType(br.inf.portalfiscal.nfe.NFeDocument.type));
			return nfe.getNFe();
		case NFE_2_00:
			br.inf.portalfiscal.nfe2_00.NFeDocument nfeDoc = br.inf.portalfiscal.nfe2_00.NFeDocument.Factory.parse(xml, new XmlOptions().setDocumentType(br.inf.portalfiscal.nfe2_00.NFeDocument.type));
			return nfeDoc.getNFe();
		case NFE_3_00:
			br.inf.portalfiscal.nfe3_00.NFeDocument nfeDOc3 = br.inf.portalfiscal.nfe3_00.NFeDocument.Factory.parse(xml, new XmlOptions().setDocumentType(br.inf.portalfiscal.nfe3_00.NFeDocument.type));
			return nfeDOc3.getNFe();
		case NFE_3_10:
			br.inf.portalfiscal.nfe3_10.NFeDocument nfeDOc310 = br.inf.portalfiscal.nfe3_10.NFeDocument.Factory.parse(xml, new XmlOptions().setDocumentType(br.inf.portalfiscal.nfe3_10.NFeDocument.type));
			return nfeDOc310.getNFe();
		case NFE_4_00:
			br.inf.portalfiscal.nfe4_00.NFeDocument nfeDOc4 = br.inf.portalfiscal.nfe4_00.NFeDocument.Factory.parse(xml, new XmlOptions().setDocumentType(br.inf.portalfiscal.nfe4_00.NFeDocument.type));
			return nfeDOc4.getNFe();
		}
		throw new IllegalArgumentException("Versao NFE nao surportada: " + (this.versao != null ? this.versao.toString() : null));
	}
	
	@Override
	protected JasperPrint gerarDameComPix(String xml, String custom, Long nProt, Date dhProt, String mensagemFisco, String dadosPix) throws XmlException {
		// Only the 4.00 layout can carry Pix data; any other version, including earlier ones that
		// gerarDAME accepts, ends in the exception.
		switch (this.versao) {
		case NFE_4_00:
			br.inf.portalfiscal.nfe4_00.NFeDocument nfeDoc = br.inf.portalfiscal.nfe4_00.NFeDocument.Factory.parse(xml, new XmlOptions().setDocumentType(br.inf.portalfiscal.nfe4_00.NFeDocument.type));
			// The issuer CNPJ from infNFe selects the logo handed to the generator.
			TNFe.InfNFe infNFe = nfeDoc.getNFe().getInfNFe();			
			return geradorDame.gerarJasperPrintComPix(nfeDoc.getNFe(), nProt, dhProt, getLogomarca(infNFe.getEmit().getCNPJ()), custom, mensagemFisco, dadosPix);
		}
		throw new IllegalArgumentException("Versao NFE nao suportada: " + (this.versao != null ? this.versao.toString() : null));
	}
	
	@Override
	public JasperPrint gerarDAME(String xml, String custom, Long nProt, Date dhProt, String mensagemFisco) throws XmlException {
		// Every branch repeats the same steps (parse, read the issuer CNPJ, fetch the logo,
		// render) and differs only in the schema package used.
		switch (this.versao) {
		case NFE_1_10:
			br.inf.portalfiscal.nfe.NFeDocument nfeDoc1 = br.inf.portalfiscal.nfe.NFeDocument.Factory.parse(xml, new XmlOptions().setDocumentType(br.inf.portalfiscal.nfe.NFeDocument.type));
			br.inf.portalfiscal.nfe.TNFe.InfNFe infNFe = nfeDoc1.getNFe().getInfNFe();
			// Versions before 4.00 pass null as the last argument, so mensagemFisco has no effect
			// for them; only the 4.00 branch forwards it.
			return this.geradorDame.gerarJasperPrint(nfeDoc1.getNFe(), nProt, dhProt, getLogomarca(infNFe.getEmit().getCNPJ()), custom, null);
		case NFE_2_00:
			br.inf.portalfiscal.nfe2_00.NFeDocument nfeDoc = br.inf.portalfiscal.nfe2_00.NFeDocument.Factory.parse(xml, new XmlOptions().setDocumentType(br.inf.portalfiscal.nfe2_00.NFeDocument.type));
			br.inf.portalfiscal.nfe2_00.TNFe.InfNFe infNFe2 = nfeDoc.getNFe().getInfNFe();
			return this.geradorDame.gerarJasperPrint(nfeDoc.getNFe(), nProt, dhProt, getLogomarca(infNFe2.getEmit().getCNPJ()), custom, null);
		case NFE_3_00:
			br.inf.portalfiscal.nfe3_00.NFeDocument nfeDoc3 = br.inf.portalfiscal.nfe3_00.NFeDocument.Factory.parse(xml, new XmlOptions().setDocumentType(br.inf.portalfiscal.nfe3_00.NFeDocument.type));
			br.inf.portalfiscal.nfe3_00.TNFe.InfNFe infNFe3 = nfeDoc3.getNFe().getInfNFe();
			return geradorDame.gerarJasperPrint(nfeDoc3.getNFe(), nProt, dhProt, getLogomarca(infNFe3.getEmit().getCNPJ()), custom, null);
		case NFE_3_10:
			br.inf.portalfiscal.nfe3_10.NFeDocument nfeDoc310 = br.inf.portalfiscal.nfe3_10.NFeDocument.Factory.parse(xml, new XmlOptions().setDocumentType(br.inf.portalfiscal.nfe3_10.NFeDocument.type));
			br.inf.portalfiscal.nfe3_10.TNFe.InfNFe infNFe310 = nfeDoc310.getNFe().getInfNFe();
			return geradorDame.gerarJasperPrint(nfeDoc310.getNFe(), nProt, dhProt, getLogomarca(infNFe310.getEmit().getCNPJ()), custom, null);
		case NFE_4_00:
			br.inf.portalfiscal.nfe4_00.NFeDocument nfeDoc4 = br.inf.portalfiscal.nfe4_00.NFeDocument.Factory.parse(xml, new XmlOptions().setDocumentType(br.inf.portalfiscal.nfe4_00.NFeDocument.type));
			TNFe.InfNFe infNFe4 = nfeDoc4.getNFe().getInfNFe();
			return geradorDame.gerarJasperPrint(nfeDoc4.getNFe(), nProt, dhProt, getLogomarca(infNFe4.getEmit().getCNPJ()), custom, mensagemFisco);
		}
		throw new IllegalArgumentException("Versao NFE nao suportada: " + (this.versao != null ? this.versao.toString() : null));
	}
	
	@Override
	protected JasperPrint gerarDameDto(GeradorDameDto geradorDameDto) throws XmlException {
		JasperPrint jp = null;
		switch (this.versao) {
		case NFE_4_00:
			br.inf.portalfiscal.nfe4_00.NFeDocument nfeDoc = br.inf.portalfiscal.nfe4_00.NFeDocument.Factory.parse(geradorDameDto.getXml(), new XmlOptions().setDocumentType(br.inf.portalfiscal.nfe4_00.NFeDocument.type));
			TNFe.InfNFe infNFe = nfeDoc.getNFe().getInfNFe();
			// A null or blank Pix string such as "  " takes the plain path, while any non-blank
			// value renders the Pix variant with the same protocol, date, logo, custom and message
			// values.
			if (StringUtils.isNotBlank(geradorDameDto.getDadosPix())) {
				jp = geradorDame.gerarJasperPrintComPix(nfeDoc.getNFe(), geradorDameDto.getnProt(), geradorDameDto.getDhProt(), getLogomarca(infNFe.getEmit().getCNPJ()), geradorDameDto.getCustom(), geradorDameDto.getMensagemFisco(), geradorDameDto.getDadosPix());
			} else {
				jp = geradorDame.gerarJasperPrint(nfeDoc.getNFe(), geradorDameDto.getnProt(), geradorDameDto.getDhProt(), getLogomarca(infNFe.getEmit().getCNPJ()), geradorDameDto.getCustom(), geradorDameDto.getMensagemFisco());				
			}
			// Copies are concatenated only for counts above one: a count of 3 calls
			// gerarCopiasConcatenadasJp with 3 and the print, while null, 0 or 1 return the single
			// print as built.
			if (geradorDameDto.getCopiasDfePainel() != null && geradorDameDto.getCopiasDfePainel() > 1) {
				gerarCopiasConcatenadasJp(geradorDameDto.getCopiasDfePainel(), jp);
			}
			
			return jp;
		}
		throw new IllegalArgumentException("Versao NFE nao suportada: " + (this.versao != null ? this.versao.toString() : null));
	}
	
	@Override
	public ImpressaoDFeEmTexto gerarImpressaoTexto(String xml, String custom, Long nProt, Date dhProt, String qrCode, String mensagemFisco) throws XmlException {
		// Text printing is refused for every version, whatever the arguments.
		throw new IllegalStateException("Nao suportado");
	}
}
