/*
 * Turns a reply XML string into the matching RetAverbacao. It returns a success object when only
 * /MSGS/AVERBADO exists, an error object when only /MSGS/ERRO exists, and null otherwise.
 */
package br.com.zenmeren.ATMWebSvr_pkg;

import br.com.zenmeren.util.xml.XPathReader;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Node;

public final class RetAverbacaoBuilder {

	private static final Logger LOG = Logger.getLogger(RetAverbacaoBuilder.class);

	public static RetAverbacao buildRetornoAverbacao(final String xml) {
		if (StringUtils.isNotBlank(xml)) {
			try {
				XPathReader reader = new XPathReader(xml);
				final Node nodeErro = reader.getNode("/MSGS/ERRO");
				final Node nodeAverbacao = reader.getNode("/MSGS/AVERBADO");
	
				// Exactly one of the two nodes must be present; a reply holding both, or neither,
				// yields null.
				if (nodeErro == null && nodeAverbacao != null) {
					return new RetAverbacaoSucesso(reader);
				} else if (nodeErro != null && nodeAverbacao == null) {
					return new RetAverbacaoErro(reader);
				} else {
					return null;
				}
			} catch (Exception e) {
				// Any parse or XPath failure is logged and also yields null, so callers must check
				// the result for null in every case.
				LOG.trace("Erro na construção do RetornoAverbacao.", e);
				e.printStackTrace();
				return null;
			}
		} else {
			return null;
		}
		
	}

}
