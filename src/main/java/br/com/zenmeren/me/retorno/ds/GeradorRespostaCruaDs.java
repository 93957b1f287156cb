/*
 * Builds the Datasul-format return for a plain raw NF-e submission. gerarResposta derives a lot id
 * from the file name and builds the receipt document. Content already in Datasul form is converted
 * directly. Otherwise the Datasul content is recovered from the stored message or, failing that,
 * from a bundled template. The detected version picks which converter writes the return, and each
 * failure caught along the way becomes an empty list, so the message is dropped instead of
 * answered.
 */
package br.com.zenmeren.me.retorno.ds;

import br.com.zenmeren.conversor.ConversorLoteXmlDatasul;
import br.com.zenmeren.conversor.ConversorLoteXmlDatasulV2_00;
import br.com.zenmeren.conversor.ConversorLoteXmlDatasulV3_10;
import br.com.zenmeren.conversor.ConversorLoteXmlDatasulV4_00;
import br.com.zenmeren.dfe.versao.DeterminadorVersaoLote;
import br.com.zenmeren.dfe.versao.DeterminadorVersaoLoteFactory;
import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.OPERACAO;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.entidade.EMensagemEletronicaPojo;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.negocio.NLoteME;
import br.com.zenmeren.me.recepcao.ds.ConversorLoteDsAdapterAntigo;
import br.com.zenmeren.me.recepcao.ds.DatasulUtil;
import br.com.zenmeren.me.retorno.GeradorRespostas;
import br.com.zenmeren.me.retorno.RetornoUtil;
import br.com.zenmeren.me.retorno.oobj.GeradorRespostaOobjUtil;
import br.com.zenmeren.nfe.MEConfig;
import br.com.zenmeren.nfe.RetConsReciNFeDocument;
import br.com.zenmeren.util.Arquivo;
import br.com.zenmeren.util.exception.NaoEncontradoException;
import br.inf.portalfiscal.nfe.EnviNFeDocument;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;
import org.xml.sax.SAXException;

public class GeradorRespostaCruaDs implements GeradorRespostas {

	private static final Logger	LOGGER	= Logger.getLogger(GeradorRespostaCruaDs.class);

	@Override
	public List<EMensagemCrua> gerarResposta(EMensagemCrua env) {
		Long id = DatasulUtil.getId(env.getMetaMensagem().getNome());
		RetConsReciNFeDocument ret = GeradorRespostaOobjUtil.gerarRetornoOobj(env, id, false);
		String retorno = null;
		try {
			// The marker decides where the Datasul content comes from: when it is present, the
			// message content itself is both the skeleton and the source of the version.
			if (env.getConteudo().contains("<DatasulMessage")) {
				retorno = _gerarRetorno(env.getConteudo(), ret, id);
			} else {
				// Não temos o conteúdo datasul montado, então ele é obtido para poder montar o retorno datasul
				String conteudoMensagemEnvioDatasul = getConteudoMensagemEnvioDatasul(env);
				// Null comes only from a parse failure of the submission XML; a missing database
				// record falls back to the template and returns a string instead.
				if (conteudoMensagemEnvioDatasul == null) {
					LOGGER.warn("Nao pude gerar retorno para a mensagem crua, sera descartada: " + env.getIdentificacao());
					return new ArrayList<EMensagemCrua>();
				}

				retorno = _gerarRetornoMsgCrua(conteudoMensagemEnvioDatasul, ret, env);
			}
		} catch (SAXException e) {
			LOGGER.trace(e);
			this.notificarMensagemProblematica(env);
			return new ArrayList<EMensagemCrua>();
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			LOGGER.warn("Nao pude gerar retorno para a mensagem crua, sera descartada: " + env.getIdentificacao());
			return new ArrayList<EMensagemCrua>();
		}

		return RetornoUtil.gerarListMensagemCrua(RetornoUtil.getNomeArquivoRetorno(env), retorno);
	}

	private String _gerarRetorno(String conteudo, RetConsReciNFeDocument retDoc, Long id) throws SAXException {
		DeterminadorVersaoLote determinadorVersaoLoteNFe = DeterminadorVersaoLoteFactory.getInstance().getDeterminadorVersaoLote(
				MODELO_ME.NFE);
		VERSAO_ME versao = determinadorVersaoLoteNFe.getVersaoLoteExtrairVersaoErpFromConteudo(conteudo, OPERACAO.ENVIO);

		// Supported versions here are 1.10, 2.00, and 3.10 and 4.00 for both NF-e and NFC-e, each
		// built from the full content and the lot id; any other version throws.
		if (versao == VERSAO_ME.NFE_1_10) {
			return new ConversorLoteXmlDatasul(conteudo, id).gerarRetorno(retDoc);
		} else if (versao == VERSAO_ME.NFE_2_00) {
			return new ConversorLoteXmlDatasulV2_00(conteudo, id).gerarRetorno(retDoc);
		} else if ((versao == VERSAO_ME.NFE_3_10 || versao == VERSAO_ME.NFCE_3_10)) {
			return new ConversorLoteXmlDatasulV3_10(conteudo, id).gerarRetorno(retDoc);
		} else if ((versao == VERSAO_ME.NFE_4_00 || versao == VERSAO_ME.NFCE_4_00)) {
			return new ConversorLoteXmlDatasulV4_00(conteudo, id).gerarRetorno(retDoc);
		} else {
			throw new NotImplementedException("Nao implementado para versao: " + versao);
		}
	}

