/*
 * Switches NFC-e emission between normal and offline contingency mode automatically, driven by
 * connectivity changes from a monitor and by communication failures reported for sent messages.
 * Both paths end in alterarStatusContingencias, which, under a static lock, decides whether to
 * activate, expire or deactivate. It then writes the emission type, justification and timestamps
 * into the shared GerenciamentoEmissaoNFCe, records the outcome in contingenciaAtivada and updates
 * the tray menu. Notifications go to a queue as XStream XML when a GUI exists, and to the log
 * otherwise. With a GUI, a tray checkbox toggles the configuration flag that turns automatic mode
 * on or off.
 */
package br.com.zenmeren.me.gui;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_EMISSAO;
import br.com.zenmeren.me.contingencia.nfce.GerenciamentoEmissaoNFCe;
import br.com.zenmeren.me.controle.ConectividadeListener;
import br.com.zenmeren.me.controle.FalhaComunicacaoListener;
import br.com.zenmeren.me.controle.MonitorConectividadeDaemon;
import br.com.zenmeren.me.controle.MonitorConectividadeDaemon.STATUS_CONEXAO;
import br.com.zenmeren.me.entidade.ENotificacao;
import br.com.zenmeren.me.entidade.ENotificacao.NIVEL;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.util.MOTOR_KEYS;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.nfe.MEConfig;
import br.com.zenmeren.util.fila.Enfileirador;
import br.com.zenmeren.util.fila.EnfileiramentoException;

import com.thoughtworks.xstream.XStream;

import java.awt.CheckboxMenuItem;
import java.awt.PopupMenu;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import org.apache.log4j.Logger;

