package br.com.zenmeren.me.entidade;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.util.IChaveAcesso;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.util.UF;

import java.util.Date;
import java.util.List;

/**
 * Result of a situation query. RetConsSitUtil reads cStatCanc, then cStat, then cStatProt to
 * decide the final status, so the three may hold different codes for one document.
 */
public interface RetConsSit {

  /** Versão do layout da consulta situação do dfe */
  public String getVersao();

  /**
   * Chave do DFe.
   */
  public IChaveAcesso getChaveAcesso();

  /** Modelo do documento de modo eletronico. Consulte o modelo no {@link MODELO_ME} */
  public MODELO_ME getModelo();

  /** Código do status do retorno da consulta */
  public Mensagem getCStat();

  /** Código do status dos protocolos */
  public Mensagem getCStatProt();

  /**
   * Código do estado que enviou a mensagem.
   * 
   * @see UF
   * */
  public UF getCUF();

  /**
   * Data de recebimento do protocolo
   */
  public Date getDhRecbto();

  /**
   * Fuso horário da data de recebimento.
   */
  public String getTimezoneDhRecbto();

  /**
   * O valor do digest do protocolo
   */
  public String getDigVal();

  /** Numero do protocolo de autorizacao */
  public Long getNProt();

  /** Ambiente no qual o DFe foi processado */
  public TIPO_AMBIENTE getTpAmb();

  /** Identificador da aplicação que processou o DFe */
  public String getVerAplic();

  /** Motivo do status do retorno */
  public String getXMotivo();

  /**
   * Checked first by RetConsSitUtil.getStatusFinal. It wins only when it is a homologated
   * cancellation; any other value here is ignored.
   */
  public Mensagem getCStatCanc();

  public Date getDhCanc();

  /** Numero do protocolo de cancelamento */
  public Long getNProtCanc();

  /**
   * Chave do PROTOCOLO
   */
  public IChaveAcesso getChaveAcessoProt();

  /**
   * Chave do cancelamento
   */
  public IChaveAcesso getChaveAcessoCanc();

  /** XML de retorno */
  public String getXmlRetorno();

  public String getMensagemFisco();

  public String getCodigoMensagemFisco();

  /** Eventos processados */
  public List<?> getListProcEventos();

}
