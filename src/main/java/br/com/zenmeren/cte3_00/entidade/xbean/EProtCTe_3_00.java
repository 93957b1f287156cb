/*
 * Exposes a CT-e authorization protocol's infProt as a Prot that can be read and written. The
 * getters convert the raw fields: environment code, receipt time, protocol number, digest bytes
 * and status. The setters write back into the same infProt element, so changes show in any
 * document that holds it. setDhRecebimento depends on the access key, because the emitting state's
 * timezone, read from chCTe, decides the offset that is written.
 */
package br.com.zenmeren.cte3_00.entidade.xbean;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.entidade.Prot;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.nfe.util.XmlBeanUtil;
import br.com.zenmeren.util.Data;
import br.inf.portalfiscal.cte3_00.TProtCTe;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class EProtCTe_3_00  implements Prot {
    private final TProtCTe.InfProt prot;
    
    public EProtCTe_3_00(TProtCTe.InfProt prot){
        this.prot = prot;
    }

    @Override
    public TIPO_AMBIENTE getAmbiente() {
        return TIPO_AMBIENTE.fromValue(prot.getTpAmb().intValue());
    }

    @Override
    public String getVersaoAplicativoSefaz() {
        return prot.getVerAplic();
    }

    @Override
    public ChaveAcesso getChaveAcesso() {
        return new ChaveAcesso(prot.getChCTe());
    }

    @Override
    public Date getDhRecebimento() {
        // Parsed without timezone handling, whereas setDhRecebimento writes the value with a
        // timezone.
        return Data.parseDataXmlWithNoTimezone(prot.getDhRecbto());
    }
    
    @Override
    public void setDhRecebimento(Date dhRec) {
    	// chCTe must already be set before this call, because the timezone comes from the emitting
    	// UF read out of the access key.
    	this.prot.setDhRecbto(Data.formatarDataXmlRetornoWithTimezone(dhRec, this.getChaveAcesso().getUfEmitente().getTimezone()));        
    }

    @Override
    public Long getNProt() {
        final String nprot = prot.getNProt();
        // A missing nProt gives null. Non-numeric text throws NumberFormatException.
        if (nprot == null) return null;
        return Long.parseLong(nprot);
    }

    @Override
    public void setNProt(Long nprot) {
        // Null removes the nProt element instead of writing an empty value.
        if (nprot == null) {
            prot.unsetNProt();
        } else {
        	prot.setNProt(nprot.toString());
        }
    }

    @Override
    public String getDigestValue() {
        return XmlBeanUtil.getDigestValue(prot.getDigVal());        
    }

    @Override
    public void setDigestValue(String digVal) {
        // Blank input removes digVal; otherwise XmlBeanUtil turns the string into digest bytes.
        if (StringUtils.isBlank(digVal)) {
            prot.unsetDigVal();
        } else {
            prot.setDigVal(XmlBeanUtil.getBytesDigestValue(digVal));
        }
    }

    @Override
    public Mensagem getCStat() {
        // Builds the message from the code and the reason together, with CTE as the model.
        return MensagemBuilder.mensagem(prot.getCStat(), prot.getXMotivo(), MODELO_ME.CTE);        
    }

	@Override
	public void setCStat(Mensagem cstat) {
		// Stores only the code text; the reason is set separately through setXMotivo.
		this.prot.setCStat(cstat.getCodigoString());
	}

    @Override
    public String getXMotivo() {
        return prot.getXMotivo();
    }

    @Override
    public void setXMotivo(String xMotivo) {
        this.prot.setXMotivo(xMotivo);
    }

	@Override
	public String getCStatString() {
		return this.prot.getCStat();
	}

	/**
	 * This wrapper reads no xMsg or cMsg, so both getters return null.
	 */
	@Override
	public String getXmsg() {
		return null;
	}

	@Override
	public String getCmsg() {
		return null;
	}
}
