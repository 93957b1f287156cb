/*
 * Rebuilds an NF-e 4.00 receipt-query response for one stored message from its current batch link
 * and batch. The header takes batch status, receipt and environment; the single protocol takes the
 * message key, digest, per-message result and optional fiscal message. The environment enum is
 * computed once and shared by the header and the protocol.
 */
package br.com.zenmeren.me.util.procbuilder.impl;

import br.com.zenmeren.me.entidade.ELoteMensagemEletronicaPojo;
import br.com.zenmeren.me.entidade.ELotePojo;
import br.com.zenmeren.me.entidade.EMensagemEletronicaPojo;
import br.com.zenmeren.me.negocio.NLoteME;
import br.com.zenmeren.me.util.procbuilder.IProcBuilderUtil;
import br.com.zenmeren.model.xml.wrapper.support.DataRecebimentoSetterUtil;
import br.com.zenmeren.model.xml.wrapper.support.XmlBeanUtil;
import br.inf.portalfiscal.nfe4_00.RetConsReciNFeDocument;
import br.inf.portalfiscal.nfe4_00.TAmb;
import br.inf.portalfiscal.nfe4_00.TCodUfIBGE;
import br.inf.portalfiscal.nfe4_00.TProtNFe;
import br.inf.portalfiscal.nfe4_00.TRetConsReciNFe;

import org.apache.commons.lang3.StringUtils;

public final class ProcBuilderNfeV400 implements IProcBuilderUtil {

	@Override
	public RetConsReciNFeDocument montarRetConsReci(EMensagemEletronicaPojo eme) {
		RetConsReciNFeDocument retDoc = RetConsReciNFeDocument.Factory.newInstance();
		TRetConsReciNFe ret = retDoc.addNewRetConsReciNFe();

		// A null current link or a link without a batch makes the next dereference throw.
		ELoteMensagemEletronicaPojo lme = eme.getLoteMeVigente();

		// vai usar dados do lote principalmente
		ELotePojo elote = lme.getLote();
		// Batch status and reason are written to the header only when the batch has a processing
		// result.
		if (elote.getRetornoProcLote() != null) {
			// veio o do lote
			ret.setCStat(elote.getRetornoProcLote().getCodigoString());
			ret.setXMotivo(elote.getRetornoProcLote().getDescricao());
		}
		ret.setCUF(TCodUfIBGE.Enum.forString(eme.getUfReceptora().getCodIbgeString()));
		// The guard keeps a null receipt number from reaching toString; nRec is then omitted.
		if (elote.getNumrRecibo() != null) {
			ret.setNRec(elote.getNumrRecibo().toString());
		}

		// Converted once from the batch environment string, so the header and the protocol always
		// carry the same tpAmb.
		final TAmb.Enum tpAmb = TAmb.Enum.forString(elote.getAmbiente().getValueString());
		ret.setTpAmb(tpAmb);
		ret.setVerAplic(elote.getVersaoAplicativoSefaz());
		// The message version, not the batch one, goes on both the header and the protocol.
		ret.setVersao(eme.getVersao());
		// preenche o protocolo
		TProtNFe prot = ret.addNewProtNFe();
		prot.setVersao(eme.getVersao());
		TProtNFe.InfProt inf = prot.addNewInfProt();
		inf.setChNFe(eme.getChaveAcessoString());
		// The protocol status is the per-message result, kept apart from the batch status above.
		if (lme.getRetornoProcessamentoSefaz() != null) {
			inf.setCStat(lme.getRetornoProcessamentoSefaz().getCodigoString());
			inf.setXMotivo(lme.getRetornoProcessamentoSefaz().getDescricao());
		}
		if (elote.getDataHoraProcessamento() != null) {
			// Unlike the default-zone Calendar of older builders, the receipt time is set through
			// the helper together with the time zone stored with the receipt.
			DataRecebimentoSetterUtil.setDhRecebimento(inf, inf.getClass(), elote.getDataHoraProcessamento(), elote.getTimeZoneDataHoraRecibo());
		}
		inf.setDigVal(XmlBeanUtil.getBytesDigestValue(eme.getDigestValue()));
		inf.setId(NLoteME.getIdInformacao(eme, false));
		if (lme.getNProtAutorizacao() != null) {
			// nProt is added only if an authorization number exists.
			inf.setNProt(lme.getNProtAutorizacao().toString());
		}
		inf.setTpAmb(tpAmb);
		inf.setVerAplic(elote.getVersaoAplicativoSefaz());

		// v4 permite receber mensagem fiscal
		if (StringUtils.isNotBlank(lme.getMensagemFisco())) {
			inf.setXMsg(lme.getMensagemFisco());
			inf.setCMsg(lme.getCodigoMensagemFisco());
		}

		return retDoc;
	}
}
