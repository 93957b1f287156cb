/*
 * Rebuilds a CT-e receipt-query response for one stored message. The single method reads the
 * message's current batch link and that link's batch, fills the batch-level header, then adds one
 * protocol entry for the message. The builder keeps no state between calls.
 */
package br.com.zenmeren.me.util.procbuilder.impl;

import br.com.zenmeren.me.entidade.ELoteMensagemEletronicaPojo;
import br.com.zenmeren.me.entidade.ELotePojo;
import br.com.zenmeren.me.entidade.EMensagemEletronicaPojo;
import br.com.zenmeren.me.negocio.NLoteME;
import br.com.zenmeren.me.util.procbuilder.IProcBuilderUtil;
import br.com.zenmeren.model.xml.wrapper.support.XmlBeanUtil;
import br.com.zenmeren.nfe.util.XmlBeanUtilCte;
import br.inf.portalfiscal.cte.RetConsReciCTeDocument;
import br.inf.portalfiscal.cte.TAmb;
import br.inf.portalfiscal.cte.TCodUfIBGE;
import br.inf.portalfiscal.cte.TProtCTe;
import br.inf.portalfiscal.cte.TRetConsReciCTe;

import java.util.Calendar;

public final class ProcBuilderCteV102 implements IProcBuilderUtil {
	@Override
	public RetConsReciCTeDocument montarRetConsReci(EMensagemEletronicaPojo eme) {
		// Needs a current batch link whose batch is set; a null at either step throws
		// NullPointerException on the next dereference.
		ELoteMensagemEletronicaPojo lme = eme.getLoteMeVigente();
		// vai usar dados do lote principalmente
		ELotePojo elote = lme.getLote();
		RetConsReciCTeDocument retDoc = RetConsReciCTeDocument.Factory.newInstance();
		TRetConsReciCTe ret = retDoc.addNewRetConsReciCTe();
		// Header status and reason come from the batch processing result; without that result both
		// stay unset.
		if (elote.getRetornoProcLote() != null) {
			// veio o do lote
			ret.setCStat(elote.getRetornoProcLote().getCodigoString());
			ret.setXMotivo(elote.getRetornoProcLote().getDescricao());
		}
		ret.setCUF(TCodUfIBGE.Enum.forString(eme.getUfReceptora().getCodIbgeString()));
		// nRec is optional, and the guard keeps toString from being called on a null receipt
		// number.
		if (elote.getNumrRecibo() != null) {
			ret.setNRec(elote.getNumrRecibo().toString());
		}
		// The header environment goes through the CT-e helper, while the protocol below converts
		// the same batch environment by its string value. The version comes from the batch, not
		// the message.
		ret.setTpAmb(XmlBeanUtilCte.getAmbiente(elote.getAmbiente()));
		ret.setVerAplic(elote.getVersaoAplicativoSefaz());
		ret.setVersao(elote.getVersao());
		// preenche o protocolo
		TProtCTe prot = ret.addNewProtCTe();
		// Exactly one protocol is added, for this message only, and it repeats the batch version.
		prot.setVersao(elote.getVersao());
		TProtCTe.InfProt inf = prot.addNewInfProt();
		inf.setChCTe(eme.getChaveAcessoString());
		// The protocol status is the per-message result, separate from the batch status in the
		// header.
		if (lme.getRetornoProcessamentoSefaz() != null) {
			inf.setCStat(lme.getRetornoProcessamentoSefaz().getCodigoString());
			inf.setXMotivo(lme.getRetornoProcessamentoSefaz().getDescricao());
		}
		if (elote.getDataHoraProcessamento() != null) {
			// The receipt time is read in the JVM default time zone.
			Calendar cal = Calendar.getInstance();
			cal.setTime(elote.getDataHoraProcessamento());
			inf.setDhRecbto(cal);
		}
		inf.setDigVal(XmlBeanUtil.getBytesDigestValue(eme.getDigestValue()));
		inf.setId(NLoteME.getIdInformacao(eme, false));
		if (lme.getNProtAutorizacao() != null) {
			// nProt is written only when an authorization number exists.
			inf.setNProt(lme.getNProtAutorizacao().toString());
		}
		inf.setTpAmb(TAmb.Enum.forString(elote.getAmbiente().getValueString()));
		inf.setVerAplic(elote.getVersaoAplicativoSefaz());
		return retDoc;
	}
}
