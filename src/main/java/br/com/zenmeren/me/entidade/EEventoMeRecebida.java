/*
 * Persists an event tied to a received electronic message as a subtype of EEvento, stored under
 * the discriminator value evento_me_recebida. It adds a many-to-one link through
 * id_mensagem_recebida and a recipient manifest that is held as an enum in memory but saved as its
 * integer code. It also keeps a nullable flag in evento_automatico.
 */
package br.com.zenmeren.me.entidade;

import br.com.zenmeren.me.entidade.consulta.MANIFESTO_DESTINATARIO;
import br.com.zenmeren.recebe.entidade.EMeRecebida;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Transient;

@Entity
@DiscriminatorValue("evento_me_recebida")
public class EEventoMeRecebida extends EEvento
{

	private static final long			serialVersionUID	= -9038007431464055016L;
	private EMeRecebida					mensagemRecebida;
	private MANIFESTO_DESTINATARIO		manifestoDestinatario;
	private Boolean						automatico;

	public EEventoMeRecebida()
	{
		super();
	}

	public EEventoMeRecebida(TipoEvento tipoEvento)
	{
		super(tipoEvento);
	}

	@ManyToOne
	@JoinColumn(name = "id_mensagem_recebida")
	public EMeRecebida getMensagemRecebida()
	{
		return mensagemRecebida;
	}

	public void setMensagemRecebida(EMeRecebida mensagemRecebida)
	{
		this.mensagemRecebida = mensagemRecebida;
	}

	/**
	 * Maps the transient enum to the manifesto_destinatario column through its getCodigo value, so
	 * a null enum gives a null column.
	 */
	@Column(name = "manifesto_destinatario")
	public Integer getManifestoDestinatarioInt()
	{
		return getManifestoDestinatario() != null ? getManifestoDestinatario().getCodigo() : null;
	}

	/**
	 * Reading a null column leaves the current enum as it is rather than clearing it. Any other
	 * code is converted through fromValue.
	 */
	public void setManifestoDestinatarioInt(Integer manifestoDestinatarioInt)
	{
		if(manifestoDestinatarioInt != null)
		{
			setManifestoDestinatario(MANIFESTO_DESTINATARIO.fromValue(manifestoDestinatarioInt));
		}
	}

	@Transient
	public MANIFESTO_DESTINATARIO getManifestoDestinatario()
	{
		return manifestoDestinatario;
	}

	public void setManifestoDestinatario(MANIFESTO_DESTINATARIO manifestoDestinatario)
	{
		this.manifestoDestinatario = manifestoDestinatario;
	}

	@Column(name = "evento_automatico")
	public Boolean getAutomatico()
	{
		return automatico;
	}

	public void setAutomatico(Boolean automatico)
	{
		this.automatico = automatico;
	}
}
