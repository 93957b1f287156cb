package br.com.zenmeren.me.separacao;

import br.com.zenmeren.me.EnfileiramentoUtil;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeLote;
import br.com.zenmeren.me.entidade.envelope.xmlbind.EnvelopeLoteXmlBind;
import br.com.zenmeren.me.separacao.exception.SeparacaoException;
import br.com.zenmeren.util.exception.BindingException;
import br.com.zenmeren.util.fila.Enfileirador;
import br.com.zenmeren.util.fila.EnfileiradorInsistente;
import br.com.zenmeren.util.fila.EnfileiramentoException;

import java.util.Map;

/**
 * Este separador envia as notas para uma determinada fila de destino, informando as filiais de acesso
 * da unidade da mensagem.
 *
 */
public class SeparadorLoteFromRestService implements Separador {

    private Enfileirador enfileirador;

    public SeparadorLoteFromRestService(String idFila, String mecanismo) throws SeparacaoException {
        init(idFila, mecanismo);
    }

    private void init(String idFila, String mecanismo) throws SeparacaoException {
        // No default is applied here, so idFila is passed through as given.
        this.enfileirador = new EnfileiradorInsistente(mecanismo, idFila);
    }

    /**
     * Envia o arquivo para separacao, para ser processada de acordo com a fila definida.
     * 
     * @param msg
     *            a mensagem ser separada
     * @throws SeparacaoException
     *            se o enfileiramento ou a serializacao falhar
     */
    @Override
    public void separar(EEnvelopeLote msg, Integer delaySegundos) throws SeparacaoException {
        try {
            Map<String, Object> props = EnfileiramentoUtil.getPropsEnvelopeLote(msg, delaySegundos);
            // The unit's unmasked document is sent as the "filiaisAcesso" property. A null
            // meta-message or unit throws NullPointerException.
            props.put("filiaisAcesso", msg.getMetaMensagem().getUnidade().getNoMask());
            // This is the only separator that binds with true; all the others pass false.
            this.enfileirador.enfileirar(EnvelopeLoteXmlBind.bind(msg, true), props);
        } catch (EnfileiramentoException | BindingException e) {
            throw new SeparacaoException(e);
        }
    }

	@Override
	public void separar(EEnvelopeLote msg) throws SeparacaoException {
		separar(msg, null);
	}

}
