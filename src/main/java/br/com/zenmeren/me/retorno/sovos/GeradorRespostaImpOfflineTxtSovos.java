/*
 * Answers offline NFC-e print requests issued in contingency with a Sovos txt reply that reports
 * contingency emission. reconhece accepts only EEnvelopeEnvioImpressao envelopes with emission
 * type OFF_NFCE that the Sovos NFC-e submission recognizer also accepts, and gerarResposta relies
 * on that when it casts. The reply parses the NF-e XML for the QR code and key URL in infNFeSupl,
 * falling back to the QR code stored on the print request when parsing fails. It then combines
 * these with the unmasked access key, the session and the contingency message for the message's
 * model.
 */
package br.com.zenmeren.me.retorno.sovos;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_EMISSAO;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.entidade.EEnvioImpressao;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeEnvioImpressao;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.entidade.envelope.EMetaMensagem;
import br.com.zenmeren.me.recepcao.sovos.ReconhecedorTxtSovos;
import br.com.zenmeren.me.recepcao.sovos.SovosUtil;
import br.com.zenmeren.me.retorno.GeradorRespostas;
import br.com.zenmeren.me.retorno.RetornoUtil;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.nfe.MEConfig;
import br.inf.portalfiscal.nfe4_00.NFeDocument;
import br.inf.portalfiscal.nfe4_00.TNFe;

import java.util.List;

import org.apache.xmlbeans.XmlOptions;

/**
 * Esta classe é responsável por gerar uma resposta de txt da sovos para classes que estejam transmitindo em contingencia e a chamada
 * para o impresora seja feita de forma off-line.
 */
public class GeradorRespostaImpOfflineTxtSovos implements GeradorRespostas {

	@Override
	public List<EMensagemCrua> gerarResposta(EMensagemCrua env) {
		// The cast assumes reconhece returned true for this message first.
		EEnvelopeEnvioImpressao envelopeImpressao = (EEnvelopeEnvioImpressao) env;
		String nomeArquivoRetorno = getNomeArquivoRetorno(env);
		String resposta = gerarConteudoResposta(envelopeImpressao);
		return RetornoUtil.gerarListMensagemCrua(nomeArquivoRetorno, resposta);
	}

	private String gerarConteudoResposta(EEnvelopeEnvioImpressao envelopeImpressao) {
		EEnvioImpressao envioImpressao = envelopeImpressao.getEnvioImpressao();
		ChaveAcesso chaveAcesso = envioImpressao.getChaveAcesso();
		String xmlNFeSefaz = envioImpressao.getXml();

		// Empty defaults remain when the NF-e parses but has no infNFeSupl block.
		String qrCode = "";
		String urlQrCode = "";
		TNFe nfe = null;
		try {
			nfe = NFeDocument.Factory.parse(xmlNFeSefaz, new XmlOptions().setDocumentType(NFeDocument.type)).getNFe();
			TNFe.InfNFeSupl infNFeSupl = nfe.getInfNFeSupl();
			if (infNFeSupl != null) {
				qrCode = infNFeSupl.getQrCode();
				urlQrCode = infNFeSupl.getUrlChave();
			}
		} catch (Exception ign) {
			qrCode = envioImpressao.getQrCode();
		}

		EMetaMensagem metaMensagem = envelopeImpressao.getMetaMensagem();
		MODELO_ME modelo = metaMensagem.getModelo();
		// The session is the last dash-separated part of the message name without ".txt":
		// "nfce-loja-0015.txt" gives "0015".
		String[] split = metaMensagem.getNome().split("-");
		String sessao = split[split.length - 1];
		sessao = sessao.replace(".txt", "");

		// The status is always contingency emission for the message's model, since this path never
		// waits for an authorization.
		Mensagem mensagem = MensagemBuilder.mensagemEmissaoEmContingenciaOobj(modelo);
		return SovosUtil.montarMensagemRetornoSovos(sessao, mensagem, nfe, chaveAcesso.getNoMask(), qrCode, urlQrCode, null);
	}

	/**
	 * The configuration flag decides whether the return file name strips leading zeros from the
	 * id.
	 */
	private String getNomeArquivoRetorno(EMensagemCrua env) {
		return RetornoUtil.getNomeArquivoRetorno(env,
				MEConfig.getInstance().getBoolean(MEConfig.ME_KEYS.RETORNO_REMOVER_ZEROS_ESQUERDA_ID));
	}

	@Override
	public boolean reconhece(EMensagemCrua env) {
		// The type and emission checks run before the Sovos recognizer, so only offline NFC-e
		// print envelopes reach it.
		if (!(env instanceof EEnvelopeEnvioImpressao)) {
			return false;
		}

		EEnvelopeEnvioImpressao envelopeImpressao = (EEnvelopeEnvioImpressao) env;
		TIPO_EMISSAO tipoEmissao = envelopeImpressao.getEnvioImpressao().getTipoEmissao();
		if (!tipoEmissao.equals(TIPO_EMISSAO.OFF_NFCE)) {
			return false;
		}

		return ReconhecedorTxtSovos.reconhecedorEnvioNfceTxtSovos().reconhece(env);
	}

}
