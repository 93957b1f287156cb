/*
 * Extends the print-with-preprint entity with a transient list of print envelopes, which Java
 * serialization leaves out. The list starts as an empty ArrayList, so the getter returns non-null
 * until a setter replaces it.
 */
package br.com.zenmeren.me.entidade.envelope.xmlbind;

import br.com.zenmeren.me.entidade.EImpressaoComPreImpressao;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeImpressao;

import java.util.ArrayList;
import java.util.List;

public class EImpressaoComPreImpressaoUnbind extends EImpressaoComPreImpressao {
    private transient List<EEnvelopeImpressao> envelopesImpressao = new ArrayList<EEnvelopeImpressao>();

    public List<EEnvelopeImpressao> getEnvelopesImpressao() {
        return envelopesImpressao;
    }

    public void setEnvelopesImpressao(List<EEnvelopeImpressao> envelopesImpressao) {
        this.envelopesImpressao = envelopesImpressao;
    }
}
