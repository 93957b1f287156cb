/*
 * Collects the command's parameters in call order and serializes them with dom4j as Integrador,
 * then Identificador/Valor holding the session number, then Componente Nome and Metodo Nome
 * wrapping the parameters. build writes that text as UTF-8 into a temporary file, which
 * SatFacadeIntegradorMFeImpl.executar copies into the Integrador input folder. All putParam and
 * putConstrutorParam calls must come before build, because build reads the maps at that moment.
 */
package br.com.zenmeren.dll.lib.integradormfe;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Monta o arquivo XML de um comando para o Integrador MF-e: identificador (numero da sessao),
 * componente, metodo, parametros do construtor do componente e parametros do metodo. O arquivo e
 * temporario; a fachada o entrega na pasta de entrada do Integrador.
 */
public class IntegradorMFeComandoBuilder {

	private final String componente;

	private final String metodo;

	private final int numeroSessao;

	/**
	 * Insertion order becomes the XML order. Putting a name again replaces its value but keeps its
	 * first position.
	 */
	private final Map<String, Object> parametrosConstrutor = new LinkedHashMap<>();

	private final Map<String, Object> parametros = new LinkedHashMap<>();

	public IntegradorMFeComandoBuilder(String componente, String metodo, int numeroSessao) {
		this.componente = componente;
		this.metodo = metodo;
		this.numeroSessao = numeroSessao;
	}

	public IntegradorMFeComandoBuilder putConstrutorParam(String nome, Object valor) {
		parametrosConstrutor.put(nome, valor);
		return this;
	}

	public IntegradorMFeComandoBuilder putParam(String nome, Object valor) {
		parametros.put(nome, valor);
		return this;
	}

	/** O texto XML do comando. */
	String toXml() {
		Document doc = DocumentHelper.createDocument();
		Element integrador = doc.addElement("Integrador");
		integrador.addElement("Identificador").addElement("Valor").setText(String.valueOf(numeroSessao));
		Element elMetodo = integrador.addElement("Componente").addAttribute("Nome", componente)
				.addElement("Metodo").addAttribute("Nome", metodo);
		// The Construtor element is omitted when it has no entries. The Parametros element under
		// Metodo is always written, even when it is empty.
		if (!parametrosConstrutor.isEmpty()) {
			addParametros(elMetodo.addElement("Construtor"), parametrosConstrutor);
		}
		addParametros(elMetodo, parametros);
		return doc.asXML();
	}

	private static void addParametros(Element pai, Map<String, Object> valores) {
		Element elParametros = pai.addElement("Parametros");
		for (Map.Entry<String, Object> parametro : valores.entrySet()) {
			Element elParametro = elParametros.addElement("Parametro");
			elParametro.addElement("Nome").setText(parametro.getKey());
			// A null value becomes an empty Valor, so the parameter name is still sent.
			elParametro.addElement("Valor").setText(parametro.getValue() == null ? "" : String.valueOf(parametro.getValue()));
		}
	}

	public File build() throws IOException {
		// For example, MF-e, ConsultarSAT and session 42 give MF-e-ConsultarSAT-42-, then random
		// digits, then .xml, in the system temp folder. executar reuses this file name inside the
		// input folder.
		File arquivo = File.createTempFile(componente + "-" + metodo + "-" + numeroSessao + "-", ".xml");
		arquivo.deleteOnExit();
		Files.write(arquivo.toPath(), toXml().getBytes(StandardCharsets.UTF_8));
		return arquivo;
	}
}
