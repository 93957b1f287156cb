/*
 * Converts an NF-e number-voiding XML file by itself, without the shared base class. It recognises
 * file names by pattern, validates the content against one fixed schema, parses it with DOM4J and
 * copies the infInut fields into an EInutilizacao wrapped in an EEnvelopeInutilizacao. The schema
 * URL and the recogniser are static, so every instance shares them. The environment written to the
 * entity depends both on the message and on the configuration for the sender's CNPJ.
 */
package br.com.zenmeren.me.recepcao.oobj;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.me.entidade.EInutilizacao;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeInutilizacao;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.entidade.envelope.EMensagemProcessavel;
import br.com.zenmeren.me.recepcao.Conversor;
import br.com.zenmeren.me.recepcao.ReconhecedorPadraoEntrada;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.nfe.ConfigFactoryDelegate;
import br.com.zenmeren.util.Arquivo;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;
import br.com.zenmeren.util.xml.JAXPValidate;

import java.io.IOException;
import java.io.StringReader;
import java.net.URL;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class ConversorInutNfeXmlOobjAntigo implements Conversor {
    // ============================================================ //
    // <libs: entrada - schemas- oobj>
    // ============================================================ //

    private static URL URL_SCHEMA_OOBJ = null;

    // ============================================================ //
    // </libs: entrada - schemas- oobj>
    // ============================================================ //

    // ============================================================ //
    // <libs: reconhecimento de entradas - oobj>
    // ============================================================ //

    public static final String PADRAO_MSG_INUT_OOBJ = "([a-zA-Z0-9 \\-_]*[\\\\\\/])*inut-[0-9]{1,15}\\.xml";
    /**
     * Starts out built from the default pattern alone; the constructor that takes an Element
     * replaces it for all instances.
     */
    private static ReconhecedorPadraoEntrada reconhecedor = new ReconhecedorPadraoEntrada(ConversorInutNfeXmlOobjAntigo.PADRAO_MSG_INUT_OOBJ);
    // ============================================================ //
    // </libs: reconhecimento de entradas - oobj>
    // ============================================================ //

    public ConversorInutNfeXmlOobjAntigo() {
    }

    public ConversorInutNfeXmlOobjAntigo(Element xconv) {
        // Overwrites the shared static recogniser, so the last instance built with an element
        // decides what reconhece and s_reconhece accept everywhere.
        reconhecedor = new ReconhecedorPadraoEntrada(this, xconv);
    }
    
    /**
     * A missing schema file raises a RuntimeException instead of a ConversaoException, and the
     * lookup is retried on the next call because the field is still null.
     */
    protected URL getUrlSchema() {
        if (URL_SCHEMA_OOBJ == null) {

            String caminho = "nfe/schemas/oobj/inutNFe.xsd";
            URL_SCHEMA_OOBJ = Arquivo.getURLRelativaClasspath(caminho);

            if (URL_SCHEMA_OOBJ == null) {
                throw new RuntimeException("Schema Oobj nao encontrado: " + caminho);
            }
        }

        return URL_SCHEMA_OOBJ;
    }

    /**
     * Returns the content unchanged, which gives subclasses a point to rewrite the XML before it
     * is validated.
     */
    protected String converterInutXml(EMensagemCrua msg) throws ConversaoException {
        // CONVERSAO (almofada)

        return msg.getConteudo();
    }

    @Override
    public EMensagemProcessavel converter(EMensagemCrua msg) throws ConversaoException {

        String xml = converterInutXml(msg);

        // VALIDACAO DE ENTRADA
        try {
            // Validation runs before parsing, so content that fails the schema is rejected before
            // any field is read.
            JAXPValidate.getInstance().validateSchema(this.getUrlSchema(), xml, true, new String[0]);
        } catch (IOException e) {
            throw new ConversaoException(MensagemBuilder.mensagemRejeicaoErroNaoCatalogadoOobj(), "Erro inesperado na validacao de schema", e);
        } catch (SAXException e) {
            throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaSchemaOobj(), e.getMessage(), e);
        }

        // LEITURA DO XML
        Document doc;
        try {
            SAXReader reader = new SAXReader();
            // Refusing DOCTYPE declarations makes a document that contains one fail here, and the
            // failure is reported as an uncatalogued-error rejection.
            reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            doc = reader.read(new StringReader(xml));
        } catch (DocumentException | SAXException e) {
            throw new ConversaoException(MensagemBuilder.mensagemRejeicaoErroNaoCatalogadoOobj(), "Erro inesperado na validacao de schema: " + e.getMessage(), e);
        }
        
        Element inf = doc.getRootElement().element("infInut");

        EInutilizacao einut = new EInutilizacao();
        einut.setModelo(MODELO_ME.NFE);
        einut.setUf(UF.fromCodigo(inf.elementText("cUF")));
        // Integer.parseInt throws NumberFormatException on non-numeric text, and this method does
        // not wrap that exception in a ConversaoException.
        einut.setAno(Integer.parseInt(inf.elementText("ano")));
        UCpfCnpj cnpj = new UCpfCnpj(inf.elementText("CNPJ"));
        einut.setCnpjEmit(cnpj);
        einut.setSerie(Integer.parseInt(inf.elementText("serie")));
        einut.setNIni(Integer.parseInt(inf.elementText("nNFIni")));
        einut.setNFim(Integer.parseInt(inf.elementText("nNFFin")));
        einut.setJustificativa(inf.elementText("xJust"));

        Element xamb = inf.element("tpAmb");
        // The environment configured for the sender's CNPJ takes priority unless it is production.
        TIPO_AMBIENTE ambConfig = getAmbienteConfig(cnpj);
        // The message's tpAmb is used only when the element is present and the configuration is
        // PRODUCAO; for example, with a homologation configuration the entity gets homologation
        // even if the XML asks for production.
        if (xamb != null && ambConfig == TIPO_AMBIENTE.PRODUCAO) {
            einut.setTpAmb(TIPO_AMBIENTE.fromValue(xamb.getTextTrim()));
        } else {
            einut.setTpAmb(ambConfig);
        }

        EEnvelopeInutilizacao env = new EEnvelopeInutilizacao();
        env.setEInut(einut);
        // Carries the incoming message's metadata into the envelope, so the result keeps the same
        // routing data as the raw file.
        env.setMetaMensagem(msg.getMetaMensagem());

        return env;
    }

    protected TIPO_AMBIENTE getAmbienteConfig(UCpfCnpj cnpj) {
        // Reads the configuration for this CNPJ, and a subclass can override this to supply the
        // environment some other way.
        return ConfigFactoryDelegate.getInstance(cnpj, true).getAmbiente();
    }

    @Override
    public String getPadraoEntradaDefault() {
        return ConversorInutNfeXmlOobjAntigo.getPadraoEntrada();
    }

    public static String getPadraoEntrada() {
        return ConversorInutNfeXmlOobjAntigo.PADRAO_MSG_INUT_OOBJ;
    }

    @Override
    public boolean reconhece(EMensagemCrua msg) {
        return s_reconhece(msg);
    }

    public static boolean s_reconhece(EMensagemCrua msg) {
        // Uses the shared static recogniser, so the answer depends on which constructor ran last.
        return reconhecedor.reconhece(msg);
    }

    @Override
    public ReconhecedorPadraoEntrada getReconhecedor() {
        return reconhecedor;
    }

    @Override
    public String identificarOriginador(EMensagemCrua msg) {

        String xml = msg.getConteudo();
        // Only the first "<CNPJ>" is examined, and the offset of 6 is that tag's length.
        int i = xml.indexOf("<CNPJ>");
        if (i < 0) {
            return null;
        }
        String aux = xml.substring(i + 6);
        i = aux.indexOf("</CNPJ");
        aux = aux.substring(0, i).trim();

        // The CNPJ is returned without its mask only when it is valid, and null otherwise.
        if (UCpfCnpj.isValidCNPJ(aux)) {
            return UCpfCnpj.retiraMascara(aux);
        }
        return null;
    }

    @Override
    public MODELO_ME getModelo() {
        return MODELO_ME.NFE;
    }
}
