/*
 * Maps one row of the email_log table, recording a single attempt to deliver a fiscal document:
 * sender, recipients, subject, which attachments went out, the document's identifiers, the outcome
 * with any failure text, the origin and the delivery channel. The JPA annotations sit on the
 * getters, so the provider reads and writes through the getters and setters, and setter logic
 * (date copying, Boolean coercion, enum lookup) also runs when rows are loaded. The delivery
 * channel is stored as its display name through getFormaEntregaString and exposed as an enum
 * through the transient getFormaEntrega. The document model and the recipient CPF/CNPJ object are
 * derived on each call from stored strings and are never persisted.
 */
package br.com.zenmeren.mail.entidade;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_ORIGEM;
import br.com.zenmeren.dfeholder.enums.TipoEnvioEmail;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.email.OrigemEnvioEmail;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.utils.core.domain.base.TransferObject;

@Entity
@Table(name = "email_log")
public class ELogCompartilhamento extends TransferObject<Long> {

	private static final long serialVersionUID = 427545445108174387L;
	
	/**
	 * NUM_DOC_FISCAL, SERIE, CNPJ_EMITENTE, CNPJ_DESTINATARIO, NOME_DESTINATARIO, TIPO_ENVIO_EMAIL
	 * and CHAVE_ACESSO equal the names of properties mapped in this class. The other constants
	 * here match no property of this class.
	 */
	public static final String NUM_DOC_FISCAL = "numDocFiscal";
	public static final String SERIE = "serie";
	public static final String CNPJ_EMITENTE = "cnpjEmitente";
	public static final String CNPJ_DESTINATARIO = "cnpjDestinatario";
	public static final String NOME_DESTINATARIO = "nomeDestinatario";
	public static final String ENVIAR_DAME = "enviarDAME";
	public static final String ENVIAR_BOLETO = "enviarBoleto";
	public static final String TIPO_ENVIO_EMAIL = "tipoEnvioEmail";
	public static final String ENVIAR_DACCE = "enviarDacce";
	public static final String CHAVE_ACESSO = "chaveAcesso";
	/**
	 * This resolves to EMAIL's display name "e-mail" during class initialization, which is the
	 * same string getFormaEntregaString writes for the default channel.
	 */
	@Deprecated
	public static final String FORMA_ENTREGA_EMAIL = FORMA_ENTREGA.EMAIL.getNome();
	
	/**
	 * The status is stored by constant name (EnumType.STRING on getStatus), so renaming ENVIO_OK
	 * or FALHOU would leave existing rows unreadable. The descricao value is only a label and is
	 * not persisted.
	 */
	public static enum STATUS_ENVIO_EMAIL {
		ENVIO_OK("Enviado"), FALHOU("Falhou");

		private final String descricao;

		private STATUS_ENVIO_EMAIL(String descricao) {
			this.descricao = descricao;
		}

		public String getDescricao() {
			return descricao;
		}

		/**
		 * Returns a boxed value that is never null: true only for ENVIO_OK, false for FALHOU.
		 */
		public Boolean isEnviado() {
			if (this == STATUS_ENVIO_EMAIL.ENVIO_OK) {
				return true;
			}
			return false;
		}
	}
	
	private Date data;
	
	private String remetente;
	
	private String destinatarios;
	
	private String assunto;
	
	/**
	 * Both attachment flags start false, and their setters turn null into false, so they stay
	 * non-null even when a row holds null.
	 */
	private Boolean enviouMe = false;
	
	private Boolean enviouDame = false;
	
	private TipoEnvioEmail tipoEnvioEmail;

	private Long numDocFiscal;

	private Integer serie;

	private String cnpjEmitente;

	private String cnpjDestinatario;

	private String nomeDestinatario;

	private String chaveAcesso;

	private STATUS_ENVIO_EMAIL status;
	
	private String descricaoFalha;
	
	/**
	 * Unlike the attachment flags, this default can be overwritten with null, because the setter
	 * stores its argument unchanged and the column is nullable.
	 */
	private Boolean isAutomatico = true;
	
	private TIPO_ORIGEM origemEnvio = TIPO_ORIGEM.NAO_IDENTIFICADO;
	
	private FORMA_ENTREGA formaEntrega = FORMA_ENTREGA.EMAIL;
	
