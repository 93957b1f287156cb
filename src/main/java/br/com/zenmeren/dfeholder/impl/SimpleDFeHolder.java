/*
 * Holds one fiscal document as plain fields: the main processed XML, its cancellation XML, the
 * access key, the parties, the values and the status and origin of each file. Every interface
 * getter returns its field unchanged. No constructor or setter is declared and the fields are
 * private, so they get their values only through serialization or reflection. Two results are
 * worked out instead of stored: the event set is always null, and the document type is read again
 * from xmlProc on each call.
 */
package br.com.zenmeren.dfeholder.impl;

import java.util.Date;
import java.util.Set;

import br.com.zenmeren.dfeholder.DFeCancelavel;
import br.com.zenmeren.dfeholder.DFeDestinado;
import br.com.zenmeren.dfeholder.DFePrimarioHolder;
import br.com.zenmeren.dfeholder.EventoDFeHolder;
import br.com.zenmeren.dfeholder.enums.ORIGEM_ARQUIVO;
import br.com.zenmeren.dfeholder.enums.STATUS_ARQUIVO;
import br.com.zenmeren.dfeholder.enums.STATUS_DOCUMENTO;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.TIPO_EMISSAO;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.reader.TIPO_DOCUMENTO;
import br.com.zenmeren.util.UCpfCnpj;

/**
 * Documento fiscal em forma de dados simples, sem eventos, como chega serializado (XStream) nas mensagens de
 * compartilhamento.
 */
public class SimpleDFeHolder implements DFePrimarioHolder, DFeCancelavel, DFeDestinado {

	private static final long serialVersionUID = 1L;

	/**
	 * The main XML and the cancellation XML are kept apart, so a cancelled document carries both.
	 */
	private String xmlProc;
	private String xmlProcCancelamento;
	private ChaveAcesso chaveAcesso;
	private UCpfCnpj cpfCnpjEmitente;
	private UCpfCnpj cpfCnpjDestinatario;
	private String razaoSocialEmitente;
	private Double valorTotal;
	private Date dataEmissao;
	private TIPO_AMBIENTE tipoAmbiente;
	private TIPO_EMISSAO tipoEmissao;
	private VERSAO_ME versao;
	/**
	 * Kept apart from versao because the cancellation layout can differ; in VERSAO_ME, NFE_4_00
	 * sends under 4.00 but cancels under 1.00.
	 */
	private VERSAO_ME versaoCancelamento;
	private STATUS_DOCUMENTO statusDocumento;
	private STATUS_ARQUIVO statusArquivo;
	/**
	 * The status and origin of the cancellation file are tracked apart from those of the main
	 * file.
	 */
	private STATUS_ARQUIVO statusArquivoCancelamento;
	private ORIGEM_ARQUIVO origemArquivo;
	private ORIGEM_ARQUIVO origemArquivoCancelamento;
	private Date dataHoraObtencao;
	private Date dataHoraProcessamentoSefaz;

	@Override
	public String getXmlProc() {
		return xmlProc;
	}

	@Override
	public String getXmlProcCancelamento() {
		return xmlProcCancelamento;
	}

	@Override
	public ChaveAcesso getChaveAcesso() {
		return chaveAcesso;
	}

	@Override
	public UCpfCnpj getCpfCnpjEmitente() {
		return cpfCnpjEmitente;
	}

	@Override
	public UCpfCnpj getCpfCnpjDestinatario() {
		return cpfCnpjDestinatario;
	}

	@Override
	public String getRazaoSocialEmitente() {
		return razaoSocialEmitente;
	}

	@Override
	public Double getValorTotal() {
		return valorTotal;
	}

	@Override
	public Date getDataEmissao() {
		return dataEmissao;
	}

	@Override
	public TIPO_AMBIENTE getTipoAmbiente() {
		return tipoAmbiente;
	}

	@Override
	public TIPO_EMISSAO getTipoEmissao() {
		return tipoEmissao;
	}

	@Override
	public VERSAO_ME getVersao() {
		return versao;
	}

	@Override
	public VERSAO_ME getVersaoCancelamento() {
		return versaoCancelamento;
	}

	@Override
	public STATUS_DOCUMENTO getStatusDocumento() {
		return statusDocumento;
	}

	@Override
	public STATUS_ARQUIVO getStatusArquivo() {
		return statusArquivo;
	}

	@Override
	public STATUS_ARQUIVO getStatusArquivoCancelamento() {
		return statusArquivoCancelamento;
	}

	@Override
	public ORIGEM_ARQUIVO getOrigemArquivo() {
		return origemArquivo;
	}

	@Override
	public ORIGEM_ARQUIVO getOrigemArquivoCancelamento() {
		return origemArquivoCancelamento;
	}

	@Override
	public Date getDataHoraObtencao() {
		return dataHoraObtencao;
	}

	@Override
	public Date getDataHoraProcessamentoSefaz() {
		return dataHoraProcessamentoSefaz;
	}

	/** Um documento simples nao traz eventos. */
	@Override
	public Set<EventoDFeHolder> getEventos() {
		// Callers must check for null here, since no empty set is returned.
		return null;
	}

	@Override
	public TIPO_DOCUMENTO getTipoDocumento() {
		// Nothing is cached: each call parses xmlProc again, and without the XML the type is null.
		return xmlProc != null ? TIPO_DOCUMENTO.identificaTipoDocumento(xmlProc) : null;
	}
}
