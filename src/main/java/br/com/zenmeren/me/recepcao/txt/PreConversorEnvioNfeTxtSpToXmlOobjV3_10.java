/*
 * Extends the 2.00 TXT pre-converter to version 3.10 for the NFE or NFCE model. The model given to
 * the constructor fixes the reported version, and conversion goes through ConversorLoteTxtSPV3_10
 * with the parent's batch id lookup and error mapping.
 */
package br.com.zenmeren.me.recepcao.txt;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.me.entidade.EConteudoCustomizado;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.ConversorUtil;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.mensagem.MensagemBuilder;

import org.apache.log4j.Logger;

public class PreConversorEnvioNfeTxtSpToXmlOobjV3_10 extends PreConversorEnvioNfeTxtSpToXmlOobjV2_00 {

    private static Logger log = Logger.getLogger(PreConversorEnvioNfeTxtSpToXmlOobjV3_10.class);

    /**
     * Set once by the constructor from the model and returned by getVersaoME.
     */
    private final VERSAO_ME versao;
    
    
    public PreConversorEnvioNfeTxtSpToXmlOobjV3_10(MODELO_ME modelo) {
        // By default, validation runs before conversion.
        this(modelo, true);
    }
    
    public PreConversorEnvioNfeTxtSpToXmlOobjV3_10(MODELO_ME modelo, boolean fazerValidacao) {
        // Any model other than NFE or NFCE is refused here, so the else branch below can assume
        // NFCE.
        if (!modelo.isNfeNfce()) {
            throw new IllegalArgumentException("preconversor somente suporta versoes dos modelos NFE e NFCE");
        }
        
        if(modelo.isNfe()) {
            this.versao = VERSAO_ME.NFE_3_10;
        }
        else {
            this.versao = VERSAO_ME.NFCE_3_10;
        }
        setFazerValidacaoAntes(fazerValidacao);
    }

    @Override
    public VERSAO_ME getVersaoME() {
        return versao;
    }

    @Override
    protected String preConverterParaString(EMensagemCrua emsg, EConteudoCustomizado ecustom) throws ConversaoException {
        String txt = emsg.getConteudo();
        try {
            // Only the converter class differs from the 2.00 parent, and the catch maps any
            // failure to the same TXT rejection.
            String xml = ConversorLoteTxtSPV3_10.converter(txt, ConversorUtil.getInstance().getIdLote(emsg));
            log.debug("XML resultante do TXT-SP V. 3.10:\n"+xml); //$NON-NLS-1$
            return xml;
        }
        catch (Exception e) {
            throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaConversaoTXTOobj(), e.getMessage(), e);
        }

    }
    
}
