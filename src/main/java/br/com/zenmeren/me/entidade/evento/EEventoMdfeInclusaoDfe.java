/*
 * Parses the DFe-inclusion detail element of an MDFe event into the loading municipality and a
 * list of InfDoc, each holding an unloading municipality and an NFe access key. All parsing
 * happens in the constructor; the setters only overwrite the parsed values afterwards.
 */
package br.com.zenmeren.me.entidade.evento;

import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.util.Args;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Transient;

import org.dom4j.Element;

public class EEventoMdfeInclusaoDfe implements Serializable {
    
    public static final String TAG_EV_INC_DFE_MDFE = "evIncDFeMDFe";   
    public static final String TAG_C_MUN_CARREGA = "cMunCarrega";
    public static final String TAG_X_MUN_CARREGA = "xMunCarrega";
    
    public static final String TAG_INF_DOC = "infDoc";
    public static final String TAG_C_MUN_DESCARGA = "cMunDescarga";
    public static final String TAG_X_MUN_DESCARGA = "xMunDescarga";
    public static final String TAG_CH_NFE = "chNFe";
    
    private Integer codMunCarregamento;
    private String nomeMunCarregamento;
    private List<InfDoc> infDocs;
    
    public EEventoMdfeInclusaoDfe(Element evInclusaoDfeEl) {
        Args.notNull(evInclusaoDfeEl, "Element de Inclusao de DFe");
        // If cMunCarrega is missing or not numeric, Integer.valueOf throws NumberFormatException
        // and the object is not built.
        codMunCarregamento = Integer.valueOf(evInclusaoDfeEl.elementText(TAG_C_MUN_CARREGA));
        nomeMunCarregamento = evInclusaoDfeEl.elementText(TAG_X_MUN_CARREGA);
        
        infDocs = new ArrayList<>();
        // Only direct infDoc children are read, in document order; none gives an empty list.
        List<Element> infDocsEl = evInclusaoDfeEl.elements(TAG_INF_DOC);
        for (Element infDocEl : infDocsEl) {
            InfDoc infDoc = new InfDoc();
            // The same NumberFormatException applies to each cMunDescarga.
            infDoc.setCodMunDescarregamento(Integer.valueOf(infDocEl.elementText(TAG_C_MUN_DESCARGA)));
            infDoc.setNomeMunDescarregamento(infDocEl.elementText(TAG_X_MUN_DESCARGA));
            infDoc.setChNfe(new ChaveAcesso(infDocEl.elementText(TAG_CH_NFE)));
            infDocs.add(infDoc);
        }
    }
    

    @Transient
    public Integer getCodMunCarregamento() {
        return codMunCarregamento;
    }

    public void setCodMunCarregamento(Integer codMunCarregamento) {
        this.codMunCarregamento = codMunCarregamento;
    }

    @Transient
    public String getNomeMunCarregamento() {
        return nomeMunCarregamento;
    }

    public void setNomeMunCarregamento(String nomeMunCarregamento) {
        this.nomeMunCarregamento = nomeMunCarregamento;
    }

    public List<InfDoc> getInfDocs() {
        return infDocs;
    }

    public void setInfDocs(List<InfDoc> infDocs) {
        this.infDocs = infDocs;
    }

    /**
     * As a non-static inner class, each InfDoc keeps a reference to its enclosing object, so
     * serializing an InfDoc also serializes that object.
     */
    public class InfDoc implements Serializable {
        
        private Integer codMunDescarregamento;
        private String nomeMunDescarregamento;
        private ChaveAcesso chNfe;

        public Integer getCodMunDescarregamento() {
            return codMunDescarregamento;
        }

        public void setCodMunDescarregamento(Integer codMunDescarregamento) {
            this.codMunDescarregamento = codMunDescarregamento;
        }

        public String getNomeMunDescarregamento() {
            return nomeMunDescarregamento;
        }

        public void setNomeMunDescarregamento(String nomeMunDescarregamento) {
            this.nomeMunDescarregamento = nomeMunDescarregamento;
        }

        public ChaveAcesso getChNfe() {
            return chNfe;
        }

        public void setChNfe(ChaveAcesso chNfe) {
            this.chNfe = chNfe;
        }
    }
    
}
