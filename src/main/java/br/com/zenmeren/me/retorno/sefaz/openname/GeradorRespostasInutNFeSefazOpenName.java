/*
 * Produces return files for NFe number-range voiding in the Sefaz Open-Name format. If the
 * entity's stored XML already is a procInutNFe it is returned as is. Otherwise a procInutNFe is
 * assembled from the submitted inutNFe content, or from the entity fields when that content cannot
 * be parsed, plus a retInutNFe with status code and reason. The status is chosen in order: the
 * entity's cStat, then the validation exception's message, then a generic uncatalogued-error
 * message.
 */
package br.com.zenmeren.me.retorno.sefaz.openname;

import br.com.zenmeren.me.entidade.EInutilizacao;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeInutilizacao;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.exception.ValidacaoException;
import br.com.zenmeren.me.recepcao.sefaz.openname.ConversorInutilizacaoNfeSefazOpenName;
import br.com.zenmeren.me.retorno.RetornoUtil;
import br.com.zenmeren.me.retorno.sefaz.GeradorRespostaInutNfeSefaz;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.model.xml.wrapper.support.XmlBeanUtil;
import br.inf.portalfiscal.nfe3_10.InutNFeDocument;
import br.inf.portalfiscal.nfe3_10.ProcInutNFeDocument;
import br.inf.portalfiscal.nfe3_10.TAmb;
import br.inf.portalfiscal.nfe3_10.TCodUfIBGE;
import br.inf.portalfiscal.nfe3_10.TInutNFe;
import br.inf.portalfiscal.nfe3_10.TMod;
import br.inf.portalfiscal.nfe3_10.TProcInutNFe;
import br.inf.portalfiscal.nfe3_10.TRetInutNFe;

import java.util.List;

import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlOptions;

public class GeradorRespostasInutNFeSefazOpenName extends GeradorRespostaInutNfeSefaz {
	private static final Logger LOG = Logger.getLogger(GeradorRespostasInutNFeSefazOpenName.class);

	@Override
	public List<EMensagemCrua> gerarResposta(EMensagemCrua env) {
		// Null when the envelope is not an EEnvelopeInutilizacao; the XML is then null, isProcInut
		// is false and the invalid-file path runs with a null entity.
		EInutilizacao eInutilizacao = getEInutilizacao(env);
		String xmlInut = converterRespostaString(eInutilizacao);
		// A plain substring test: any text containing "<procInutNFe" counts as a finished proc.
		if (isProcInut(xmlInut)) {
			return RetornoUtil.gerarListMensagemCrua(getNomeArquivoRetorno(env), xmlInut);
		}
		return gerarRespostaArquivoInvalido(env, eInutilizacao);
	}

	@Override
	public boolean reconhece(EMensagemCrua msg) {
		return ConversorInutilizacaoNfeSefazOpenName.getInstance(null).reconhece(msg);
	}

	/**
	 * Null-tolerant, so a missing entity yields null XML.
	 */
	protected String converterRespostaString(EInutilizacao eInut) {
		return eInut != null ? eInut.getXmlInut() : null;
	}

	protected List<EMensagemCrua> gerarRespostaArquivoInvalido(EMensagemCrua env, EInutilizacao eInutilizacao) {
		LOG.info("Inutiliza\u00e7\u00e3o invalidada - Montando XML Proc de retorno - INICIO");
		ProcInutNFeDocument procDocument = ProcInutNFeDocument.Factory.newInstance();
		TProcInutNFe tproc = procDocument.addNewProcInutNFe();
		TInutNFe tInutNFe = tproc.addNewInutNFe();
		// Any exception, including null or malformed content, switches to building infInut from
		// the entity fields.
		try {
			InutNFeDocument inutDocument = InutNFeDocument.Factory.parse(env.getConteudo(),
					new XmlOptions().setDocumentType(InutNFeDocument.type));
			tInutNFe.setInfInut(inutDocument.getInutNFe().getInfInut());
		} catch (Exception e) {
			LOG.error(
					"Ocorreu um erro ao montar o XML atrav\u00e9s conteudo do retorno. Vou tentar montar o XMl na m\u00e3o.");
			// If the entity is also null, eInutilizacaoToXml returns at once and this infInut
			// stays empty.
			TInutNFe.InfInut infInutNfe = tInutNFe.addNewInfInut();
			eInutilizacaoToXml(eInutilizacao, infInutNfe);
		}

		TRetInutNFe tret = tproc.addNewRetInutNFe();
		TRetInutNFe.InfInut infInut = tret.addNewInfInut();
		// Picked by getMensagem's priority order.
		Mensagem mensagem = getMensagem(env, eInutilizacao);
		LOG.info("Gerando retorno com o CSTAT: " + mensagem);
		String cStatCodigo = mensagem.getCStat().getCodigoString();
		// Four-character codes drop their first character, so "1102" becomes "102"; shorter codes
		// pass through.
		infInut.setCStat(cStatCodigo.length() == 4 ? cStatCodigo.substring(1) : cStatCodigo);
		infInut.setXMotivo(mensagem.getDescricao());
		LOG.info("Inutiliza\u00e7\u00e3o invalidada - Montando XML Proc de retorno - FIM");
		return RetornoUtil.gerarListMensagemCrua(getNomeArquivoRetorno(env), XmlBeanUtil.xmlText(procDocument));
	}

