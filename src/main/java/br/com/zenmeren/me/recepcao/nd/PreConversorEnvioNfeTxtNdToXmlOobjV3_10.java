/*
 * Handles NF-e 3.10 by converting the NDD TXT with the static ConversorNDV3_10 instead of the 2.00
 * converter. It then repeats the parent flow: an XMLBeans parse as EnviNFeDocument, the inherited
 * getConteudoCustomizado stored in ecustom, and the XML string returned. A FalhaArquivoException
 * becomes a ConversaoException, and any other exception becomes an UnexpectedConversaoException.
 */
package br.com.zenmeren.me.recepcao.nd;

import br.com.zenmeren.conversor.txt.FalhaArquivoException;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.me.entidade.EConteudoCustomizado;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.me.recepcao.exception.UnexpectedConversaoException;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.nfe.EnviNFeDocument;

import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlOptions;

public class PreConversorEnvioNfeTxtNdToXmlOobjV3_10 extends PreConversorEnvioNfeTxtNdToXmlOobjV3_00 {
    
    /**
     * The parent's logger is private, so this class declares its own, and debug output names this
     * class.
     */
    private static final Logger log = Logger.getLogger(PreConversorEnvioNfeTxtNdToXmlOobjV3_10.class);
    
    @Override
    public VERSAO_ME getVersaoME() {
        return VERSAO_ME.NFE_3_10;
    }
    
    @Override
    public String preConverterParaString(EMensagemCrua emsg, EConteudoCustomizado ecustom) throws ConversaoException {
        //Recuperando o conteudo da mensagem
        String txt = emsg.getConteudo();
        
        try {
            //Conversao de TXT para XML
            String xmlOobj = ConversorNDV3_10.converter(txt);
            log.debug("XML resultante do TXT-NDD V. 3.10:\n" + xmlOobj);
            
            //Verificando se o XML e valido atraves do XMLBeans
            XmlOptions xmlOpts = new XmlOptions();
            xmlOpts.setDocumentType(EnviNFeDocument.type);
            // A parse failure throws an XmlException, which is wrapped as an
            // UnexpectedConversaoException by the last handler.
            EnviNFeDocument nfe = EnviNFeDocument.Factory.parse(xmlOobj, xmlOpts);
            xmlOpts = null;

            String xmlCustom = getConteudoCustomizado(emsg, nfe);
            ecustom.setXmlConteudoCustomizado(xmlCustom);
			
            return xmlOobj;
        } catch (FalhaArquivoException e) {
            throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaConversaoTXTOobj(), e.getMessage(), e );
        } catch (Exception e) {
            throw new UnexpectedConversaoException(MensagemBuilder.mensagemRejeicaoFalhaConversaoTXTOobj(), e.getMessage(), e );
        }
    }

}
