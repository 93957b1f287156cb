package br.com.zenmeren.dll.lib;

import br.com.zenmeren.dll.DLL;
import br.com.zenmeren.dll.facade.SatFacade;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * SAT por biblioteca nativa do fabricante (funcoes C da especificacao do SAT: EnviarDadosVenda,
 * CancelarUltimaVenda, ConsultarSAT, ConsultarNumeroSessao, que devolvem char*). A biblioteca e a
 * ultima das copias temporarias feitas por DLLUtil (as anteriores sao dependencias, carregadas
 * antes); sem copias, e procurada na pasta de instalacao. As chamadas passam pela JNA
 * (net.java.dev.jna:jna), procurada em tempo de execucao: sem ela, ou sem a biblioteca, a carga
 * falha com UnsatisfiedLinkError, que o processador trata recarregando a DLL.
 */
public class SatDLLDimep implements SatFacade {

	private static final Logger LOG = Logger.getLogger(SatDLLDimep.class);

	/**
	 * Looked up by name, so this class compiles and loads without JNA on the classpath.
	 */
	private static final String CLASSE_NATIVE_LIBRARY = "com.sun.jna.NativeLibrary";

	private final Object biblioteca;

	private final Method getFunction;

	public SatDLLDimep(DLL dll, List<File> arquivos, File dirInstalacao) {
		// Copied, so adding the fallback path never changes the caller's list.
		List<File> bibliotecas = new ArrayList<>(arquivos);
		if (bibliotecas.isEmpty() && dirInstalacao != null) {
			bibliotecas.add(new File(dirInstalacao, System.mapLibraryName("sat")));
		}
		if (bibliotecas.isEmpty()) {
			throw new UnsatisfiedLinkError("Nenhum arquivo da DLL " + dll + " para carregar");
		}
		try {
			Class<?> nativeLibrary = Class.forName(CLASSE_NATIVE_LIBRARY);
			Method getInstance = nativeLibrary.getMethod("getInstance", String.class);
			Object carregada = null;
			// Loaded in list order, dependencies first; only the last library loaded is kept and
			// its functions are called.
			for (File arquivo : bibliotecas) {
				LOG.info("Carregando biblioteca da DLL " + dll + ": " + arquivo.getAbsolutePath());
				carregada = getInstance.invoke(null, arquivo.getAbsolutePath());
			}
			this.biblioteca = carregada;
			this.getFunction = nativeLibrary.getMethod("getFunction", String.class);
		} catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException e) {
			throw erroDeCarga("JNA indisponivel para carregar a DLL " + dll, e);
		} catch (InvocationTargetException e) {
			// The cause is the loader's own error, e.g. a missing or incompatible file.
			throw erroDeCarga("Falha ao carregar a DLL " + dll, e.getCause());
		}
	}

	private static UnsatisfiedLinkError erroDeCarga(String mensagem, Throwable causa) {
		// An existing UnsatisfiedLinkError is passed on unchanged, keeping the loader's message.
		if (causa instanceof UnsatisfiedLinkError) {
			return (UnsatisfiedLinkError) causa;
		}
		UnsatisfiedLinkError erro = new UnsatisfiedLinkError(mensagem + ": " + causa);
		erro.initCause(causa);
		return erro;
	}

	/** Chama a funcao C de nome dado, que devolve char*. */
	private String chamar(String funcao, Object... argumentos) {
		try {
			Object function = getFunction.invoke(biblioteca, funcao);
			// Function.invoke(Class, Object[]) with String.class makes JNA read the returned char*
			// as a NUL-terminated string.
			Method invoke = function.getClass().getMethod("invoke", Class.class, Object[].class);
			return (String) invoke.invoke(function, String.class, argumentos);
		} catch (NoSuchMethodException | IllegalAccessException e) {
			throw erroDeCarga("Falha ao chamar " + funcao, e);
		} catch (InvocationTargetException e) {
			Throwable causa = e.getCause();
			// Errors and runtime exceptions from the native call propagate unchanged; only checked
			// causes are wrapped.
			if (causa instanceof Error) {
				throw (Error) causa;
			}
			if (causa instanceof RuntimeException) {
				throw (RuntimeException) causa;
			}
			throw erroDeCarga("Falha ao chamar " + funcao, causa);
		}
	}

	/** O char* da funcao C: os bytes terminados em NUL. */
	private static byte[] terminarComNulo(byte[] dados) {
		// An already terminated array is passed as is; an empty array becomes a single NUL.
		if (dados.length > 0 && dados[dados.length - 1] == 0) {
			return dados;
		}
		byte[] terminados = new byte[dados.length + 1];
		System.arraycopy(dados, 0, terminados, 0, dados.length);
		return terminados;
	}

	@Override
	public String enviarDadosVenda(int numeroSessao, String codigoAtivacao, byte[] dadosVenda) {
		return chamar("EnviarDadosVenda", numeroSessao, codigoAtivacao, terminarComNulo(dadosVenda));
	}

	@Override
	public String enviarDadosVenda(int numeroSessao, String codigoAtivacao, String dadosVenda) {
		// JNA turns the String into a NUL-terminated native string itself.
		return chamar("EnviarDadosVenda", numeroSessao, codigoAtivacao, dadosVenda);
	}

	@Override
	public String cancelarUltimaVenda(int numeroSessao, String codigoAtivacao, String chave, byte[] dadosCancelamento) {
		return chamar("CancelarUltimaVenda", numeroSessao, codigoAtivacao, chave, terminarComNulo(dadosCancelamento));
	}

	@Override
	public String cancelarUltimaVenda(int numeroSessao, String codigoAtivacao, String chave, String dadosCancelamento) {
		return chamar("CancelarUltimaVenda", numeroSessao, codigoAtivacao, chave, dadosCancelamento);
	}

	@Override
	public String consultarSAT(int numeroSessao) {
		return chamar("ConsultarSAT", numeroSessao);
	}

	@Override
	public String consultarNumeroSessao(int numeroSessao, String codigoAtivacao, int numeroSessaoConsultar) {
		return chamar("ConsultarNumeroSessao", numeroSessao, codigoAtivacao, numeroSessaoConsultar);
	}
}
