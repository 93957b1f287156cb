/*
 * Common sending logic shared by the model-specific e-mail wrappers: subclasses supply the
 * authorized and cancellation document views and the receipt, and the injected
 * EnvioEmailAbstractBase does the actual sending. Each send path first settles the attachment
 * flags, then resolves the copy list in getEmailsCopia. It uses the caller's addresses when there
 * are any, or else addresses derived from the destinatário document. Finally tratarEmailsCopia
 * stamps the flags onto the result and sends it as a one-entry map keyed by access key.
 * Cancellation makes the same recipient choice using the cancellation document, but it is sent
 * through MotorEnvioEmailUtil instead.
 */
package br.com.zenmeren.mail;

import br.com.zenmeren.dfeholder.enums.TipoEnvioEmail;
import br.com.zenmeren.me.entidade.EMensagemEletronicaPojo;
import br.com.zenmeren.me.entidade.RetConsReci;
import br.com.zenmeren.me.util.MOTOR_KEYS;
import br.com.zenmeren.nfe.ConfigFactoryDelegate;
import br.com.zenmeren.nfe.MEConfig;
import br.com.zenmeren.nfe.entidade.EmailsCopiaME;
import br.com.zenmeren.nfe.entidade.IMeEmail;
import br.com.zenmeren.nfe.negocio.NUsuario;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.email.OrigemEnvioEmail;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.xmlbeans.XmlObject;

public abstract class MotorEnvioEmailWrapperBase implements IMotorEnvioEmail {
	/**
	 * In this class, util is used only to send the cancellation e-mail.
	 */
	private MotorEnvioEmailUtil util = new MotorEnvioEmailUtil(this);

	private final EnvioEmailAbstractBase envioEmailBase;

	public MotorEnvioEmailWrapperBase(EnvioEmailAbstractBase envioEmailBase) {
		super();
		this.envioEmailBase = envioEmailBase;
	}

	@Override
	public void enviarEmails(EMensagemEletronicaPojo eme, String[] emailsCopia, Boolean enviarDanfe, Boolean enviarBoleto,
			TipoEnvioEmail tipoEnvioEmail, Boolean isEnvioAutomatico, OrigemEnvioEmail origemEnvioEmail) {

		// No receipt is supplied, so the subclass builds one from the document before the
		// explicit-list path runs.
		enviarEmails(eme, montarRetConsReci(eme), emailsCopia, enviarDanfe, enviarBoleto, tipoEnvioEmail, isEnvioAutomatico,
				origemEnvioEmail);
	}

	@Override
	public void enviarEmails(EMensagemEletronicaPojo eme, String[] emailsCopia, Boolean enviarDanfe, Boolean enviarBoleto,
			TipoEnvioEmail tipoEnvioEmail, Boolean enviarDacce, Boolean isEnvioAutomatico, OrigemEnvioEmail origemEnvioEmail) {

		enviarEmails(eme, montarRetConsReci(eme), emailsCopia, enviarDanfe, enviarBoleto, tipoEnvioEmail, enviarDacce,
				isEnvioAutomatico, origemEnvioEmail);
	}

	@Override
	public void enviarEmails(EMensagemEletronicaPojo eme, RetConsReci ret, Boolean isEnvioAutomatico,
			OrigemEnvioEmail origemEnvioEmail) {

		// Per-emitter settings supply the defaults. A blank DAME setting leaves enviarDanfe null;
		// otherwise Boolean.valueOf applies, so only a case-insensitive "true" yields TRUE and any
		// other text yields FALSE.
		String auxEnviarDanfe = ConfigFactoryDelegate.getInstance(eme.getCnpjEmit(), true)
				.getString(MEConfig.ME_KEYS.EMAIL_ANEXO_ENVIAR_DAME_POR_PADRAO);
		Boolean enviarDanfe = StringUtils.isBlank(auxEnviarDanfe) ? null : Boolean.valueOf(auxEnviarDanfe);
		Boolean enviarBoleto = ConfigFactoryDelegate.getInstance(eme.getCnpjEmit(), true)
				.getBoolean(MOTOR_KEYS.EMAIL_ANEXO_ENVIAR_BOLETO_POR_PADRAO);
		// Goes through the private overload, which merges the registered copy addresses before
		// sending, always with TipoEnvioEmail.DFE.
		enviarEmails(eme, ret, enviarDanfe, enviarBoleto, TipoEnvioEmail.DFE, isEnvioAutomatico, origemEnvioEmail);
	}

