/*
 * Supplies one queue writer per factory instance, created lazily on the first request and then
 * reused for every message, whatever the message is. The mechanism and queue name can be set from
 * XML arg elements at construction.
 */
package br.com.zenmeren.me.processamento;

import br.com.zenmeren.me.entidade.envelope.EMensagemProcessavel;
import br.com.zenmeren.util.fila.Enfileirador;
import br.com.zenmeren.util.fila.EnfileiradorInsistente;
import br.com.zenmeren.util.fila.EnfileiramentoException;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;

public class SimpleFilaRespostaFactory implements FilaRespostaFactory {

	private String mecanismo = null;
	private String fila = "oobj_nfe_respostas";
	private Enfileirador filaRespostas;

	public SimpleFilaRespostaFactory() {}
	
	// - - - - -
	
	public SimpleFilaRespostaFactory( Element xenf ) {
		// A 'mecanismo' arg sets the mechanism only with a non-blank valor; an arg with no nome
		// sets the queue whatever its valor, and a 'fila' arg only with a non-blank one. Later
		// args overwrite earlier ones.
		List<Element> args = xenf.elements( "arg" );
		if( args != null )
			for( Element element : args ) {
				if( "mecanismo".equals( element.attributeValue( "nome" ) ) && StringUtils.isNotBlank( element.attributeValue( "valor" ) ) ) {
					this.mecanismo = element.attributeValue( "valor" );
				} else if( element.attributeValue( "nome" ) == null || ( "fila".equals( element.attributeValue( "nome" ) ) && StringUtils.isNotBlank( element.attributeValue( "valor" ) ) ) ) {
					// argumento sem nome tambem define a fila
					this.fila = element.attributeValue( "valor" );
				}
			}
	}

	// - - - - -
	
	@Override
	public Enfileirador getEnfileirador( EMensagemProcessavel mensagem ) throws EnfileiramentoException {
		if( filaRespostas == null )
			synchronized( this ) {
				// Checked again inside the lock so that threads arriving together on the first
				// call create only one writer.
				if( filaRespostas == null )
					filaRespostas = new EnfileiradorInsistente( mecanismo, fila );
			}
		return filaRespostas;
	}
	
}
