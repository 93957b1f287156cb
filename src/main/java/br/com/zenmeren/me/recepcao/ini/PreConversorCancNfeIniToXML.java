/*
 * Turns a cancellation request written as INI-style KEY=VALUE text into a cancellation XML
 * document and returns it serialized. preConverterParaString calls converterCancDoc, which
 * upper-cases the raw content, loads it as Properties, requires CHAVENFE and JUSTIFICATIVA, and
 * fills one InfCanc element with their trimmed values. Any failure along the way reaches the
 * caller as a ConversaoException carrying the TXT conversion rejection message.
 */
package br.com.zenmeren.me.recepcao.ini;

import br.com.zenmeren.dfe.versao.DeterminadorVersaoLote;
import br.com.zenmeren.dfe.versao.DeterminadorVersaoLoteFactory;
import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.me.FORMATO_INTEGRACAO;
import br.com.zenmeren.me.entidade.EConteudoCustomizado;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.AbstractPreConversorCancelamentoBase;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.nfe.CancNFeDocument;
import br.com.zenmeren.nfe.TCancNFe;
import br.com.zenmeren.nfe.util.XmlBeanUtil;

import java.io.IOException;
import java.io.StringReader;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class PreConversorCancNfeIniToXML extends AbstractPreConversorCancelamentoBase {

   private static Logger log = Logger.getLogger(PreConversorCancNfeIniToXML.class);

   /**
    * The whole input is upper-cased before lookup, so these key constants must stay upper case or
    * they will never match.
    */
   private static final String JUSTIFICATIVA = "JUSTIFICATIVA";
   private static final String CHAVENFE = "CHAVENFE";

   public FORMATO_INTEGRACAO getFormatoEntrada() {
      return FORMATO_INTEGRACAO.NFE_INI;
   }

   public FORMATO_INTEGRACAO getFormatoSaida() {
      return FORMATO_INTEGRACAO.NFE_XML_OOBJ;
   }

   
   /**
    * The version is not fixed: it is asked of the NFE-model lot version determiner for the current
    * operation, with null as the first argument.
    */
   public VERSAO_ME getVersaoME() {
      DeterminadorVersaoLote determinadorVersaoLote = DeterminadorVersaoLoteFactory.getInstance().getDeterminadorVersaoLote(MODELO_ME.NFE);
      return determinadorVersaoLote.getVersaoLote(null, getOperacao());
   }

   protected boolean suportaValidacao() {
      return false;
   }

   /**
    * The catch also wraps ConversaoException thrown by validarObrigatorio, so a missing-field
    * error arrives re-wrapped, with its text kept as the detail message.
    */
   @Override
   protected String preConverterParaString(EMensagemCrua emsg, EConteudoCustomizado ecustom) throws ConversaoException {
      try {
         CancNFeDocument cancDoc = converterCancDoc(emsg);
         log.debug(new StringBuilder("XML resultante do TXT-INI de Cancelamento:\n").append(cancDoc).toString());
         return XmlBeanUtil.xmlText(cancDoc);
      }
      catch (Exception e) {
         throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaConversaoTXTOobj(), e.getMessage(), e);
      }
   }

   private CancNFeDocument converterCancDoc(EMensagemCrua msg) throws ConversaoException {
      // Upper-casing lets keys be written in any case, but it also upper-cases the values, so the
      // justification is stored in capitals.
      String txt = msg.getConteudo().toUpperCase();
      Properties props;
      try {
         props = new Properties();
         props.load(new StringReader(txt));
      }
      catch (IOException e) {
         // A read failure maps to the uncatalogued-error rejection; the outer catch then re-wraps
         // it with the TXT conversion rejection.
         throw new ConversaoException(MensagemBuilder.mensagemRejeicaoErroNaoCatalogadoOobj(), e);
      }
      String chNFe = props.getProperty(CHAVENFE);
      String just = props.getProperty(JUSTIFICATIVA);
      // Both checks run before the document is built, so the trim calls below never see null; a
      // missing key yields null, which isBlank rejects.
      validarObrigatorio(CHAVENFE, chNFe);
      validarObrigatorio(JUSTIFICATIVA, just);
      CancNFeDocument cancDoc = CancNFeDocument.Factory.newInstance();
      TCancNFe.InfCanc inf = cancDoc.addNewCancNFe().addNewInfCanc();
      // Trimming removes trailing spaces, which Properties.load keeps in a value.
      inf.setChNFe(chNFe.trim());
      inf.setXJust(just.trim());
      return cancDoc;
   }

   private void validarObrigatorio(String nome, String valor) throws ConversaoException {
      // isBlank is true for null, for an empty string and for whitespace only.
      if (StringUtils.isBlank(valor)) {
         throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaConversaoTXTOobj(), String.format("O campo '%s' \ufffd obrigat\ufffdrio e n\ufffdo foi informado.", nome));
      }
   }

}
