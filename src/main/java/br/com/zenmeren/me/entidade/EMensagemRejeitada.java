/*
 * Maps a rejected message record onto the table eng_mensagem_rejeitada as a JPA entity, with the
 * mapping annotations on the getters so that persistence reads and writes through the accessors.
 * Typed values are kept in fields but stored as simpler columns: the message type and the model as
 * integers through the getTipoMensagemInt and getModeloInt pairs, and the CNPJ as a string exposed
 * as UCpfCnpj. The enum-typed and derived getters are marked transient. Both reason texts pass
 * through Texto.truncar with a limit of 3999.
 */
package br.com.zenmeren.me.entidade;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.util.Texto;
import br.com.zenmeren.util.UCpfCnpj;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.utils.core.domain.base.TransferObject;

//@formatter:off
/** Representa todas as mensagens descartadas/rejeitadas. Uma mensagem é rejeitada quando o programa não conseguir identificar detalhes dela.
 * <br/>Em geral a causa da rejeição acontece quando é identificado um erro crítico na aplicação. 
Caso o problema ocorra apenas 1 vez, tente enviar novamente a mesma mensagem e observe o resultado. Se continuar a dar problema, caso possível envie a mensagem original ou contate o Suporte Técnico.
 * */
//@formatter:on
@Entity
@Table(name = "eng_mensagem_rejeitada")
public class EMensagemRejeitada extends TransferObject<Long> {

    /** Serial */
    private static final long serialVersionUID = 382687063629271676L;

    private String nome;
    private String numDfe;
    private String serieDfe;
    private Date dataOcorrencia;
    private String motivo;
    private String motivoDetalhe;
    private String cnpjMensagemString;
    private byte[] conteudo;
    private TipoMensagem tipoMensagem;
    private String hash;
    private MODELO_ME modelo;

    /**
     * Type codes are not unique: ENTRADA_MOTOR and ENTRADA_EXTRATOR_SAP both carry 1.
     */
    public static enum TipoMensagem {

        ENTRADA_RECEBE(0, "Entrada pelo Oobj-Recebe"),
        ENTRADA_MOTOR(1, "Entrada pelo Motor de Serviços"),
        ENTRADA_IMPORTACAO(2, "Entrada pelo Oobj-Importação"),
        ENTRADA_EXTRATOR_SAP(1, "Entrada pelo extrator SAP");

        private final Integer valor;
        private final String descricao;

        private TipoMensagem(Integer valor, String descricao) {
            this.valor = valor;
            this.descricao = descricao;
        }

        public final Integer getValor() {
            return this.valor;
        }

        public final String getDescricao() {
            return this.descricao;
        }

        /**
         * Walks values() in declaration order and returns the first match, so 1 always resolves to
         * ENTRADA_MOTOR, never ENTRADA_EXTRATOR_SAP. An unknown code such as 7 returns null.
         */
        public static TipoMensagem fromValue(final int value) {
            for (TipoMensagem tpMensagem : TipoMensagem.values()) {
                if (tpMensagem.getValor() == value) {
                    return tpMensagem;
                }
            }

            return null;
        }

        /**
         * Integer.parseInt throws NumberFormatException for null or non-numeric text such as "x".
         */
        public static TipoMensagem fromValue(final String value) {
            return fromValue(Integer.parseInt(value));
        }
    }

    /**
     * Matches ".xml" anywhere and case-sensitively, so "nota.xml.bak" gives true and "NOTA.XML"
     * gives false. A null conteudo or nome always gives false.
     */
    @Transient
    public boolean isPossuiConteudoXml() {
        if (this.conteudo != null && this.nome != null && this.nome.contains(".xml")) {
            return true;
        }
        return false;
    }

