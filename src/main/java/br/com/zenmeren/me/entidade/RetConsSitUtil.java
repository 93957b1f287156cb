package br.com.zenmeren.me.entidade;

import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.MensagemBuilder;

import java.text.MessageFormat;

import org.apache.log4j.Logger;

/**
 * Conjunto de métodos de verificação da resposta de {@link RetConsSit}.
 * 
 * 
 * Os métodos podem receber:
 * 
 * <ul>
 * <li>RetConsSit: neste caso (recomendado), serão avaliados todos os campos do retorno.</li>
 * <li>Mensagem: neste caso serão consideradas apenas o cStat do protocolo de AUTORIZACAO ou CANCELAMENTO. Isso só deve ser
 * utilizado em casos em que não for possível o parse dos outros campos.</li>
 * </ul>
 * 
 */
public class RetConsSitUtil {

  /** Situação do documento na SEFAZ */
  public enum SITUACAO_SEFAZ {
    /**
     * getSituacao returns INCONCLUSIVO for every status that avaliarRetorno maps to null.
     */
    AUTORIZADA, CANCELADA, DENEGADA, DIVERGENTE, INEXISTENTE, INCONCLUSIVO;

    /** Nota autorizada */
    public boolean isStatusSefazAutorizada() {
      return this.equals(AUTORIZADA);
    }

    /** Nota cancelada */
    public boolean isStatusSefazCancelada() {
      return this.equals(CANCELADA);
    }

    /** Nota denegada */
    public boolean isStatusSefazDenegada() {
      return this.equals(DENEGADA);
    }

    /** Nota divergente: chave divergente na base do Fisco. */
    public boolean isStatusSefazDivergente() {
      return this.equals(DIVERGENTE);
    }

    /** Nota inexistente: indica que a nota fiscal não existe na base do fisco */
    public boolean isStatusSefazInexistente() {
      return this.equals(INEXISTENTE);
    }

    /**
     * Situação inconclusiva: situação não tratada, sendo assim não é conclusivo dizer se está autorizada ou não
     */
    public boolean isStatusSefazInconclusivo() {
      return this.equals(INCONCLUSIVO);
    }

  }

  /** Tratamento logs */
  private static Logger log = Logger.getLogger(RetConsSitUtil.class);

  /**
   * Processa o retorno da situação e retorna a melhor mensagem que represente o status final.
   *
   *
   * Ordem de prioridade:
   * <ol>
   * <li>cStatCanc: será usado primeiro se indicar cancelamento homologado</li>
   * <li>cStat: em seguida se indicar cancelamento homologado</li>
   * <li>cStatProt: em seguida caso seja uma mensagem de acordo com este método</li>
   * <li>cStat: por fim caso seja uma mensagem de acordo com este método</li>
   * </ol>
   * 
   * @return {@link Mensagem} encontrada ou null caso não encontre nenhum valor.
   */
  public static Mensagem getStatusFinal(RetConsSit ret) {
    // Cancellation is checked first in both cStatCanc and cStat, so a cancelled document is never
    // reported as authorized even when cStatProt still holds the authorization.
    Mensagem cStat = ret.getCStatCanc();
    if(cStat != null && cStat.isCancelamentoHomologado()) return cStat;

    cStat = ret.getCStat();
    if(cStat != null && cStat.isCancelamentoHomologado()) return cStat;
    // Any non-null cStat that is not a homologated cancellation is only logged here. It is
    // evaluated again after cStatProt.
    if(cStat != null) {
      log.warn(
          MessageFormat.format("RetConsSit com cStatCanc inesperado (sera ignorado): {0}\n{1}", cStat, ret.toString()));
    }


    // cStatProt outranks cStat. A null or unrecognised cStatProt falls through to cStat.
    cStat = ret.getCStatProt();
    cStat = avaliarRetorno(cStat, ret);
    if(cStat != null) return cStat;

    cStat = avaliarRetorno(ret.getCStat(), ret);

    // Null means neither field held a recognised status, and callers read that as inconclusive.
    return cStat;
  }

