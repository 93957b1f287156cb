/*
 * Substituto da biblioteca externa gov.sefaz.util (sem artefato em registro publico): tamanhos de papel
 * de uma impressora.
 */
package gov.sefaz.util;

import javax.print.attribute.standard.MediaSizeName;

public enum TIPO_PAPEL {

	A4(MediaSizeName.ISO_A4);

	private final MediaSizeName mediaSizeName;

	private TIPO_PAPEL(MediaSizeName mediaSizeName) {
		this.mediaSizeName = mediaSizeName;
	}

	public MediaSizeName getMediaSizeName() {
		return mediaSizeName;
	}

	public static TIPO_PAPEL padrao() {
		return A4;
	}

	/** O tipo de nome dado (sem diferenciar maiusculas), ou null se nao ha. */
	public static TIPO_PAPEL fromNome(String nome) {
		for (TIPO_PAPEL tipo : values()) {
			if (tipo.name().equalsIgnoreCase(nome == null ? null : nome.trim())) {
				return tipo;
			}
		}
		return null;
	}
}
