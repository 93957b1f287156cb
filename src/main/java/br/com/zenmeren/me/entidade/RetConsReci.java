package br.com.zenmeren.me.entidade;

import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.util.UF;

import java.util.List;

import org.apache.xmlbeans.XmlObject;

/**
 * Common view of a receipt query result. Implementations may return null for fields they cannot
 * supply; RetConsSitReci does so for the receipt number and the XML object.
 */
public interface RetConsReci {

  /**
   * Tipo de ambiente utilizado no processamento
   */
  public TIPO_AMBIENTE getAmbiente();

  /**
   * Versão do aplicativo utilizado no processamento
   */
  public String getVersaoAplicativoSefaz();

  /**
   * Numero do recibo, para ser usado na consulta do resultado do lote
   */
  public Long getNumrRecibo();

  /**
   * Codigo numérico que representa o status.
   * 
   * Ver {@link RetConsSitUtil}
   * 
   */
  public Mensagem getCStat();

  /**
   * Motivo da mensagem de retorno
   * 
   * Ver {@link RetConsSitUtil}
   */
  public String getXMotivo();

  /**
   * UF respondente <br>
   * <br>
   * Ver {@link UF}
   */
  public UF getUf();

  /**
   * Retorna os protocolos do retorno
   */
  public List<Prot> getProtList();

  /**
   * Retorno da consulta como xml object
   */
  public XmlObject getXmlObject();

}