  /** Avalia se um retorno faz parte de nossos retornos padrões específicos de consulta de situação de NF-e. */
  private static Mensagem avaliarRetorno(Mensagem cStat, RetConsSit ret) {
    // ret is used only in log messages and may be null, as the Mensagem overloads pass it.
    if(cStat == null) return null;

    if(isCStatAdequado(cStat)) {

      // A 205 denial rejection is rewritten to the 301 denial named in the log, so later checks
      // see a denial instead of a rejection.
      if(cStat.isRejeicaoDFeDenegada()) {

        log.warn(
            "SEFAZ respondeu erroneamente 205-REJEICAO_NFE_DENEGADA_SEFAZ na consulta de situacao quando deveria responder 301-USO_DENEGADO_EMITENTE_IRREGULAR ou 302-USO_DENEGADO_DESTINATARIO_IRREGULAR. Assumirei 301-USO_DENEGADO_EMITENTE_IRREGULAR.");
        cStat = MensagemBuilder.mensagemRejeicaoUsoDenegadoEmitenteIrregular();
        return cStat;
      }

      return cStat;
    }

    if(cStat.isRejeicaoDuplicidade()) {
      log.warn(
          new StringBuilder("Retorno incorreto REJEICAO_DUPLICIDADE_NFE na consulta de situacao sera substituido por SITUACAO_USO_AUTORIZADO:\n")
              .append(ret).toString());
      return MensagemBuilder.mensagemAutorizacaoHomologada();
    }

    // Any status outside isCStatAdequado becomes null, which every caller treats as inconclusive.
    log.warn(MessageFormat
        .format("Retorno inesperado na consSit (retornarei null que significa inconclusivo): {0}\n{1}", cStat, ret));
    return null;
  }

  /**
   * The list of accepted statuses. A status missing here yields null from avaliarRetorno, so
   * editing this list changes which SITUACAO_SEFAZ values can be reached.
   */
  private static boolean isCStatAdequado(Mensagem cStat) {
    if(cStat == null) return false;

    if(cStat.isAutorizacaoHomologada() || cStat.isCancelamentoHomologado() || cStat.isRejeicaoNaoConstaSefaz()
        || cStat.isRejeicaoChaveAcessoDifereCadastrada() || cStat.isRejeicaoDuplicidade()
        || cStat.isRejeicaoCodNumericoChaveAcessoDifereCodNumericoDFe()
        || cStat.isRejeicaoMesChaveAcessoDifereMesEmissao() || cStat.isUsoDenegado()
        || cStat.isRejeicaoChaveAcessoDifereExistente()) return true;

    else return false;
  }

  /**
   * Indica que a situação retornada é conclusiva.
   * 
   * Obs.: estas são as mensagens conhecidas e testadas, podem haver outros status conclusivos que ainda não foram testados
   */
  public static boolean isRetornoConclusivo(RetConsSit ret) {
    // True exactly when getStatusFinal finds a recognised status.
    if(getStatusFinal(ret) != null) return true;
    else return false;
  }

  /**
   * Retorna caso o me exista. Mais do que simplesmente um status autorizado ou denegado, pode ser utilizado para saber se pode
   * fazer o download, imprimir e/ ou enviar o XML completo para o cliente
   */
  public static boolean isRetornoMeExistente(RetConsSit ret) {
    return isRetornoMeExistente(getStatusFinal(ret));
  }

  /**
   * @see RetConsSitUtil#isRetornoMeExistente(RetConsSit)
   */
  public static boolean isRetornoMeExistente(Mensagem cStat) {
    // A raw cStat passed in directly gets the same filtering that getStatusFinal applies.
    cStat = avaliarRetorno(cStat, null);

    // Every recognised status except "not in SEFAZ" counts as existing, including the
    // key-divergence rejections.
    if(cStat == null || cStat.isRejeicaoNaoConstaSefaz()) return false;

    return true;
  }

