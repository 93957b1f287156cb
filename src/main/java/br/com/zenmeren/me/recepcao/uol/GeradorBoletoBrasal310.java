/*
 * Generates Brasal boletos from NF-e 3.10 notes and offers helpers that turn product NCM codes
 * into short legend codes. gerarBoleto fills the EBoleto through prepararBoleto, which leaves
 * bank-specific work to the calculator BANCOS picks. It then chooses the report: a Bradesco file
 * path from the setter or from configuration, otherwise the default resource. The NCM helpers
 * either read a map stored under mapCustomProps in a custom XML, deserialized with a restricted
 * XStream, or number each distinct NCM of a RDanfeBean's products in order of first appearance.
 */
package br.com.zenmeren.me.recepcao.uol;

import br.com.zenmeren.me.entidade.EBoleto;
import br.com.zenmeren.me.impressao.BoletoComDadosInvalidosException;
import br.com.zenmeren.me.impressao.GeradorDocumentoImpresso;
import br.com.zenmeren.me.recepcao.exception.FileNotFoundRuntimeException;
import br.com.zenmeren.me.recepcao.uol.boletos.BANCOS;
import br.com.zenmeren.model.entidades.support.PropertyConfiguration;
import br.com.zenmeren.nfe.danfe.RDanfeBean;
import br.com.zenmeren.nfe.danfe.RDanfeProdutosBean;
import br.com.zenmeren.util.Data;
import br.inf.portalfiscal.nfe3_10.NFeDocument;
import br.inf.portalfiscal.nfe3_10.TNFe;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.jasperreports.engine.JasperPrint;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * Gerador de Boletos.
 * 
 */
public class GeradorBoletoBrasal310 extends GeradorBoletoBrasal {

