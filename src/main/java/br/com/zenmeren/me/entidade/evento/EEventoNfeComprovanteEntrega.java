/*
 * Embeddable value with the details of a delivery receipt event: delivery time, the receiver's
 * document and name, GPS coordinates, and the receipt hash with its time. The second constructor
 * reads each value from the children of a dom4j detEvento element. The two timestamps are parsed
 * into OffsetDateTime, and everything else is kept as text. An empty instance can be filled
 * through the setters instead.
 */
package br.com.zenmeren.me.entidade.evento;

import br.com.zenmeren.util.Args;

import java.io.Serializable;
import java.time.OffsetDateTime;

import javax.persistence.Embeddable;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;

@Embeddable
public class EEventoNfeComprovanteEntrega implements Serializable {

    private static final long serialVersionUID = -4281570406523755392L;

    /**
     * Both OffsetDateTime fields carry the transient modifier, so Java serialization skips them
     * and they come back null after deserialization.
     */
    private transient OffsetDateTime dhEntrega;
    private String nDoc;
    private String xNome;
    private String latitude;
    private String longitude;
    private String hashComprovante;
    private transient OffsetDateTime dhHashComprovante;
    
    
    public EEventoNfeComprovanteEntrega() {
        super();
    }
    
    public EEventoNfeComprovanteEntrega(Element detEvento) {
        Args.notNull(detEvento, "detEvento do Evento de Comprovante Entrega NFe veio null");
        
        // The text is tested before parsing because OffsetDateTime.parse throws on null or empty
        // input. A missing or empty dhEntrega leaves the field null, while a value without an
        // offset, or otherwise not in ISO offset form, still throws DateTimeParseException.
        if(StringUtils.isNotEmpty(detEvento.elementText("dhEntrega"))) {
            dhEntrega = OffsetDateTime.parse(detEvento.elementText("dhEntrega")); 
        }
        // nDoc, xNome and hashComprovante are assigned directly: a missing child gives null and an
        // empty one gives "".
        nDoc = detEvento.elementText("nDoc");
        xNome = detEvento.elementText("xNome");
        
        // An empty coordinate leaves the field null instead of storing "".
        if(StringUtils.isNotEmpty(detEvento.elementText("latGPS"))) {
            latitude = detEvento.elementText("latGPS");
        }
        if(StringUtils.isNotEmpty(detEvento.elementText("longGPS"))) {
            longitude = detEvento.elementText("longGPS");
        }
        
        hashComprovante = detEvento.elementText("hashComprovante");
        
        // Uses the same guard as dhEntrega for the same reason.
        if(StringUtils.isNotEmpty(detEvento.elementText("dhHashComprovante"))) {
            dhHashComprovante = OffsetDateTime.parse(detEvento.elementText("dhHashComprovante")); 
        }
    }

    public OffsetDateTime getDhEntrega() {
        return dhEntrega;
    }
    
    public void setDhEntrega(OffsetDateTime dhEntrega) {
        this.dhEntrega = dhEntrega;
    }
    
    public String getNDoc() {
        return nDoc;
    }
    
    public void setNDoc(String nDoc) {
        this.nDoc = nDoc;
    }
    
    public String getXNome() {
        return xNome;
    }
    
    public void setXNome(String xNome) {
        this.xNome = xNome;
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
    
    public String getHashComprovante() {
        return hashComprovante;
    }
    
    public void setHashComprovante(String hashComprovante) {
        this.hashComprovante = hashComprovante;
    }
    
    
    public OffsetDateTime getDhHashComprovante() {
        return dhHashComprovante;
    }
    
    public void setDhHashComprovante(OffsetDateTime dhHashEntrega) {
        this.dhHashComprovante = dhHashEntrega;
    }
}
