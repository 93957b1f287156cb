/*
 * Version 1.00 distribution request, usable in two directions. Built from field values, it
 * validates them and renders XML on the first getXmlText call, then caches that text. Built from
 * an XML string, it parses into a DistDFeIntDocument and leaves the fields null, so each getter
 * fills its value lazily from the parsed document. The two paths share distDFeIntDocument and
 * xmlText: getXmlText rebuilds only when xmlText is blank, and toString goes through getXmlText.
 */
package br.com.zenmeren.mde.distdfe.v_1_00;

import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.mde.distdfe.DistDFe;
import br.com.zenmeren.me.negocio.XbeanParseException;
import br.com.zenmeren.me.reader.TIPO_DOCUMENTO;
import br.com.zenmeren.model.xml.wrapper.support.XmlBeanUtil;
import br.com.zenmeren.util.Texto;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;
import br.inf.portalfiscal.nfe.dist1_00.DistDFeIntDocument;
import br.inf.portalfiscal.nfe.dist1_00.TAmb;
import br.inf.portalfiscal.nfe.dist1_00.TCodUfIBGE;
import br.inf.portalfiscal.nfe.dist1_00.TVerDistDFe;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;

public class DistDFe_1_00 implements DistDFe {
  /**
   * Width passed, together with fill "0", when the NSU is aligned for the ultNSU or NSU element.
   */
  private static final int TAMANHO_NSU = 15;

  /**
   * Parsed or freshly built XmlBeans document; the XML constructor sets it, and so does getXmlText
   * when it builds XML.
   */
  private DistDFeIntDocument distDFeIntDocument;

  private VERSAO_ME versao;
  private TIPO_AMBIENTE tpAmb;
  private UF ufAutor;
  private UCpfCnpj cpfCnpj;
  private Long distNsu;
  private Long consNsu;

  private String xmlText;

  /**
   * Field constructor: every argument except the NSUs is required, and at least one NSU must be
   * non-null, otherwise it throws IllegalArgumentException. If both NSUs are given, getXmlText
   * writes only distNSU. No XML is produced here.
   */
  public DistDFe_1_00(
      final VERSAO_ME versao,
      final TIPO_AMBIENTE tpAmb,
      final UF ufAutor,
      final UCpfCnpj cpfCnpj,
      final Long distNSU,
      final Long consNSU) {
    if (versao == null) {
      throw new IllegalArgumentException("versao obrigatorio");
    }
    if (tpAmb == null) {
      throw new IllegalArgumentException("tpAmb obrigatorio");
    }
    if (ufAutor == null) {
      throw new IllegalArgumentException("ufAutor obrigatorio");
    }
    if (cpfCnpj == null) {
      throw new IllegalArgumentException("cpfCnpj obrigatorio");
    }
    if (distNSU == null && consNSU == null) {
      throw new IllegalArgumentException("(dist|cons)NSU obrigatorio");
    }

    this.versao = versao;

    this.tpAmb = tpAmb;
    this.ufAutor = ufAutor;
    this.cpfCnpj = cpfCnpj;

    this.distNsu = distNSU;
    this.consNsu = consNSU;
  }

  /**
   * XML constructor: blank input, or input that TIPO_DOCUMENTO does not classify as DIST_DFE, is
   * rejected with IllegalArgumentException before any parsing happens.
   */
  public DistDFe_1_00(final String xml) throws XbeanParseException {
    if (StringUtils.isBlank(xml)) {
      throw new IllegalArgumentException("Xml distribuicao DFe obrigatorio!");
    }
    final TIPO_DOCUMENTO tipoDocumento = TIPO_DOCUMENTO.identificaTipoDocumento(xml);
    if (!TIPO_DOCUMENTO.DIST_DFE.equals(tipoDocumento)) {
      throw new IllegalArgumentException("Xml nao e de distribuicao DFe!");
    }
    // A parse failure surfaces as XbeanParseException with the XmlException as its cause. The
    // re-serialized text is cached, so getXmlText returns it instead of rebuilding.
    try {
      distDFeIntDocument =
          DistDFeIntDocument.Factory.parse(
              xml, new XmlOptions().setDocumentType(DistDFeIntDocument.type));
      xmlText = XmlBeanUtil.xmlText(distDFeIntDocument, false);
    } catch (XmlException e) {
      throw new XbeanParseException(
          String.format("Falha ao Instanciar %s", DistDFe_1_00.class.getName()), e);
    }
  }

  /**
   * Always reports DIST_NFE_1_00, whatever versao the field constructor received; that field is
   * used only when building XML.
   */
  @Override
  public VERSAO_ME getVersao() {
    return VERSAO_ME.DIST_NFE_1_00;
  }

