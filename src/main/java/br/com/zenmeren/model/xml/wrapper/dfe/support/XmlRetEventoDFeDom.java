/*
 * Wraps an event-registration return and reads its fields from the infEvento child, which is found
 * once at construction. A missing infEvento makes every getter return null through texto.
 * getCstatType combines the status code, xMotivo and the model taken from the access key into a
 * Mensagem.
 */
package br.com.zenmeren.model.xml.wrapper.dfe.support;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.model.xml.wrapper.dfe.IXmlRetEventoDFe;
import br.com.zenmeren.util.Data;

import java.util.Date;

import org.w3c.dom.Element;

/**
 * Retorno do registro de um evento (retEvento, retEventoCTe, retEventoMDFe) lido do seu infEvento.
 */
public class XmlRetEventoDFeDom extends XmlDom implements IXmlRetEventoDFe {

	private final Element infEvento;

	public XmlRetEventoDFeDom(Element retEvento) {
		super(retEvento);
		this.infEvento = filho(retEvento, "infEvento");
	}

	public ChaveAcesso getChaveAcessoType() {
		// The names are tried in the order chNFe, chCTe, chMDFe, and the first one present wins.
		String chave = texto(infEvento, "chNFe", "chCTe", "chMDFe");
		return chave != null ? new ChaveAcesso(chave) : null;
	}

	public String getCstat() {
		return texto(infEvento, "cStat");
	}

	@Override
	public Mensagem getCstatType() {
		ChaveAcesso chave = getChaveAcessoType();
		// Without a key element the model is null, and MensagemBuilder receives null for it.
		MODELO_ME modelo = chave != null ? chave.getModelo() : null;
		return MensagemBuilder.mensagem(getCstat(), texto(infEvento, "xMotivo"), modelo);
	}

	@Override
	public String getVersaoAplicativoSefaz() {
		return texto(infEvento, "verAplic");
	}

	@Override
	public String getProtocolo() {
		return texto(infEvento, "nProt");
	}

	/** dhRegEvento na hora escrita, sem o fuso. */
	@Override
	public Date getDataRegistroEvento() {
		return Data.parseDataXmlWithNoTimezone(getDataRegistroEventoString());
	}

	@Override
	public String getDataRegistroEventoString() {
		return texto(infEvento, "dhRegEvento");
	}
}
