/*
 * Rebuilds an NF-e receipt-query response for one stored message. It follows the same
 * header-then-protocol order as the other builders. Unlike them, it takes the environment and
 * version from the message rather than its batch, while receipt number, application version and
 * processing time still come from the batch.
 */
package br.com.zenmeren.me.util.procbuilder.impl;

import br.com.zenmeren.me.entidade.ELoteMensagemEletronicaPojo;
import br.com.zenmeren.me.entidade.ELotePojo;
import br.com.zenmeren.me.entidade.EMensagemEletronicaPojo;
import br.com.zenmeren.me.negocio.NLoteME;
import br.com.zenmeren.me.util.procbuilder.IProcBuilderUtil;
import br.com.zenmeren.model.xml.wrapper.support.XmlBeanUtil;
import br.inf.portalfiscal.nfe.RetConsReciNFeDocument;
import br.inf.portalfiscal.nfe.TAmb;
import br.inf.portalfiscal.nfe.TCodUfIBGE;
import br.inf.portalfiscal.nfe.TProtNFe;
import br.inf.portalfiscal.nfe.TRetConsReciNFe;

import java.util.Calendar;

public final class ProcBuilderNfeV110 implements IProcBuilderUtil {
	@Override
	public RetConsReciNFeDocument montarRetConsReci(EMensagemEletronicaPojo eme) {
		RetConsReciNFeDocument retDoc = RetConsReciNFeDocument.Factory.newInstance();
		TRetConsReciNFe ret = retDoc.addNewRetConsReciNFe();
		// The current batch link and its batch must be non-null, or the dereferences that follow
		// throw.
		ELoteMensagemEletronicaPojo lme = eme.getLoteMeVigente();
		// vai usar dados do lote principalmente
		ELotePojo elote = lme.getLote();
		// Header cStat and xMotivo reflect the whole batch and stay unset when the batch has no
		// result.
		if (elote.getRetornoProcLote() != null) {
			// veio o do lote
			ret.setCStat(elote.getRetornoProcLote().getCodigoString());
			ret.setXMotivo(elote.getRetornoProcLote().getDescricao());
		}
		ret.setCUF(TCodUfIBGE.Enum.forString(eme.getUfReceptora().getCodIbgeString()));
		// Skipping a null receipt number avoids a NullPointerException and leaves nRec absent.
		if (elote.getNumrRecibo() != null) {
			ret.setNRec(elote.getNumrRecibo().toString());
		}
		// The environment here is the message's. The protocol below maps the same value by its
		// number through TAmb.Enum.forInt.
		ret.setTpAmb(XmlBeanUtil.getAmbiente(eme.getAmbiente()));
		ret.setVerAplic(elote.getVersaoAplicativoSefaz());
		ret.setVersao(eme.getVersao());
		// preenche o protocolo
		TProtNFe prot = ret.addNewProtNFe();
		// The version is the message's, written on both the header and the protocol.
		prot.setVersao(eme.getVersao());
		TProtNFe.InfProt inf = prot.addNewInfProt();
		inf.setChNFe(eme.getChaveAcessoString());
		// The protocol status is the per-message result rather than the batch one.
		if (lme.getRetornoProcessamentoSefaz() != null) {
			inf.setCStat(lme.getRetornoProcessamentoSefaz().getCodigoString());
			inf.setXMotivo(lme.getRetornoProcessamentoSefaz().getDescricao());
		}
		if (elote.getDataHoraProcessamento() != null) {
			// The processing time is applied in the JVM default time zone.
			Calendar cal = Calendar.getInstance();
			cal.setTime(elote.getDataHoraProcessamento());
			inf.setDhRecbto(cal);
		}
		inf.setDigVal(XmlBeanUtil.getBytesDigestValue(eme.getDigestValue()));
		inf.setId(NLoteME.getIdInformacao(eme, false));
		// nProt appears only once an authorization number is stored.
		if (lme.getNProtAutorizacao() != null) {
			inf.setNProt(lme.getNProtAutorizacao().toString());
		}
		inf.setTpAmb(TAmb.Enum.forInt(eme.getAmbiente().getValue()));
		inf.setVerAplic(elote.getVersaoAplicativoSefaz());
		return retDoc;
	}
}
