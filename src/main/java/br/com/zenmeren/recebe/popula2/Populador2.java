/*
 * Read access to one parsed XML document: values looked up by configuration key, the DOM and XPath
 * reader behind them, and the document type, version, emission type and raw text detected for it.
 */
package br.com.zenmeren.recebe.popula2;

import br.com.zenmeren.dfeholder.enums.TIPO_EMISSAO;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.me.reader.TIPO_DOCUMENTO;
import br.com.zenmeren.util.xml.XPathReader;

import org.w3c.dom.Document;

public interface Populador2 {

    public String getValueString(String key);

    public Boolean getValueBoolean(String key);

    public Document getDocument();

    public XPathReader getReader();

    public VERSAO_ME getVersao();

    public TIPO_DOCUMENTO getTipoDocumento();

    public TIPO_EMISSAO getTipoEmissao();

    public String getXmlConteudo();
}