  private static final Logger LOGGER = Logger.getLogger(GeradorBoletoBrasal310.class);
  /**
   * Path set through the setter; it takes precedence over the configured Bradesco path and is null
   * until set.
   */
  private String pathJasperBoletoBrasal;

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
      // Parse errors surface as GeracaoBoletoRuntimeException rather than a plain
      // RuntimeException.
      throw new GeracaoBoletoRuntimeException(e);
    }
  }

  @Override
  protected JasperPrint gerarBoleto(EBoleto ebol, String xmlCustom, XmlObject xmlObject)
      throws BoletoComDadosInvalidosException {
    TNFe tnfe;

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

    InputStream jasperBoleto = getJasperBoleto(ebol);

    // The resolved report stream goes to the parent's four-argument gerarBoleto instead of the
    // parent's default report.
    return super.gerarBoleto(ebol, xmlCustom, xmlObject, jasperBoleto);
  }

  public InputStream getJasperBoleto(EBoleto ebol) {
    String pathBoleto = getPathBoleto(ebol);
    // With no bank-specific path, or with a path that is not an existing regular file, the default
    // boleto resource is used; only a file path that passes isFile opens a FileInputStream.
    if (pathBoleto == null) {
      return super.loadJasper(GeradorDocumentoImpresso.BoletoTipoResource.BOLETO_JASPER);
    } else {
      File pathJasperBoleto = new File(pathBoleto);
      if (!pathJasperBoleto.isFile()) {
        LOGGER.info("Não foi possível carregar boleto específico, usando boleto padrão");
        return super.loadJasper(GeradorDocumentoImpresso.BoletoTipoResource.BOLETO_JASPER);
      }
      try {
        return new FileInputStream(pathJasperBoleto);
      } catch (FileNotFoundException e) {
        final String message = "Nao foi possivel carregar o jasper do boleto.";
        // A file that passes isFile but still cannot be opened is rethrown as an unchecked
        // exception.
        throw new FileNotFoundRuntimeException(message, e);
      }
    }
  }

  /**
   * Only bank codes starting with the Bradesco code get a custom report. startsWith also returns
   * false for a null bank code, so that case returns null too.
   */
  public String getPathBoleto(EBoleto ebol) {
    // atualmente soh temos este caso, mas pode ser generalizado aqui quando
    // houver outros bancos especificos
    if (StringUtils.startsWith(ebol.getCodigoBanco(), BANCOS.BRADESCO.getCodigoBanco())) {
      if (StringUtils.isNotBlank(pathJasperBoletoBrasal)) {
        return pathJasperBoletoBrasal;
      } else {
        return PropertyConfiguration.BOLETO_PATH_BRADESCO_BRASAL.getValue();
      }
    } else {
      return null;
    }
  }

  /**
   * Package-visible and static, so code in this package can call it without an instance.
   */
  static void prepararBoleto(EBoleto ebol, TNFe tnfe) {
    ebol.setDataVencimento(desinverterData(ebol.getDataVencimento()));
    // The 3.10 note supplies dhEmi, which is parsed with the same yyyy-MM-dd pattern as the other
    // dates.
    ebol.setDataDocumento(desinverterData(tnfe.getInfNFe().getIde().getDhEmi()));
    ebol.setDataProcessamento(desinverterData(ebol.getDataProcessamento()));

    // cpf/cnpj do cliente
    TNFe.InfNFe.Dest dest = tnfe.getInfNFe().getDest();
    ebol.setCnpjCliente((dest.isSetCPF()) ? dest.getCPF() : dest.getCNPJ());

    // Bank-specific fields are left to the calculator BANCOS chooses for this EBoleto, which
    // updates it in place.
    BANCOS.getCalculadorBoleto(ebol).calcularInformacoesBoleto(ebol);

    if (ebol.getNumerosNFs() == null && ebol.getNnfe() != null) {
      ebol.setNumerosNFs(ebol.getNnfe().replaceAll("[ ]+", ","));
    }

    // Unlike the 2.00 generator, a payment place that was already given is kept.
    if (StringUtils.isBlank(ebol.getLocalPgto())) {
      String msgLocalpagto = "Até o vencimento, preferencialmente no ";
      msgLocalpagto += ebol.getNomeBanco();
      msgLocalpagto += " e após o vencimento, somente no ";
      msgLocalpagto += ebol.getNomeBanco();

      ebol.setLocalPgto(msgLocalpagto);
    }
  }

  private static String desinverterData(String datayyyyMMdd) {
    if (StringUtils.isBlank(datayyyyMMdd)) {
      return StringUtils.EMPTY;
    }

    // 2015-03-09 becomes 09-03-2015; blank input gives an empty string.
    return Data.formatar(Data.toDate(StringUtils.trim(datayyyyMMdd), "yyyy-MM-dd"), "dd-MM-yyyy");
  }

  @Override
  protected boolean isXmlObjectReconhecido(XmlObject xmlObject) {
    if (xmlObject == null) {
      return false;
    }

    return xmlObject instanceof NFeDocument || xmlObject instanceof TNFe;
  }

  /**
   * Le o XML sem resolver entidades externas.
   */
  private static Document parseText(String xml) throws DocumentException {
    SAXReader reader = new SAXReader();
    try {
      // External entities and external DTD loading are turned off, so the custom XML cannot pull
      // in outside content.
      reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
      reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    } catch (SAXException e) {
      // A parser that lacks one of these features fails here, and the error is reported as
      // DocumentException so callers handle a single type.
      throw new DocumentException(e.getMessage(), e);
    }
    return reader.read(new StringReader(xml));
  }

  /**
   * Cria o XStream restrito aos tipos usados nos mapas de propriedades customizadas.
   */
  private static XStream criarXStream() {
    XStream xstream = new XStream();
    // Every type is denied first. Only null, primitives, Map and Collection types and String are
    // then allowed, so any other class named in the XML is rejected.
    xstream.addPermission(NoTypePermission.NONE);
    xstream.addPermission(NullPermission.NULL);
    xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
    xstream.allowTypeHierarchy(Map.class);
    xstream.allowTypeHierarchy(Collection.class);
    xstream.allowTypes(new Class[] {String.class});
    return xstream;
  }

  /**
   * Pega codigo da legenda de ncm.
   * 
   * @param custom
   * @param ncmBean
   */
  public static String getNcmCodigo(String custom, String ncmBean) {
    // A blank NCM gives an empty string, while a blank custom, or one without mapCustomProps,
    // gives null.
    if (StringUtils.isBlank(ncmBean)) {
      return StringUtils.EMPTY;
    }

    if (StringUtils.isBlank(custom)) {
      return null;
    }

    Document doc;

    try {
      doc = parseText(custom);
    } catch (DocumentException e) {
      throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
    }

    Element elmap = doc.getRootElement().element("mapCustomProps");

    if (elmap == null) {
      return null;
    }

    // Only the first child element of mapCustomProps is read; that child must exist, or get(0)
    // throws.
    @SuppressWarnings("unchecked")
    String xmlmap = ((Element) elmap.elements().get(0)).asXML(); // NOSONAR

    @SuppressWarnings("unchecked")
    Map<String, Map<String, String>> map = (Map<String, Map<String, String>>) criarXStream().fromXML(xmlmap);

    // The outer map is keyed by property name, and its MAPA_NCM entry maps each NCM to its legend
    // code.
    Map<String, String> mapncm = map.get("MAPA_NCM");

    return mapncm.get(ncmBean);

  }

  /**
   * Pega as informacoes customizadas do rodape como propriedades (chaves no map) tambem em custom.
   * 
   * @param custom
   * @return o mapa de campos customizaveis, ou null, caso nao haja, ou caso custom seja blank
   */
  @SuppressWarnings("unchecked")
  public static Map<String, Object> getCustomProps(String custom) {
    if (StringUtils.isBlank(custom)) {
      return null;
    }

    Document doc;

    try {
      doc = parseText(custom);
    } catch (DocumentException e) {
      throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
    }

    Element elmap = doc.getRootElement().element("mapCustomProps");

    if (elmap == null) {
      return null;
    }

    String xmlmap = ((Element) elmap.elements().get(0)).asXML();

    // The first child of mapCustomProps is deserialized whole; its values keep whatever types the
    // XML declares, within the allowed set.
    return (Map<String, Object>) criarXStream().fromXML(xmlmap);
  }

  /**
   * Pego o codigo do ncm tendo como referencia a string do ncm do produto igual ao bean de
   * RDanfeBean.
   * 
   * @param ncmProduto
   * @param bean
   */
  public static String getNcmCodigo(String ncmProduto, RDanfeBean bean) {
    // Rebuilds the same numbering as montarLegendaNcm and looks up one NCM; an NCM not found among
    // the products gives null.
    Map<String, String> map = new HashMap<String, String>();

    List<RDanfeProdutosBean> produtos = bean.getProdutos();

    String ncmCodigo;
    String ncmString;

    int i = 1;

    for (RDanfeProdutosBean prod : produtos) {
      ncmString = prod.getNcm();

      if (!map.containsKey(ncmString)) {
        // Codes are the first-seen order padded left with "0" to two chars: 1 gives "01", 2 gives
        // "02", and 10 gives "10".
        ncmCodigo = StringUtils.leftPad(i++ + StringUtils.EMPTY, 2, "0");

        map.put(ncmString, ncmCodigo);
      }
    }

    return map.get(ncmProduto);
  }

  /**
   * Pego o mapa do custom e transformo em legenda ncm.
   * 
   * @param custom
   */
  public static String getLegendaNcm(String custom) {
    // Reads the legend map stored under MAPA_NCM in custom and formats it like the other
    // overloads.
    Map<String, String> totalNcm = (Map<String, String>) getCustomProps(custom).get("MAPA_NCM");

    return getLegendaNcm(totalNcm);
  }

  /**
   * Pego o mapa de ncms e retorno a string de legenda.
   * 
   * @param totalNcm
   */
  public static String getLegendaNcm(Map<String, String> totalNcm) {
    Set<Map.Entry<String, String>> e = totalNcm.entrySet();

    StringBuilder sb = new StringBuilder(255);

    String sep = StringUtils.EMPTY;

    for (Map.Entry<String, String> pair : e) {
      // Each entry prints as code: NCM, joined by "; ". For example, {84713012=01, 85171231=02}
      // gives 01: 84713012; 02: 85171231, in the map's iteration order, which for a HashMap is not
      // sorted by code.
      sb.append(sep).append(pair.getValue()).append(": ").append(pair.getKey());
      sep = "; ";
    }

    return sb.toString();
  }

  /**
   * Transforma o RDanfeBean em legenda com os ncms.
   * 
   * @param bean
   */
  public static String getLegendaNcm(RDanfeBean bean) {
    Map<String, String> totalNcm = montarLegendaNcm(bean);

    return getLegendaNcm(totalNcm);
  }

  public static Map<String, String> montarLegendaNcm(RDanfeBean bean) {
    Map<String, String> map = new HashMap<String, String>();

    List<RDanfeProdutosBean> produtos = bean.getProdutos();

    String ncmCodigo;
    String ncmString;

    int i = 1;

    for (RDanfeProdutosBean prod : produtos) {
      ncmString = prod.getNcm();

      // Repeated NCMs keep their first code, so NCMs A, B, A, C become A=01, B=02, C=03. From the
      // hundredth distinct NCM on, leftPad adds nothing and the codes grow to three digits.
      if (!map.containsKey(ncmString)) {
        ncmCodigo = StringUtils.leftPad(i++ + StringUtils.EMPTY, 2, "0");

        map.put(ncmString, ncmCodigo);
      }
    }

    return map;
  }

  @Override
  public String getPathJasperBoletoBrasal() {
    // Returns only the setter's value, not the configured property that the parent reads, so it is
    // null until set.
    return pathJasperBoletoBrasal;
  }

  public void setPathJasperBoletoBrasal(String pathJasperBoletoBrasal) {
    this.pathJasperBoletoBrasal = pathJasperBoletoBrasal;
  }
}
