/*
 * Substituto da biblioteca externa Rachel (rachel.ResMan, sem artefato em registro publico): recursos
 * do classpath por caminho relativo a raiz (ex.: "resources/images/x.gif").
 */
package rachel;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.swing.ImageIcon;

public class ResMan {

	private ResMan() {
	}

	/** O icone do recurso, ou null se nao ha. */
	public static ImageIcon getIcon(String nome) {
		URL url = getUrl(nome);
		return url != null ? new ImageIcon(url) : null;
	}

	public static InputStream getInputStream(String nome) throws IOException {
		URL url = getUrl(nome);
		if (url == null) {
			throw new FileNotFoundException("Recurso nao encontrado no classpath: " + nome);
		}
		return url.openStream();
	}

	private static URL getUrl(String nome) {
		String caminho = nome.startsWith("/") ? nome.substring(1) : nome;
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		URL url = loader != null ? loader.getResource(caminho) : null;
		return url != null ? url : ResMan.class.getClassLoader().getResource(caminho);
	}
}
