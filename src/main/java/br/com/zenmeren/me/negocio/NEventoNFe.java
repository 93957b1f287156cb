/*
 * Turns the XML of a processed NF-e event into an event bean. montarEventoNFe parses the document,
 * reads the event's identity fields and the authority's return, and looks the event up through the
 * inherited consultarEventoDFe. A match is returned as found. Otherwise EEventoDFeFactory creates
 * a bean from the access key, which is filled with identity, status, protocol, XML and timestamps,
 * and preencherDetEvento adds the fields specific to the event type. A parse failure or an
 * unrecognised key yields null.
 */
package br.com.zenmeren.me.negocio;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.OPERACAO;
import br.com.zenmeren.dfeholder.enums.ORIGEM_ARQUIVO;
import br.com.zenmeren.dfeholder.enums.STATUS_EVENTO;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.TIPO_EVENTO_DFE;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.entidade.evento.EEventoDFe;
import br.com.zenmeren.me.entidade.evento.EEventoDFeFactory;
import br.com.zenmeren.me.entidade.evento.exception.EEventoDFeNaoReconhecidoException;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.util.Data;
import br.com.zenmeren.util.Timezone;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;
import br.inf.portalfiscal.nfe2_00.eventos.ProcEventoNFeDocument;
import br.inf.portalfiscal.nfe2_00.eventos.TEvento;
import br.inf.portalfiscal.nfe2_00.eventos.TRetEvento;

import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;

public class NEventoNFe extends NEventoDFe {

    private static final long   serialVersionUID = 817072727827068031L;
    private static final Logger LOGGER           = Logger.getLogger( NEventoNFe.class );

    public EEventoDFe montarEventoNFe( final String xml ) {
        ProcEventoNFeDocument procEventoNFeDocument = null;
        try {
            // Setting the document type makes XmlBeans parse the text as a ProcEventoNFeDocument
            // rather than inferring the type from the root element.
            procEventoNFeDocument = ProcEventoNFeDocument.Factory.parse( xml, new XmlOptions().setDocumentType( ProcEventoNFeDocument.type ) );
        } catch ( final XmlException e ) {
            LOGGER.warn( new StringBuilder( "Nao foi possivel parsear o evento: \n" ).append( xml ).toString(), e );
            // Malformed XML is logged with its full text and gives null, so callers must check for
            // null.
            return null;
        }
        final TRetEvento retEvento = procEventoNFeDocument.getProcEventoNFe().getRetEvento();
        final TEvento.InfEvento infEvento = procEventoNFeDocument.getProcEventoNFe().getEvento().getInfEvento();
        final ChaveAcesso chaveAcesso = new ChaveAcesso( infEvento.getChNFe() );
        final UCpfCnpj cnpjAutor = new UCpfCnpj( infEvento.getCNPJ() );
        final Integer numSeqEvento = Integer.parseInt( infEvento.getNSeqEvento() );
        final UF codOrgao = UF.fromCodigo( infEvento.getCOrgao().toString() );
        // When the access key yields no model, NFE is assumed; this model also drives the event
        // type lookup, the version and the status message below.
        final MODELO_ME modelo = chaveAcesso.getModelo() != null ? chaveAcesso.getModelo() : MODELO_ME.NFE;
        final TIPO_AMBIENTE ambiente = TIPO_AMBIENTE.fromValue( retEvento.getInfEvento().getTpAmb().toString() );
        final TIPO_EVENTO_DFE tpEvento = TIPO_EVENTO_DFE.fromId( modelo, infEvento.getTpEvento().toString() );

        // An event already stored under these six identity values is returned without refreshing
        // any field from the new XML.
        EEventoDFe bean = this.consultarEventoDFe( chaveAcesso, ambiente, cnpjAutor, numSeqEvento, tpEvento, codOrgao );
        if ( bean == null ) {
            try {
                bean = EEventoDFeFactory.create( chaveAcesso );
            } catch ( final EEventoDFeNaoReconhecidoException e ) {
                LOGGER.error( e.getMessage(), e );
                return null;
            }

            bean.setChaveAcesso( chaveAcesso );
            bean.setTpAmb( ambiente );
            bean.setCnpjAutor( cnpjAutor );
            bean.setNumSeqEvento( numSeqEvento );
            bean.setTipoEvento( tpEvento );
            bean.setCodOrgao( codOrgao );

            bean.setDhTentativaEnvio( new Date() );
            // For a cancellation this protocol is overwritten by preencherDetEvento, so the order
            // of these two steps decides which protocol is kept.
            bean.setNProt( Long.parseLong( retEvento.getInfEvento().getNProt() ) );
            bean.setOrigemArquivo( ORIGEM_ARQUIVO.IMPORTA_ME );
            bean.setStatus( STATUS_EVENTO.fromValue( retEvento.getInfEvento().getCStat() ) );
            bean.setVersaoAplicativoSefaz( retEvento.getInfEvento().getVerAplic() );
            bean.setXmlEvento( xml );
            // The lot id is the current epoch time in milliseconds, so two imports in the same
            // millisecond get the same id.
            bean.setIdLote( Calendar.getInstance().getTimeInMillis() );
            bean.setVersaoEvento( VERSAO_ME.from( infEvento.getVerEvento(), modelo, OPERACAO.EVENTO ) );
            final Mensagem cStat = MensagemBuilder.mensagem( retEvento.getInfEvento().getCStat(), modelo );
            bean.setCStat( cStat );

            this.preencherDetEvento( bean, infEvento, tpEvento );

            final String dhRegEvento = retEvento.getInfEvento().getDhRegEvento();
            if ( StringUtils.isNotBlank( dhRegEvento ) ) {
                // The pattern has no zone field, so the offset in the string is captured
                // separately by Timezone.getTimezone.
                bean.setDhRegEvento( Data.parseData( dhRegEvento, "yyyy-MM-dd'T'HH:mm:ss" ) );
                bean.setTimezoneDataRegistroEvento( Timezone.getTimezone( dhRegEvento ) );
            }
            final String dhEvento = infEvento.getDhEvento();
            if ( StringUtils.isNotBlank( dhEvento ) ) {
                bean.setDhEvento( Data.asDate( dhEvento ) );
                bean.setTimezoneDataEvento( Timezone.getTimezone( dhEvento ) );
            }
        }

        return bean;
    }

    /**
     * Copies type-specific detail fields: the correction text for a correction letter, and the
     * justification plus the detEvento protocol for a cancellation.
     */
    private void preencherDetEvento( final EEventoDFe bean, final TEvento.InfEvento infEvento, final TIPO_EVENTO_DFE tpEvento ) {
        switch ( tpEvento ) {
            case CARTA_CORRECAO:
                bean.setJustificativa( infEvento.getDetEvento().getXCorrecao() );
                break;
            case CANCELAMENTO:
                bean.setNProt( new Long( infEvento.getDetEvento().getNProt() ) );
                bean.setJustificativa( infEvento.getDetEvento().getXJust() );
                break;
            default:
                // Any other event type keeps only the common fields set by the caller.
                LOGGER.info( "Somente importacao de eventos de carta de correcao e cancelamento esteo implementados." );
                break;
        }
    }
}
