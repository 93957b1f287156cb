/*
 * Decorates an inutilization converter. After the wrapped converter builds the inutilization
 * envelope, it tries to build and sign the inutilization XML locally with the emitter's
 * certificate and stores it on the entity. On CertificadoNaoLocalizadoException the envelope is
 * returned without XML, so signing is left to the central. Security and I/O failures become
 * ConversaoException with the uncatalogued-error rejection. Other interface methods forward to the
 * wrapped converter, except getModelo, which returns null.
 */
package br.com.zenmeren.me.controle;

import br.com.zenmeren.dfe.util.AssinaturaME;
import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.me.entidade.EInutilizacao;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeInutilizacao;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.entidade.envelope.EMensagemProcessavel;
import br.com.zenmeren.me.recepcao.Conversor;
import br.com.zenmeren.me.recepcao.ConversorInut;
import br.com.zenmeren.me.recepcao.ReconhecedorPadraoEntrada;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.util.DadosCertCliente;
import br.com.zenmeren.util.fila.FalhaComunicacaoException;

import java.io.IOException;
import java.security.GeneralSecurityException;

import oobj.nfe.negocio.envionfe.NFeXmlFactoryDelegate;
import oobj.nfe.util.XmlNFE;
import oobj.nfe.util.exception.CertificadoNaoLocalizadoException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

/**
 * Esta classe serve para tratar a assinatura do XML de inutilização.
 * O XML pode ser assinado no MTP ou no Central. Isto vai depender se a assinatura local estiver configurada ou não.
 */
public class ConversorInutWrapper implements ConversorInut {

    private static Logger log = Logger.getLogger(ConversorInutWrapper.class);
    /**
     * The wrapped converter; being typed as ConversorInut, only such converters can be decorated.
     */
    private final ConversorInut conversorInut;

    public ConversorInutWrapper(ConversorInut conversorInut) {
        this.conversorInut = conversorInut;
    }

    @Override
    public EMensagemProcessavel converter(EMensagemCrua msg) throws ConversaoException, FalhaComunicacaoException {
        // The cast sits outside the try: a result that is not an EEnvelopeInutilizacao escapes as
        // ClassCastException.
        EEnvelopeInutilizacao env = (EEnvelopeInutilizacao) conversorInut.converter(msg);
        EInutilizacao einut = env.getEInut();

        try {
            // Unlike cancellation, no environment lookup or central call is made; environment, UF,
            // year, series and number range all come from the entity itself.
            DadosCertCliente dc = MTPConfig.getLocCert().localizarDadosCert(einut.getCnpjEmit());
            AssinaturaME assinador = AssinaturaME.getInstance(einut.getModelo(), dc);

            // The start and end numbers go through intValue, so the XML builder receives them as
            // int.
            Document doc = NFeXmlFactoryDelegate.montarXmlInutilizacao(einut.getTpAmb(),
                    einut.getUf(),
                    einut.getAno(),
                    einut.getCnpjEmit(),
                    einut.getModString(),
                    einut.getSerie(),
                    einut.getNIni().intValue(),
                    einut.getNFim().intValue(),
                    einut.getJustificativa(),
                    assinador, einut.getVersaoMe());
            // Set only after a successful build; on any caught exception the entity keeps no XML.
            einut.setXmlInut(XmlNFE.w3cToString(doc));
        } catch (CertificadoNaoLocalizadoException e) {
            // Not treated as an error: execution falls through and returns the unsigned envelope.
            log.debug("Certificado nao esta configurado. Sera assinado no central.");
        } catch (GeneralSecurityException e) {
            // Only GeneralSecurityException and IOException are mapped here; other exceptions from
            // the block propagate unchanged.
            throw new ConversaoException(MensagemBuilder.mensagemRejeicaoErroNaoCatalogadoOobj(), e);
        } catch (IOException e) {
            throw new ConversaoException(MensagemBuilder.mensagemRejeicaoErroNaoCatalogadoOobj(), e);
        }

        return env;
    }

    @Override
    public boolean reconhece(EMensagemCrua msg) {
        return (conversorInut.reconhece(msg));
    }

    static public boolean wraps(Conversor conv) {
        // Accepts any ConversorInut that is not already this wrapper, which prevents double
        // wrapping.
        return (conv instanceof ConversorInut) && !(conv instanceof ConversorInutWrapper);
    }

    @Override
    public String getPadraoEntradaDefault() {
        return conversorInut.getPadraoEntradaDefault();
    }

    @Override
    public ReconhecedorPadraoEntrada getReconhecedor() {
        return conversorInut.getReconhecedor();
    }

    @Override
    public String identificarOriginador(EMensagemCrua msg) {
        return conversorInut.identificarOriginador(msg);
    }

    @Override
    public MODELO_ME getModelo() {
        // Returns null rather than delegating to the wrapped converter's model.
        return null;
    }

    @Override
    public String toString() {
        return (this.getClass().getSimpleName() + "[" + conversorInut.getClass().getName() + "]");
    }
}
