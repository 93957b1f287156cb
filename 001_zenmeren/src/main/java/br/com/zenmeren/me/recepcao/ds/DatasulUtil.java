/*
 * Helpers for received files: getId pulls a numeric id out of a file name, and getRetornoVazio
 * pulls an unescaped text value out of a custom-content XML document.
 */
package br.com.zenmeren.me.recepcao.ds;

import java.io.File;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class DatasulUtil {
  private static Logger log = Logger.getLogger(DatasulUtil.class);

  /**
   * Takes the name from index 7 up to the first dot, cuts at any hyphen after position 0, keeps
   * digits only and then the last 15; e.g. "ABCDEFG12a3-9.xml" gives 123.
   */
  public static Long getId(String nomeArquivo) {
    nomeArquivo = new File(nomeArquivo).getName();
    String strid = nomeArquivo.substring(7, nomeArquivo.indexOf('.'));
    int i = strid.indexOf('-');
    if (i > 0) {
      strid = strid.substring(0, i);
    }
    strid = strid.replaceAll("[^0-9]", "");
    if (strid.length() > 15) {
      strid = strid.substring(strid.length() - 15);
    }
    return Long.parseLong(strid);
  }

  public static String getRetornoVazio(String conteudoCustomizado) {
    // Text without the tag comes back unchanged; parse failures are logged and give null, as does
    // a missing child.
    if (conteudoCustomizado.contains("<conteudoCustomizado>")) {
      try {
        Document doc = DocumentHelper.parseText(conteudoCustomizado);
        Element root = doc.getRootElement();
        if (root == null)
          return null;
        return StringEscapeUtils.unescapeXml(root
            .elementText("retornoVazioDatasul"));
      } catch (DocumentException e) {
        log.error(e.getMessage(), e);
      } catch (RuntimeException e) {
        log.error(e.getMessage(), e);
      }
      return null;
    }
    return conteudoCustomizado;
  }
}
