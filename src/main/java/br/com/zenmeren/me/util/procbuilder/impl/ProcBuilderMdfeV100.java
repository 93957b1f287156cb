/*
 * Rebuilds an MDF-e receipt-query response for one stored message from the state kept on its
 * current batch link and batch. Batch data fills the header. The message's own key, digest and
 * per-message result fill the one protocol entry. No fields are kept, so each call builds a fresh
 * document.
 */
package br.com.zenmeren.me.util.procbuilder.impl;

import br.com.zenmeren.me.entidade.ELoteMensagemEletronicaPojo;
import br.com.zenmeren.me.entidade.ELotePojo;
import br.com.zenmeren.me.entidade.EMensagemEletronicaPojo;
import br.com.zenmeren.me.negocio.NLoteME;
import br.com.zenmeren.me.util.procbuilder.IProcBuilderUtil;
import br.com.zenmeren.model.xml.wrapper.support.XmlBeanUtil;
import br.inf.portalfiscal.mdfe.RetConsReciMDFeDocument;
import br.inf.portalfiscal.mdfe.TAmb;
import br.inf.portalfiscal.mdfe.TCodUfIBGE;
import br.inf.portalfiscal.mdfe.TProtMDFe;
import br.inf.portalfiscal.mdfe.TRetConsReciMDFe;

import java.util.Calendar;

public final class ProcBuilderMdfeV100 implements IProcBuilderUtil {
	@Override
	public RetConsReciMDFeDocument montarRetConsReci(EMensagemEletronicaPojo eme) {
		// A missing current link or a link without a batch ends in NullPointerException on the
		// following calls.
		ELoteMensagemEletronicaPojo lme = eme.getLoteMeVigente();
		// vai usar dados do lote principalmente
		ELotePojo elote = lme.getLote();
		RetConsReciMDFeDocument retDoc = RetConsReciMDFeDocument.Factory.newInstance();
		TRetConsReciMDFe ret = retDoc.addNewRetConsReciMDFe();
		// Without a batch processing result, the header cStat and xMotivo are simply omitted.
		if (elote.getRetornoProcLote() != null) {
			// veio o do lote
			ret.setCStat(elote.getRetornoProcLote().getCodigoString());
			ret.setXMotivo(elote.getRetornoProcLote().getDescricao());
		}
		ret.setCUF(TCodUfIBGE.Enum.forString(eme.getUfReceptora().getCodIbgeString()));
		// Guarded because toString on a null receipt number would throw; nRec is then left out.
		if (elote.getNumrRecibo() != null) {
			ret.setNRec(elote.getNumrRecibo().toString());
		}
		// The header environment uses the MDF-e variant of the shared helper. The protocol's tpAmb
		// is instead looked up from the batch environment's string value.
		ret.setTpAmb(XmlBeanUtil.getAmbienteMdfe(elote.getAmbiente()));
		ret.setVerAplic(elote.getVersaoAplicativoSefaz());
		ret.setVersao(elote.getVersao());
		// preenche o protocolo
		TProtMDFe prot = ret.addNewProtMDFe();
		// Both the header and the protocol take their version from the batch.
		prot.setVersao(elote.getVersao());
		TProtMDFe.InfProt inf = prot.addNewInfProt();
		inf.setChMDFe(eme.getChaveAcessoString());
		// The per-message SEFAZ result, not the batch result, decides the protocol's status and
		// reason.
		if (lme.getRetornoProcessamentoSefaz() != null) {
			inf.setCStat(lme.getRetornoProcessamentoSefaz().getCodigoString());
			inf.setXMotivo(lme.getRetornoProcessamentoSefaz().getDescricao());
		}
		if (elote.getDataHoraProcessamento() != null) {
			Calendar cal = Calendar.getInstance();
			// The Calendar starts in the JVM default time zone, so dhRecbto reflects that zone.
			cal.setTime(elote.getDataHoraProcessamento());
			inf.setDhRecbto(cal);
		}
		inf.setDigVal(XmlBeanUtil.getBytesDigestValue(eme.getDigestValue()));
		inf.setId(NLoteME.getIdInformacao(eme, false));
		// The authorization number is optional and only written when present.
		if (lme.getNProtAutorizacao() != null) {
			inf.setNProt(lme.getNProtAutorizacao().toString());
		}
		inf.setTpAmb(TAmb.Enum.forString(elote.getAmbiente().getValueString()));
		inf.setVerAplic(elote.getVersaoAplicativoSefaz());
		return retDoc;
	}
}
