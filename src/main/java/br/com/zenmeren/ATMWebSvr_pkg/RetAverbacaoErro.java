/*
 * Error-side reply that reads fields lazily from the /MSGS/ERRO branch of an already parsed XML
 * through a shared XPathReader. Each getter queries the reader on first use and caches what it
 * finds, so the reader must stay usable for the object's whole lifetime. getErros turns every
 * ERRODETALHE child into an ErroDetalhe, and toString calls all getters, which forces every
 * pending read.
 */
package br.com.zenmeren.ATMWebSvr_pkg;

import br.com.zenmeren.util.xml.XPathReader;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RetAverbacaoErro implements RetAverbacao {

	/**
	 * Shared parsed reply; both constructors end here, and nothing is read until a getter runs.
	 */
	private XPathReader reader;

	private String numDoc;
	private String serieDoc;
	private String cnpjEmit;
	private String linhaArq;

	private List<ErroDetalhe> erros;

	public RetAverbacaoErro(final String xmlRetorno) throws Exception {
		this(new XPathReader(xmlRetorno));
	}

	public RetAverbacaoErro(final XPathReader reader) throws Exception {
		this.reader = reader;
	}

	@Override
	public String getNumDoc() {
		// Only a non-blank value is cached; a blank or missing NUMDOC leaves the field null, so
		// every later call queries the reader again and still returns null.
		if (numDoc == null) {
			String valor = reader.getValorString("/MSGS/ERRO/NUMDOC");
			if (StringUtils.isNotBlank(valor)) {
				this.numDoc = valor;
			}
		}
		return this.numDoc;
	}

	@Override
	public String getSerieDoc() {
		if (serieDoc == null) {
			String valor = reader.getValorString("/MSGS/ERRO/SERIEDOC"); 
			if (StringUtils.isNotBlank(valor)) {
				this.serieDoc = valor;
			}
		}
		return this.serieDoc;
	}

	@Override
	public String getCnpjEmit() {
		// Unlike getNumDoc, the raw value is stored even when blank, but the blank check makes
		// each later call read FILIALDOC again until a non-blank value appears.
		if (StringUtils.isBlank(cnpjEmit)) {
			this.cnpjEmit = reader.getValorString("/MSGS/ERRO/FILIALDOC");
		}
		return this.cnpjEmit;
	}

	@Override
	public String getLinhaArq() {
		if (StringUtils.isBlank(linhaArq)) {
			this.linhaArq = reader.getValorString("/MSGS/ERRO/LINHAARQ");
		}
		return this.linhaArq;
	}

	public List<ErroDetalhe> getErros() {
		// The list is built once and then cached, even when no ERRODETALHE node exists, in which
		// case it stays empty on every call.
		if (erros == null) {
			erros = new ArrayList<>();

			NodeList nodeList = reader.getNodeList("/MSGS/ERRO/ERRODETALHE");

			for (int i = 0; i < nodeList.getLength(); i++) {
				Node node = nodeList.item(i);
				// A reader rooted at this detail node lets the relative paths below pick the
				// children of this one entry only, not of the first match in the document.
				XPathReader readerTemp = new XPathReader(node);

				String codigo = readerTemp.getValorString("CODIGO");
				String vrlEnviado = readerTemp.getValorString("VALORENVIADO");
				String vrlEsperado = readerTemp.getValorString("VALORESPERADO");
				String limite = readerTemp.getValorString("LIMITE");
				String descricao = readerTemp.getValorString("DESCCOMPLETA");

				erros.add(new ErroDetalhe(codigo, vrlEnviado, vrlEsperado,
						limite, descricao));
			}
		}

		return erros;
	}

	/**
	 * Inner non-static class, so each instance keeps a reference to its enclosing
	 * RetAverbacaoErro; it only holds the five strings read from one detail node.
	 */
	public class ErroDetalhe {

		private String codigo;
		private String vrlEnviado;
		private String vrlEsperado;
		private String limite;
		private String descricao;

		public ErroDetalhe(final String codigo, final String vrlEnviado,
				final String vrlEsperado, final String limite,
				final String descricao) {
			this.codigo = codigo;
			this.vrlEnviado = vrlEnviado;
			this.vrlEsperado = vrlEsperado;
			this.limite = limite;
			this.descricao = descricao;
		}

		/**
		 * @return the codigo
		 */
		public String getCodigo() {
			return this.codigo;
		}

		/**
		 * @return the vlrEnviado
		 */
		public String getVlrEnviado() {
			return this.vrlEnviado;
		}

		/**
		 * @return the vrlEsperado
		 */
		public String getVlrEsperado() {
			return this.vrlEsperado;
		}

		/**
		 * @return the limite
		 */
		public String getLimite() {
			return this.limite;
		}

		/**
		 * @return the descricao
		 */
		public String getDescricao() {
			return this.descricao;
		}

		@Override
		public final String toString() {
			return new StringBuilder("{Codigo Erro:").append(getCodigo())
					.append(", Valor Enviado:").append(getVlrEnviado())
					.append(", Valor Esperado:").append(getVlrEsperado())
					.append(", Limite:").append(getLimite())
					.append(", Descricao:").append(getDescricao()).append("}")
					.toString();
		}

	}

	@Override
	public final String toString() {
		// Calling every getter here triggers any reads not yet done, including building the error
		// list.
		return new StringBuilder("{Número CT-e:").append(getNumDoc())
				.append(", Serie CT-e:").append(getSerieDoc())
				.append(", Cnpj Emitente:").append(getCnpjEmit())
				.append(", Linha Arquivo:").append(getLinhaArq())
				.append(", Erros:").append(getErros().toString())
				.append(", Tipo Retorno:").append(getTipoRetorno()).append("}").toString();
	}

	@Override
	public TIPO_RETORNO getTipoRetorno() {
		return TIPO_RETORNO.ERRO;
	}


}
