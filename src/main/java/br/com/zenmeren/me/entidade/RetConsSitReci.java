/*
 * Presents a single status-query result as a batch-receipt return, so code written for receipt
 * queries can consume it. Getters forward to the wrapped result, while the receipt number and the
 * XML object are both returned as null.
 */
package br.com.zenmeren.me.entidade;

import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.util.UF;

import java.util.Arrays;
import java.util.List;

import org.apache.xmlbeans.XmlObject;

public class RetConsSitReci implements RetConsReci {
  private final RetConsSit retConsSit;

  public RetConsSitReci(RetConsSit retConsSit) {
    this.retConsSit = retConsSit;
  }

  /** Tipo de ambiente utilizado no processamento */
  @Override
  public TIPO_AMBIENTE getAmbiente() {
    return this.retConsSit.getTpAmb();
  }

  /** Versão do aplicativo utilizado no processamento */
  @Override
  public String getVersaoAplicativoSefaz() {
    return this.retConsSit.getVerAplic();
  }

  /** Não tem esse valor */
  @Override
  public Long getNumrRecibo() {
    return null;
  }

  /** Código da mensagem */
  @Override
  public Mensagem getCStat() {
    return this.retConsSit.getCStat();
  }

  /** Motivo */
  @Override
  public String getXMotivo() {
    return this.retConsSit.getXMotivo();
  }

  /** Estado da SEFAZ */
  @Override
  public UF getUf() {
    return this.retConsSit.getCUF();
  }

  @Override
  public List<Prot> getProtList() {
    // Builds a new one-element list around a fresh protocol adapter on each call. Arrays.asList
    // gives a fixed-size list, so adding or removing items throws.
    return Arrays.asList(new RetConsSitProt(this.retConsSit));
  }

  @Override
  public XmlObject getXmlObject() {
    return null;
  }

}
