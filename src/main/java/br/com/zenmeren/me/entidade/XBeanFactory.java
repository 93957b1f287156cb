/*
 * Turns a proc XML string into a ProcDFe wrapper. It detects the document type and version from
 * the text, maps them to a VERSAO_ME for the send operation, and builds the matching versioned
 * proc class. Documents that are not authorization procs, unsupported versions and parse failures
 * are logged and yield null instead of an exception.
 */
package br.com.zenmeren.me.entidade;

import br.com.zenmeren.cte1_04.entidade.xbean.EProcCTe_1_04;
import br.com.zenmeren.cte2_00.entidade.xbean.EProcCTe_2_00;
import br.com.zenmeren.dfeholder.enums.OPERACAO;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.me.reader.TIPO_DOCUMENTO;
import br.com.zenmeren.nfe1_10.entidade.xbean.EProcNFe_1_10;
import br.com.zenmeren.nfe1_10.entidade.xbean.XbeanParseException;
import br.com.zenmeren.nfe2.entidade.xbean.EProcNFe_2_00;
import br.com.zenmeren.nfe3_10.entidade.xbean.EProcNFe_3_10;

import java.text.MessageFormat;

import org.apache.log4j.Logger;

/**
 * Fabrica de xbean dos documentos procEnviNFe..
 *
 *
 */
public class XBeanFactory {
	private static final Logger LOGGER = Logger.getLogger(XBeanFactory.class);
	/**
	 * Eager singleton; the private constructor leaves getInstance as the only way to obtain it.
	 */
	private static final XBeanFactory INSTANCE = new XBeanFactory();

	private XBeanFactory() {
	}

	/**
	 * @return instance do {@link XBeanFactory}
	 */
	public static XBeanFactory getInstance() {
		return INSTANCE;
	}

	public ProcDFe getProcDFe(String xml) {
		TIPO_DOCUMENTO tpDoc = TIPO_DOCUMENTO.identificaTipoDocumento(xml);
		String versao = TIPO_DOCUMENTO.identificaVersao(xml);
		// The version is resolved before the type check, so it is computed even for documents
		// rejected just below.
		VERSAO_ME versaoMe = VERSAO_ME.from(versao, tpDoc.getModelo(), OPERACAO.ENVIO);
		if (!tpDoc.isProcAutorizacao()) {
			LOGGER.warn(MessageFormat.format("Tipo_documento não é um proc de autorização: {0} ", tpDoc.name()));
			return null;
		}
		try {
			switch (versaoMe) {
			case CTE_1_04:
				return new EProcCTe_1_04(xml);
			case CTE_2_00:
				return new EProcCTe_2_00(xml);
			case NFE_1_10:
				return new EProcNFe_1_10(xml);
			case NFE_2_00:
				return new EProcNFe_2_00(xml);
			case NFE_3_10:
				return new EProcNFe_3_10(xml);
			// Any other version throws into the catch below, which logs it again as an error and
			// returns null.
			default:
				String msg = MessageFormat.format("Tipo_documento {0} e versao_me {1} não tem implementação de {2}", tpDoc.name(),
						versaoMe.name(), ProcDFe.class.getName());
				LOGGER.warn(msg);
				throw new XbeanParseException(msg);
			}
		} catch (XbeanParseException e) {
			LOGGER.error("Falha ao obter o wrapper do arquivo PROC", e);
			return null;
		}
	}
}
