package br.com.zenmeren.dll;

import br.com.zenmeren.dll.facade.SatFacade;
import br.com.zenmeren.dll.lib.SatDLLDimep;

import org.apache.log4j.Logger;

/**
 * Cria a fachada do SAT para a DLL configurada, a partir das copias temporarias feitas por
 * {@link DLLUtil} (o SAT simulado, DLL.MOCK, e criado pelo processador). Cada reload cria uma fachada nova (usado apos falha de carga da biblioteca).
 */
public final class SatDLLFactory {

	private static final Logger LOG = Logger.getLogger(SatDLLFactory.class);

	private static final SatDLLFactory instance = new SatDLLFactory();

	private SatDLLFactory() {
	}

	public static SatDLLFactory getInstance() {
		return instance;
	}

	/**
	 * Uses copies already made by DLLUtil.createDLLTempFiles. No installation folder is passed, so
	 * without copies SatDLLDimep throws UnsatisfiedLinkError.
	 */
	public synchronized SatFacade reload(DLL dll) {
		LOG.info("Carregando a DLL do SAT: " + dll);
		switch (dll) {
			case DIMEP:
				return new SatDLLDimep(dll, DLLUtil.getDLLTempFiles(dll), null);
			default:
				// MOCK and the printer library are rejected here.
				throw new IllegalArgumentException("A DLL " + dll + " nao e de um SAT");
		}
	}
}