public class AcionamentoAutomaticoContingencia implements
		ConectividadeListener, FalhaComunicacaoListener {
	private static final Logger LOG = Logger
			.getLogger(AcionamentoAutomaticoContingencia.class);

	private static final String MENSAGEM_FALHA_CONEXAO = "Ativando contingência automaticamente...";
	private final static String TITULO_FALHA_CONEXAO = "Falha de Conexão!";
	private final static String TITULO_CONECTADO = "Conectado";
	private final static String MENSAGEM_DESATIVANDO_CONTINGENCIA = "Desativando contingêcia.";
	private final static String TITULO_ACIONAMENTO_AUTOMATICO = "Acionamento Automático Expirado";
	private final static String MENSAGEM_ACIONAMENTO_EXPIRADO = "A contingência automática está acionada a mais de {MIN} min e será desativada. Verifique sua conexão.";

	private final boolean hasGui;
	private final Enfileirador filaNotificacoes;

	private MTPConfig mtpConfig;
	private PerifericoTrayIcon trayInstance;
	private static final Object LOCK = new Object();
	/**
	 * Holds the direction of the last applied request, so a repeated activation request returns
	 * early.
	 */
	private volatile boolean contingenciaAtivada = false;

	private GerenciamentoEmissaoNFCe gerenciamentoEmissaoNFCe;

	public AcionamentoAutomaticoContingencia(boolean hasGui,
			Enfileirador filaNotificacoes) {
		this.hasGui = hasGui;
		this.filaNotificacoes = filaNotificacoes;
		this.mtpConfig = MTPConfig.getInstancePadrao();
		this.gerenciamentoEmissaoNFCe = GerenciamentoEmissaoNFCe.getInstance();

		// A tray setup failure is logged and leaves trayInstance null, so later status changes
		// skip the tray update but still take effect.
		if (hasGui) {
			try {
				this.trayInstance = PerifericoTrayIcon.getInstance();
				addMenuItemContingenciaAutomatica(trayInstance
						.getMenusContingencia());
			} catch (Exception e) {
				LOG.warn("Nao foi possivel iniciar interface grafica: "
						+ e.getMessage(), e);
				trayInstance = null;
			}
		}
	}

	public void statusChange(STATUS_CONEXAO statusAntigo,
			STATUS_CONEXAO novoStatus) {
		// Only real transitions act: CONEXAO_OK deactivates, INTERNET_FORA activates, and every
		// other status is ignored.
		if (statusAntigo != novoStatus) {
			if (novoStatus == STATUS_CONEXAO.CONEXAO_OK) {
				desativarContingencia(true);
			} else if (novoStatus == STATUS_CONEXAO.INTERNET_FORA) {
				ativarContingencia(true);
			}
		}
	}

	public void ativarContingencia(boolean notificar) {
		alterarStatusContingencias(true, notificar);
	}

	public void desativarContingencia(boolean notificar) {
		alterarStatusContingencias(false, notificar);
	}

	private void alterarStatusContingencias(boolean ativar, boolean notificar) {
		boolean isAlgumaContingenciaAtiva = mtpConfig
				.getBoolean(MOTOR_KEYS.ATIVAR_CONTINGENCIA_INCREMENTAL)
				|| mtpConfig
						.getBoolean(MTPConfig.MTP_KEYS.ATIVAR_CONTINGENCIA_AUTOMATICAMENTE);

		// Nothing happens unless incremental or automatic contingency is enabled and the
		// configured NFC-e emission type is not already a contingency type, so a contingency type
		// set in the configuration is left untouched.
		if (isAlgumaContingenciaAtiva
				&& !mtpConfig.getTipoEmissao(MODELO_ME.NFCE).isContingencia()) {

			synchronized (LOCK) {
				// Verifica se ja foi ativada
				if (contingenciaAtivada && ativar) {
					return;
				}

				long timestampAcionamento = gerenciamentoEmissaoNFCe
						.getTimestampAcionamento();
				// Time since activation in milliseconds, or zero when no activation timestamp is
				// stored.
				long duracaoAcionamento = timestampAcionamento > 0 ? System
						.currentTimeMillis() - timestampAcionamento : 0;
				/*
				 * VERIFICAR PRE-REQUISITOS para ativacao ou desativacao. Por
				 * supressao, eh preciso conhecer as demais condicoes.
				 */
				TIPO_EMISSAO tipoEmissaoNFCe = TIPO_EMISSAO.SEFAZ_NORMAL;
				String justificativa = null;
				long timestampJustificativa = 0;
				String titulo;
				String mensagem;
				STATUS_CONEXAO status;
				NIVEL nivel;

				// Acionar contigencia
				if (ativar && duracaoAcionamento < getTempoContingencia()) {
					// An earlier activation time is kept, so repeated activations do not extend
					// the window; only the first one stamps the current time.
					timestampAcionamento = timestampAcionamento == 0 ? System
							.currentTimeMillis() : timestampAcionamento;
					tipoEmissaoNFCe = TIPO_EMISSAO.OFF_NFCE;
					justificativa = mtpConfig
							.getString(MEConfig.ME_KEYS.CONTINGENCIA_AUTOMATICA_NFCE_JUSTIFICATIVA);
					timestampJustificativa = timestampAcionamento;

					titulo = TITULO_FALHA_CONEXAO;
					mensagem = MENSAGEM_FALHA_CONEXAO;
					status = MonitorConectividadeDaemon.STATUS_CONEXAO.FALHA_CONEXAO_MOM;
					nivel = NIVEL.ALERTA;

					// Desativar contigencia
				} else if (duracaoAcionamento >= getTempoContingencia()) {
					// Integer division turns the millisecond setting into whole minutes, so
					// 7200000 becomes 120.
					long tempoContingenciaMin = getTempoContingencia() / 60000;

					timestampAcionamento = 0;
					titulo = TITULO_ACIONAMENTO_AUTOMATICO;
					mensagem = MENSAGEM_ACIONAMENTO_EXPIRADO.replace("{MIN}",
							tempoContingenciaMin + "");
					status = MonitorConectividadeDaemon.STATUS_CONEXAO.INTERNET_FORA;
					nivel = NIVEL.ALERTA;
				} else {
					timestampAcionamento = 0;
					titulo = TITULO_CONECTADO;
					mensagem = MENSAGEM_DESATIVANDO_CONTINGENCIA;
					status = MonitorConectividadeDaemon.STATUS_CONEXAO.CONEXAO_OK;
					nivel = NIVEL.INFORMACAO;
				}

				if (notificar) {
					notificar(titulo, mensagem, status, nivel);
				}

				// These writes run after the notification and inside the lock, so concurrent calls
				// through this class cannot interleave their updates; in both non-activation
				// branches they clear the justification and the timestamps.
				gerenciamentoEmissaoNFCe.setJustificativa(justificativa);
				gerenciamentoEmissaoNFCe
						.setTimestampJustificativa(timestampJustificativa);
				gerenciamentoEmissaoNFCe.setTipoEmissaoNFCe(tipoEmissaoNFCe);
				gerenciamentoEmissaoNFCe
						.setTimestampAcionamento(timestampAcionamento);
				// Records the requested direction rather than the emission type chosen above.
				contingenciaAtivada = ativar;
				LOG.warn(String.format(
						"Status atual de contingencia automática: %s",
						contingenciaAtivada));

				if (trayInstance != null) {
					trayInstance.getClNFCe().marcarTipoEmissao(tipoEmissaoNFCe);
				}
			}
		}
	}

	private void addMenuItemContingenciaAutomatica(final PopupMenu... popupsMni) {
		PopupMenu popup = trayInstance.getPopup();
		if (popup != null) {
			// For example, if the last given submenu is item 3, the separator goes at 4 and the
			// checkbox at 5, right below it.
			int posicaoMenu = findPosition(popup, popupsMni);
			popup.insertSeparator(posicaoMenu);

			boolean auto = mtpConfig
					.getBoolean(MTPConfig.MTP_KEYS.ATIVAR_CONTINGENCIA_AUTOMATICAMENTE);

			final CheckboxMenuItem chMiContingenciaAuto = new CheckboxMenuItem(
					"Contingência Automática NFC-e");
			// The checkbox starts from the saved flag, and the given contingency submenus are
			// disabled while automatic mode is on.
			chMiContingenciaAuto.setState(auto);
			popup.insert(chMiContingenciaAuto, posicaoMenu + 1);

			for (PopupMenu popupMenu : popupsMni) {
				popupMenu.setEnabled(!auto);
			}

			chMiContingenciaAuto.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					boolean ativar = chMiContingenciaAuto.getState();
					for (PopupMenu popupMenu : popupsMni) {
						popupMenu.setEnabled(!ativar);
					}

					// The flag is set before the deactivation call, because
					// alterarStatusContingencias does nothing unless the automatic or incremental
					// flag is on.
					if (ativar) {
						mtpConfig
								.setProperty(
										MTPConfig.MTP_KEYS.ATIVAR_CONTINGENCIA_AUTOMATICAMENTE,
										true);
						desativarContingencia(false);
						PerifericoTrayIcon
								.exibirMensagem("A contingência de NFC-e será ativada automaticamente na próxima tentativa de envio que resulte em \n"
										+ "falha de comunicação e ficará ativa por no máximo 2 (duas) horas.");
					} else {
						// Here deactivation runs while the flag is still on, for the same reason,
						// and only then is the flag cleared.
						desativarContingencia(false);
						mtpConfig
								.setProperty(
										MTPConfig.MTP_KEYS.ATIVAR_CONTINGENCIA_AUTOMATICAMENTE,
										false);
						PerifericoTrayIcon
								.exibirMensagem("Gerenciamento automático de contingência NFC-e desativado. \n"
										+ "Verifique manualmente o tipo de emissão NFC-e.");
					}
				}
			});
		}
	}

	/**
	 * Returns the index just after the last given submenu, or 1 when no submenu is given or the
	 * last one is not in the popup.
	 */
	private int findPosition(PopupMenu popup, PopupMenu... popupsMni) {
		if (popupsMni.length > 0) {
			PopupMenu ultimo = popupsMni[popupsMni.length - 1];

			for (int i = 0; i < popup.getItemCount(); i++) {
				if (popup.getItem(i) == ultimo) {
					return i + 1;
				}
			}

		}
		return 1;
	}

	private void notificar(String titulo, String mensagem,
			STATUS_CONEXAO novoStatus, NIVEL nivel) {
		// With a GUI the notice is serialized to XML and queued; a queue failure is only logged,
		// so the status change still proceeds.
		if (hasGui) {
			ENotificacao enot = new ENotificacao();
			enot.setTitulo(titulo);
			enot.setNivel(nivel);
			enot.setMensagem(mensagem);
			enot.setNovoStatus(novoStatus);

			try {
				filaNotificacoes.enfileirar(new XStream().toXML(enot));
			} catch (EnfileiramentoException e) {
				LOG.warn(
						"Nao foi possivel enviar mensagem de notificacao para desktop",
						e);
			}

		} else if (nivel == NIVEL.INFORMACAO) {
			LOG.warn(titulo + " " + mensagem);
		} else {
			LOG.info(titulo + " " + mensagem);
		}
	}

	public void falhaComunicacaoDetectada(EMensagemCrua emsg) {
		boolean isNfce = MODELO_ME.NFCE.equals(emsg.getMetaMensagem()
				.getModelo());
		boolean isContingenciaOffline = mtpConfig
				.getBoolean(MOTOR_KEYS.ATIVAR_CONTINGENCIA_INCREMENTAL);

		// For NFC-e with incremental contingency, only the message is flagged; every other case
		// triggers global activation with a notification.
		if (isNfce && isContingenciaOffline) {
			emsg.getMetaMensagem().setFalhaComunicacaoDetectada(true);
		} else {
			// Se nao eh nfce ou nao esta usando contingencia offline
			long tempoContingenciaMin = getTempoContingencia() / 60000;
			String msg = String
					.format("Alguma falha de comunicação detectada, contingência global tentará ser ativada por %s min",
							tempoContingenciaMin);

			LOG.warn(msg);

			ativarContingencia(true);
		}
	}

	@SuppressWarnings("unused")
	private void ativarContingenciaComAgendamentoDeDesativacao() {
		long tempoContingenciaMin = getTempoContingencia() / 60000;
		String msg = String
				.format("Alguma falha de comunicação detectada, contingência global tentará ser ativada por %s min com agendamento de desativacao.",
						tempoContingenciaMin);

		LOG.warn(msg);

		ativarContingencia(true);
		DesativarContingenciaDaemon.agendar(this, getTempoContingencia() - 1000);
	}

	/**
	 * The configured limit in milliseconds, compared against differences of currentTimeMillis.
	 */
	private long getTempoContingencia() {
		return mtpConfig
				.getLong(MTPConfig.MTP_KEYS.TEMPO_CONTINGENCIA_AUTOMATICA_NFCE);
	}
}
