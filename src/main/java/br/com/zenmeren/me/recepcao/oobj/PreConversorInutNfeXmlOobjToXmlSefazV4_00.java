/*
 * Converts an Oobj-format NF-e number-disabling (inutNFe) XML message into the SEFAZ 4.00 inutNFe
 * XML. preTratar first makes sure the root element carries a version attribute.
 * preConverterParaString then calls converter, which parses the Oobj bean, swaps the namespace
 * text and re-parses the result as the SEFAZ bean. converter also copies the infInut fields with
 * their types, fixes the model and service, and builds the Id. validarMensagemCrua checks raw
 * content against the Oobj schema on the classpath and turns parser failures into
 * ConversaoException rejections.
 */
package br.com.zenmeren.me.recepcao.oobj;

import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.me.FORMATO_INTEGRACAO;
import br.com.zenmeren.me.entidade.EConteudoCustomizado;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.AbstractPreConversorInutilizacaoBase;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.nfe.TInutNFe;
import br.com.zenmeren.nfe.util.XmlBeanUtil;
import br.com.zenmeren.util.Arquivo;
import br.com.zenmeren.util.xml.Dom4JUtil;
import br.com.zenmeren.util.xml.JAXPValidate;
import br.inf.portalfiscal.nfe4_00.InutNFeDocument;
import br.inf.portalfiscal.nfe4_00.TAmb;
import br.inf.portalfiscal.nfe4_00.TCodUfIBGE;
import br.inf.portalfiscal.nfe4_00.TMod;

import java.io.IOException;
import java.net.URL;

import org.apache.commons.lang3.StringUtils;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

public class PreConversorInutNfeXmlOobjToXmlSefazV4_00 extends AbstractPreConversorInutilizacaoBase {

    private static Logger LOG = LoggerFactory.getLogger(PreConversorInutNfeXmlOobjToXmlSefazV4_00.class);

    /**
     * Source and target namespace strings; converter swaps every occurrence of the first for the
     * second, so the same element tree parses as the SEFAZ type.
     */
    private static CharSequence namespaceOobj = "http://www.zenmeren.com.br/nfe".subSequence(0, "http://www.zenmeren.com.br/nfe".length());
    private static CharSequence namespaceNfe  = "http://www.portalfiscal.inf.br/nfe".subSequence(0, "http://www.portalfiscal.inf.br/nfe".length());

    @Override
    public FORMATO_INTEGRACAO getFormatoEntrada() {
        return FORMATO_INTEGRACAO.NFE_XML_OOBJ;
    }

    @Override
    public FORMATO_INTEGRACAO getFormatoSaida() {
        return FORMATO_INTEGRACAO.NFE_NFE_SEFAZ;
    }

    @Override
    public boolean isCompativel(VERSAO_ME versao) {
        //Se uma mensagem versao N possa ser utilizada no servico versao N+1
        return true;
    }

    @Override
    public VERSAO_ME getVersaoME() {
        return VERSAO_ME.NFE_4_00;
    }

    @Override
    protected boolean suportaValidacao() {
        return true;
    }

    /**
     * Sets the root versao attribute from getVersaoME when it is absent, and overwrites it when it
     * holds only blanks; a value already present is kept as is.
     */
    @Override
    protected EMensagemCrua preTratar(EMensagemCrua emsg, EConteudoCustomizado ecustom) throws ConversaoException {
        //Navega pelo XML, adicionando dinamicamente o atributo
        //de versão no lote caso este não exista ou esteja vazio
        emsg.getConteudo().replace("<inutNFe", "<inutNFe versao=\"4.00\"");
        Document dom = Dom4JUtil.parseQuietly(emsg.getConteudo());
        // When Dom4J yields no document, the message is returned with its content unchanged and
        // later parsing or validation deals with it.
        if (dom != null) {
            Attribute versao = dom.getRootElement().attribute("versao");
            if (versao == null) {
                dom.getRootElement().addAttribute("versao", this.getVersaoME().getVersao());
            }
            else if (StringUtils.isBlank(versao.getText())) {
                versao.setText(this.getVersaoME().getVersao());
            }
            // The content is replaced by the re-serialized tree, so later steps see the added
            // attribute.
            emsg.setConteudo(dom.asXML());
        }
        return emsg;
    }

    /**
     * Logs the input and output at debug level; an XmlBeans parse error is wrapped in a
     * RuntimeException, not a ConversaoException.
     */
    @Override
    protected String preConverterParaString(EMensagemCrua emsg, EConteudoCustomizado ecustom) throws ConversaoException {
        LOG.debug("XML Oobj original:\n" + emsg.getConteudo());

        InutNFeDocument inut = null;
        try {
            inut = converter(emsg.getConteudo(), ecustom);
        }
        catch (XmlException e) {
            throw new RuntimeException("Erro no parse do xmlbeans Oobj: " + e.getMessage(), e);
        }
        String xmlResultante = XmlBeanUtil.xmlText(inut);
        LOG.debug("XML SEFAZ proveniente do XML Oobj:\n" + xmlResultante);
        return xmlResultante;
    }

