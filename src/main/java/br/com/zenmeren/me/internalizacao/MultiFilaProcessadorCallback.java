/*
 * Turns each file handed to the callback into an incoming raw message and puts its XML form on a
 * queue. The XML-element constructor reads the unit, the queue name and the rename patterns from
 * child elements of the configuration. For each file, processar builds the message from the file
 * text and names it by the file's path relative to nivel parent folders. It then applies the first
 * matching rename pattern and enqueues the message with its name and unit as properties. accept
 * lets only regular files through.
 */
package br.com.zenmeren.me.internalizacao;

import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.entidade.envelope.EMetaMensagem;
import br.com.zenmeren.me.entidade.envelope.xmlbind.MensagemCruaXmlBind;
import br.com.zenmeren.me.util.ConstantesME;
import br.com.zenmeren.util.Texto;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.fila.Enfileirador;
import br.com.zenmeren.util.fila.EnfileiradorInsistente;
import br.com.zenmeren.util.fila.EnfileiramentoException;

import gov.sefaz.util.pdes.ProcessadorCallback;
import gov.sefaz.util.pdes.RetornoProcessamento;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Element;

public class MultiFilaProcessadorCallback implements ProcessadorCallback {
	private static Logger log = Logger.getLogger(MultiFilaProcessadorCallback.class);
	private final Enfileirador fila;
	private final UCpfCnpj unidade;
	/**
	 * Maps a regex that must match the whole message name to the replacement used to rewrite it;
	 * empty when no padraoRenomeio elements are configured.
	 */
	private final Map<String, String> padroesRenomeio;

	public MultiFilaProcessadorCallback(UCpfCnpj unidade, String nomeFila, Map<String, String> padroesRenomeio) throws EnfileiramentoException {
		this.unidade = unidade;
		this.padroesRenomeio = padroesRenomeio;
		// The queue is opened once here and reused by every processar call.
		this.fila = new EnfileiradorInsistente(nomeFila);
	}
	
	public MultiFilaProcessadorCallback(Element xproc) throws EnfileiramentoException {
		this(getUnidade(xproc), getNomeFila(xproc), getPadroesRenomeio(xproc));
	}
	
	private static UCpfCnpj getUnidade(Element xproc) {
		String unidade = getProp(xproc, "unidade");
		// An absent or blank unidade arg gives a null unit, which processar then leaves out of the
		// queue properties.
		return unidade != null ? new UCpfCnpj(unidade) : null;
	}

	private static String getNomeFila(Element xproc) {
		String nomeFila = getProp(xproc, "nomeFila");
		// A missing or blank nomeFila falls back to a fixed default queue name.
		return nomeFila != null ? nomeFila : "oobj_nfe_recepcao";
	}
	
	/**
	 * Returns the trimmed value of the first arg child whose name attribute equals propName; a
	 * blank value counts as absent and yields null, and later args with the same name are ignored.
	 */
	private static String getProp(Element xproc, String propName) {
		List<Element> args = xproc.elements("arg");
		for (Element arg : args)
			if ((arg != null) && propName.equals(arg.attributeValue("name"))) {
				String value = arg.attributeValue("value");
				return StringUtils.isNotBlank(value) ? value.trim() : null;
			}
		return null;
	}
	
	private static Map<String, String> getPadroesRenomeio(Element xproc) {
		List<Element> plist = xproc.elements("padraoRenomeio");
		Map<String, String> padroesRenomeio = new HashMap<String, String>();
		// A repeated mascaraEntrada keeps only the mascaraRenomeio of the last such element, since
		// put overwrites.
		for (Element xpadrao : plist) {
			String me = xpadrao.attributeValue("mascaraEntrada");
			String mr = xpadrao.attributeValue("mascaraRenomeio");
			padroesRenomeio.put(me, mr);
		}
		return padroesRenomeio;
	}

	@Override
	public Collection<RetornoProcessamento> processar(String input, File file, int nivel) throws Exception {
		EMensagemCrua msg = gerarMensagemCrua(input, determinarNomeArquivo(file, nivel), unidade);
		EMetaMensagem meta = msg.getMetaMensagem();
		
		String nome = meta.getNome();
		// The first pattern, in the map's iteration order, that matches the entire name is applied
		// and the loop stops, so at most one rename happens. Example: pattern (.*)\.txt with
		// replacement $1.xml turns nota.txt into nota.xml; a name matching no pattern is kept.
		for (String padraoEntrada : padroesRenomeio.keySet()) {
			if (nome.matches(padraoEntrada)) {
				nome = nome.replaceAll(padraoEntrada, padroesRenomeio.get(padraoEntrada));
				break;
			}
		}
		meta.setNome(nome);
		
		// The name is sent after renaming, and the unit without its mask.
		HashMap<String, Object> props = new HashMap<String, Object>();
		props.put("nome", meta.getNome());
		if (unidade != null)
			props.put("unidade", unidade.getNoMask());
		
		fila.enfileirar(MensagemCruaXmlBind.bind(msg), props);
		log.debug("Arquivo enfileirado: " + meta.getNome());
		// No processing results are returned for the file.
		return null;
	}
	
	public static EMensagemCrua gerarMensagemCrua(String input, String nomeArquivo, UCpfCnpj unidade) {
		// Drops everything from the first 0x1a character on; because the test is i > 0, one at the
		// very start leaves the input whole. The remaining control characters are then stripped.
		int i = input.indexOf(0x1a);
		if (i > 0) 
			input = input.substring(0, i);
		EMensagemCrua msg = new EMensagemCrua();
		msg.setConteudo(Texto.removerCaracteresControle(input));
		msg.setDirecao(EMensagemCrua.DIRECAO.ENTRADA);
		EMetaMensagem meta = new EMetaMensagem();
		meta.setNome(nomeArquivo);
		meta.setTipoEntrega(ConstantesME.ENTREGA.PASTA_SAIDA);
		meta.setUnidade(unidade);
		msg.setMetaMensagem(meta);
		return msg;
	}
	
	/**
	 * Prefixes the file name with the names of its nivel nearest parent folders, outermost first.
	 * Example: /in/b/c/x.xml with nivel 2 takes c, then b, giving b/c/x.xml with the platform
	 * separator; nivel 0 gives just x.xml.
	 */
	public static String determinarNomeArquivo(File arqOrigem, int nivel) {
		String subdir = "";
		File faux = arqOrigem.getParentFile();
		for (int i=0; i<nivel; i++) {
			subdir = faux.getName() + File.separatorChar + subdir;
			faux = faux.getParentFile();
		}
		return subdir + arqOrigem.getName();
	}

	@Override
	public boolean accept(File pathname) {
		return pathname.isFile();
	}
}
