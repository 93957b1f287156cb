/*
 * Runs as a task that moves one DFe's print status to a requested value and saves it through
 * NLoteME. The constructor records the document's current status and, when that status is
 * IMPRESSO, changes the requested status to REIMPRESSO. run then skips the write when the current
 * status is null, is REIMPRESSO or equals the requested one. A failed write is logged and followed
 * by a pause. No exception leaves run; an interruption only sets the thread's interrupt flag
 * again.
 */
package br.com.zenmeren.me.impressao;

import static java.lang.String.format;

import br.com.zenmeren.dfeholder.enums.StatusImpressao;
import br.com.zenmeren.me.negocio.NLoteME;
import br.com.zenmeren.model.entidades.dfe.DFe;

import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.utils.core.dao.transaction.aop.Transacional;

public class ServicoImpressaoUpdaterDFe implements Runnable {

	private final static Logger LOG = Logger.getLogger(ServicoImpressaoUpdaterDFe.class);
	
	/**
	 * Tempo padrao em milissegundos de espera quando a atualizacao falha
	 */
	private final static int SLEEP_MILISSEGUNDOS_DEFAULT = 1000;
	/**
	 * Determina se deve atualizar o status de impressao mesmo que o status atual seja exatamente o status desejado.
	 * Veja o metodo {@link #run()}
	 */
	private final static boolean ATUALIZAR_STATUS_SE_STATUS_DESEJADO_IDENTICO_AO_ATUAL = false;
		
	private NLoteME negocio;
	private DFe dfe;
	private StatusImpressao statusAtual;
	private StatusImpressao statusDesejado;
	/**
	 * Stays 0 when the constructor receives a non-positive value, so the pause after a failed
	 * write is then zero.
	 */
	private int sleepMilissegundos;
	
	public ServicoImpressaoUpdaterDFe(DFe dfe, StatusImpressao statusDesejado) {
		this(dfe, statusDesejado, SLEEP_MILISSEGUNDOS_DEFAULT);
	}
	
	public ServicoImpressaoUpdaterDFe(DFe dfe, StatusImpressao statusDesejado, int sleepMilissegundos) {
		this.dfe = dfe;
		// Read before anything changes, because atualizarStatusImpressao later overwrites the
		// entity's status and run compares against this saved value.
		this.statusAtual = dfe.getStatusImpressaoType();
		this.statusDesejado = statusDesejado;
		ajustarStatusDesejadoEmCasoDeReimpressao();
		this.negocio = NLoteME.getInstance();
		if (sleepMilissegundos > 0) {
			this.sleepMilissegundos = sleepMilissegundos;
		}
	}

	private void ajustarStatusDesejadoEmCasoDeReimpressao() {
		// Example: a document that is already IMPRESSO and is sent IMPRESSO again gets REIMPRESSO,
		// so run sees two different statuses and saves the new one.
		if (statusAtual == StatusImpressao.IMPRESSO) {
			statusDesejado = StatusImpressao.REIMPRESSO;
		}
	}
	
	@Override
	@Transacional
	public void run() {
		try {
			if (statusAtual != null && 
					!statusAtual.equals(StatusImpressao.REIMPRESSO)
					/* 
					 * Um documento impresso passa a ser apenas reimpresso, por isso nao se persiste
					 * novamente um status identico ao atual
					 */
					&& (ATUALIZAR_STATUS_SE_STATUS_DESEJADO_IDENTICO_AO_ATUAL 
							|| statusAtual != statusDesejado)) {
				LOG.info(format("Iniciando atualizacao de status impressao do documento %s para %s ...", dfe.getChaveAcesso(), statusDesejado.getResumo()));
				
				if (atualizarStatusImpressao()) {
					LOG.info(format("Atualizacao de status de impressao concluida com sucesso para o documento %s", dfe.getChaveAcesso()));
				} else {
					LOG.error(format("Nao foi possivel atualizar o DFe '%s'! Possivelmente o documento nao foi encontrado no banco de dados!", dfe.getChaveAcesso()));
					TimeUnit.MILLISECONDS.sleep(sleepMilissegundos);
				}
				
			} else {
				LOG.warn("O status impressao atual e REIMPRESSO ou identico ao novo. Nao persistirei o mesmo status!");
			}
		} catch (InterruptedException e) {
			// Sets the interrupt flag again, because sleep cleared it, so the running thread can
			// still see the interruption.
			Thread.currentThread().interrupt();
		} catch (Exception e) {
			LOG.error("Ocorreu um erro ao atualizar status impressao do DFe", e);
		}
	}
	
	private boolean atualizarStatusImpressao() {
		dfe.setStatusImpressaoType(statusDesejado);
		return negocio.atualizaStatusImpressaoNoModeloNovoDeDados(dfe);
	}
	
}