	private EInutilizacao getEInutilizacao(EMensagemCrua env) {
		if (env instanceof EEnvelopeInutilizacao) {
			EEnvelopeInutilizacao envelopeInutilizacao = (EEnvelopeInutilizacao) env;
			return envelopeInutilizacao.getEInut();
		}
		return null;
	}

	protected boolean isProcInut(String xml) {
		// TODO usar mais algoritmo seguro...
		if (xml != null && xml.contains("<procInutNFe")) {
			return true;
		}
		return false;
	}

	/**
	 * Each enum is looked up from the entity's value: environment by int, UF by IBGE code string,
	 * model by model code string. Series, first and last numbers go through toString, so they must
	 * not be null.
	 */
	public void eInutilizacaoToXml(final EInutilizacao eInutilizacao, final TInutNFe.InfInut infInutNfe) {
		if (eInutilizacao == null) {
			LOG.info("N\u00e3o foi possivel gerar converter os dados da entidade para o xml.");
			return;
		}

		TAmb.Enum tpAmb = TAmb.Enum.forInt(eInutilizacao.getTpAmb().getValue());
		TCodUfIBGE.Enum codUf = TCodUfIBGE.Enum.forString(eInutilizacao.getUf().getCodIbgeString());
		TMod.Enum modelo = TMod.Enum.forString(eInutilizacao.getModelo().getCodigoModelo());

		infInutNfe.setTpAmb(tpAmb);
		infInutNfe.setCUF(codUf);
		infInutNfe.setCNPJ(eInutilizacao.getCnpjEmitString());
		infInutNfe.setMod(modelo);
		infInutNfe.setSerie(eInutilizacao.getSerie().toString());
		infInutNfe.setNNFIni(eInutilizacao.getNIni().toString());
		infInutNfe.setNNFFin(eInutilizacao.getNFim().toString());
		infInutNfe.setXJust(eInutilizacao.getJustificativa());
	}

	/**
	 * Example: an entity whose cStat is null plus an exception carrying a message gives the
	 * exception's message; with neither, the generic rejection is used.
	 */
	private Mensagem getMensagem(EMensagemCrua env, EInutilizacao eInutilizacao) {
		ValidacaoException validacaoException = env.getException();
		if (eInutilizacaoMensagemIsValid(eInutilizacao)) {
			LOG.debug("Utilizando CSTAT que veio na EInutilizacao.");
			return eInutilizacao.getCStat();
		}

		if (validacaoExceptionMensagemIsValid(validacaoException)) {
			LOG.info("Utilizando CSTAT que veio na ValidacaoException.");
			return validacaoException.getMensagem();
		}

		LOG.error("Nao foi possivel identificar o CSTAT no retorno, vou gerar um generico.");
		return MensagemBuilder.mensagemRejeicaoErroNaoCatalogadoOobj();
	}

	/**
	 * True only when both the exception and its message are present.
	 */
	private boolean validacaoExceptionMensagemIsValid(ValidacaoException validacaoException) {
		if (validacaoException != null) {
			if (validacaoException.getMensagem() != null) {
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * True only when both the entity and its cStat are present.
	 */
	private boolean eInutilizacaoMensagemIsValid(EInutilizacao eInutilizacao) {
		if (eInutilizacao != null) {
			if (eInutilizacao.getCStat() != null) {
				return true;
			}
			return false;
		}

		return false;
	}

}
