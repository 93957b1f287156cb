/*
 * Embeddable, serializable holder for a CT-e event's values: protocol number, attempt timestamp
 * and count, a motive code with its text, coordinates, and a hash with its timestamp. Everything
 * is exposed through plain getters and setters with no mapping annotations. Both timestamp fields
 * are Java-transient.
 */
package br.com.zenmeren.me.entidade.evento;

import java.io.Serializable;
import java.time.OffsetDateTime;

import javax.persistence.Embeddable;

@Embeddable
public class EEventoCteInsucessoEntrega implements Serializable {

	private static final long serialVersionUID = -6666882920594536742L;

	private Long nProtEvento;

	/**
	 * The transient keyword drops this value from Java serialization, so it reads null after
	 * deserialization. The same applies to dhHashTentativaEntrega.
	 */
	private transient OffsetDateTime dhTentativaEntrega;

	private Long nTentativa;

	/**
	 * A primitive int, so it reads 0 when never set and cannot represent "absent", unlike the Long
	 * fields.
	 */
	private int tpMotivo;

	private String xJustMotivo;

	/**
	 * Coordinates are held as text here, unlike the Float coordinates in EEventoCteCE, so no
	 * numeric form is enforced.
	 */
	private String latitude;

	private String longitude;

	private String hashTentativaEntrega;

	private transient OffsetDateTime dhHashTentativaEntrega;

	public OffsetDateTime getDhTentativaEntrega() {
		return dhTentativaEntrega;
	}

	public void setDhTentativaEntrega(OffsetDateTime dhTentativaEntrega) {
		this.dhTentativaEntrega = dhTentativaEntrega;
	}

	public Long getnTentativa() {
		return nTentativa;
	}

	public void setnTentativa(Long nTentativa) {
		this.nTentativa = nTentativa;
	}

	public int getTpMotivo() {
		return tpMotivo;
	}

	public void setTpMotivo(int tpMotivo) {
		this.tpMotivo = tpMotivo;
	}

	public String getxJustMotivo() {
		return xJustMotivo;
	}

	public void setxJustMotivo(String xJustMotivo) {
		this.xJustMotivo = xJustMotivo;
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public String getHashTentativaEntrega() {
		return hashTentativaEntrega;
	}

	public void setHashTentativaEntrega(String hashTentativaEntrega) {
		this.hashTentativaEntrega = hashTentativaEntrega;
	}

	public OffsetDateTime getDhHashTentativaEntrega() {
		return dhHashTentativaEntrega;
	}

	public void setDhHashTentativaEntrega(OffsetDateTime dhHashTentativaEntrega) {
		this.dhHashTentativaEntrega = dhHashTentativaEntrega;
	}

	public Long getnProtEvento() {
		return nProtEvento;
	}

	public void setnProtEvento(Long nProtEvento) {
		this.nProtEvento = nProtEvento;
	}

}
