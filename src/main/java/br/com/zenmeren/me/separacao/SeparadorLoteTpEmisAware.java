package br.com.zenmeren.me.separacao;

import br.com.zenmeren.dfeholder.enums.TIPO_EMISSAO;
import br.com.zenmeren.me.EnfileiramentoUtil;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeLote;
import br.com.zenmeren.me.entidade.envelope.xmlbind.EnvelopeLoteXmlBind;
import br.com.zenmeren.me.separacao.exception.SeparacaoException;
import br.com.zenmeren.util.exception.BindingException;
import br.com.zenmeren.util.fila.Enfileirador;
import br.com.zenmeren.util.fila.EnfileiradorInsistente;
import br.com.zenmeren.util.fila.EnfileiramentoException;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;

/**
 * Este separador controla qual a fila que vai receber a mensagem de acordo com o tipo da emissão e o número de
 * tentativas do lote.
 */
public class SeparadorLoteTpEmisAware implements Separador {

    private Enfileirador filaProcLote; // fila para envio em Tp Emis Normal
    private Enfileirador filaProcLoteRecorrente; // fila para reenvio em Tp Emis Normal
    private Enfileirador filaProcLoteContingencia;

    public SeparadorLoteTpEmisAware() throws SeparacaoException {
        init();
    }

    public SeparadorLoteTpEmisAware(String mecanismo) throws SeparacaoException {
        init(mecanismo);
    }

    public SeparadorLoteTpEmisAware(Element xsep) throws SeparacaoException {
        List<Element> elements = xsep.elements("arg");
        if (elements != null) {
            String mecanismo = null;
            // Only the mecanismo arg is read; other args, fila included, are ignored.
            for (Element element : elements) {
                if ("mecanismo".equals(element.attributeValue("nome")) && StringUtils.isNotBlank(element.attributeValue("valor"))) {
                    mecanismo = element.attributeValue("valor");
                }
            }
            init(mecanismo);
        } else {
            init();
        }
    }

    private void init() throws SeparacaoException {
        init(null);
    }

    /**
     * The three queue names are fixed, and only the mechanism is configurable.
     */
    private void init(String mecanismo) throws SeparacaoException {
        this.filaProcLote = new EnfileiradorInsistente(mecanismo, "oobj_nfe_proc_lote");
        this.filaProcLoteRecorrente = new EnfileiradorInsistente(mecanismo, "oobj_nfe_proc_lote_recorrente");
        this.filaProcLoteContingencia = new EnfileiradorInsistente(mecanismo, "oobj_nfe_proc_lote_contingencia");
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
            String bind = EnvelopeLoteXmlBind.bind(msg, false);

            // Any emission type other than SEFAZ_NORMAL goes to contingency, whatever the attempt
            // count. Normal lots go to the first-send queue only on attempt 0, and any other count
            // goes to the recurring queue.
            if (msg.getLote().getPrimeiraME().getTipoEmissao() != TIPO_EMISSAO.SEFAZ_NORMAL) {
                this.filaProcLoteContingencia.enfileirar(bind, props);
            } else if (msg.getLote().getNumeroTentativa() == 0) {
                this.filaProcLote.enfileirar(bind, props);
            } else {
                this.filaProcLoteRecorrente.enfileirar(bind, props);
            }

        } catch (EnfileiramentoException e) {
            throw new SeparacaoException(e);
        } catch (BindingException e) {
            throw new SeparacaoException(e);
        }
    }

	@Override
	public void separar(EEnvelopeLote msg) throws SeparacaoException {
		separar(msg, null);
	}

}
