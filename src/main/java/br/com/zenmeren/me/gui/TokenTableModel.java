/*
 * Holds the CSC tokens shown in a read-only Swing table and keeps them sorted by TokenModel's
 * natural order after every change. adiciona and atualizar check each candidate for a duplicate
 * and for overlapping validity before storing it, and throw ExisteException if either check fails.
 * Each change fires fireTableDataChanged so that a table bound through configurarColunas repaints.
 * persist and load move the list to and from MTPConfig under TOKENS_QRCODE, and serialize produces
 * the text that is stored.
 */
package br.com.zenmeren.me.gui;

import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.me.util.TokenModel;
import br.com.zenmeren.util.Data;
import br.com.zenmeren.util.UF;
import br.com.zenmeren.util.exception.ExisteException;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

public class TokenTableModel extends AbstractTableModel {
	
	private static final long serialVersionUID = 4683595368894083928L;
	/**
	 * List order is the table's row order, so indices passed to getItem, remove and atualizar
	 * refer to positions after the last sort.
	 */
	private ArrayList<TokenModel> data = new ArrayList<TokenModel>();

	@Override
	public int getRowCount() {
		return data.size();
	}

	@Override
	public int getColumnCount() {
		return 5;
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		// The case order must match getColumnName: UF code, sequence, token, registration date as
		// dd/MM/yyyy, then environment text.
		TokenModel item = data.get(rowIndex);
		switch (columnIndex) {
		case 0:
			return item.getUf().getSigla();
		case 1:
			return item.getSeq();
		case 2:
			return item.getToken();
		case 3:
			return Data.formatar(item.getDataCadastro(), "dd/MM/yyyy");
		case 4:
			return item.getAmbiente().getTexto();
		default:
			return "";
		}
	}

	@Override
	public String getColumnName(int column) {
		switch (column) {
		case 0:
			return "UF";
		case 1:
			return "Seq";
		case 2:
			return "CSC";
		case 3:
			return "Cadastro";
		case 4:
			return "Ambiente";
		default:
			return null;
		}
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return false;
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		// Only the sequence column is declared Integer, so the table renders and compares it as a
		// number; the formatted date is plain text.
		switch (columnIndex) {
		case 1:
			return Integer.class;
		default:
			return String.class;
		}
	}
	
	public void configurarColunas(JTable table) {
		// Skipped when the table already uses this model, so a repeat call does not reset the
		// column widths.
		if (table != null && table.getModel() != this) {
			table.setModel(this);
			
			// Columns 0, 1 and 3 get equal min, max and preferred widths, which fixes them;
			// columns 2 and 4 can still resize and absorb extra space.
			table.getColumnModel().getColumn(0).setPreferredWidth(40);
			table.getColumnModel().getColumn(0).setMinWidth(40);
			table.getColumnModel().getColumn(0).setMaxWidth(40);
			
			table.getColumnModel().getColumn(1).setPreferredWidth(40);
			table.getColumnModel().getColumn(1).setMinWidth(40);
			table.getColumnModel().getColumn(1).setMaxWidth(40);
			
			table.getColumnModel().getColumn(2).setPreferredWidth(450);
			
			table.getColumnModel().getColumn(3).setPreferredWidth(80);
			table.getColumnModel().getColumn(3).setMinWidth(80);
			table.getColumnModel().getColumn(3).setMaxWidth(80);
		}
	}

	public int adiciona(String uf, int seq, String token, Date cadastro, TIPO_AMBIENTE ambiente) throws ExisteException {
		return adiciona(UF.valueOf(uf), seq, token, cadastro, ambiente);
	}
	
