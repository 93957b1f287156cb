/*
 * Routes each e-mail request to one of four per-model wrappers (NF-e, NFC-e, CT-e, MDF-e), chosen
 * by switching on eme.getModelo(). Each public method passes its arguments on to the matching
 * wrapper unchanged, except that MDF-e always receives false for enviarDacce. The four-argument
 * constructor injects the wrappers, and the other two constructors reuse it, so a caller can
 * replace one wrapper and keep default instances of the rest. A model outside the four cases
 * raises an exception instead of sending, and a null model makes the switch itself throw
 * NullPointerException.
 */
package br.com.zenmeren.mail;

import br.com.zenmeren.dfeholder.enums.TipoEnvioEmail;
import br.com.zenmeren.mail.exception.ModeloNaoImplementaAlertaException;
import br.com.zenmeren.me.entidade.EMensagemEletronicaPojo;
import br.com.zenmeren.me.entidade.RetConsReci;
import br.com.zenmeren.util.email.OrigemEnvioEmail;

/**
 * Essa classe é a que faz 'ponte' - Design pattern Adapter - entre os
 * chamadores e todas as implementacões de email wrapper
 * 
 */
public class MotorEnvioEmailAdapter {

	/**
	 * The wrappers are set once by the constructors and never reassigned here; a null wrapper only
	 * fails when a document of its model arrives.
	 */
	private MotorEnvioEmailWrapperNfe emailNFe;

	private MotorEnvioEmailWrapperNfce emailNFCe;

	private MotorEnvioEmailWrapperCte emailCTe;

	private MotorEnvioEmailWrapperMdfe emailMDFe;

	public MotorEnvioEmailAdapter() {
		this(new MotorEnvioEmailWrapperNfe(), new MotorEnvioEmailWrapperNfce(), new MotorEnvioEmailWrapperCte(),
				new MotorEnvioEmailWrapperMdfe());
	}

	/**
	 * Replaces only the CT-e wrapper; the NF-e, NFC-e and MDF-e wrappers are fresh default
	 * instances.
	 */
	public MotorEnvioEmailAdapter(MotorEnvioEmailWrapperCte emailCTe) {
		this(new MotorEnvioEmailWrapperNfe(), new MotorEnvioEmailWrapperNfce(), emailCTe, new MotorEnvioEmailWrapperMdfe());
	}

	public MotorEnvioEmailAdapter(MotorEnvioEmailWrapperNfe emailNFe, MotorEnvioEmailWrapperNfce emailNFCe,
			MotorEnvioEmailWrapperCte emailCTe, MotorEnvioEmailWrapperMdfe emailMDFe) {
		super();
		this.emailNFe = emailNFe;
		this.emailNFCe = emailNFCe;
		this.emailCTe = emailCTe;
		this.emailMDFe = emailMDFe;
	}

	/**
	 * Uses a receipt the caller already holds; no copy list or attachment flags are chosen here,
	 * so the wrapper's four-argument enviarEmails decides them.
	 */
	public void enviarEmails(EMensagemEletronicaPojo eme, RetConsReci ret, Boolean isEnvioAutomatico,
			OrigemEnvioEmail origemEnvioEmail) {

		switch (eme.getModelo()) {
		case NFE:
			emailNFe.enviarEmails(eme, ret, isEnvioAutomatico, origemEnvioEmail);
			break;

		case CTE:
			emailCTe.enviarEmails(eme, ret, isEnvioAutomatico, origemEnvioEmail);
			break;

		case NFCE:
			emailNFCe.enviarEmails(eme, ret, isEnvioAutomatico, origemEnvioEmail);
			break;
		case MDFE:
			emailMDFe.enviarEmails(eme, ret, isEnvioAutomatico, origemEnvioEmail);
			break;

		// Any model value other than the four handled ones ends here with a RuntimeException that
		// names it.
		default:
			throw new RuntimeException("Modelo nao reconhecido: " + eme.getModelo().name());
		}

	}

	/**
	 * Caller-chosen copy list and attachment flags, with no receipt passed in. For MDF-e the call
	 * goes to the wrapper overload that also takes enviarDacce, with false inserted, so MDF-e
	 * never gets that attachment through this path.
	 */
	public void enviarEmails(EMensagemEletronicaPojo eme, String[] emailsCopia, Boolean enviarDame, Boolean enviarBoleto,
			TipoEnvioEmail enviarRegistroEvento, Boolean isEnvioAutomatico, OrigemEnvioEmail origemEnvioEmail) {

		switch (eme.getModelo()) {
		case NFE:
			emailNFe.enviarEmails(eme, emailsCopia, enviarDame, enviarBoleto, enviarRegistroEvento, isEnvioAutomatico,
					origemEnvioEmail);
			break;

		case CTE:
			emailCTe.enviarEmails(eme, emailsCopia, enviarDame, enviarBoleto, enviarRegistroEvento, isEnvioAutomatico,
					origemEnvioEmail);
			break;

		case NFCE:
			emailNFCe.enviarEmails(eme, emailsCopia, enviarDame, enviarBoleto, enviarRegistroEvento, isEnvioAutomatico,
					origemEnvioEmail);
			break;

		case MDFE:
			emailMDFe.enviarEmails(eme, emailsCopia, enviarDame, enviarBoleto, enviarRegistroEvento, false, isEnvioAutomatico,
					origemEnvioEmail);
			break;

		default:
			throw new RuntimeException("Modelo nao reconhecido: " + eme.getModelo().name());
		}

	}

