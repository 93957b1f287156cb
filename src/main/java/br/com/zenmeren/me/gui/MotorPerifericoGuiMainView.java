/*
 * Shows every preference key and integration layout as an editable two-column table and writes
 * back only the rows whose text changed. ConfiguracaoTableModel owns the data in parallel lists
 * indexed by row. The constructor loads it after the table and renderer exist. The Save button
 * commits any open cell edit, then asks the model to persist and reports how many rows were
 * written. Closing the frame only hides it, so the application keeps running.
 */
package br.com.zenmeren.me.gui;

import br.com.zenmeren.dfeholder.enums.LAYOUT_INTEGRACAO;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.me.util.MTPConfig.MTP_KEYS;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.jdesktop.application.Application;
import org.jdesktop.application.FrameView;
import org.jdesktop.application.ResourceMap;
import org.jdesktop.application.SingleFrameApplication;

import rachel.ResMan;

/**
 * Janela principal de configuracao do Motor Periferico: lista as chaves das preferencias (MTP_KEYS) e os
 * leiautes de integracao, com o valor atual editavel, e grava as alteradas em MTPConfig.
 */
public class MotorPerifericoGuiMainView extends FrameView {

	private static final Logger LOG = Logger.getLogger(MotorPerifericoGuiMainView.class);

	/**
	 * The renderer, the Save button and the constructor's final load all share this single model
	 * instance.
	 */
	private final ConfiguracaoTableModel tableModel = new ConfiguracaoTableModel();

	public MotorPerifericoGuiMainView(SingleFrameApplication app) {
		super(app);
		ResourceMap resourceMap = getResourceMap();
		getFrame().setTitle(resourceMap.getString("mainFrame.title")); // NOI18N
		getFrame().setIconImage(ResMan.getIcon("br/com/zenmeren/me/gui/resources/icon/icone.png").getImage());

		JPanel mainPanel = new JPanel(new BorderLayout());
		mainPanel.setName("mainPanel"); // NOI18N
		mainPanel.add(new JLabel(resourceMap.getString("lblConfiguracoes.text")), BorderLayout.NORTH); // NOI18N

		final JTable tblConfiguracoes = new JTable(tableModel);
		tblConfiguracoes.setName("tblConfiguracoes"); // NOI18N
		tblConfiguracoes.getColumnModel().getColumn(1).setCellRenderer(new DefaultTableCellRenderer() {
			private static final long serialVersionUID = 1L;

			// Senhas nao aparecem na lista; ao editar, o valor e mostrado.
			@Override
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
					boolean hasFocus, int row, int column) {
				// Empty password values are shown as they are, so the user can see whether a
				// password is set. Any other value in a password row is shown as eight asterisks.
				Object exibido = tableModel.isSenha(row) && StringUtils.isNotEmpty((String) value) ? "********" : value;
				return super.getTableCellRendererComponent(table, exibido, isSelected, hasFocus, row, column);
			}
		});
		mainPanel.add(new JScrollPane(tblConfiguracoes), BorderLayout.CENTER);

