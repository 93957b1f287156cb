/*
 * Gives a read-only DFeHolder, DFeCancelavel and DFeDestinado view over one
 * EMensagemEletronicaPojo, which it never modifies except to link or unlink its XML. Most getters
 * pass straight through to that object. Lot-based values go through getLoteMeVigente() and, for
 * some of them, its getLote(), and return null when either is missing. Subclasses add the data of
 * each model, and instances come from EMePojoDFeHolderFactory.
 */
package br.com.zenmeren.me.entidade;

import br.com.zenmeren.dfeholder.DFeCancelavel;
import br.com.zenmeren.dfeholder.DFeDestinado;
import br.com.zenmeren.dfeholder.DFeHolder;
import br.com.zenmeren.dfeholder.EventoDFeHolder;
import br.com.zenmeren.dfeholder.enums.ORIGEM_ARQUIVO;
import br.com.zenmeren.dfeholder.enums.STATUS_ARQUIVO;
import br.com.zenmeren.dfeholder.enums.STATUS_DOCUMENTO;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.TIPO_EMISSAO;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.entidade.evento.EEventoDFe;
import br.com.zenmeren.me.reader.TIPO_DOCUMENTO;
import br.com.zenmeren.util.UCpfCnpj;

import java.util.Date;
import java.util.Set;

/**
 * <pre>
 * Adapter para DFeHolder que atua somente como um POJO sem relacionamentos com 
 * outras classes e somente acessadores com leitura.
 * </pre>
 * 
 *
 */
public abstract class EMePojoDFeHolderAdapter implements DFeHolder, DFeCancelavel, DFeDestinado {

	private static final long serialVersionUID = -2383258161511149805L;
	
	/**
	 * The constructor rejects null, so every getter can dereference this without checking.
	 */
	protected final EMensagemEletronicaPojo eme;
	
	private Set<EEventoDFe> eventos;
	private Set<EventoDFeHolder> eventosHolder;

	
	EMePojoDFeHolderAdapter(EMensagemEletronicaPojo eme) {
		if (eme == null) 
			throw new IllegalArgumentException("EMensagemEletronicaPojo nao pode ser nulo");
		
		this.eme = eme;
	}
	
	@Override
	public String getXmlProc() {
		/*
		 *	Liga ao XML se necessario, chama o montar do XmlObject
		 * 	e desliga novamente caso tenha sido ligado aqui
		 */
		boolean liguei = false;
		// The link is turned on only when absent and turned off again afterwards, so the caller's
		// link state is kept; if montarProcString throws, the unlink step is not reached.
		if (!eme.isXmlLinked()) {
			eme.ligarAoXml(true);
			liguei = true;
		}
		
		String xml = eme.getMeXml().montarProcString();
		
		if (liguei)
			eme.ligarAoXml(false);
		
		return xml;
	}
	
	@Override
	public String getXmlProcCancelamento() {
		if (eme.getLoteMeVigente() == null) {
			return null;
		}
		return eme.getLoteMeVigente().getXmlCancelamentoString();
	}
	
	@Override
	public Set<EventoDFeHolder> getEventos() {
		// Converts eventos once and caches the result; later calls return that same set, and it is
		// null while eventos is null.
		if (eventosHolder == null && eventos != null) {
			eventosHolder = EEventoDFe.toSetEventoDFeHolder(eventos);
		}
		return eventosHolder;
	}
	
	@Override
	public ChaveAcesso getChaveAcesso() {
		return eme.getChaveAcesso();
	}

	@Override
	public UCpfCnpj getCpfCnpjEmitente() {
		return eme.getCnpjEmit();
	}

	@Override
	public UCpfCnpj getCpfCnpjDestinatario() {
		// The CNPJ wins over the CPF; the CPF is returned only when getCnpjDest is null.
		return eme.getCnpjDest() != null ? eme.getCnpjDest() : eme.getCpfDest();
	}

	@Override
	public Double getValorTotal() {
		return eme.getValorTotal();
	}

	@Override
	public Date getDataEmissao() {
		return eme.getDataEmissao();
	}

	@Override
	public TIPO_AMBIENTE getTipoAmbiente() {
		return eme.getAmbiente();
	}

	@Override
	public TIPO_EMISSAO getTipoEmissao() {
		return eme.getTipoEmissao();
	}

