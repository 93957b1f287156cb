package br.com.zenmeren.nfe.entidade;

import br.com.zenmeren.dfeholder.enums.TipoEnvioEmail;
import br.com.zenmeren.util.email.OrigemEnvioEmail;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.xmlbeans.XmlObject;

/**
 * Copia por e-mail de um documento: os destinatarios, o documento (IMeEmail) com o seu conteudo
 * customizado, o que anexar (DANFE/DAME, boleto, DACCe, outros anexos por nome) e como e por quem o
 * envio foi pedido.
 */
public class EmailsCopiaME implements Serializable {

	private static final long serialVersionUID = -6384620133025546161L;

	/** Formato do corpo do e-mail. */
	public static enum FORMATO {
		TXT, HTML
	}

	/**
	 * Kept by reference, so later changes to the caller's array show through.
	 */
	private String[] destinatarios;
	/**
	 * Marked transient, so it is not serialized; after deserialization getME returns null until
	 * set again.
	 */
	private transient IMeEmail<? extends XmlObject> me;
	private String xmlCustom;
	private String tipoCustom;
	private boolean enviarDame;
	private boolean enviarBoleto;
	private boolean enviarDacce;
	private FORMATO formato;
	private TipoEnvioEmail tipoEnvioEmail;
	/**
	 * A null value is kept and stays distinct from false.
	 */
	private Boolean isEnvioAutomatico;
	/**
	 * Starts as NAO_DEFINIDO, and the setter never stores null, so the getter never returns null.
	 */
	private OrigemEnvioEmail origemEnvioEmail = OrigemEnvioEmail.NAO_DEFINIDO;
	/**
	 * The LinkedHashMap keeps attachments in the order they were first added.
	 */
	private final Map<String, String> anexos = new LinkedHashMap<String, String>();

	public String[] getDestinatarios() {
		return destinatarios;
	}

	public void setDestinatarios(String[] destinatarios) {
		this.destinatarios = destinatarios;
	}

	public IMeEmail<? extends XmlObject> getME() {
		return me;
	}

	public void setME(IMeEmail<? extends XmlObject> me) {
		this.me = me;
	}

	public String getXmlCustom() {
		return xmlCustom;
	}

	public void setXmlCustom(String xmlCustom) {
		this.xmlCustom = xmlCustom;
	}

	public String getTipoCustom() {
		return tipoCustom;
	}

	public void setTipoCustom(String tipoCustom) {
		this.tipoCustom = tipoCustom;
	}

	public boolean isEnviarDame() {
		return enviarDame;
	}

	/** null e false. */
	public void setEnviarDame(Boolean enviarDame) {
		this.enviarDame = BooleanUtils.isTrue(enviarDame);
	}

	public boolean isEnviarBoleto() {
		return enviarBoleto;
	}

	/** null e false. */
	public void setEnviarBoleto(Boolean enviarBoleto) {
		this.enviarBoleto = BooleanUtils.isTrue(enviarBoleto);
	}

	public boolean isEnviarDacce() {
		return enviarDacce;
	}

	/**
	 * This setter takes a primitive, unlike setEnviarDame and setEnviarBoleto, so null can't be
	 * passed here.
	 */
	public void setEnviarDacce(boolean enviarDacce) {
		this.enviarDacce = enviarDacce;
	}

	/** null: o formato padrao (HTML). */
	public FORMATO getFormato() {
		return formato;
	}

	public TipoEnvioEmail getTipoEnvioEmail() {
		return tipoEnvioEmail;
	}

	public void setTipoEnvioEmail(TipoEnvioEmail tipoEnvioEmail) {
		this.tipoEnvioEmail = tipoEnvioEmail;
	}

	public Boolean getIsEnvioAutomatico() {
		return isEnvioAutomatico;
	}

	public void setIsEnvioAutomatico(Boolean isEnvioAutomatico) {
		this.isEnvioAutomatico = isEnvioAutomatico;
	}

	public OrigemEnvioEmail getOrigemEnvioEmail() {
		return origemEnvioEmail;
	}

	/** null e NAO_DEFINIDO. */
	public void setOrigemEnvioEmail(OrigemEnvioEmail origemEnvioEmail) {
		this.origemEnvioEmail = origemEnvioEmail != null ? origemEnvioEmail : OrigemEnvioEmail.NAO_DEFINIDO;
	}

	/** Anexo pelo nome (ex.: a chave de acesso) e conteudo (ex.: o XML do cancelamento). */
	public void addAnexo(String nome, String conteudo) {
		// A repeated name replaces the earlier content but keeps its original position.
		anexos.put(nome, conteudo);
	}
}
