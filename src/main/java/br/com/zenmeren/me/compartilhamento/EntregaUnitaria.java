/*
 * Holds one delivery job: a fiscal document, the authorization and cancellation file names, the
 * deliverers to use, and an automatic flag. documentoFiscal and dfeHolder are kept in step. The
 * constructor fills dfeHolder when the document is a DFeHolder, setDfeHolder sets both fields, and
 * getDocumentoFiscal falls back to the holder when the document field is null.
 */
package br.com.zenmeren.me.compartilhamento;

import br.com.zenmeren.dfeholder.DFeHolder;
import br.com.zenmeren.dfeholder.DocumentoFiscal;

import java.util.List;

public class EntregaUnitaria {
    private DocumentoFiscal documentoFiscal;
    private DFeHolder dfeHolder;
    private String nomeArquivoAutorizacao;
    private String nomeArquivoCancelamento;
    private List<EntregadorDFe> entregadores;
    private boolean automatico;

    public EntregaUnitaria() {
        super();
    }

    @Deprecated
    public EntregaUnitaria(DocumentoFiscal documentoFiscal, String nomeArquivoAutorizacao, String nomeArquivoCancelamento,
            List<EntregadorDFe> entregadores) {
        // The deprecated constructor marks the job as automatic by default.
        this(documentoFiscal, nomeArquivoAutorizacao, nomeArquivoCancelamento, entregadores, true);
    }

    public EntregaUnitaria(DocumentoFiscal documentoFiscal, String nomeArquivoAutorizacao, String nomeArquivoCancelamento,
            List<EntregadorDFe> entregadores, boolean automatico) {
        super();
        this.documentoFiscal = documentoFiscal;
        this.nomeArquivoAutorizacao = nomeArquivoAutorizacao;
        this.nomeArquivoCancelamento = nomeArquivoCancelamento;
        this.entregadores = entregadores;
        this.automatico = automatico;

        // A document that is not a DFeHolder leaves dfeHolder null.
        if (documentoFiscal instanceof DFeHolder) {
            this.dfeHolder = (DFeHolder) documentoFiscal;
        }
    }

    public String getNomeArquivoAutorizacao() {
        return nomeArquivoAutorizacao;
    }

    public void setNomeArquivoAutorizacao(String nomeArquivoAutorizacao) {
        this.nomeArquivoAutorizacao = nomeArquivoAutorizacao;
    }

    public String getNomeArquivoCancelamento() {
        return nomeArquivoCancelamento;
    }

    public void setNomeArquivoCancelamento(String nomeArquivoCancelamento) {
        this.nomeArquivoCancelamento = nomeArquivoCancelamento;
    }

    public List<EntregadorDFe> getEntregadores() {
        return entregadores;
    }

    public void setEntregadores(List<EntregadorDFe> entregadores) {
        this.entregadores = entregadores;
    }

    public DocumentoFiscal getDocumentoFiscal() {
        // Restores the document from the holder when only the holder is set, for example after
        // setDocumentoFiscal(null).
        if (this.documentoFiscal == null && this.dfeHolder != null) {
            setDocumentoFiscal(dfeHolder);
        }

        return documentoFiscal;
    }

    /**
     * Leaves dfeHolder untouched, so a document that is not a holder set here sits alongside any
     * previously set holder.
     */
    public void setDocumentoFiscal(DocumentoFiscal dfeHolder) {
        this.documentoFiscal = dfeHolder;
    }

    public DFeHolder getDfeHolder() {
        return dfeHolder;
    }

    public void setDfeHolder(DFeHolder dfeHolder) {
        // Setting the document first keeps both fields equal; a null argument clears both.
        setDocumentoFiscal(dfeHolder);

        this.dfeHolder = dfeHolder;
    }

    public boolean isAutomatico() {
        return automatico;
    }

    public void setAutomatico(boolean automatico) {
        this.automatico = automatico;
    }
}
