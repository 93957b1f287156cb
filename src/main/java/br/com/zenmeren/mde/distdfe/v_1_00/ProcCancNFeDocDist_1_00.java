/*
 * Wraps one distributed document whose XML ProcDFeFactory parses into a ProcCanc. The constructor
 * keeps the raw XML, NSU and interested party exactly as given and fails with XbeanParseException
 * when parsing yields null. The emitente and the access key are then read from the ProcCanc's
 * chNFe.
 */
package br.com.zenmeren.mde.distdfe.v_1_00;

import br.com.zenmeren.dfeholder.util.IChaveAcesso;
import br.com.zenmeren.mde.distdfe.ProcCancNFeDocDist;
import br.com.zenmeren.me.entidade.ProcCanc;
import br.com.zenmeren.me.entidade.ProcDFeFactory;
import br.com.zenmeren.me.negocio.XbeanParseException;
import br.com.zenmeren.me.reader.TIPO_DOCUMENTO;
import br.com.zenmeren.util.UCpfCnpj;

public class ProcCancNFeDocDist_1_00 implements ProcCancNFeDocDist {

  private final UCpfCnpj docInteressado;

  private ProcCanc procCanc;
  private String xml;
  private Long nsu;
  /**
   * Retry count managed by the caller; it starts null and changes only through the setter.
   */
  private Integer qtdeTentativasProcessamento;

  public ProcCancNFeDocDist_1_00(
      final UCpfCnpj docInteressado, final String xml, final Long nsu)
      throws XbeanParseException {
    this.docInteressado = docInteressado;
    this.xml = xml;
    this.nsu = nsu;

    // A null result from the factory becomes XbeanParseException, so a constructed instance always
    // holds a non-null procCanc.
    this.procCanc = ProcDFeFactory.getInstance().getProcCancDFe(xml);
    if (this.procCanc == null) {
      throw new XbeanParseException(
          String.format(
              "Falha ao Instanciar %s", ProcCancNFeDocDist_1_00.class.getName()));
    }
  }

  /**
   * Asks the chNFe key of the parsed ProcCanc for its emitente CNPJ.
   */
  @Override
  public UCpfCnpj getDocEmitente() {
    return this.procCanc.getChNFe().getCnpjEmitente();
  }

  @Override
  public UCpfCnpj getDocInteressado() {
    return docInteressado;
  }

  @Override
  public String getXmlText() {
    return this.xml;
  }

  @Override
  public Long getNSU() {
    return this.nsu;
  }

  @Override
  public IChaveAcesso getChaveAcesso() {
    return getProcCanc().getChNFe();
  }

  @Override
  public ProcCanc getProcCanc() {
    return procCanc;
  }

  /**
   * Fixed type, returned regardless of the XML content.
   */
  @Override
  public TIPO_DOCUMENTO getTipoDocumento() {
    return TIPO_DOCUMENTO.PROC_CANC_NFE;
  }

  @Override
  public void setQtdeTentativasProcessamento(
      final Integer qtdeTentativasProcessamento) {
    this.qtdeTentativasProcessamento = qtdeTentativasProcessamento;
  }

  @Override
  public Integer getQtdeTentativasProcessamento() {
    return this.qtdeTentativasProcessamento;
  }
}
