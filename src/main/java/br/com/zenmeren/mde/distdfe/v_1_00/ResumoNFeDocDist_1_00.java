/*
 * Wraps an NFe summary (resNFe) from a distribution response. The XML is parsed once into the
 * XMLBeans document for distribution 1.00, and each getter reads and converts one of its fields on
 * demand. The situation code feeds two getters in a chain: getCSitNFe maps it to a message status,
 * and getStatusDocumento maps that status to a document status. The interested party and the NSU
 * come from the caller, and the retry counter is plain state.
 */
package br.com.zenmeren.mde.distdfe.v_1_00;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.STATUS_DOCUMENTO;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.mde.distdfe.ResumoNFeDocDist;
import br.com.zenmeren.me.entidade.ELoteMensagemEletronicaPojo.STATUS_ME;
import br.com.zenmeren.me.negocio.XbeanParseException;
import br.com.zenmeren.me.reader.TIPO_DOCUMENTO;
import br.com.zenmeren.model.xml.wrapper.support.XmlBeanUtil;
import br.com.zenmeren.util.Data;
import br.com.zenmeren.util.UCpfCnpj;
import br.inf.portalfiscal.nfe.dist1_00.ResNFeDocument;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.apache.xmlbeans.XmlException;

public class ResumoNFeDocDist_1_00 implements ResumoNFeDocDist {
  private final UCpfCnpj docInteressado;
  private final Long nsu;
  private ResNFeDocument resNFeDocument;
  /**
   * Null until a caller sets it; this class only stores it.
   */
  private Integer qtdeTentativasProcessamento;

  public ResumoNFeDocDist_1_00(UCpfCnpj docInteressado, String xml, Long nsu) throws XbeanParseException {
    this.docInteressado = docInteressado;
    this.nsu = nsu;
    try {
      // XMLBeans parse errors are rethrown as XbeanParseException with the original exception as
      // the cause, so a bad summary fails at construction.
      this.resNFeDocument = ResNFeDocument.Factory.parse(xml);
    } catch (XmlException e) {
      throw new XbeanParseException(String.format("Falha ao Instanciar %s", ResumoNFeDocDist_1_00.class.getName()), e);
    }
  }

  /* (non-Javadoc)
   * @see br.com.zenmeren.mde.distdfe.ProcDocsDistDFe#getDocInteressado()
   */
  @Override
  public UCpfCnpj getDocInteressado() {
    return this.docInteressado;
  }

  /* (non-Javadoc)
   * @see br.com.zenmeren.mde.distdfe.ProcDocsDistDFe#getNSU()
   */
  @Override
  public Long getNSU() {
    return this.nsu;
  }

  @Override
  public VERSAO_ME getVersao() {
    return VERSAO_ME.from(this.resNFeDocument.getResNFe().getVersao().toString(), MODELO_ME.NFE);
  }

  @Override
  public UCpfCnpj getDocEmitente() {
    // CNPJ takes precedence over CPF. When both are blank or null the result is null.
    if (StringUtils.isNotBlank(resNFeDocument.getResNFe().getCNPJ())) {
      return new UCpfCnpj(resNFeDocument.getResNFe().getCNPJ());

    } else if (StringUtils.isNotBlank(resNFeDocument.getResNFe().getCPF())) {
      return new UCpfCnpj(this.resNFeDocument.getResNFe().getCPF());

    } else {
      return null;
    }
  }

  @Override
  public Date getDhRecbto() {
    return Data.asDate(this.resNFeDocument.getResNFe().getDhRecbto());
  }

  @Override
  public String getNProt() {
    return this.resNFeDocument.getResNFe().getNProt();
  }

  @Override
  public ChaveAcesso getChaveAcesso() {
    // A new key object is built on each call, always with version NFe 3.10, whatever version
    // attribute the summary carries.
    return new ChaveAcesso(this.resNFeDocument.getResNFe().getChNFe(), VERSAO_ME.NFE_3_10);
  }

  @Override
  public String getXNome() {
    return this.resNFeDocument.getResNFe().getXNome();
  }

  @Override
  public String getIE() {
    return this.resNFeDocument.getResNFe().getIE();
  }

  @Override
  public Date getDhEmi() {
    return Data.asDate(this.resNFeDocument.getResNFe().getDhEmi());
  }

  @Override
  public Integer getTpNF() {
    // The XML value is converted to text before it is parsed as an Integer.
    return Integer.valueOf(this.resNFeDocument.getResNFe().getTpNF().toString());
  }

  @Override
  public String getDigVal() {
    // The raw digest field is converted to text by XmlBeanUtil.
    return XmlBeanUtil.getDigestValue(this.resNFeDocument.getResNFe().getDigVal());
  }

  @Override
  public String getXmlText() {
    // Serialized from the parsed bean, not returned as the original input string.
    return XmlBeanUtil.xmlText(this.resNFeDocument);
  }

  @Override
  public TIPO_DOCUMENTO getTipoDocumento() {
    return TIPO_DOCUMENTO.RES_NFE;
  }

  @Override
  public Double getVNF() {
    return Double.valueOf(this.resNFeDocument.getResNFe().getVNF());
  }

  @Override
  public STATUS_ME getCSitNFe() {
    // The situation code is read again for each comparison. For example, 3 gives CANCELADA, 2
    // gives DENEGADA, and any other value, such as 1, gives AUTORIZADA.
    if (this.resNFeDocument.getResNFe().getCSitNFe().intValue() == 3) {
      return STATUS_ME.CANCELADA;
    } else if (this.resNFeDocument.getResNFe().getCSitNFe().intValue() == 2) {
      return STATUS_ME.DENEGADA;
    } else {
      return STATUS_ME.AUTORIZADA;
    }
  }

  @Override
  public STATUS_DOCUMENTO getStatusDocumento() {
    // Carries the status from getCSitNFe over to the document status: CANCELADA becomes CANCELADO
    // and DENEGADA becomes DENEGADO. A status that matches none of the checks falls through to
    // AUTORIZADO.
    STATUS_ME statusMe = this.getCSitNFe();
    if (statusMe != null) {
      if (statusMe.isStatusAutorizada()) {
        return STATUS_DOCUMENTO.AUTORIZADO;
      } else if (statusMe.isStatusCancelada()) {
        return STATUS_DOCUMENTO.CANCELADO;
      } else if (statusMe.isStatusDenegada()) {
        return STATUS_DOCUMENTO.DENEGADO;
      }
    }
    return STATUS_DOCUMENTO.AUTORIZADO;
  }

  @Override
  public boolean isDestinatarioConhecido() {
    // Always false for a summary built here.
    return false;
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
