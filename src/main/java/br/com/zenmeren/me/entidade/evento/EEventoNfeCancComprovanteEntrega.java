/*
 * Embeddable value holding one text value, nProtEvento. It is read from a dom4j event detail
 * element when built through the second constructor, or set through the setter on an empty
 * instance.
 */
package br.com.zenmeren.me.entidade.evento;

import br.com.zenmeren.util.Args;

import java.io.Serializable;

import javax.persistence.Embeddable;

import org.dom4j.Element;

@Embeddable
public class EEventoNfeCancComprovanteEntrega implements Serializable {

    private static final long serialVersionUID = 3885415487234840282L;
    private String nProtEvento;
    
    
    public EEventoNfeCancComprovanteEntrega() {
        super();
    }
    
    /**
     * detEvento is checked with Args.notNull before it is read. A missing nProtEvento child leaves
     * the field null, because dom4j's elementText returns null in that case.
     */
    public EEventoNfeCancComprovanteEntrega(Element detEvento) {
        Args.notNull(detEvento, "detEvento do Evento de Cancelamento do Comprovante Entrega NFe veio null");
        nProtEvento = detEvento.elementText("nProtEvento");
    }

    public String getNProtEvento() {
        return nProtEvento;
    }
    
    public void setNProtEvento(String nProtEvento) {
        this.nProtEvento = nProtEvento;
    }
}
