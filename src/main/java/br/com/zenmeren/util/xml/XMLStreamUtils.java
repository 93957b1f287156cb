package br.com.zenmeren.util.xml;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Fechamento de leitores e escritores StAX sem lancar excecao.
 */
public class XMLStreamUtils {

	private XMLStreamUtils() {
	}

	/**
	 * A null writer is a no-op. A close failure is dropped, so use this only where the close
	 * result does not matter.
	 */
	public static void closeQuietly(XMLStreamWriter writer) {
		if (writer != null) {
			try {
				writer.close();
			} catch (XMLStreamException e) {
				// ignorado: so fechando
			}
		}
	}

	/**
	 * Same rule for readers: null is a no-op and a close failure is dropped.
	 */
	public static void closeQuietly(XMLEventReader reader) {
		if (reader != null) {
			try {
				reader.close();
			} catch (XMLStreamException e) {
				// ignorado: so fechando
			}
		}
	}
}
