package br.com.zenmeren.dll;

/**
 * Bibliotecas nativas dos dispositivos (SAT e impressoras personalizadas). Cada uma lista os arquivos
 * que leva no classpath, em dll/<nome>/; MOCK e o SAT simulado, sem biblioteca.
 */
public enum DLL {

	/**
	 * No files, so getRecursos returns an empty array.
	 */
	MOCK(),
	/**
	 * mapLibraryName gives the platform file name, e.g. sat.dll on Windows or libsat.so on Linux.
	 */
	DIMEP(System.mapLibraryName("sat")),
	EPSON(System.mapLibraryName("impressora"));

	private final String[] arquivos;

	private DLL(String... arquivos) {
		this.arquivos = arquivos;
	}

	/** Caminhos, no classpath, dos arquivos da biblioteca. */
	public String[] getRecursos() {
		String[] recursos = new String[arquivos.length];
		for (int i = 0; i < arquivos.length; i++) {
			recursos[i] = "dll/" + name().toLowerCase() + "/" + arquivos[i];
		}
		return recursos;
	}
}
