/*
 * Keeps a set of checkbox menu items, one per emission type, and makes them behave like radio
 * items. A user check is accepted only if AcionamentoContingenciaView.solicitar returns true, and
 * a user uncheck is undone. Menu items are looked up by matching their action command to the
 * description of an emission type. verificarEmissaoNormalSelecionada asks the user whether to
 * return to this listener's normal type and, on yes, saves that type under config_key through the
 * shared MTPConfig. marcarTipoEmissao moves the check mark from code, without asking the user.
 */
package br.com.zenmeren.me.gui;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_EMISSAO;
import br.com.zenmeren.me.gui.PerifericoTrayIcon.MNI_TIPO_EMISSAO;
import br.com.zenmeren.me.util.MOTOR_KEYS;
import br.com.zenmeren.me.util.MTPConfig;

import java.awt.CheckboxMenuItem;
import java.awt.PopupMenu;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

class ContingenciaListener implements ItemListener, Serializable {

	private static final long serialVersionUID = 1L;
	private static final Logger LOG = Logger.getLogger(ContingenciaListener.class);
	/**
	 * One shared config instance for all listeners; only verificarEmissaoNormalSelecionada writes
	 * to it here.
	 */
	private static MTPConfig mtpconfig = MTPConfig.getInstancePadrao();

	/**
	 * The set prevents duplicate registration; each item is found by its action command, so items
	 * must carry emission type descriptions.
	 */
	private Set<CheckboxMenuItem> menuItems = new HashSet<>();
	public final MNI_TIPO_EMISSAO tipo_emissao_normal;
	public final MOTOR_KEYS config_key;
	/**
	 * Disabled while the confirmation dialog is open and re-enabled in a finally block.
	 */
	private PopupMenu popup;

	public ContingenciaListener(PopupMenu popup, MOTOR_KEYS config_key_tipo_emissao, MNI_TIPO_EMISSAO tipo_normal) {
		this.tipo_emissao_normal = tipo_normal;
		this.config_key = config_key_tipo_emissao;
		this.popup = popup;
	}

	/**
	 * The listener is attached only when the item is newly added, so repeated calls do not make
	 * events fire twice.
	 */
	protected void listenTo(CheckboxMenuItem mni) {
		if (menuItems.add(mni)) {
			mni.addItemListener(this);
		}
	}

	/**
	 * Finds the item for the given type and returns any other checked item, or null when that item
	 * is the only one checked. Throws IllegalArgumentException if no registered item has that
	 * type.
	 */
	private CheckboxMenuItem getMarcado(TIPO_EMISSAO exceto) {
		MNI_TIPO_EMISSAO mni = MNI_TIPO_EMISSAO.from(exceto);
		for (CheckboxMenuItem item : menuItems) {
			if (item.getActionCommand().equals(mni.getTpEmis().getDescricao())) {
				return getMarcado(item);
			}
		}
		throw new IllegalArgumentException("Nao encontrei item de menu correspondente ao tpEmis: " + exceto);
	}

	/**
	 * Returns the first checked item other than exceto, in set iteration order. Callers with
	 * nothing to exclude pass a null cast to CheckboxMenuItem, because a bare null would match
	 * both overloads.
	 */
	private CheckboxMenuItem getMarcado(CheckboxMenuItem exceto) {
		for (CheckboxMenuItem mni : menuItems) {
			if (mni.getState()) {
				if (exceto == null || !exceto.equals(mni)) {
					return mni;
				}
			}
		}
		return null;
	}

	/**
	 * Unlike getMarcado, a missing item is a hard failure.
	 */
	private CheckboxMenuItem getDoTipo(MNI_TIPO_EMISSAO tp) {
		for (CheckboxMenuItem mni : menuItems) {
			if (mni.getActionCommand().equals(tp.getTpEmis().getDescricao())) {
				return mni;
			}
		}
		throw new RuntimeException("Erro inesperado: nenhum menu de tipo " + tp);
	}

