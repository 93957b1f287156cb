/*
 * Holds only the tag name constant for the MDFe service-confirmation detail, with no event data.
 */
package br.com.zenmeren.me.entidade.evento;

import java.io.Serializable;

public class EEventoMdfeConfirmacaoServico implements Serializable {

    private static final long serialVersionUID = -1796648615895318713L;
    public static final String TAG_EV_CONFIRMACAO_SERV_MDFE = "evConfirmaServMDFe";

}
