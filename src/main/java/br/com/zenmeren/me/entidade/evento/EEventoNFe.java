/*
 * JPA entity for rows of the eventos_nfe table, adding closing data, driver data, requested items
 * and several sub-event holders to the fields inherited from EEventoDFe. Values whose Java type
 * has no direct column (UF, UCpfCnpj) are persisted through paired adapter accessors that convert
 * to an IBGE code or an unmasked string and back. The event identifier is built lazily from the
 * inherited type, access key and sequence number and then cached. For cancellations of extension
 * requests, the identifier of the cancelled request is derived by swapping the type id inside this
 * event's identifier.
 */
package br.com.zenmeren.me.entidade.evento;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.OPERACAO;
import br.com.zenmeren.dfeholder.enums.TIPO_EVENTO_DFE;
import br.com.zenmeren.dfeholder.util.IChaveAcesso;
import br.com.zenmeren.me.entidade.evento.pagto_opr.EEventoMdfePagtoOperacao;
import br.com.zenmeren.util.Numero;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * Mapping annotations sit on the getters, so column values are read from and written back through
 * the accessor pairs below rather than straight from the fields.
 */
@Entity
@Table(name = "eventos_nfe")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class EEventoNFe extends EEventoDFe {

    private static final Logger log = Logger.getLogger(EEventoNFe.class);
    private static final long serialVersionUID = -6355514608232100438L;

    private EEventoNFeEPEC evEPEC;
    private String idEvento;
    /**
     * Created once and never reassigned, because setItensPedido copies into it, so getItensPedido
     * never returns null.
     */
    private Map<String, String> itensPedido = new HashMap<String, String>();
    private EEventoNfeComprovanteEntrega evComprovanteEntrega;
    private EEventoNfeCancComprovanteEntrega evCancComprovanteEntrega;
    private Date dtEncerramento;
    private UF ufEncerramento;
    private Integer codMunEncerramento;
    private String nomeCondutor;
    private UCpfCnpj cpfCondutor;
    private EEventoMdfeInclusaoDfe evInclusaoDfe;
    private EEventoMdfePagtoOperacao evPagtoOperacao;
    private EEventoMdfeAlteracaoPagamentoServico evMdfeAlteracaoPagamentoServico;
    private IChaveAcesso chaveAcessoRef;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "data_encerramento")
    public Date getDtEncerramento() {
        return dtEncerramento;
    }

    @Transient
    public UF getUfEncerramento() {
        return ufEncerramento;
    }

    /**
     * Persisted form of ufEncerramento. A null UF gives a null column, otherwise its IBGE code.
     */
    @Column(name = "uf_encerramento")
    public Integer getUfEncerramentoInt() {
        return (getUfEncerramento() != null) ? getUfEncerramento().getCodIbge() : null;
    }

    @Column(name = "mun_encerramento")
    public Integer getCodMunEncerramento() {
        return codMunEncerramento;
    }

    public void setDtEncerramento(Date dtEncerramento) {
        this.dtEncerramento = dtEncerramento;
    }

    public void setUfEncerramento(UF ufEncerramento) {
        this.ufEncerramento = ufEncerramento;
    }

    /**
     * Inverse of getUfEncerramentoInt, used when loading. A null column leaves the UF null instead
     * of calling UF.fromCodigo.
     */
    public void setUfEncerramentoInt(Integer codUfEncerramento) {
        setUfEncerramento((codUfEncerramento != null)
                ? UF.fromCodigo(codUfEncerramento) : null);
    }

    public void setCodMunEncerramento(Integer codMunEncerramento) {
        this.codMunEncerramento = codMunEncerramento;
    }

    @Column(name = "nome_condutor")
    public String getNomeCondutor() {
        return nomeCondutor;
    }

    public void setNomeCondutor(String nomeCondutor) {
        this.nomeCondutor = nomeCondutor;
    }

    @Transient
    public UCpfCnpj getCpfCondutor() {
        return cpfCondutor;
    }

    public void setCpfCondutor(UCpfCnpj cpfCondutor) {
        this.cpfCondutor = cpfCondutor;
    }

    /**
     * The CPF is stored without its mask. A missing CPF yields a null column.
     */
    @Column(name = "cpf_condutor")
    public String getCpfCondutorString() {
        if (getCpfCondutor() != null) {
            return getCpfCondutor().getNoMask();
        } else {
            return null;
        }
    }

    /**
     * A null or blank column clears the CPF instead of building a UCpfCnpj from an empty value.
     */
    public void setCpfCondutorString(String cpfCondutorString) {
        if (StringUtils.isNotBlank(cpfCondutorString)) {
            setCpfCondutor(new UCpfCnpj(cpfCondutorString));
        } else {
            setCpfCondutor(null);
        }
    }

    @Transient
    public EEventoMdfeInclusaoDfe getEvInclusaoDfe() {
        return evInclusaoDfe;
    }

    public void setEvInclusaoDfe(EEventoMdfeInclusaoDfe evInclusaoDfe) {
        this.evInclusaoDfe = evInclusaoDfe;
    }

    @Transient
    public EEventoMdfePagtoOperacao getEvPagtoOperacao() {
        return evPagtoOperacao;
    }

    public void setEvPagtoOperacao(EEventoMdfePagtoOperacao evPagtoOperacao) {
        this.evPagtoOperacao = evPagtoOperacao;
    }

    @Transient
    public EEventoNFeEPEC getEvEPEC() {
        return evEPEC;
    }

    public void setEvEPEC(EEventoNFeEPEC evEPEC) {
        this.evEPEC = evEPEC;
    }

    @Transient
    public String getIdEvento() {
        // The identifier is computed only while the field is blank and then kept, so changing the
        // type, key or sequence afterwards does not alter it. getTipoEventoLong() and
        // getNumSeqEvento() must be non-null here or this line throws NullPointerException.
        if (StringUtils.isBlank(this.idEvento)) {
            // For example, type 123, key K and sequence 1 give "ID123" followed by K and then 1
            // formatted with the pattern "00".
            this.idEvento = "ID" + getTipoEventoLong().toString() + getChaveAcessoString() + Numero.formatar(this.getNumSeqEvento().intValue(), "00");
        }
        return this.idEvento;
    }

    @Transient
    public TIPO_EVENTO_DFE getTpEventoOriginalDoCanc() {
        TIPO_EVENTO_DFE tpEventoProrrog = null;

        // Only the two extension-request cancellation types map to an original type. Any other
        // type returns null. A null getTipoEvento() makes the switch throw NullPointerException.
        switch (this.getTipoEvento()) {
            case CANCELAMENTO_PEDIDO_PRORROGACAO_1_PRAZO:
                tpEventoProrrog = TIPO_EVENTO_DFE.PEDIDO_PRORROGACAO_1_PRAZO;
                break;
            case CANCELAMENTO_PEDIDO_PRORROGACAO_2_PRAZO:
                tpEventoProrrog = TIPO_EVENTO_DFE.PEDIDO_PRORROGACAO_2_PRAZO;
                break;
        }

        return tpEventoProrrog;
    }

    @Transient
    public String getIdPedidoCancelado() {
        // Non-cancellation events have no cancelled request, so this returns null before any
        // identifier work.
        if (!this.getTipoEvento().isProrrogacaoCanc()) {
            return null;
        }

        TIPO_EVENTO_DFE tpEventoProrrog = this.getTpEventoOriginalDoCanc();

        // The cancelled request's identifier is this event's identifier with every occurrence of
        // this type's id text replaced by the original request type's id text.
        return this.getIdEvento()
                .replace(this.getTipoEvento().getTipoId().toString(), tpEventoProrrog.getTipoId().toString());
    }

    /**
     * Itens do pedido do EVENTO -- PEDIDO PRORROGACAO. Map < numItem, qtdeItem >
     */
    @Transient
    public Map<String, String> getItensPedido() {
        return itensPedido;
    }

    /**
     * Putting an item number that is already present overwrites its earlier quantity.
     */
    public void addItemPedido(String numItem, String qtdeItem) {
        this.itensPedido.put(numItem, qtdeItem);
    }

    public void setItensPedido(Map<String, String> itensPedido) {
        // The existing map is cleared and refilled rather than replaced, so references previously
        // returned by getItensPedido see the new contents. A null argument throws at putAll.
        this.itensPedido.clear();
        this.itensPedido.putAll(itensPedido);
    }

    @Override
    public void setVersaoEventoString(String versaoEvento) {
        log.debug("Setando versao string: " + versaoEvento);
        // A null or blank version string leaves the current version untouched.
        if (StringUtils.isNotBlank(versaoEvento)) {
            br.com.zenmeren.dfeholder.enums.VERSAO_ME versaoME = br.com.zenmeren.dfeholder.enums.VERSAO_ME
                    .from(versaoEvento, MODELO_ME.NFE, OPERACAO.EVENTO);
            if (versaoME != null) {
                log.debug("A versaoME que foi obtida: " + versaoME.name());
                this.setVersaoEvento(versaoME);
            } else {
                // A string that matches no version for this model and operation still sets a
                // version: it falls back to NFE_EVENTO_1_00 with a warning.
                log.warn("Versao incompativel com modelo de documento e operacao. Utilizarei a padrao 1.00");
                this.setVersaoEvento(br.com.zenmeren.dfeholder.enums.VERSAO_ME.NFE_EVENTO_1_00);
            }
        }
    }

    @Transient
    public IChaveAcesso getChaveAcessoRef() {
        return this.chaveAcessoRef;
    }

    public void setChaveAcessoRef(IChaveAcesso chaveAcessoRef) {
        this.chaveAcessoRef = chaveAcessoRef;
    }

    @Transient
    public EEventoNfeComprovanteEntrega getEvComprovanteEntrega() {
        return this.evComprovanteEntrega;
    }

    public void setEvComprovanteEntrega(EEventoNfeComprovanteEntrega evComprovanteEntrega) {
        this.evComprovanteEntrega = evComprovanteEntrega;
    }

    @Transient
    public EEventoNfeCancComprovanteEntrega getEvCancComprovanteEntrega() {
        return this.evCancComprovanteEntrega;
    }

    public void setEvCancComprovanteEntrega(
            EEventoNfeCancComprovanteEntrega evCancComprovanteEntrega) {
        this.evCancComprovanteEntrega = evCancComprovanteEntrega;
    }

    /**
     * Like the other sub-event holders, this value is filled only by the caller through the setter
     * and is not loaded from this entity's table.
     */
    @Transient
    public EEventoMdfeAlteracaoPagamentoServico getEvMdfeAlteracaoPagamentoServico() {
        return evMdfeAlteracaoPagamentoServico;
    }

    public void setEvMdfeAlteracaoPagamentoServico(
            EEventoMdfeAlteracaoPagamentoServico evMdfeAlteracaoPagamentoServico) {
        this.evMdfeAlteracaoPagamentoServico = evMdfeAlteracaoPagamentoServico;
    }
}
