/*
 * Turns CT-e XML into a JasperReports print, picking the schema binding and the report generator
 * from the VERSAO_ME value given at construction. getGeradorDame maps each supported version to
 * its own generator class, and getXmlObject parses XML into that version's CTe element. gerarDAME
 * and gerarDameDto parse the XML again, take the issuer's CNPJ to fetch a logo through
 * getLogomarca, and pass the parsed CTe to this.geradorDame.gerarJasperPrint. Text output is not
 * offered: the text generator is null and gerarImpressaoTexto always throws.
 */
package br.com.zenmeren.me.impressao;

import br.com.zenmeren.GerarDameTexto;
import br.com.zenmeren.RGerarDame;
import br.com.zenmeren.cte.dacte.RGerarDacte;
import br.com.zenmeren.cte.dacte.RGerarDacteV1_04;
import br.com.zenmeren.cte.dacte.RGerarDacteV2_00;
import br.com.zenmeren.cte.dacte.RGerarDacteV3_00;
import br.com.zenmeren.cte.dacte.RGerarDacteV4_00;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.impressao.model.ImpressaoDFeEmTexto;
import br.com.zenmeren.me.impressao.dto.GeradorDameDto;
import br.inf.portalfiscal.cte.CTeDocument;
import br.inf.portalfiscal.cte3_00.TCTe;

import java.util.Date;

import net.sf.jasperreports.engine.JasperPrint;

import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;

public class GeradorDacte extends GeradorDame {

	public GeradorDacte(ConfigImpressao config, VERSAO_ME versao) {
		super(config, versao);
	}

	@Override
	protected RGerarDame getGeradorDame(ConfigImpressao config) {
		// Each version from CTE_1_03 to CTE_4_00 gets a distinct generator class. Any other enum
		// value reaches the default branch and throws IllegalArgumentException with the version in
		// the message.
		switch (this.versao) {
			case CTE_1_03:
				return new RGerarDacte(config);
			case CTE_1_04:
				return new RGerarDacteV1_04(config);
			case CTE_2_00:
				return new RGerarDacteV2_00(config);
			case CTE_3_00:
				return new RGerarDacteV3_00(config);
			case CTE_4_00:
				return new RGerarDacteV4_00(config);
			default:
				throw new IllegalArgumentException("Versao CTE nao suportada: " + (this.versao != null ? this.versao.toString() : null));
		}

	}

	@Override
	protected GerarDameTexto getGeradorDameTexto(ConfigImpressao config) {
		// Returning null means this class provides no text generator for CT-e, which matches
		// gerarImpressaoTexto refusing every call.
		return null;
	}

	@Override
	protected XmlObject getXmlObject(String xml) throws XmlException {
		// The five versions use separate XmlBeans packages, so the same XML cannot be parsed with
		// one binding for all of them.
		switch (this.versao) {
			case CTE_1_03:
				// setDocumentType makes XmlBeans parse the input as this schema's document type.
				// The method then returns only the inner CTe element, not the document wrapper.
				CTeDocument cte = CTeDocument.Factory.parse(xml, new XmlOptions().setDocumentType(CTeDocument.type));
				return cte.getCTe();
			case CTE_1_04:
				br.inf.portalfiscal.cte1_04.CTeDocument cte104 = br.inf.portalfiscal.cte1_04.CTeDocument.Factory.parse(xml,
						new XmlOptions().setDocumentType(br.inf.portalfiscal.cte1_04.CTeDocument.type));
				return cte104.getCTe();
			case CTE_2_00:
				br.inf.portalfiscal.cte2_00.CTeDocument cte200 = br.inf.portalfiscal.cte2_00.CTeDocument.Factory.parse(xml,
						new XmlOptions().setDocumentType(br.inf.portalfiscal.cte2_00.CTeDocument.type));
				return cte200.getCTe();
			case CTE_3_00:
				br.inf.portalfiscal.cte3_00.CTeDocument cte300 = br.inf.portalfiscal.cte3_00.CTeDocument.Factory.parse(xml,
						new XmlOptions().setDocumentType(br.inf.portalfiscal.cte3_00.CTeDocument.type));
				return cte300.getCTe();
			case CTE_4_00:
				br.inf.portalfiscal.cte4_00.CTeDocument cte400 = br.inf.portalfiscal.cte4_00.CTeDocument.Factory.parse(xml,
						new XmlOptions().setDocumentType(br.inf.portalfiscal.cte4_00.CTeDocument.type));
				return cte400.getCTe();
			default:
				throw new IllegalArgumentException("Versao CTE nao suportada: " + (this.versao != null ? this.versao.toString() : null));
		}

	}

