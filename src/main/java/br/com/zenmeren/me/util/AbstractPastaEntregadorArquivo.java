package br.com.zenmeren.me.util;

import br.com.zenmeren.me.retorno.exception.EntregaException;
import br.com.zenmeren.util.Arquivo;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * <p>Faz a entrega de um arquivo na pasta configurada.</p>
 */
public abstract class AbstractPastaEntregadorArquivo<I> {
	
	protected static Logger log = Logger.getLogger(PastaEntregadorArquivo.class);

	/**
	 * A pasta que recebera os arquivos
	 */
	private File pastaSaida;
	private String[] padroes;

	private File pastaSaidaCopia;

	/**
	 * Static, so a value set through setCodificacaoForcar overrides the encoding of every instance
	 * until it is set back to null.
	 */
	static String codificacaoForcar=null;
	private String codificacao;

	/**
	 * Keys are input regexes matched against the whole file name; values are replacement masks
	 * passed to String.replaceAll, so they may use group references such as $1.
	 */
	private Map<String, String> padroesRenomeio = new HashMap<String, String>();

	private boolean renomearConflitantes;
	private boolean excluirRetornoCopia;

	/**
	 * This route leaves renomearConflitantes and excluirRetornoCopia false, so conflicting files
	 * are overwritten and the copy is kept.
	 */
	public AbstractPastaEntregadorArquivo(File pastaSaida, String codificacao, Map<String, String> padroesRenomeio) throws IOException{
		init(pastaSaida, codificacao, padroesRenomeio);
	}

	@Deprecated
	protected void initPadroesEntrada(Element xent) throws IOException{
		File pastaSaida = getPastaSaida(xent);

		Element xPadroesEntrada = xent.element("padroesEntrada");
		@SuppressWarnings("unchecked")
		List<Element> xpadroes = xPadroesEntrada.elements("padrao");

		//pegar o getter "getPadraoEntrada" dos arquivos
		ArrayList<String> spadroes = new ArrayList<String>(xpadroes.size());
		for (Element xpadrao : xpadroes) {
			try{
				Method m = (Class.forName(xpadrao.getTextTrim())).getMethod("getPadraoEntrada");
				spadroes.add((String)m.invoke(null));
			}catch(NoSuchMethodException e){
				throw new RuntimeException(e);
			} catch (ClassNotFoundException e) {
				throw new RuntimeException(e);
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			} catch (InvocationTargetException e) {
				throw new RuntimeException(e);
			}
		}

		//codificacao
		String codificacao;
		Element xcod = xent.element("codificacao");
		if (xcod==null) {
			codificacao = "UTF-8";
		}else{
			codificacao = xcod.getTextTrim();
		}

		init(pastaSaida, spadroes.toArray(new String[spadroes.size()]), codificacao);
	}

	/**
	 * Missing optional elements fall back to UTF-8 encoding and to false for both flags. Each
	 * padraoRenomeio element adds one mask pair, and a repeated mascaraEntrada keeps only its last
	 * replacement. The flags are set here because init does not touch them.
	 */
	public AbstractPastaEntregadorArquivo(Element xent) throws IOException{
		File pastaSaida = getPastaSaida(xent);

		//codificacao
		String codificacao;
		Element xcod = xent.element("codificacao");
		if (xcod==null) {
			codificacao = "UTF-8";
		}else{
			codificacao = xcod.getTextTrim();
		}

		//renomear conflitantes
		Element xrenomear = xent.element("renomearConflitantes");
		if(xrenomear==null){
			this.renomearConflitantes = false;
		}else{
			this.renomearConflitantes = Boolean.parseBoolean(xrenomear.getTextTrim()); 
		}


		//padrao renomeio
		@SuppressWarnings("unchecked")
		List<Element> plist = xent.elements("padraoRenomeio");
		Map<String, String> padroesRenomeio = new HashMap<String, String>();
		for (Element e : plist) {
			String me = e.attributeValue("mascaraEntrada");
			String mr = e.attributeValue("mascaraRenomeio");
			padroesRenomeio.put(me, mr);
		}

		//excluir retorno copia
		Element xexcluir = xent.element("excluirRetornoCopia");
		if(xexcluir==null){
			this.excluirRetornoCopia = false;
		}else{
			this.excluirRetornoCopia = Boolean.parseBoolean(xexcluir.getTextTrim());
		}

		init(pastaSaida, codificacao, padroesRenomeio);
	}

