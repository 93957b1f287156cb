package br.com.zenmeren.xml;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.StringEnumAbstractBase;
import org.apache.xmlbeans.XmlAnySimpleType;

import br.com.zenmeren.conversor.txt.FalhaArquivoException;

/**
 * Ajudas para os tipos gerados pelo XMLBeans.
 */
public class ApacheXmlbeansUtil {

	private ApacheXmlbeansUtil() {
	}

	/**
	 * Confere que o texto de um campo do TXT virou um valor do enumerado do schema (o forString do XMLBeans da null
	 * para um codigo fora da lista).
	 *
	 * @param valor o resultado do forString
	 * @param tipo o tipo XMLBeans do enumerado, usado para listar os valores aceitos na mensagem
	 * @throws FalhaArquivoException quando o valor e null, com o grupo, o campo, o texto recebido e os valores aceitos
	 */
	public static void validarCampoEnumerado(StringEnumAbstractBase valor, Class<?> tipo, String texto, String grupo,
			String campo) throws FalhaArquivoException {
		// A non-null value means forString found the code, so there is nothing to report.
		if (valor != null) {
			return;
		}
		// Example: Valor 'X' invalido para o campo C do grupo G. Valores aceitos: 1, 2
		StringBuilder msg = new StringBuilder("Valor '").append(texto == null ? "" : texto.trim())
				.append("' invalido para o campo ").append(campo).append(" do grupo ").append(grupo);
		String aceitos = getValoresAceitos(tipo);
		if (aceitos != null) {
			msg.append(". Valores aceitos: ").append(aceitos);
		}
		throw new FalhaArquivoException(msg.toString());
	}

	private static String getValoresAceitos(Class<?> tipo) {
		try {
			// Reads the static field named type from the given class through reflection.
			SchemaType schemaType = (SchemaType) tipo.getField("type").get(null);
			XmlAnySimpleType[] valores = schemaType.getEnumerationValues();
			if (valores == null) {
				return null;
			}
			StringBuilder sb = new StringBuilder();
			for (XmlAnySimpleType v : valores) {
				sb.append(sb.length() == 0 ? "" : ", ").append(v.getStringValue());
			}
			return sb.toString();
		} catch (ReflectiveOperationException | RuntimeException e) {
			// Any reflection or schema failure drops only the list of accepted values from the
			// message.
			return null;
		}
	}
}
