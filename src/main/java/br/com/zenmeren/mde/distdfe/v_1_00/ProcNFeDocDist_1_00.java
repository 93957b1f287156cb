/*
 * Wraps a processed NFe, that is the note together with its protocol, received in a distribution
 * response. The XML is parsed once through the processed-document factory, and the interested
 * party, the NSU and the raw XML are kept beside the result. Issuer, access key and status are
 * read from the parsed note and its protocol. The retry counter is plain state set and read by
 * callers.
 */
package br.com.zenmeren.mde.distdfe.v_1_00;

import br.com.zenmeren.dfeholder.enums.STATUS_DOCUMENTO;
import br.com.zenmeren.dfeholder.util.IChaveAcesso;
import br.com.zenmeren.mde.distdfe.ProcNFeDocDist;
import br.com.zenmeren.me.entidade.ProcDFeFactory;
import br.com.zenmeren.me.entidade.ProcNFe;
import br.com.zenmeren.me.negocio.XbeanParseException;
import br.com.zenmeren.me.reader.TIPO_DOCUMENTO;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.util.UCpfCnpj;

public class ProcNFeDocDist_1_00 implements ProcNFeDocDist {
  private final UCpfCnpj docInteressado;
  private ProcNFe procNFe;
  private String xml;
  private Long nsu;
  /**
   * Null until a caller sets it; this class only stores it.
   */
  private Integer qtdeTentativasProcessamento;

  /**
   * A null result from the factory becomes an XbeanParseException, and a result that is not a
   * ProcNFe fails the cast with a ClassCastException, so an instance always holds a parsed note.
   */
  public ProcNFeDocDist_1_00(UCpfCnpj docInteressado, String xml, Long nsu) throws XbeanParseException {
    this.docInteressado = docInteressado;
    this.xml = xml;
    this.nsu = nsu;
    this.procNFe = (ProcNFe) ProcDFeFactory.getInstance().getProcDFe(xml);
    if (this.procNFe == null) {
      throw new XbeanParseException(String.format("Falha ao Instanciar %s", ProcNFeDocDist_1_00.class.getName()));
    }
  }

  /* (non-Javadoc)
   * @see br.com.zenmeren.mde.distdfe.ProcDocsDistDFe#getDocEmitente()
   */
  @Override
  public UCpfCnpj getDocEmitente() {
    // The issuer is taken from the CNPJ getter of the parsed note's body.
    return this.getProcDFe().getDFe().getCnpjEmit();
  }

  /* (non-Javadoc)
   * @see br.com.zenmeren.mde.distdfe.ProcDocsDistDFe#getDocInteressado()
   */
  @Override
  public UCpfCnpj getDocInteressado() {
    return this.docInteressado;
  }

  /* (non-Javadoc)
   * @see br.com.zenmeren.mde.distdfe.ProcDocsDistDFe#getXmlText()
   */
  @Override
  public String getXmlText() {
    // Returns the constructor's XML unchanged, whereas the event wrapper prefers the XML held by
    // its parsed object.
    return this.xml;
  }

  /* (non-Javadoc)
   * @see br.com.zenmeren.mde.distdfe.ProcDocsDistDFe#getNSU()
   */
  @Override
  public Long getNSU() {
    return this.nsu;
  }

  /* (non-Javadoc)
   * @see br.com.zenmeren.mde.distdfe.ProcDocsDistDFe#getChaveAcesso()
   */
  @Override
  public IChaveAcesso getChaveAcesso() {
    // The access key comes from the parsed note's body.
    return this.getProcDFe().getDFe().getChaveAcesso();
  }

  @Override
  public STATUS_DOCUMENTO getStatusDocumento() {
    // Maps the protocol's status message to a document status. The checks run in order and the
    // first one that matches decides the result. A message that matches none of the four checks is
    // reported as AUTORIZADO, the same as an authorization.
    Mensagem cStat = this.getProcDFe().getProt().getCStat();
    if (cStat.isAutorizacaoHomologada()) {
      return STATUS_DOCUMENTO.AUTORIZADO;
    } else if (cStat.isCancelamentoHomologado()) {
      return STATUS_DOCUMENTO.CANCELADO;
    } else if (cStat.isRejeicaoDFeDenegada()) {
      return STATUS_DOCUMENTO.DENEGADO;
    } else if (cStat.isRejeicao()) {
      return STATUS_DOCUMENTO.REJEITADA;
    } else {
      return STATUS_DOCUMENTO.AUTORIZADO;
    }
  }

  @Override
  public ProcNFe getProcDFe() {
    return this.procNFe;
  }

  @Override
  public TIPO_DOCUMENTO getTipoDocumento() {
    return TIPO_DOCUMENTO.PROC_NFE;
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
