package br.com.zenmeren.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Subpastas de data em que os arquivos recebidos podem ser divididos (ex.: "ano/mes/dia").
 */
public enum TipoDivisaoPasta {

	ANO("ano", "yyyy"),
	MES("mes", "MM"),
	DIA("dia", "dd");

	/**
	 * Calcula o nome da subpasta para a data e a mensagem recebida.
	 */
	public interface DivisaoPastas {

		String determinarDivisaoPastas(Date data, Object mensagem);
	}

	private final String nome;
	private final String formato;

	private TipoDivisaoPasta(String nome, String formato) {
		this.nome = nome;
		this.formato = formato;
	}

	public DivisaoPastas getDivisaoPastas() {
		return new DivisaoPastas() {

			public String determinarDivisaoPastas(Date data, Object mensagem) {
				// A new formatter per call, because SimpleDateFormat instances are not
				// thread-safe. The mensagem argument is ignored.
				return new SimpleDateFormat(formato).format(data);
			}
		};
	}

	/** O tipo com o nome dado (sem diferenciar maiusculas), ou null. */
	public static TipoDivisaoPasta getTipoDivisaoPasta(String nome) {
		for (TipoDivisaoPasta tipo : values()) {
			// A null nome never matches, so the method returns null for it.
			if (tipo.nome.equalsIgnoreCase(nome == null ? null : nome.trim())) {
				return tipo;
			}
		}
		return null;
	}
}
