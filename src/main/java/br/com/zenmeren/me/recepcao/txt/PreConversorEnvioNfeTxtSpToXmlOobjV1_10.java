/*
 * Pre-converts NF-e TXT content to version 1.10 XML by passing it, along with the batch id from
 * ConversorUtil, to ConversorTxtXml. The two checked failures map to different rejections, and
 * validation is reported as unsupported.
 */
package br.com.zenmeren.me.recepcao.txt;

import br.com.zenmeren.conversor.txt.ConversorTxtXml;
import br.com.zenmeren.conversor.txt.FalhaArquivoException;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.me.FORMATO_INTEGRACAO;
import br.com.zenmeren.me.entidade.EConteudoCustomizado;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.AbstractPreConversorEnvioBase;
import br.com.zenmeren.me.recepcao.ConversorUtil;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.me.recepcao.exception.IDLoteInvalidoException;
import br.com.zenmeren.mensagem.MensagemBuilder;

import org.apache.log4j.Logger;

public class PreConversorEnvioNfeTxtSpToXmlOobjV1_10 extends AbstractPreConversorEnvioBase {

    private static Logger log = Logger.getLogger(PreConversorEnvioNfeTxtSpToXmlOobjV1_10.class);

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
        return VERSAO_ME.NFE_1_10;
    }
    
    @Override
    public String preConverterParaString(EMensagemCrua emsg, EConteudoCustomizado ecustom) throws ConversaoException {
        String txt = emsg.getConteudo();
        try {
            // Java evaluates the batch id argument first, so an invalid id stops the call before
            // ConversorTxtXml parses any text.
            String xml = ConversorTxtXml.converter(txt, ConversorUtil.getInstance().getIdLote(emsg));
            log.debug("XML resultante do TXT-SP:\n"+xml); //$NON-NLS-1$
            return xml;
        }
        catch (FalhaArquivoException e) {
            // Faults in the TXT content become the generic TXT conversion rejection, with the
            // parser message as detail; runtime exceptions are not caught here.
            throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaConversaoTXTOobj(), e.getMessage(), e);
        }
        catch (IDLoteInvalidoException e) {
            // An invalid batch id becomes a rejection naming that id, built without the original
            // exception as its cause.
            throw new ConversaoException(MensagemBuilder.mensagemRejeicaoLoteIDInvalidoOobj(e.getIdLote()));
        }
    }

    @Override
    protected boolean suportaValidacao() {
        return false;
    }
}