	protected File getPastaSaida(Element xent) {
		return new File(xent.elementTextTrim("pastaSaida"));
	}

	@Deprecated
	private void init(File pastaSaida, String[] padroes, String codificacao) throws IOException{
		this.codificacao = codificacao;

		Arquivo.garantirExistencia(pastaSaida, true);
		this.pastaSaida = pastaSaida;
		this.pastaSaidaCopia = new File(pastaSaida.getParent(), pastaSaida.getName().concat("Copia"));
	}

	protected void init(File pastaSaida, String codificacao, Map<String, String> padroesRenomeio) throws IOException{
		this.codificacao = codificacao;

		Arquivo.garantirExistencia(pastaSaida, true);
		this.pastaSaida = pastaSaida;
		// Example: an output folder /dados/saida gives the copy folder /dados/saidaCopia; the copy
		// folder is not created here.
		this.pastaSaidaCopia = new File(pastaSaida.getParent(), pastaSaida.getName().concat("Copia"));

		this.padroesRenomeio = padroesRenomeio;
	}

	/**
	 * Replaces each $name in the absolute path with props.get(name).toString(); names absent from
	 * props stay as written. Example: "/out/$EMP/a.xml" with EMP mapped to "ab" matches "$EMP" at
	 * 5..9, writes "ab" there and sets deslocamento to 2 - 4 = -2 for any later match.
	 */
	private static File aplicarSubstituicoes(File file, Map<String, ? extends Object> props) {
		String absolutePath = file.getAbsolutePath();

		// padrao de variavel a ser substituida (regex): cada variavel eh precedida de um cifrao
		// e seu nome eh composto por letras maiusculas ou minusculas, numeros, - e _.
		Pattern p=Pattern.compile("\\$[a-zA-Z0-9\\-\\_]*");
		Matcher m = p.matcher(absolutePath);
		StringBuilder sb = new StringBuilder(absolutePath);
		// Indices come from the unchanged absolutePath; each replacement of a different length
		// shifts the later matches in sb by the difference, kept here.
		int deslocamento = 0;

		while (m.find()) {
			Object prop = props.get(absolutePath.substring(m.start()+1, m.end()));
			if (prop != null) {
				sb.replace(m.start() + deslocamento, m.end() + deslocamento, prop.toString());
				deslocamento += prop.toString().length() - (m.end() - m.start());
			}
		}

		return new File(sb.toString());
	}

