/*
 * Substituto da biblioteca externa gov.sefaz.util (sem artefato em registro publico): registra no log as
 * mudancas de estado de uma impressora.
 */
package gov.sefaz.util;

import javax.print.attribute.Attribute;
import javax.print.event.PrintServiceAttributeEvent;
import javax.print.event.PrintServiceAttributeListener;

import org.apache.log4j.Logger;

public class LoggerPrintServiceAttributeListener implements PrintServiceAttributeListener {

	private static final Logger LOG = Logger.getLogger(LoggerPrintServiceAttributeListener.class);

	@Override
	public void attributeUpdate(PrintServiceAttributeEvent psae) {
		StringBuilder sb = new StringBuilder("Impressora ").append(psae.getPrintService().getName()).append(":");
		for (Attribute atributo : psae.getAttributes().toArray()) {
			sb.append(' ').append(atributo.getName()).append('=').append(atributo);
		}
		LOG.info(sb.toString());
	}
}
