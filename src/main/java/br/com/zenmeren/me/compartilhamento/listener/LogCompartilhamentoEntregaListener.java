/*
 * Turns each delivery outcome reported through the EntregaListener callbacks into an
 * ELogCompartilhamento record and persists it with NLogCompartilhamento. Both callbacks build the
 * record in montarEEmailLog, which fills the fixed fields and the status and hands document data
 * to montarEntrega when a delivery is present. An exception thrown by the insert is logged in
 * registrar and not rethrown to the caller.
 */
package br.com.zenmeren.me.compartilhamento.listener;

import br.com.zenmeren.dfeholder.DFeDestinado;
import br.com.zenmeren.dfeholder.DocumentoFiscal;
import br.com.zenmeren.dfeholder.util.IChaveAcesso;
import br.com.zenmeren.mail.entidade.ELogCompartilhamento;
import br.com.zenmeren.mail.entidade.ELogCompartilhamento.FORMA_ENTREGA;
import br.com.zenmeren.mail.entidade.ELogCompartilhamento.STATUS_ENVIO_EMAIL;
import br.com.zenmeren.me.compartilhamento.EntregaListener;
import br.com.zenmeren.me.compartilhamento.EntregaUnitaria;
import br.com.zenmeren.me.compartilhamento.EntregadorDFe;
import br.com.zenmeren.me.compartilhamento.negocio.NLogCompartilhamento;
import br.com.zenmeren.util.email.OrigemEnvioEmail;

import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Listener, que ouve o momento após tentativa de entrega para gerar o email_log.
 */
public class LogCompartilhamentoEntregaListener implements EntregaListener {
	private static final Logger LOGGER = Logger.getLogger(LogCompartilhamentoEntregaListener.class);

	/**
	 * One service instance is created with the listener and shared by both callbacks.
	 */
	private NLogCompartilhamento logCompartilhamentoService = new NLogCompartilhamento();

	@Override
	public void entregaBemSucedida(EntregadorDFe entregador, EntregaUnitaria entrega) {
		LOGGER.info("Persistindo email_log para entrega bem sucedida");

		// A success passes a null failure description; only entregaFalhou supplies one.
		ELogCompartilhamento elog = montarEEmailLog(entregador, entrega, null, STATUS_ENVIO_EMAIL.ENVIO_OK);
		
		LOGGER.info(new StringBuilder("Info email_log: ").append(elog).toString());
		registrar(elog);
		LOGGER.info("Persistido com sucesso informacoes da tabela email_log para entrega bem sucedida");
	}

	

	@Override
	public void entregaFalhou(EntregadorDFe entregador, EntregaUnitaria entrega, String descricaoFalha) {
		LOGGER.info("Persistindo email_log para entrega com falha");

		ELogCompartilhamento elog = montarEEmailLog(entregador, entrega, descricaoFalha, STATUS_ENVIO_EMAIL.FALHOU);
		
		LOGGER.info(new StringBuilder("Info email_log: ").append(elog).toString());
		registrar(elog);
		LOGGER.info("Persistido com sucesso informacoes na tabela email_log para falha na entrega de email");
	}
	
	
	
	private ELogCompartilhamento montarEEmailLog(EntregadorDFe entregador, EntregaUnitaria entrega, String descricaoFalha, STATUS_ENVIO_EMAIL status) {
		
		ELogCompartilhamento eLog = new ELogCompartilhamento();
		eLog.setAssunto("-"); // NAO HA ASSUNTO!
		eLog.setData(new Date());
		eLog.setDescricaoFalha(descricaoFalha);
		eLog.setEnviouDame(false);
		eLog.setEnviouMe(true);
		// The deliverer's friendly name is stored as the recipients text and is also mapped to the
		// delivery form by FORMA_ENTREGA.fromNome, so both fields come from the same string.
		eLog.setDestinatarios(entregador.getNomeAmigavel());// <-- Sera por esse atributo que se identificara a forma de entrega!
		eLog.setFormaEntrega(FORMA_ENTREGA.fromNome(entregador.getNomeAmigavel()));
		eLog.setRemetente(null);
		eLog.setOrigemEnvio(OrigemEnvioEmail.NAO_DEFINIDO);
		eLog.setStatus(status);
		// Without a delivery there is no document data, so the record is marked non-automatic and
		// the CNPJ, key, number and series fields stay unset.
		if (entrega != null) {
			montarEntrega(entrega, eLog);
		} else {
			eLog.setIsAutomatico(false);
		}
		
		return eLog;
	}

	/**
	 * Copies the automatic flag, then the document data. Each nested value is null-checked, so a
	 * missing part leaves its log fields null.
	 */
	private void montarEntrega(EntregaUnitaria entrega, ELogCompartilhamento eLog) {
		eLog.setIsAutomatico(entrega.isAutomatico());
		DocumentoFiscal documentoFiscal = entrega.getDocumentoFiscal();
		if (documentoFiscal != null) {
			// Only destined documents carry a recipient. Both recipient fields come from the same
			// CPF/CNPJ: unmasked for the CNPJ and masked for the name.
			if (documentoFiscal instanceof DFeDestinado) {
				DFeDestinado destinado = (DFeDestinado) documentoFiscal;
				eLog.setCnpjDestinatario( 
						destinado.getCpfCnpjDestinatario() != null ? destinado.getCpfCnpjDestinatario().getNoMask() : null );
				eLog.setNomeDestinatario( 
						destinado.getCpfCnpjDestinatario() != null ? destinado.getCpfCnpjDestinatario().getWithMask() : null);
			}
			eLog.setCnpjEmitente( 
					documentoFiscal.getCpfCnpjEmitente() != null ? documentoFiscal.getCpfCnpjEmitente().getNoMask() : null );
			// The access key, document number and series are filled together, and only when a key
			// exists.
			IChaveAcesso chaveAcesso = documentoFiscal.getChaveAcesso();
			if (chaveAcesso != null) {
				eLog.setChaveAcesso(chaveAcesso.getNoMask());
				eLog.setNumDocFiscal(chaveAcesso.getNumrDocFiscal());
				eLog.setSerie(chaveAcesso.getSerie());
			}
		}
	}

	/**
	 * Catching Exception keeps a persistence failure from reaching the deliverer; the error is
	 * only logged.
	 */
	private void registrar(ELogCompartilhamento elog) {
		try {
			logCompartilhamentoService.incluir(elog);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		}
	}
}