	private String _gerarRetornoMsgCrua(String conteudo, RetConsReciNFeDocument retDoc, EMensagemCrua env) throws SAXException {
		DeterminadorVersaoLote determinadorVersaoLoteNFe = DeterminadorVersaoLoteFactory.getInstance().getDeterminadorVersaoLote(
				MODELO_ME.NFE);
		// The version is detected from the Datasul content passed in, not from the raw submission
		// held in env.
		VERSAO_ME versao = determinadorVersaoLoteNFe.getVersaoLoteExtrairVersaoErpFromConteudo(conteudo, OPERACAO.ENVIO);

		String chaveAcesso = null;
		// The access key is read from the first NFe's infNFe Id, so "NFe3519..." becomes
		// "3519..."; replaceAll strips every "NFe" occurrence. A parse failure only logs, and the
		// converter then gets a null key.
		try {
			XmlOptions xmlOpts = new XmlOptions();
			xmlOpts.setDocumentType(EnviNFeDocument.type);
			EnviNFeDocument enviNFe = EnviNFeDocument.Factory.parse(env.getConteudo(), xmlOpts);
			String chnfe = enviNFe.getEnviNFe().getNFeArray(0).getInfNFe().getId();
			chaveAcesso = chnfe.replaceAll("NFe", "");
		} catch (XmlException e) {
			LOGGER.warn(e.getMessage(), e);
		}

		// Only 1.10 and 2.00 are handled on this raw-message path; newer versions throw and end as
		// an empty list in gerarResposta.
		if (versao == VERSAO_ME.NFE_1_10) {
			return new ConversorLoteXmlDatasul().gerarRetorno(retDoc, DatasulUtil.getRetornoVazio(conteudo), chaveAcesso);
		} else if (versao == VERSAO_ME.NFE_2_00) {
			return new ConversorLoteXmlDatasulV2_00().gerarRetorno(retDoc, DatasulUtil.getRetornoVazio(conteudo), chaveAcesso);
		} else {
			throw new NotImplementedException("Nao implementado para versao: " + versao);
		}
	}

	private String getConteudoMensagemEnvioDatasul(EMensagemCrua env) {
		String conteudoMensagemEnvioDatasul = null;
		try {
			EnviNFeDocument enviNFe = EnviNFeDocument.Factory.parse(env.getConteudo(), new XmlOptions()
					.setDocumentType(EnviNFeDocument.type));
			String chnfe = enviNFe.getEnviNFe().getNFeArray(0).getInfNFe().getId();
			ChaveAcesso chaveAcesso = new ChaveAcesso(chnfe.replaceAll("NFe", ""));
			// The lookup is by access key within the globally configured environment, and the
			// stored customized XML is passed through getRetornoVazio before use.
			EMensagemEletronicaPojo emsg = NLoteME.getInstance().consultarMEPorUnicidade(chaveAcesso, MEConfig.getAmbienteGlobal());
			conteudoMensagemEnvioDatasul = DatasulUtil.getRetornoVazio(emsg.getXmlConteudoCustomizadoPersistent());
		} catch (XmlException e) {
			LOGGER.warn(e.getMessage(), e);
			return null;
		} catch (NaoEncontradoException e) {
			LOGGER.trace(e);
			LOGGER.warn("Não encontrado o documento no banco. Tentarei montar o conteúdo datasul utilizando o template.");
			return montaConteudoDatasul();
		}
		return conteudoMensagemEnvioDatasul;
	}

	/**
	 * Monta o conteúdo datasul a partir do XML de template.
	 * 
	 * @return o retorno datasul com base no XML de template.
	 */
	private String montaConteudoDatasul() {
		// The value starts as an empty string, so after an IOException the method returns ""
		// rather than null, and gerarResposta goes on with empty Datasul content.
		String conteudoDatasul = "";
		try {
			conteudoDatasul = Arquivo.criarStringFromResource("br/com/zenmeren/me/retorno/ds/templateConteudoDatasul.xml");

			return DatasulUtil.getRetornoVazio(conteudoDatasul);
		} catch (IOException e) {
			LOGGER.trace(e);
			LOGGER.error("Não foi possível carregar o conteúdo datasul do template para gerar o retorno. " + e.getMessage());
		}

		return conteudoDatasul;
	}

	@Override
	public boolean reconhece(EMensagemCrua env) {
		// se ela nao for um EMensagemCrua, nao eh isso
		// se ela nao corresponder as nossas regras, nao eh isso.
		if (env.getClass().equals(EMensagemCrua.class) && ConversorLoteDsAdapterAntigo.s_reconhece(env)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * This only writes an error line to the log.
	 */
	private void notificarMensagemProblematica(EMensagemCrua env) {
		LOGGER.error("Mensagem de retorno irreconhecivel, nao conseguirei produzir resposta!");

	}
}
