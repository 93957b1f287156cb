/*
 * Receives an NF-e number-voiding (inutilização) request from an XML file and plugs its specific
 * steps into the shared voiding conversion base. Incoming file names are matched against a default
 * pattern, the content is checked against an XSD chosen by the version, and the sender's CNPJ is
 * read from the raw text. The version comes from ConversorUtil, and the resolved VERSAO_ME then
 * selects the schema. A single lazily created instance is shared through getInstance.
 */
package br.com.zenmeren.me.recepcao.oobj;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.AbstractConversorInutilizacaoBase;
import br.com.zenmeren.me.recepcao.ConversorUtil;
import br.com.zenmeren.me.recepcao.PreConversor;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.util.Arquivo;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.xml.JAXPValidate;

import java.io.IOException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;
import org.xml.sax.SAXException;

public class ConversorInutNfeXmlOobj extends AbstractConversorInutilizacaoBase {
   
    /**
     * Accepts any run of directory segments, each made of letters, digits, spaces, hyphens or
     * underscores and ending in a slash or backslash, followed by "inut-", 1 to 15 digits and
     * ".xml"; for example "saida/inut-123.xml" matches, while "inut-.xml" does not.
     */
    public static final String PADRAO_MSG_INUT_OOBJ = "([a-zA-Z0-9 \\-_]*[\\\\\\/])*inut-[0-9]{1,15}\\.xml";

    private static ConversorInutNfeXmlOobj instance;

    protected ConversorInutNfeXmlOobj(Element xconv) {
        super(xconv);
    }
    
    /**
     * Double-checked creation: only the first call's xconv element is used, and later calls return
     * that same instance whatever element they pass.
     */
    public static ConversorInutNfeXmlOobj getInstance(Element xconv) {
		if (instance == null) {
			synchronized (ConversorInutNfeXmlOobj.class) {
				if (instance == null) {
					instance = new ConversorInutNfeXmlOobj(xconv);
				}
			}
		}
		return instance;
	}
    
    @Override
    protected void validar(EMensagemCrua msg, VERSAO_ME versao) throws ConversaoException {
		try {
		    // An IOException is reported as an uncatalogued-error rejection, and a SAXException as
		    // a schema-failure rejection that carries the parser's message.
		    JAXPValidate.getInstance().validateSchema(this.getUrlSchema(versao), msg.getConteudo(), true, new String[0]);
		} catch (IOException e) {
			throw new ConversaoException(MensagemBuilder.mensagemRejeicaoErroNaoCatalogadoOobj(), "Erro inesperado na validacao de schema", e);
        } catch (SAXException e) {
			throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaSchemaOobj(), e.getMessage(), e);
        }
	}

	@Override
	public List<PreConversor> getPreConversores() {
	    // A new empty list on each call means no pre-conversion steps run, and a caller that
	    // changes the list affects no one else.
	    return new ArrayList<PreConversor>();
	}

	@Override
    public MODELO_ME getModelo() {
        return MODELO_ME.NFE;
    }

	@Override
	public String getPadraoEntradaDefault() {
		return PADRAO_MSG_INUT_OOBJ;
	}

	@Override
	public String identificarOriginador(EMensagemCrua msg) {
        String xml = msg.getConteudo();
        // Only the first "<CNPJ>" in the raw text counts, and the offset of 6 skips the length of
        // that tag.
        int i = xml.indexOf("<CNPJ>");
        if (i < 0) {
            return null;
        }
        String aux = xml.substring(i + 6);
        i = aux.indexOf("</CNPJ");
        aux = aux.substring(0, i).trim();

        // Returns the digits without a mask only when they form a valid CNPJ, and null otherwise.
        if (UCpfCnpj.isValidCNPJ(aux)) {
            return UCpfCnpj.retiraMascara(aux);
        }
        return null;
	}

    protected URL getUrlSchema(VERSAO_ME versao) {
        String versaoSTR = versao.getVersao();
        
		// The same version string fills both placeholders, so a version v resolves to
		// "nfe/schemas/oobj/v/inutNFe_vv.xsd" on the classpath.
		String caminho = MessageFormat.format("nfe/schemas/oobj/{0}/inutNFe_v{1}.xsd", versaoSTR, versaoSTR);
        return Arquivo.getURLRelativaClasspath(caminho);
    }

    @Override
	protected String getVersaoInformadaErp(EMensagemCrua emsg) {
		return ConversorUtil.getInstance().extrairVersaoInformadaErpFromXml(emsg.getConteudo());
	}
}
