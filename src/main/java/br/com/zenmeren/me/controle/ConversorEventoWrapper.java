/*
 * Decorates an event converter. After the wrapped converter produces the event envelope, it fills
 * in the authorization protocol number when the event type needs one. It also fills in the next
 * sequence number when none was given, and the current date with the system timezone when no date
 * was given. It then builds and signs the event XML with the author's certificate. A
 * CertificadoNaoLocalizadoException leaves the XML to be signed at the central, other failures are
 * logged and rethrown as ConversaoException, FalhaComunicacaoException or RuntimeException, and
 * the remaining interface methods forward to the wrapped converter.
 */
package br.com.zenmeren.me.controle;

import br.com.zenmeren.dfe.util.AssinaturaME;
import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.util.IChaveAcesso;
import br.com.zenmeren.me.controle.exception.DfeNaoAutorizadoException;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeEventoDFe;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.entidade.envelope.EMensagemProcessavel;
import br.com.zenmeren.me.entidade.evento.EEventoDFe;
import br.com.zenmeren.me.recepcao.Conversor;
import br.com.zenmeren.me.recepcao.ConversorCanc;
import br.com.zenmeren.me.recepcao.ConversorEvento;
import br.com.zenmeren.me.recepcao.ReconhecedorPadraoEntrada;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.util.DadosCertCliente;
import br.com.zenmeren.util.Timezone;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.exception.NaoEncontradoException;
import br.com.zenmeren.util.fila.FalhaComunicacaoException;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Date;

import oobj.nfe.negocio.envionfe.NFeXmlFactoryDelegate;
import oobj.nfe.util.XmlNFE;
import oobj.nfe.util.exception.CertificadoNaoLocalizadoException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

/**
 * Esta classe serve para tratar a assinatura do XML de eventos.
 * O XML pode ser assinado no MTP ou no Central, isto vai depender se a assinatura local estiver configurada ou não.
 */
public class ConversorEventoWrapper implements ConversorCanc, ConversorEvento {

    private static final Logger LOGGER = Logger.getLogger(ConversorEventoWrapper.class);
    /**
     * Typed as the general Conversor, so any converter can be passed in; wraps decides which ones
     * actually get wrapped.
     */
    private final Conversor conversorEvento;

    /**
     * Package-private, so instances can only be created from this package.
     */
    ConversorEventoWrapper(Conversor conversorEvento) {
        this.conversorEvento = conversorEvento;
    }

    @Override
    public EMensagemProcessavel converter(EMensagemCrua msg) throws ConversaoException, FalhaComunicacaoException {
        // The cast assumes an EEnvelopeEventoDFe result and sits outside the try, so a wrong type
        // escapes as ClassCastException.
        EEnvelopeEventoDFe env = (EEnvelopeEventoDFe) conversorEvento.converter(msg);
        EEventoDFe eEvento = env.getEvento();
        IChaveAcesso chAcesso = eEvento.getChaveAcesso();

        try {
            // Environment and certificate come from the event author's CNPJ, not from the emitter
            // in the access key.
            UCpfCnpj cnpj = eEvento.getCnpjAutor();
            TIPO_AMBIENTE amb = MTPConfig.getAmbiente(cnpj);

            //Protocolo de autorização
            if (eEvento.getTipoEvento().isNecessitaNProtAutorizacao()) {
                // Fetched from the central services facade only for event types that require it;
                // for other events the setter is not called.
                Long nProt = FachadaServicosCentral.getInstance().getNProtAutorizacao(eEvento.getChaveAcesso(), amb);
                eEvento.setNProtStatusDFe(nProt);
            }

            //Numero sequencial evento
            Integer nSeq = eEvento.getNumSeqEvento();
            // A sequence number supplied with the input is kept; only a null one is looked up, and
            // the value is written back in either case.
            if (nSeq == null) {
                nSeq = FachadaServicosCentral.getInstance().getUltimoNumeroSequencial(eEvento, amb);
            }
            eEvento.setNumSeqEvento(nSeq);

            //DH Evento
            if (eEvento.getDhEvento() == null) {
                // When the date is filled in here, it is paired with the system timezone; a date
                // supplied with the input leaves the timezone field untouched.
                eEvento.setDhEvento(new Date());
                eEvento.setTimezoneDataEvento(Timezone.getTimezoneSistema());
            }

            // The fields above are filled before the certificate is looked up, so an event that
            // falls through to central signing already carries them.
            DadosCertCliente dc = MTPConfig.getLocCert().localizarDadosCert(cnpj);
            AssinaturaME assinador = AssinaturaME.getInstance(chAcesso.getModelo(), dc);
            Document doc = NFeXmlFactoryDelegate.montarXmlEvento(eEvento, amb, assinador);
            eEvento.setXmlEvento(XmlNFE.w3cToString(doc));
        } catch (CertificadoNaoLocalizadoException e) {
            LOGGER.debug("Certificado nao esta configurado. Sera assinado no central.");
        } catch (GeneralSecurityException | IOException e) {
            // Security and I/O failures are wrapped in an unchecked RuntimeException, so they
            // bypass the rejection mapping and the catch-all below.
            throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
        } catch (NaoEncontradoException e) {
            LOGGER.error(e.getMessage(), e);
            throw new ConversaoException(MensagemBuilder.mensagemRejeicaoEventoDfeInexistenteOobj(chAcesso), (String) null, e);
        } catch (DfeNaoAutorizadoException e) {
            LOGGER.error(e.getMessage(), e);
            // The rejection text uses the model reported by the wrapped converter.
            throw new ConversaoException(MensagemBuilder.mensagemRejeicaoNaoPodeCancelarNaoAutorizadaOobj(getModelo()), e);
        } catch (FalhaComunicacaoException e) {
            LOGGER.error(e.getMessage(), e);
            // Rethrown as a new FalhaComunicacaoException with a prefixed message; because this
            // clause precedes the Exception catch-all, communication failures keep their type
            // instead of becoming a rejection.
            throw new FalhaComunicacaoException("Erro de comunicação com a internet: " + e.getMessage(), e);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            throw new ConversaoException(MensagemBuilder.mensagemRejeicaoErroNaoCatalogadoOobj(), e);
        }

        return env;
    }

    @Override
    public boolean reconhece(EMensagemCrua msg) {
        return (conversorEvento.reconhece(msg));
    }

    static boolean wraps(Conversor conv) {
        // Any ConversorEvento that is not already this wrapper qualifies; unlike the cancellation
        // wrapper, no model check is made.
        return (conv instanceof ConversorEvento) && !(conv instanceof ConversorEventoWrapper);
    }

    @Override
    public String getPadraoEntradaDefault() {
        return conversorEvento.getPadraoEntradaDefault();
    }

    @Override
    public ReconhecedorPadraoEntrada getReconhecedor() {
        return conversorEvento.getReconhecedor();
    }

    @Override
    public String identificarOriginador(EMensagemCrua msg) {
        return conversorEvento.identificarOriginador(msg);
    }

    @Override
    public MODELO_ME getModelo() {
        return conversorEvento.getModelo();
    }

    @Override
    public String toString() {
        return (this.getClass().getSimpleName() + "[" + conversorEvento.getClass().getName() + "]");
    }
}
