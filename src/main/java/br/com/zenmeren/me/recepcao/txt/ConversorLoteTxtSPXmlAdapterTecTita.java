package br.com.zenmeren.me.recepcao.txt;

import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;

import org.dom4j.Element;

/**
 * Retira a tag "cNF" do lote convertido.
 */
public class ConversorLoteTxtSPXmlAdapterTecTita extends ConversorLoteTxtSPXmlAdapterAntigo
{

    public ConversorLoteTxtSPXmlAdapterTecTita()
    {
        super();
    }

    /**
     * @param xconv Elemento DOM4J interpretado como um descritor atributos do conversor.
     */
    public ConversorLoteTxtSPXmlAdapterTecTita(Element xconv)
    {
        super(xconv);
    }

    @Override
    protected String getXmlPreConvertido(EMensagemCrua msg) throws ConversaoException
    {
        String xmlPre = super.getXmlPreConvertido(msg);
        // Only the first cNF element is removed, and only when it holds digits and whitespace; any
        // other content is kept.
        return xmlPre.replaceFirst("<cNF>[0-9 \\t\\r\\n]*</cNF>", "");
    }

}
