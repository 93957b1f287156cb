/*
 * Renders the MDF-e transport manifest as a JasperReports print for MDF-e versions 1.00 and 3.00.
 * The version given at construction picks the renderer object once, and every later call switches
 * on that same version to parse the XML into the matching schema's document type. The emitter
 * document found in the parsed XML selects a logo through the base class, and the parsed manifest,
 * protocol data and custom text are then handed to the renderer. Text output is not offered for
 * MDF-e.
 */
package br.com.zenmeren.me.impressao;

import br.com.zenmeren.GerarDameTexto;
import br.com.zenmeren.RGerarDame;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.impressao.model.ImpressaoDFeEmTexto;
import br.com.zenmeren.mdfe.damdfe.RGerarDamdfeV1_00;
import br.com.zenmeren.mdfe.damdfe.RGerarDamdfeV3_00;
import br.com.zenmeren.me.impressao.dto.GeradorDameDto;
import br.inf.portalfiscal.mdfe.MDFeDocument;
import br.inf.portalfiscal.mdfe.TMDFe;

import java.util.Date;
import java.util.Objects;

import net.sf.jasperreports.engine.JasperPrint;

import org.apache.commons.lang3.StringUtils;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;

public class GeradorDamdfe extends GeradorDame {

    /**
     * The base constructor stores versao before it calls getGeradorDame, so the switch there
     * already sees the version passed in here.
     */
    protected GeradorDamdfe(ConfigImpressao config, VERSAO_ME versao) {
        super(config, versao);
        
    }

    @Override
    protected RGerarDame getGeradorDame(ConfigImpressao config) {
        // Each supported version maps to its own renderer class, and any other version fails at
        // construction time.
        switch (versao) {
            case MDFE_1_00:
                return new RGerarDamdfeV1_00(config);
            case MDFE_3_00:
                return new RGerarDamdfeV3_00(config);
            default:
                throw new IllegalArgumentException("Versao de MDFe nao suportada: " + (versao != null ? versao.toString() : null));
        }

    }

    @Override
    public JasperPrint gerarDAME(String xml, String custom, Long nProt, Date dhProt, String mensagemFisco) throws XmlException {
        switch (versao) {
            case MDFE_1_00: {
                // Setting the document type makes XMLBeans parse the string as the 1.00 MDF-e
                // document, so input from another schema fails with XmlException.
                MDFeDocument mdfe = MDFeDocument.Factory.parse(xml, new XmlOptions().setDocumentType(MDFeDocument.type));
                TMDFe.InfMDFe infMDFe = mdfe.getMDFe().getInfMDFe();

                // Version 1.00 looks up the logo by the emitter CNPJ only, while 3.00 also accepts
                // a CPF.
                return geradorDame.gerarJasperPrint(mdfe.getMDFe(), nProt, dhProt, getLogomarca(infMDFe.getEmit().getCNPJ()), custom, null);
            }
            case MDFE_3_00: {
                br.inf.portalfiscal.mdfe3_00.MDFeDocument mdfe3 = br.inf.portalfiscal.mdfe3_00.MDFeDocument.Factory.parse(xml, new XmlOptions().setDocumentType(br.inf.portalfiscal.mdfe3_00.MDFeDocument.type));
                br.inf.portalfiscal.mdfe3_00.TMDFe.InfMDFe infMDFe3 = mdfe3.getMDFe().getInfMDFe();

                // The logo key comes from getDocumentoEmitente, so an emitter identified by CPF
                // still gets its own logo.
                return geradorDame.gerarJasperPrint(mdfe3.getMDFe(), nProt, dhProt, getLogomarca(getDocumentoEmitente(infMDFe3)), custom, null);
            }
            default:
                throw new IllegalArgumentException("Versao de MDFe nao suportada: " + (versao != null ? versao.toString() : null));
        }
    }
    
    @Override
    protected JasperPrint gerarDameDto(GeradorDameDto geradorDameDto) throws XmlException {
        JasperPrint jp = null;
        
        // Only version 3.00 supports the DTO path, and 1.00 falls through to the exception.
        switch (versao) {
            case MDFE_3_00: {
                br.inf.portalfiscal.mdfe3_00.MDFeDocument mdfe3 = br.inf.portalfiscal.mdfe3_00.MDFeDocument.Factory.parse(geradorDameDto.getXml(), new XmlOptions().setDocumentType(br.inf.portalfiscal.mdfe3_00.MDFeDocument.type));
                br.inf.portalfiscal.mdfe3_00.TMDFe.InfMDFe infMDFe3 = mdfe3.getMDFe().getInfMDFe();
                
                jp = geradorDame.gerarJasperPrint(mdfe3.getMDFe(), geradorDameDto.getnProt(), geradorDameDto.getDhProt(), getLogomarca(getDocumentoEmitente(infMDFe3)), geradorDameDto.getCustom(), null);
                // Copies are added only for a count above 1. For example, 2 copies of a 3-page
                // print gives 6 pages, appended to jp in place before it is returned.
                if (Objects.nonNull(geradorDameDto.getCopiasDfePainel()) && geradorDameDto.getCopiasDfePainel() > 1) {
                    gerarCopiasConcatenadasJp(geradorDameDto.getCopiasDfePainel(), jp);
                }
                return jp;
            }                
            
            default:
                throw new IllegalArgumentException("Versao de MDFe nao suportada: " + (versao != null ? versao.toString() : null));
        }
    }
    
    protected String getDocumentoEmitente(br.inf.portalfiscal.mdfe3_00.TMDFe.InfMDFe infMDFe) {
        // The CNPJ wins when it is not blank. For example, an emitter with an empty CNPJ and a CPF
        // yields the CPF.
        return StringUtils.isNotBlank(infMDFe.getEmit().getCNPJ()) ? infMDFe.getEmit().getCNPJ() : infMDFe.getEmit().getCPF();
    }

    @Override
    protected XmlObject getXmlObject(String xml) throws XmlException {
        switch (versao) {
            case MDFE_1_00: {
                MDFeDocument mdfe = MDFeDocument.Factory.parse(xml, new XmlOptions().setDocumentType(MDFeDocument.type));
                // The inner MDFe element is returned, not the document wrapper, so callers get the
                // same object the renderer receives.
                return mdfe.getMDFe();
            }
            case MDFE_3_00: {
                br.inf.portalfiscal.mdfe3_00.MDFeDocument mdfe3 = br.inf.portalfiscal.mdfe3_00.MDFeDocument.Factory.parse(xml, new XmlOptions().setDocumentType(br.inf.portalfiscal.mdfe3_00.MDFeDocument.type));
                return mdfe3.getMDFe();
            }
            default:
                throw new IllegalArgumentException("Versao de MDFe nao suportada: " + (versao != null ? versao.toString() : null));
        }
    }

    @Override
    public ImpressaoDFeEmTexto gerarImpressaoTexto(String xml, String custom, Long nProt, Date dhProt, String qrCode, String mensagemFisco) throws XmlException {
        // Any call fails, since there is no text layout for MDF-e.
        throw new IllegalStateException("Nao suportado para MDFe");
    }

    @Override
    protected GerarDameTexto getGeradorDameTexto(ConfigImpressao config) {
        // Ainda nao temos geracao em texto para MDFe
        return null;
    }

}
