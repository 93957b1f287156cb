/*
 * Turns a processed lot envelope into one outgoing raw message that holds a retConsReciNFe XML
 * document. gerarResposta reads the lot's ids and gets one lot-level status from getCstatFromLote.
 * It then sets the origin and UF and walks the lot's items. For each item whose status allows it,
 * it adds a protNFe/infProt entry, and it triggers SalvamentoProc when an item's SEFAZ return code
 * is 100. The finished XML bean is serialised by gerarConteudo and named through RetornoUtil with
 * a config flag. gerarResposta casts its argument to EEnvelopeLote, so it relies on reconhece
 * having accepted the envelope first.
 */
package br.com.zenmeren.me.retorno.oobj;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.me.entidade.ELoteMensagemEletronicaPojo;
import br.com.zenmeren.me.entidade.ELoteMensagemEletronicaPojo.STATUS_ME;
import br.com.zenmeren.me.entidade.ELotePojo;
import br.com.zenmeren.me.entidade.EMensagemEletronicaPojo;
import br.com.zenmeren.me.entidade.ENFe;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeLote;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua.DIRECAO;
import br.com.zenmeren.me.entidade.envelope.EMetaMensagem;
import br.com.zenmeren.me.recepcao.oobj.ConversorEnvioNFCeXmlOobj;
import br.com.zenmeren.me.recepcao.oobj.ConversorEnvioNFCeXmlOobjNaoImprimivel;
import br.com.zenmeren.me.recepcao.oobj.ConversorEnvioNFeXmlOobj;
import br.com.zenmeren.me.retorno.GeradorRespostas;
import br.com.zenmeren.me.retorno.RetornoUtil;
import br.com.zenmeren.me.retorno.acoes.SalvamentoProc;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.nfe.MEConfig;
import br.com.zenmeren.nfe.MEConfig.ME_KEYS;
import br.com.zenmeren.nfe.RetConsReciNFeDocument;
import br.com.zenmeren.nfe.TCodUfIBGE;
import br.com.zenmeren.nfe.TOrigemResp;
import br.com.zenmeren.nfe.TProtNFe.InfProt;
import br.com.zenmeren.nfe.TRetConsReciNFe;
import br.com.zenmeren.nfe.util.XmlBeanUtil;
import br.com.zenmeren.util.Data;
import br.com.zenmeren.util.UF;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Holds no per-instance state beyond the static logger, so one instance can serve many envelopes
 * in turn.
 */
public class GeradorRespostaLoteOobj implements GeradorRespostas {

	private static final Logger LOG = Logger.getLogger(GeradorRespostaLoteOobj.class);

	public GeradorRespostaLoteOobj() {}

