package br.com.zenmeren.me.recepcao.ds;

import java.io.File;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Helpers for Datasul file names and customized content.
 */
public class DatasulUtil {

    private static Logger log = Logger.getLogger(DatasulUtil.class);

    /**
     * Extrai o id numerico do nome do arquivo: o trecho entre o primeiro '-' e o primeiro '.',
     * ate um eventual '-' seguinte, mantendo apenas os digitos. <br>
     * Ex. loteds-2009.xml resulta em 2009.
     * 
     * @param nomeArquivo
     * @return id extraido do nome do arquivo
     */
    public static Long getId(String nomeArquivo) {
        // Any directory part is dropped first; the name must contain a '.' or substring throws.
        nomeArquivo = new File(nomeArquivo).getName();
        int prefixEnd = nomeArquivo.indexOf('-');
        String strid = nomeArquivo.substring(prefixEnd + 1, nomeArquivo.indexOf('.'));
        int indiceHifen = strid.indexOf('-');
        // With no '-' after the prefix, everything up to the first '.' is used. Example:
        // "loteds-12a3-4.xml" gives "12a3", then 123.
        if (indiceHifen > 0) {
            strid = strid.substring(0, indiceHifen);
        }
        strid = strid.replaceAll("[^0-9]", "");
        
        // Long ids keep their last 15 digits, well within the range of a long. An id with no
        // digits makes parseLong throw.
        if (strid.length() > 15) {
            //mantem apenas os ultimos 15 digitos
            strid = strid.substring(strid.length() - 15);
        }
        
        return Long.parseLong(strid);
    }

    /**
     * Returns the unescaped retornoVazioDatasul text from the customized content, or null if
     * parsing fails. Content without that tag is returned unchanged.
     */
    public static String getRetornoVazio(String conteudoCustomizado) {
        if (conteudoCustomizado.contains("<conteudoCustomizado>")) {
            try {
                Document doc = DocumentHelper.parseText(conteudoCustomizado);
                Element root = doc.getRootElement();
                if (root == null) {
                    return null;
                }
                String retorno = root.elementText("retornoVazioDatasul");
                return StringEscapeUtils.unescapeXml(retorno);
            } catch (DocumentException e) {
                log.error(e.getMessage(), e);
                return null;
            } catch (RuntimeException e){
                log.error(e.getMessage(), e);
                return null;
            }
        } else {
            return conteudoCustomizado;
        }
    }

}
