/*
 * Client for the central server's "servicos" endpoint. Each public method builds a parameter map
 * whose "mcs_ac" entry selects the action, adds the action's own parameters, and posts the map
 * through a pooled Comunicador. The query methods parse the XML reply with a freshly built,
 * type-restricted XStream into a ConstantesMotorCentral reply type. The URL is computed once, in
 * the lazily created singleton, from the configured central queue URL. Transport failures reach
 * callers as FalhaComunicacaoException.
 */
package br.com.zenmeren.me.controle;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.ORIGEM_COMPARTILHAMENTO;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.TIPO_EVENTO_DFE;
import br.com.zenmeren.dfeholder.util.IChaveAcesso;
import br.com.zenmeren.me.controle.exception.DfeNaoAutorizadoException;
import br.com.zenmeren.me.entidade.evento.EEventoDFe;
import br.com.zenmeren.me.entidade.periferico.EPeriferico;
import br.com.zenmeren.me.entidade.periferico.PerifericoBind;
import br.com.zenmeren.me.reader.TIPO_DOCUMENTO;
import br.com.zenmeren.me.util.ConstantesMotorCentral;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.util.Texto;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.exception.NaoEncontradoException;
import br.com.zenmeren.util.fila.FalhaComunicacaoException;
import br.com.zenmeren.util.versao.Versao;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.Assert;

public class FachadaServicosCentral {
	
	/**
	 * Appended to the configured base URL after a '/' is ensured, so the endpoint is always the
	 * base followed by "servicos".
	 */
	private static final String SUFIXO_URL_SERVICOS = "servicos";
	
	private static FachadaServicosCentral instance;
	
	private final String url;

	private FachadaServicosCentral() {
		String url = MTPConfig.getInstancePadrao().getString(MTPConfig.MTP_KEYS.URL_FILA_CENTRAL);
		url = Texto.garantirCaractereFim(url, '/');
		url += SUFIXO_URL_SERVICOS;
		this.url = url;
	}

	/**
	 * Double-checked creation: the outer check skips locking once the instance exists. The inner
	 * check stops two threads that both saw null from each building an instance.
	 */
	public static FachadaServicosCentral getInstance() {
		if(instance == null){
			synchronized (FachadaServicosCentral.class) {
				if(instance == null){
					instance = new FachadaServicosCentral();
				}
			}
		}
		return instance;
	}
	
	/**
	 * Asks the server for the last sequence number of this event type for the event's access key
	 * and environment.
	 */
	public int getUltimoNumeroSequencial(EEventoDFe evento, TIPO_AMBIENTE ambiente) throws FalhaComunicacaoException{
		Map<String, String> params = new HashMap<String, String>();
		params.put("mcs_ac",
				ConstantesMotorCentral.ACAO.N_SEQ.getValor());
		params.put(ConstantesMotorCentral.SERV_GERAL.PARAM_CHAVE_ACESSO.getValue(), evento.getChaveAcesso()
				.getNoMask());
		params.put(ConstantesMotorCentral.SERV_GERAL.PARAM_AMBIENTE.getValue(), ambiente.getValueString());
		params.put(ConstantesMotorCentral.SERV_GERAL.PARAM_TIPO_EVENTO.getValue(), evento.getTipoEventoLong()
				.toString());

		String resp = post(params);
		// A null or blank reply is not parsed and yields 1.
		if (StringUtils.isNotBlank(resp)) {
			final ConstantesMotorCentral.EConsultaNSeq econs = (ConstantesMotorCentral.EConsultaNSeq) criarXStream().fromXML(resp);
			return econs.getnSeq().intValue();
		}
		return 1;
	}
	
	/**
	 * A fresh XStream for each parse, denying all types by default and then allowing only null,
	 * primitives, a few value types and classes under br.com.zenmeren.
	 */
	private static XStream criarXStream() {
		final XStream xstream = new XStream();
		xstream.addPermission(NoTypePermission.NONE);
		xstream.addPermission(NullPermission.NULL);
		xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
		xstream.allowTypes(new Class[] { String.class, BigInteger.class, BigDecimal.class, Date.class });
		// The "**" wildcard also matches subpackages, which is what lets the
		// ConstantesMotorCentral reply types under br.com.zenmeren be deserialized.
		xstream.allowTypesByWildcard(new String[] { "br.com.zenmeren.**" });
		return xstream;
	}
	
