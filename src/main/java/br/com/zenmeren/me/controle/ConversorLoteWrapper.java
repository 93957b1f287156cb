/*
 * Decorates a lote (batch) sending converter. After the wrapped converter builds the lote
 * envelope, it first reconciles the emission type of every message with the configured contingency
 * mode, then tries to sign the lote locally. Contingency handling runs before signing, so the
 * signer receives messages whose emission type and marking were already updated. Signing is
 * skipped when no certificate is configured and rejected when the certificate is expired or
 * signing fails. Other interface methods forward to the wrapped converter, except getModelo, which
 * returns null.
 */
package br.com.zenmeren.me.controle;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_EMISSAO;
import br.com.zenmeren.me.entidade.ELoteMensagemEletronicaPojo;
import br.com.zenmeren.me.entidade.ELotePojo;
import br.com.zenmeren.me.entidade.EMensagemEletronicaPojo;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeLote;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.entidade.envelope.EMensagemProcessavel;
import br.com.zenmeren.me.recepcao.AbstractConversorEnvioBase;
import br.com.zenmeren.me.recepcao.Conversor;
import br.com.zenmeren.me.recepcao.ConversorEnvio;
import br.com.zenmeren.me.recepcao.ReconhecedorPadraoEntrada;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.me.util.AssinadorME;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.util.AssinaturaXML;
import br.com.zenmeren.util.DadosCertCliente;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;
import br.com.zenmeren.util.fila.FalhaComunicacaoException;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateExpiredException;
import java.util.List;

import oobj.nfe.util.LocalizadorCertCliente;
import oobj.nfe.util.exception.CertificadoNaoLocalizadoException;

import org.apache.log4j.Logger;

/**
 * Esta classe serve para tratar a assinatura do XML de lote.
 * O XML pode ser assinado no MTP.
 */
public class ConversorLoteWrapper implements ConversorEnvio {

    private static final Logger LOG = Logger.getLogger(ConversorLoteWrapper.class);
    /**
     * Held as the general Conversor, since wraps accepts both ConversorEnvio and
     * AbstractConversorEnvioBase instances.
     */
    private final Conversor conversor;

    ConversorLoteWrapper(Conversor conversor) {
        this.conversor = conversor;
    }

    @Override
    public EMensagemProcessavel converter(EMensagemCrua msg) throws ConversaoException, FalhaComunicacaoException {
        LOG.debug("convertendo lote...");
        // The cast assumes the wrapped converter returns an EEnvelopeLote.
        EEnvelopeLote env = (EEnvelopeLote) conversor.converter(msg);
        ELotePojo lote = env.getLote();

        tratarContingenciaOffline(lote.getListLoteMensagemEletronica());

        tratarAssinatura(lote);

        return (env);
    }

    private void tratarAssinatura(ELotePojo lote) throws ConversaoException {
        // The lote must hold at least one message; the emitter CNPJ of the first message selects
        // the certificate that is validated here.
        UCpfCnpj cnpj = lote.getListLoteMensagemEletronica().get(0).getMensagemEletronica().getCnpjEmit();
        try {
            LOG.info("Tentando assinar DF-e localmente...");
            LocalizadorCertCliente locCert = MTPConfig.getLocCert();
            DadosCertCliente dadosCert = locCert.localizarDadosCert(cnpj);
            // checkValidity throws CertificateExpiredException for an expired certificate and
            // CertificateNotYetValidException for one not yet valid; the latter is a
            // GeneralSecurityException and ends in the signature-failure rejection.
            AssinaturaXML.getX509Certificate(dadosCert).checkValidity();//Valida o certificado configurado
            AssinadorME.assinarLote(locCert, lote);
        } catch (CertificadoNaoLocalizadoException e) {
            // A missing certificate is not an error: the lote continues unsigned.
            LOG.debug("ME nao sera assinada pois o certificado nao esta configurado.");
        } catch (CertificateExpiredException e) {//Certificado vencido
            // This clause must precede the GeneralSecurityException clause because
            // CertificateExpiredException is a subclass of it; the compiler rejects the reverse
            // order.
            LOG.warn("Não assinarei porque o certificado configurado está vencido", e);
            Mensagem msgRetorno = MensagemBuilder.mensagem(MensagemBuilder.CERTIFICADO_ASSINATURA_VENCIDO, lote.getModelo());
            // The rejection is built for the lote's model, and its description becomes the
            // exception text.
            throw new ConversaoException(msgRetorno, msgRetorno.getDescricao());
        } catch (GeneralSecurityException | IOException e) {
            LOG.warn(e.getMessage(), e);
            Mensagem msgRetorno = MensagemBuilder.mensagem(MensagemBuilder.FALHA_ASSINATURA_DIGITAL_OOBJ, lote.getModelo());
            // Any other security or I/O failure maps to the digital-signature-failure rejection
            // and keeps the cause.
            throw new ConversaoException(msgRetorno, e);
        }
    }

