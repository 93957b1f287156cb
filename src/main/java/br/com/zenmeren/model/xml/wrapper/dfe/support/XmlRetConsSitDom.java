/*
 * Base for situation-query returns that are built only from XML text: the constructor parses it,
 * and the status getters read direct children of the root. The protocol and processed events are
 * found by local-name prefix, so the same code works for CT-e and MDF-e. Subclasses expose
 * getProcsEvento under their own interface type.
 */
package br.com.zenmeren.model.xml.wrapper.dfe.support;

import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.util.UF;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Retorno da consulta da situacao de CT-e ou MDF-e (retConsSitCTe, retConsSitMDFe): os dados do
 * retorno, o protocolo (protCTe, protMDFe) e os eventos processados (procEventoCTe ...).
 */
public abstract class XmlRetConsSitDom extends XmlDom {

	protected XmlRetConsSitDom(String xml) {
		super(xml);
	}

	public String getVersao() {
		// The DOM getAttribute method returns an empty string, not null, when versao is absent.
		return getElemento().getAttribute("versao");
	}

	public String getCstat() {
		return texto("cStat");
	}

	public String getXMotivo() {
		return texto("xMotivo");
	}

	public String getVersaoAplicativoSefaz() {
		return texto("verAplic");
	}

	public TIPO_AMBIENTE getTipoAmbienteType() {
		return TIPO_AMBIENTE.fromValue(texto("tpAmb"));
	}

	public UF getUfRecepcaoType() {
		return UF.fromCodigo(texto("cUF"));
	}

	public XmlProtDFeDom getProtDFe() {
		// Only the first child starting with "prot" is wrapped, and it is wrapped as the generic
		// protocol type.
		Element prot = filhoPorPrefixo(getElemento(), "prot");
		return prot != null ? new XmlProtDFeDom(prot) : null;
	}

	protected List<XmlProcEventoTextoDom> getProcsEvento() {
		List<XmlProcEventoTextoDom> lista = new ArrayList<XmlProcEventoTextoDom>();
		// Children are scanned in document order, and every one starting with "procEvento" is
		// kept. The list is empty, not null, when there are none.
		for (Element e = primeiroFilho(getElemento()); e != null; e = proximo(e)) {
			if (e.getLocalName().startsWith("procEvento")) {
				lista.add(new XmlProcEventoTextoDom(e));
			}
		}
		return lista;
	}
}
