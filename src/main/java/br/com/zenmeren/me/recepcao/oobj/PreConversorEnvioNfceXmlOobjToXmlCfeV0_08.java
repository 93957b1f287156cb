/*
 * Adapts the 0.07 NFC-e to CF-e pre-conversion for CF-e version 0.08 by overriding three steps:
 * payment mapping, product filling, which gains CEST, and fiscal observations.
 */
package br.com.zenmeren.me.recepcao.oobj;

import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.nfe.TNFe;
import br.com.zenmeren.sat.CFeDocument;

import org.apache.commons.lang3.StringUtils;

/**
 * Pre conversor de NFC-e para CF-e versao 0.08
 */
public class PreConversorEnvioNfceXmlOobjToXmlCfeV0_08 extends PreConversorEnvioNfceXmlOobjToXmlCfeV0_07 {

   @Override
   public VERSAO_ME getVersaoME() {
      return VERSAO_ME.CFE_0_08;
   }

   @Override
   void converterMetodoPagamento(CFeDocument.CFe.InfCFe infCfe, TNFe.InfNFe infNfe) {
      // A single Pgto element per CF-e receives every MP entry built below.
      CFeDocument.CFe.InfCFe.Pgto pagamentoCFe = infCfe.addNewPgto();
      TNFe.InfNFe.Pag[] pagamentos = infNfe.getPagArray();

      for (TNFe.InfNFe.Pag pagamentoNfe : pagamentos) {
         // A Pag with its own tPag yields one MP, and each of its detPag yields another. A Pag
         // with tPag set and two detPag therefore produces three MP entries.
         if (pagamentoNfe.getTPag() != null) {
            CFeDocument.CFe.InfCFe.Pgto.MP metodoPagamentoCFe = pagamentoCFe.addNewMP();
            metodoPagamentoCFe.setCMP(pagamentoNfe.getTPag().toString());
            metodoPagamentoCFe.setVMP(pagamentoNfe.getVPag());
         }

         for (TNFe.InfNFe.Pag.DetPag detPag : pagamentoNfe.getDetPagArray()) {
            CFeDocument.CFe.InfCFe.Pgto.MP metodoPagamentoCFe = pagamentoCFe.addNewMP();
            metodoPagamentoCFe.setCMP(detPag.getTPag().toString());
            metodoPagamentoCFe.setVMP(detPag.getVPag());
            // cAdmC is copied only when card data exists and the code is non-blank.
            if (detPag.getCard() != null && StringUtils.isNotBlank(detPag.getCard().getCAdmC())) {
               metodoPagamentoCFe.setCAdmC(detPag.getCard().getCAdmC());
            }
         }
      }

      String valorTroco = obterValorTroco(pagamentos);

      // vTroco is written only when the computed change value is non-empty.
      if (!StringUtils.isEmpty(valorTroco)) {
         pagamentoCFe.setVTroco(valorTroco);
      }
   }

   @Override
   void preencherProduto(int numeroItem, TNFe.InfNFe.Det detNfe, CFeDocument.CFe.InfCFe.Det detCfe) {
      // The base product fields are filled first, then CEST is added only when the NFe product has
      // one.
      super.preencherProduto(numeroItem, detNfe, detCfe);

      // Recupera tags para preenchimento
      CFeDocument.CFe.InfCFe.Det.Prod prodCfe = detCfe.getProd();
      TNFe.InfNFe.Det.Prod prodNfe = detNfe.getProd();
      // Preenche CEST
      if (prodNfe.isSetCEST()) {
         prodCfe.setCEST(prodNfe.getCEST());
      }
   }

   @Override
   void preencherObsFisco(CFeDocument.CFe.InfCFe infCfe, TNFe.InfNFe.InfAdic infAdicNFe) {
      if (infAdicNFe.getObsFiscoArray().length != 0) {
         // Each NFe obsFisco becomes one CF-e obsFisco with the same xCampo and xTexto, in order.
         for (TNFe.InfNFe.InfAdic.ObsFisco obsFiscoNFe : infAdicNFe.getObsFiscoArray()) {
            CFeDocument.CFe.InfCFe.ObsFisco obsFiscoCFe = infCfe.addNewObsFisco();
            obsFiscoCFe.setXCampo(obsFiscoNFe.getXCampo());
            obsFiscoCFe.setXTexto(obsFiscoNFe.getXTexto());
         }
      }
   }

}
