/*
 * Turns a print-status message into a map from each document to its requested StatusImpressao.
 * Documents in the message are separated by commas, and each one is a list of fields separated by
 * slashes. Field 1 is a numeric status code, field 2 a model name, field 3 the access key and the
 * optional field 4 the environment; field 0 is never read. The regular models are looked up
 * through NLoteME and keyed by the loaded DFe. SAT_CFE entries are keyed by a new CFe that holds
 * only the access key.
 */
package br.com.zenmeren.me.impressao;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.StatusImpressao;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.negocio.NLoteME;
import br.com.zenmeren.model.entidades.cfe.CFe;
import br.com.zenmeren.model.entidades.dfe.DFe;
import br.com.zenmeren.util.exception.NaoEncontradoException;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class StatusImpressaoUnbinder {

	private static final Logger LOG = Logger.getLogger(StatusImpressaoUnbinder.class);
	
	private static final String SEPARADOR_DOCUMENTOS = ",";
	private static final String SEPARADOR_CAMPOS = "/";
	private static final int TAMANHO_MAXIMO_DE_CAMPO_COM_TIPO_AMBIENTE = 5;
	/**
	 * Indice no vetor em que se extrai o status
	 */
	private static final int INDICE_STATUS = 1;
	/**
	 * Indice no vetor em que se extrai o modelo
	 */
	private static final int INDICE_MODELO = 2;
	/**
	 * Indice no vetor em que se extrai a chave de acesso
	 */
	private static final int INDICE_CHAVE = 3;
	/**
	 * Indice no vetor em que se extrai o tipo de ambiente
	 */
	private static final int INDICE_AMBIENTE = 4;
	
	private NLoteME negocio;
	
	public StatusImpressaoUnbinder() {
		negocio = NLoteME.getInstance();
	}

	/**
	 * Any exception from one document, including NaoEncontradoException from the lookup, leaves
	 * this method, so the caller gets no partial map. When two documents give equal keys, the
	 * later document's status replaces the earlier one.
	 */
	public Map<Object, StatusImpressao> unbind(String conteudoMensagem) throws NaoEncontradoException {
		Map<Object, StatusImpressao> novoStatusImpressao = new HashMap<>();
		LOG.debug("Realizando unbind da mensagem de status updater");
		
		for (String documento : conteudoMensagem.split(SEPARADOR_DOCUMENTOS)) {
			LOG.info(new StringBuilder("Campos do documento: ").append(documento).toString());
			// String.split drops trailing empty fields, and fewer than four fields make the read
			// of index 3 throw ArrayIndexOutOfBoundsException. Example: an empty message splits
			// into one empty document, which gives a single field, so reading index 1 already
			// throws.
			String campos[] = documento.split(SEPARADOR_CAMPOS);
			unbind(campos, novoStatusImpressao);
		}
		
		return novoStatusImpressao;
	}
	
	private void unbind(String[] campos, Map<Object, StatusImpressao> novoStatusImpressao) throws NaoEncontradoException {
		StatusImpressao status = extrairStatus(campos);
		ChaveAcesso chaveAcesso = extrairChaveAcesso(campos);
		TIPO_AMBIENTE tipoAmbiente = extrairTipoAmbiente(campos);
		MODELO_ME modelo = extrairModelo(campos);
		
		// A blank status, key or model field drops the document without any log entry. The
		// environment is never null here because it falls back to PRODUCAO.
		if (status != null && chaveAcesso != null && modelo != null) {
			
			switch (modelo) {
			case NFE:
			case CTE:
			case NFCE:
			case CTE_OS:
			case MDFE:
			case NFSE:
				adicionarStatusImpressao(novoStatusImpressao, status, chaveAcesso, tipoAmbiente, modelo);
				break;
				
			case SAT_CFE:
				adicionarStatusCFe(campos, novoStatusImpressao, status, chaveAcesso);
				break;
				
			default:
				LOG.warn(new StringBuilder("Impressão não disponível para o modelo ")
						.append(modelo.getDescricao())
						.toString());
				break;
			}

		}
	}

	private void adicionarStatusImpressao(Map<Object, StatusImpressao> novoStatusImpressao, StatusImpressao status, ChaveAcesso chaveAcesso, TIPO_AMBIENTE tipoAmbiente, MODELO_ME modelo) throws NaoEncontradoException {
		DFe dfe = negocio.consultarDFeNoModeloNovo(chaveAcesso, modelo, tipoAmbiente);
		novoStatusImpressao.put(dfe, status);
	}

	private void adicionarStatusCFe(String[] campos, Map<Object, StatusImpressao> statusDosDocumentos, StatusImpressao status, ChaveAcesso chaveAcesso) {
		// A four-field SAT_CFE entry counts as a cancellation and is left out of the map, while an
		// entry with five or more fields is added.
		if (!isCancelamentoCFe(campos)) {
			CFe cfe = new CFe();
			cfe.setChaveAcesso(chaveAcesso.getNoMask());
			statusDosDocumentos.put(cfe, status);
		}
	}

	private StatusImpressao extrairStatus(String[] campos) {
		if (StringUtils.isNotBlank(campos[INDICE_STATUS])) {
			// A non-numeric status field makes Integer.valueOf throw NumberFormatException, and
			// that exception passes out of unbind.
			return StatusImpressao.fromCodigo(Integer.valueOf(campos[INDICE_STATUS]));
		}
		return null;
	}
	
	private ChaveAcesso extrairChaveAcesso(String[] campos) {
		if (StringUtils.isNotBlank(campos[INDICE_CHAVE])) {
			return new ChaveAcesso(campos[INDICE_CHAVE]);
		}
		return null;
	}
	
	private TIPO_AMBIENTE extrairTipoAmbiente(String[] campos) {
		// The length check comes first, so a document with four fields never reads index 4 and
		// gets PRODUCAO.
		if (possuiTipoAmbiente(campos) && StringUtils.isNotBlank(campos[INDICE_AMBIENTE])) {
			return TIPO_AMBIENTE.fromValue(campos[INDICE_AMBIENTE]);
		}
		return TIPO_AMBIENTE.PRODUCAO;
	}
	
	private MODELO_ME extrairModelo(String[] campos) {
		if (StringUtils.isNotBlank(campos[INDICE_STATUS])) {
			return MODELO_ME.fromName(campos[INDICE_MODELO]);
		}
		return null;
	}
	
	/**
	 * Verifica se os campos representam um cancelamento de cupom fiscal eletronico atraves da
	 * quantidade de campos
	 */
	private boolean isCancelamentoCFe(String[] campos) {
		if (campos.length <= TAMANHO_MAXIMO_DE_CAMPO_COM_TIPO_AMBIENTE - 1) {
			return true;
		}
		return false;
	}
	
	/**
	 * Verifica se os campos possuem TIPO AMBIENTE
	 */
	private boolean possuiTipoAmbiente(String[] campos) {
		if (campos.length >= TAMANHO_MAXIMO_DE_CAMPO_COM_TIPO_AMBIENTE) {
			return true;
		}
		return false;
	}
	
}
