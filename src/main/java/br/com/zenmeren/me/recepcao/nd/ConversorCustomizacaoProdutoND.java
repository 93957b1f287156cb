/*
 * Parses the records that follow the first "10000;" marker of a delimited text as soon as it is
 * constructed. Its 10200 records fill per-product customization objects and an ordered list of
 * additional-information lines. getListaCustomizacaoProduto hands out the customization list
 * itself, and xmlBindInfoAdicionais renders the lines as an infoAdic XML document.
 */
package br.com.zenmeren.me.recepcao.nd;

import br.com.zenmeren.nfe.danfe.ECustomizacaoProdutoND;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;

public class ConversorCustomizacaoProdutoND {

	private static final String TAG_INFO_ADIC = "infoAdic";
	private final String conteudo;
	private final List<ECustomizacaoProdutoND> lista = new ArrayList<ECustomizacaoProdutoND>(50);
	private final List<String> linhas = new ArrayList<String>(10);
	
	public ConversorCustomizacaoProdutoND(String conteudo) {
		super();
		this.conteudo = conteudo;
		montarCustomizacaoProdutos();		
	}

	public List<ECustomizacaoProdutoND> getListaCustomizacaoProduto(){
		return lista;
	}
	
	/**
	 * Lê os registros 10200 a partir do registro 10000 e preenche as customizações dos produtos
	 * e as linhas de informações adicionais (prefixo "MSG_INF.").
	 */
	private void montarCustomizacaoProdutos(){
		final String startCPs = "10000;";
		
		int k = conteudo.indexOf(startCPs);
		// Without a "10000;" marker both lists stay empty.
		if(k<0) return;
		
		String trecho = conteudo.substring(k);
		// Spaces and tabs around line breaks are folded into one separator. This local array hides
		// the linhas field, which only setLinha fills.
		String[] linhas = trecho.split("[ \t]*([\r\n][ \t]*)+");
		
		for(int i=0;i<linhas.length;i++){
			String[] campos = linhas[i].split(";");
			if(campos.length > 0 && "10200".equals(campos[0])){
				// The index is the text after the first '.' of the second field, e.g. "ML.3" gives
				// 3; with no '.' the whole field is parsed. It is parsed before the prefix checks,
				// so every 10200 record needs a numeric suffix or parseInt throws.
				int index = Integer.parseInt(campos[1].substring(campos[1].indexOf('.')+1));
				
				if(campos[1].startsWith("ML.")){
					getECustom(index).setMl(campos[2]);	
				}else
				if(campos[1].startsWith("LISTA.")){
					getECustom(index).setLista(campos[2]);	
				}else
				if(campos[1].startsWith("PDESC.")){
					getECustom(index).setPdesc(campos[2]);
				}else
				if(campos[1].startsWith("PRAZO.")){
					getECustom(index).setPrazo(campos[2]);
				}else
				if(campos[1].startsWith("MSG_INF.")){
					setLinha(index, campos[2]);
				}
			}//if tem registro
		}//for linhas
	}
	
	private ECustomizacaoProdutoND getECustom(int index){
		
		// completa a lista até o indice pedido, para que
		// cada posição já aponte para a
		// ECustomizacaoProdutoND correta
		if(index >= lista.size()){
			// Example: size 1 and index 3 give dif 3, so three new objects are added and get(3)
			// exists.
			int dif = 1+index-lista.size();
			for(int i=0;i< dif;i++){
				ECustomizacaoProdutoND e = new ECustomizacaoProdutoND();
				lista.add(e);
			}
		}
		
		return lista.get(index);
	}
	
	private void setLinha(int index, String linha){
		// Blank lines pad the list so the new line lands at position index, e.g. size 1 and index
		// 3 add two blanks, then the line at 3. An index at or below the size is simply appended
		// at the end.
		if (index > linhas.size()) {
			int dif = index - linhas.size();
			for(int i=0;i<dif;i++){
				linhas.add("");
			}
		}
		linhas.add(linha);
	}
	
	public Document xmlBindInfoAdicionais(){
		DocumentFactory factory = DocumentFactory.getInstance();
		Document doc = factory.createDocument();
		Element root = factory.createElement(TAG_INFO_ADIC);
		doc.setRootElement(root);
		// Padding blanks become empty linha elements; with no lines only the root is produced.
		for(int i=0;i<linhas.size();i++){
			Element xlinha = factory.createElement("linha");
			xlinha.setText(linhas.get(i));
			root.add(xlinha);
		}
		return doc;
	}

}
