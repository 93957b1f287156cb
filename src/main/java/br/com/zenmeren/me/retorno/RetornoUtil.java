package br.com.zenmeren.me.retorno;

import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.entidade.envelope.EMetaMensagem;
import br.com.zenmeren.util.Texto;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Classe utilitária para facilitar os retornos do processador
 *
 */
public class RetornoUtil {
	
	private static Logger log = Logger.getLogger(RetornoUtil.class);
	
	
	/**
	 * Usado como padrão para o id na substring do nome do arquivo
	*/
	private static final String PADRAO_ID = "(\\d+)_(\\d+)_(\\d+)";	
	
	/**
	 * Always returns a single-element list holding an outgoing message whose meta data carries
	 * only the given name.
	 */
	public static List<EMensagemCrua> gerarListMensagemCrua(String nome, String conteudo){
		EMetaMensagem meta = new EMetaMensagem();
		meta.setNome(nome);		
		
		EMensagemCrua msg = new EMensagemCrua();
		msg.setConteudo(conteudo);
		msg.setDirecao(EMensagemCrua.DIRECAO.SAIDA);				
		msg.setMetaMensagem(meta);
		
		List<EMensagemCrua> msgs = new ArrayList<EMensagemCrua>();
		msgs.add(msg);
		
		return msgs;
	}
	
	
	/**
	 * <p>Recebe um envelope e gera o nome de retorno dessse envelope</p>
	 * <p>Insere 'resp' antes do nome do arquivo, troca a primeira letra do nome original pela mesma em CAIXA ALTA e retorna nome de arquivo com caminho se esse existia ex: '/a/b/c/ent-entidade.xml' se torna '/a/b/c/respEnt-entidade.xml'</p>
	 * 
	 * @param env
	 * @return
	 */
	public static String getNomeArquivoRetorno(EMensagemCrua env) {
		return getNomeArquivoRetorno(env.getMetaMensagem().getNome());
	}
	
	/**
	 * <p>Recebe um nome de arquivo e gera o nome de retorno dessse</p>
	 * <p>Ex: '/a/b/c/ent-entidade.xml' se torna '/a/b/c/respEnt-entidade.xml'</p>
	 * 
	 * @param nome Nome do arquivo de envio
	 * @return Nome do arquivo de retorno
	 */
	public static String getNomeArquivoRetorno(String nome) {
		return getNomeArquivoRetorno(nome, false);
	}
	
	/**
	 * <p>Recebe um envelope e gera o nome de retorno dessse envelope</p>
	 * <p>Insere 'resp' antes do nome do arquivo, troca a primeira letra do nome original pela mesma em CAIXA ALTA e retorna nome de arquivo com caminho se esse existia ex: '/a/b/c/ent-entidade.xml' se torna '/a/b/c/respEnt-entidade.xml'</p>
	 * <p>Se o boolean removerZerosEsquerdaId for true, remove os zeros à esquerda do primeiro número maior que zero entre um '-' e um '.' no nome do arquivo. Ex: 'resp-00123.proc.xml' -> (true) 'resp-123.proc.xml'. Não altera o nome se não houver esse número, como em 'resp-00000.proc.xml' ou 'resp-0123b.proc.xml'.</p> 
	 * 
	 * @param env
	 * @param removerZerosEsquerdaId Define se o ID deve ser preservado (false, mantém idêntico ao do envio) ou se zeros à esquerda antes do ponto devem ser retirados
	 * @return Nome do arquivo de retorno
	 */
	public static String getNomeArquivoRetorno(EMensagemCrua env, boolean removerZerosEsquerdaId) {
		return getNomeArquivoRetorno(env.getMetaMensagem().getNome(), removerZerosEsquerdaId);
	}
	
	/**
	 * <p>Recebe um nome de arquivo de envio e gera o nome de retorno dessse arquivo</p>
	 * <p>Ex: '/a/b/c/ent-entidade.xml' se torna '/a/b/c/respEnt-entidade.xml'</p>
	 * <p>Se o boolean removerZerosEsquerdaId for true, remove os zeros à esquerda do primeiro número maior que zero entre um '-' e um '.' no nome do arquivo. Ex: 'resp-00123.proc.xml' -> (true) 'resp-123.proc.xml'. Não altera o nome se não houver esse número, como em 'resp-00000.proc.xml' ou 'resp-0123b.proc.xml'.</p>
	 * 
	 * @param nomeEnvio Nome do arquivo de envio
	 * @param removerZerosEsquerdaId Define se o ID deve ser preservado (false, mantém idêntico ao do envio) ou se zeros à esquerda antes do ponto devem ser retirados.
	 * @return Nome do arquivo de retorno
	 */
	public static String getNomeArquivoRetorno(String nomeEnvio, boolean removerZerosEsquerdaId) {
		File f = new File(nomeEnvio);
		String nome = f.getName();
		
		// The capacity is the length of the original name plus the four characters of "resp".
		StringBuilder sb = new StringBuilder(nome.length() + 4);
		sb.append("resp").append(nome);
		// Index 4 is the first character of the original file name, right after the four letters
		// of "resp", so "ent-x.xml" becomes "respEnt-x.xml". An empty file name has no character
		// there and throws.
		sb.setCharAt(4, Character.toUpperCase(sb.charAt(4)));
		String nomeResp = sb.toString();
		
		if(removerZerosEsquerdaId) {
			// Only the first dash followed by zeros and then a nonzero digit run ending in a dot
			// is rewritten, e.g. "respEnt-00123.xml" becomes "respEnt-123.xml". An all-zero id or
			// one with a letter before the dot is left unchanged.
			nomeResp = nomeResp.replaceFirst("(\\-)(0)*([1-9][0-9]*\\.)", "$1$3");
		}
		
		// A bare file name has a null parent, and File then yields just the new name, so no
		// directory is added.
		return new File(f.getParent(),nomeResp).getPath();
	}
	
