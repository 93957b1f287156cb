/*
 * Consumes CFe SAT messages from the local queue oobj_cfe_sat_entrada. Each XML message is unbound
 * into an envelope and handed to a ProcessadorCFe that is built once, at construction. The
 * activation code is checked before that processor is created. The second constructor then applies
 * the flag for sending sale data as a String to the same processor.
 */
package br.com.zenmeren.me.processamento.sat;

import br.com.zenmeren.dll.DLL;
import br.com.zenmeren.me.entidade.envelope.xmlbind.sat.EnvelopeCFeSatXmlBind;
import br.com.zenmeren.me.processamento.exception.ProcessamentoException;
import br.com.zenmeren.nfe.MEConfig;
import br.com.zenmeren.util.exception.BindingException;

import java.io.File;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class ConsumidorCFeSatRecepcao extends ConsumidorCFeSat{
	private static final Logger LOG = Logger.getLogger(ConsumidorCFeSatRecepcao.class);

	private AbstractProcessadorSat processador;
	
	public ConsumidorCFeSatRecepcao(ControleNumeroSessoes controleSessao, String codigoAtivacao, DLL dll, boolean periferico, File dirInstalacao) {
		super("oobj_cfe_sat_entrada");
		// A null or blank activation code fails fast with IllegalArgumentException, so no
		// processor is built without one.
		throwIfCodigoAtivacaoIsBlank(codigoAtivacao);
		setProcessador(controleSessao, codigoAtivacao, dll, periferico, dirInstalacao);
	}

	public ConsumidorCFeSatRecepcao(ControleNumeroSessoes controleSessao, String codigoAtivacao, DLL dll, boolean periferico, File dirInstalacao, boolean isEnviarVendaString) {
		this(controleSessao, codigoAtivacao, dll, periferico, dirInstalacao);
		processador.setEnviarVendaString(isEnviarVendaString);
	}
	
	@Override
	protected void executar(String xml) throws ProcessamentoException {
		try {
			LOG.info("Iniciando processamento de CFe recebido na fila local");
			processador.processar(EnvelopeCFeSatXmlBind.unbind(xml));
		} catch (BindingException e) {
			throw new ProcessamentoException("Falha na interpretacao da mensagem CFE SAT.", e);
		}
	}
	
	/**
	 * This runs from the constructor, so an override executes before any subclass field
	 * initializers have run.
	 */
	protected void setProcessador(ControleNumeroSessoes controleSessao, String codigoAtivacao, DLL dll, boolean periferico, File dirInstalacao) {
		this.processador = new ProcessadorCFe(controleSessao, codigoAtivacao, dll, periferico, dirInstalacao);
	}
	
	private void throwIfCodigoAtivacaoIsBlank(String codigoAtivacao) {
		if(StringUtils.isBlank(codigoAtivacao))
			throw new IllegalArgumentException(String.format("[%s] não informado para integração com SAT", MEConfig.ME_KEYS.CODIGO_ATIVACAO_SAT));
	}
}
