/*
 * Builds the receipt-query reply (a retConsReciNFe XML) for a processed NF-e or NFC-e batch
 * envelope. gerarResposta first decides the batch status and fills the reply header from it. It
 * then adds one protocol entry per electronic message, and that batch status picks which entry
 * builder each message goes through. Each message whose processing code is 100 also triggers
 * saving the processed envelope. The result is a single outgoing raw message, named by RetornoUtil
 * and serialized by XmlBeanUtil; reconhece tells callers whether this generator applies to an
 * envelope.
 */
package br.com.zenmeren.me.retorno.sefaz;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.me.entidade.ELoteMensagemEletronicaPojo;
import br.com.zenmeren.me.entidade.ELotePojo;
import br.com.zenmeren.me.entidade.EMensagemEletronicaPojo;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeLote;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.entidade.envelope.EMetaMensagem;
import br.com.zenmeren.me.recepcao.sefaz.ConversorEnvioNFCeXmlSefaz;
import br.com.zenmeren.me.recepcao.sefaz.ConversorEnvioNfeXmlSefaz;
import br.com.zenmeren.me.recepcao.sefaz.ConversorLoteNfeSefazAntigo;
import br.com.zenmeren.me.retorno.GeradorRespostas;
import br.com.zenmeren.me.retorno.RetornoUtil;
import br.com.zenmeren.me.retorno.acoes.SalvamentoProc;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.nfe.util.XmlBeanUtil;
import br.com.zenmeren.util.UF;
import br.com.zenmeren.util.Version;
import br.inf.portalfiscal.nfe.RetConsReciNFeDocument;
import br.inf.portalfiscal.nfe.TAmb;
import br.inf.portalfiscal.nfe.TCodUfIBGE;
import br.inf.portalfiscal.nfe.TProtNFe;
import br.inf.portalfiscal.nfe.TRetConsReciNFe;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class GeradorRespostaLoteNfeSefaz implements GeradorRespostas
{

	private static final Logger LOG = Logger.getLogger(GeradorRespostaLoteNfeSefaz.class);

	/**
	 * Matches names such as "nfe-123.xml", "lotenfe-45.xml" or "ab/nfe-7.xml": optional folder
	 * segments of up to two lowercase letters, each ending in a slash or backslash, then an
	 * optional "lote" prefix, "nfe-", 1 to 15 digits and ".xml".
	 */
	public static final String PADRAO_MSG_LOTE_OU_NFE_SEFAZ = "([a-z]{0,2}[\\\\\\/])*(lote)?nfe-[0-9]{1,15}\\.xml";
	/**
	 * Same as the previous pattern, but the leading folders may be any run of letters, digits,
	 * spaces, hyphens or underscores, e.g. "Saida_1/lotenfe-9.xml".
	 */
	public static final String PADRAO_MSG_LOTE_OU_NFE_SEFAZ_SUBPASTA = "([a-zA-Z0-9 \\-_]*[\\\\\\/])*" + PADRAO_MSG_LOTE_OU_NFE_SEFAZ;
	/**
	 * Unlike the pattern above, the "lote" prefix is required here, so "nfe-1.xml" does not match.
	 */
	public static final String PADRAO_MSG_LOTE_NFE_SEFAZ = "([a-z]{0,2}[\\\\\\/])*lotenfe-[0-9]{1,15}\\.xml";
	public static final String PADRAO_MSG_LOTE_OU_NFCE_SEFAZ = "([a-z]{0,2}[\\\\\\/])*(lote)?nfce-[0-9]{1,15}\\.xml";
	public static final String PADRAO_MSG_LOTE_OU_NFCE_SEFAZ_SUBPASTA = "([a-zA-Z0-9 \\-_]*[\\\\\\/])*" + PADRAO_MSG_LOTE_OU_NFCE_SEFAZ;
	public static final String PADRAO_MSG_LOTE_NFCE_SEFAZ = "([a-z]{0,2}[\\\\\\/])*lotenfce-[0-9]{1,15}\\.xml";

	@Override
	public List<EMensagemCrua> gerarResposta(EMensagemCrua env)
	{
		// The cast throws ClassCastException for any other envelope type; reconhece only accepts
		// EEnvelopeLote.
		ELotePojo lote = ((EEnvelopeLote) env).getLote();

		List<? extends ELoteMensagemEletronicaPojo> list = lote.getListLoteMensagemEletronica();
		// Sized to the message count, although only one reply message is ever added.
		List<EMensagemCrua> msgs = new ArrayList<EMensagemCrua>(list.size());
		RetConsReciNFeDocument retDoc = RetConsReciNFeDocument.Factory.newInstance();

		TRetConsReciNFe ret = retDoc.addNewRetConsReciNFe();

		MODELO_ME modelo = lote.getModelo();

		Mensagem cstat = preencherCstat(lote, lote.getModelo());

		preencherDadosRet(lote, ret, cstat);

		for (ELoteMensagemEletronicaPojo lme : list)
		{
			// For a synchronous-send rejection, every message gets an entry built from the batch
			// receipt status, ignoring its own status.
			if (cstat.isRejeicaoEnvioSincrono())
			{
				adicionarInfProtRejeicaoSinc(ret, lme);
				continue;
			}

			Mensagem meCstat = null;
			if (lme.getRetornoProcessamentoSefaz() != null)
				meCstat = MensagemBuilder.mensagem(lme.getRetornoProcessamentoSefaz().getCodigo(), modelo);

			// A batch with no known status plus a message without its own return ends the loop:
			// later messages get no entry, but the reply is still produced.
			if (meCstat == null && cstat.isRejeicaoErroNaoCatalogado())
			{
				LOG.error(new StringBuilder("Erro inesperado: lme sem retorno de processamento da SEFAZ: ")
						.append(lme.getMensagemEletronica().getChaveAcessoString()).toString());
				break;
			}

			ELoteMensagemEletronicaPojo.STATUS_ME status = lme.getStatus();
			// Every listed status gets a full protocol entry; INUTILIZADA is only logged and gets
			// none.
			switch (status)
			{
			case NAO_PROCESSADA:
			case AUTORIZADA:
			case IMPRESSA:
			case REIMPRESSA:
			case CANCELADA:
			case DENEGADA:
			case REJEITADA:
			case IMPRESSA_FS:
			case AUTORIZADA_FS:
			case REJEITADA_FS:
			case SUBSTITUIDA:
			case AUTORIZADA_SUBS:
			case IMPRESSA_EPC:
			case AUTORIZADA_EPC:
			case REJEITADA_EPC:
			case IMPRESSA_OFF:
			case AUTORIZADA_OFF:
			case REJEITADA_OFF:
			case FALHA_IMPRESSAO:
			case IMPRESSAO_SOLICITADA:
			case REJEITADA_LIMITE_SEGURANCA:
			case REJEITADA_LIMITE_MAXIMO:
			{
				adicionarInfProt(ret, lme);
				break;
			}
			case INUTILIZADA:
			{
				LOG.error(String.format(
						"ME com estado inesperado '%s' %s. Vou tratar como denegada/rejeitada.", status.name(),
						lme.getMensagemEletronica().getChaveAcessoString()));
				tratarDenegadaRejeitada(lme);
				break;
			}
			default:
				LOG.info(new StringBuilder(
						"Status nao previsto para adicionar informacoes do protocolo: ")
						.append(status).toString());
			}

			// Runs after the switch whatever the status was, so a batch with three messages coded
			// 100 saves the same envelope three times.
			if ((100 == lme.getCodigoRetornoProcessamentoSefaz()))
			{
				salvarProc((EEnvelopeLote) env);
			}
		}
		EMetaMensagem meta = new EMetaMensagem();
		String nomeSaida = getNomeArqRetorno((EEnvelopeLote) env);
		meta.setNome(nomeSaida);
		EMensagemCrua msg = new EMensagemCrua();
		msg.setConteudo(gerarConteudo(retDoc));
		msg.setDirecao(EMensagemCrua.DIRECAO.SAIDA);

		msg.setMetaMensagem(meta);
		msgs.add(msg);

		return msgs;
	}

	/**
	 * nRec and verAplic are set only when present; cStat and xMotivo always come from the batch
	 * status chosen by preencherCstat.
	 */
	private void preencherDadosRet(ELotePojo lote, TRetConsReciNFe ret, Mensagem cstat)
	{
		if (lote.getNumrRecibo() != null)
			ret.setNRec(lote.getNumrRecibo().toString());
		ret.setTpAmb(TAmb.Enum.forString(lote.getAmbiente().getValueString()));
		if (StringUtils.isNotBlank(lote.getVersaoAplicativoSefaz()))
		{
			ret.setVerAplic(lote.getVersaoAplicativoSefaz());
		}
		ret.setCStat(cstat.getCodigoString());
		ret.setXMotivo(cstat.getDescricao());
		ret.setCUF(TCodUfIBGE.Enum.forString(lote.getUfReceptora().getCodIbgeString()));
	}

	/**
	 * The status comes from the batch processing result, then from the receipt return code, then
	 * falls back to the uncatalogued-error rejection. That fallback is what makes gerarResposta
	 * stop at the first message without its own return.
	 */
	private Mensagem preencherCstat(ELotePojo lote, MODELO_ME modelo)
	{
		Mensagem cstat = lote.getRetornoProcLote();
		if (cstat != null)
		{
			// cstat ja definido pelo retorno do processamento do lote
		}
		else if (lote.getRetornoRecebimento() != null)
		{
			cstat = MensagemBuilder.mensagem(lote.getRetornoRecebimento()
					.getCodigo(), modelo);
		}
		else
		{
			LOG.error(new StringBuilder(
					"Erro inesperado: não foi possível determinar o cstat do lote: ")
					.append(lote.getIdentificacao()).toString());
			cstat = MensagemBuilder.mensagemRejeicaoErroNaoCatalogado(null, modelo);
		}
		return cstat;
	}

	/**
	 * Retornar o nome do arquivo de retorno(proc, final) do lote
	 * 
	 * @param env
	 *            ELote de envio
	 * @return o nome do arquivo de retorno(proc, final) do lote
	 */
	protected String getNomeArqRetorno(EEnvelopeLote env)
	{
		// Protected so subclasses can pick a different output file name.
		return RetornoUtil.getNomeArquivoRetorno(env);
	}

	protected String gerarConteudo(RetConsReciNFeDocument retDoc)
	{
		// Protected so subclasses can change how the reply document is serialized.
		return XmlBeanUtil.xmlText(retDoc);
	}

	/**
	 * Fills a protocol entry from the message's own data; each optional field is written only when
	 * its source value exists.
	 */
	private void adicionarInfProt(TRetConsReciNFe ret, ELoteMensagemEletronicaPojo lme)
	{
		TProtNFe.InfProt inf = ret.addNewProtNFe().addNewInfProt();

		EMensagemEletronicaPojo eme = lme.getMensagemEletronica();
		Mensagem meCstat = lme.getRetornoProcessamentoSefaz();

		if (eme.getAmbiente() != null)
			inf.setTpAmb(TAmb.Enum.forInt(eme.getAmbiente().getValue()));

		// With no processor version on the message, this application's simplified version is used
		// instead.
		String versaoAplicativo = eme.getVersaoAplicativoProcessador();
		if (StringUtils.isNotBlank(versaoAplicativo))
			inf.setVerAplic(versaoAplicativo);
		else
			inf.setVerAplic(Version.getSimplifiedVersion());

		UF uf = null;
		if (StringUtils.isNotBlank(eme.getChaveAcessoString()))
		{
			inf.setChNFe(eme.getChaveAcessoString());
			uf = eme.getChaveAcesso().getUfEmitente();
		}

		// The processing time is shown in the time zone of the issuer's state, read from the
		// access key; without a key the JVM default zone is used.
		Date dataHoraProc = lme.getLote().getDataHoraProcessamento();
		if (dataHoraProc != null)
		{
			Calendar cal = Calendar.getInstance();
			if (uf != null)
				cal.setTimeZone(TimeZone.getTimeZone(uf.getTimezoneID()));
			cal.setTime(dataHoraProc);
			inf.setDhRecbto(cal);
		}

		// The authorization protocol number wins over the denial one when both exist.
		if (lme.getNProtAutorizacao() != null)
			inf.setNProt(lme.getNProtAutorizacao().toString());
		else if (lme.getNProtDenegacao() != null)
			inf.setNProt(lme.getNProtDenegacao().toString());

		if (StringUtils.isNotBlank(eme.getDigestValue()))
			inf.setDigVal(XmlBeanUtil.getBytesDigestValue(eme.getDigestValue()));

		// xMotivo prefers the text returned by SEFAZ for this message over the catalogue
		// description of its code.
		if (meCstat != null)
		{
			inf.setCStat(meCstat.getCodigoString());
			if (StringUtils.isNotBlank(lme.getXMotivoRetornoSefaz()))
				inf.setXMotivo(lme.getXMotivoRetornoSefaz());
			else
				inf.setXMotivo(meCstat.getDescricao());
		}
	}

	/**
	 * A leaner entry for synchronous rejections: the status comes from the batch receipt return
	 * and the time is the receipt time in the default zone. It has no tpAmb, verAplic or nProt.
	 */
	private void adicionarInfProtRejeicaoSinc(TRetConsReciNFe ret, ELoteMensagemEletronicaPojo lme)
	{
		TProtNFe.InfProt inf = ret.addNewProtNFe().addNewInfProt();

		EMensagemEletronicaPojo eme = lme.getMensagemEletronica();
		Mensagem meCstat = lme.getLote().getRetornoRecebimento();

		if (StringUtils.isNotBlank(eme.getChaveAcessoString()))
			inf.setChNFe(eme.getChaveAcessoString());

		Date dataHoraRecibo = lme.getLote().getDataHoraRecibo();
		if (dataHoraRecibo != null)
		{
			Calendar cal = Calendar.getInstance();
			cal.setTime(dataHoraRecibo);
			inf.setDhRecbto(cal);
		}

		if (StringUtils.isNotBlank(eme.getDigestValue()))
			inf.setDigVal(XmlBeanUtil.getBytesDigestValue(eme.getDigestValue()));

		if (meCstat != null)
		{
			inf.setCStat(meCstat.getCodigoString());
			if (StringUtils.isNotBlank(lme.getXMotivoRetornoSefaz()))
				inf.setXMotivo(lme.getXMotivoRetornoSefaz());
			else
				inf.setXMotivo(meCstat.getDescricao());
		}
	}

	/**
	 * Only logs; the message gets no entry in the reply.
	 */
	private void tratarDenegadaRejeitada(ELoteMensagemEletronicaPojo lme)
	{
		LOG.error(new StringBuilder("ME denegada/rejeitada nao produzira resposta: ").append(lme.getMensagemEletronica().getChaveAcessoString()).toString());
	}

	@Override
	public boolean reconhece(EMensagemCrua env)
	{
		// True only for batch envelopes that the NF-e, NFC-e or old-format batch converter
		// recognizes.
		if ((env instanceof EEnvelopeLote)
				&& (ConversorEnvioNfeXmlSefaz.getInstance(null).reconhece(env) ||
						ConversorEnvioNFCeXmlSefaz.getInstance(null).reconhece(env)
						|| ConversorLoteNfeSefazAntigo.s_reconhece(env)))
			return true;
		return false;
	}

	/**
	 * A new SalvamentoProc is built for each call, so repeated calls save the envelope again.
	 */
	public void salvarProc(EEnvelopeLote eEnvelopeLote){
		
		SalvamentoProc salvamentoProc = new SalvamentoProc(eEnvelopeLote);
		salvamentoProc.salvar();
	}
}