	@Override
	public List<EMensagemCrua> gerarResposta(EMensagemCrua env) {

		// Throws ClassCastException for anything but an EEnvelopeLote, so callers are expected to
		// have passed the envelope through reconhece first.
		final ELotePojo lote = ((EEnvelopeLote)env).getLote();

		// The model used for every status lookup is taken from the first item of this list, so an
		// empty list makes list.get(0) throw.
		final List<? extends ELoteMensagemEletronicaPojo> list = lote.getListLoteMensagemEletronica();

		// não deve haver mais de uma resposta por requisição
		final List<EMensagemCrua> msgs = new ArrayList<EMensagemCrua>(list.size());

		// The document root and its retConsReciNFe element are created once here. Every later
		// step, including adicionarInfProt, adds to this same tree, which is serialised only after
		// the loop.
		RetConsReciNFeDocument retDoc = RetConsReciNFeDocument.Factory.newInstance();
		TRetConsReciNFe ret = retDoc.addNewRetConsReciNFe();

		ret.setIdLote(lote.getIdLoteERP().toString());
		// When the lot has no receipt number, nRec is left out of the XML entirely.
		if (lote.getNumrRecibo() != null) {
			ret.setNRec(lote.getNumrRecibo().toString());
		}

		// o modelo do lote é obtido da primeira nota

		MODELO_ME modelo = list.get(0).getMensagemEletronica().getModelo();

		// obtem cstat do protocolo de lote
		Mensagem cstat = getCstatFromLote(lote, modelo);
		ret.setCStat(cstat.getCodigoString());
		ret.setXMotivo(cstat.getDescricao());

		// Must come after the cstat lookup, since the origin is chosen from that status.
		setOrigemResp(ret, cstat);

		// cUF is set before the loop because adicionarInfProt reads it back from ret to pick the
		// UF used for formatting dhRecbto.
		ret.setCUF(TCodUfIBGE.Enum.forString(lote.getUfReceptora().getCodIbgeString()));

		for (ELoteMensagemEletronicaPojo lme : list) {

			Mensagem meCstat = null;

			// The item's SEFAZ return code is rebuilt against the lot's model. If the item has no
			// return, meCstat stays null, which feeds the two break conditions below.
			if (lme.getRetornoProcessamentoSefaz() != null) {
				meCstat = MensagemBuilder.mensagem(lme.getRetornoProcessamentoSefaz().getCodigo(), modelo);
			}
			LOG.info(new StringBuilder("Gerando resposta para CStat ").append(cstat).toString());

			// Both branches apply only to an item without a SEFAZ return while the lot status is
			// the uncatalogued-error or content-encoding rejection. The break ends the whole loop,
			// so this item and every later one get no protNFe, and the response carries just the
			// lot-level status.
			if (meCstat == null  && cstat.isRejeicaoErroNaoCatalogado()) {
				// sem retorno da SEFAZ, o lote é entregue apenas com o cstat 999 do lote
				LOG.error(new StringBuilder("Erro inesperado: lme sem retorno de processamento da SEFAZ ")
						.append("sera entregue com cstat 999: ")
						.append(lme.getMensagemEletronica().getChaveAcessoString())
						.toString());
				break;

			} else if (meCstat == null && cstat.isRejeicaoCodificacaoConteudoXml()) {
				LOG.error(new StringBuilder("Erro inesperado: lme com problemas de codificacao de caracteres ")
						.append("diferente de UTF-8 ")
						.append("sera entregue com cstat 402: ")
						.append(lme.getMensagemEletronica().getChaveAcessoString())
						.toString());
				break;
			}

			STATUS_ME status = lme.getStatus();
			LOG.info(new StringBuilder("Status do lote: ").append(status).toString());

			// Each listed status gets an infProt entry. INUTILIZADA and any unlisted status add
			// nothing to the XML and only log.
			switch (status) {
			case NAO_PROCESSADA:
			case AUTORIZADA:
			case ENCERRADA:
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
				adicionarInfProt(ret, lme);
				break;
			case INUTILIZADA:
				LOG.error(String.format("ME com estado inesperado '%s' %s.  Vou tratar como denegada/rejeitada.",
						status.name(), lme.getMensagemEletronica().getChaveAcessoString()));
				// Only logs the access key; no protocol entry is added for this item.
				tratarDenegadaRejeitada(lme);
				break;
			default:
				LOG.info(new StringBuilder("Status nao previsto para adicionar informacoes do protocolo: ").append(status).toString());
				break;
			}

			// Runs after the switch for every item that reached it, whatever its status.
			// salvarProc may therefore be called several times with the same envelope within one
			// lot.
			if (100 == lme.getCodigoRetornoProcessamentoSefaz()) {
				salvarProc((EEnvelopeLote)env);
			}
		}

		EMetaMensagem meta = new EMetaMensagem();
		// The output name is derived from the envelope itself, not from the generated XML content.
		String nomeSaida = getNomeArqRetorno((EEnvelopeLote)env);
		meta.setNome(nomeSaida);

		EMensagemCrua msg = new EMensagemCrua();
		msg.setConteudo(gerarConteudo(retDoc));
		msg.setDirecao(DIRECAO.SAIDA);
		msg.setMetaMensagem(meta);

		msgs.add(msg);

		return msgs;

	}

	/**
	 * Precedence is the lot processing code first, then the reception return as it stands, then a
	 * built uncatalogued-error rejection with no detail. Only the first is looked up against the
	 * model.
	 */
	private Mensagem getCstatFromLote(ELotePojo lote, MODELO_ME modelo) {

		Mensagem cstat = null;

		if (lote.getCodigoRetornoProcLote() != null) {
			cstat =  MensagemBuilder.mensagem(lote.getCodigoRetornoProcLote(), modelo);
			LOG.info(new StringBuilder("CStat de resposta: ").append(cstat).toString());
		} else if (lote.getRetornoRecebimento() != null) {
			cstat = lote.getRetornoRecebimento();
			LOG.warn(new StringBuilder("CStat nulo! Cstat sera o de retorno de recebimento: ").append(cstat).toString());
		} else {
			LOG.error(new StringBuilder("Erro inesperado: nao consegui determinar o retorno do processamento ")
					.append("de lote da SEFAZ, e será assumido valor '999': ")
					.append(lote.getIdentificacao())
					.toString());
			cstat =  MensagemBuilder.mensagemRejeicaoErroNaoCatalogado(null, modelo);
		}

		return cstat;

	}

	/**
	 * When the status is neither a SEFAZ nor an Oobj status, origemResp stays unset in the XML.
	 */
	private void setOrigemResp(final TRetConsReciNFe ret, final Mensagem cstat) {
		if (cstat.isCstatSefaz()) {
			ret.setOrigemResp(TOrigemResp.S);
		} else if (cstat.isCstatOobj()) {
			ret.setOrigemResp(TOrigemResp.O);
		}
	}

	/**
	 * Both overloads delegate to RetornoUtil with the RETORNO_REMOVER_ZEROS_ESQUERDA_ID flag. The
	 * flag is read from MEConfig on each call, so a change to the config applies to the next
	 * response.
	 */
	protected String getNomeArqRetorno(EEnvelopeLote env) {
		return RetornoUtil.getNomeArquivoRetorno(env, MEConfig.getInstance().getBoolean(ME_KEYS.RETORNO_REMOVER_ZEROS_ESQUERDA_ID));
	}

