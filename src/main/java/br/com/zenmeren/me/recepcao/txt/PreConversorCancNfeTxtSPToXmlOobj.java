/*
 * Pre-converts a one-line TXT cancellation request into CancNFe XML. converterCancDoc checks the
 * text against a fixed layout, splits it on pipes into environment, access key and justification,
 * and fills an XmlBeans document, which preConverterParaString serialises with XmlBeanUtil.
 */
package br.com.zenmeren.me.recepcao.txt;

import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.me.FORMATO_INTEGRACAO;
import br.com.zenmeren.me.entidade.EConteudoCustomizado;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.AbstractPreConversorCancelamentoBase;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.nfe.CancNFeDocument;
import br.com.zenmeren.nfe.TAmb;
import br.com.zenmeren.nfe.TCancNFe;
import br.com.zenmeren.nfe.util.XmlBeanUtil;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class PreConversorCancNfeTxtSPToXmlOobj extends AbstractPreConversorCancelamentoBase {

    private static Logger log = Logger.getLogger(PreConversorCancNfeTxtSPToXmlOobj.class);

    @Override
    public FORMATO_INTEGRACAO getFormatoEntrada() {
        return FORMATO_INTEGRACAO.NFE_TXT_SP;
    }

    @Override
    public FORMATO_INTEGRACAO getFormatoSaida() {
        return FORMATO_INTEGRACAO.NFE_XML_OOBJ;
    }

    @Override
    public VERSAO_ME getVersaoME() {
        return VERSAO_ME.NFE_EVENTO_1_00;
    }

    @Override
    protected boolean suportaValidacao() {
        return false;
    }

    @Override
    protected String preConverterParaString(EMensagemCrua emsg, EConteudoCustomizado ecustom) throws ConversaoException {
        try {
            CancNFeDocument cancDoc = converterCancDoc(emsg);
            log.debug("XML resultante do TXT-SP de Cancelamento:\n"+cancDoc); //$NON-NLS-1$
            return XmlBeanUtil.xmlText(cancDoc);
        }
        catch (Exception e) {
            // This also catches the layout rejection thrown by converterCancDoc, so every failure
            // surfaces as the TXT conversion rejection with the original message as detail.
            throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaConversaoTXTOobj(), e.getMessage(), e);
        }
    }
    
    
    private CancNFeDocument converterCancDoc(EMensagemCrua msg) throws ConversaoException {
        // The layout is CANC|env|key|justification. env is blank, 1 or 2; key is exactly 44
        // digits; the justification has 15 to 255 characters with no pipe, tab or line break. An
        // optional closing pipe and up to two line-break characters may follow.
        if (!msg.getConteudo().matches("CANC\\|([ ]*|1|2)\\|[0-9]{44}\\|[^\\|\\r\\n\\t]{15,255}\\|?[\\r\\n]{0,2}")) {
            throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaConversaoTXTOobj(), "O conteudo do arquivo nao esta de acordo com o leiaute de cancelamento especificado."); //$NON-NLS-1$
        }
        
        String[] split = msg.getConteudo().split("\\|");
        CancNFeDocument cancDoc = CancNFeDocument.Factory.newInstance();
        TCancNFe.InfCanc inf = cancDoc.addNewCancNFe().addNewInfCanc();
        // A blank or empty environment field, as in CANC||..., leaves tpAmb unset.
        if (StringUtils.isNotBlank(split[1])) {
            inf.setTpAmb(TAmb.Enum.forString(split[1]));
        }
        inf.setChNFe(split[2]);
        // Trimming drops the line breaks that stay attached to the justification when there is no
        // closing pipe.
        inf.setXJust(split[3].trim());
        
        return cancDoc;
    }
}
