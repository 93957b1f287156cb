/*
 * Inspects raw proc XML and returns the typed wrapper matching its document model, version and
 * operation. Both methods follow the same path: TIPO_DOCUMENTO reads the document type and version
 * from the XML, VERSAO_ME.from maps them with the operation (ENVIO or CANCELAMENTO) to one version
 * constant, and a switch builds the matching xbean wrapper from the same XML. An unsupported type,
 * an unmapped version or a wrapper that fails to parse is logged and returned as null, so callers
 * must check the result.
 */
package br.com.zenmeren.me.entidade;

import br.com.zenmeren.cte1_04.entidade.xbean.EProcCTe_1_04;
import br.com.zenmeren.cte1_04.entidade.xbean.EProcCancCTe_1_04;
import br.com.zenmeren.cte2_00.entidade.xbean.EProcCTe_2_00;
import br.com.zenmeren.cte2_00.entidade.xbean.EProcCancCTe_2_00;
import br.com.zenmeren.cte3_00.entidade.xbean.EProcCTe_3_00;
import br.com.zenmeren.cte4_00.entidade.xbean.EProcCte_4_00;
import br.com.zenmeren.dfeholder.enums.OPERACAO;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.mdfe_1_00.entidade.xbean.EProcMDFe_1_00;
import br.com.zenmeren.mdfe_3_00.entidade.xbean.EProcMDFe_3_00;
import br.com.zenmeren.me.negocio.XbeanParseException;
import br.com.zenmeren.me.reader.TIPO_DOCUMENTO;
import br.com.zenmeren.nfe1_10.entidade.xbean.EProcCancNFe_1_10;
import br.com.zenmeren.nfe1_10.entidade.xbean.EProcNFe_1_10;
import br.com.zenmeren.nfe2.entidade.xbean.EProcCancNFe_2_00;
import br.com.zenmeren.nfe2.entidade.xbean.EProcNFe_2_00;
import br.com.zenmeren.nfe3.entidade.xbean.EProcNFe_3_00;
import br.com.zenmeren.nfe3_10.entidade.xbean.EProcNFe_3_10;
import br.com.zenmeren.nfe4_00.entidade.xbean.EProcNFe_4_00;

import java.text.MessageFormat;

import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlException;

/**
 * Esta fábrica tem como objetivo identificar o xml, seja modelo ou versão e
 * retornar o ProcDFe correto, para ser usado
 */
public class ProcDFeFactory {

	/**
	 * Shared by both methods: warnings for unsupported input, errors with the caught exception for
	 * failed wrappers.
	 */
	private final static Logger LOGGER = Logger.getLogger(ProcDFeFactory.class);

	/**
	 * Created eagerly; the factory keeps no instance fields, so this one object serves every
	 * caller.
	 */
	private static final ProcDFeFactory INSTANCE = new ProcDFeFactory();

	/**
	 * Protected so subclasses can exist; other callers use getInstance.
	 */
	protected ProcDFeFactory() {
	}

	public static ProcDFeFactory getInstance() {
		return INSTANCE;
	}

	/**
	 * Devolve o ProcDFe correto para uso da wrapper
	 */
	public ProcDFe getProcDFe(String xml) {

		// Descobre o tipo de DFe
		final TIPO_DOCUMENTO tpDoc = TIPO_DOCUMENTO.identificaTipoDocumento(xml);
		// Type and version are read independently from the same text, and both feed the lookup
		// below.
		final String versao = TIPO_DOCUMENTO.identificaVersao(xml);

		// Descobre que tipo de operação e versão
		final VERSAO_ME versaoMe = VERSAO_ME.from(versao, tpDoc.getModelo(), OPERACAO.ENVIO);

		// For example, a cancellation proc fails isProcAutorizacao and returns null here, without
		// reaching the switch.
		if (!tpDoc.isProcAutorizacao() || versaoMe == null) {
			LOGGER.warn(MessageFormat.format("Tipo_documento não é um proc de autorização: {0} ", tpDoc.name()));
			return null;
		}

		try {
			// NFC-e 3.00, 3.10 and 4.00 are parsed by the NF-e wrapper of the same version.
			switch (versaoMe) {
			case NFE_1_10:
				return new EProcNFe_1_10(xml);
			case NFE_2_00:
				return new EProcNFe_2_00(xml);
			case NFE_3_00:
			case NFCE_3_00:
				return new EProcNFe_3_00(xml);
			case NFE_3_10:
			case NFCE_3_10:
				return new EProcNFe_3_10(xml);
			case NFE_4_00:
			case NFCE_4_00:
				return new EProcNFe_4_00(xml);
			case CTE_1_04:
				return new EProcCTe_1_04(xml);
			case CTE_2_00:
				return new EProcCTe_2_00(xml);
			case CTE_3_00:
				return new EProcCTe_3_00(xml);
			case CTE_4_00:
				return new EProcCte_4_00(xml);
			case MDFE_1_00:
				return new EProcMDFe_1_00(xml);
			case MDFE_3_00:
				return new EProcMDFe_3_00(xml);
			default:
				final String msg = MessageFormat.format(
						"Tipo_documento {0} e versao_me {1} não tem implementação de {2}", tpDoc.name(),
						versaoMe.name(), ProcDFe.class.getName());
				LOGGER.warn(msg);
				// Caught just below, so an unmapped version ends the same way as a wrapper that
				// cannot parse the XML: logged, then null.
				throw new XbeanParseException(msg);
			}
		} catch (XbeanParseException e) {
			LOGGER.error("Falha ao obter o wrapper do arquivo PROC", e);
			return null;
		}
	}

	/**
	 * Devolve o ProcCanc correto para uso da wrapper
	 */
	public ProcCanc getProcCancDFe(String xml) {

		// Descobre o tipo de DFe
		final TIPO_DOCUMENTO tpDoc = TIPO_DOCUMENTO.identificaTipoDocumento(xml);
		final String versao = TIPO_DOCUMENTO.identificaVersao(xml);

		// Descobre que tipo de operação e versão
		final VERSAO_ME versaoMe = VERSAO_ME.from(versao, tpDoc.getModelo(), OPERACAO.CANCELAMENTO);

		// Same gate as getProcDFe, but it requires a cancellation proc and a CANCELAMENTO mapping.
		if (!tpDoc.isProcCancelamento() || versaoMe == null) {
			LOGGER.warn(MessageFormat.format("Tipo_documento não é um proc de autorização: {0} ", tpDoc.name()));
			return null;
		}

		try {
			// As in getProcDFe, versaoMe is null-checked before the switch, so a version with
			// no cancellation mapping returns null above and never reaches the switch.
			switch (versaoMe) {
			case NFE_1_10:
				return new EProcCancNFe_1_10(xml);
			case NFE_2_00:
				return new EProcCancNFe_2_00(xml);
			// CT-e 1.02, 1.03 and 1.04 all go to the 1.04 cancellation wrapper.
			case CTE_1_02:
			case CTE_1_03:
			case CTE_1_04:
				return new EProcCancCTe_1_04(xml);
			case CTE_2_00:
				return new EProcCancCTe_2_00(xml);
			default:
				final String msg = MessageFormat.format(
						"Tipo_documento {0} e versao_me {1} não tem implementação de {2}", tpDoc.name(),
						versaoMe.name(), ProcDFe.class.getName());
				LOGGER.warn(msg);
				// Thrown as XmlException because that is the type the catch below handles, so this
				// case also returns null.
				throw new XmlException(msg);
			}
		} catch (XmlException e) {
			LOGGER.error("Falha ao obter o wrapper do arquivo PROC", e);
			return null;
		}
	}
}
