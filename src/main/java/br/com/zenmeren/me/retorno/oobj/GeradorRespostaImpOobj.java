/*
 * Answers print submissions emitted in contingency with a RetConsReciNFe receipt. Normal SEFAZ
 * emissions get an empty list. Otherwise a single protocol is built from the access key, with the
 * contingency message as both lot and protocol status and the QR code for NFC-e. gerarResposta
 * casts without checking, so it relies on reconhece having accepted only EEnvelopeEnvioImpressao.
 */
package br.com.zenmeren.me.retorno.oobj;

import br.com.zenmeren.dfeholder.enums.TIPO_EMISSAO;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.entidade.EEnvioImpressao;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeEnvioImpressao;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.exception.IDLoteInvalidoException;
import br.com.zenmeren.me.recepcao.oobj.ConversorEnvioNFCeXmlOobj;
import br.com.zenmeren.me.recepcao.oobj.ConversorLoteXmlOobjAdapterAntigo;
import br.com.zenmeren.me.retorno.GeradorRespostas;
import br.com.zenmeren.me.retorno.RetornoUtil;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.model.xml.wrapper.support.XmlBeanUtil;
import br.com.zenmeren.nfe.MEConfig;
import br.com.zenmeren.nfe.RetConsReciNFeDocument;
import br.com.zenmeren.nfe.TOrigemResp;
import br.com.zenmeren.nfe.TProtNFe;
import br.com.zenmeren.nfe.TRetConsReciNFe;
import br.com.zenmeren.util.Data;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

public class GeradorRespostaImpOobj implements GeradorRespostas {

	private static final Logger LOG = Logger.getLogger(GeradorRespostaImpOobj.class);
	
	
	@Override
	public List<EMensagemCrua> gerarResposta(EMensagemCrua env) {

		// Throws ClassCastException for any message that is not an EEnvelopeEnvioImpressao.
		EEnvioImpressao imp = ((EEnvelopeEnvioImpressao) env).getEnvioImpressao();
		ChaveAcesso ch = imp.getChaveAcesso();
		
		if (imp.getTipoEmissao() == TIPO_EMISSAO.SEFAZ_NORMAL) {
			LOG.debug(new StringBuilder("Mensagem de impressao Oobj nao eh de contingencia e nao gerara resposta: ").append(ch).toString());
			// Returns an empty list, not null, when no reply is due.
			return Collections.emptyList();
		}
		
		RetConsReciNFeDocument retDoc = RetConsReciNFeDocument.Factory.newInstance();
		TRetConsReciNFe ret = retDoc.addNewRetConsReciNFe();
		ret.setOrigemResp(TOrigemResp.O);
		Long idLote;
		try {
			idLote = GeradorRespostaOobjUtil.getIdLote(env);
		} catch (IDLoteInvalidoException e) {
			LOG.error("ID inválido:", e);
			// An invalid lot id is logged and replaced by 1, so the reply is still produced.
			idLote = 1L;
		}
		
		// Colocar o id do lote
		if (idLote != null) {
			ret.setIdLote(idLote.toString());
		}
	
		
		// The same contingency message fills cStat and xMotivo at both the lot and the protocol
		// level.
		Mensagem cstat = MensagemBuilder.mensagemEmissaoEmContingenciaOobj();
		ret.setCStat(cstat.getCodigoString());
		ret.setXMotivo(cstat.getDescricao());
		
		TProtNFe.InfProt inf = ret.addNewProtNFe().addNewInfProt();
		inf.setChNFe(ch.getNoMask());
		// Series and number are read from the access key, not from the print request.
		inf.setSerie(Integer.toString(ch.getSerie()));
		inf.setNNF(Long.toString(ch.getNumrDocFiscal()));
		// The receipt time is now, formatted without a UF.
		inf.setDhRecbto(Data.formatarDataXmlRetorno(new Date()));
		inf.setCStat(cstat.getCodigoString());
		inf.setXMotivo(cstat.getDescricao());
		
		// The QR code is copied only when present and the key's model is NFC-e.
		if (imp.getQrCode() != null && ch.getModelo().isNfce()) {
			inf.setQrCode(imp.getQrCode());
		}

		return RetornoUtil.gerarListMensagemCrua(
				getNomeArqRetorno(env),
				gerarConteudo(retDoc));
	}

	protected String gerarConteudo(RetConsReciNFeDocument retDoc) {
		return XmlBeanUtil.xmlText(retDoc);
	}
	
	protected String getNomeArqRetorno(EMensagemCrua env) {
		// Whether leading zeros are dropped from the id in the name depends on this configuration
		// flag.
		return RetornoUtil.getNomeArquivoRetorno(env, 
				MEConfig.getInstance().getBoolean(
						MEConfig.ME_KEYS.RETORNO_REMOVER_ZEROS_ESQUERDA_ID));
	}
	
	@Override
	public boolean reconhece(EMensagemCrua env) {
		if (env instanceof EEnvelopeEnvioImpressao) {
			if (ConversorLoteXmlOobjAdapterAntigo.s_reconhece(env) ||
				ConversorEnvioNFCeXmlOobj.s_reconhece(env)) {
				return true;
			}
		}
		return false;
	}

}
