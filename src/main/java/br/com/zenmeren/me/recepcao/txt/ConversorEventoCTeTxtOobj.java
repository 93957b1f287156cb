/*
 * Turns a batch file of CT-e events into a processable event envelope. The single pre-converter
 * listed by getPreConversores runs first, and montarMensagemProcessavel then receives its output
 * as text. That method strips accents when the configuration asks for it, validates the text
 * against the 2.00 event schema found on the classpath, and parses it with dom4j. It then reads
 * the event type from infEvento and returns an EEnvelopeEventoDFe holding a CT-e event and the
 * message's meta message. One shared instance is kept, and the resolved schema URL is stored in a
 * static field.
 */
package br.com.zenmeren.me.recepcao.txt;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.TIPO_EVENTO_DFE;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.me.entidade.EConteudoCustomizado;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeEventoDFe;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.entidade.envelope.EMensagemProcessavel;
import br.com.zenmeren.me.entidade.evento.EEventoDFeFactory;
import br.com.zenmeren.me.entidade.evento.exception.EEventoDFeNaoReconhecidoException;
import br.com.zenmeren.me.recepcao.AbstractConversorEventoCTeBase;
import br.com.zenmeren.me.recepcao.ConversorUtil;
import br.com.zenmeren.me.recepcao.PreConversor;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.me.recepcao.exception.IDLoteInvalidoException;
import br.com.zenmeren.me.recepcao.exception.UnexpectedConversaoException;
import br.com.zenmeren.me.util.MOTOR_KEYS;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.nfe.ConfigFactoryDelegate;
import br.com.zenmeren.util.Arquivo;
import br.com.zenmeren.util.Texto;
import br.com.zenmeren.util.xml.JAXPValidate;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.xml.sax.SAXException;

public class ConversorEventoCTeTxtOobj extends AbstractConversorEventoCTeBase
{

  
  
   private static Logger log = Logger.getLogger(ConversorEventoCTeTxtOobj.class);

  /**
   * loteeventocte2-X.txt onde X representa o id de lote
   */
  public static final String PADRAO_MSG_EVENTO_OOBJ_TXT = "([a-zA-Z0-9 \\-_]*[\\\\\\/])*loteeventocte2-[0-9]{1,15}\\.txt";
  
  private static ConversorEventoCTeTxtOobj instance = null;

  
    /**
   * Altera acentuacao
   * 
   * @param xml
   * @return xml sem acentuacao, se configurado para remover
   */
  private String removerAcentuacao(String xml)
  {
    //remove acentuacao
    boolean isRemove = ConfigFactoryDelegate.getInstance().getBoolean( MOTOR_KEYS.CONV_OOBJ_REMOVER_ACENTUACAO );
    if ( isRemove )
    {
      log.debug( "Removendo acentuacao" );
      xml = Texto.substituirCaracteresEspeciais( xml );
    }
    return xml;
  }

  
  

  protected ConversorEventoCTeTxtOobj(Element xconv)
  {
    super( xconv );
  }

  public static ConversorEventoCTeTxtOobj getInstance(Element xconv)
  {
    // Double-checked locking: only the first call builds the instance, so the xconv passed to any
    // later call is ignored.
    if ( instance == null )
    {
      synchronized ( ConversorEventoCTeTxtOobj.class )
      {
        if ( instance == null )
        {
          instance = new ConversorEventoCTeTxtOobj( xconv );
        }
      }
    }
    return instance;
  }
  @Override
  public MODELO_ME getModelo()
  {
    return null;
  }
  @Override
  protected List<PreConversor> getPreConversores2_00()
  {
    return null;
  }
  @Override
  protected List<PreConversor> getPreConversores3_00()
  {
    return null;
  }
  @Override
  protected List<PreConversor> getPreConversores4_00()
  {
    // Unlike the 2.00 and 3.00 variants, this one returns an empty list rather than null.
    return new ArrayList<PreConversor>();
  }
  @Override
  public String getPadraoEntradaDefault()
  {
    return PADRAO_MSG_EVENTO_OOBJ_TXT;
  }

  @Override
  public String identificarOriginador( EMensagemCrua msg )
  {
    return null;
  }
  
