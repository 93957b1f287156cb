/*
 * Saves the signed XML of an offline NFC-e print envelope to disk. It only does so when the
 * configuration enables it and the XML's signature checks out. salvar gates on a null envelope and
 * the enable flag, then builds the target File from the configured folder, optionally under a
 * per-CNPJ subfolder. It then hands off to salvarArquivo, which validates the signature before
 * writing. Every failure is logged rather than thrown.
 */
package br.com.zenmeren.me.retorno.acoes;

import br.com.zenmeren.dfeholder.util.IChaveAcesso;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeImpressao;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.util.Arquivo;
import br.com.zenmeren.util.AssinaturaXML;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * Classe responsável por salvar o XML de retorno de uma emissão OFF-NFC-e (impressão).
 */
public class SalvamentoXmlOffNfce implements Salvamento {

  /**
   * Failures in salvar are only reported through this logger; nothing propagates to the caller.
   */
  private static final Logger LOG = LoggerFactory.getLogger(SalvamentoXmlOffNfce.class);
  private final MTPConfig config;
  private final EEnvelopeImpressao envelopeImpressao;

  public SalvamentoXmlOffNfce(EEnvelopeImpressao envelopeImpressao) {
    this.envelopeImpressao = envelopeImpressao;
    // The default configuration is captured once per instance, so each later flag or folder lookup
    // reads from this same object.
    this.config = MTPConfig.getInstancePadrao();
  }

  @Override
  public void salvar() {
    // A missing envelope is a silent no-op, with no log entry.
    if (envelopeImpressao == null) {
      return;
    }
    if (isParametroHabilitado()) {
      // The CNPJ is read from the access key even when per-CNPJ folders are disabled and it goes
      // unused.
      File caminhoArquivo = getCaminhoArquivo(
        getNomeArquivo(envelopeImpressao.getChaveAcesso()),
        envelopeImpressao.getChaveAcesso().getCnpjEmitente().getNoMask()
      );
      // A null result means the archive folder key is unset in the configuration.
      if (caminhoArquivo == null) {
        LOG.error("Habilitado para salvar o XML OFF NFCE, porem a pasta nao foi definida.");
        return;
      }
      try {
        LOG.info("Salvando XML OFF NFCE.");
        // IOException and SAXException are caught and logged here, so a failed write never
        // interrupts the caller.
        salvarArquivo(caminhoArquivo);
      } catch (IOException | SAXException e) {
        LOG.error("Falha ao salvar XML OFF NFCE: ", e);
      }
    }
  }

  protected void salvarArquivo(File caminhoArquivo) throws IOException, SAXException {
    String xmlMensagemEletronica = envelopeImpressao.getXmlMensagemEletronica();
    LOG.info("Validando assinatura antes de salvar o XML OFF NFCE.");
    // An XML whose signature fails validation is skipped with an info log, not an error, and
    // nothing is written.
    if (!AssinaturaXML.isAssinaturaValida(xmlMensagemEletronica)) {
      LOG.info("Assinatura invalida, não irei salvar o XML OFF NFCE.");
      return;
    }
    LOG.info("Assinatura valida, iniciando salvamento: {}", caminhoArquivo.getAbsolutePath());
    Arquivo.salvarArquivo(caminhoArquivo, xmlMensagemEletronica);
  }

  public File getCaminhoArquivo(String nomeArquivo, String cnpj) {
    String caminhoPasta = config.getString(MTPConfig.MTP_KEYS.PASTA_ARQUIVACAO_XML_OFF_NFCE);
    if (caminhoPasta == null) {
      return null;
    }
    if (isDivisaoPastasHabilitada()) {
      // With per-CNPJ division on, the file lands under an unmasked-CNPJ subfolder of the
      // configured folder; otherwise it goes directly in that folder.
      return Paths.get(caminhoPasta, cnpj, nomeArquivo)
        .toFile();
    }
    return Paths.get(caminhoPasta, nomeArquivo).toFile();
  }

  public String getNomeArquivo(IChaveAcesso chaveAcesso) {
    // The name is the model's short description followed directly by the unmasked key, with no
    // separator, plus ".xml".
    return String.format(
      "%s%s.xml",
      chaveAcesso.getModelo().getDescricaoSimpl(),
      chaveAcesso.getNoMask()
    );
  }

  public boolean isParametroHabilitado() {
    return config.getBoolean(MTPConfig.MTP_KEYS.INSTANCIA_ARQUIVA_XML_OFF_NFCE);
  }

  public boolean isDivisaoPastasHabilitada() {
    return config.getBoolean(MTPConfig.MTP_KEYS.DIVISAO_PASTAS_POR_CNPJ_XML_OFF_NFCE);
  }

}
