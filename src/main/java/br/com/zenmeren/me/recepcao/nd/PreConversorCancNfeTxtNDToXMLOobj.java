/*
 * Turns an ND-format text cancellation into a cancNFe XML document built with XMLBeans, and no
 * validation is run on it. Groups 0000 and 1000 are skipped and other unknown groups are only
 * logged. Group 1100 fills infCanc: field 1 gives the environment, field 3 the access key and
 * field 5 the justification. The version is fixed at 2.00, and the document is serialized with
 * XmlBeanUtil.xmlText.
 */
package br.com.zenmeren.me.recepcao.nd;

import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.me.FORMATO_INTEGRACAO;
import br.com.zenmeren.me.entidade.EConteudoCustomizado;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.AbstractPreConversorEnvioBase;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.nfe.CancNFeDocument;
import br.com.zenmeren.nfe.TAmb;
import br.com.zenmeren.nfe.TCancNFe;
import br.com.zenmeren.nfe.util.XmlBeanUtil;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class PreConversorCancNfeTxtNDToXMLOobj extends AbstractPreConversorEnvioBase {
    
    private static Logger log = Logger.getLogger(PreConversorCancNfeTxtNDToXMLOobj.class);

    @Override
    public FORMATO_INTEGRACAO getFormatoEntrada() {
        return FORMATO_INTEGRACAO.NFE_NDD;
    }

    @Override
    public FORMATO_INTEGRACAO getFormatoSaida() {
        return FORMATO_INTEGRACAO.NFE_XML_OOBJ;
    }

    @Override
    public VERSAO_ME getVersaoME() {
        // o cancNFe 2.00 que o conversor le do arquivo (0000;2.00), qualquer que seja a versao preferida de envio
        return VERSAO_ME.NFE_2_00;
    }

    @Override
    protected boolean suportaValidacao() {
        return false;
    }

    @Override
    protected String preConverterParaString(EMensagemCrua emsg, EConteudoCustomizado custom) throws ConversaoException {
        
        String[] linhas;
        String[] campos;
        String grupo;
        String cancDocNd;
        
        linhas = emsg.getConteudo().split("[\\r\\n]+");
        
        CancNFeDocument cancDoc =  CancNFeDocument.Factory.newInstance();
        TCancNFe.InfCanc infCanc = cancDoc.addNewCancNFe().addNewInfCanc();
               
        for (int i = 0; i < linhas.length; i++) {
            
            // Empty fields are preserved, so "1100;1;;CHAVE;;motivo" gives tpAmb "1", chNFe
            // "CHAVE" and xJust "motivo".
            campos = StringUtils.splitPreserveAllTokens(linhas[i], ";");
            
            grupo = campos[0];
            
            if(grupo.equals("0000") || grupo.equals("1000")){
                // registros de cabeçalho não geram conteúdo no cancelamento
            }else if (grupo.equals("1100")){
                
                // A blank environment leaves tpAmb unset in the XML.
                if (StringUtils.isNotBlank(campos[1])) {
                    
                    infCanc.setTpAmb(TAmb.Enum.forString(campos[1]));
                                            
                }
                
                // If several 1100 lines appear, each one overwrites the key and justification, so
                // the last one wins.
                infCanc.setChNFe(campos[3]);               
                infCanc.setXJust(campos[5]);
                
            } else {
                log.debug("Grupo não reconhecido: "+grupo);
            }            
        }
        
        cancDocNd = XmlBeanUtil.xmlText(cancDoc);
        log.debug("XML resultante do TXT-NDD de cancelamento:\n".concat(cancDocNd));
        
        return cancDocNd;
    }

}
