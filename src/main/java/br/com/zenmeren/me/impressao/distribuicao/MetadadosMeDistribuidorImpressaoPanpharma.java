/*
 * Extends the metadata attribute map with a route prefix taken from the route field that the
 * parent map already holds.
 */
package br.com.zenmeren.me.impressao.distribuicao;

import br.com.zenmeren.dfeholder.enums.ImpressaoProperties;
import br.com.zenmeren.me.entidade.ELoteMensagemEletronicaPojo;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeImpressao;
import br.com.zenmeren.me.entidade.envelope.EMetaMensagem;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;

/**
 * classe para distribuir impressao com os metadados da mensagem eletronica,
 * acrescentando o prefixo (tres primeiros caracteres) da rota
 *
 */
public class MetadadosMeDistribuidorImpressaoPanpharma extends MetadadosMeDistribuidorImpressao {

    private static final long serialVersionUID = 1651208712961491708L;


    public MetadadosMeDistribuidorImpressaoPanpharma(Element xdistimp) {
        super(xdistimp);
    }

    @Override
    public Map<String, Object> determinarAtributosMensagem(EEnvelopeImpressao env, ELoteMensagemEletronicaPojo lme, EMetaMensagem meta) {
        Map<String, Object> map = super.determinarAtributosMensagem(env, lme, meta);

        // Only when the route key is present: a value longer than three characters is cut to its
        // first three, e.g. ABCDE gives ABC, while a value of three or fewer characters, or an
        // empty or null value, is copied as is.
        if (map.containsKey(ImpressaoProperties.XCAMPO_ROTA.getNameProperty())) {
            String valorRota = (String) map.get(ImpressaoProperties.XCAMPO_ROTA.getNameProperty());
            map.put(ImpressaoProperties.PREFIXO_ROTA.getNameProperty(), StringUtils.isNotEmpty(valorRota) && valorRota.length() > 3 ? valorRota.substring(0, 3) : valorRota);
        }

        return map;
    }

}
