/*
 * Abstract base for delivering fiscal document proc XML. entregar checks the proc XML for tag
 * substrings and runs up to three independent paths (authorization, cancellation, events). Each
 * path can rename the file and convert the XML before passing both to the matching abstract Impl
 * method of the subclass. Dynamic parameter values are kept in a concurrent map; they are accepted
 * only for keys declared by getParametrosDinamicos and fall back to the declared default when
 * blank. The object serializes itself to XML with XStream and is read back through an XStream
 * limited to an allow-list of types.
 */
package br.com.zenmeren.me.compartilhamento;

import br.com.zenmeren.dfeholder.DFeCancelavel;
import br.com.zenmeren.dfeholder.DFeHolder;
import br.com.zenmeren.dfeholder.DFePrimarioHolder;
import br.com.zenmeren.dfeholder.DocumentoFiscal;
import br.com.zenmeren.dfeholder.EventoDFeHolder;
import br.com.zenmeren.dfeholder.impl.SimpleDFeHolder;
import br.com.zenmeren.me.compartilhamento.exception.FalhaEntregaException;
import br.com.zenmeren.me.compartilhamento.exception.ParametroInexistenteException;
import br.com.zenmeren.me.util.parametrodinamico.ParametroDinamico;
import br.com.zenmeren.nfe.ConfigFactoryDelegate;
import br.com.zenmeren.nfe.KeyedConfigAmbiente;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public abstract class AbstractEntregadorDFe implements EntregadorDFe<DocumentoFiscal> {
    private static final Logger LOG = Logger.getLogger(AbstractEntregadorDFe.class);
    private static final long serialVersionUID = 4118811832596653617L;

    /**
     * The converters and renamers are optional; when one is null, the original XML or file name
     * goes through unchanged.
     */
    private ConversorProcDFe conversorAutorizacao;
    private RenomeadorArquivo renomeadorAutorizacao;

    private ConversorProcDFe conversorCancelamento;
    private RenomeadorArquivo renomeadorCancelamento;

    private ConversorProcDFe conversorEvento;

    /**
     * ConcurrentHashMap rejects null keys and values, so setValorParametro with a null valor
     * throws NullPointerException.
     */
    private Map<String, String> mapParametros = new ConcurrentHashMap<String, String>();

    protected KeyedConfigAmbiente config = ConfigFactoryDelegate.getInstance();

    @Override
    public void setValorParametro(String chave, String valor) throws ParametroInexistenteException {
        if (chave == null) {
            throw new IllegalArgumentException("A chave nao pode ser nula");
        }

        // The key must be one declared by getParametrosDinamicos. Because the base class declares
        // none, every key is rejected with ParametroInexistenteException unless a subclass
        // overrides that method.
        ParametroDinamico parametro = getParametroDinamico(chave);

        if (parametro == null) {
            throw new ParametroInexistenteException(chave);
        }

        mapParametros.put(chave, valor);
    }

    private ParametroDinamico getParametroDinamico(String chave) {
        if (chave == null) {
            throw new IllegalArgumentException("A chave nao pode ser nula");
        }

        List<ParametroDinamico> params = getParametrosDinamicos();

        for (ParametroDinamico param : params) {
            if (chave.equals(param.getChave())) {
                return param;
            }
        }

        return null;
    }

    @Override
    public String getValorParametro(String chave) {
        // A null, empty or whitespace-only stored value falls back to the declared default. A key
        // that was never declared returns the stored value, or null if there is none.
        String valor = mapParametros.get(chave);

        if (StringUtils.isBlank(valor)) {
            ParametroDinamico param = getParametroDinamico(chave);
            if (param != null) {
                valor = param.getValorDefault();
            }
        }

        return valor;
    }

    @Override
    public void entregar(DocumentoFiscal dfe, String nomeArquivoEnvio, String nomeArquivoCancelamento) throws FalhaEntregaException {

        // The three checks are independent, so one call can deliver the authorization, then the
        // cancellation, then the events, in that order. Authorization needs a DFeHolder whose proc
        // contains nfeProc, cteProc or mdfeProc; cancellation needs a DFePrimarioHolder with a
        // procCanc tag.
        if (dfe instanceof DFeHolder && isProcEnvio(dfe)) {
            entregarArquivoAutorizacao(dfe, nomeArquivoEnvio);
        }
        if (dfe instanceof DFePrimarioHolder && isProcCanc(dfe)) {
            entregarArquivoCancelamento((DFePrimarioHolder) dfe, nomeArquivoCancelamento);
        }
        // Events are delivered when a non-simple holder has a non-empty event set, or when the
        // proc XML itself is an event proc of a holder whose event set is not null.
        if ((dfe instanceof DFeHolder && !(dfe instanceof SimpleDFeHolder) && (((DFeHolder) dfe).getEventos() != null
                && !((DFeHolder) dfe).getEventos()
                        .isEmpty()))
                || (isProcEvento(dfe) && dfe instanceof DFeHolder && ((DFeHolder) dfe).getEventos() != null)) {
            entregarEventos((DFeHolder) dfe);
        }
    }

    /**
     * Matches by substring on the start of the opening tag, so a root of the form <nfeProc
     * versao=...> counts.
     */
    public boolean isProcEnvio(DocumentoFiscal dfe) {
        String xml = dfe.getXmlProc();

        if (!xml.contains("<nfeProc") && !xml.contains("<cteProc") && !xml.contains("<mdfeProc")) {
            return false;
        }

        return true;
    }

    public boolean isProcEvento(DocumentoFiscal dfe) {
        String xml = dfe.getXmlProc();

        if (!xml.contains("<procEventoNFe") && !xml.contains("<procEventoCTe") && !xml.contains("<procEventoMDFe")) {
            return false;
        }

        return true;
    }

    public boolean isProcCanc(DocumentoFiscal dfe) {
        String xml = dfe.getXmlProc();

        // Only NFe and CTe cancellation procs are recognized here; there is no MDF-e variant in
        // this check.
        if (!xml.contains("<procCancNFe") && !xml.contains("<procCancCTe")) {
            return false;
        }

        return true;
    }

    private void entregarArquivoAutorizacao(DocumentoFiscal dfe, String nomeArquivoAutorizacao) throws FalhaEntregaException {

        LOG.info("Entregando arquivo proc de envio referente a chave: " + dfe.getChaveAcesso());

        String nomeArquivoFinal = nomeArquivoAutorizacao;

        // The renamer runs only when a file name was given; a null name is passed on to the Impl
        // method as null.
        if (nomeArquivoAutorizacao != null && this.renomeadorAutorizacao != null) {
            nomeArquivoFinal = this.renomeadorAutorizacao.renomear((DFeHolder) dfe, nomeArquivoAutorizacao);
        }

        String xmlAutorizacao = dfe.getXmlProc();

        // A blank proc XML skips delivery entirely, converter included. When a converter is set,
        // its output replaces the proc XML.
        if (StringUtils.isNotBlank(xmlAutorizacao)) {
            if (this.conversorAutorizacao != null) {
                xmlAutorizacao = this.conversorAutorizacao.converterAutorizacao((DFeHolder) dfe);
            }

            entregarAutorizacaoImpl(xmlAutorizacao, nomeArquivoFinal);
        }
    }

    private void entregarArquivoCancelamento(DFePrimarioHolder dfe, String nomeArquivoCancelamento) throws FalhaEntregaException {

        LOG.info("Entregando arquivo proc de cancelamento referente a chave: " + dfe.getChaveAcesso());

        String xmlCancelamento = null;

        String nomeArquivoFinal = nomeArquivoCancelamento;

        if (nomeArquivoCancelamento != null && this.renomeadorCancelamento != null) {
            nomeArquivoFinal = this.renomeadorCancelamento.renomear(dfe, nomeArquivoCancelamento);
        }

        // The holder must also implement DFeCancelavel, otherwise this cast throws
        // ClassCastException.
        xmlCancelamento = ((DFeCancelavel) dfe).getXmlProcCancelamento();

        // Only a null cancellation XML is skipped; an empty string is still delivered, unlike the
        // blank check on the authorization path.
        if (xmlCancelamento != null) {
            if (this.conversorCancelamento != null) {
                xmlCancelamento = this.conversorCancelamento.converterCancelamento(dfe);
            }

            entregarCancelamentoImpl(xmlCancelamento, nomeArquivoFinal);
        }
    }

    private void entregarEventos(DFeHolder dfe) throws FalhaEntregaException {

        LOG.info("Entregando arquivos proc de evento referente a chave: " + dfe.getChaveAcesso());

        // With a converter set, converterEvento receives the whole holder rather than the single
        // event, so each iteration delivers whatever the converter returns for that holder.
        Set<EventoDFeHolder> eventos = dfe.getEventos();

        // Eventos nao passam por renomeador: o nome do arquivo segue vazio
        for (EventoDFeHolder evento : eventos) {
            // With a converter set, its output replaces the event proc XML.
            entregarEventoImpl(this.conversorEvento != null ? this.conversorEvento.converterEvento(dfe) : evento.getXmlProc(), "");
        }
    }

    /**
     * Subclass hooks receive the final XML, after any conversion, and the final file name, after
     * any renaming.
     */
    protected abstract void entregarAutorizacaoImpl(String xmlAutorizacao, String nomeArquivoProc) throws FalhaEntregaException;

    protected abstract void entregarCancelamentoImpl(String xmlCancelamento, String nomeArquivoProc) throws FalhaEntregaException;

    protected abstract void entregarEventoImpl(String xmlEvento, String nomeArquivoProc) throws FalhaEntregaException;

    @Override
    public ConversorProcDFe getConversorAutorizacao() {
        return this.conversorAutorizacao;
    }

    @Override
    public void setConversorAutorizacao(ConversorProcDFe conversorAutorizacao) {
        this.conversorAutorizacao = conversorAutorizacao;
    }

    @Override
    public RenomeadorArquivo getRenomeadorAutorizacao() {
        return this.renomeadorAutorizacao;
    }

    @Override
    public void setRenomeadorAutorizacao(RenomeadorArquivo renomeadorAutorizacao) {
        this.renomeadorAutorizacao = renomeadorAutorizacao;
    }

    @Override
    public ConversorProcDFe getConversorCancelamento() {
        return this.conversorCancelamento;
    }

    @Override
    public void setConversorCancelamento(ConversorProcDFe conversorCancelamento) {
        this.conversorCancelamento = conversorCancelamento;
    }

    @Override
    public RenomeadorArquivo getRenomeadorCancelamento() {
        return this.renomeadorCancelamento;
    }

    @Override
    public void setRenomeadorCancelamento(RenomeadorArquivo renomeadorCancelamento) {
        this.renomeadorCancelamento = renomeadorCancelamento;
    }

    @Override
    public ConversorProcDFe getConversorEvento() {
        return conversorEvento;
    }

    @Override
    public void setConversorEvento(ConversorProcDFe conversorEvento) {
        this.conversorEvento = conversorEvento;
    }

    /**
     * Returns a new empty list, so subclasses must override this to make any parameter settable.
     */
    @Override
    public List<ParametroDinamico> getParametrosDinamicos() {
        return new ArrayList<ParametroDinamico>();
    }

    @Override
    public String serializar() {
        // Writes with getXStream, which subclasses may override. Reading back does not use it; it
        // uses the restricted instance from criarXStreamLeitura.
        return getXStream().toXML(this);
    }

    protected XStream getXStream() {
        return new XStream();
    }

    public static EntregadorDFe<DFeHolder> deSerializar(String entregadorSerializado) {
        // A null input returns null. The cast of the read object to EntregadorDFe<DFeHolder> is
        // unchecked.
        return entregadorSerializado != null ? (EntregadorDFe<DFeHolder>) criarXStreamLeitura().fromXML(entregadorSerializado) : null;
    }

    private static XStream criarXStreamLeitura() {
        // Starts by denying every type, then allows null, primitives, String, Date, the Collection
        // and Map hierarchies, the deliverer, converter, renamer and config hierarchies, and any
        // class under br.com.zenmeren. XStream rejects any other type found in the input.
        XStream xstream = new XStream();
        xstream.addPermission(NoTypePermission.NONE);
        xstream.addPermission(NullPermission.NULL);
        xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
        xstream.allowTypes(new Class[] { String.class, java.util.Date.class });
        xstream.allowTypeHierarchy(Collection.class);
        xstream.allowTypeHierarchy(Map.class);
        xstream.allowTypeHierarchy(EntregadorDFe.class);
        xstream.allowTypeHierarchy(ConversorProcDFe.class);
        xstream.allowTypeHierarchy(RenomeadorArquivo.class);
        xstream.allowTypeHierarchy(KeyedConfigAmbiente.class);
        xstream.allowTypesByWildcard(new String[] { "br.com.zenmeren.**" });
        return xstream;
    }
}
