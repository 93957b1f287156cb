/*
 * Builds a number-range voiding (inutilização) XML document from INI-style KEY=VALUE text and
 * returns it serialized. converterInutXml upper-cases the content and loads it as Properties. It
 * then reads the keys in a fixed order, stopping at the first required one that is blank. AMBIENTE
 * is optional and NFEFIM falls back to NFEINI. Any failure reaches the caller as a
 * ConversaoException carrying the TXT conversion rejection message.
 */
package br.com.zenmeren.me.recepcao.ini;

import br.com.zenmeren.dfe.versao.DeterminadorVersaoLote;
import br.com.zenmeren.dfe.versao.DeterminadorVersaoLoteFactory;
import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.me.FORMATO_INTEGRACAO;
import br.com.zenmeren.me.entidade.EConteudoCustomizado;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.AbstractPreConversorInutilizacaoBase;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.me.recepcao.txt.PreConversorInutNfeTxtSPToXmlOobj;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.nfe.InutNFeDocument;
import br.com.zenmeren.nfe.TAmb;
import br.com.zenmeren.nfe.TCodUfIBGE;
import br.com.zenmeren.nfe.TInutNFe;
import br.com.zenmeren.nfe.util.XmlBeanUtil;

import java.io.IOException;
import java.io.StringReader;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class PreConversorInutNfeIniToXML extends AbstractPreConversorInutilizacaoBase {

   private static Logger log = Logger.getLogger(PreConversorInutNfeTxtSPToXmlOobj.class);

   /**
    * Lookups run after the whole input is upper-cased, so these key constants must stay upper
    * case.
    */
   private static final String AMBIENTE = "AMBIENTE";
   private static final String CODIGOUF = "CODIGOUF";
   private static final String ANO = "ANO";
   private static final String CNPJ = "CNPJ";
   private static final String SERIE = "SERIE";
   private static final String NFEINI = "NFEINI";
   private static final String NFEFIM = "NFEFIM";
   private static final String JUSTIFICATIVA = "JUSTIFICATIVA";

   public FORMATO_INTEGRACAO getFormatoEntrada() {
      return FORMATO_INTEGRACAO.NFE_NDD;
   }

   public FORMATO_INTEGRACAO getFormatoSaida() {
      return FORMATO_INTEGRACAO.NFE_XML_OOBJ;
   }

   
   /**
    * The version comes from the NFE-model lot determiner for the current operation, with null as
    * the first argument.
    */
   public VERSAO_ME getVersaoME() {
      DeterminadorVersaoLote determinadorVersaoLote = DeterminadorVersaoLoteFactory.getInstance().getDeterminadorVersaoLote(MODELO_ME.NFE);
      return determinadorVersaoLote.getVersaoLote(null, getOperacao());
   }

   
   /**
    * Accepts every version, including null, since the argument is never read.
    */
   public boolean isCompativel(VERSAO_ME versao)
   {
       return true;
   }

   
   protected boolean suportaValidacao() {
      return false;
   }

   /**
    * ConversaoException from a missing field is caught here too and re-wrapped, keeping its text
    * as the detail message.
    */
   @Override
   protected String preConverterParaString(EMensagemCrua emsg, EConteudoCustomizado ecustom) throws ConversaoException {
      try {
         InutNFeDocument xmlResult = converterInutXml(emsg);
         log.debug(new StringBuilder("XML resultante do TXT-INI de Inutilizacao:\n").append(xmlResult).toString());
         return XmlBeanUtil.xmlText(xmlResult);
      }
      catch (Exception e) {
         throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaConversaoTXTOobj(), e.getMessage(), e);
      }
   }

   private InutNFeDocument converterInutXml(EMensagemCrua msg) throws ConversaoException {
      // Upper-casing makes the keys case-insensitive and also upper-cases every value, including
      // the justification.
      String txt = msg.getConteudo().toUpperCase();
      Properties props;
      try {
         props = new Properties();
         props.load(new StringReader(txt));
      }
      catch (IOException e) {
         // A read failure maps to the uncatalogued-error rejection before the outer catch re-wraps
         // it.
         throw new ConversaoException(MensagemBuilder.mensagemRejeicaoErroNaoCatalogadoOobj(), e);
      }
      InutNFeDocument inutDoc = InutNFeDocument.Factory.newInstance();
      TInutNFe.InfInut infInut = inutDoc.addNewInutNFe().addNewInfInut();
      String amb = props.getProperty(AMBIENTE);
      // When AMBIENTE is absent tpAmb is never touched.
      if (amb != null)
         infInut.setTpAmb(TAmb.Enum.forString(amb));
      String cUF = props.getProperty(CODIGOUF);
      // The UF code is checked before it is converted to the IBGE enum, so a missing key fails
      // with the field name rather than in the enum lookup.
      validarObrigatorio(CODIGOUF, cUF);
      infInut.setCUF(TCodUfIBGE.Enum.forString(cUF));
      String ano = props.getProperty(ANO);
      // From here on, each required field is checked just before it is set. With CODIGOUF present
      // but ANO missing, the method stops here and the partly filled document is discarded.
      validarObrigatorio(ANO, ano);
      infInut.setAno(ano);
      String cnpj = props.getProperty(CNPJ);
      validarObrigatorio(CNPJ, cnpj);
      // Unlike the cancellation converter, the values are set as loaded, without trim.
      infInut.setCNPJ(cnpj);
      String serie = props.getProperty(SERIE);
      validarObrigatorio(SERIE, serie);
      infInut.setSerie(serie);
      String nfeini = props.getProperty(NFEINI);
      validarObrigatorio(NFEINI, nfeini);
      infInut.setNNFIni(nfeini);
      // Sem NFEFIM informado, a faixa termina no proprio numero inicial
      String nfefim = props.getProperty(NFEFIM);
      // An empty NFEFIM= line counts as absent. For example, NFEINI=15 with NFEFIM= gives a range
      // from 15 to 15.
      if (nfefim == null || nfefim.isEmpty())
      {
         infInut.setNNFFin(nfeini);
      }else
      {
         infInut.setNNFFin(nfefim);
      }      
      String just = props.getProperty(JUSTIFICATIVA);
      // The justification is checked last, so a request missing both NFEINI and JUSTIFICATIVA
      // reports only NFEINI.
      validarObrigatorio(JUSTIFICATIVA, just);
      infInut.setXJust(just);
      return inutDoc;
   }

   private void validarObrigatorio(String nome, String valor) throws ConversaoException {
      // isBlank is true for null, for an empty string and for whitespace only, so both missing and
      // blank keys are rejected with the field name.
      if (StringUtils.isBlank(valor)) {
         throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaConversaoTXTOobj(), String.format("O campo '%s' \ufffd obrigat\ufffdrio e n\ufffdo foi informado.", nome));
      }
   }

}
