/*
 * Adapts a status-query result to the protocol interface used by submission returns, so both can
 * be read the same way. Each getter reads from the wrapped result on every call, and each setter
 * throws UnsupportedOperationException, which makes the view read-only.
 */
package br.com.zenmeren.me.entidade;

import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.util.IChaveAcesso;
import br.com.zenmeren.mensagem.Mensagem;

import java.util.Date;

/**
 * Padroniza um retorno das consultas para ser igual as do envio
 */
public class RetConsSitProt implements Prot {
  private final RetConsSit retConsSit;

  public RetConsSitProt(RetConsSit retConsSit) {
    this.retConsSit = retConsSit;
  }

  @Override
  public TIPO_AMBIENTE getAmbiente() {
    // Converts the environment through its string form with fromValue instead of passing it along,
    // so a null environment throws NullPointerException here.
    return TIPO_AMBIENTE.fromValue(this.retConsSit.getTpAmb().toString());
  }

  @Override
  public String getVersaoAplicativoSefaz() {
    return this.retConsSit.getVerAplic();
  }

  @Override
  public IChaveAcesso getChaveAcesso() {
    return this.retConsSit.getChaveAcesso();
  }

  @Override
  public Date getDhRecebimento() {
    return this.retConsSit.getDhRecbto();
  }

  @Override
  public void setDhRecebimento(Date dhRec) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Long getNProt() {
    return this.retConsSit.getNProt();
  }

  @Override
  public void setNProt(Long nprot) {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getDigestValue() {
    return this.retConsSit.getDigVal();
  }

  @Override
  public void setDigestValue(String digVal) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Mensagem getCStat() {
    return this.retConsSit.getCStat();
  }

  @Override
  public void setCStat(Mensagem cstat) {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getXMotivo() {
    return this.retConsSit.getXMotivo();
  }

  @Override
  public void setXMotivo(String xMotivo) {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getCStatString() {
    // Reads the description of the query's own status, so a null status throws
    // NullPointerException.
    return this.retConsSit.getCStat().getDescricao();
  }

  @Override
  public String getXmsg() {
    // Returns null, as getCmsg below also does, so callers get no message text from this adapter.
    return null;
  }

  @Override
  public String getCmsg() {
    return null;
  }

}