  /**
   * Indica que foi um erro que indica uma possível sobrescrita (chave de acesso divergente).
   */
  public static boolean isRetornoChaveDivergente(RetConsSit ret) {
    return isRetornoChaveDivergente(getStatusFinal(ret));
  }

  /**
   * @see RetConsSitUtil#isRetornoChaveDivergente
   */
  public static boolean isRetornoChaveDivergente(Mensagem cStat) {
    cStat = avaliarRetorno(cStat, null);

    if(cStat == null) return false;

    // Duplicity is accepted by avaliarRetorno unchanged, so it is classified here as a divergent
    // key.
    if(cStat.isRejeicaoChaveAcessoDifereCadastrada() || cStat.isRejeicaoDuplicidade()
        || cStat.isRejeicaoCodNumericoChaveAcessoDifereCodNumericoDFe()
        || cStat.isRejeicaoMesChaveAcessoDifereMesEmissao()
        || cStat.isRejeicaoChaveAcessoDifereExistente()) return true;
    return false;
  }

  /** Cancelamento OK (registro cancelado de forma efetiva na base da SEFAZ) */
  public static boolean isRetornoCancelada(RetConsSit ret) {
    return isRetornoCancelada(getStatusFinal(ret));
  }

  /**
   * @see RetConsSitUtil#isRetornoCancelada
   */
  public static boolean isRetornoCancelada(Mensagem cStat) {
    cStat = avaliarRetorno(cStat, null);
    return cStat != null ? cStat.isCancelamentoHomologado() : false;
  }

  /**
   * Autorização OK (registro autorizado na base da SEFAZ).
   */
  public static boolean isRetornoAutorizada(RetConsSit ret) {
    return isRetornoAutorizada(getStatusFinal(ret));
  }

  /**
   * @see RetConsSitUtil#isRetornoAutorizada
   */
  public static boolean isRetornoAutorizada(Mensagem cStat) {
    cStat = avaliarRetorno(cStat, null);
    return cStat != null ? cStat.isAutorizacaoHomologada() : false;
  }

  /**
   * Retorna que a situação é, de forma conclusiva, denegada.
   */
  public static boolean isRetornoDenegada(RetConsSit ret) {
    return isRetornoDenegada(getStatusFinal(ret));
  }

  /**
   * @see RetConsSitUtil#isRetornoDenegada
   */
  public static boolean isRetornoDenegada(Mensagem cStat) {
    // Unlike the other Mensagem overloads, this one skips avaliarRetorno. It relies on the caller
    // passing an already evaluated status, as the RetConsSit overload and getSituacao do.
    if(cStat == null || !cStat.isUsoDenegado()) return false;
    return true;
  }

  /** Retorna a situação final */
  public static SITUACAO_SEFAZ getSituacao(RetConsSit ret) {
    return getSituacao(getStatusFinal(ret));
  }

  /**
   * @see RetConsSitUtil#getSituacao
   */
  public static SITUACAO_SEFAZ getSituacao(Mensagem cStat) {
    // Order matters: authorized, cancelled, denied and divergent are tested before existence, so a
    // divergent key never ends as INEXISTENTE.
    cStat = avaliarRetorno(cStat, null);

    if(isRetornoAutorizada(cStat)) return SITUACAO_SEFAZ.AUTORIZADA;
    if(isRetornoCancelada(cStat)) return SITUACAO_SEFAZ.CANCELADA;
    if(isRetornoDenegada(cStat)) return SITUACAO_SEFAZ.DENEGADA;
    if(isRetornoChaveDivergente(cStat)) return SITUACAO_SEFAZ.DIVERGENTE;

    // Only a recognised "not in SEFAZ" status reaches INEXISTENTE. A null status stays
    // INCONCLUSIVO.
    if(cStat != null && !isRetornoMeExistente(cStat)) return SITUACAO_SEFAZ.INEXISTENTE;

    return SITUACAO_SEFAZ.INCONCLUSIVO;
  }

}
