/*
 * Builds the Datasul-format return for a single-message batch envelope. gerarResposta picks one
 * status message from the batch's processing and receipt results and writes its code and text into
 * a RetConsReciNFe document. Depending on that status and on the message's own state, it may add a
 * protocol block and save the authorized proc file. It then converts the document with the
 * converter that matches the message's layout version and wraps the text as one outgoing raw
 * message. reconhece screens envelopes, so gerarResposta should only receive envelopes it has
 * accepted, since it casts without checking.
 */
package br.com.zenmeren.me.retorno.ds;

import br.com.zenmeren.conversor.ConversorLoteXmlDatasul;
import br.com.zenmeren.conversor.ConversorLoteXmlDatasulV2_00;
import br.com.zenmeren.conversor.ConversorLoteXmlDatasulV3_10;
import br.com.zenmeren.conversor.ConversorLoteXmlDatasulV4_00;
import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.me.entidade.ELoteMensagemEletronicaPojo;
import br.com.zenmeren.me.entidade.ELotePojo;
import br.com.zenmeren.me.entidade.EMensagemEletronicaPojo;
import br.com.zenmeren.me.entidade.ENFe;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeLote;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.entidade.envelope.EMetaMensagem;
import br.com.zenmeren.me.negocio.NLoteME;
import br.com.zenmeren.me.recepcao.ds.ConversorLoteDsAdapterAntigo;
import br.com.zenmeren.me.recepcao.ds.DatasulUtil;
import br.com.zenmeren.me.retorno.GeradorRespostas;
import br.com.zenmeren.me.retorno.RetornoUtil;
import br.com.zenmeren.me.util.MOTOR_KEYS;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.nfe.MEConfig;
import br.com.zenmeren.nfe.RetConsReciNFeDocument;
import br.com.zenmeren.nfe.TOrigemResp;
import br.com.zenmeren.nfe.TProtNFe;
import br.com.zenmeren.nfe.TRetConsReciNFe;
import br.com.zenmeren.nfe.util.XmlBeanUtil;
import br.com.zenmeren.util.Arquivo;
import br.com.zenmeren.util.Data;
import br.inf.portalfiscal.nfe.NfeProcDocument;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.log4j.Logger;

/**
 * Gera a resposta de retorno Datasul para um lote unitario,
 * a partir da cstat do processamento do lote e da ME.
 */
public class GeradorRespostaLoteDs implements GeradorRespostas {
	private static final Logger LOG = Logger.getLogger(GeradorRespostaLoteDs.class);

