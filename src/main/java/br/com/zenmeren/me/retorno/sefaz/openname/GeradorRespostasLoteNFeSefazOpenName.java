/*
 * Answers NFe batch envelopes in the Sefaz Open-Name format by taking the inherited response list
 * and replacing the content of its first message. The new content is the batch's first note as
 * proc XML, reused if already a proc or built otherwise. Recognition requires an EEnvelopeLote
 * that the Open-Name NFe send converter also accepts.
 */
package br.com.zenmeren.me.retorno.sefaz.openname;

import br.com.zenmeren.me.entidade.ELotePojo;
import br.com.zenmeren.me.entidade.EMensagemEletronicaPojo;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeLote;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.reader.TIPO_DOCUMENTO;
import br.com.zenmeren.me.recepcao.sefaz.openname.ConversorEnvioNFeXmlSefazOpenName;
import br.com.zenmeren.me.retorno.sefaz.GeradorRespostaLoteNfeSefaz;

import java.util.List;

import org.apache.log4j.Logger;

public class GeradorRespostasLoteNFeSefazOpenName extends GeradorRespostaLoteNfeSefaz {
	private static final Logger LOG = Logger.getLogger(GeradorRespostasLoteNFeSefazOpenName.class);

	@Override
	public boolean reconhece(EMensagemCrua env) {
		if (env instanceof EEnvelopeLote) {
			if (ConversorEnvioNFeXmlSefazOpenName.getInstance(null).reconhece(env)) {
				return true;
			} else {
				return false;
			}
		}
		return false;
	}

	@Override
	public List<EMensagemCrua> gerarResposta(EMensagemCrua env) {
		// The inherited list must hold at least one message, or get(0) below throws and is caught.
		List<EMensagemCrua> msgs = super.gerarResposta(env);
		ELotePojo lote = ((EEnvelopeLote) env).getLote();
		try {
			EMensagemEletronicaPojo primeiraME = lote.getPrimeiraME();
			String xml = primeiraME.getXmlNormalString();
			TIPO_DOCUMENTO tipoDocumento = TIPO_DOCUMENTO.identificaTipoDocumento(xml);
			// A note already in proc form is used unchanged; otherwise montarProcString builds the
			// proc text.
			if (!tipoDocumento.isProc()) {
				xml = primeiraME.montarProcString();
			}
			msgs.get(0).setConteudo(xml);
		} catch (Exception e) {
			LOG.error("Ocorreu um erro ao montar o XML Proc.", e);
		}

		return msgs;
	}

}