    @Override
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "seq_id_mensagem_rejeitada")
    @SequenceGenerator(name = "seq_id_mensagem_rejeitada", allocationSize = 10, sequenceName = "seq_id_mensagem_rejeitada")
    @Column(name = "id_mensagem")
    public Long getId() {
        return this.id;
    }

    @Column(name = "nome_mensagem")
    public String getNome() {
        return nome;
    }

    @Column(name = "data_ocorrencia")
    public Date getDataOcorrencia() {
        return dataOcorrencia;
    }

    @Column(name = "motivo", length = 5000)
    public String getMotivo() {
        // Applies Texto.truncar on read as well as in setMotivo, so the value returned here is cut
        // with the same 3999 limit as the setter.
        return Texto.truncar(motivo, 3999);
    }

    @Column(name = "motivo_detalhe", length = 4000)
    public String getMotivoDetalhe() {
        return Texto.truncar(this.motivoDetalhe, 3999);
    }

    @Transient
    public String getMotivoDetalheHtml() {
        String md = getMotivoDetalhe();
        // Places an hr after each newline, e.g. "a\nb" becomes "a\n<hr width=\"80%\" />b". A null
        // detail yields "" rather than null.
        return (md == null ? "" : md.replaceAll("\n", "\n<hr width=\"80%\" />"));
    }

    public void setMotivoDetalhe(final String motivoDetalhe) {
        this.motivoDetalhe = Texto.truncar(motivoDetalhe, 3999);
    }

    @Column(name = "cnpj_mensagem")
    public String getCnpjMensagemString() {
        return cnpjMensagemString;
    }

    @Column
    public byte[] getConteudo() {
        return conteudo;
    }

    /** @return A representação númerica do enum TipoMensagem */
    @Column(name = "tipo_mensagem")
    public Integer getTipoMensagemInt() {
        // @formatter:off
        return getTipoMensagem() != null
                ? getTipoMensagem().getValor()
                : null;
        // @formatter:on
    }

    /**
     * Stores the type by code, so a code read back as 1 becomes ENTRADA_MOTOR even when
     * ENTRADA_EXTRATOR_SAP was saved. An unknown code leaves the type null.
     */
    public void setTipoMensagemInt(Integer tipoMensagemInt) {
        // @formatter:off
        setTipoMensagem(tipoMensagemInt != null
                ? TipoMensagem.fromValue(tipoMensagemInt)
                : null);
        // @formatter:on
    }

    @Transient
    public TipoMensagem getTipoMensagem() {
        return tipoMensagem;
    }

    public void setTipoMensagem(TipoMensagem tipoMensagem) {
        this.tipoMensagem = tipoMensagem;
    }

    public void setConteudo(byte[] conteudo) {
        this.conteudo = conteudo;
    }

    public void setCnpjMensagemString(final String cnpjMensagemString) {
        this.cnpjMensagemString = cnpjMensagemString;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public void setDataOcorrencia(final Date dataOcorrencia) {
        this.dataOcorrencia = dataOcorrencia;
    }

    public void setMotivo(final String motivo) {
        this.motivo = Texto.truncar(motivo, 3999);
    }

    @Transient
    public UCpfCnpj getCnpjMensagem() {
        // Builds a new UCpfCnpj on every call from the stored string.
        return (cnpjMensagemString == null ? null : new UCpfCnpj(this.cnpjMensagemString));
    }

    public void setCnpjMensagem(final UCpfCnpj cnpjMensagem) {
        // Keeps the getNoMask form, which is the form the cnpj_mensagem column receives.
        this.cnpjMensagemString = (cnpjMensagem == null ? null : cnpjMensagem.getNoMask());
    }

    @Column(name = "conteudo_hash", length = 32)
    public String getHash() {
        return hash;
    }

    public void setHash(final String hash) {
        this.hash = hash;
    }

    @Column(name = "modelo")
    public Integer getModeloInt() {
        // A null model is stored as a null column value instead of a code.
        return getModelo() != null ? getModelo().getCodigoModeloAsInteger() : null;
    }

    public void setModeloInt(final Integer modeloInt) {
        // Passes the column value, including null, straight to MODELO_ME.fromCodigo.
        setModelo(MODELO_ME.fromCodigo(modeloInt));
    }

    @Transient
    public MODELO_ME getModelo() {
        return modelo;
    }

    public void setModelo(final MODELO_ME modelo) {
        this.modelo = modelo;
    }

    @Column(name = "num_dfe")
    public String getNumDfe() {
        return this.numDfe;
    }

    public void setNumDfe(String numeroDfe) {
        this.numDfe = numeroDfe;
    }

    @Column(name = "serie_dfe")
    public String getSerieDfe() {
        return this.serieDfe;
    }

    public void setSerieDfe(String serieDfe) {
        this.serieDfe = serieDfe;
    }

    @Override
    public String toString() {
        // Lists only cnpj, motivo and nome, so conteudo and the other fields stay out of log
        // output. Motivo comes through its getter and therefore shows the value cut by
        // Texto.truncar.
        ToStringBuilder st = new ToStringBuilder(this);
        // @formatter:off
        st.append("cnpj", getCnpjMensagemString())
          .append("motivo", getMotivo())
          .append("nome", getNome());
        // @formatter:on
        return st.toString();
    }
}