	/**
	 * Verifica se este não é um tipo normal NFe/CTe e nesse caso confirma com o
	 * usuário se deve voltar ao modo normal.
	 */
	protected void verificarEmissaoNormalSelecionada() {
		// pega o marcado
		CheckboxMenuItem marcado = getMarcado((CheckboxMenuItem) null);
		// marcado is null when nothing is checked, and getTipoEmissao then yields null, which
		// skips the prompt.
		MNI_TIPO_EMISSAO tp = getTipoEmissao(marcado);
		if (tp != null && tp.getTpEmis() != tipo_emissao_normal.getTpEmis()) {
			String message = String.format(
					"O modo de emissão '%s' está selecionado. Deseja retornar ao modo de emissão %s?",
					tp.toString(), tipo_emissao_normal.toString());
			// Dialog has no parent; only YES changes the state.
			int resp = JOptionPane.showConfirmDialog(null, message, "Contingência ativada", JOptionPane.YES_NO_OPTION);
			if (resp == JOptionPane.YES_OPTION) {
				MNI_TIPO_EMISSAO tpNormal = tipo_emissao_normal;
				CheckboxMenuItem doTipo = getDoTipo(tpNormal);
				doTipo.setState(true);
				marcado.setState(false);
				// Persists the normal type so the choice outlives the menu state.
				mtpconfig.setProperty(config_key, tpNormal.getTpEmis());
				LOG.debug(String.format("Tipo emissao modificado para %s a pedido do usuario.", tpNormal.toString()));
			}
		}
	}

	/**
	 * Maps an item back to its enum by comparing descriptions; returns null for a null item or an
	 * unknown command.
	 */
	private MNI_TIPO_EMISSAO getTipoEmissao(CheckboxMenuItem marcado) {
		if (marcado == null) {
			return null;
		}
		for (MNI_TIPO_EMISSAO mniTpEmi : MNI_TIPO_EMISSAO.values()) {
			if (mniTpEmi.getTpEmis().getDescricao().equals(marcado.getActionCommand())) {
				return mniTpEmi;
			}
		}
		return null;
	}

	public void marcarTipoEmissao(TIPO_EMISSAO tpEmis) {
		// If the target item is the only one checked, marcado is null and a detached Normal item
		// stands in. Unchecking that item has no effect on the menu.
		CheckboxMenuItem marcado = getMarcado(tpEmis);
		if (marcado == null) {
			CheckboxMenuItem mni = new CheckboxMenuItem(MNI_TIPO_EMISSAO.Normal.toString());
			mni.setActionCommand(MNI_TIPO_EMISSAO.Normal.getTpEmis().getDescricao());
			marcado = mni;
		}

		CheckboxMenuItem novo = getDoTipo(MNI_TIPO_EMISSAO.from(tpEmis));
		// Only toggles when the currently checked item differs from the target type's item.
		if (marcado != novo) {
			marcado.setState(false);
			novo.setState(true);
		}
	}

	@Override
	public void itemStateChanged(ItemEvent evt) {
		// A newly checked item goes through the user dialog; the item is unchecked again if the
		// user declines.
		CheckboxMenuItem source = (CheckboxMenuItem) evt.getSource();
		if (source.getState()) {
			// foi marcada esta opcao
			MNI_TIPO_EMISSAO tpNovo = getTipoEmissao(source);
			try {
				// bloqueia o menu popup para não ficar aparecendo durante a
				// exibição do dialog
				popup.setEnabled(false);
				if (!AcionamentoContingenciaView.solicitar(ContingenciaListener.this, tpNovo.getTpEmis())) {
					// se retornar que o usuario cancelou desmarca o item
					source.setState(false);
				}
			} finally {
				// libera o menu popup
				popup.setEnabled(true);
			}
		} else {
			// para não deixar o usuario deixar nenhum marcado (é o comportamento dos radioMenus)
			source.setState(true);
		}
	}

	/**
	 * Derives the document model from the config key: NFCE and CTE keys map directly, and any
	 * other key gives NFE.
	 */
	public MODELO_ME getModelo() {
		if (config_key == MOTOR_KEYS.TIPO_EMISSAO_ATIVO_NFCE) {
			return MODELO_ME.NFCE;
		} else if (config_key == MOTOR_KEYS.TIPO_EMISSAO_ATIVO_CTE) {
			return MODELO_ME.CTE;
		}
		return MODELO_ME.NFE;
	}
}
