/*
 * Decorates a cancellation converter. After the wrapped converter builds the cancellation
 * envelope, it tries to build and sign the cancellation XML locally. It fetches the authorization
 * protocol number from the central services facade and stores both the number and the XML on the
 * cancellation. On CertificadoNaoLocalizadoException the envelope is returned without XML, to be
 * signed at the central. A missing document, a non-authorized document and any other error become
 * ConversaoException rejections, and all other interface methods forward to the wrapped converter.
 */
package br.com.zenmeren.me.controle;

import br.com.zenmeren.dfe.util.AssinaturaME;
import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.util.IChaveAcesso;
import br.com.zenmeren.me.controle.exception.DfeNaoAutorizadoException;
import br.com.zenmeren.me.entidade.ECancelamento;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeCancelamento;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.entidade.envelope.EMensagemProcessavel;
import br.com.zenmeren.me.recepcao.Conversor;
import br.com.zenmeren.me.recepcao.ConversorCanc;
import br.com.zenmeren.me.recepcao.ReconhecedorPadraoEntrada;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.util.DadosCertCliente;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.exception.NaoEncontradoException;
import br.com.zenmeren.util.fila.FalhaComunicacaoException;

import oobj.nfe.negocio.envionfe.NFeXmlFactoryDelegate;
import oobj.nfe.util.XmlNFE;
import oobj.nfe.util.exception.CertificadoNaoLocalizadoException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

/**
 * Esta classe serve para tratar a assinatura do XML de cancelamento.
 * O cancelamento pode ser assinado no MTP ou no Central. Isto vai depender se a assinatura local estiver configurada ou não.
 */
public class ConversorCancWrapper implements ConversorCanc {

    private static final Logger LOGGER = Logger.getLogger(ConversorCancWrapper.class);

    /**
     * Wrapped converter; every method except the signing step in converter forwards to it, and
     * toString names its class.
     */
    private final ConversorCanc conversorCanc;

    public ConversorCancWrapper(ConversorCanc conversorCanc) {
        this.conversorCanc = conversorCanc;
    }

    @Override
    public EMensagemProcessavel converter(EMensagemCrua msg) throws ConversaoException, FalhaComunicacaoException {
        // The cast assumes the wrapped converter returns an EEnvelopeCancelamento; any other
        // envelope type fails here with ClassCastException, outside the try block below.
        EEnvelopeCancelamento env = (EEnvelopeCancelamento) conversorCanc.converter(msg);
        ECancelamento ecanc = env.getECanc();
        IChaveAcesso chAcesso = ecanc.getChaveAcesso();

        try {
            // The emitter CNPJ from the access key selects both the client certificate and the
            // environment, so the protocol lookup and the signed XML use the same configuration.
            UCpfCnpj cnpj = chAcesso.getCnpjEmitente();
            // If CertificadoNaoLocalizadoException is raised in these first steps, the protocol
            // fetch and the XML build are skipped, leaving nProt and the XML unset on the
            // cancellation.
            DadosCertCliente dc = MTPConfig.getLocCert().localizarDadosCert(cnpj);
            AssinaturaME assinador = AssinaturaME.getInstance(chAcesso.getModelo(), dc);
            
            TIPO_AMBIENTE amb = MTPConfig.getAmbiente(cnpj);
            // nProt is stored on the cancellation before the XML is built and is also passed into
            // the builder, so the entity and the XML carry the same number.
            Long nProt = FachadaServicosCentral.getInstance().getNProtAutorizacao(chAcesso, amb);
            ecanc.setNProt(nProt);

            Document doc = NFeXmlFactoryDelegate.montarXmlCancelamento(chAcesso.getNoMask(), nProt, ecanc.getJustificativa(), amb,
                    assinador, ecanc.getVersaoMe());
            // The XML is stored only after a successful build; any exception caught below leaves
            // the cancellation without it.
            ecanc.setXml(XmlNFE.w3cToString(doc));
        } catch (CertificadoNaoLocalizadoException e) {
            // Not treated as an error: execution falls through and returns the envelope, so
            // signing happens at the central.
            LOGGER.debug("Certificado nao esta configurado. Sera assinado no central.");
        } catch (NaoEncontradoException e) {
            LOGGER.error(e.getMessage(), e);
            // Becomes the rejection for a nonexistent document with this access key; the cast on
            // null selects the constructor overload that takes a String.
            throw new ConversaoException(MensagemBuilder.mensagemRejeicaoEventoDfeInexistenteOobj(chAcesso), (String) null, e);
        } catch (DfeNaoAutorizadoException e) {
            LOGGER.error(e.getMessage(), e);
            throw new ConversaoException(MensagemBuilder.mensagemRejeicaoNaoPodeCancelarNaoAutorizadaOobj(getModelo()), e);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            // Catch-all: any other exception, checked or unchecked, is logged and becomes the
            // uncatalogued-error rejection.
            throw new ConversaoException(MensagemBuilder.mensagemRejeicaoErroNaoCatalogadoOobj(), e);
        }

        return env;
    }

    @Override
    public boolean reconhece(EMensagemCrua msg) {
        return (conversorCanc.reconhece(msg));
    }

    static public boolean wraps(Conversor conv) {
        // Accepts only a ConversorCanc that is not already this wrapper, so wrapping is never
        // applied twice, and whose model is non-null and reports isNfe; the null test comes first,
        // so isNfe is never called on a null model.
        return (conv instanceof ConversorCanc) && !(conv instanceof ConversorCancWrapper) && conv.getModelo() != null && conv.getModelo().isNfe();
    }

    @Override
    public String getPadraoEntradaDefault() {
        return conversorCanc.getPadraoEntradaDefault();
    }

    @Override
    public ReconhecedorPadraoEntrada getReconhecedor() {
        return conversorCanc.getReconhecedor();
    }

    @Override
    public String identificarOriginador(EMensagemCrua msg) {
        return conversorCanc.identificarOriginador(msg);
    }

    /**
     * This returns the model reported by the wrapped converter, and it feeds the not-authorized
     * rejection message above.
     */
    @Override
    public MODELO_ME getModelo() {
        return conversorCanc.getModelo();
    }

    @Override
    public String toString() {
        // Renders as ConversorCancWrapper[fully.qualified.InnerClass] for logs.
        return (this.getClass().getSimpleName() + "[" + conversorCanc.getClass().getName() + "]");
    }
}
