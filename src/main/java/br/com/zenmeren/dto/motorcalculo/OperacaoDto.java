/*
 * Groups the rules of one operacao, split into NCM-level rules and item-level ItemDto rules.
 */
package br.com.zenmeren.dto.motorcalculo;

import java.util.ArrayList;
import java.util.List;

public class OperacaoDto {

	private String operacao;

	/**
	 * Both lists start empty, but the setters replace them wholesale, so setting null leaves a
	 * null list.
	 */
	private List<NcmDto> ncms = new ArrayList<>();

	private List<ItemDto> items = new ArrayList<>();

	public String getOperacao() {
		return operacao;
	}

	public void setOperacao(String operacao) {
		this.operacao = operacao;
	}

	public List<NcmDto> getNcms() {
		return ncms;
	}

	public void setNcms(List<NcmDto> ncms) {
		this.ncms = ncms;
	}

	public List<ItemDto> getItems() {
		return items;
	}

	public void setItems(List<ItemDto> items) {
		this.items = items;
	}
}
