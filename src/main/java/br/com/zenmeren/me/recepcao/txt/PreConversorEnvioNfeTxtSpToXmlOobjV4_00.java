/*
 * Pre-converts an NF-e or NFC-e submission in TXT-SP layout 4.00 into XML, building on the version
 * 2.00 pre-converter. The constructor fixes the reported ME version from the model.
 * preConverterParaString passes the whole text and the lot id to ConversorLoteTxtSPV4_00 and
 * returns its XML.
 */
package br.com.zenmeren.me.recepcao.txt;

import br.com.zenmeren.conversor.txt.FalhaArquivoException;
import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.me.entidade.EConteudoCustomizado;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.ConversorUtil;
import br.com.zenmeren.me.recepcao.PreConversorUtil;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.mensagem.MensagemBuilder;

import org.apache.log4j.Logger;

public class PreConversorEnvioNfeTxtSpToXmlOobjV4_00 extends PreConversorEnvioNfeTxtSpToXmlOobjV2_00
{
   private static final Logger LOGGER = Logger.getLogger( PreConversorEnvioNfeTxtSpToXmlOobjV4_00.class );

   private final VERSAO_ME versao;

   /**
    * Validation before conversion is on by default.
    */
   public PreConversorEnvioNfeTxtSpToXmlOobjV4_00(MODELO_ME modelo)
   {
      this( modelo, true );
   }
   
   public PreConversorEnvioNfeTxtSpToXmlOobjV4_00(MODELO_ME modelo, boolean fazerValidacao)
   {
      // Any model outside NF-e/NFC-e is rejected here, so versao always ends up as one of the two
      // 4.00 values.
      if( !modelo.isNfeNfce() )
         throw new IllegalArgumentException( "preconversor somente suporta versoes dos modelos NFE e NFCE" );

      if( modelo.isNfe() )
         this.versao = VERSAO_ME.NFE_4_00;
      else
         this.versao = VERSAO_ME.NFCE_4_00;

      this.setFazerValidacaoAntes( fazerValidacao );
   }

   @Override
   public VERSAO_ME getVersaoME()
   {
      return this.versao;
   }

   @Override
   protected String preConverterParaString( EMensagemCrua emsg, EConteudoCustomizado ecustom ) throws ConversaoException
   {
      String txt = emsg.getConteudo();

      try
      {
         String xml = ConversorLoteTxtSPV4_00.converter( txt, ConversorUtil.getInstance().getIdLote( emsg ) );
         LOGGER.debug( "XML resultante do TXT-SP V. 4.00:\n" + xml );
         return xml;
      }
      catch( FalhaArquivoException fae )
      {
         // File-layout failures are rebuilt with TXT-SP details taken from the message. Any other
         // exception gets only the generic TXT conversion rejection and its message.
         throw PreConversorUtil.montarConversaoExceptionComDadosDoTxtSP( fae, emsg );
      }
      catch( Exception e )
      {
         throw new ConversaoException( MensagemBuilder.mensagemRejeicaoFalhaConversaoTXTOobj(), e.getMessage(), e );
      }
   }
}
