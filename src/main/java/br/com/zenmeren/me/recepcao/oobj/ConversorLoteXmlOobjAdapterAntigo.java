/*
 * Converts an Oobj batch file named lote-<digits>.xml into an EEnvelopeLote for NFe. converter
 * runs a fixed pipeline. It takes the XML through an overridable hook, then trims it and strips
 * accents if configuration asks. Next it validates against the Oobj enviNFe schema and parses with
 * the String converter. It reuses access keys of NFes already stored and builds the ELoteNFe.
 * Finally, each batch entry gets its parsed TNFe, contingency marking and boletos custom content.
 * The recognizer is a static field shared by every instance, and protected hooks let subclasses
 * change the pre-conversion, lote id, custom content and schema.
 */
package br.com.zenmeren.me.recepcao.oobj;

import br.com.zenmeren.conversor.ConversorLoteXmlOobj;
import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.TIPO_EMISSAO;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.entidade.ELoteNFe;
import br.com.zenmeren.me.entidade.EMensagemEletronicaPojo;
import br.com.zenmeren.me.entidade.ENFe;
import br.com.zenmeren.me.entidade.ENFeLoteNFePojo;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeLote;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.entidade.envelope.EMensagemProcessavel;
import br.com.zenmeren.me.negocio.NLoteME;
import br.com.zenmeren.me.recepcao.Conversor;
import br.com.zenmeren.me.recepcao.ConversorUtil;
import br.com.zenmeren.me.recepcao.ReconhecedorPadraoEntrada;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.me.recepcao.exception.IDLoteInvalidoException;
import br.com.zenmeren.me.util.MOTOR_KEYS;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.nfe.ConfigFactoryDelegate;
import br.com.zenmeren.nfe.MEConfig;
import br.com.zenmeren.nfe.util.DFeUtil;
import br.com.zenmeren.nfe.util.XmlBeanUtil;
import br.com.zenmeren.util.Arquivo;
import br.com.zenmeren.util.Texto;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.Version;
import br.com.zenmeren.util.exception.NaoEncontradoException;
import br.com.zenmeren.util.xml.JAXPValidate;
import br.com.zenmeren.util.xmltransform.XMLParseUtil;
import br.inf.portalfiscal.nfe.EnviNFeDocument;
import br.inf.portalfiscal.nfe.TNFe;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlException;
import org.dom4j.Element;
import org.xml.sax.SAXException;

/**
 * Adapter do {@link br.com.zenmeren.conversor.ConversorLoteXmlOobj}
 *
 * @see br.com.zenmeren.me.recepcao.Conversor
 */
public class ConversorLoteXmlOobjAdapterAntigo extends ConversorLoteXmlOobj implements Conversor {

   private static final Logger LOG = Logger.getLogger(ConversorLoteXmlOobjAdapterAntigo.class);

   /**
    * Same directory-prefix rule as the other Oobj patterns, followed by lote-<1 to 15 digits>.xml,
    * so "dir/lote-15.xml" matches.
    */
   public static final String PADRAO_MSG_LOTE_OOBJ = "([a-zA-Z0-9 \\-_]*[\\\\\\/])*"
      + "lote-"
      + "[0-9]{1,15}"
      + "\\.xml";

   private static final String TIPO_CONTEUDO_CUSTOMIZADO = "tpcustom-oobj";

   /**
    * Resolved from the classpath on the first getUrlSchema call and cached for all instances.
    */
   private static URL URL_SCHEMA_OOBJ = null;
   /**
    * Static, so constructing with an Element replaces the recognizer for every instance and for
    * s_reconhece.
    */
   private static ReconhecedorPadraoEntrada reconhecedor = new ReconhecedorPadraoEntrada(PADRAO_MSG_LOTE_OOBJ);

   public ConversorLoteXmlOobjAdapterAntigo() {
      //noop
   }

   public ConversorLoteXmlOobjAdapterAntigo(Element xconv) {
      reconhecedor = new ReconhecedorPadraoEntrada(this, xconv);
   }

