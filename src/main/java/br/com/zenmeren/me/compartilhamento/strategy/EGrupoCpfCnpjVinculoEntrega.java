/*
 * JPA entity for rows of entrega_vinculo_grupo. Each row links optional emitter, recipient and
 * carrier CPF/CNPJ groups and an owning user to one delivery handler (EntregadorDFe). Annotations
 * sit on the getters, so the provider reads and writes state through them. The handler is not
 * mapped directly: it is stored as a serialized LOB string and rebuilt on load.
 */
package br.com.zenmeren.me.compartilhamento.strategy;

import br.com.zenmeren.me.compartilhamento.AbstractEntregadorDFe;
import br.com.zenmeren.me.compartilhamento.EntregadorDFe;
import br.com.zenmeren.nfe.entidade.EGrupoCpfCnpj;
import br.com.zenmeren.nfe.entidade.EUsuario;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.utils.core.domain.base.TransferObject;

@Table(name = "entrega_vinculo_grupo")
@Entity
public class EGrupoCpfCnpjVinculoEntrega extends TransferObject<Long> {

    private static final long serialVersionUID = -5243576313380982367L;

    private EGrupoCpfCnpj grupoEmitente;

    private EGrupoCpfCnpj grupoDestinatario;

    private EGrupoCpfCnpj grupoTransportador;

    private EUsuario usuarioDono;

    private EntregadorDFe entregador;

    /**
     * With allocationSize 1, each new row takes a fresh value from the database sequence.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "seq_id_entrega_vinculo_grupo")
    @SequenceGenerator(name = "seq_id_entrega_vinculo_grupo", allocationSize = 1, sequenceName = "seq_id_entrega_vinculo_grupo")
    @Column(name = "id_entrega_vinculo_grupo")
    @Override
    public Long getId() {
        return id;
    }

    /**
     * A null emitter group is valid; the native query in GrupoEmitDestTranspAssemblyStrategy
     * treats a null id_grupo_emit as matching any emitter. A null recipient group is treated the
     * same way there.
     */
    @ManyToOne
    @JoinColumn(name = "id_grupo_emit", nullable = true)
    public EGrupoCpfCnpj getGrupoEmitente() {
        return grupoEmitente;
    }

    public void setGrupoEmitente(EGrupoCpfCnpj grupoEmitente) {
        this.grupoEmitente = grupoEmitente;
    }

    @ManyToOne
    @JoinColumn(name = "id_grupo_dest", nullable = true)
    public EGrupoCpfCnpj getGrupoDestinatario() {
        return grupoDestinatario;
    }

    public void setGrupoDestinatario(EGrupoCpfCnpj grupoDestinatario) {
        this.grupoDestinatario = grupoDestinatario;
    }

    @ManyToOne
    @JoinColumn(name = "id_grupo_transp", nullable = true)
    public EGrupoCpfCnpj getGrupoTransportador() {
        return grupoTransportador;
    }

    public void setGrupoTransportador(EGrupoCpfCnpj grupoTransportador) {
        this.grupoTransportador = grupoTransportador;
    }

    /**
     * This join uses the user's username column, not a numeric id, and an owner is required.
     */
    @ManyToOne
    @JoinColumn(name = "login_usuario_dono", referencedColumnName = "username", nullable = false)
    public EUsuario getUsuarioDono() {
        return usuarioDono;
    }

    public void setUsuarioDono(EUsuario usuarioDono) {
        this.usuarioDono = usuarioDono;
    }

    /**
     * Marked transient so the provider ignores it; persistence goes only through
     * getEntregadorString and setEntregadorString.
     */
    @Transient
    public EntregadorDFe getEntregador() {
        return entregador;
    }

    public void setEntregador(EntregadorDFe entregador) {
        this.entregador = entregador;
    }

    /**
     * A null handler yields null here, and the column is non-null, so the handler must be set
     * before the entity is persisted.
     */
    @Lob
    @Column(name = "entregador", nullable = false)
    public String getEntregadorString() {
        return entregador != null ? entregador.serializar() : null;
    }

    /**
     * The provider calls this when loading a row, and it rebuilds the handler from the stored
     * text.
     */
    public void setEntregadorString(String entregadorSerializado) {
        setEntregador(AbstractEntregadorDFe.deSerializar(entregadorSerializado));
    }

}
