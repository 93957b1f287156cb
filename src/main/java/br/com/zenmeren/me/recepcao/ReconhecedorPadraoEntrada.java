package br.com.zenmeren.me.recepcao;

import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;

/**
 * Essa classe representa um reconhecedor de mensagens a ser usado no reconhecimento da mensagem e
 * na reescrita do nome.
 *
 * @see Conversor
 *
 */
public class ReconhecedorPadraoEntrada {

	/**
	 * Keys are regular expressions matched against the lowercased name; values are the replacement
	 * text, where blank means the name is kept as is.
	 */
	private Map<String, String> map = new HashMap<String, String>();

	/**
	 * Construtor para permitir a criacao de um reconhecedor programaticamente (sem xml).
	 *
	 * @param padrao padrao
	 */
	public ReconhecedorPadraoEntrada(String padrao) {
		map.put(padrao, "");
	}

	/**
	 * Construtor para permitir criar um reconhecedor a partir do xml de configuracao
	 *
	 *
	 * @param conv conversor de referencia
	 * @param xconv xml proveniente da configuracao
	 */
	@SuppressWarnings("unchecked")
	public ReconhecedorPadraoEntrada(Conversor conv, Element xconv) {
		if (conv != null) {
			this.map.put(conv.getPadraoEntradaDefault(), "");
		}

		if (xconv != null) {
			List<Element> plist = xconv.elements("padrao");
			for (Element xpadrao : plist) {
				// Only the regex is lowercased, because names are lowercased before matching; the
				// replacement is stored unchanged and may be null.
				this.map.put(xpadrao.attributeValue("regex").toLowerCase(),
						xpadrao.attributeValue("renomeio"));
			}
		}
	}

	/**
	 * Construtor permitindo a criacao de um {@link ReconhecedorPadraoEntrada} a partir de um
	 * {@link Conversor de referencia} e um {@link Map mapa} de padroes pre-existente.
	 *
	 * @param conv
	 *            {@link Conversor} de referencia
	 * @param mapa
	 *            {@link Map} dos padroes a serem utilizados
	 */
	public ReconhecedorPadraoEntrada(Conversor conv, Map<String, String> mapa) {
		if (conv != null) {
			this.map.put(conv.getPadraoEntradaDefault(), "");
		}

		if (mapa != null) {
			this.map.putAll(mapa);
		}
	}

	/**
	 * Metodo para verificar se o nome de entrada atende o padrao configurado no reconhecedor.
	 *
	 * @param nome variavel que representa o nome de entrada
	 * @return <code>true</code> caso seja um nome reconhecido
	 */
	public boolean reconhece(String nome) {
		for (String padrao : this.map.keySet()) {
			// HashMap order is unspecified, so when several patterns match, which one wins is not
			// fixed.
			if (nome.toLowerCase().matches(padrao)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Metodo para verificar se a mensagem atende o padrao configurado no reconhecedor a partir do
	 * nome de entrada da mensagem.
	 *
	 * @param emsg mensagem que sera checada
	 * @return <code>true</code> se for um nome reconhecido
	 */
	public boolean reconhece(EMensagemCrua emsg) {
		return this.reconhece(emsg.getMetaMensagem().getNome());
	}

	/**
	 * Metodo para reescrever o nome de uma mensagem, buscando um padrao de nomes conhecidos.
	 *
	 * @param nome nome da mensagem
	 * @return nome rebatizado
	 */
	public String renomear(String nome) {
		for (String padrao : this.map.keySet()) {
			if (nome.toLowerCase().matches(padrao)) {
				String renomeio = this.map.get(padrao);
				if (StringUtils.isBlank(renomeio)) {
					// With no replacement configured the original name comes back with its casing
					// intact.
					return nome;
				} else {
					// The renamed result is built from the lowercased name, so the original casing
					// is lost whenever a replacement applies.
					return nome.toLowerCase().replaceAll(padrao, renomeio);
				}
			}
		}
		return nome;
	}

}