  /**
   * Lazily converts the parsed tpAmb enum, through its string form, into TIPO_AMBIENTE and caches
   * the result; on the field path tpAmb is already set.
   */
  @Override
  public TIPO_AMBIENTE getTpAmb() {
    if (tpAmb == null) {
      tpAmb =
          TIPO_AMBIENTE.fromValue(
              distDFeIntDocument.getDistDFeInt().getTpAmb().toString());
    }
    return tpAmb;
  }

  /**
   * Same lazy pattern for the author code, resolved with UF.fromCodigo and then cached.
   */
  @Override
  public UF getUfAutor() {
    if (ufAutor == null) {
      ufAutor =
          UF.fromCodigo(distDFeIntDocument.getDistDFeInt().getCUFAutor().toString());
    }
    return ufAutor;
  }

  /**
   * CNPJ wins over CPF when both are non-blank in the parsed XML. The parsed value is never
   * stored, so each call builds a new UCpfCnpj, and the method returns null when neither element
   * is present.
   */
  @Override
  public UCpfCnpj getCnpjInteressado() {
    if (cpfCnpj == null) {
      if (StringUtils.isNotBlank(distDFeIntDocument.getDistDFeInt().getCNPJ())) {
        return new UCpfCnpj(distDFeIntDocument.getDistDFeInt().getCNPJ());
      } else if (StringUtils.isNotBlank(distDFeIntDocument.getDistDFeInt().getCPF())) {
        return new UCpfCnpj(distDFeIntDocument.getDistDFeInt().getCPF());
      }
    }
    return cpfCnpj;
  }

  /**
   * Reads ultNSU only when the distNSU group exists and its text passes NumberUtils.isNumber; for
   * example, "000000000000123" becomes 123. Otherwise the result is null, which is not cached, so
   * the check runs again on the next call.
   */
  @Override
  public Long getDistNSU() {
    if (distNsu == null) {
      distNsu =
          (distDFeIntDocument.getDistDFeInt().getDistNSU() != null
                  && NumberUtils.isNumber(
                      distDFeIntDocument.getDistDFeInt().getDistNSU().getUltNSU()))
              ? Long.valueOf(distDFeIntDocument.getDistDFeInt().getDistNSU().getUltNSU())
              : null;
    }
    return distNsu;
  }

  /**
   * Same rule as getDistNSU, applied to the NSU inside the consNSU group.
   */
  @Override
  public Long getConsNSU() {
    if (consNsu == null) {
      consNsu =
          (distDFeIntDocument.getDistDFeInt().getConsNSU() != null
                  && NumberUtils.isNumber(
                      distDFeIntDocument.getDistDFeInt().getConsNSU().getNSU()))
              ? Long.valueOf(distDFeIntDocument.getDistDFeInt().getConsNSU().getNSU())
              : null;
    }
    return consNsu;
  }

  /**
   * Builds XML only when nothing is cached, which is the field-constructor path. It replaces
   * distDFeIntDocument with the new instance, so any later lazy getter reads the built document.
   */
  @Override
  public String getXmlText() {
    if (StringUtils.isBlank(xmlText)) {
      distDFeIntDocument =
          DistDFeIntDocument.Factory.newInstance(
              new XmlOptions().setDocumentType(DistDFeIntDocument.type));
      final DistDFeIntDocument.DistDFeInt distDFeInt = distDFeIntDocument.addNewDistDFeInt();
      distDFeInt.setVersao(TVerDistDFe.Enum.forString(this.versao.getVersao()));
      distDFeInt.setTpAmb(TAmb.Enum.forString(this.tpAmb.getValueString()));
      distDFeInt.setCUFAutor(TCodUfIBGE.Enum.forString(this.ufAutor.getCodIbgeString()));
      // isCpf decides whether the CPF or the CNPJ element is written; either way the unmasked
      // value is used.
      if (cpfCnpj.isCpf()) {
        distDFeInt.setCPF(cpfCnpj.getNoMask());
      } else {
        distDFeInt.setCNPJ(cpfCnpj.getNoMask());
      }

      // distNSU takes precedence, so with both NSUs set only the distNSU group is emitted. The NSU
      // goes in as its decimal string (123 as "123") along with width 15 and fill "0".
      if (distNsu != null) {
        final DistDFeIntDocument.DistDFeInt.DistNSU distNSUTag = distDFeInt.addNewDistNSU();
        distNSUTag.setUltNSU(
            Texto.alinhaDireitaTruncado(distNsu.toString(), TAMANHO_NSU, "0"));
      } else if (consNsu != null) {
        final DistDFeIntDocument.DistDFeInt.ConsNSU consNSUTag = distDFeInt.addNewConsNSU();
        consNSUTag.setNSU(Texto.alinhaDireitaTruncado(consNsu.toString(), TAMANHO_NSU, "0"));
      }
      xmlText = XmlBeanUtil.xmlText(distDFeIntDocument, false);
    }
    return xmlText;
  }

  /**
   * Printing the object therefore triggers XML generation and caches the result.
   */
  @Override
  public String toString() {
    return getXmlText();
  }

}