	/**
	 * The id field is inherited from TransferObject. With allocationSize 1, each insert takes
	 * exactly one value from seq_id_email_log, so it matches a sequence that increments by one.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO, generator="seq_id_email_log")
	@SequenceGenerator(name = "seq_id_email_log", allocationSize = 1, sequenceName = "seq_id_email_log")
	public Long getId() {
		return id;
	}
	
	@Temporal(TemporalType.TIMESTAMP)
	@Column(nullable = false)
	public Date getData() {
		// Returns a copy so callers that mutate the Date cannot change the entity; setData copies
		// on the way in for the same reason.
		if (data == null) {
			return null;
		}
		return ((Date) data.clone());
	}
	
	@Column(nullable = false)
	public String getAssunto() {
		return assunto;
	}
	
	@Column(name = "enviou_me")
	public Boolean getEnviouMe() {
		return enviouMe;
	}

	@Column(name = "enviou_dame")
	public Boolean getEnviouDame() {
		return enviouDame;
	}
	
	@Enumerated(EnumType.STRING)
	@Column(nullable = false)
	public STATUS_ENVIO_EMAIL getStatus() {
		return status;
	}
	
	@Column(name = "descricao_falha")
	public String getDescricaoFalha() {
		return descricaoFalha;
	}
	
	@Column
	public String getRemetente() {
		return remetente;
	}

	@Column(nullable = false)
	public String getDestinatarios() {
		return destinatarios;
	}

	@Column(name = "num_doc_fiscal")
	public Long getNumDocFiscal() {
		return numDocFiscal;
	}

	@Column(length = 3)
	public Integer getSerie() {
		return serie;
	}

	@Column(name = "cnpj_emitente", length = 14)
	public String getCnpjEmitente() {
		return cnpjEmitente;
	}	
 
	@Column(name = "chave_acesso")
	public String getChaveAcesso() {
		return chaveAcesso;
	}

	@Transient
	public MODELO_ME getModelo() {
		// Parses the access key again on every call; a null or blank key yields null instead of a
		// parse attempt.
		if (StringUtils.isNotBlank(getChaveAcesso())) {
			return new ChaveAcesso(getChaveAcesso()).getModelo();
		} else {
			return null;
		}
	}

	public void setData(Date data) {
		// A null argument is ignored, so the previous date is kept rather than cleared; a new
		// entity keeps null until a real date is set.
		if (data!=null) {
			this.data = (Date) data.clone();
		}
	}

	public void setAssunto(String assunto) {
		this.assunto = assunto;
	}
	
	public void setEnviouMe(Boolean enviouMe) {
		// BooleanUtils.toBoolean maps null and false to false and true to true.
		this.enviouMe = BooleanUtils.toBoolean(enviouMe);
	}
	
	public void setEnviouDame(Boolean enviouDame) {
		this.enviouDame = BooleanUtils.toBoolean(enviouDame);
	}

	public void setStatus(STATUS_ENVIO_EMAIL statusEnvioEmail) {
		this.status = statusEnvioEmail;
	}

	public void setDescricaoFalha(String descricaoFalha) {
		this.descricaoFalha = descricaoFalha;
	}
	
	public void setRemetente(String remetente) {
		this.remetente = remetente;
	}
	
	public void setDestinatarios(String destinatarios) {
		this.destinatarios = destinatarios;
	}

	public void setNumDocFiscal(Long numDocFiscal) {
		this.numDocFiscal = numDocFiscal;
	}

	public void setSerie(Integer serie) {
		this.serie = serie;
	}

	public void setCnpjEmitente(String cnpjEmitente) {
		this.cnpjEmitente = cnpjEmitente;
	}

	public void setChaveAcesso(String chaveAcesso) {
		this.chaveAcesso = chaveAcesso;
	}

	@Column(name = "cpf_cnpj_dest")
	public String getCnpjDestinatario() {
		return cnpjDestinatario;
	}

	public void setCnpjDestinatario(String cnpjDestinatario) {
		this.cnpjDestinatario = cnpjDestinatario;
	}

	@Column(name = "nome_dest")
	public String getNomeDestinatario() {
		return nomeDestinatario;
	}

	public void setNomeDestinatario(String destinatario) {
		this.nomeDestinatario = destinatario;
	}
	
	@Transient
	public UCpfCnpj getUCpfCnpjDestinatario() {
		// Returns null for a null value, the empty string, or the exact literal "EXTERIOR". Any
		// other value, including whitespace-only text, is wrapped as given.
		if (getCnpjDestinatario() != null && !"".equals(getCnpjDestinatario()) && !"EXTERIOR".equals(getCnpjDestinatario())) {
			return new UCpfCnpj(getCnpjDestinatario());
		} else {
			return null;
		}
	}

	@Column(name = "is_automatico", nullable = true)
	public Boolean getIsAutomatico() {
		return isAutomatico;
	}

	public void setIsAutomatico(Boolean isAutomatico) {
		this.isAutomatico = isAutomatico;
	}

	@Enumerated(EnumType.STRING)
	@Column(name = "origem_envio", nullable = true, length = 50)
	public TIPO_ORIGEM getOrigemEnvio() {
		return origemEnvio;
	}

	public void setOrigemEnvio(TIPO_ORIGEM tipoOrigem) {
		this.origemEnvio = tipoOrigem;
	}
	
	/**
	 * Translates the mailer's origin enum into the persisted TIPO_ORIGEM. Any constant not listed
	 * falls to NAO_IDENTIFICADO, and a null argument throws NullPointerException when the switch
	 * runs. The provider uses the TIPO_ORIGEM overload, whose type matches the getter.
	 */
	public void setOrigemEnvio(OrigemEnvioEmail origemEnvio) {
		switch (origemEnvio) {
			case PAINEL: {
				this.origemEnvio = TIPO_ORIGEM.OOBJ_PAINEL;					
				break;
			}
			case MOTOR: {
				this.origemEnvio = TIPO_ORIGEM.OOBJ_MOTOR;
				break;
			}
			case OOBJ_RECEBE: {
				this.origemEnvio = TIPO_ORIGEM.OOBJ_RECEBE;
				break;
			}
			case OOBJ_MAILER: {
				this.origemEnvio = TIPO_ORIGEM.OOBJ_MAILER;
				break;
			}
			default:
				this.origemEnvio = TIPO_ORIGEM.NAO_IDENTIFICADO;
		}
	}