	/**
	 * Borrows a Comunicador keyed by the URL. The finally block returns it to the pool even when
	 * post throws, so a failed call does not hold on to an instance.
	 */
	private String post(Map<String, String> params) throws FalhaComunicacaoException {
		String resp;
		final Comunicador comunicador = Comunicador.borrowComunicador(url);
		try{
			resp = comunicador.post(null, params);
		} finally {
			Comunicador.returnComunicador(url, comunicador);
		}
		return resp;
	}

	/**
	 * Requires a complete access key and an environment, otherwise it throws
	 * IllegalArgumentException before anything is sent.
	 */
	public Long getNProtAutorizacao(IChaveAcesso ch, TIPO_AMBIENTE amb) throws FalhaComunicacaoException,
			NaoEncontradoException, DfeNaoAutorizadoException {
		if (ch == null || ch.isParcial() || amb == null) {
			throw new IllegalArgumentException(String.format("Parametros invalidos: %s, %s", ch, amb));
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("mcs_ac",
				ConstantesMotorCentral.ACAO.PROT_AUT.getValor());
		params.put(ConstantesMotorCentral.SERV_GERAL.PARAM_CHAVE_ACESSO.getValue(), ch.getNoMask());
		params.put(ConstantesMotorCentral.SERV_GERAL.PARAM_AMBIENTE.getValue(), amb.getValueString());

		String resp = post(params);

		final ConstantesMotorCentral.EConsultaProtAut econs = (ConstantesMotorCentral.EConsultaProtAut) criarXStream().fromXML(resp);
		final ConstantesMotorCentral.EConsultaProtAut.SERV_CONSULTA_PROT_AUT cstat = econs.getCStat();
		// Status NAO_LOCALIZADA throws NaoEncontradoException and NAO_AUTORIZADA throws
		// DfeNaoAutorizadoException. SIT_AUTORIZADA, and any other status, falls through to return
		// the reply's protocol number as parsed.
		if (cstat != ConstantesMotorCentral.EConsultaProtAut.SERV_CONSULTA_PROT_AUT.SIT_AUTORIZADA) {
			if (cstat == ConstantesMotorCentral.EConsultaProtAut.SERV_CONSULTA_PROT_AUT.SIT_NAO_LOCALIZADA) {
				throw new NaoEncontradoException(String.format("O documento não foi localizado: %s - %s", ch.getNoMask(),
						amb.getTexto()));
			} else if (cstat == ConstantesMotorCentral.EConsultaProtAut.SERV_CONSULTA_PROT_AUT.SIT_NAO_AUTORIZADA) {
				throw new DfeNaoAutorizadoException(String.format("O documento não está autorizado: %s - %s",
						ch.getNoMask(), amb.getTexto()));
			}
		}
		return econs.getNProt();
	}
	
	/**
	 * Sends the rejected-message text as is in PARAM_EMENSAGEM. Any reply body is ignored, so only
	 * FalhaComunicacaoException signals failure.
	 */
	public void incluirMensagemRejeitada(String strErej) throws FalhaComunicacaoException{
		Map<String, String> params= new HashMap<String, String>();
		params.put("mcs_ac",
				ConstantesMotorCentral.ACAO.MENSAGEM_REJEITADA.getValor());
		params.put(ConstantesMotorCentral.ERetornoMensagemRejeitada.SERV_MENSAGEM_REJEITADA.PARAM_EMENSAGEM.getValue(), strErej);
		
		post(params);
	}
	
	/**
	 * Registers a delivery received from a peripheral, with the origin always set to
	 * RECEBIDO_PERIFERICO. The last three arguments are optional and are sent only when present.
	 */
	public void registraEntregaRecebePeriferico(
			String chave, String amb, String caminhoEntrega, TIPO_DOCUMENTO tipoDoc, TIPO_EVENTO_DFE tipoEvt, 
			String nSeqEvt) throws FalhaComunicacaoException {
		Map<String, String> params = new HashMap<String, String>();
		params.put("mcs_ac",
				ConstantesMotorCentral.ACAO.ENTREGA_PERIFERICO.getValor());
		params.put(ConstantesMotorCentral.SERV_GERAL.PARAM_AMBIENTE.getValue(), amb);
		params.put(ConstantesMotorCentral.SERV_GERAL.PARAM_CHAVE_ACESSO.getValue(), chave);
		params.put(ConstantesMotorCentral.SERV_GERAL.PARAM_CAMINHO_ENTREGA.getValue(), caminhoEntrega);
		params.put(ConstantesMotorCentral.SERV_GERAL.PARAM_ORIGEM_COMPART.getValue(), ORIGEM_COMPARTILHAMENTO.RECEBIDO_PERIFERICO.getCodigo().toString());
		
		if(tipoDoc!=null)
			params.put(ConstantesMotorCentral.SERV_GERAL.PARAM_TIPO_DOC.getValue(), tipoDoc.getCodigo().toString());
		
		if(tipoEvt!=null)
			params.put(ConstantesMotorCentral.SERV_GERAL.PARAM_TIPO_EVENTO.getValue(), tipoEvt.getTipoId().toString());
		
		// isNotEmpty drops both null and "", but a whitespace-only value such as " " is still
		// sent.
		if(StringUtils.isNotEmpty(nSeqEvt))
			params.put(ConstantesMotorCentral.SERV_GERAL.PARAM_NSEQ_EVENTO.getValue(), nSeqEvt);
		
		post(params);
	}
	
	/**
	 * Sends the peripheral serialized by PerifericoBind.bind, together with the client version
	 * under "versao.cliente". The reply is ignored.
	 */
	public void registrarConexaoPeriferico(EPeriferico ePeriferico) throws FalhaComunicacaoException {
		Map<String, String> params = new HashMap<String, String>();
		params.put("mcs_ac",
				ConstantesMotorCentral.ACAO.REGISTRO_CONEXAO.getValor());
		params.put(ConstantesMotorCentral.SERV_REGISTRO_CONEXAO.PARAM_PERIFERICO_BIND.getValue(),
				PerifericoBind.bind(ePeriferico));
		params.put("versao.cliente", Versao.getInstance().getVersaoCliente());
		post(params);
	}
	
	/**
	 * Envia uma requisição para o Motor Central para obter o ultimo número emitido pelo contribunte
	 * para um determinado tipo de DFe
	 */
	public Integer getUltimoNumeroEmitido(UCpfCnpj cnpj, MODELO_ME modelo, Integer serie, TIPO_AMBIENTE tipoAmbiente) throws FalhaComunicacaoException {
		// Spring's Assert.notNull throws IllegalArgumentException, so a null argument fails before
		// any request is made.
		Assert.notNull(cnpj);
		Assert.notNull(modelo);
		Assert.notNull(serie);
		Assert.notNull(tipoAmbiente);
		Map<String, String> params = new HashMap<String, String>();
		params.put("mcs_ac",
				ConstantesMotorCentral.ACAO.CONSULTA_NUMERO_ATUAL.getValor());
		params.put(ConstantesMotorCentral.SERV_GERAL.PARAM_AMBIENTE.getValue(), tipoAmbiente.getValueString());
		params.put(ConstantesMotorCentral.SERV_GERAL.PARAM_CNPJ.getValue(), cnpj.getNoMask());
		params.put(ConstantesMotorCentral.SERV_GERAL.PARAM_MODELO.getValue(), String.valueOf(modelo.getCodigoModeloAsInteger()));
		params.put(ConstantesMotorCentral.SERV_GERAL.PARAM_SERIE.getValue(), String.valueOf(serie));
		
		String resp = post(params);
		final ConstantesMotorCentral.EConsultaNumeroAtual econs = (ConstantesMotorCentral.EConsultaNumeroAtual) criarXStream().fromXML(resp);
		// Returns null when the reply carries no numeroAtual, otherwise that entry's numero.
		return econs.getNumeroAtual() != null?econs.getNumeroAtual().getNumero():null;
	}

}
