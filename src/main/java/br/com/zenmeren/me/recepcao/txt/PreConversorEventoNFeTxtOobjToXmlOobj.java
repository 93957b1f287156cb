/*
 * Turns a pipe-delimited event text message into an envEvento XML document. The constructor builds
 * one EnvEventoDocument with a single evento, infEvento and detEvento, and every group handler
 * writes into that shared tree. preConverterParaString first pads each line with
 * completarDelimitadores so fixed field indexes exist. It then dispatches each line on its first
 * field to a grupo* handler and serialises the document. Because the document belongs to the
 * instance, a second call on the same object writes into the tree the first call filled.
 */
package br.com.zenmeren.me.recepcao.txt;

import br.com.zenmeren.conversor.txt.FalhaArquivoException;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.me.FORMATO_INTEGRACAO;
import br.com.zenmeren.me.entidade.EConteudoCustomizado;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.AbstractPreConversorEventoNFeBase;
import br.com.zenmeren.me.recepcao.ConversorUtil;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.model.xml.wrapper.support.XmlBeanUtil;
import br.com.zenmeren.nfe.DetEvento;
import br.com.zenmeren.nfe.EnvEventoDocument;
import br.com.zenmeren.nfe.TAmb;
import br.com.zenmeren.nfe.TCOrgaoIBGE;
import br.com.zenmeren.nfe.TCodUfIBGE;
import br.com.zenmeren.nfe.TEnvEvento;
import br.com.zenmeren.nfe.TEvento;
import br.com.zenmeren.nfe.TTpEvento;
import br.com.zenmeren.util.Texto;
import br.com.zenmeren.util.config.Config;
import br.com.zenmeren.util.config.ConfigPool;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class PreConversorEventoNFeTxtOobjToXmlOobj extends AbstractPreConversorEventoNFeBase
{
   private static final Logger   LOG          = Logger.getLogger(PreConversorEventoNFeTxtOobjToXmlOobj.class);
   /**
    * Maps a group name to its field count; completarDelimitadores reads it to pad short lines.
    */
   private static final Config   MAP_CAMPOS   = ConfigPool.getConfig("map-campos-txteventos");
   private static final ConversorUtil CONVERSOR_UTIL = ConversorUtil.getInstance();

   /**
    * Created once in the constructor; preConverterParaString serialises it after all lines are
    * handled.
    */
   private EnvEventoDocument     envEventoDocument;
   private TEnvEvento            envEvento;
   /**
    * Direct handles to the single evento's infEvento and detEvento, so handlers set values without
    * walking the document each time.
    */
   private TEvento.InfEvento     infEvento;
   private DetEvento             detEvento;
   
   /**
    * Builds the empty tree in the order document, envEvento, evento, infEvento, detEvento, so each
    * handler finds its target already present.
    */
   PreConversorEventoNFeTxtOobjToXmlOobj()
   {
      super();
      this.envEventoDocument = EnvEventoDocument.Factory.newInstance();
      this.envEvento = envEventoDocument.addNewEnvEvento();
      this.infEvento = envEventoDocument.getEnvEvento().addNewEvento().addNewInfEvento();
      this.detEvento = infEvento.addNewDetEvento();
   }

   @Override
   public FORMATO_INTEGRACAO getFormatoEntrada()
   {
      return FORMATO_INTEGRACAO.NFE_EVENTO_TXT_OOBJ;
   }
   
   @Override
   public FORMATO_INTEGRACAO getFormatoSaida()
   {
      return FORMATO_INTEGRACAO.NFE_EVENTO_XML_OOBJ;
   }

   @Override
   public VERSAO_ME getVersaoME()
   {
      return VERSAO_ME.NFE_EVENTO_1_00;
   }

   @Override
   protected boolean suportaValidacao()
   {
      return false;
   }

   @Override
   protected String preConverterParaString( EMensagemCrua emsg, EConteudoCustomizado ecustom ) throws ConversaoException
   {
      // Converter em cada linha na estrutura atual do TxtOobj
      final String conteudoNormalizado = completarDelimitadores( emsg.getConteudo() );
      // Splitting on runs of CR and LF yields one group per element, since completarDelimitadores
      // already dropped blank lines.
      final String[] linhas = conteudoNormalizado.split( "[\\r\\n]+" );
      
      for( String linha : linhas )
      {
         // splitPreserveAllTokens keeps empty fields, so campos[i] lines up with position i of the
         // group's structure. For example, 'A||42|' gives ['A','','42',''], and campos[1] is the
         // empty, optional versao.
         String[] campos = StringUtils.splitPreserveAllTokens( linha, "|" );
         final String grupo = campos[0];
         
         try
         {
            // Only the header name is matched case-sensitively; the other group codes match in any
            // case. Unknown groups are only logged, so later lines still convert.
            if( grupo.equals( "EVENTO" ) )
            {
               // linha de cabecalho, nada a converter
            }
            else if( grupo.equalsIgnoreCase( "A" ) )
            {
               grupoA( campos );
            }
            else if( grupo.equalsIgnoreCase( "B" ) )
            {
               grupoB( campos );
            }
            else if( grupo.equalsIgnoreCase( "B01" ) )
            {
               grupoB01( campos );
            }
            else if( grupo.equalsIgnoreCase( "B02" ) )
            {
               grupoB02( campos );
            }
            else if( grupo.equalsIgnoreCase( "C" ) )
            {
               grupoC( campos );
            }
            else if( grupo.equalsIgnoreCase( "C01" ) )
            {
               grupoC01( campos );
            }
            else if( grupo.equalsIgnoreCase( "C02" ) )
            {
               grupoC02( campos );
            }
            else if( grupo.equalsIgnoreCase( "C03" ) )
            {
               grupoC03( campos );
            }
            else if( grupo.equalsIgnoreCase( "C04" ) )
            {
               grupoC04( campos );
            }
            else if( grupo.equalsIgnoreCase( "C05" ) )
            {
               grupoC05( campos );
            }
            else if( grupo.equalsIgnoreCase( "C06" ) )
            {
               grupoC06( campos );
            }
            else
            {
               LOG.debug( "grupo nao reconhecido, nao sera convertido" + grupo );
            }
         }
         catch (FalhaArquivoException e)
         {
            // A failed structure check in any handler stops the whole conversion at the first bad
            // line.
            throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaConversaoTXTOobj(), e.getMessage(), e);
         }
         
      }

      return XmlBeanUtil.xmlText( this.envEventoDocument );
   }

   private void grupoA( String[] campos ) throws FalhaArquivoException
   {
      // In the structure strings, fields followed by ? are the ones set only when non-blank. Here
      // versao is optional, while idLote is always copied.
      validarCamposObrigatorios(campos, "A|versao?|idLote");
      
      final String versao = campos[1];
      
      if( StringUtils.isNotBlank( versao ))
         this.envEvento.setVersao(versao);

      this.envEvento.setIdLote(campos[2]);

   }

   private void grupoB( String[] campos ) throws FalhaArquivoException
   {
      // Only cOrgao and chNFe are copied unconditionally; omitted optional values leave their
      // element unset. tpAmb goes to envEvento, not infEvento, and is trimmed before the enum
      // lookup.
      validarCamposObrigatorios(campos, "B|cOrgao|tpAmb?|chNFe|dhEvento?|tpEvento?|nSeqEvento?|verEvento?");
      
      this.infEvento.setCOrgao( TCOrgaoIBGE.Enum.forString( campos[1] )); 
      
      final String tpAmb = campos[2];
      
      if( StringUtils.isNotBlank( tpAmb ))
         this.envEvento.setTpAmb(TAmb.Enum.forString( tpAmb.trim() ));
      
      this.infEvento.setChNFe( campos[3]); 

      final String dhEvento = campos[4];
      
      if( StringUtils.isNotBlank( dhEvento ))
         this.infEvento.setDhEvento(dhEvento);
      
      final String tpEvento = campos[5];
      
      if( StringUtils.isNotBlank( tpEvento ))
         this.infEvento.setTpEvento(TTpEvento.Enum.forString(tpEvento));
      
      final String nSeqEvento = campos[6];
      
      if (StringUtils.isNotBlank(nSeqEvento))
         this.infEvento.setNSeqEvento( nSeqEvento );
      
      final String verEvento = campos[7];
      
      if (StringUtils.isNotBlank(verEvento))
         this.infEvento.setVerEvento( verEvento );      
   }    
   
   /**
    * Delegates to ConversorUtil, passing a pipe regex as the separator of the structure string.
    */
   private void validarCamposObrigatorios(String[] campos, String estrutura) throws FalhaArquivoException
   {
      CONVERSOR_UTIL.validarCamposObrigatorios( campos, estrutura, "\\|" );
   }   
      
   private void grupoB01( String[] campos ) throws FalhaArquivoException
   {
      validarCamposObrigatorios(campos, "B01|CPFAutor");      
      this.infEvento.setCPF( campos[1] ); 
   }

   private void grupoB02( String[] campos ) throws FalhaArquivoException
   {
      validarCamposObrigatorios(campos, "B02|CNPJAutor");      
      this.infEvento.setCNPJ( campos[1] ); 
   }
   
   /**
    * Has no structure check. campos[1] still exists because every normalised line ends in a pipe,
    * which becomes a final empty field. Accents are stripped before the enum lookup, unlike in
    * C01.
    */
   private void grupoC( String[] campos )
   {
      final String descEvento = campos[1];
      
      if( StringUtils.isNotBlank( descEvento ))
         this.detEvento.setDescEvento( DetEvento.DescEvento.Enum.forString( Texto.removeAcentuacaoAscii( descEvento ) ));
   }
   
   /**
    * descEvento and xCondUso replace detEvento values only when non-blank; xCorrecao is required
    * and always copied.
    */
   private void grupoC01( String[] campos ) throws FalhaArquivoException
   {
      validarCamposObrigatorios(campos, "C01|descEvento?|xCorrecao|xCondUso?");

      final String descEventoCCe = campos[1];
      
      if( StringUtils.isNotBlank( descEventoCCe ))
         this.detEvento.setDescEvento( DetEvento.DescEvento.Enum.forString( descEventoCCe ));
      
      this.detEvento.setXCorrecao( campos[2] ); 

      String xCondUso = campos[3];

      if( StringUtils.isNotBlank( xCondUso ))
         this.detEvento.setXCondUso( DetEvento.XCondUso.Enum.forString( xCondUso ));
   }
      
   /**
    * Shared by C02 and C04: checks the given structure, then sets nProt from position 1 only when
    * non-blank and xJust from position 2 always.
    */
   private void validaSetaDadosComunsCancelamento(String[] campos, String estrutura) 
      throws FalhaArquivoException
   {
      CONVERSOR_UTIL.validarCamposObrigatorios(campos, estrutura, "\\|");
      
      final String nProt = campos[1];
      
      if( StringUtils.isNotBlank( nProt ))
         this.detEvento.setNProt( nProt );
      
      this.detEvento.setXJust( campos[2] ); 
   }
   
   private void grupoC02( String[] campos ) throws FalhaArquivoException
   {
      validaSetaDadosComunsCancelamento(campos, "C02|nProt?|xJust");
   }   
   
   private void grupoC03( String[] campos ) throws FalhaArquivoException
   {
      validarCamposObrigatorios(campos, "C03|xJust");               
      this.detEvento.setXJust( campos[1] ); 
   }
   
   private void grupoC04( String[] campos ) throws FalhaArquivoException
   {
      validaSetaDadosComunsCancelamento(campos, "C04|nProt?|xJust|chNfeRef");
      // chNfeRef sits at position 3, after the two shared fields.
      this.detEvento.setChNFeRef( campos[3] );
   }   
   
   private void grupoC05( String[] campos ) throws FalhaArquivoException
   {
      // Positions follow this structure string: 1 to 4 go through
      // adicionarCamposComunsDoComprovante, and 5 to 11 are set below.
      validarCamposObrigatorios(campos,
                                "C05|descEvento|cOrgaoAutor|tpAutor|verAplic|dhEntrega|nDoc|xNome|latGPS?|longGPS?|hashComprovante|dhHashComprovante?");
      
      adicionarCamposComunsDoComprovante(campos);
      this.detEvento.setDhEntrega( campos[5] );
      this.detEvento.setNDoc( campos[6] );
      this.detEvento.setXNome( campos[7] );
      
      final String latGps = campos[8];
      
      if( StringUtils.isNotBlank( latGps ))
         this.detEvento.setLatGPS(latGps);
      
      final String longGPS = campos[9];
      
      if( StringUtils.isNotBlank( longGPS ))
         this.detEvento.setLongGPS(longGPS);
      
      // hashComprovante arrives as Base64 text and is stored as the decoded bytes.
      this.detEvento.setHashComprovante( Base64.decodeBase64( campos[10] ));
      
      final String dhHashComprovante = campos[11];
      
      if( StringUtils.isNotBlank( dhHashComprovante ))
         this.detEvento.setDhHashComprovante( dhHashComprovante );
   }  
   
   private void grupoC06( String[] campos ) throws FalhaArquivoException
   {
      // Shares positions 1 to 4 with C05; position 5 holds nProtEvento.
      validarCamposObrigatorios(campos, "C06|descEvento|cOrgaoAutor|tpAutor|verAplic|nProtEvento");
      adicionarCamposComunsDoComprovante(campos);
      this.detEvento.setNProtEvento( campos[5] );
   }     
   
   private void adicionarCamposComunsDoComprovante(String[] campos)
   {
      // Callers run their structure check first; this method reads positions 1 to 4 with no checks
      // of its own.
      this.detEvento.setDescEvento( DetEvento.DescEvento.Enum.forString( campos[1] ));
      this.detEvento.setCOrgaoAutor( TCodUfIBGE.Enum.forString( campos[2] ));
      this.detEvento.setTpAutor( DetEvento.TpAutor.Enum.forString( campos[3] ));
      this.detEvento.setVerAplic( campos[4] );
   }

   /**
    * Normalises the text before parsing: trims each line, skips blank ones, and joins the kept
    * lines with LF. Each line is padded with extra pipes up to the field count configured for its
    * group.
    */
   private static String completarDelimitadores(String conteudoTxt)
   {
      String linha;
      final String[] linhas = conteudoTxt.split( "[\\r\\n]+" );

      final StringBuilder sb = new StringBuilder( conteudoTxt.length() + 100 );

      for (String linha1 : linhas)
      {
         linha = linha1.trim();

         if ("".equals( linha ))
         {
            continue;
         }
         if (!linha.endsWith( "\\|" ))
         {
            linha = linha + "|";
         }
         else
         {
            if (linha.endsWith( "||" ))
            {
               linha = linha.substring( 0, linha.length() - 1 ) + " |";
            }
         }

         // Adjacent pipe pairs become '| |' so that empty fields at the end still count in
         // colunas.length, because String.split drops trailing empty strings. The unmodified linha
         // is what gets appended.
         String[] colunas = linha.replaceAll( "\\|\\|", "| |" ).split( "\\|" );

         String nomeGrupo = colunas[0].trim();
         // A group name without an entry in map-campos-txteventos is left unpadded; otherwise the
         // value is parsed as the field count.
         String strq = MAP_CAMPOS.getProperty( nomeGrupo );

         sb.append( linha );

         // completa a linha com os delimitadores que faltam para a quantidade de campos do grupo
         int q = strq == null ? 0 : Integer.parseInt( strq ) + 1;
         for (int j = 0; j < (q - colunas.length); j++)
         {
            sb.append( "|" );
         }

         sb.append( "\n" );
      }

      return sb.toString();
   }   
}
