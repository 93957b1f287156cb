/*
 * Supplies the Brasal boleto generator's hooks to GeradorBoleto. It parses the message XML as an
 * NFeDocument and hands back its inner NFe element, and it fixes the document identifier, the
 * custom content type and the default report and logo resources.
 */
package br.com.zenmeren.me.recepcao.uol;

import br.com.zenmeren.me.entidade.EBoleto;
import br.com.zenmeren.me.impressao.GeradorBoleto;
import br.com.zenmeren.model.entidades.support.PropertyConfiguration;
import br.inf.portalfiscal.nfe.NFeDocument;

import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;

/**
 * Gerador de Boletos.
 *
 */
public class GeradorBoletoBrasal extends GeradorBoleto {

  @Override
  protected XmlObject getXmlObject(String xmlMensagemEletronica) {
    // A null message yields a null XmlObject instead of a parse error.
    if (xmlMensagemEletronica == null) {
      return null;
    }

    try {
      XmlOptions xmlOpts = new XmlOptions();
      xmlOpts.setDocumentType(NFeDocument.type);
      NFeDocument nfedoc = NFeDocument.Factory.parse(xmlMensagemEletronica, xmlOpts);
      xmlOpts = null;

      return nfedoc.getNFe();
    } catch (XmlException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  protected String getIdentificacaoDocumento(EBoleto eboleto) {
    return "boleto";
  }

  @Override
  protected String getTipoConteudoCustomizado() {
    return "tpcustom-oobj";
  }

  /** {@inheritDoc} */
  @Override
  public String getJasperPadrao() {
    return "/resources/boleto_brasal.jasper";
  }

  /** {@inheritDoc} */
  @Override
  public String getLogoPadrao() {
    return "/resources/logo_boleto_brasal.jpg";
  }

  public String getPathJasperBoletoBrasal() {
    // Unlike the fixed defaults above, this path is read from configuration on each call.
    return PropertyConfiguration.BOLETO_PATH_JASPER.getValue();
  }

}
