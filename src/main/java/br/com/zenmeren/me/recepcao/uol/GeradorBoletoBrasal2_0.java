/*
 * Generates Brasal boletos from NF-e 2.00 notes. getXmlObject parses the message into the 2.00 NFe
 * element, and gerarBoleto fills the EBoleto from it through prepararBoleto before the parent
 * renders it. prepararBoleto converts dates, sets the client document and rebuilds the barcode,
 * with separate rules for HSBC, whose bank codes start with 399.
 */
package br.com.zenmeren.me.recepcao.uol;

import br.com.zenmeren.me.entidade.EBoleto;
import br.com.zenmeren.me.impressao.BoletoComDadosInvalidosException;
import br.com.zenmeren.util.Boleto;
import br.com.zenmeren.util.Data;
import br.com.zenmeren.util.Texto;
import br.inf.portalfiscal.nfe2_00.NFeDocument;
import br.inf.portalfiscal.nfe2_00.TNFe;

import net.sf.jasperreports.engine.JasperPrint;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;

public class GeradorBoletoBrasal2_0 extends GeradorBoletoBrasal {

  private static Logger LOGGER = Logger.getLogger(GeradorBoletoBrasal2_0.class);

  @Override
  protected XmlObject getXmlObject(String xmlMensagemEletronica) {
    if (xmlMensagemEletronica == null) {
      return null;
    }

    try {
      NFeDocument nfedoc = NFeDocument.Factory.parse(xmlMensagemEletronica,
          new XmlOptions().setDocumentType(NFeDocument.type));
      return nfedoc.getNFe();
    } catch (XmlException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  protected JasperPrint gerarBoleto(EBoleto ebol, String xmlCustom, XmlObject xmlObject)
      throws BoletoComDadosInvalidosException {
    TNFe tnfe;

    // Both the whole document and its NFe element are accepted, since getXmlObject returns the NFe
    // element.
    if (xmlObject instanceof NFeDocument) {
      NFeDocument nfe = (NFeDocument) xmlObject;
      tnfe = nfe.getNFe();
    } else if (xmlObject instanceof TNFe) {
      tnfe = (TNFe) xmlObject;
    } else {
      LOGGER.warn("XmlObject de tipo nao reconhecido (nao gerarei boleto): " + xmlObject);
      return null;
    }

    prepararBoleto(ebol, tnfe);

    return super.gerarBoleto(ebol, xmlCustom, xmlObject);
  }

  private static void prepararBoleto(EBoleto ebol, TNFe tnfe) {
    // The due date must be converted first, because the barcode below reads it back in dd-MM-yyyy
    // and strips the dashes, so 2015-03-09 becomes 09-03-2015 and then 09032015.
    ebol.setDataVencimento(desinverterData(ebol.getDataVencimento()));
    ebol.setDataDocumento(desinverterData(tnfe.getInfNFe().getIde().getDEmi()));
    ebol.setDataProcessamento(desinverterData(ebol.getDataProcessamento()));

    // cpf/cnpj do cliente
    TNFe.InfNFe.Dest dest = tnfe.getInfNFe().getDest();
    ebol.setCnpjCliente((dest.isSetCPF()) ? dest.getCPF() : dest.getCNPJ());

    // codigobarras representacao numerica
    String _25ultimos = StringUtils.trim(ebol.getCodigoBarras());

    // The trimmed incoming barcode is passed as the last piece of the full barcode, together with
    // the bank code, the dashless due date and valorDuplicata, which must parse as a double.
    ebol.setCodigoBarras(Boleto.montaCodBarras(ebol.getCodigoBanco(), null,
        ebol.getDataVencimento().replaceAll("\\-", ""), Double.parseDouble(ebol.getValorDuplicata()),
        _25ultimos));

    // Se o banco for HSBC, TRATAR ABAIXO DE OUTRA FORMA
    if (ebol.getCodigoBanco().startsWith("399")) {
      ebol.setCodigoBarrasFormatado(Boleto.montaRepresentacaoNumericaHSBC(ebol.getCodigoBarras()));

      // The last character of the current nosso numero is taken as the first check digit.
      String primeiroDVNossoNumero = ebol.getNossoNumero().substring(ebol.getNossoNumero().length() - 1);
      String tipoIdentificador = "4";

      // agenciaCodigoCedente must contain a slash, since the part after the first slash feeds the
      // check digit calculation; dashes are removed and 7 is appended before that split.
      ebol.setAgenciaCodigoCedente(ebol.getAgenciaCodigoCedente().replaceAll("-", "") + "7");

      // calculo do segundo digito verificador do nosso numero para HSBC
      long segundoDVNossoNumero = Boleto.calculaSegundoDVNossoNumeroHSBC(ebol.getCdCliente(), ebol
          .getAgenciaCodigoCedente().split("/")[1], ebol.getDataVencimento(), primeiroDVNossoNumero, tipoIdentificador);

      // rearmando o campo nosso numero para HSBC
      String nossoNumero = Texto.alinhaDireitaTruncado(
          ebol.getNossoNumero().substring(1) + tipoIdentificador + segundoDVNossoNumero, 16, "0");
      ebol.setNossoNumero(nossoNumero);
      // The document number is the new nosso numero minus its last three characters, read by
      // Integer.valueOf, which drops leading zeros, then left-padded to 13 with zeros, so
      // 0000000123456 stays 0000000123456; digits beyond int range throw NumberFormatException.
      ebol
		  .setNumeroDocumento(StringUtils.leftPad(Integer.valueOf(ebol.getNossoNumero().substring(0, ebol.getNossoNumero().length() - 3)).toString(),13, "0"));
    } else {
      ebol.setCodigoBarrasFormatado(Boleto.montaRepresentacaoNumerica(ebol.getCodigoBarras()));
      // Other banks take the nosso numero from the printed line, and take the carteira from it
      // only when none was supplied.
      ebol.setNossoNumero(Boleto.getNossoNumeroFromRepresentacaoNumerica(ebol.getCodigoBarrasFormatado()));
      if (StringUtils.isBlank(ebol.getCarteira())) {
        ebol.setCarteira(Boleto.getCarteiraFromRepresentacaoNumerica(ebol.getCodigoBarrasFormatado()));
      }
    }

    if (ebol.getNumerosNFs() == null && ebol.getNnfe() != null) {
      // Runs of spaces become single commas, so 123  456 gives 123,456; a list that is already set
      // is kept.
      ebol.setNumerosNFs(ebol.getNnfe().replaceAll("[ ]+", ","));
    }

    String msgLocalpagto = "Até o vencimento, preferencialmente no ";
    msgLocalpagto += ebol.getNomeBanco();
    msgLocalpagto += " e após o vencimento, somente no ";
    msgLocalpagto += ebol.getNomeBanco();

    ebol.setLocalPgto(msgLocalpagto);
  }

  private static String desinverterData(String data_yyyyMMdd) {
    if (StringUtils.isBlank(data_yyyyMMdd)) {
      return StringUtils.EMPTY;
    }

    return Data.formatar(Data.toDate(StringUtils.trim(data_yyyyMMdd), "yyyy-MM-dd"), "dd-MM-yyyy");
  }

  @Override
  protected boolean isXmlObjectReconhecido(XmlObject xmlObject) {
    if (xmlObject instanceof NFeDocument || xmlObject instanceof TNFe) {
      return true;
    } else {
      return false;
    }
  }

}
