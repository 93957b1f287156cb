/*
 * Builds cancellation replies as RetCancNFe XML documents. gerarResposta routes cancellation
 * envelopes to a lookup of the stored electronic message through NLoteME. Event envelopes get no
 * reply. Any other message is answered as a validation error, using its ValidacaoException and
 * whatever access key its pipe-separated content holds. Both reply paths fill one InfCanc and pass
 * the result to RetornoUtil.gerarListMensagemCrua. The file name comes from getNomeArquivoRetorno
 * and the text from converterRespostaString, and subclasses can override either.
 */
package br.com.zenmeren.me.retorno.oobj;

import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.entidade.ECancelamento;
import br.com.zenmeren.me.entidade.ELoteMensagemEletronicaPojo;
import br.com.zenmeren.me.entidade.EMensagemEletronicaPojo;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeCancelamento;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeEventoDFe;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.negocio.NLoteME;
import br.com.zenmeren.me.recepcao.exception.ValidacaoException;
import br.com.zenmeren.me.recepcao.oobj.ConversorCancNfeXmlOobj;
import br.com.zenmeren.me.retorno.GeradorRespostas;
import br.com.zenmeren.me.retorno.RetornoUtil;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.nfe.MEConfig;
import br.com.zenmeren.nfe.RetCancNFeDocument;
import br.com.zenmeren.nfe.TCodUfIBGE;
import br.com.zenmeren.nfe.TRetCancNFe;
import br.com.zenmeren.nfe.util.XmlBeanUtil;
import br.com.zenmeren.util.Data;
import br.com.zenmeren.util.UF;
import br.com.zenmeren.util.exception.NaoEncontradoException;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Gerador de respostas de cancelamento no formato
 * XMLOobj.
 */
public class GeradorRespostaCancOobj implements GeradorRespostas {

	private static Logger log = Logger.getLogger(GeradorRespostaCancOobj.class);
	
	@Override
	public List<EMensagemCrua> gerarResposta(EMensagemCrua msg) {
		
		if (msg instanceof EEnvelopeCancelamento) {
			EEnvelopeCancelamento env = (EEnvelopeCancelamento)msg;
			return _gerarResposta(env);
		} else if (msg instanceof EEnvelopeEventoDFe) {
			log.debug("Nao implementado retorno de cancelamento como evento para este layout. Descartando mensagem.");
			// Returns null rather than an empty list, so callers must handle null to mean that no
			// reply is produced.
			return null;
		} else {
			return _gerarResposta(msg);
		}
		
	}

	/**
	 * Reads the third '|'-separated field of the raw content, trimmed, and accepts it only if it
	 * is exactly 44 digits. For example, "A|B| <44 digits> |C" yields the 44 digits, and "A|B"
	 * yields null.
	 */
	protected String getChaveAcesso(EMensagemCrua msg) {
		String txt = msg.getConteudo();
		if (StringUtils.isBlank(txt))
			return null;
		String[] split = txt.split("\\|");
		if (split == null || split.length < 3)
			return null;
		String ch = split[2].trim();
		if (!ch.matches("[0-9]{44}")) {
			return null;
		}
		return ch;
	}
	
	/**
	 * Metodo generico para retornar qualquer erro de validacao.
	 * 
	 * @param msg
	 * 		Qualquer EMensagemCrua contendo uma ValidacaoException	
	 * 
	 * @return	Retorna uma lista de EMensagemCrua de retorno de cancelamento
	 */
	protected List<EMensagemCrua> _gerarResposta(EMensagemCrua msg) {
		// Buscar a chave se houver
		String ch = getChaveAcesso(msg);
		ValidacaoException ve = msg.getException();
		
		RetCancNFeDocument retDoc = RetCancNFeDocument.Factory.newInstance();
		TRetCancNFe.InfCanc inf = retDoc.addNewRetCancNFe().addNewInfCanc();
		// uf stays null when no valid key was found, and it is passed to the date formatting as it
		// is.
		UF uf = null;
		if (ch != null) {
			inf.setChNFe(ch);
			ChaveAcesso chave = new ChaveAcesso(ch);
			inf.setCUF(TCodUfIBGE.Enum.forString(chave.getUfEmitente().getCodIbgeString()));
			// The UF is derived back from the cUF code that was just set from the key.
			uf = UF.fromCodigo(inf.getCUF().toString());
		}
		// Assumes the message carries a ValidacaoException; its code and text become cStat and
		// xMotivo.
		inf.setCStat(ve.getMensagem().getCodigoString());
		inf.setXMotivo(ve.getMensagem().getDescricao());
		inf.setDhRecbto(Data.formatarDataXmlRetorno(new Date(), uf));
		// No stored record is consulted on this path, so the environment comes from getAmbiente,
		// which reads the global configuration by default.
		inf.setTpAmb(XmlBeanUtil.getAmbienteOobj(getAmbiente()));
		
		
		// The key is parsed again only to hand it to getNomeArquivoRetorno, whose default ignores
		// it.
		List<EMensagemCrua> msgs = RetornoUtil.gerarListMensagemCrua(
				getNomeArquivoRetorno(ch != null ? new ChaveAcesso(ch): null, msg),
				converterRespostaString(retDoc));
		return msgs;
	}
	