	public int adiciona(UF uf, int seq, String tokenCSC, Date cadastro, TIPO_AMBIENTE ambiente) throws ExisteException {
		TokenModel item = new TokenModel(uf, seq, tokenCSC, cadastro, ambiente);
		// Duplicates are found through TokenModel.equals; the new item is not in the list yet, so
		// it cannot match itself.
		if (data.contains(item)) {
			throw new ExisteException("Ja existe outro CSC com mesmo Sequencial e UF para esse ambiente");
		}
		validaConcomitancia(item);
		data.add(item);
		// Sorting can move the new entry, so its row is looked up afterwards instead of assumed to
		// be last.
		Collections.sort(data);
		fireTableDataChanged();
		return data.indexOf(item);
	}

	/**
	 * Counts tokens of the same UF and environment whose validity ends after the candidate's
	 * registration date. A second match rejects the candidate, so at most one existing token may
	 * overlap it. Example: two stored tokens for that UF and environment, both valid past the new
	 * date, push the counter to 2 and throw.
	 */
	private void validaConcomitancia(TokenModel item) throws ExisteException {
		int concomitantes = 0;
		for (TokenModel token : data) {
			long tmstpExpiracao = token.getValidade().getTime();
			long newTmstpCadastro = item.getDataCadastro().getTime();
			if (token != item && tmstpExpiracao > newTmstpCadastro && token.getUf() == item.getUf() && token.getAmbiente() == item.getAmbiente()) {
				if (++concomitantes == 2) {
					throw new ExisteException("Ja existem dois CSC configurados para o mesmo ambiente no periodo informado");
				}
			}
		}
	}

	public boolean atualizar(int indice, UF uf, int seq, String token, Date cadastro, TIPO_AMBIENTE ambiente) throws ExisteException {
		// The edited entry is removed first so the checks compare it only with the other tokens;
		// an out-of-range index throws here, before the try, and the list stays unchanged.
		TokenModel item = data.remove(indice);
		try {
			// The checks run against a copy, so a rejected update leaves the original entry's
			// values intact.
			TokenModel copia = item.copia().atualiza(uf, seq, token, cadastro, ambiente);
			if (data.contains(copia)) {
				throw new ExisteException("Ja existe outro CSC com mesmo Sequencial e UF para esse ambiente");
			}
			validaConcomitancia(copia);
			item.atualiza(uf, seq, token, cadastro, ambiente);
			return true;
		} catch (ExisteException ex) {
			throw ex;
		} finally {
			// Runs on both success and failure: the entry, updated or not, goes back into the list
			// and the list is re-sorted, so no row is lost.
			data.add(item);
			Collections.sort(data);
			fireTableDataChanged();	
		}
	}
	
	public boolean remove(TokenModel item) {
		boolean removido = data.remove(item);
		if (removido) {
			fireTableDataChanged();
		}
		return removido;
	}

	public boolean remove(int selectedRow) {
		// An out-of-range row makes getItem return null, so this returns false unless the list
		// holds a null entry.
		return remove(getItem(selectedRow));
	}

	public TokenModel getItem(int indice) {
		if (indice >= 0 && data.size() > indice) {
			return data.get(indice);
		}
		return null;
	}

	public void persist(MTPConfig config) {
		config.setProperty(MTPConfig.MTP_KEYS.TOKENS_QRCODE, serialize());
	}
	
	public void load(MTPConfig config) throws ParseException {
		load(config.getList(MTPConfig.MTP_KEYS.TOKENS_QRCODE));
	}

	public void load(String content) throws ParseException {
		load(Arrays.asList(content.split("\\s*,\\s*")));
	}

	private void load(List<String> tokens) throws ParseException {
		// Parsing finishes before the clear, so a ParseException leaves the current rows in place.
		List<TokenModel> temp = TokenModel.parse(tokens);
		data.clear();
		data.addAll(temp);
		Collections.sort(data);
		fireTableDataChanged();
	}

	public String serialize() {
		List<String> tokens = new ArrayList<String>();
		for (TokenModel item : data) {
			tokens.add(item.toString());
		}
		// List.toString joins the entries with ", " inside square brackets.
		return tokens.toString();
	}

	public void limpar() {
		data.clear();
		fireTableDataChanged();
	}
}
