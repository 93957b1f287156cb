package br.com.zenmeren.util.jaxb;

import java.io.StringWriter;

import javax.xml.bind.DataBindingException;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

/**
 * Conversao de objetos JAXB em XML.
 */
public class UtilJAXB {

	private UtilJAXB() {
	}

	/** O objeto (anotado com JAXB) como XML formatado; uma falha vira DataBindingException. */
	public static String marshal(Object objeto) {
		try {
			// A new JAXBContext is built on every call. objeto must not be null, and its class
			// must be one JAXB can marshal as a root, or the call fails.
			Marshaller marshaller = JAXBContext.newInstance(objeto.getClass()).createMarshaller();
			marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
			StringWriter sw = new StringWriter();
			marshaller.marshal(objeto, sw);
			return sw.toString();
		} catch (JAXBException e) {
			// DataBindingException is unchecked.
			throw new DataBindingException(e);
		}
	}
}