	/**
	 * Alertas de rejeicao
	 */
	public void enviarEmailsRejeicao(EMensagemEletronicaPojo eme, RetConsReci ret, Boolean isEnvioAutomatico,
			OrigemEnvioEmail origemEnvioEmail) {
		NUsuario usuario = new NUsuario();
		// Recipients are the users of the emitter's CNPJ who opted into rejection alerts, with
		// both attachments off. If no such user exists the array is empty, and getEmailsCopia then
		// falls back to the destinatário's addresses.
		List<String> emailsUsuarios = usuario.listarEmailsUsuariosComAlertaRejeitados(eme.getCnpjEmit());
		String[] emailsEnvio = emailsUsuarios.toArray(new String[emailsUsuarios.size()]);

		enviarEmails(eme, ret, emailsEnvio, false, false, TipoEnvioEmail.DFE, isEnvioAutomatico, origemEnvioEmail);

	}

	/**
	 * Mescla os e-mails de copia do cadastro antes do envio
	 */
	private void enviarEmails(EMensagemEletronicaPojo eme, RetConsReci ret, Boolean enviarDame, Boolean enviarBoleto,
			TipoEnvioEmail tipoEnvioEmail, Boolean isEnvioAutomatico, OrigemEnvioEmail origemEnvioEmail) {

		// The merged result can change both flags as well as the list, so its values are passed on
		// rather than the parameters. An empty merged list again leads to the destinatário
		// fallback.
		EmailsCopiaME emailsCopia = MotorEnvioEmailUtil.extrairListaEmailsCopiasMescladosCadastro(eme, enviarDame, enviarBoleto);
		enviarEmails(eme, ret, emailsCopia.getDestinatarios(), emailsCopia.isEnviarDame(), emailsCopia.isEnviarBoleto(),
				tipoEnvioEmail, isEnvioAutomatico, origemEnvioEmail);

	}

	protected EmailsCopiaME getEmailsCopia(EMensagemEletronicaPojo eme, String[] emailsCopia, boolean enviarDanfe,
			boolean enviarBoleto) {

		// Verifica se não há e-mails para envio de cópia, ou seja, se o valor
		// do parâmetro for null ou vazio
		IMeEmail<? extends XmlObject> meEmail = getMeEmail(eme);
		EmailsCopiaME ecopia;
		// ArrayUtils.isEmpty is true for both null and a zero-length array. Either one switches to
		// extraction from the recipient document, and the two flags are then not used on this
		// branch.
		if (ArrayUtils.isEmpty(emailsCopia)) {
			ecopia = extrairEmailsCopia(getDocumentoDestinatario(meEmail), meEmail);
		} else {
			ecopia = gerarEmailsCopia(meEmail, emailsCopia, enviarDanfe, enviarBoleto);
		}
		return ecopia;

	}

	/**
	 * Igual a getEmailsCopia, mas usando o documento de cancelamento
	 */
	private EmailsCopiaME getEmailsCopiaCanc(EMensagemEletronicaPojo eme, String[] emailsCopia, boolean enviarDanfe,
			boolean enviarBoleto) {
		// Verifica se não há e-mails para envio de cópia, ou seja, se o valor
		// do parâmetro for null ou vazio
		IMeEmail<? extends XmlObject> meEmail = getMeEmailCanc(eme);
		EmailsCopiaME ecopia;
		if (ArrayUtils.isEmpty(emailsCopia)) {
			ecopia = extrairEmailsCopia(getDocumentoDestinatario(meEmail), meEmail);
		} else {
			ecopia = gerarEmailsCopia(meEmail, emailsCopia, enviarDanfe, enviarBoleto);
		}
		return ecopia;
	}

