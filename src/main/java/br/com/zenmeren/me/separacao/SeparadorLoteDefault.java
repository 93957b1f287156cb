package br.com.zenmeren.me.separacao;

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
 * Implementacao padrao do separador de notas fiscais de acordo com a
 * configuracao especificada.
 * 
 * <pre>
 * 
 * 		&lt;separador&gt;
 * 			&lt;arg nome=&quot;mecanismo&quot; valor=&quot;jms&quot; /&gt;	
 * 			&lt;arg nome=&quot;fila&quot; valor=&quot;oobj_nfe_proc_lote&quot; /&gt;
 * 		&lt;/separador&gt;
 * 
 * </pre>
 * 
 */
public class SeparadorLoteDefault implements Separador {

    private Enfileirador enfileirador;

    public SeparadorLoteDefault() throws SeparacaoException {
        init();
    }

    public SeparadorLoteDefault(String idFila, String mecanismo) throws SeparacaoException {
        init(idFila, mecanismo);
    }

    private void init() throws SeparacaoException {
        init("oobj_nfe_proc_lote", null);
    }

    private void init(String idFila, String mecanismo) throws SeparacaoException {
        this.enfileirador = new EnfileiradorInsistente(mecanismo, idFila == null  ? "oobj_nfe_proc_lote" : idFila );
    }

    /**
     * Instancia um novo separador a partir do xml.
     */
    public SeparadorLoteDefault(Element xsep) throws SeparacaoException {
        List<Element> elements = xsep.elements("arg");
        // Without arg elements, the default queue and a null mecanismo are used, the same as the
        // no-argument constructor.
        if (elements != null) {
            String fila = "oobj_nfe_proc_lote";
            String mecanismo = null;

            for (Element element : elements) {
                // A mecanismo that is missing or blank is ignored and left null.
                if ("mecanismo".equals(element.attributeValue("nome")) && StringUtils.isNotBlank(element.attributeValue("valor"))) {
                    mecanismo = element.attributeValue("valor");
                } else if (element.attributeValue("nome") == null || ("fila".equals(element.attributeValue("nome")) && StringUtils.isNotBlank(element
                        .attributeValue("valor")))) {
                    fila = element.attributeValue("valor");
                }
            }
            init(fila, mecanismo);
        } else {
            init();
        }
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
            // Any enqueue or binding failure is rethrown as SeparacaoException, with nothing
            // retried here.
            this.enfileirador.enfileirar(EnvelopeLoteXmlBind.bind(msg, false), props);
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