	@Override
	public STATUS_DOCUMENTO getStatusDocumento() {
		if (eme.getLoteMeVigente() == null) {
			return null;
		}
		ELoteMensagemEletronicaPojo.STATUS_ME status = eme.getLoteMeVigente().getStatus();
		// The translation from the lot's STATUS_ME to STATUS_DOCUMENTO, including a null status,
		// is done by the enum.
		return ELoteMensagemEletronicaPojo.STATUS_ME.asStatusDocumento(status);
	}

	@Override
	public VERSAO_ME getVersao() {
		return eme.getVersaoMe();
	}

	@Override
	public VERSAO_ME getVersaoCancelamento() {
		// Reuses the document's own version, since no separate version is kept for cancellation.
		return eme.getVersaoMe();
	}

	@Override
	public STATUS_ARQUIVO getStatusArquivo() {
		// Constant: the document file is reported valid whatever its lot state.
		return STATUS_ARQUIVO.VALIDO;
	}

	@Override
	public STATUS_ARQUIVO getStatusArquivoCancelamento() {
		if (eme.getLoteMeVigente() == null) {
			return null;
		}
		ELoteMensagemEletronicaPojo.STATUS_ME status = eme.getLoteMeVigente().getStatus();
		// VALIDO only when the current lot's status is non-null and reports cancelled; every other
		// case gives null.
		return status != null && status.isStatusCancelada() ? STATUS_ARQUIVO.VALIDO : null;
	}

	@Override
	public ORIGEM_ARQUIVO getOrigemArquivo() {
		if (eme.getLoteMeVigente() == null || eme.getLoteMeVigente().getLote() == null) {
			return null;
		} 
		Long idLoteERP = eme.getLoteMeVigente().getLote().getIdLoteERP();
		// The null check guards the unboxing in idLoteERP == 1. A value of 1 gives IMPORTA_ME,
		// while 7 or null gives EMISSAO_MOTOR.
		if (idLoteERP != null && idLoteERP == 1)  {
			return ORIGEM_ARQUIVO.IMPORTA_ME;
		} else {
			return ORIGEM_ARQUIVO.EMISSAO_MOTOR;
		}
	}

	@Override
	public ORIGEM_ARQUIVO getOrigemArquivoCancelamento() {
		if (eme.getLoteMeVigente() == null || eme.getLoteMeVigente().getLote() == null) {
			return null;
		} 
		ELoteMensagemEletronicaPojo lme = eme.getLoteMeVigente();
		// Unlike getOrigemArquivo, this method also requires a cancelled status first, then uses
		// the same idLoteERP rule.
		if (lme.getStatus() == null || !lme.getStatus().isStatusCancelada()) {
			return null;
		}
		Long idLoteERP = lme.getLote().getIdLoteERP();
		if (idLoteERP != null && idLoteERP == 1)  {
			return ORIGEM_ARQUIVO.IMPORTA_ME;
		} else {
			return ORIGEM_ARQUIVO.EMISSAO_MOTOR;
		}
	}

	@Override
	public String getRazaoSocialEmitente() {
		return eme.getRazaoSocialEmit();
	}
	
	@Override
	public Date getDataHoraObtencao() {
		if (eme.getLoteMeVigente() == null || eme.getLoteMeVigente().getLote() == null) {
			return null;
		} 
		// The time the document was obtained is taken as the creation date of the lot.
		return eme.getLoteMeVigente().getLote().getDataCriacao();
	}
	
	@Override
	public Date getDataHoraProcessamentoSefaz() {
		// Like the other lot getters, returns null when there is no current lot or lot.
		if (eme.getLoteMeVigente() == null || eme.getLoteMeVigente().getLote() == null) {
			return null;
		}
		return eme.getLoteMeVigente().getLote().getDataHoraProcessamento();
	}
	

	@Override
	public TIPO_DOCUMENTO getTipoDocumento() {
		if (eme.getLoteMeVigente() == null || eme.getLoteMeVigente().getLote() == null) {
			return null;
		} 
		// Builds the lot's XML with montarXml on every call and classifies it, so this getter
		// costs more than the others.
		return TIPO_DOCUMENTO.identificaTipoDocumento(eme.getLoteMeVigente().getLote().montarXml());
	}
	
}
