/*
 * Wraps an event summary (resEvento) from a distribution response. The XML is parsed once with the
 * XMLBeans type for distribution 1.00, and the access key is built from its chNFe at that point.
 * All other getters read and convert fields of the parsed bean on each call. The interested party
 * and the NSU come from the caller, and the retry counter is plain state set and read by callers.
 */
package br.com.zenmeren.mde.distdfe.v_1_00;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_EVENTO_DFE;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.dfeholder.util.IChaveAcesso;
import br.com.zenmeren.mde.distdfe.ResumoEventoDocDist;
import br.com.zenmeren.me.negocio.XbeanParseException;
import br.com.zenmeren.me.reader.TIPO_DOCUMENTO;
import br.com.zenmeren.model.xml.wrapper.support.XmlBeanUtil;
import br.com.zenmeren.util.Data;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;
import br.inf.portalfiscal.nfe.dist1_00.ResEventoDocument;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.apache.xmlbeans.XmlException;

public class ResumoEventoNFeDocDist_1_00 implements ResumoEventoDocDist {
  private final UCpfCnpj docInteressado;
  private final Long nsu;
  private final ResEventoDocument resEventoDocument;
  /**
   * Built once in the constructor, so every call returns the same key object, and getTpEvento
   * reuses its model.
   */
  private final IChaveAcesso chaveAcesso;
  private Integer qtdeTentativasProcessamento;

  public ResumoEventoNFeDocDist_1_00(UCpfCnpj docInteressado, String xml, Long nsu) throws XbeanParseException {
    this.docInteressado = docInteressado;
    this.nsu = nsu;
    try {
      // XMLBeans parse errors are rethrown as XbeanParseException with the class name in the
      // message and the original exception as the cause.
      this.resEventoDocument = ResEventoDocument.Factory.parse(xml);
    } catch (XmlException e) {
      throw new XbeanParseException(String.format("Falha ao Instanciar %s", ResumoEventoNFeDocDist_1_00.class.getName()),
          e);
    }
    this.chaveAcesso = new ChaveAcesso(resEventoDocument.getResEvento().getChNFe());
  }

  @Override
  public UCpfCnpj getDocInteressado() {
    return this.docInteressado;
  }

  @Override
  public Long getNSU() {
    return this.nsu;
  }

  @Override
  public UF getCOrgao() {
    // The cOrgao value is converted to text and resolved through UF.fromCodigo.
    return UF.fromCodigo(resEventoDocument.getResEvento().getCOrgao().toString());
  }

  @Override
  public VERSAO_ME getVersao() {
    // The version attribute, as text, is resolved under the NFe model.
    return VERSAO_ME.from(resEventoDocument.getResEvento().getVersao().toString(), MODELO_ME.NFE);
  }

  @Override
  public UCpfCnpj getDocEmitente() {
    // CNPJ takes precedence over CPF. When both are blank or null the result is null, so callers
    // must handle a summary without an issuer.
    if (StringUtils.isNotBlank(this.resEventoDocument.getResEvento().getCNPJ())) {
      return new UCpfCnpj(resEventoDocument.getResEvento().getCNPJ());
    } else if (StringUtils.isNotBlank(this.resEventoDocument.getResEvento().getCPF())) {
      return new UCpfCnpj(resEventoDocument.getResEvento().getCPF());
    } else {
      return null;
    }
  }

  @Override
  public IChaveAcesso getChaveAcesso() {
    return this.chaveAcesso;
  }

  @Override
  public Date getDhEvento() {
    // Converted from the bean's date value by Data.asDate on each call.
    return Data.asDate(resEventoDocument.getResEvento().getDhEvento());
  }

  @Override
  public TIPO_EVENTO_DFE getTpEvento() {
    // The event type id is resolved together with the model read from the access key built in the
    // constructor.
    return TIPO_EVENTO_DFE.fromId(this.getChaveAcesso().getModelo(), this.resEventoDocument.getResEvento().getTpEvento());
  }

  @Override
  public Integer getNSeqEvento() {
    return Integer.valueOf(resEventoDocument.getResEvento().getNSeqEvento());
  }

  @Override
  public String getDescEvento() {
    return this.resEventoDocument.getResEvento().getXEvento();
  }

  @Override
  public Date getDhRecbto() {
    return Data.asDate(this.resEventoDocument.getResEvento().getDhRecbto());
  }

  @Override
  public String getNProt() {
    return this.resEventoDocument.getResEvento().getNProt();
  }

  @Override
  public String getXmlText() {
    // Serialized from the parsed bean, not returned as the original input string.
    return XmlBeanUtil.xmlText(this.resEventoDocument);
  }

  @Override
  public TIPO_DOCUMENTO getTipoDocumento() {
    return TIPO_DOCUMENTO.RES_EVENTO;
  }

  @Override
  public void setQtdeTentativasProcessamento(Integer qtdeTentativas) {
    this.qtdeTentativasProcessamento = qtdeTentativas;
  }

  @Override
  public Integer getQtdeTentativasProcessamento() {
    return this.qtdeTentativasProcessamento;
  }
}