	@Override
	protected JasperPrint gerarDameDto(GeradorDameDto geradorDameDto) throws XmlException {
		JasperPrint jp = null;
		// Only 3.00 and 4.00 are handled here. Versions 1.03 to 2.00 throw in this path even
		// though gerarDAME accepts them.
		switch (this.versao) {
			case CTE_3_00: {
				br.inf.portalfiscal.cte3_00.CTeDocument cte300 = br.inf.portalfiscal.cte3_00.CTeDocument.Factory.parse(geradorDameDto.getXml(),
						new XmlOptions().setDocumentType(br.inf.portalfiscal.cte3_00.CTeDocument.type));

				TCTe.InfCte infCTe300 = cte300.getCTe().getInfCte();

				// The protocol number, protocol date and custom text come from the DTO. The logo
				// is chosen by the issuer CNPJ read from infCte, and the last argument is passed
				// as null.
				jp = this.geradorDame.gerarJasperPrint(cte300.getCTe(), geradorDameDto.getnProt(), geradorDameDto.getDhProt(),
						this.getLogomarca(infCTe300.getEmit().getCNPJ()), geradorDameDto.getCustom(), null);
			}
				break;
			case CTE_4_00: {
				br.inf.portalfiscal.cte4_00.CTeDocument cte400 = br.inf.portalfiscal.cte4_00.CTeDocument.Factory.parse(geradorDameDto.getXml(),
						new XmlOptions().setDocumentType(br.inf.portalfiscal.cte4_00.CTeDocument.type));

				br.inf.portalfiscal.cte4_00.TCTe.InfCte infCTe400 = cte400.getCTe().getInfCte();

				jp = this.geradorDame.gerarJasperPrint(cte400.getCTe(), geradorDameDto.getnProt(), geradorDameDto.getDhProt(),
						this.getLogomarca(infCTe400.getEmit().getCNPJ()), geradorDameDto.getCustom(), null);
			}

				break;
			default:
				throw new IllegalArgumentException("Versao CTE nao suportada: " + (this.versao != null ? this.versao.toString() : null));
		}

		// Copies are added only when the count is above one. For example, a count of 3 calls
		// gerarCopiasConcatenadasJp(3, jp), while null, 0 or 1 leaves jp as a single print. The
		// call's result is not kept, and jp is returned afterwards.
		if (geradorDameDto.getCopiasDfePainel() != null && geradorDameDto.getCopiasDfePainel() > 1) {
			this.gerarCopiasConcatenadasJp(geradorDameDto.getCopiasDfePainel(), jp);
		}

		return jp;
	}

	/**
	 * Every branch parses the XML, looks up the logo from the issuer CNPJ and builds the print
	 * with the given nProt, dhProt and custom. mensagemFisco is accepted but never passed on.
	 */
	@Override
	public JasperPrint gerarDAME(String xml, String custom, Long nProt, Date dhProt, String mensagemFisco) throws XmlException {
		// Cases without braces share the switch's scope, so their locals need distinct names (jp,
		// jp104, jp300, jp400). The CTE_2_00 case is braced and keeps its variables local.
		switch (this.versao) {
			case CTE_1_03:
				CTeDocument cte = CTeDocument.Factory.parse(xml, new XmlOptions().setDocumentType(CTeDocument.type));

				br.inf.portalfiscal.cte.TCTe.InfCte infCTe = cte.getCTe().getInfCte();

				JasperPrint jp = this.geradorDame.gerarJasperPrint(cte.getCTe(), nProt, dhProt, this.getLogomarca(infCTe.getEmit().getCNPJ()),
						custom, null);

				return jp;
			case CTE_1_04:
				br.inf.portalfiscal.cte1_04.CTeDocument cte104 = br.inf.portalfiscal.cte1_04.CTeDocument.Factory.parse(xml,
						new XmlOptions().setDocumentType(br.inf.portalfiscal.cte1_04.CTeDocument.type));

				br.inf.portalfiscal.cte1_04.TCTe.InfCte infCTe104 = cte104.getCTe().getInfCte();

				JasperPrint jp104 = this.geradorDame.gerarJasperPrint(cte104.getCTe(), nProt, dhProt,
						this.getLogomarca(infCTe104.getEmit().getCNPJ()), custom, null);

				return jp104;
			case CTE_2_00: {
				br.inf.portalfiscal.cte2_00.CTeDocument cte200 = br.inf.portalfiscal.cte2_00.CTeDocument.Factory.parse(xml,
						new XmlOptions().setDocumentType(br.inf.portalfiscal.cte2_00.CTeDocument.type));

				br.inf.portalfiscal.cte2_00.TCTe.InfCte infCTe200 = cte200.getCTe().getInfCte();

				JasperPrint jp200 = this.geradorDame.gerarJasperPrint(cte200.getCTe(), nProt, dhProt,
						this.getLogomarca(infCTe200.getEmit().getCNPJ()), custom, null);

				return jp200;
			}
			case CTE_3_00:
				br.inf.portalfiscal.cte3_00.CTeDocument cte300 = br.inf.portalfiscal.cte3_00.CTeDocument.Factory.parse(xml,
						new XmlOptions().setDocumentType(br.inf.portalfiscal.cte3_00.CTeDocument.type));

				TCTe.InfCte infCTe300 = cte300.getCTe().getInfCte();

				JasperPrint jp300 = this.geradorDame.gerarJasperPrint(cte300.getCTe(), nProt, dhProt,
						this.getLogomarca(infCTe300.getEmit().getCNPJ()), custom, null);

				return jp300;
			case CTE_4_00:
				br.inf.portalfiscal.cte4_00.CTeDocument cte400 = br.inf.portalfiscal.cte4_00.CTeDocument.Factory.parse(xml,
						new XmlOptions().setDocumentType(br.inf.portalfiscal.cte4_00.CTeDocument.type));

				br.inf.portalfiscal.cte4_00.TCTe.InfCte infCTe400 = cte400.getCTe().getInfCte();

				JasperPrint jp400 = this.geradorDame.gerarJasperPrint(cte400.getCTe(), nProt, dhProt,
						this.getLogomarca(infCTe400.getEmit().getCNPJ()), custom, null);

				return jp400;

			default:
				// Any version outside the five handled above fails here instead of returning a
				// null print.
				throw new IllegalArgumentException("Versao CTE nao suportada: " + (this.versao != null ? this.versao.toString() : null));
		}
	}

	@Override
	public ImpressaoDFeEmTexto gerarImpressaoTexto(String xml, String custom, Long nProt, Date dhProt, String qrCode, String mensagemFisco)
			throws XmlException {

		// CT-e printing has no text form here, so every call throws IllegalStateException whatever
		// the arguments.
		throw new IllegalStateException("Nao suportado para CTe");
	}

}
