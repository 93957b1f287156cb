/*
 * Sends generated lots to a message queue. Each handler builds the message properties from the
 * envelope, asks the factory held by ContextoProcessamento for a queue for that envelope, binds
 * the envelope (with or without print data) to XML and enqueues it with those properties. Any
 * failure along the way is wrapped in LoteHandlingException, so callers see only that one checked
 * type.
 */
package br.com.zenmeren.me.processamento;

import br.com.zenmeren.me.EnfileiramentoUtil;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeImpressao;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeLote;
import br.com.zenmeren.me.entidade.envelope.xmlbind.EnvelopeEmissaoComImpressaoXmlBind;
import br.com.zenmeren.me.entidade.envelope.xmlbind.EnvelopeLoteXmlBind;
import br.com.zenmeren.me.processamento.exception.LoteHandlingException;
import br.com.zenmeren.util.fila.Enfileirador;

import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * Handler de LOTES para processamento a atrav&eacute;s do enfileiramento simples
 * do XML em uma fila default.<br><br>
 * 
 * <b>Observa&ccedil;&atilde;o</b>: a fila default ser&aacute; aquela obtida
 * no {@link ContextoProcessamento#getEnfileiradorRespostaDefault()}. 
 */
public class EnfileiraLoteHandlerCallback implements LoteHandlerCallback {

	private static Logger LOGGER = Logger.getLogger( EnfileiraLoteHandlerCallback.class);
	
	public EnfileiraLoteHandlerCallback(){ }
	
	// - - - - -
	
	@SuppressWarnings( "unused" )
	public EnfileiraLoteHandlerCallback( Element xcallback ) {
		
	}
	
	// - - - - -
	
	@Override
	public void handleLote( EEnvelopeLote env, Integer delaySegundos ) throws LoteHandlingException {
		try {
			LOGGER.info( "Setando as propriedades do lote " + env.getIdentificacao() + " na mensagem a ser enfileirada na fila" );

			// delaySegundos may be null, and the one-argument overload always passes null here.
			Map<String, Object> props = EnfileiramentoUtil.getPropsEnvelopeLote(env, delaySegundos);

			// The factory is read from ContextoProcessamento on each call rather than kept in a
			// field, so a factory set later through the setter takes effect from the next lot.
			Enfileirador fila = ContextoProcessamento.getEnfileiradorRespostaDefault().getEnfileirador( env );
			
			LOGGER.info( "Enfileirando lote " + env.getIdentificacao() + " na fila " + fila.getNomeFila() );
			fila.enfileirar( EnvelopeLoteXmlBind.bind( env ), props );
			
			LOGGER.info( "Lote " + env.getIdentificacao() + " enfileirado com sucesso na fila " + fila.getNomeFila() );
		} catch( Exception e ) {
			// Checked and runtime exceptions alike, including binding failures, are wrapped with
			// the original cause attached.
			throw new LoteHandlingException( e );
		}
	}

	// - - - - -
	
	@Override
	public void handleLoteComImpressao(EEnvelopeLote envelope, EEnvelopeImpressao impressao) throws LoteHandlingException {
		try {
			LOGGER.info( "Setando as propriedades do lote " + envelope.getIdentificacao() + " na mensagem a ser enfileirada na fila" );

			// This path has no delay and always passes null.
			Map<String, Object> props = EnfileiramentoUtil.getPropsEnvelopeLote(envelope, null);

			Enfileirador fila = ContextoProcessamento.getEnfileiradorRespostaDefault().getEnfileirador( envelope );
			
			LOGGER.info( "Enfileirando lote " + envelope.getIdentificacao() + " na fila " + fila.getNomeFila() );
			fila.enfileirar( EnvelopeEmissaoComImpressaoXmlBind.bind( envelope, impressao ), props );
			
			LOGGER.info( "Lote " + envelope.getIdentificacao() + " enfileirado com sucesso na fila " + fila.getNomeFila() );
		} catch( Exception e ) {
			throw new LoteHandlingException( e );
		}
	}

	// - - - - -
	
	@Override
	public void handleLote( EEnvelopeLote env ) throws LoteHandlingException {
		// Delegates with a null delay so both plain-lot paths share one implementation.
		handleLote( env, null );
	}
	
}
