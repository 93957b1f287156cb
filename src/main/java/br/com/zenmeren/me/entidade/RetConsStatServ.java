package br.com.zenmeren.me.entidade;

import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.util.UF;

import java.util.Date;

/**
 * Objeto que engloba os retornos de consulta de status do serviço da SEFAZ.
 * 
 * Assim, independente de qual modelo é possível ir sempre no mesmo ponto.
 */
public interface RetConsStatServ {

  /** Ambiente */
  public TIPO_AMBIENTE getTpAmb();

  /** Versão da aplicação */
  public String getVerAplic();

  /** Código do status retornado pela SEFAZ */
  public Mensagem getCStat();

  /** Motivo */
  public String getXMotivo();

  /** UF respondente
   * 
   * Ver {@link UF} */
  public UF getCUF();

  /** Data de recebimento na SEFAZ */
  public Date getDhRecbto();

  /**
   * Tempo médio de resposta, em segundos.
   */
  public Long getTempoMedio();

  /** Data do retorno */
  public Date getDhRetorno();

  /** Campo livre */
  public String getObservacoes();

}
