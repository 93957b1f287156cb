/*
 * Pre-converts a TXT-SP message into XML by handing the raw message to
 * ConversorInutNfeTxtSPAntigo, built with a null argument. It declares NFE_TXT_SP as input and
 * NFE_XML_OOBJ as output. It accepts any version, reports no ME version of its own and declares no
 * validation support.
 */
package br.com.zenmeren.me.recepcao.txt;

import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.me.FORMATO_INTEGRACAO;
import br.com.zenmeren.me.entidade.EConteudoCustomizado;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.AbstractPreConversorInutilizacaoBase;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.mensagem.MensagemBuilder;

import org.apache.log4j.Logger;

public class PreConversorInutNFCeTxtSPToXmlOobj extends AbstractPreConversorInutilizacaoBase
{
   private static Logger log = Logger.getLogger( PreConversorInutNFCeTxtSPToXmlOobj.class );

   @Override
   public FORMATO_INTEGRACAO getFormatoEntrada()
   {
      return FORMATO_INTEGRACAO.NFE_TXT_SP;
   }
   
   @Override
   public FORMATO_INTEGRACAO getFormatoSaida()
   {
      return FORMATO_INTEGRACAO.NFE_XML_OOBJ;
   }

   @Override
   public boolean isCompativel( VERSAO_ME versao )
   {
      // Returns true for every version passed in, null included.
      return true;
   }

   @Override
   public VERSAO_ME getVersaoME()
   {
      return null;
   }
   
   @Override
   protected boolean suportaValidacao()
   {
      return false;
   }

   @Override
   protected String preConverterParaString( EMensagemCrua emsg, EConteudoCustomizado ecustom )
      throws ConversaoException
   {
      String xmlConvertido;
      try
      {
         // A new converter is built on each call, so no state carries over between messages.
         ConversorInutNfeTxtSPAntigo convInut = new ConversorInutNfeTxtSPAntigo(null);
         xmlConvertido = convInut.converterInutXml(emsg);
         log.debug( "XML resultante do TXT-SP de Inutilizacao:\n" + xmlConvertido );
         return xmlConvertido;
      }
      catch( Exception e )
      {
         // Every failure, checked or unchecked, is wrapped with the generic TXT conversion
         // rejection and the cause's message.
         throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaConversaoTXTOobj(), e.getMessage(), e);
      }
   }
}
