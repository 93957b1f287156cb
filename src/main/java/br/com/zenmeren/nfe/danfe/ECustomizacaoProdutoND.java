/*
 * Bean for one product's ML, LISTA, PDESC and PRAZO values. Its static xmlBind turns a list of
 * them into a dom4j document: a produtos root with one produto element per entry, in list order,
 * and one child per field that is set.
 */
package br.com.zenmeren.nfe.danfe;

import br.com.zenmeren.util.exception.BindingException;

import java.io.Serializable;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;

/**
 * Customizacao de um produto do layout ND (registro 10200: ML, LISTA, PDESC e PRAZO), levada ao conteudo
 * customizado da NF-e para o DANFE.
 */
public class ECustomizacaoProdutoND implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final String TAG_PRODUTOS = "produtos";
	private static final String TAG_PRODUTO = "produto";

	private String ml;
	private String lista;
	private String pdesc;
	private String prazo;

	/**
	 * XML com um elemento produto por customizacao, na ordem da lista.
	 */
	public static Document xmlBind(List<ECustomizacaoProdutoND> customizacoes) throws BindingException {
		// A null list is rejected; an empty list yields a document with an empty produtos root.
		if (customizacoes == null) {
			throw new BindingException("Lista de customizacoes de produtos nula");
		}
		DocumentFactory factory = DocumentFactory.getInstance();
		Document doc = factory.createDocument();
		Element root = factory.createElement(TAG_PRODUTOS);
		doc.setRootElement(root);
		// Each entry's getters are called directly, so every entry must be non-null.
		for (ECustomizacaoProdutoND customizacao : customizacoes) {
			Element produto = root.addElement(TAG_PRODUTO);
			adicionar(produto, "ml", customizacao.getMl());
			adicionar(produto, "lista", customizacao.getLista());
			adicionar(produto, "pdesc", customizacao.getPdesc());
			adicionar(produto, "prazo", customizacao.getPrazo());
		}
		return doc;
	}

	private static void adicionar(Element pai, String nome, String valor) {
		// Null fields are left out rather than written empty, so an all-null entry gives an empty
		// produto element; an empty string still adds its element.
		if (valor != null) {
			pai.addElement(nome).setText(valor);
		}
	}

	public String getMl() {
		return ml;
	}

	public void setMl(String ml) {
		this.ml = ml;
	}

	public String getLista() {
		return lista;
	}

	public void setLista(String lista) {
		this.lista = lista;
	}

	public String getPdesc() {
		return pdesc;
	}

	public void setPdesc(String pdesc) {
		this.pdesc = pdesc;
	}

	public String getPrazo() {
		return prazo;
	}

	public void setPrazo(String prazo) {
		this.prazo = prazo;
	}
}
