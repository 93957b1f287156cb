/*
 * Embeddable, serializable holder for a CT-e event's values: a timestamp, document number,
 * protocol number, coordinates as Float, a name, a hash with its own timestamp string, and a list
 * of NF-e keys. Everything is reached through plain getters and setters. Only the key list is
 * explicitly excluded from mapping.
 */
package br.com.zenmeren.me.entidade.evento;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Embeddable;
import javax.persistence.Transient;

@Embeddable
public class EEventoCteCE implements Serializable {

	private static final long serialVersionUID = -4570098362461680618L;

	/**
	 * The transient keyword drops this timestamp from Java serialization, so it reads null after
	 * an object is deserialized.
	 */
	private transient OffsetDateTime dhEentrega;

	private BigDecimal nDoc;

	private Long nProtEvento;

	private Float latitude;

	private Float longitude;

	private String xNome;

	private String hashEntrega;

	private String dhHashEntrega;

	/**
	 * Starts as an empty list, so getChNfe returns a non-null list unless setChNfe(null) is
	 * called.
	 */
	private List<String> chNfe = new ArrayList<>();

	public OffsetDateTime getDhEentrega() {
		return dhEentrega;
	}

	public void setDhEentrega(OffsetDateTime dhEentrega) {
		this.dhEentrega = dhEentrega;
	}

	public BigDecimal getNDoc() {
		return nDoc;
	}

	public void setNDoc(BigDecimal nDoc) {
		this.nDoc = nDoc;
	}

	public Long getnProtEvento() {
		return nProtEvento;
	}

	public void setnProtEvento(Long nProtEvento) {
		this.nProtEvento = nProtEvento;
	}

	public Float getLatitude() {
		return latitude;
	}

	public void setLatitude(Float latitude) {
		this.latitude = latitude;
	}

	public Float getLongitude() {
		return longitude;
	}

	public void setLongitude(Float longitude) {
		this.longitude = longitude;
	}

	public String getXNome() {
		return xNome;
	}

	public void setXNome(String xNome) {
		this.xNome = xNome;
	}

	public String getHashEntrega() {
		return hashEntrega;
	}

	public void setHashEntrega(String hashEntrega) {
		this.hashEntrega = hashEntrega;
	}

	public String getDhHashEntrega() {
		return dhHashEntrega;
	}

	public void setDhHashEntrega(String dhHashEntrega) {
		this.dhHashEntrega = dhHashEntrega;
	}

	/**
	 * The list is not mapped to a column. The setter replaces the reference, so callers share the
	 * list they pass in.
	 */
	@Transient
	public List<String> getChNfe() {
		return chNfe;
	}

	public void setChNfe(List<String> chNfe) {
		this.chNfe = chNfe;
	}

}
