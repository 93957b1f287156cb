/*
 * Persists events as JPA entities in the single "evento" table, where a discriminator column
 * separates plain rows ("evento") from subclass rows such as print events ("evento_impr"). Callers
 * create an event through newInstance, which picks the subclass from a TipoEvento, then set the
 * name, timestamp and user links before saving. The event kind is not stored: getTipoEvento works
 * it out again from the runtime subclass on every call. NomeEvento supplies event names as message
 * keys, and its getValue turns each key into text through the MessageResources configuration.
 */
package br.com.zenmeren.me.entidade;

import br.com.zenmeren.nfe.entidade.EUsuario;
import br.com.zenmeren.util.config.ConfigPool;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

import org.utils.core.domain.base.TransferObject;

/**
 * Mapping annotations sit on the getters, so the provider reads and writes state through the
 * getter/setter pairs, and each persisted getter needs a matching setter.
 */
@Entity
@Table( name = "evento" )
@Inheritance(strategy=InheritanceType.SINGLE_TABLE)
@DiscriminatorValue(value = "evento")
public class EEvento extends TransferObject<Long>{

	private static final long serialVersionUID = 5615265833518862251L;

	private String nome;
	private Date dataHora;
	private EUsuario usuario;
	private EUsuario usuarioAlterado;
	
	private TipoEvento tipoEvento;

	public EEvento(){
	}

	/**
	 * Used by newInstance; the stored kind only matters for a plain EEvento, because the
	 * subclasses get theirs from getTipoEvento.
	 */
	public EEvento(TipoEvento tipoEvento){
		this.tipoEvento = tipoEvento;
	}

	
	/**
	 * Ids come from the database sequence seq_id_evento; with allocationSize 20 the provider hands
	 * out 20 ids per sequence call, so saved ids can show gaps.
	 */
	@Override
	@Id
	@GeneratedValue(strategy=GenerationType.AUTO, generator="seq_id_evento")
	@SequenceGenerator(name="seq_id_evento", allocationSize = 20, sequenceName="seq_id_evento")
	public Long getId() {
		return id;
	}

	/**
	 * Mapped as a NOT NULL column, so a null name is rejected when the row is written.
	 */
	@Column(nullable = false)
	public String getNome() {
		return nome;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}
	
	/**
	 * Stored with both date and time (TIMESTAMP) in column data_hora, which is also NOT NULL.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	@Column(nullable = false, name = "data_hora")
	public Date getDataHora() {
		return dataHora;
	}
	
	public void setDataHora(Date dataHora) {
		this.dataHora = dataHora;
	}

	/**
	 * Foreign key id_usuario; with no optional=false the link may be left null.
	 */
	@ManyToOne
	@JoinColumn(name="id_usuario")
	public EUsuario getUsuario() {
		return usuario;
	}
	
	public void setUsuario(EUsuario usuario) {
		this.usuario = usuario;
	}
	
	/**
	 * A second, independent link to EUsuario through id_usuario_alterado; it may point at the same
	 * user as getUsuario.
	 */
	@ManyToOne
	@JoinColumn(name="id_usuario_alterado")
	public EUsuario getUsuarioAlterado() {
		return usuarioAlterado;
	}
	
	public void setUsuarioAlterado(EUsuario usuarioAlterado) {
		this.usuarioAlterado = usuarioAlterado;
	}
	

	/**
	 * The runtime class wins over the stored field. For example, an EEventoImpressao returns
	 * EVENTO_IMPRESSAO even after setTipoEvento(EVENTO_USUARIO). Only a plain EEvento returns the
	 * value given to its constructor or setter.
	 */
	@Transient
	public TipoEvento getTipoEvento() {

		if (this instanceof EEventoImpressao)
			tipoEvento = TipoEvento.EVENTO_IMPRESSAO;
		
		else if (this instanceof EEventoTipoEmissao)
			tipoEvento = TipoEvento.EVENTO_TIPO_EMISSAO;

		else if (this instanceof EEventoMeRecebida)
			tipoEvento = TipoEvento.EVENTO_RECEBE;

		else if (this instanceof EEventoUsuario)
			tipoEvento = TipoEvento.EVENTO_USUARIO;

		return tipoEvento;
	}

	public void setTipoEvento(TipoEvento tipoEvento) {
		this.tipoEvento = tipoEvento;
	}

	/**
	 * Maps each TipoEvento constant to its subclass and passes the kind to that subclass's
	 * constructor. A null kind gives a plain EEvento with no kind, so
	 * newInstance(null).getTipoEvento() returns null.
	 */
	public static EEvento newInstance(TipoEvento tipoEvento) {
		
		if(tipoEvento != null) {
			
			EEvento evento = null;
			
			switch (tipoEvento) {
	
			case EVENTO_IMPRESSAO:
	
				evento = new EEventoImpressao(tipoEvento);
	
				break;
	
			case EVENTO_TIPO_EMISSAO:
	
				evento = new EEventoTipoEmissao(tipoEvento);
	
				break;
	
			case EVENTO_RECEBE:
	
				evento = new EEventoMeRecebida(tipoEvento);
	
				break;
				
			case EVENTO_USUARIO:
				evento = new EEventoUsuario(tipoEvento);
				break;
	
			}
	
			// The switch has a case for all four constants, so evento is not null here; a constant
			// added to TipoEvento without a case would make this return null.
			return evento;
		}
		
		return new EEvento(tipoEvento);
	}
	
	
	/**
	 * Decides which subclass newInstance builds; value is a fixed label returned as is, unlike
	 * NomeEvento, which looks up its text.
	 */
	public static enum TipoEvento {
		