    @Override
    public boolean reconhece(EMensagemCrua msg) {
        return conversor.reconhece(msg);
    }

    /**
     * Walks the messages in order. tpEmis remembers the first emission type other than
     * SEFAZ_NORMAL, and any later non-normal type that differs rejects the whole lote. For
     * example, FS, SEFAZ_NORMAL, FS passes, while FS followed by EPC throws on the second message.
     * The comparison uses each message's type as received, before the switch below changes it.
     */
    private void tratarContingenciaOffline(List<? extends ELoteMensagemEletronicaPojo> lmes) throws ConversaoException {
        LOG.debug("Tratando contingencia offline");
        TIPO_EMISSAO tpEmis = null;
        for (ELoteMensagemEletronicaPojo lme : lmes) {
            EMensagemEletronicaPojo eme = lme.getMensagemEletronica();
            // The lote used in the São Paulo NFC-e test comes from the message's current lote
            // link, not from the envelope.
            ELotePojo lote = eme.getLoteMeVigente().getLote();
            TIPO_EMISSAO tpEmisAux = eme.getTipoEmissao();

            LOG.debug("Tipo emissão auxiliar configurado: " + tpEmisAux.getDescricao());
            UCpfCnpj cnpj = eme.getCnpjEmit();
            if (tpEmisAux != TIPO_EMISSAO.SEFAZ_NORMAL) {
                if (tpEmis == null || tpEmis == tpEmisAux) {
                    tpEmis = tpEmisAux;
                } else {
                    throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaConversaoTXTOobj(),
                            "As mensagens do lote tem tipos diferentes de emissao.");
                }
            }

            // This checks the message's own emission type, so a normal message receives the
            // configured contingency type.
            if (tpEmisAux == TIPO_EMISSAO.SEFAZ_NORMAL) {//Automagicamente define que é preciso entrar em contingencia

                // The configured type is read per message, from the configuration for its emitter
                // CNPJ and model.
                TIPO_EMISSAO tpEmisConfig = MTPConfig.getInstance(cnpj.getNoMask()).getTipoEmissao(eme.getModelo());
                LOG.debug("Tipo de emissão configurado: " + tpEmisConfig.getDescricao());
                // Switches only to FS, FSDA, EPC or OFF_NFCE; any other configured type leaves the
                // message normal. OFF_NFCE is skipped when the lote is NFC-e received by São
                // Paulo, so those messages stay SEFAZ_NORMAL.
                if (!(lote.getModelo().isNfce() && lote.getUfReceptora() == UF.SAO_PAULO && tpEmisConfig == TIPO_EMISSAO.OFF_NFCE)
                        && (tpEmisConfig == TIPO_EMISSAO.FS
                        || tpEmisConfig == TIPO_EMISSAO.FSDA
                        || tpEmisConfig == TIPO_EMISSAO.EPC
                        || tpEmisConfig == TIPO_EMISSAO.OFF_NFCE)) {
                    eme.setTipoEmissao(tpEmisConfig);
                    // The marking is derived from the same configured type, so the emission type
                    // and the marking stay consistent.
                    eme.addMarcacao(EMensagemEletronicaPojo.MARCACAO.fromTipoContingencia(tpEmisConfig));
                }
            }
        }
    }

    static boolean wraps(Conversor conv) {
        // Accepts either converter family unless it is already this wrapper, which prevents double
        // wrapping.
        return (conv instanceof ConversorEnvio || conv instanceof AbstractConversorEnvioBase) && !(conv instanceof ConversorLoteWrapper);
    }

    @Override
    public String getPadraoEntradaDefault() {
        return conversor.getPadraoEntradaDefault();
    }

    @Override
    public ReconhecedorPadraoEntrada getReconhecedor() {
        return conversor.getReconhecedor();
    }

    @Override
    public String identificarOriginador(EMensagemCrua msg) {
        return conversor.identificarOriginador(msg);
    }

    @Override
    public MODELO_ME getModelo() {
        return null;
    }

    @Override
    public String toString() {
        // Uses " -> " as the separator, unlike the bracket form of the other wrappers.
        return (this.getClass().getSimpleName() + " -> " + conversor.getClass().getName());
    }
}