	/**
	 * Canonical paths resolve ".." and symbolic links before comparing. The trailing separator
	 * stops a sibling such as /out2 from passing as inside /out, and the folder itself does not
	 * count as inside.
	 */
	private static boolean contidoNaPasta(File pasta, File file) throws IOException {
		String base = pasta.getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base.concat(File.separator);
		}
		return file.getCanonicalPath().startsWith(base);
	}

	/**
	 * The target is checked before any file is touched, so a rejected name raises EntregaException
	 * with nothing written. Write failures after that also surface as EntregaException, while
	 * failures of the archive copy are only logged.
	 */
	@SuppressWarnings("unchecked")
	protected void entregarImpl(ArquivoWrapper<I> wrapper, Map<String, ? extends Object> props) throws EntregaException {
		String nome = wrapper.getNome();
		// Masks run in HashMap order, each against the name left by the previous ones, and a mask
		// applies only when it matches the entire name.
		for (String e : padroesRenomeio.keySet()) {
			// e: mascaraEntrada
			if (nome.matches(e)) {
				nome = nome.replaceAll(e, padroesRenomeio.get(e)); 
			}
		}
		
		//substituir separadores
		//se for o unix barra normal (/), muda para \ no windows e vice versa
		int isep = Math.max(nome.indexOf('\\'), nome.indexOf('/'));
		if (isep >= 0) {
			char sep = nome.substring(isep, isep+1).charAt(0);
			if (sep != File.separatorChar) {
				nome = nome.replace(sep, File.separatorChar);
			}
		}
		File fileSaida = new File(pastaSaida, nome);
		
		//aplicando substituicoes
		fileSaida = aplicarSubstituicoes(fileSaida, props);
		
		try {
			// The base folder gets the same substitutions as the target, so a $variable in the
			// configured folder compares equal on both sides.
			File pastaBase = aplicarSubstituicoes(pastaSaida, props);
			if (!contidoNaPasta(pastaBase, fileSaida)) {
				throw new EntregaException(new IOException(String.format("O arquivo '%s' nao esta contido na pasta de saida '%s'.", fileSaida.getPath(), pastaBase.getPath())));
			}
		} catch (IOException e) {
			throw new EntregaException(e);
		}
		
		File file = fileSaida;
		
		if (renomearConflitantes) {
			log.info(new StringBuilder("Parametro renomear conflitantes ativo (renomearConflitantes: '").append(renomearConflitantes).append("')").toString());
			// When existing files cannot be renamed out of the way, the new file takes a
			// non-conflicting name instead, built with "_".
			if (!Arquivo.renomearConflitos(file, "_")) {
				log.warn("Nao consegui renomear os arquivos conflitantes presentes. Modificarei o nome do arquivo a ser gravado");
				file = Arquivo.garantirNaoConflito(file, "_").getAbsoluteFile();
			}
		}else{
			log.info("Parametro renomear conflitantes nao esta ativo");

			// vou sobreescrever o arquivo ja existente
			if (file.isFile()) {
				log.info(String.format("Removendo arquivo ja existente '%s', conforme especificado no parametro renomearConflitantes.", file.getAbsolutePath()));
				// With renaming off, an existing regular file at the target is deleted so the move
				// below can take its place.
				file.delete();
			}
		}
		
		String _codificacao = (codificacaoForcar != null ? codificacaoForcar : codificacao);
		
		try{
			// The temporary file lives in the copy folder under the final name and is itself made
			// non-conflicting, so it does not overwrite an archived copy.
			File tmp = aplicarSubstituicoes(new File(pastaSaidaCopia, file.getName()), props);
			
			tmp = Arquivo.garantirNaoConflito(tmp, "_");
			salvarArquivo(tmp, wrapper.getConteudo(), _codificacao);
			Arquivo.garantirExistencia(file.getParentFile(), true);
			// If the move fails and renaming is on, a fresh non-conflicting name is tried once
			// more. If that also fails, the temporary file is deleted and the content is written
			// straight to the destination.
			if(!tmp.renameTo(file)){
				if (this.renomearConflitantes) {
					
					file = Arquivo.garantirNaoConflito(fileSaida, "_").getAbsoluteFile();
				}
				if(!tmp.renameTo(file)){
					log.debug("Nao consegui mover o arquivo da pasta temporaria. Gravando diretamente.");
					tmp.delete();
					salvarArquivo(fileSaida.exists() ? file : fileSaida, wrapper.getConteudo(), _codificacao);
				}
			}
			log.debug(new StringBuilder("Arquivo entregue: ").append(file.getAbsolutePath()).toString());
		}catch(IOException e){
			throw new EntregaException(e);
		}

		if(!this.excluirRetornoCopia){
			// The copy is named from the renamed, separator-normalised name without $variable
			// substitution.
			File fresp = new File(pastaSaidaCopia, nome);

			try {
				if (!contidoNaPasta(pastaSaidaCopia, fresp)) {
					throw new IOException(String.format("O arquivo '%s' nao esta contido na pasta de copia '%s'.", fresp.getPath(), pastaSaidaCopia.getPath()));
				}

				// An earlier copy with the same name is moved aside to a non-conflicting name so
				// the new content can be saved under the plain name.
				File fileCopia = Arquivo.garantirNaoConflito(fresp, "_");

				if(fresp.exists()){
					fresp.renameTo(fileCopia);
				}

				salvarArquivo(fresp, wrapper.getConteudo(), _codificacao);
			} catch (IOException e) {
				log.warn(e.getMessage(), e);
			}
		}
	}

	/**
	 * <p>Este metodo salva o arquivo no destino.</p>
	 * 
	 * @param file
	 * @param conteudo
	 * @param codificacao
	 * @throws IOException 
	 */
	protected abstract void salvarArquivo(File file, I conteudo, String codificacao) throws IOException;

	public static void setCodificacaoForcar(String codificacaoForcar) {
		AbstractPastaEntregadorArquivo.codificacaoForcar = codificacaoForcar;
	}

}