		JPanel pnlBotoes = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton btnSalvar = new JButton(resourceMap.getString("btnSalvar.text")); // NOI18N
		btnSalvar.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Commits a cell still being edited so its text reaches setValueAt before salvar
				// compares values. Without this, the typed value would be left out of the save.
				if (tblConfiguracoes.isEditing()) {
					tblConfiguracoes.getCellEditor().stopCellEditing();
				}
				salvar();
			}
		});
		JButton btnFechar = new JButton(resourceMap.getString("btnFechar.text")); // NOI18N
		btnFechar.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				getFrame().setVisible(false);
			}
		});
		pnlBotoes.add(btnSalvar);
		pnlBotoes.add(btnFechar);
		mainPanel.add(pnlBotoes, BorderLayout.SOUTH);

		setComponent(mainPanel);
		// A fixed initial size.
		getFrame().setSize(720, 520);

		// Esta janela vira a principal da aplicacao JSR-296, cujo fechamento encerraria o Motor Periferico:
		// fechar so esconde a janela.
		app.addExitListener(new Application.ExitListener() {
			@Override
			public boolean canExit(EventObject event) {
				// Only an exit whose source is this frame is vetoed and turned into hiding. Exits
				// from any other source go ahead.
				if (event != null && event.getSource() == getFrame()) {
					getFrame().setVisible(false);
					return false;
				}
				return true;
			}

			@Override
			public void willExit(EventObject event) {
			}
		});
		// Loads last, once the table and its renderer are wired, so fireTableDataChanged refreshes
		// a complete view.
		tableModel.carregar();
	}

	private void salvar() {
		try {
			// The count can be zero when nothing changed, and the dialog still reports it. Any
			// RuntimeException from the configuration store is logged and shown instead.
			int alteradas = tableModel.salvar();
			JOptionPane.showMessageDialog(getFrame(), alteradas + " configuração(ões) gravada(s).\n"
					+ "Reinicie o Motor Periférico para que passem a valer.", "Informação", JOptionPane.INFORMATION_MESSAGE);
		} catch (RuntimeException e) {
			LOG.error("Erro ao gravar configuracoes", e);
			JOptionPane.showMessageDialog(getFrame(), "Erro ao gravar configurações: " + e.getMessage(), "Erro",
					JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Linhas: as MTP_KEYS e os LAYOUT_INTEGRACAO, com o valor lido de MTPConfig.getInstancePadrao().
	 */
	static class ConfiguracaoTableModel extends AbstractTableModel {

		private static final long serialVersionUID = 1L;

		/**
		 * Holds the MTP_KEYS rows followed by the LAYOUT_INTEGRACAO rows. Row i always refers to
		 * index i in all three lists.
		 */
		private final List<Object> chaves = new ArrayList<Object>();
		private final List<String> valoresOriginais = new ArrayList<String>();
		private final List<String> valores = new ArrayList<String>();

		void carregar() {
			MTPConfig config = MTPConfig.getInstancePadrao();
			chaves.clear();
			valores.clear();
			valoresOriginais.clear();
			for (MTP_KEYS chave : MTP_KEYS.values()) {
				chaves.add(chave);
				// A missing value is stored as an empty string, so the equals checks in salvar
				// never meet null.
				valores.add(StringUtils.defaultString(config.getString(chave)));
			}
			for (LAYOUT_INTEGRACAO layout : LAYOUT_INTEGRACAO.values()) {
				chaves.add(layout);
				// Layout flags are edited as the text "true" or "false".
				valores.add(String.valueOf(config.getBoolean(layout)));
			}
			// Snapshot used by salvar to detect changes. It is taken after both loops, so it lines
			// up with every row.
			valoresOriginais.addAll(valores);
			fireTableDataChanged();
		}

		/** Grava as linhas cujo valor mudou e devolve quantas foram. */
		int salvar() {
			MTPConfig config = MTPConfig.getInstancePadrao();
			int alteradas = 0;
			for (int i = 0; i < chaves.size(); i++) {
				// Edits that end on the original text count as unchanged. For example, changing a
				// value and then typing it back gives zero.
				if (valores.get(i).equals(valoresOriginais.get(i))) {
					continue;
				}
				Object chave = chaves.get(i);
				if (chave instanceof LAYOUT_INTEGRACAO) {
					// Boolean.valueOf treats any text other than "true" (in any case) as false, so
					// "sim" or "1" saves false.
					config.setProperty((LAYOUT_INTEGRACAO) chave, Boolean.valueOf(valores.get(i).trim()));
				} else {
					config.setProperty((MTP_KEYS) chave, valores.get(i));
				}
				// Moves the snapshot forward, so pressing Save again without new edits writes
				// nothing and returns zero.
				valoresOriginais.set(i, valores.get(i));
				alteradas++;
			}
			return alteradas;
		}

		boolean isSenha(int linha) {
			// Detects passwords by name alone: any key, including a layout, whose enum name
			// contains "SENHA" is masked.
			return ((Enum<?>) chaves.get(linha)).name().contains("SENHA");
		}

		@Override
		public int getRowCount() {
			return chaves.size();
		}

		@Override
		public int getColumnCount() {
			return 2;
		}

		@Override
		public String getColumnName(int coluna) {
			return coluna == 0 ? "Chave" : "Valor";
		}

		@Override
		public Object getValueAt(int linha, int coluna) {
			Object chave = chaves.get(linha);
			if (coluna == 1) {
				return valores.get(linha);
			}
			if (chave instanceof LAYOUT_INTEGRACAO) {
				// Layout rows show the enum name with its readable name in parentheses.
				return ((LAYOUT_INTEGRACAO) chave).name() + " (" + ((LAYOUT_INTEGRACAO) chave).getNome() + ")";
			}
			return ((MTP_KEYS) chave).name();
		}

		@Override
		public boolean isCellEditable(int linha, int coluna) {
			return coluna == 1;
		}

		@Override
		public void setValueAt(Object valor, int linha, int coluna) {
			// A null edit is stored as an empty string, which keeps the list free of nulls.
			valores.set(linha, valor == null ? "" : valor.toString());
			fireTableCellUpdated(linha, coluna);
		}
	}
}