	/**
	 * Método responsável por efetuar o envio de e-mails, sendo que a lista cc é
	 * extraída a partir do destinatário, caso o parâmetro seja null ou vazio.
	 * 
	 */
	public void enviarEmails(EMensagemEletronicaPojo eme, RetConsReci ret, String[] emailsCopia, Boolean enviarDanfe,
			Boolean enviarBoleto, TipoEnvioEmail tipoEnvioEmail, Boolean isEnvioAutomatico, OrigemEnvioEmail origemEnvioEmail) {
		// BooleanUtils.toBoolean maps null to false, so unset flags mean no attachment.
		// enviarDacce is passed as null here and becomes false in tratarEmailsCopia.
		EmailsCopiaME ecopia = getEmailsCopia(eme, emailsCopia, BooleanUtils.toBoolean(enviarDanfe),
				BooleanUtils.toBoolean(enviarBoleto));

		tratarEmailsCopia(ecopia, eme, ret, enviarBoleto, tipoEnvioEmail, isEnvioAutomatico, origemEnvioEmail, null);
	}

	protected void tratarEmailsCopia(EmailsCopiaME ecopia, EMensagemEletronicaPojo eme, RetConsReci ret, Boolean enviarBoleto,
			TipoEnvioEmail tipoEnvioEmail, Boolean isEnvioAutomatico, OrigemEnvioEmail origemEnvioEmail, Boolean enviarDacce) {
		// A null copy object means nothing is sent. The boleto flag set here comes from the
		// caller's value and replaces any value already held in ecopia; every Boolean is reduced
		// to a primitive, with null treated as false.
		if (ecopia != null) {
			ecopia.setEnviarBoleto(BooleanUtils.toBoolean(enviarBoleto));
			ecopia.setTipoEnvioEmail(tipoEnvioEmail);
			ecopia.setIsEnvioAutomatico(BooleanUtils.toBoolean(isEnvioAutomatico));
			ecopia.setOrigemEnvioEmail(origemEnvioEmail);
			ecopia.setTipoCustom(eme.getTipoConteudoCustomizado());
			ecopia.setEnviarDacce(BooleanUtils.toBoolean(enviarDacce));

			// The sender takes a map from access key to copy settings; here the map always holds
			// exactly one entry, for this document.
			Map<String, EmailsCopiaME> map = new HashMap<String, EmailsCopiaME>();
			map.put(eme.getChaveAcessoString(), ecopia);

			enviarEmailsAutorizadasOuRejeitada(ret, map);
		}
	}

	/**
	 * 
	 * Método responsável por efetuar o envio de e-mails, sendo que a lista cc é
	 * extraída a partir do destinatário, caso o parâmetro seja null ou vazio.
	 * 
	 */
	public void enviarEmails(EMensagemEletronicaPojo eme, RetConsReci ret, String[] emailsCopia, Boolean enviarDanfe,
			Boolean enviarBoleto, TipoEnvioEmail tipoEnvioEmail, Boolean enviarDacce, Boolean isEnvioAutomatico,
			OrigemEnvioEmail origemEnvioEmail) {

		// Null flags become FALSE before unboxing, which avoids a NullPointerException and matches
		// BooleanUtils.toBoolean in the sibling overload.
		EmailsCopiaME ecopia = getEmailsCopia(eme, emailsCopia, enviarDanfe == null ? Boolean.FALSE : enviarDanfe,
				enviarBoleto == null ? Boolean.FALSE : enviarBoleto);

		tratarEmailsCopia(ecopia, eme, ret, enviarBoleto, tipoEnvioEmail, isEnvioAutomatico, origemEnvioEmail, enviarDacce);
	}