	protected String getNomeArqRetorno(EMensagemCrua env) {
		return RetornoUtil.getNomeArquivoRetorno(env, MEConfig.getInstance().getBoolean(ME_KEYS.RETORNO_REMOVER_ZEROS_ESQUERDA_ID));
	}

	/**
	 * Gera o texto XML do documento de retorno.
	 *
	 * @param retDoc
	 */
	protected String gerarConteudo(final RetConsReciNFeDocument retDoc) {
		return XmlBeanUtil.xmlText(retDoc);
	}

	/**
	 * Each call appends a new protNFe to ret, so two calls for one item yield two entries. Every
	 * optional field is written only when its source value is present and is otherwise absent from
	 * the XML.
	 */
	private void adicionarInfProt(final TRetConsReciNFe ret, final ELoteMensagemEletronicaPojo lme) {
		InfProt inf = ret.addNewProtNFe().addNewInfProt();

		final EMensagemEletronicaPojo eme = lme.getMensagemEletronica();
		Mensagem meCstat = null;

		if (lme.getRetornoProcessamentoSefaz() != null) {
			meCstat = MensagemBuilder.mensagem(lme.getRetornoProcessamentoSefaz().getCodigo(), eme.getModelo());
		}

		if (StringUtils.isNotBlank(eme.getChaveAcessoString())) {
			inf.setChNFe(eme.getChaveAcessoString());
		}

		if (eme.getSerie() != null) {
			inf.setSerie(eme.getSerie().toString());
		}

		if (eme.getNumrDocumentoFiscal() != null) {
			inf.setNNF(eme.getNumrDocumentoFiscal().toString());
		}

		final Date dataHoraProc = lme.getLote().getDataHoraProcessamento();
		if (dataHoraProc != null) {
			// Relies on ret's cUF having been set beforehand. The resulting UF is passed to the
			// date formatter together with the lot's processing time.
			UF uf = UF.fromCodigo(ret.getCUF().toString());

			// The Calendar round trip returns the same instant as dataHoraProc, so the value
			// formatted is unchanged.
			Calendar cal = Calendar.getInstance();
			cal.setTime(dataHoraProc);
			inf.setDhRecbto(Data.formatarDataXmlRetorno(cal.getTime(), uf));
		}

		// When both exist, the authorization protocol number wins over the denial protocol number.
		if (lme.getNProtAutorizacao() != null) {
			inf.setNProt(lme.getNProtAutorizacao().toString());
		} else if (lme.getNProtDenegacao() != null) {
			inf.setNProt(lme.getNProtDenegacao().toString());
		}

		if (StringUtils.isNotBlank(eme.getDigestValue())) {
			inf.setDigVal(XmlBeanUtil.getBytesDigestValue(eme.getDigestValue()));
		}

		// cStat and xMotivo are written only when SEFAZ returned a code. The text SEFAZ sent is
		// preferred; if that text is blank, the catalogue description for the code is used
		// instead.
		if (meCstat != null) {
			inf.setCStat(meCstat.getCodigoString());

			if (StringUtils.isNotBlank(lme.getXMotivoRetornoSefaz())) {
				inf.setXMotivo(lme.getXMotivoRetornoSefaz());
			} else {
				inf.setXMotivo(meCstat.getDescricao());
			}
		}

		// caso eme seja do tipo ENFe, copia a url do QRCode, se houver
		if (eme instanceof ENFe) {
			// Only ENFe items can carry a QR code URL, and a blank one is not copied.
			ENFe enFe = (ENFe) eme;

			if (StringUtils.isNotBlank(enFe.getQRCode())) {
				inf.setQrCode(enFe.getQRCode());
			}
		}
	}

	private void tratarDenegadaRejeitada(final ELoteMensagemEletronicaPojo lme) {
		LOG.error(new StringBuilder("ME denegada/rejeitada nao produzira resposta: ")
				.append(lme.getMensagemEletronica().getChaveAcessoString()).toString());
	}

	/**
	 * Returns true when any one of the three senders recognises the envelope. Each is fetched with
	 * getInstance(null) on every call, and evaluation stops at the first that accepts.
	 */
	@Override
	public boolean reconhece(final EMensagemCrua env) {
		// All three converters are tested only when env is an EEnvelopeLote, so the cast in
		// gerarResposta holds for anything recognised here.
		if (env instanceof EEnvelopeLote
				&& (
						ConversorEnvioNFeXmlOobj.getInstance(null).reconhece(env)
								|| ConversorEnvioNFCeXmlOobj.getInstance(null).reconhece(env)
								|| ConversorEnvioNFCeXmlOobjNaoImprimivel
										.getInstance(null).reconhece(env)
				)) {

			return true;

		} else {
			return false;
		}
	}

	public void salvarProc(EEnvelopeLote eEnvelopeLote){
		// A fresh SalvamentoProc is built for the envelope on every call and saves immediately.
		// Any exception from salvar propagates out of gerarResposta before the response message is
		// built.
		SalvamentoProc salvamentoProc = new SalvamentoProc( eEnvelopeLote);
		salvamentoProc.salvar();
	}

}