	protected TIPO_AMBIENTE getAmbiente() {
		return MEConfig.getAmbienteGlobal();
	}
	
	protected List<EMensagemCrua> _gerarResposta(EEnvelopeCancelamento env) {
		ECancelamento ecanc = env.getECanc();
		RetCancNFeDocument retDoc = RetCancNFeDocument.Factory.newInstance();
		TRetCancNFe.InfCanc inf = retDoc.addNewRetCancNFe().addNewInfCanc();
		Mensagem ret = null;
		// If the message is not found, only cStat, xMotivo, chNFe and cUF get filled. dhRecbto,
		// nProt, tpAmb and verAplic stay unset.
		try {
			ChaveAcesso chaveAcesso = ecanc.getChaveAcesso();
			EMensagemEletronicaPojo eme = NLoteME.getInstance()
					.consultarME(ecanc.getChaveAcesso(), ecanc.getTpAmb());
			ELoteMensagemEletronicaPojo lme = eme.getLoteMeVigente();
			ret = lme.getRetornoCancelamento();
			// The receipt time is the stored cancellation date, formatted with the emitter UF
			// taken from the access key.
			if (lme.getDataCancelamento() != null) {
				Calendar cal = Calendar.getInstance();
				cal.setTime(lme.getDataCancelamento());
				inf.setDhRecbto(Data.formatarDataXmlRetorno(cal.getTime(), 
							chaveAcesso.getUfEmitente()));
			}
			if (lme.getNProtCancelamento() != null) {
				inf.setNProt(lme.getNProtCancelamento().toString());
			}
			inf.setTpAmb(XmlBeanUtil.getAmbienteOobj(eme.getAmbiente()));
			if (StringUtils.isNotBlank(lme.getLote().getVersaoAplicativoSefaz())) {
				inf.setVerAplic(lme.getLote().getVersaoAplicativoSefaz());
			}
		} catch (NaoEncontradoException e) {
			// Fallback status taken from the cancellation return that came inside the envelope.
			ret = env.getECanc().getERetCanc().getCStat();
		}
		// ret holds the stored cancellation return when the lookup succeeded, or the envelope's
		// cStat otherwise.
		inf.setCStat(ret.getCodigoString());
		inf.setXMotivo(ret.getDescricao());
		ChaveAcesso chAcesso = ecanc.getChaveAcesso();
		inf.setChNFe(chAcesso.getNoMask());
		inf.setCUF(TCodUfIBGE.Enum.forString(chAcesso.getUfEmitente().getCodIbgeString()));
		
		
		// Pegar o nome do arquivo de retorno
		List<EMensagemCrua> msgs = RetornoUtil.gerarListMensagemCrua(
				getNomeArquivoRetorno(chAcesso, env),
				converterRespostaString(retDoc));
		return msgs;
	}
	
	/**
	 * The key parameter is not used here; the name comes from the message alone.
	 */
	protected String getNomeArquivoRetorno(ChaveAcesso ch, EMensagemCrua env) {
		return RetornoUtil.getNomeArquivoRetorno(env);
	}
	
	protected String converterRespostaString(RetCancNFeDocument retDoc) {
		return XmlBeanUtil.xmlText(retDoc);
	}

	@Override
	public boolean reconhece(EMensagemCrua env) {
		// Recognition is delegated to the Oobj cancellation converter.
		return ConversorCancNfeXmlOobj.getInstance(null).reconhece(env);
	}
}