   /**
    * Retorna o conteudo do xml p/ lote SEFAZ, no caso a propria mensagem crua recebida, mas
    * subclasses podem sobrescrever criando um conversor/adapter caso o XML nao seja 100% p/
    * a SEFAZ
    * 
    * @return xml repassado para o proximo conversor
    * @throws ConversaoException
    */
   protected String getXmlPreConvertido(EMensagemCrua msg) throws ConversaoException {
      return msg.getConteudo();
   }

   /**
    * @return id lote ERP, por padrao pega do nome do arquivo
    * @throws IDLoteInvalidoException
    */
   protected Long getIdLote(EMensagemCrua msg, EnviNFeDocument envi) throws IDLoteInvalidoException {
      return ConversorUtil.getInstance().getIdLote(msg);
   }

   protected String getTipoConteudoCustomizado() {
      return TIPO_CONTEUDO_CUSTOMIZADO;
   }

   /**
    * Conversao absolutamente basica
    */
   protected EnviNFeDocument converterParaLoteSefaz(EMensagemCrua msg, String xml) throws ConversaoException {
      try {
         // Calls the String overload of converter, not this class's EMensagemCrua one. Schema
         // validation has already passed by now, so an XmlException here is treated as a schema
         // rejection.
         return converter(xml);
      } catch (XmlException e) {
         LOG.error("Erro inesperado: falha no parse do xmlbeans sendo q passou na validacao de schema", e);
         throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaSchemaOobj(), e.getMessage(), e);
      }
   }

   /**
    * Aprumar as chaves de acesso caso o sistema cliente tenha mandado alguma ja existente anteriormente.
    */
   protected void aprumarChavesAcesso(EnviNFeDocument envi) {
      // The list is only iterated. The loop edits each TNFe in place, so the changes land in envi.
      List<TNFe> list = new ArrayList<>(Arrays.asList(envi.getEnviNFe().getNFeArray()));

      // verifica se a me ja existe no banco, e se existir utiliza as informacoes dela para a chave de acesso
      for (TNFe enfe : list) {
         try {
            TNFe.InfNFe inf = enfe.getInfNFe();
            // Looks up a stored ME by the partial key built from the infNFe fields and the
            // environment. When one exists, its Id, cNF and cDV overwrite the XML's, so a
            // resubmitted NFe keeps its earlier access key.
            EMensagemEletronicaPojo oldme = NLoteME.getInstance().consultarME(
               new ChaveAcesso(XmlBeanUtil.montarChaveAcesso(inf)).getParcial(),
               XmlBeanUtil.getAmbiente(inf.getIde().getTpAmb()));
            ChaveAcesso oldch = oldme.getChaveAcesso();
            LOG.debug(new StringBuilder().append("ME ja existe no banco, vou utilizar mesmo cNF e cDV: ").append(oldch.getNoMask())
               .toString());
            // The Id is "NFe" followed by the unmasked 44-character key.
            inf.setId(new StringBuilder().append("NFe").append(oldch.getNoMask())
               .toString());
            inf.getIde().setCNF(oldch.getCodigoNumerico());
            inf.getIde().setCDV(oldch.getDv());
         } catch (NaoEncontradoException e) {
            // ME nova: mantem a chave de acesso do xml
         }
      }

   }

   protected boolean isPreTratarXmlOobj() {
      return MEConfig.getInstance().getBoolean(MOTOR_KEYS.CONV_OOBJ_PRE_TRATAR);
   }

   protected boolean isRemoverAcentuacao() {
      return MEConfig.getInstance().getBoolean(MOTOR_KEYS.CONV_OOBJ_REMOVER_ACENTUACAO);
   }

   private String preTratarXmlOriginal(String xml) {
      return XmlBeanUtil.trimXml(xml);
   }

   /**
    * Validacao precoce do xml recebido contra o schema Oobj.
    */
   protected void validarMensagemCrua(EMensagemCrua msg, String xml) throws ConversaoException {
      try {
         // Validates the same text that will be parsed, which is why pre-treatment and accent
         // removal run before this.
         JAXPValidate.getInstance().validateSchema(getUrlSchema(msg), xml, true);
      } catch (IOException e) {
         throw new ConversaoException(MensagemBuilder.mensagemRejeicaoErroNaoCatalogadoOobj(), "Erro inesperado na validacao de schema", e);
      } catch (SAXException e) {
         throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaSchemaOobj(), e.getMessage(), e);
      }
   }

   @Override
   public EMensagemProcessavel converter(EMensagemCrua msg) throws ConversaoException {
      LOG.debug("pre-convertendo para XML Oobj");
      String xml = getXmlPreConvertido(msg);

      // Both optional steps run before validation, so the schema check, the parse and
      // getConteudoCustomizado all see the altered text.
      if (isPreTratarXmlOobj()) {
         LOG.debug("realizando pre-tratamento");
         xml = preTratarXmlOriginal(xml);
      }

      if (isRemoverAcentuacao()) {
         LOG.debug("Removendo acentuacao");
         xml = Texto.substituirCaracteresEspeciais(xml);
      }

      LOG.debug("validando...");
      validarMensagemCrua(msg, xml);

      LOG.debug("Convertendo para XML SEFAZ - inicio");
      EnviNFeDocument envi = converterParaLoteSefaz(msg, xml);
      LOG.debug("Convertendo para XML SEFAZ - fim");

      try {
         LOG.debug("aprumando chaves de acesso");
         aprumarChavesAcesso(envi);

         LOG.debug("montando lote");
         // The whole batch takes the model of the first NFe, so at least one NFe must be present.
         ELoteNFe elote = new ELoteNFe(envi.getEnviNFe().getNFeArray()[0].getInfNFe().getIde().getMod().toString());
         elote.montar();
         List<ENFeLoteNFePojo> lmes = elote.getListLoteMensagemEletronica();

         // The ERP lote id comes from the file name by default. An invalid id raises
         // IDLoteInvalidoException, which is handled below.
         elote.setIdLoteERP(getIdLote(msg, envi));

         // sobre-escreve:
         // ENFe.conteudoCustomizado
         // ENFe.xmlObject
         for (int j = 0; j < lmes.size(); j++) {
            ENFeLoteNFePojo lme = lmes.get(j);
            ENFe enfe = lme.getMensagemEletronica();
            TNFe tnfe = envi.getEnviNFe().getNFeArray(j);

            enfe.setXmlObject(tnfe);
            enfe.ligarAoXml(true);

            TNFe.InfNFe.Ide ide = tnfe.getInfNFe().getIde();
            tratarMarcacoes(enfe, ide);

            enfe.setXmlConteudoCustomizado(getConteudoCustomizado(msg, enfe, tnfe, xml));
            enfe.setTipoConteudoCustomizado(getTipoConteudoCustomizado());
            enfe.setXmlObject(tnfe);
            enfe.ligarAoXml(true);
         }

         EEnvelopeLote emp = new EEnvelopeLote();
         emp.setMetaMensagem(msg.getMetaMensagem());
         emp.setProcessavel(elote);

         LOG.debug("conversao concluida");
         return emp;
      } catch (RuntimeException e) {
         // logando o conteudo do envi para debug
         LOG.debug(String.format("Falha no tratamento posterior da mensagem crua %s que produziu o xml:\n%s", msg.getIdentificacao(),
            XmlBeanUtil.xmlText(envi)));
         throw e;
      } catch (IDLoteInvalidoException e) {
         // The rejection message carries the offending lote id.
         throw new ConversaoException(MensagemBuilder.mensagemRejeicaoLoteIDInvalidoOobj(e.getIdLote()));
      }
   }

   /**
    * Pega o conteudo customizado do XML original OOBJ, pois sabe-se que os boletos serao empacotados numa tag especifica
    */
   protected String getConteudoCustomizado(EMensagemCrua msg, ENFe enfe, TNFe tnfe, String xmlOobjPreConvertido)
      throws ConversaoException {
      String conteudoCustomizado = null;
      // The first boletos element of the whole batch XML is used, and enfe and tnfe are not
      // consulted, so every NFe in a batch gets the same custom content. The result is null when
      // no non-blank boletos is found.
      String strBoletos = XMLParseUtil.buscarPrimeiraTag(xmlOobjPreConvertido, "boletos");

      if (StringUtils.isNotBlank(strBoletos)) {
         StringBuilder sb = new StringBuilder(256);
         sb.append("<conteudoCustomizado>").append(strBoletos).append("</conteudoCustomizado>");
         conteudoCustomizado = sb.toString();
      }

      return conteudoCustomizado;
   }

   protected void tratarMarcacoes(ENFe enfe, TNFe.InfNFe.Ide ide) {
      TIPO_EMISSAO tpemis = XmlBeanUtil.getTipoEmissao(ide.getTpEmis());
      // Maps the emission type to a contingency marking. Normal emission yields null, so no
      // marking is added.
      EMensagemEletronicaPojo.MARCACAO marcacao = EMensagemEletronicaPojo.MARCACAO.fromTipoContingencia(tpemis);

      if (marcacao != null) {
         enfe.addMarcacao(marcacao);
      }
   }

   protected URL getUrlSchema(EMensagemCrua msg) {
      // The msg argument is ignored. The first call resolves the resource and throws
      // RuntimeException if it is absent, and later calls return the cached URL.
      if (URL_SCHEMA_OOBJ == null) {
         String caminho = "nfe/schemas/oobj/enviNFe.xsd";
         URL_SCHEMA_OOBJ = Arquivo.getURLRelativaClasspath(caminho);
         if (URL_SCHEMA_OOBJ == null) {
            throw new RuntimeException(new StringBuilder().append("Schema Oobj nao encontrado: ").append(caminho).toString());
         }
      }
      return URL_SCHEMA_OOBJ;
   }

   /**
    * @return {@link ConfigFactoryDelegate#getInstance(UCpfCnpj, boolean)}.getAmbiente()
    */
   protected TIPO_AMBIENTE getAmbiente(UCpfCnpj cnpj) {
      return ConfigFactoryDelegate.getInstance(cnpj, true)
         .getAmbiente();
   }

   /**
    * Versão do sistema
    * 
    * @return {@link Version#getVersionAplication()}
    */
   protected String getVersaoSistema() {
      return Version.getVersionAplication();
   }

   /**
    * Informa qual a {@link TIPO_EMISSAO contingencia} ativada.
    * 
    * @return null, nenhuma contingencia ativada por padrao
    */
   protected TIPO_EMISSAO getContingenciaAtivada() {
      // Subclasses override this to report an active contingency.
      return null;
   }

   @Override
   public String getPadraoEntradaDefault() {
      return getPadraoEntrada();
   }

   public static String getPadraoEntrada() {
      return PADRAO_MSG_LOTE_OOBJ;
   }

   @Override
   public boolean reconhece(EMensagemCrua msg) {
      return s_reconhece(msg);
   }

   public static boolean s_reconhece(EMensagemCrua msg) {
      // Returns false when no recognizer is set, instead of failing.
      if (reconhecedor == null) {
         return false;
      }
      return reconhecedor.reconhece(msg);
   }

   @Override
   public ReconhecedorPadraoEntrada getReconhecedor() {
      return reconhecedor;
   }

   @Override
   public String identificarOriginador(EMensagemCrua msg) {
      // The originator is the emitter's CNPJ or CPF taken from the raw XML.
      return DFeUtil.extrairCnpjOuCpfEmitDoXml(msg.getConteudo());
   }

   @Override
   public MODELO_ME getModelo() {
      return MODELO_ME.NFE;
   }

}