	/**
	 * Envia o email de cancelamento
	 */
	@Override
	public void enviarEmailCancelamento(EMensagemEletronicaPojo eme, Boolean isEnvioAutomatico, OrigemEnvioEmail origemEnvioEmail) {
		// Montar a lista de e-mails para envio de cópia a partir do cadastro
		String[] listaCc = MotorEnvioEmailUtil.extrairListaEmailsCopiasMescladosCadastro(eme, false, false).getDestinatarios();
		EmailsCopiaME emailsCopia = getEmailsCopiaCanc(eme, listaCc, false, false);

		util.enviarEmailCancelamento(emailsCopia, eme, origemEnvioEmail);
	}

	/**
	 * Subclass hooks: the authorized document view, the cancellation view, and a receipt that is
	 * built when the caller has none.
	 */
	protected abstract IMeEmail<XmlObject> getMeEmail(EMensagemEletronicaPojo eme);

	protected abstract IMeEmail<XmlObject> getMeEmailCanc(EMensagemEletronicaPojo eme);

	protected abstract RetConsReci montarRetConsReci(EMensagemEletronicaPojo eme);

	@Override
	public void enviarEmailCancelada(IMeEmail<? extends XmlObject> imeemail, String[] destinatarios, Boolean isEnvioAutomatico,
			OrigemEnvioEmail origemEnvioEmail) {
		// Only the document and destinatarios reach the sender; the automatic-send flag and the
		// origin are not forwarded.
		envioEmailBase.enviarEmailCancelada(imeemail, destinatarios);
	}

	/**
	 * Delega o envio dos e-mails dos documentos autorizados ou rejeitados.
	 * 
	 */
	public void enviarEmailsAutorizadasOuRejeitada(RetConsReci ret, Map<String, EmailsCopiaME> mapCopia) {
		envioEmailBase.enviarEmailsAutorizadasOuRejeitadas(ret, mapCopia);
	}

	/**
	 * Extrai lista de e-mails para envio de cópia
	 * 
	 * @return EmailsCopiaME
	 */
	public EmailsCopiaME extrairEmailsCopia(String documentoInteressado, IMeEmail<? extends XmlObject> nfeEmail) {
		// Shorthand for the case where the interested party is not the tomador.
		return envioEmailBase.extrairEmailsCopia(documentoInteressado, nfeEmail, false);
	}

	public EmailsCopiaME extrairEmailsCopia(String documentoInteressado, IMeEmail<? extends XmlObject> nfeEmail,
			boolean isTomador) {
		return envioEmailBase.extrairEmailsCopia(documentoInteressado, nfeEmail, isTomador);
	}

	/**
	 * Gera a lista de e-mails de cópia a partir dos destinatários informados
	 */
	public EmailsCopiaME gerarEmailsCopia(IMeEmail<? extends XmlObject> nfeEmail, String[] dest, boolean enviarDame,
			boolean enviarBoleto) {
		return envioEmailBase.gerarEmailsCopia(nfeEmail, dest, enviarDame, enviarBoleto);
	}

	protected String getDocumentoDestinatario(IMeEmail<? extends XmlObject> meEmail) {
		UCpfCnpj cpfDestinatario = meEmail.getCpfDest();
		UCpfCnpj cnpjDest = meEmail.getCnpjDest();
		// CNPJ takes priority over CPF. The CNPJ path returns the unmasked value from getCnpjBase
		// and the CPF path the full unmasked number; with neither set, an empty string is
		// returned.
		if (cnpjDest != null) {
			return meEmail.getCnpjDest().getCnpjBase().getNoMask();
		} else if (cpfDestinatario != null) {
			return cpfDestinatario.getNoMask();
		} else
			return "";
	}
}