	/**
	 * Same as the previous overload plus enviarDacce, which reaches the NF-e, CT-e and NFC-e
	 * wrappers as given; MDF-e is passed false instead.
	 */
	public void enviarEmails(EMensagemEletronicaPojo eme, String[] emailsCopia, Boolean enviarDame, Boolean enviarBoleto,
			TipoEnvioEmail enviarRegistroEvento, Boolean enviarDacce, Boolean isEnvioAutomatico, OrigemEnvioEmail origemEnvioEmail) {

		switch (eme.getModelo()) {
		case NFE:
			emailNFe.enviarEmails(eme, emailsCopia, enviarDame, enviarBoleto, enviarRegistroEvento, enviarDacce, isEnvioAutomatico,
					origemEnvioEmail);
			break;

		case CTE:
			emailCTe.enviarEmails(eme, emailsCopia, enviarDame, enviarBoleto, enviarRegistroEvento, enviarDacce, isEnvioAutomatico,
					origemEnvioEmail);
			break;

		case NFCE:
			emailNFCe.enviarEmails(eme, emailsCopia, enviarDame, enviarBoleto, enviarRegistroEvento, enviarDacce, isEnvioAutomatico,
					origemEnvioEmail);
			break;

		case MDFE:
			emailMDFe.enviarEmails(eme, emailsCopia, enviarDame, enviarBoleto, enviarRegistroEvento, false, isEnvioAutomatico,
					origemEnvioEmail);
			break;

		default:
			throw new RuntimeException("Modelo nao reconhecido: " + eme.getModelo().name());
		}

	}

	/**
	 * Envia o email de cancelamento
	 */
	public void enviarEmailCancelamento(EMensagemEletronicaPojo eme, Boolean isEnvioAutomatico,
			OrigemEnvioEmail origemEnvioEmail) {

		switch (eme.getModelo()) {
		case NFE:
			emailNFe.enviarEmailCancelamento(eme, isEnvioAutomatico, origemEnvioEmail);
			break;

		case CTE:
			emailCTe.enviarEmailCancelamento(eme, isEnvioAutomatico, origemEnvioEmail);
			break;

		case NFCE:
			emailNFCe.enviarEmailCancelamento(eme, isEnvioAutomatico, origemEnvioEmail);
			break;

		case MDFE:
			emailMDFe.enviarEmailCancelamento(eme, isEnvioAutomatico, origemEnvioEmail);
			break;

		default:
			throw new RuntimeException("Modelo nao reconhecido: " + eme.getModelo().name());
		}
	}

	/**
	 * Unlike the other dispatchers, an unknown model here raises
	 * ModeloNaoImplementaAlertaException, a distinct unchecked type, rather than a plain
	 * RuntimeException.
	 */
	@SuppressWarnings("deprecation")
	public void enviarEmailsRejeicao(EMensagemEletronicaPojo eme, RetConsReci ret, Boolean isEnvioAutomatico,
			OrigemEnvioEmail origemEnvioEmail) {

		switch (eme.getModelo()) {
		case NFE:
			emailNFe.enviarEmailsRejeicao(eme, ret, isEnvioAutomatico, origemEnvioEmail);
			break;

		case CTE:
			emailCTe.enviarEmailsRejeicao(eme, ret, isEnvioAutomatico, origemEnvioEmail);
			break;

		case NFCE:
			emailNFCe.enviarEmailsRejeicao(eme, ret, isEnvioAutomatico, origemEnvioEmail);
			break;

		case MDFE:
			emailMDFe.enviarEmailsRejeicao(eme, ret, isEnvioAutomatico, origemEnvioEmail);
			break;

		default:
			throw new ModeloNaoImplementaAlertaException(
					"Modelo não implementa alerta de rejeição: " + eme.getModelo().name());
		}

	}

	/**
	 * Merges the registered copy addresses for eme with both attachment flags set to true and
	 * keeps only the recipients. A null or zero-length result becomes null, so callers never see
	 * an empty array; for example, a merge that yields no addresses returns null, while one
	 * address returns an array of length one.
	 */
	public static String[] getEmailsCopia(EMensagemEletronicaPojo eme) {
		String[] destinatarios = MotorEnvioEmailUtil.extrairListaEmailsCopiasMescladosCadastro(eme, true, true)
				.getDestinatarios();
		return (destinatarios != null && destinatarios.length > 0) ? destinatarios : null;
	}

}
