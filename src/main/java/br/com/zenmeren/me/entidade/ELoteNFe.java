/*
 * JPA entity for an electronic invoice batch, stored in table nf_lote and joined to its parent row
 * by id_lote. It builds its own message and link objects and works out the batch model from the
 * messages linked to it.
 */
package br.com.zenmeren.me.entidade;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;

import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.OneToMany;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@Table( name = "nf_lote" )
@PrimaryKeyJoinColumn( name = "id_lote" )
@Cache( usage = CacheConcurrencyStrategy.READ_WRITE )
public class ELoteNFe
        extends
        ELotePojo
{
    private static final long serialVersionUID = -2257989281632447147L;
    private MODELO_ME modelo;

    /**
     * The model set here is replaced by getModelo as soon as the batch holds a linked message.
     */
    public ELoteNFe(MODELO_ME modelo) {
        this.modelo = modelo;
    }

    public ELoteNFe() {
    }

    public ELoteNFe(String mod) {
        // Turns the text code into a model with MODELO_ME.fromString, then hands it to the model
        // constructor.
        this(MODELO_ME.fromString(mod));
    }

    /**
     * Casts the inherited list without a check. Cascade ALL saves and deletes link rows together
     * with the batch.
     */
    @SuppressWarnings( "unchecked" )
    @OneToMany( mappedBy = "lote", targetEntity = ENFeLoteNFePojo.class, cascade = CascadeType.ALL )
    @Cache( usage = CacheConcurrencyStrategy.READ_WRITE )
    @Override
    public List<ENFeLoteNFePojo> getListLoteMensagemEletronica() {
        return ( List<ENFeLoteNFePojo> ) listLoteMensagemEletronica;
    }

    @Override
    public ENFe newMensagemEletronica() {
        return new ENFe();
    }

    @Override
    public ENFeLoteNFePojo newLoteMensagemEletronica() {
        // The link starts out bound to this batch, which fills the "lote" side named in mappedBy.
        return new ENFeLoteNFePojo( this );
    }

    /**
     * Takes the model from the first message of the batch; falls back to the stored model, or NFE if none.
     */
    @Transient
    @Override
    public MODELO_ME getModelo() {
        // Each call writes the first message's model into the field, so the stored value only
        // counts while the list is null or empty.
        if ( this.getListLoteMensagemEletronica() != null && !this.getListLoteMensagemEletronica().isEmpty()
                && this.getListLoteMensagemEletronica().get( 0 ) != null )
            modelo = this.getListLoteMensagemEletronica().get( 0 ).getMensagemEletronica().getModelo();
        else if ( modelo == null )
            modelo = MODELO_ME.NFE;
        return modelo;
    }

}
