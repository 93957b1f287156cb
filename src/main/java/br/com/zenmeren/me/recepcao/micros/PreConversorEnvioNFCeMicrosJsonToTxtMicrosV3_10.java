/*
 * Turns a Micros JSON emission message into Micros TXT. It parses the JSON with Gson, writes an
 * IDE header line from the configuration, and then appends the URL-decoded content. The
 * constructor fixes the NF-e or NFC-e 3.10 version from the model, and isCompativel accepts only
 * that version. The class reports that it does not support validation.
 */
package br.com.zenmeren.me.recepcao.micros;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.http.integrador.dto.ConfiguracaoIntegradorHttpDTO;
import br.com.zenmeren.me.FORMATO_INTEGRACAO;
import br.com.zenmeren.me.entidade.EConteudoCustomizado;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.AbstractPreConversorEnvioBase;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.mensagem.MensagemBuilder;

import com.google.gson.Gson;

import org.apache.log4j.Logger;

public class PreConversorEnvioNFCeMicrosJsonToTxtMicrosV3_10 extends AbstractPreConversorEnvioBase {
	public static final Logger log = Logger.getLogger(PreConversorEnvioNFCeMicrosJsonToTxtMicrosV3_10.class);
	/**
	 * Chosen once in the constructor from the model: NFE_3_10 for NF-e, NFCE_3_10 otherwise.
	 */
	private final VERSAO_ME versao;
	
	public PreConversorEnvioNFCeMicrosJsonToTxtMicrosV3_10(MODELO_ME modelo, boolean fazerValidacao) {
		this.versao = modelo.isNfe() ? VERSAO_ME.NFE_3_10 : VERSAO_ME.NFCE_3_10;
        setFazerValidacaoAntes(fazerValidacao);
	}

	@Override
	protected String preConverterParaString(EMensagemCrua emsg, EConteudoCustomizado ecustom) throws ConversaoException {
		String txt = emsg.getConteudo();
		// Parsing happens outside the try block, so a Gson parse failure here propagates as it is
		// and is not wrapped in a ConversaoException.
		EmissaoMicrosJsonDTO emissao = new Gson().fromJson(txt, EmissaoMicrosJsonDTO.class);
		ConfiguracaoIntegradorHttpDTO configuracao = emissao.getConfig();

		// Any runtime failure while building the text, such as a null configuration, is rethrown
		// as a ConversaoException with the TXT conversion rejection message.
		try {
			StringBuilder sb = new StringBuilder();
			// For example, CPF/CNPJ 123, série 1 and PDV 7 produce "IDE|123||1||7||" plus CRLF.
			// The empty fields between the double pipes stay blank.
			sb.append("IDE|").append(configuracao.getEmitCpfCnpj()).append("||")
			.append(configuracao.getSerie()).append("||").append(configuracao.getIdPDV()).append("||\r\n");
			// The decoded content follows the header directly, so the IDE line comes first in the
			// TXT.
			sb.append(emissao.getConteudoDecodificado());
			return sb.toString();
		} catch (RuntimeException e){
			throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaConversaoTXTOobj(), e.getMessage(), e);
		}
	}

	@Override
	public FORMATO_INTEGRACAO getFormatoEntrada() {
		return FORMATO_INTEGRACAO.NFCE_JSON_MICROS;
	}

	@Override
	public FORMATO_INTEGRACAO getFormatoSaida() {
		// The output format is NFE_TXT_SP for both models.
		return FORMATO_INTEGRACAO.NFE_TXT_SP;
	}

	@Override
	public VERSAO_ME getVersaoME() {
		return versao;
	}

	@Override
	protected boolean suportaValidacao() {
		return false;
	}

    @Override
    public boolean isCompativel(VERSAO_ME versao) {
        return versao == this.versao;
    }
	
}
