package br.com.zenmeren.me.retorno.cielo;

import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;

public class RetornoPOSCieloXMLBinder {

  public static final String ID_RETORNO = "retorno";
  public static final String ID_IMPRESSAO = "impressao";
  public static final String NOME_ELEMENTO_TEM_IMPRESSAO = "temImpressao";
  public static final String NOME_ELEMENTO_IMPRESSAO = "impressao";
  public static final String NOME_ELEMENTO_RETORNO = "retorno";
  public static final String NOME_ROOT_ELEMENT = "resposta";

  /**
   * Gera um XML (String) a partir do retorno da pos e do conteudo da impressao.
   * Formato de saida esperado:
   *   <resposta>
   *     <retorno>[01]|Autorizado o uso da NF-e|...(retorno)</retorno>
   *     <temImpressao>true</temImpressao>
   *     <impressao>--- Danfe NFC-e ---\n(cupom impresso)</impressao>
   *   </resposta>
   * Caso temImpressao = false; nao cria o elemento <impressao>.
   * */
  public static String bind(Map<String, String> mapaRetorno) {
    // Elements are appended in a fixed order: retorno, then temImpressao, then impressao only when
    // present.
    DocumentFactory factory = DocumentFactory.getInstance();
    Document doc = factory.createDocument();
    Element root = factory.createElement(NOME_ROOT_ELEMENT);
    doc.setRootElement(root);

    Element elementoRetorno = factory.createElement(NOME_ELEMENTO_RETORNO);
    // If the map has no "retorno" entry, the element is still created, with null text.
    elementoRetorno.setText(mapaRetorno.get(ID_RETORNO));
    root.add(elementoRetorno);

    Element elementoTemImpressao = factory.createElement(NOME_ELEMENTO_TEM_IMPRESSAO);
    // The flag tracks key presence, not value, so a key mapped to null still gives "true" and an
    // impressao element.
    elementoTemImpressao.setText(Boolean.toString(mapaRetorno.containsKey(ID_IMPRESSAO)));
    root.add(elementoTemImpressao);

    if (mapaRetorno.containsKey(ID_IMPRESSAO)) {
      Element elementoImpressao = factory.createElement(NOME_ELEMENTO_IMPRESSAO);
      elementoImpressao.setText(mapaRetorno.get(ID_IMPRESSAO));
      root.add(elementoImpressao);
    }

    return doc.asXML();
  }

}