  @Override
  protected EMensagemProcessavel montarMensagemProcessavel( final EMensagemCrua msgConvertida,final EConteudoCustomizado ecustom,final VERSAO_ME versao ) throws ConversaoException
  {
    
    msgConvertida.isPeriferico();
    
    String xml = msgConvertida.getConteudo();
    
    // Accents are stripped before validation, so the text checked against the schema is the same
    // text that gets parsed.
    xml = removerAcentuacao( xml );
    
    fazerValidacaoXmlConvertido(xml);

    Document doc;
    try
    {
      doc = DocumentHelper.parseText( xml );
    }
    catch (DocumentException e)
    {
      // A parse failure is reported with the uncatalogued-error rejection message and the parser's
      // own message appended.
      throw new ConversaoException(MensagemBuilder.mensagemRejeicaoErroNaoCatalogadoOobj(), "Erro inesperado na validacao de schema: "+e.getMessage(),e);
    }
    
    // Expected path: root, then eventoCTe, then infEvento, which holds tpAmb, tpEvento and
    // detEvento.
    Element envEvento = doc.getRootElement();
    Element evento = envEvento.element( "eventoCTe");
    Element infEvento = evento.element( "infEvento" );
    
    setEntidadeEvento();
    
    Element tpAmb = infEvento.element( "tpAmb" );
    TIPO_AMBIENTE.fromValue( tpAmb.getTextTrim() );
    
    // The event type is looked up from the trimmed-free text of tpEvento together with the model
    // this converter reports.
    TIPO_EVENTO_DFE tipoEvento = TIPO_EVENTO_DFE.fromId(getModelo(), infEvento.elementText( "tpEvento" ));
    infEvento.element( "detEvento" );
    // The only branch is default, so every event type produces the same generic envelope.
    switch ( tipoEvento )
    {
      // todos os tipos de evento geram o envelope generico de evento CT-e
      default:
      
        EEnvelopeEventoDFe env = new EEnvelopeEventoDFe();
        try
        {
          // If the factory cannot recognise the model, the error is only logged and the envelope
          // is returned with no event set.
          env.setEvento( EEventoDFeFactory.create( MODELO_ME.CTE ) );
        }
        catch (EEventoDFeNaoReconhecidoException e)
        {
          log.error( e );
        }
        env.setMetaMensagem( msgConvertida.getMetaMensagem() );
        return env;
    }
  
  }
  
  private void setEntidadeEvento()
  {
  }

  /**
   * IOException while reading the schema or input becomes an UnexpectedConversaoException.
   * SAXException, a schema violation, becomes a ConversaoException carrying the schema-failure
   * rejection message and the validator's text.
   */
  private void fazerValidacaoXmlConvertido( String xml ) throws ConversaoException
  {
    boolean isFazerValidacaoXmlConvertido = true;
    if ( isFazerValidacaoXmlConvertido )
    {
      try
      {
        JAXPValidate.getInstance().validateSchema( getUrlSchema(), xml, true );
      }
      catch ( IOException e )
      {
        throw new UnexpectedConversaoException(MensagemBuilder.mensagemRejeicaoErroNaoCatalogadoOobj(),"Erro inesperado na validacao de schema", e);
      }
      catch ( SAXException e )
      {
        throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaSchemaOobj(),e.getMessage(), e);
      }
    }
  }

  private static URL URL_SCHEMA_SEFAZ = null;
  /**
   * The path is resolved again on each call and overwrites the static field. A RuntimeException is
   * thrown when the file is absent from the classpath.
   */
  protected URL  getUrlSchema(){
    String caminho = "cte/schemas/sefaz/evento/2.00/eventoCTe_v2.00.xsd";
    URL_SCHEMA_SEFAZ = Arquivo.getURLRelativaClasspath( caminho );
        if ( URL_SCHEMA_SEFAZ == null )
        {
          throw new RuntimeException( "Schema SEFAZ nao encontrado: " + caminho );
        }
    return URL_SCHEMA_SEFAZ;
  }

  @Override
  protected Long getIdLote( EMensagemCrua msg ) throws IDLoteInvalidoException
  {
    // Batch id extraction is delegated to the shared conversion utility, which may throw
    // IDLoteInvalidoException.
    return ConversorUtil.getInstance().getIdLote( msg );
  }


  @Override
  public VERSAO_ME determinarVersaoDestino( EMensagemCrua emsg ) throws ConversaoException
  {
    return null;
  }

 
  @Override
  protected boolean isFazerValidacaoXmlConvertido()
  {
    return false ;
  }
  @Override
  public List<PreConversor> getPreConversores()
  {
    // A new list is built on every call, so callers may modify it without affecting later
    // conversions.
    ArrayList<PreConversor> list = new ArrayList<PreConversor>();
    list.add( new PreConversorEventoNFeTxtOobjToXmlOobj() );
    return list;
  }
  
  @Override
  protected String getVersaoInformadaErp( EMensagemCrua emsg )
  {
    return null;
  }
}