	/**
	 * Devolve o id do mdfe considerando ser no formato padrao &lt;id_tipo-id&gt;
	 * @param msg
	 * @return
	 */
	public static Long getId(EMensagemCrua msg) {
		return getId(msg.getMetaMensagem().getNome());
	}
	
	/**
	 * Devolve o id do mdfe considerando ser no formato padrao &lt;id_tipo-id&gt;
	 * @param nome
	 * @return
	 */
	public static Long getId(String nome) {
		// Throws NumberFormatException when the name does not fit the pattern, because getIdString
		// then returns null, or when the id contains letters or underscores.
		return Long.parseLong(getIdString(nome));
	}
	
	/**
	 * Devolve o id do mdfe considerando ser no formato padrao &lt;id_tipo-id&gt;
	 * @param nome
	 * @return
	 */
	public static String getIdString(String nome) {
		// confere apenas se possue no padrao 
		if(!nome.matches(".*\\-[a-zA-Z0-9_]+\\.[a-zA-Z0-9]+"))
			return null;
		
		// The last dash and last dot are used, so "a-b-123.xml" yields "123". The earlier matches
		// check guarantees the dash comes before the last dot.
		int traco = nome.lastIndexOf('-');
		int ponto = nome.lastIndexOf('.');
		
		return nome.substring(traco+1, ponto);
	}
	
	/**
	 * Devolve o primeiro grupo de digitos do padrao &lt;digitos_digitos_digitos&gt;;
	 * se o nome nao contiver esse padrao, usa getIdString.
	 * @param nome
	 * @return
	 */
	public static String getIdSubString(String nome) {
		// The first match wins, so in "12_34_56-x.xml" the id is "12". Without a match it falls
		// back to the text between the last dash and the last dot.
		Pattern patter = Pattern.compile(PADRAO_ID);
		Matcher matcher = patter.matcher(nome);		
		
		if(matcher.find()) {
			return matcher.group(1);
		}
		
		return getIdString(nome);	
	}

	/**
	 * Devolve a chave de acesso 
	 * @param nomeArquivoEntrada
	 * @return
	 */
	public static String getChaveAcesso(String nomeArquivoEntrada) {
		// testa se contem chave de acesso no nome
		if(nomeArquivoEntrada == null || !nomeArquivoEntrada.matches("(.*[^0-9])?[0-9]{44}([^0-9].*)?")) {
			// Returns an empty string, never null, so callers can concatenate the result directly.
			log.warn("Pediu chave de acesso de arquivo sem chave de acesso no nome: "
					+ nomeArquivoEntrada);
			return "";
		}
		
		// devolve a chave de acesso 
		return nomeArquivoEntrada.replaceFirst("(.*[^0-9])?([0-9]{44})([^0-9].*)?", "$2");
	}
	
	/**
	 * Metodo para compor nomeArquivo de retorno no formato dd_MM_yyyy-HHmm
	 * @param sb
	 * @param cal
	 */
	public static void insereDadosDataNomeArquivoRetornoDanone(StringBuilder sb, Calendar cal) {
		int t = cal.get(Calendar.DAY_OF_MONTH);
		sb.append(Texto.alinhaDireitaTruncado(String.valueOf(t), 2, "0"));
		sb.append("_");	

		// Calendar months start at zero, so one is added, e.g. January gives "01".
		t = cal.get(Calendar.MONTH) + 1;
		sb.append(Texto.alinhaDireitaTruncado(String.valueOf(t), 2, "0"));
		sb.append("_");
		
		t = cal.get(Calendar.YEAR);
		// The year is not padded, and hour and minute are written together with no separator, e.g.
		// "05_03_2020-0907".
		sb.append(t);
		sb.append("-");
		
		t = cal.get(Calendar.HOUR_OF_DAY);
		sb.append(Texto.alinhaDireitaTruncado(String.valueOf(t), 2, "0"));
		
		t = cal.get(Calendar.MINUTE);
		sb.append(Texto.alinhaDireitaTruncado(String.valueOf(t), 2, "0"));				
	}
}
