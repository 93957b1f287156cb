/*
 * Posts each authorized NF-e as an XML body to a REST service whose URL, user and password come
 * from configuration, using HTTP basic authentication. entregarAutorizacaoImpl wraps the XML,
 * together with the order number taken from its xPed tag, in an EnvioNfeAbril. It logs that
 * envelope, posts it with a new Jersey client and reads a RetEnvioNfeAbril reply. A reply whose
 * situation code is not 201 raises FalhaEntregaPermanenteException, so the queue processor does
 * not retry it. An HTTP error status raises a retryable FalhaEntregaException.
 */
package br.com.zenmeren.me.compartilhamento.impl;

import br.com.zenmeren.lasa.EnvioNfeAbril;
import br.com.zenmeren.lasa.RetEnvioNfeAbril;
import br.com.zenmeren.me.compartilhamento.AbstractEntregadorDFe;
import br.com.zenmeren.me.compartilhamento.config.CompartilhamentoKeys;
import br.com.zenmeren.me.compartilhamento.exception.FalhaEntregaException;
import br.com.zenmeren.me.compartilhamento.exception.FalhaEntregaPermanenteException;
import br.com.zenmeren.util.jaxb.UtilJAXB;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.UniformInterfaceException;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.api.client.config.DefaultClientConfig;
import com.sun.jersey.api.client.filter.HTTPBasicAuthFilter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Entregador de DF-e com envio para o web service da Lasa.
 *
 */
public class EntregadorXmlLASA extends AbstractEntregadorDFe {

    private static final long serialVersionUID = 2859486197537962802L;

    private static final Logger LOGGER = Logger.getLogger(EntregadorXmlLASA.class);

    /**
     * Compared through equals against the reply's code. Any code other than an Integer equal to
     * 201, including null, counts as a failure.
     */
    private static final Integer STATUS_OK = 201;

    /**
     * These instance initializers read the inherited config once, when the object is constructed,
     * so later changes to these keys do not reach an existing deliverer.
     */
    private final String URL_WS_LASA = config.getString(CompartilhamentoKeys.COMPARTILHAMENTO_LASA_URL_SERVICO);
    private final String USER_WS_LASA = config.getString(CompartilhamentoKeys.COMPARTILHAMENTO_LASA_USUARIO);
    private final String PASS_WS_LASA = config.getString(CompartilhamentoKeys.COMPARTILHAMENTO_LASA_SENHA);
    
    @Override
    public boolean suportaRenomeio() {
        return false;
    }

    @Override
    public boolean suportaConversao() {
        return false;
    }

    @Override
    public String getNomeAmigavel() {
        return "Webservice LASA";
    }

    @Override
    protected void entregarAutorizacaoImpl(String xmlAutorizacao, String nomeArquivoRenomeado) throws FalhaEntregaException {
        EnvioNfeAbril envioNF = new EnvioNfeAbril();
        // getNumeroPedido returns null when no digits follow an xPed tag, so the envelope is then
        // sent without an order number.
        envioNF.setNrPedido(getNumeroPedido(xmlAutorizacao));
        envioNF.setNfeAbril(xmlAutorizacao);

        // This local config shadows the inherited config field. A new client is also built on
        // every delivery.
        ClientConfig config = new DefaultClientConfig();
        Client client = Client.create(config);
        client.addFilter(new HTTPBasicAuthFilter(USER_WS_LASA, PASS_WS_LASA));
        LOGGER.debug("Mensagem enviada ao WS-LASA: " + UtilJAXB.marshal(envioNF));

        WebResource service = client.resource(URL_WS_LASA);
        try {
            // Posting as application/xml lets Jersey marshal EnvioNfeAbril into the body and
            // unmarshal the response into RetEnvioNfeAbril.
            RetEnvioNfeAbril retorno = service
                    .type("application/xml")
                    .post(RetEnvioNfeAbril.class, envioNF);

            if(retorno != null) {
                LOGGER.debug("XML retornado como resposta ao envio de NF-e ao WS-LASA:\n" + UtilJAXB.marshal(retorno));
                LOGGER.debug("Codigo Retorno: " + retorno.getCodSituacao());
                LOGGER.debug("Mensagem Retorno: " + retorno.getSituacao());
                if(!STATUS_OK.equals(retorno.getCodSituacao())) {
                    throw new FalhaEntregaPermanenteException(
                            String.format("Situação diferente da esperada de sucesso: [%s][%s]", retorno.getCodSituacao(), retorno.getSituacao()));
                }
            }
        }
        catch (UniformInterfaceException e) {
            // Jersey signals an error HTTP status with UniformInterfaceException. Here it becomes
            // a retryable FalhaEntregaException, unlike the permanent failure thrown above for an
            // unexpected situation code.
            String msg = "Problema ao entregar NF-e ao WS-LASA: " + e.getLocalizedMessage();
            LOGGER.error(msg, e);
            throw new FalhaEntregaException(msg, e);
        }
    }

    @Override
    protected void entregarCancelamentoImpl(String xmlCancelamento, String nomeArquivoRenomeado) throws FalhaEntregaException {
    }

    @Override
    protected void entregarEventoImpl(String xmlEvento, String nomeArquivoRenomeado) throws FalhaEntregaException {
    }

    /**
     * Captures the digits right after an opening xPed tag. For example, <xPed>4521-A</xPed> yields
     * 4521, while <xPed>PED-9</xPed> does not match because a letter follows the tag.
     */
    private static final Pattern patternNumeroPedido = Pattern.compile("<xPed>([0-9]{1,})");

    /**
     * Uses find, so the first matching xPed occurrence anywhere in the document wins.
     */
    private String getNumeroPedido(String conteudoXML) {
        Matcher matcherXML = patternNumeroPedido.matcher(conteudoXML);
        if(matcherXML.find()) {
            return matcherXML.group(1);
        }
        return null;
    }

    @Override
    public String serializar() {
        return super.serializar();
    }

}
