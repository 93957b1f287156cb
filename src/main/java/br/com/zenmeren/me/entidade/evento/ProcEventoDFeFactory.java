/*
 * Wraps an event-processing XML string in the ProcEventoDFe implementation that matches its
 * document model and schema version. Callers use the shared instance from getInstance.
 * getProcEventoDFe classifies the XML with TIPO_DOCUMENTO, resolves a VERSAO_ME for the EVENTO
 * operation and builds the matching wrapper. XmlException from a wrapper is rethrown as
 * XbeanParseException. Non-event documents and unmatched versions return null.
 */
package br.com.zenmeren.me.entidade.evento;

import br.com.zenmeren.cte2_00.entidade.xbean.EProcEventoCTe_2_00;
import br.com.zenmeren.cte3_00.entidade.xbean.EProcEventoCTe_3_00;
import br.com.zenmeren.cte4_00.entidade.xbean.EProcEventoCte_4_00;
import br.com.zenmeren.dfeholder.enums.OPERACAO;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.mdfe_1_00.entidade.xbean.EProcEventoMDFe_1_00;
import br.com.zenmeren.mdfe_3_00.entidade.xbean.EProcEventoMDFe_3_00;
import br.com.zenmeren.me.reader.TIPO_DOCUMENTO;
import br.com.zenmeren.nfe1_10.entidade.xbean.XbeanParseException;

import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlException;

public class ProcEventoDFeFactory {

	/*
	 * ------------------------------------------------------------------------
	 * Static
	 * ------------------------------------------------------------------------
	 */

	private static final Logger LOGGER = Logger
			.getLogger(ProcEventoDFeFactory.class);
	/**
	 * Eagerly created shared instance; the constructor is protected, so subclasses can still be
	 * instantiated.
	 */
	private static final ProcEventoDFeFactory INSTANCE = new ProcEventoDFeFactory();

	/*
	 * ------------------------------------------------------------------------
	 * Construtor
	 * ------------------------------------------------------------------------
	 */
	protected ProcEventoDFeFactory() {
	}

	/*
	 * ------------------------------------------------------------------------
	 * Methods
	 * ------------------------------------------------------------------------
	 */
	public static ProcEventoDFeFactory getInstance() {
		return INSTANCE;
	}

	public ProcEventoDFe getProcEventoDFe(final String xml)
			throws XbeanParseException {
		final TIPO_DOCUMENTO tpDoc = TIPO_DOCUMENTO
				.identificaTipoDocumento(xml);
		// The version is resolved before the isEvento check, so this lookup runs for every input.
		final VERSAO_ME versaoMe = VERSAO_ME.from(TIPO_DOCUMENTO
				.identificaVersao(xml), tpDoc.getModelo(), OPERACAO.EVENTO);
		if (tpDoc.isEvento()) {
			try {
				switch (versaoMe) {
				// All NFe and NFCe event versions listed here are parsed by the same 2.00 wrapper.
				case NFE_2_00:
				case NFE_3_00:
				case NFE_3_10:
				case NFE_EVENTO_1_00:
				case NFCE_3_00:
				case NFCE_3_10:
				case NFCE_EVENTO_1_00:
					return new EProcEventoNFe_2_00(xml);
				// CTe versions 1.02 through 2.00 share the 2.00 wrapper.
				case CTE_1_02:
				case CTE_1_03:
				case CTE_1_04:
				case CTE_2_00:
					return new EProcEventoCTe_2_00(xml);
				case CTE_3_00:
					return new EProcEventoCTe_3_00(xml);
				case CTE_4_00:
					return new EProcEventoCte_4_00(xml);
				case MDFE_1_00:
					return new EProcEventoMDFe_1_00(xml);
				case MDFE_3_00:
					return new EProcEventoMDFe_3_00(xml);
				// Unknown versions log the full XML and fall out of the switch to the null return.
				default:
					LOGGER.error(String.format(
							"Nao consegui idenfiticar o xml: %s", xml));
				}
			} catch (final XmlException e) {
				// Keeps the XmlException as the cause.
				throw new XbeanParseException("Falha ao obter wrapper ProcEventoDFe", e);
			}
		}

		return null;
	}
}
