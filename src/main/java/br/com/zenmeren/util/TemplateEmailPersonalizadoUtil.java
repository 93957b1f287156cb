package br.com.zenmeren.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.log4j.Logger;

/**
 * Converte os modelos de e-mail personalizados (cadastrados por CNPJ, ver TemplateEmailDAO) para a
 * linguagem dos modelos do envio (StringTemplate, atributos entre '$'). No modelo personalizado um campo
 * se escreve ${campo}, com o nome de uma propriedade do documento (ex.: ${numeroNota}, ${serie},
 * ${razaoSocialEmit}); qualquer outro '$' (ex.: "R$") fica como texto.
 */
public final class TemplateEmailPersonalizadoUtil {

	private static final Logger LOG = Logger.getLogger(TemplateEmailPersonalizadoUtil.class);

	/**
	 * The alternation tries ${campo} first, so a lone '$' matches only when no field name follows
	 * it.
	 */
	private static final Pattern CAMPO_OU_CIFRAO = Pattern.compile("\\$\\{(\\w+)\\}|\\$");

	private TemplateEmailPersonalizadoUtil() {
	}

	/**
	 * Modelo do e-mail de envio de documento: cada ${campo} le a propriedade do documento, que o envio da
	 * ao modelo como "entidade".
	 */
	public static String unbindTemplatePersonalizadoToTemplateEnvio(String template) {
		return converter(template, "entidade.");
	}

	/**
	 * Modelo do e-mail de evento: cada ${campo} le o parametro de mesmo nome que o envio do evento da ao
	 * modelo (numeroNota, serie, razaoSocialEmit, tipoEvento, descCorrecao ...).
	 */
	public static String unbindTemplatePersonalizadoToTemplateEvento(String template) {
		return converter(template, "");
	}

	/**
	 * O assunto com cada ${campo} trocado pelo valor da propriedade de mesmo nome do objeto (o documento ou
	 * os dados do evento). Um campo que o objeto nao tem fica como escrito; um valor nulo fica vazio.
	 */
	public static String unbindAssuntoPersonalizadoToTemplateEnvio(String assunto, Object objeto) {
		if (assunto == null) {
			return null;
		}
		Matcher m = CAMPO_OU_CIFRAO.matcher(assunto);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String texto = m.group();
			if (m.group(1) != null && objeto != null) {
				try {
					Object valor = PropertyUtils.getProperty(objeto, m.group(1));
					texto = valor == null ? "" : valor.toString();
				} catch (Exception e) {
					// The match stays as written when the property cannot be read.
					LOG.warn("Campo " + m.group() + " do assunto personalizado nao existe em " + objeto.getClass().getSimpleName());
				}
			}
			// quoteReplacement keeps a '$' or '\' in the value from being read as a group
			// reference.
			m.appendReplacement(sb, Matcher.quoteReplacement(texto));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	private static String converter(String template, String prefixo) {
		if (template == null) {
			return null;
		}
		Matcher m = CAMPO_OU_CIFRAO.matcher(template);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			// appendReplacement interprets '\' and '$'. For a field this yields
			// $entidade.numeroNota$, and a lone '$' becomes '\$', StringTemplate's escaped dollar.
			String troca = m.group(1) != null ? "\\$" + prefixo + m.group(1) + "\\$" : "\\\\\\$";
			m.appendReplacement(sb, troca);
		}
		m.appendTail(sb);
		return sb.toString();
	}
}
