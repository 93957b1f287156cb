/*
 * Version-neutral, read-only accessors over a processed-event XML bean: root node, serialized
 * text, and the fields of the event and its reply.
 */
package br.com.zenmeren.me.entidade.adapter;

@Deprecated
public interface TProcEventoAdapter {
	
	String getRetEventoVersao();
	
	String getNodeName();
	String getNamespaceURI();
	
	String xmlText();
	
	String getNProt();
	String getNSeqEvento();
	String getDhEvento();
	String getDhRegEvento();
	
	Integer getTpAmb();
	String getTpEvento();
	String getVerAplic();
	String getCStat();

}
