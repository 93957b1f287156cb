/*
 * Top-level order payload: an id, a version string and the nested document object, which Jackson
 * fills through JsonSovosDadosDocumentDTO.
 */
package br.com.zenmeren.me.recepcao.sovos.json.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder({"id","doc-no","tax_rtd_code","final_consumer","intermediary","presence_consumer","additional_info","version"})
public class JsonSovosDocumentDTO {
    
    @JsonProperty(value = "id")
    private String orderId;
    
    // Null when the payload has no document key, so callers check it before reading its fields.
    @JsonProperty(value = "document")
    private JsonSovosDadosDocumentDTO dadosDocument;

    @JsonProperty(value = "version")
    private String version;

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public JsonSovosDadosDocumentDTO getDadosDocument() {
        return dadosDocument;
    }

    public void setDadosDocument(JsonSovosDadosDocumentDTO dadosDocument) {
        this.dadosDocument = dadosDocument;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }


}