    /**
     * Parses the Oobj bean, rewrites its namespace and re-parses it as the SEFAZ bean. The Oobj
     * bean stays the source of the typed field values that are then set again on the SEFAZ side.
     */
    private InutNFeDocument converter(String loteOobj, EConteudoCustomizado ecustom) throws XmlException {
        // Converte o formato oobj para formato sefaz
        LOG.debug("parseando xmlbean oobj");
        XmlOptions xmlOpts = new XmlOptions();
        xmlOpts.setDocumentType(br.com.zenmeren.nfe.InutNFeDocument.type);
        br.com.zenmeren.nfe.InutNFeDocument inutOobj = br.com.zenmeren.nfe.InutNFeDocument.Factory.parse(loteOobj, xmlOpts);

        String inutNfe = XmlBeanUtil.xmlText(inutOobj);
        LOG.debug("substituindo namespaces");
        inutNfe = inutNfe.replace(namespaceOobj, namespaceNfe);

        TInutNFe.InfInut infInutOobj = inutOobj.getInutNFe().getInfInut();

        LOG.debug("parseando xmlbean SEFAZ");
        // This second parse needs the namespace swap done above; with the Oobj namespace the SEFAZ
        // document type would not match.
        InutNFeDocument inut = InutNFeDocument.Factory.parse(inutNfe, new XmlOptions().setDocumentType(InutNFeDocument.type));

        br.inf.portalfiscal.nfe4_00.TInutNFe inutNFe = inut.getInutNFe();
        // The version is forced to this converter's version, whatever the input declared.
        inutNFe.setVersao(this.getVersaoME().getVersao());
        // INFINUT
        br.inf.portalfiscal.nfe4_00.TInutNFe.InfInut inf = inutNFe.getInfInut();

        // Enum fields are mapped across schemas through their string values, so both schemas must
        // share the same codes.
        TAmb.Enum amb = TAmb.Enum.forString(infInutOobj.getTpAmb().toString());
        inf.setTpAmb(amb);

        inf.setXServ(br.inf.portalfiscal.nfe4_00.TInutNFe.InfInut.XServ.INUTILIZAR);

        TCodUfIBGE.Enum cuf = TCodUfIBGE.Enum.forString(infInutOobj.getCUF().toString());
        inf.setCUF(cuf);

        String ano = infInutOobj.getAno();
        inf.setAno(ano);

        String cnpjEmit = infInutOobj.getCNPJ();
        inf.setCNPJ(cnpjEmit);

        // The model is always set to 55, whatever the input carries.
        TMod.Enum mod = TMod.X_55;
        inf.setMod(mod);

        String serie = infInutOobj.getSerie();
        inf.setSerie(serie);

        String nNFIni = infInutOobj.getNNFIni();
        inf.setNNFIni(nNFIni);

        String nNFFin = infInutOobj.getNNFFin();
        inf.setNNFFin(nNFFin);

        inf.setXJust(infInutOobj.getXJust());

        // ATRIBUTOS
        String id = new StringBuilder("ID")
            .append(cuf.toString())
            .append(ano)
            .append(cnpjEmit)
            .append(mod.toString())
            .append(StringUtils.leftPad(serie, 3, "0"))
            .append(StringUtils.leftPad(nNFIni, 9, "0"))
            .append(StringUtils.leftPad(nNFFin, 9, "0"))
            .toString();
        // The Id is "ID" + cUF + ano + CNPJ + model + serie padded to 3 + nNFIni padded to 9 +
        // nNFFin padded to 9. For example, serie "1", nNFIni "10" and nNFFin "20" append "55",
        // "001", "000000010" and "000000020"; leftPad never truncates longer values.
        inf.setId(id);

        return inut;
    }

    /**
     * IOException maps to the uncatalogued-error rejection with a fixed text, and SAXException
     * maps to the schema-failure rejection carrying the parser's message.
     */
    @Override
    protected void validarMensagemCrua(String conteudo) throws ConversaoException {
        try {
            JAXPValidate.getInstance().validateSchema(this.getUrlSchema(), conteudo, true);
        }
        catch (IOException e) {
            throw new ConversaoException(MensagemBuilder.mensagemRejeicaoErroNaoCatalogadoOobj(), "Erro inesperado na validacao de schema", e);
        }
        catch (SAXException e) {
            throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaSchemaOobj(), e.getMessage(), e);
        }
    }

    /**
     * Resolves the schema on the classpath on every call; a missing resource stops processing with
     * a RuntimeException naming the path.
     */
    private URL getUrlSchema() {
        String caminho = "nfe/schemas/oobj/4.00/inutNFe_v4.00.xsd";
        URL urlSchemaOobj = Arquivo.getURLRelativaClasspath(caminho);
        if (urlSchemaOobj == null) {
            throw new RuntimeException("Schema Oobj nao encontrado: " + caminho);
        }
        return urlSchemaOobj;
    }

}