		EVENTO_IMPRESSAO("Evento de Impressão"),
		EVENTO_TIPO_EMISSAO("Evento de Tipo de Emissão"),
		EVENTO_RECEBE("Evento do Recebe"),
		EVENTO_USUARIO("Evento do Usuário");
		
		private final String value;

		private TipoEvento(String vlr) {
			this.value = vlr;
		}
		
		public String getValue() {
			return this.value;
		}

		/**
		 * Each of these is* helpers returns true for exactly one constant.
		 */
		public boolean isEventoImpressao() {

			switch (this) {

			case EVENTO_IMPRESSAO:
				return true;

			default:
				return false;
			}
		}

		public boolean isEventoTipoEmissao() {

			switch (this) {

			case EVENTO_TIPO_EMISSAO:
				return true;

			default:
				return false;
			}
		}
		
		public boolean isEventoUsuario() {

			switch (this) {

			case EVENTO_USUARIO:
				return true;

			default:
				return false;
			}
		}
		
		public boolean isEventoRecebe() {

			switch (this) {

			case EVENTO_RECEBE:
				return true;

			default:
				return false;
			}
		}
	}
	
	
	/**
	 * The constants hold message keys, not display text; getValue fetches the text from
	 * configuration.
	 */
	public static enum NomeEvento {

		IMPRIMIR_FS("oobj.evento.imprimir.fs"),

		IMPRIMIR_FSDA("oobj.evento.imprimir.fsda"),
		
		IMPRIMIR_DPEC("oobj.evento.imprimir.dpec"),

		IMPRIMIR_EPEC("oobj.evento.imprimir.epec"),
		
		IMPRIMIR_SVC("oobj.evento.imprimir.svc"),

		IMPRIMIR_OFF("oobj.evento.imprimir.off"),

		IMPRIMIR("oobj.evento.imprimir"),

		REIMPRIMIR("oobj.evento.reimprimir"),

		REENVIAR("oobj.evento.reenviar"),

		CANCELAR("oobj.evento.cancelar"),

		REGISTRAR_EVENTO("oobj.evento.eventonfe"),

		GERAR_DAME("oobj.evento.gerar.dame"),

		DOWNLOAD_XML("oobj.evento.download.xml"),

		ENVIAR_POR_EMAIL("oobj.evento.enviar.por.email"),

		ENVIAR_POR_WEBSERVICE("oobj.evento.enviar.por.webservice"),

		// EVENTOS DE TIPO EMISSAO
		ALTERAR_TIPO_EMISSAO_NORMAL("oobj.evento.alterar.tipo.emissao.normal"),

		ALTERAR_TIPO_EMISSAO_FS("oobj.evento.alterar.tipo.emissao.fs"),

		ALTERAR_TIPO_EMISSAO_DPEC("oobj.evento.alterar.tipo.emissao.dpec"),

		ALTERAR_TIPO_EMISSAO_SCAN("oobj.evento.alterar.tipo.emissao.scan"),

		ALTERAR_TIPO_EMISSAO_SVC("oobj.evento.alterar.tipo.emissao.svc"),

		ALTERAR_TIPO_EMISSAO_FSDA("oobj.evento.alterar.tipo.emissao.fsda"),

		ALTERAR_TIPO_EMISSAO_OFFLINE_NFCE("oobj.evento.alterar.tipo.emissao.offline"),
		
		REGISTRO_MANIFESTO_DESTINATARIO("oobj.evento.registro.manifesto.destinatario"),
		
		REENTREGA_DOCUMENTO("oobj.evento.reentrega.documento"),
		
		// EVENTOS USUARIO
		
		ALTERAR_USUARIO("oobj.evento.usuario.alterado"),
		
		CERTIFICADO_UPLOAD("oobj.evento.certificado.upload"),

		CERTIFICADO_REMOVIDO("oobj.evento.certificado.removido");
		
		
		private final String value;
		
		private NomeEvento(String vlr) {
			this.value = vlr;
		}
		
		public String getValue() {
			// Reads the MessageResources configuration on every call and returns the property
			// stored under the key, so the result depends on that configuration.
			return ConfigPool.getConfig("MessageResources").getProperty(value);
		}

		public boolean isStatusReenviar() {
			switch (this) {
			case REENVIAR:
				return true;
			default:
				return false;
			}
		}
		
		public boolean isStatusEnviarEmail() {
			return this.equals(ENVIAR_POR_EMAIL);
		}
		
		public boolean isStatusEnviarWebservice() {
			return this.equals(ENVIAR_POR_WEBSERVICE);
		}
		
		/**
		 * True for these six names only; IMPRIMIR_EPEC and IMPRIMIR_OFF return false.
		 */
		public boolean isStatusImprimir() {
			switch (this) {
			case IMPRIMIR:
			case REIMPRIMIR:
			case IMPRIMIR_FS:
			case IMPRIMIR_FSDA:
			case IMPRIMIR_DPEC:
			case IMPRIMIR_SVC:
				return true;
			default:
				return false;
			}
		}
		
		public boolean isStatusGerarDame(){
			switch (this) {
			case GERAR_DAME:
				return true;
			default:
				return false;
			}
		}
		
		public boolean isStatusDownloadXml(){
			switch (this) {
			case DOWNLOAD_XML:
				return true;
			default:
				return false;
			}
		}
		
		public boolean isStatusCancelar(){
			switch (this) {
			case CANCELAR:
				return true;
			default:
				return false;
			}
		}
		
		/**
		 * Groups the two certificate names, upload and removal.
		 */
		public boolean isEventoCertificado(){
			switch (this) {
			case CERTIFICADO_UPLOAD:
			case CERTIFICADO_REMOVIDO:
				return true;
			default:
				return false;
			}
		}
	};
}