	/*(nao-Javadoc)
	 * @see br.com.zenmeren.me.retorno.GeradorRespostas#gerarResposta(
	 * 	br.com.zenmeren.me.entidade.envelope.EMensagemCrua)
	 */
	@Override
	public List<EMensagemCrua> gerarResposta(EMensagemCrua env) {

		// The cast throws ClassCastException for any envelope that is not an EEnvelopeLote;
		// reconhece performs the matching instanceof check.
		ELotePojo lote = ((EEnvelopeLote) env).getLote();
		if (!lote.isUnitario()) {
			throw new RuntimeException("Retorno de lote nao unitario nao implementado");
		}

		// Lotes unitarios tem 1 ME
		List<? extends ELoteMensagemEletronicaPojo> list = lote.getListLoteMensagemEletronica();
		// At most one message is ever added, whatever the list size.
		List<EMensagemCrua> msgs = new ArrayList<>(list.size());

		// The model comes from the first entry, so an empty list fails here with
		// IndexOutOfBoundsException.
		MODELO_ME modelo = list.get(0).getMensagemEletronica().getModelo();
		// Mensagem correspondente a cstat do processamento do lote
		Mensagem meLoteProcessado = MensagemBuilder.mensagem(lote.getRetornoProcLote().getCodigo(), modelo, false);
		// Precedence: a processing code that maps to a processed-batch message becomes the generic
		// processed message. Otherwise, when the receipt says received and the processing code is
		// known, the processing message is used. Otherwise the receipt message is used, falling
		// back to the processing message, which may itself be null.
		Mensagem cstat = null;
		if ((meLoteProcessado != null) && meLoteProcessado.isLoteProcessado()) {
			// Substitui por msg generica de lote processado
			cstat = MensagemBuilder.mensagemLoteProcessado();
		}
		else if ((lote.getRetornoRecebimento() != null) && lote.getRetornoRecebimento().isLoteRecebido() && (meLoteProcessado != null)) {
			// Lote recebido com cstat de processamento do lote
			cstat = meLoteProcessado;
		}
		else {
			// Qualquer outro caso, usa mensagem de recebimento...
			cstat = lote.getRetornoRecebimento();
			// ... , se existir.
			if (cstat == null) {
				cstat = meLoteProcessado;
			}
		}

		// Monta conteudo...
		RetConsReciNFeDocument retDoc = RetConsReciNFeDocument.Factory.newInstance();
		// Modifica dados iniciais de acordo com o input
		TRetConsReciNFe ret = retDoc.addNewRetConsReciNFe();
		// A null cstat means neither source produced a message, and the else branch throws.
		if (cstat != null) {
			ret.setCStat(cstat.getCodigoString());
			ret.setXMotivo(cstat.getDescricao());
			ret.setOrigemResp(TOrigemResp.S);

			ELoteMensagemEletronicaPojo lme = list.get(0);
			EMensagemEletronicaPojo eme = lme.getMensagemEletronica();

			// Only a processed batch looks at the individual message's state; every other cstat
			// yields a response with just the batch-level code and reason.
			if (cstat.isLoteProcessado()) {
				// Lote processado vai ler o retorno do processamento
				// da ME, para decidir como compor o retorno.

				Mensagem meCstat = MensagemBuilder.mensagem(lme.getRetornoProcessamentoSefaz().getCodigo(),
						modelo, false);
				// This lookup serves only as a guard; adicionarInfProt reads the SEFAZ processing
				// result again on its own.
				if (meCstat == null) {
					throw new RuntimeException("Erro inesperado: lme sem retorno de processamento da SEFAZ: "
							+ lme.getMensagemEletronica().getChaveAcessoString());
				}else{
					// Switching on a null status would throw NullPointerException.
					ELoteMensagemEletronicaPojo.STATUS_ME status = lme.getStatus();
					switch (status) {
					case NAO_PROCESSADA:
					case IMPRESSA:
					case REIMPRESSA:
					case CANCELADA:
					case DENEGADA:
					case REJEITADA:
					case IMPRESSA_FS:
					case REJEITADA_FS:
					case IMPRESSA_EPC:
					case REJEITADA_EPC:
					case IMPRESSA_OFF:
					case REJEITADA_OFF:
					case FALHA_IMPRESSAO:
					case IMPRESSAO_SOLICITADA:
					case REJEITADA_LIMITE_SEGURANCA:
					case REJEITADA_LIMITE_MAXIMO:
						// Non-authorized and rejected states still get a protocol block, so the
						// caller sees the per-message code and reason.
						adicionarInfProt(ret, lme);
						break;

					case AUTORIZADA:
					case AUTORIZADA_FS:
					case AUTORIZADA_SUBS:
					case AUTORIZADA_EPC:
					case AUTORIZADA_OFF:
						// The proc file is written before the protocol block; a write failure for
						// an NFe or NFCe is only logged, so the response is still produced, but
						// any other model throws and aborts it.
						gravarProcPasta(eme);
						adicionarInfProt(ret, lme);
						break;

					// These states only log an error. No protocol block is added, but the
					// conversion and return below still run, so a response carrying just the batch
					// cstat is produced.
					case INUTILIZADA:
					case SUBSTITUIDA:
						LOG.error(String.format("ME com estado inesperado '%s' %s. Vou tratar como denegada/rejeitada.",
								status.name(), lme.getMensagemEletronica().getChaveAcessoString()));
						tratarDenegadaRejeitada(lme);
						break;

					// Any status constant not listed falls through here and gets no protocol
					// block.
					default:
						LOG.info("Status nao previsto para adicionar informacoes do protocolo: " + status);
					}
				}
			}else if (cstat.isServicoEmManutencao()){
				adicionarInfProt(ret, lme);
			}

			// Converte, conforme version do conteudo original
			String retorno;
			// Each converter fills an empty return template derived from the message's customized
			// XML. NFC-e 3.10 and 4.00 reuse the NF-e 3.10 and 4.00 converters, and any other
			// version throws NotImplementedException.
			if ( eme.getVersaoMe() == VERSAO_ME.NFE_1_10 ){
				retorno = new ConversorLoteXmlDatasul().gerarRetorno(retDoc, DatasulUtil.getRetornoVazio(eme.getXmlConteudoCustomizado()), eme.getChaveAcessoString());

			}else if ( eme.getVersaoMe() == VERSAO_ME.NFE_2_00 ){
				retorno = new ConversorLoteXmlDatasulV2_00().gerarRetorno(retDoc, DatasulUtil.getRetornoVazio(eme.getXmlConteudoCustomizado()), eme.getChaveAcessoString());

			}else if ( eme.getVersaoMe() == VERSAO_ME.NFE_3_10 ){
				retorno = new ConversorLoteXmlDatasulV3_10().gerarRetorno(retDoc, DatasulUtil.getRetornoVazio(eme.getXmlConteudoCustomizado()), eme.getChaveAcessoString());

			}else if ( eme.getVersaoMe() == VERSAO_ME.NFCE_3_10 ){
				retorno = new ConversorLoteXmlDatasulV3_10().gerarRetorno(retDoc, DatasulUtil.getRetornoVazio(eme.getXmlConteudoCustomizado()), eme.getChaveAcessoString());

			}else if ( eme.getVersaoMe() == VERSAO_ME.NFE_4_00 ){
				retorno = new ConversorLoteXmlDatasulV4_00().gerarRetorno(retDoc, DatasulUtil.getRetornoVazio(eme.getXmlConteudoCustomizado()), eme.getChaveAcessoString());

			}else if ( eme.getVersaoMe() == VERSAO_ME.NFCE_4_00 ){
				retorno = new ConversorLoteXmlDatasulV4_00().gerarRetorno(retDoc, DatasulUtil.getRetornoVazio(eme.getXmlConteudoCustomizado()), eme.getChaveAcessoString());

			}else{
				throw new NotImplementedException("Nao implementado para versao: "+ eme.getVersaoMe());
			}

			// Monta objeto da mensagem gerada...
			EMetaMensagem meta = new EMetaMensagem();
			// The output file name is derived from the incoming envelope.
			meta.setNome(RetornoUtil.getNomeArquivoRetorno(env));
			EMensagemCrua msg = new EMensagemCrua();
			msg.setConteudo(retorno);
			msg.setDirecao(EMensagemCrua.DIRECAO.SAIDA);
			msg.setMetaMensagem(meta);
			msgs.add(msg);

		}else {
			throw new RuntimeException("Erro inesperado: nao consegui determinar o retorno do processamento "
					+ "de lote da SEFAZ: " + lote.getIdentificacao());
		}

		return msgs;
	}

