package br.com.zenmeren.dfeholder;

import java.io.Serializable;
import java.util.Date;

import br.com.zenmeren.dfeholder.enums.ORIGEM_ARQUIVO;
import br.com.zenmeren.dfeholder.enums.STATUS_ARQUIVO;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.util.UCpfCnpj;

/**
 * Documento fiscal eletronico processado (documento ou evento) com o xml processado (proc) que se entrega e
 * compartilha.
 */
public interface DocumentoFiscal extends Serializable {

	/** O xml processado (nfeProc, cteProc, procEventoNFe ...). */
	String getXmlProc();

	ChaveAcesso getChaveAcesso();

	UCpfCnpj getCpfCnpjEmitente();

	Date getDataEmissao();

	TIPO_AMBIENTE getTipoAmbiente();

	VERSAO_ME getVersao();

	/**
	 * Status of the xml file itself, not the document's situation at the SEFAZ, which DFeHolder
	 * gives as STATUS_DOCUMENTO.
	 */
	STATUS_ARQUIVO getStatusArquivo();

	ORIGEM_ARQUIVO getOrigemArquivo();

	/** Quando o motor obteve o documento. */
	Date getDataHoraObtencao();

	/**
	 * Distinct from getDataHoraObtencao, which is when the motor got the file, and from
	 * getDataEmissao.
	 */
	Date getDataHoraProcessamentoSefaz();
}
