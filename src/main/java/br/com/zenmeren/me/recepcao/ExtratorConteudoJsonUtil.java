package br.com.zenmeren.me.recepcao;

import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.http.integrador.dto.IntegradorHttpEmissaoJsonDTO;
import br.com.zenmeren.util.xml.Dom4JUtil;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Element;
import org.dom4j.Namespace;

public class ExtratorConteudoJsonUtil {
	private static final Logger LOG = Logger.getLogger(ExtratorConteudoJsonUtil.class);
	
	private static final Gson GSON = new Gson();
	
	public String extrairConteudoJson(EMensagemCrua emsg) {
		LOG.trace("Conteudo recebido:\n" + emsg.getConteudo());
		
		try {
			// The payload is expected to be the Integrador HTTP JSON whose "conteudo" field holds
			// URL-encoded XML.
			final IntegradorHttpEmissaoJsonDTO dto = GSON.fromJson(emsg.getConteudo(), IntegradorHttpEmissaoJsonDTO.class);
			
			// A lone "%" would make URLDecoder throw IllegalArgumentException, which neither catch
			// block handles, so it is escaped first.
			String conteudo = escaparPercentualConteudo(dto.getConteudo());
			final String xmlExtraido = URLDecoder.decode(conteudo, StandardCharsets.UTF_8.name());
			LOG.trace("Xml extraído do JSON recebido: " + xmlExtraido);
			return xmlExtraido;
		} catch (JsonSyntaxException ex) {
			LOG.error("Não foi possível parsear o conteúdo em formato do JSON do Integrador HTTP. Vou ignorar esse Pré-Conversor.");
			LOG.trace("Causa: ", ex.getCause());
			// On malformed JSON the raw content is returned unchanged, so later stages receive the
			// input as if this step did not exist.
			return emsg.getConteudo();
		} catch (UnsupportedEncodingException e) {
			LOG.error("Não foi possível desencodar o conteúdo em formato do JSON do Integrador HTTP. Vou ignorar esse Pré-Conversor.");
			LOG.trace("Causa: ", e.getCause());
			return emsg.getConteudo();
		}
	}
	
	private String escaparPercentualConteudo(final String conteudo) {
		if (StringUtils.isNotBlank(conteudo)) {
			/* A implementação atual, escapa apenas o % que aparece sozinho,
			 * que não representa um caractere válido. */
			return conteudo.replaceAll("%(?![0-9a-fA-F]{2})", "%25");
		}
		return conteudo;
	}
	
	/**
	 * Incluir namespace da Sefaz
	 *
	 * @param element
	 */
	public static void incluirNamespaceSefaz(Element element, String namespaceConstants) {
		LOG.debug("Incluindo o namespace");
		// The empty prefix makes this the element's default namespace.
		Namespace namespace = new Namespace("", namespaceConstants);
		element.add(namespace);
	}
	
	/**
	 * Limpa o xml dos atributos especiais number e array
	 *
	 * @param xml
	 * @return xml tratado
	 */
	public static String limparXml(String xml) {
		// Both strings are used as regular expressions, but they hold no metacharacters, so they
		// are matched literally.
		String xmlTratado = xml.replaceAll(" number=\"true\"", "");
		xmlTratado = xmlTratado.replaceAll(" array=\"true\"", "");
		return xmlTratado;
	}
	
	/**
	 * Método para incluir a versão do xml, buscada na tag versao ou através do parâmetro versaoME, em sua tag principal
	 */
	public static void incluirVersao(Element document, VERSAO_ME versaoMe) {
		/* Incluindo versão */
		String versao;
		// A "versao" element in the document takes precedence and is removed after being moved
		// into the attribute. versaoMe is used only when no such element exists, and it must then
		// be non-null.
		Element versaoElement = Dom4JUtil.getElementByName(document, "versao");
		if (versaoElement != null) {
			versao = versaoElement.getTextTrim();
			versaoElement.detach();
		} else {
			versao = versaoMe.getVersao();
		}
		
		document.addAttribute("versao", versao);
	}
}