	/**
	 * Writes proc_NFe<access key>.xml into the configured folder for authorized notes. The
	 * directory is resolved outside the try block, so a failure there propagates, while failures
	 * in conversion, folder creation or saving are only logged.
	 */
	private void gravarProcPasta(EMensagemEletronicaPojo eme) {
		if (eme.getModelo().isNfeNfce()) {
			File dir = Arquivo.getFileSensivelAmbiente(MEConfig.getInstance().getString(MOTOR_KEYS.PASTA_GRAVACAO_PROC_AUTORIZADAS));
			try {
				// The cast to ENFe relies on the model check above.
				NfeProcDocument proc = NLoteME.converterProc((ENFe) eme);
				Arquivo.garantirExistencia(dir, true);
				File dest = new File(dir, "proc_NFe" + eme.getChaveAcessoString() + ".xml");
				Arquivo.salvarArquivo(dest, XmlBeanUtil.xmlText(proc));
			}catch (Exception e) {
				LOG.error(String.format("Falha ao gravar proc da NFE '%s' na pasta '%s': %s",
						eme.getChaveAcessoString(), dir.getAbsolutePath(), e.getMessage()), e);
			}
		}else {
			throw new RuntimeException("Modelo de documento nao suportado: " + eme.getModelo());
		}
	}

	/**
	 * Adiciona informacoes no bloco de resposta do protocolo para
	 * uma ME.
	 */
	private void adicionarInfProt(TRetConsReciNFe ret, ELoteMensagemEletronicaPojo lme) {
		EMensagemEletronicaPojo eme = lme.getMensagemEletronica();

		// Mensagem alinhada com o retorno do processamento da SEFAZ
		Mensagem meCstat = lme.getRetornoProcessamentoSefaz(false);

		TProtNFe.InfProt inf = ret.addNewProtNFe().addNewInfProt();
		inf.setChNFe(eme.getChaveAcessoString());
		inf.setCStat(meCstat.getCodigoString());
		// For an uncatalogued rejection the reason text returned by SEFAZ replaces the generic
		// description, but only when SEFAZ sent one.
		if (meCstat.isRejeicaoErroNaoCatalogado()
				&& (lme.getXMotivoRetornoSefaz() != null)) {
			// Erro nao catalogado: usa o motivo retornado pela propria SEFAZ
			inf.setXMotivo(lme.getXMotivoRetornoSefaz());
		}else {
			inf.setXMotivo(meCstat.getDescricao());
		}
		Calendar cal = Calendar.getInstance();
		Date dproc = lme.getLote().getDataHoraProcessamento();
		// With no batch processing time recorded, the current time is reported as the receipt
		// time.
		cal.setTime(dproc==null ? new Date() : dproc);
		inf.setDhRecbto(Data.formatarDataXmlRetorno(cal.getTime()));
		inf.setDigVal(XmlBeanUtil.getBytesDigestValue(eme.getDigestValue()));

		// The protocol number is omitted when none was stored.
		if (lme.getNProtAutorizacao() != null) {
			inf.setNProt(lme.getNProtAutorizacao().toString());
		}
	}

	/**
	 * Only logs; it changes neither the response nor the message.
	 */
	private void tratarDenegadaRejeitada(ELoteMensagemEletronicaPojo lme) {
		LOG.error("ME denegada/rejeitada nao produzira resposta: "
				+ lme.getMensagemEletronica().getChaveAcessoString());
	}

	/*(nao-Javadoc)
	 * @see br.com.zenmeren.me.retorno.GeradorRespostas#reconhece(br.com.zenmeren.me.entidade.envelope.EMensagemCrua)*/
	@Override
	public boolean reconhece(EMensagemCrua env) {

		// Delega o reconhecimento ao adaptador antigo

		if ((env instanceof EEnvelopeLote)
				&& ConversorLoteDsAdapterAntigo.s_reconhece(env)) {
			return true;
		}else {
			return false;
		}
	}

}
