/*
 * Produces the Datasul return for a print message of a contingency-issued NF-e. gerarResposta
 * builds a receipt from the print data and finds the stored submission by access key. The
 * converter for that submission's version then merges the receipt into its Datasul content. Normal
 * emission produces no response, and a missing record or an unsupported version ends in an
 * exception.
 */
package br.com.zenmeren.me.retorno.ds;

import br.com.zenmeren.conversor.ConversorLoteXmlDatasul;
import br.com.zenmeren.conversor.ConversorLoteXmlDatasulV2_00;
import br.com.zenmeren.conversor.ConversorLoteXmlDatasulV3_10;
import br.com.zenmeren.conversor.ConversorLoteXmlDatasulV4_00;
import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.entidade.EEnvioImpressao;
import br.com.zenmeren.me.entidade.EMensagemEletronicaPojo;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeEnvioImpressao;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.negocio.NLoteME;
import br.com.zenmeren.me.recepcao.ds.ConversorLoteDsAdapterAntigo;
import br.com.zenmeren.me.recepcao.ds.DatasulUtil;
import br.com.zenmeren.me.retorno.RetornoUtil;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.nfe.MEConfig;
import br.com.zenmeren.nfe.RetConsReciNFeDocument;
import br.com.zenmeren.nfe.TCodUfIBGE;
import br.com.zenmeren.nfe.TOrigemResp;
import br.com.zenmeren.nfe.TRetConsReciNFe;
import br.com.zenmeren.util.exception.NaoEncontradoException;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.log4j.Logger;

public class GeradorRespostaImpLoteDs extends GeradorRespostaLoteDs {

	private static final Logger	LOGGER	= Logger.getLogger(GeradorRespostaImpLoteDs.class);

	@Override
	public List<EMensagemCrua> gerarResposta(EMensagemCrua env) {
		// This guards against a caller that skips reconhece: a mismatched type returns an empty
		// list instead of failing on the cast.
		if (!(env instanceof EEnvelopeEnvioImpressao)) {
			LOGGER.debug("Mensagem com tipo errado não devia estar pegando esse gerador"); // TODO dar um erro melhor
			return new ArrayList<EMensagemCrua>();
		}
		EEnvioImpressao lote = ((EEnvelopeEnvioImpressao) env).getEnvioImpressao();
		if (lote.getTipoEmissao().isEmissaoNormal()) {
			LOGGER.debug("Mensagem de impressao Ds nao eh de contingencia e nao gerara resposta: "
					+ lote.getChaveAcesso());
			return new ArrayList<EMensagemCrua>();
		}

		// The receipt is assembled locally. It uses the lot id from the file name, a fixed status
		// code, the contingency message text, origin S, and the emitter state's IBGE code taken
		// from the access key.
		RetConsReciNFeDocument retDoc = RetConsReciNFeDocument.Factory.newInstance();
		TRetConsReciNFe ret = retDoc.addNewRetConsReciNFe();

		Mensagem cstat = null;
		cstat = MensagemBuilder.mensagemEmissaoEmContingenciaOobj(MODELO_ME.NFE);

		ret.setIdLote(DatasulUtil.getId(env.getMetaMensagem().getNome()).toString());
		// The code is a literal and only the description comes from the message builder, so
		// changing one does not change the other.
		ret.setCStat("124");
		ret.setXMotivo(cstat.getDescricao());
		ret.setOrigemResp(TOrigemResp.S);
		ret.setCUF(TCodUfIBGE.Enum.forString(lote.getChaveAcesso().getUfEmitente().getCodIbgeString()));
		preencherNRec(lote, ret);

		String retorno;
		// A null result from the lookup falls through every branch below to the exception.
		EMensagemEletronicaPojo eme = this.getMensagemEnvioDatasul(lote.getChaveAcesso());
		// The branches differ only in the converter: 1.10, 2.00, 3.10 for NF-e and NFC-e, and 4.00
		// for NF-e and NFC-e. In each, the content is the stored customized XML after
		// getRetornoVazio, and the key is the stored one.
		if ((eme != null) && (eme.getVersaoMe() == VERSAO_ME.NFE_1_10)) {
			retorno = new ConversorLoteXmlDatasul().gerarRetorno(retDoc,
					DatasulUtil.getRetornoVazio(eme.getXmlConteudoCustomizadoPersistent()),
					eme.getChaveAcessoString());
		} else if ((eme != null) && (eme.getVersaoMe() == VERSAO_ME.NFE_2_00)) {
			retorno = new ConversorLoteXmlDatasulV2_00().gerarRetorno(retDoc,
					DatasulUtil.getRetornoVazio(eme.getXmlConteudoCustomizadoPersistent()),
					eme.getChaveAcessoString());
		} else if ((eme != null) && (eme.getVersaoMe() == VERSAO_ME.NFE_3_10)) {
			retorno = new ConversorLoteXmlDatasulV3_10().gerarRetorno(retDoc,
					DatasulUtil.getRetornoVazio(eme.getXmlConteudoCustomizadoPersistent()),
					eme.getChaveAcessoString());
		} else if ((eme != null) && (eme.getVersaoMe() == VERSAO_ME.NFCE_3_10)) {
			retorno = new ConversorLoteXmlDatasulV3_10().gerarRetorno(retDoc,
					DatasulUtil.getRetornoVazio(eme.getXmlConteudoCustomizadoPersistent()),
					eme.getChaveAcessoString());
		} else if ((eme != null) && (eme.getVersaoMe() == VERSAO_ME.NFE_4_00)) {
			retorno = new ConversorLoteXmlDatasulV4_00().gerarRetorno(retDoc,
					DatasulUtil.getRetornoVazio(eme.getXmlConteudoCustomizadoPersistent()),
					eme.getChaveAcessoString());
		} else if ((eme != null) && (eme.getVersaoMe() == VERSAO_ME.NFCE_4_00)) {
			retorno = new ConversorLoteXmlDatasulV4_00().gerarRetorno(retDoc,
					DatasulUtil.getRetornoVazio(eme.getXmlConteudoCustomizadoPersistent()),
					eme.getChaveAcessoString());
		} else {
			// This is not caught here, so an unknown version or a missing record propagates to the
			// caller instead of yielding an empty list.
			throw new NotImplementedException("Nao implementado");
		}

		return RetornoUtil.gerarListMensagemCrua(RetornoUtil.getNomeArquivoRetorno(env), retorno);
	}

	@Override
	public boolean reconhece(EMensagemCrua env) {
		if (env instanceof EEnvelopeEnvioImpressao && ConversorLoteDsAdapterAntigo.s_reconhece(env)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * A not-found result is logged as an error and mapped to null; the caller decides what null
	 * means.
	 */
	private EMensagemEletronicaPojo getMensagemEnvioDatasul(ChaveAcesso chaveAcesso) {
		try {
			return NLoteME.getInstance().consultarMEPorUnicidade(chaveAcesso,
					MEConfig.getAmbienteGlobal());
		} catch (NaoEncontradoException e) {
			LOGGER.error("Nao encontrei a msg de envio no banco de dados", e);
		}

		return null;
	}

	private void preencherNRec(EEnvioImpressao lote, TRetConsReciNFe ret) {
		// The receipt number carries the DPEC registration number when present, otherwise an empty
		// string.
		ret.setNRec(lote.getNRegDpec() != null ? lote.getNRegDpec().toString() : "");
	}
}