	/**
	 * The persisted form is the display name, e.g. EMAIL is written as "e-mail"; a null enum
	 * writes a null column.
	 */
	@Column(name = "forma_entrega")
	public String getFormaEntregaString() {
		if (formaEntrega != null) {
			return formaEntrega.getNome();			
		}
		return null;
	}

	public void setFormaEntregaString(String formaEntrega) {
		// Blank or null input keeps the current value (EMAIL by default). A non-blank name that no
		// constant matches makes fromNome return null and clears the field. For example, "E-MAIL"
		// resolves to EMAIL, while "sms" yields null.
		if (StringUtils.isNotBlank(formaEntrega)) {
			this.formaEntrega = FORMA_ENTREGA.fromNome(formaEntrega);
		}
	}

	/**
	 * Transient so the channel is mapped only once, through the string property above.
	 */
	@Transient
	public FORMA_ENTREGA getFormaEntrega() {
		return formaEntrega;
	}

	public void setFormaEntrega(FORMA_ENTREGA formaEntrega) {
		this.formaEntrega = formaEntrega;
	}

	public static enum FORMA_ENTREGA {
		/**
		 * These display names are the stored values of forma_entrega, so editing one would stop
		 * existing rows from resolving back to their constant.
		 */
		EMAIL("e-mail"),
		ENTREGADOR_XML_PAO_ACUCAR("Webservice Pão de Açúcar"),
		ENTREGADOR_XML_WALMART("Webservice Walmart"),
		ENTREGADOR_XML_VOLKSWAGEN("Webservice Volkswagen"),
		ENTREGADOR_XML_PAMCARY("Webservice Pamcary"),
		ENTREGADOR_XML_LASA("Webservice LASA"),
		ENTREGADOR_XML_DOCFINDER("Webservice DocFinder Panpharma");
		
		private final String nome;
		
		private FORMA_ENTREGA(String nome) {
			this.nome = nome;
		}

		public String getNome() {
			return nome;
		}

		/**
		 * Scans the constants in declaration order and returns the first whose name matches
		 * ignoring case. A null argument never matches and returns null.
		 */
		public static FORMA_ENTREGA fromNome(String nome) {
			for (FORMA_ENTREGA formaEntrega : FORMA_ENTREGA.values()) {
				if (formaEntrega.getNome().equalsIgnoreCase(nome)) {
					return formaEntrega;
				}
			}
			return null;
		}
	}

	/**
	 * Each value is appended as a pre-labelled string, because ToStringBuilder.append(Object) adds
	 * the value without a field name. The method reads the fields directly (the date is not
	 * copied), and it leaves out id and tipoEnvioEmail.
	 */
	public String toString() {
		ToStringBuilder builder = new ToStringBuilder(this);
		builder.append(new StringBuilder("data: ").append(data).toString());
		builder.append(new StringBuilder("remetente: ").append(remetente).toString());
		builder.append(new StringBuilder("destinatarios: ").append(destinatarios).toString());
		builder.append(new StringBuilder("assunto: ").append(assunto).toString());
		builder.append(new StringBuilder("enviouMe: ").append(enviouMe).toString());
		builder.append(new StringBuilder("enviouDame: ").append(enviouDame).toString());
		builder.append(new StringBuilder("numDocFiscal: ").append(numDocFiscal).toString());
		builder.append(new StringBuilder("serie: ").append(serie).toString());
		builder.append(new StringBuilder("cnpjEmitente: ").append(cnpjEmitente).toString());
		builder.append(new StringBuilder("cnpjDestinatario: ").append(cnpjDestinatario).toString());
		builder.append(new StringBuilder("nomeDestinatario: ").append(nomeDestinatario).toString());
		builder.append(new StringBuilder("chaveAcesso: ").append(chaveAcesso).toString());
		builder.append(new StringBuilder("status: ").append(status).toString());
		builder.append(new StringBuilder("descricaoFalha: ").append(descricaoFalha).toString());
		builder.append(new StringBuilder("isAutomatico: ").append(isAutomatico).toString());
		builder.append(new StringBuilder("origemEnvio: ").append(origemEnvio).toString());
		builder.append(new StringBuilder("formaEntrega: ").append(formaEntrega).toString());
		return builder.toString();
	}

	/**
	 * Stored by constant name, like the status, so renaming TipoEnvioEmail constants affects
	 * existing rows.
	 */
	@Enumerated(EnumType.STRING)
	@Column(name = "tipo_envio_email")
	public TipoEnvioEmail getTipoEnvioEmail() {
		return tipoEnvioEmail;
	}

	public void setTipoEnvioEmail(TipoEnvioEmail tipoEnvioEmail) {
		this.tipoEnvioEmail = tipoEnvioEmail;
	}
	
	
}
