/*
 * Presents an MDF-e message through the IMeEmail interface over XmlObject. Issuer data, key,
 * number, series, state, environment, model, version and proc XML are delegated to the wrapped
 * MensagemEletronicaXmlMdfe. Fields an MDF-e lacks are handled in one of two ways. The recipient
 * CNPJ and CPF log at info level and return null. Order info, recipient name, the taker fields and
 * the QR code throw NotImplementedException.
 */
package br.com.zenmeren.mdfe_3_00.entidade.xbean;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.me.entidade.MensagemEletronicaXmlMdfe;
import br.com.zenmeren.nfe.entidade.IMeEmail;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;

import java.text.NumberFormat;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.xmlbeans.XmlObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EMDFeEmailXbeanAdapter implements IMeEmail<XmlObject> {

  private static final Logger LOGGER = LoggerFactory.getLogger(EMDFeEmailXbeanAdapter.class);

  private static final String MDFE_NAO_POSSUI_INFORMACOES_PEDIDO =
          "MDF-E não possui tag de informações do pedido";
  private static final String MDFE_NAO_POSSUI_DESTINATARIO = "MDF-e nao possui destinatario";
  private static final String MDFE_NAO_POSSUI_TOMADOR = "MDF-e nao possui tomador";

  private final MensagemEletronicaXmlMdfe mdfe;
  private final String xmlCustom;
  /**
   * Cancellation proc XML; only the three-argument constructor sets it, so getProcCanc returns
   * null otherwise.
   */
  private String xmlProcCanc;

  public EMDFeEmailXbeanAdapter(MensagemEletronicaXmlMdfe mdfe, String xmlCustom) {
    this.mdfe = mdfe;
    this.xmlCustom = xmlCustom;
  }

  public EMDFeEmailXbeanAdapter(MensagemEletronicaXmlMdfe mdfe, String xmlCustom, String xmlProcCanc) {
    this.mdfe = mdfe;
    this.xmlCustom = xmlCustom;
    this.xmlProcCanc = xmlProcCanc;
  }

  @Override
  public String getChaveAcesso() {
    // The key is returned in its unmasked form, via getNoMask.
    return mdfe.getChaveAcesso().getNoMask();
  }

  @Override
  public String getInformacoesPedido() {
    throw new NotImplementedException(MDFE_NAO_POSSUI_INFORMACOES_PEDIDO);
  }

  @Override
  public UCpfCnpj getCnpjDest() {
    // Callers get null here instead of an exception, unlike getRazaoSocialDest, which throws.
    LOGGER.info("{}: retornando CNPJ null", MDFE_NAO_POSSUI_DESTINATARIO);
    return null;
  }

  @Override
  public UCpfCnpj getCpfDest() {
    LOGGER.info("{}: retornando CPF null", MDFE_NAO_POSSUI_DESTINATARIO);
    return null;
  }

  @Override
  public UCpfCnpj getCnpjEmit() {
    return mdfe.getCnpjEmit();
  }

  @Override
  public String getMunicipio() {
    return mdfe.getMunicipio();
  }

  @Override
  public Long getNumeroNota() {
    return (long) mdfe.getNumrDocumentoFiscal().intValue();
  }

  @Override
  public String getRazaoSocialDest() {
    throw new NotImplementedException(MDFE_NAO_POSSUI_DESTINATARIO);
  }

  @Override
  public String getRazaoSocialEmit() {
    return mdfe.getRazaoSocialEmit();
  }

  @Override
  public Integer getSerie() {
    return mdfe.getSerie();
  }

  @Override
  public XmlObject getTME() {
    // Selects the first element child of the wrapped XML object; an object with no element child
    // gives an empty array, and the index throws ArrayIndexOutOfBoundsException.
    return mdfe.getXmlObject().selectPath("child::*")[0];
  }

  @Override
  public UF getUf() {
    return mdfe.getUfReceptora();
  }

  @Override
  public String getXmlCustom() {
    return xmlCustom;
  }

  @Override
  public String getProc() {
    // Delegates each call to montarProcString; this adapter caches nothing.
    return mdfe.montarProcString();
  }

  @Override
  public String getVersao() {
    return mdfe.getVersao();
  }

  @Override
  public String getProcCanc() {
    return xmlProcCanc;
  }

  @Override
  public TIPO_AMBIENTE getTipoAmbiente() {
    return mdfe.getAmbiente();
  }

  @Override
  public String getValorTotal() {
    // Formats with the JVM default locale's currency format, so the symbol and separators change
    // with that locale.
    return NumberFormat.getCurrencyInstance().format(mdfe.getValorTotal());
  }

  @Override
  public String getRazaoSocialTomador() {
    // Each of the three taker getters throws, so callers cannot read taker data from an MDF-e
    // through this adapter.
    throw new NotImplementedException(MDFE_NAO_POSSUI_TOMADOR);
  }

  @Override
  public UCpfCnpj getCnpjTomador() {
    throw new NotImplementedException(MDFE_NAO_POSSUI_TOMADOR);
  }

  @Override
  public UCpfCnpj getCpfTomador() {
    throw new NotImplementedException(MDFE_NAO_POSSUI_TOMADOR);
  }

  @Override
  public MODELO_ME getModelo() {
    return mdfe.getModelo();
  }

  @Override
  public String getQRCode() {
    throw new NotImplementedException("MDF-e nao possui QRCode");
  }
}
