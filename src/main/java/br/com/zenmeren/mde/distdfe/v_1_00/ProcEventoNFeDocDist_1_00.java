/*
 * Wraps a processed NFe event document received in a distribution response. It keeps the
 * interested party's document, the NSU and the raw XML next to the event object that the event
 * factory parses from that XML. Most getters delegate to the parsed event, while the retry counter
 * is plain state that callers set and read.
 */
package br.com.zenmeren.mde.distdfe.v_1_00;

import br.com.zenmeren.dfeholder.util.IChaveAcesso;
import br.com.zenmeren.mde.distdfe.ProcEventoNFeDocDist;
import br.com.zenmeren.me.entidade.evento.ProcEventoDFe;
import br.com.zenmeren.me.entidade.evento.ProcEventoDFeFactory;
import br.com.zenmeren.me.entidade.evento.ProcEventoNFe;
import br.com.zenmeren.me.negocio.XbeanParseException;
import br.com.zenmeren.me.reader.TIPO_DOCUMENTO;
import br.com.zenmeren.util.UCpfCnpj;

public class ProcEventoNFeDocDist_1_00 implements ProcEventoNFeDocDist {
  private final UCpfCnpj docInteressado;
  private ProcEventoNFe procEvento;
  private String xml;
  private Long nsu;
  /**
   * Null until a caller sets it; this class only stores it.
   */
  private Integer qtdeTentativasProcessamento;

  /**
   * Parsing happens here, so a bad document fails at construction. A null result from the factory
   * becomes an XbeanParseException, and a result that is not a ProcEventoNFe fails the cast with a
   * ClassCastException.
   */
  public ProcEventoNFeDocDist_1_00(UCpfCnpj docInteressado, String xml, Long nsu) throws XbeanParseException {
    this.docInteressado = docInteressado;
    this.nsu = nsu;
    this.xml = xml;
    this.procEvento = (ProcEventoNFe) ProcEventoDFeFactory.getInstance().getProcEventoDFe(xml);
    if (this.procEvento == null) {
      throw new XbeanParseException(String.format("Falha ao Instanciar %s", ProcEventoNFeDocDist_1_00.class.getName()));
    }
  }

  /* (non-Javadoc)
   * @see br.com.zenmeren.mde.distdfe.ProcDocsDistDFe#getDocEmitente()
   */
  @Override
  public UCpfCnpj getDocEmitente() {
    return this.procEvento.getDocEmissor();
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
    // Prefers the processed XML held by the parsed event and falls back to the XML passed to the
    // constructor when the event has none.
    if (this.procEvento.getXmlProc() != null) {
      return this.procEvento.getXmlProc();
    } else {
      return this.xml;
    }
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
    // The access key is read from the parsed event rather than taken from the raw XML.
    return this.getProcEvento().getChaveAcesso();
  }

  @Override
  public ProcEventoNFe getProcEvento() {
    return this.procEvento;
  }

  @Override
  public TIPO_DOCUMENTO getTipoDocumento() {
    return TIPO_DOCUMENTO.PROC_EVENTO_NFE;
  }

  /**
   * Returns the same object as getProcEvento, typed as the general event interface.
   */
  @Override
  public ProcEventoDFe getProcEventoDFe() {
    return this.procEvento;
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
