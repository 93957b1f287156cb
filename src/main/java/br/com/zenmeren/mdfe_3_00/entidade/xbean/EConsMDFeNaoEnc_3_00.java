/*
 * Builds or parses an MDF-e request whose xServ is "CONSULTAR NÃO ENCERRADOS", kept as an XMLBeans
 * document. One constructor fills a new document from validated arguments; the other parses
 * existing XML. The version, environment and CNPJ getters read the document on first call and
 * cache the result. getXmlText serializes the document once and reuses the text.
 */
package br.com.zenmeren.mdfe_3_00.entidade.xbean;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.mdfe_1_00.entidade.xbean.ConsMDFeNaoEnc;
import br.com.zenmeren.me.negocio.XbeanParseException;
import br.com.zenmeren.model.xml.wrapper.support.XmlBeanUtil;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;
import br.inf.portalfiscal.mdfe3_00.ConsMDFeNaoEncDocument;
import br.inf.portalfiscal.mdfe3_00.TAmb;
import br.inf.portalfiscal.mdfe3_00.TConsMDFeNaoEnc;

import org.apache.commons.lang3.StringUtils;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;

public class EConsMDFeNaoEnc_3_00 implements ConsMDFeNaoEnc {

  private ConsMDFeNaoEncDocument consMDFeNaoEncDocument;

  /**
   * Set only by the argument constructor; the XML-parsing constructor leaves it null, and getUf
   * then returns null.
   */
  private UF uf;

  /**
   * Lazily filled cache. The argument constructor writes version, environment and CNPJ into the
   * document only, so these fields start null with both constructors.
   */
  private VERSAO_ME versao;

  private TIPO_AMBIENTE tpAmb;

  private UCpfCnpj cnpj;

  /**
   * Serialized document, built on the first getXmlText call and reused afterwards.
   */
  private String xmlText;

  public EConsMDFeNaoEnc_3_00(UF ufEmitente, VERSAO_ME versao, TIPO_AMBIENTE tpAmb, UCpfCnpj cnpj) {
    // Each argument is required because it is written into the document below; a null fails fast
    // with IllegalArgumentException.
    if (ufEmitente == null) {
      throw new IllegalArgumentException("uf obrigatorio");
    }
    if (versao == null) {
      throw new IllegalArgumentException("versao obrigatorio");
    }
    if (tpAmb == null) {
      throw new IllegalArgumentException("tpAmb obrigatorio");
    }
    if (cnpj == null) {
      throw new IllegalArgumentException("cnpj obrigatorio");
    }

    this.uf = ufEmitente;
    this.consMDFeNaoEncDocument =
            ConsMDFeNaoEncDocument.Factory.newInstance(
                    new XmlOptions().setDocumentType(ConsMDFeNaoEncDocument.type));
    TConsMDFeNaoEnc consMDFeNaoEnc = this.consMDFeNaoEncDocument.addNewConsMDFeNaoEnc();
    consMDFeNaoEnc.setVersao(versao.getVersao());
    consMDFeNaoEnc.setTpAmb(TAmb.Enum.forString(tpAmb.getValueString()));
    consMDFeNaoEnc.setCNPJ(cnpj.getNoMask());
    consMDFeNaoEnc.setXServ("CONSULTAR NÃO ENCERRADOS");
  }

  public EConsMDFeNaoEnc_3_00(String xml) throws XbeanParseException {
    if (StringUtils.isBlank(xml)) {
      throw new IllegalArgumentException("Xml consulta MDFe nao encerrado obrigatorio!");
    }
    try {
      // Parse failures are wrapped in an XbeanParseException naming this class; a blank string is
      // refused earlier with IllegalArgumentException.
      consMDFeNaoEncDocument = ConsMDFeNaoEncDocument.Factory.parse(xml);
    } catch (XmlException e) {
      throw new XbeanParseException(String.format("Falha ao Instanciar %s", EConsMDFeNaoEnc_3_00.class.getName()),
              e);
    }
  }

  @Override
  public UF getUf() {
    return this.uf;
  }

  @Override
  public VERSAO_ME getVersao() {
    if (this.versao == null) {
      this.versao = VERSAO_ME.from(this.consMDFeNaoEncDocument.getConsMDFeNaoEnc().getVersao(), MODELO_ME.MDFE);
    }
    return this.versao;
  }

  @Override
  public void setVersao(String versao) {
    // Replaces only the cached value; the versao attribute in the document, and so getXmlText,
    // stay as they were.
    this.versao = VERSAO_ME.from(versao, MODELO_ME.MDFE);
  }

  @Override
  public TIPO_AMBIENTE getTpAmb() {
    if (this.tpAmb == null) {
      // tpAmb is read back through its enum string form, matching how the constructor wrote it
      // with getValueString.
      this.tpAmb =
              TIPO_AMBIENTE.fromValue(this.consMDFeNaoEncDocument.getConsMDFeNaoEnc().getTpAmb().toString());
    }
    return tpAmb;
  }

  @Override
  public UCpfCnpj getCnpj() {
    if (this.cnpj == null) {
      this.cnpj = new UCpfCnpj(this.consMDFeNaoEncDocument.getConsMDFeNaoEnc().getCNPJ());
    }
    return this.cnpj;
  }

  @Override
  public String getXmlText() {
    if (StringUtils.isBlank(this.xmlText)) {
      this.xmlText = XmlBeanUtil.xmlText(this.consMDFeNaoEncDocument);
    }
    return this.xmlText;
  }
}
