/*
 * Converts NDD TXT into NF-e 4.00 XML with an instance of ConversorNDV4_00, following the same
 * parse, customized-content and return steps as its parent. On a FalhaArquivoException it runs the
 * same converter again through converterERecuperarGrupo2110 to obtain the Ide from the TXT. It
 * then hands the original failure, the message and that Ide to
 * PreConversorUtil.montarConversaoExceptionComDadosDoTxtNDD. If recovering the Ide also fails, a
 * ConversaoException is thrown directly with the second error.
 */
package br.com.zenmeren.me.recepcao.nd;

import br.com.zenmeren.conversor.txt.FalhaArquivoException;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.me.entidade.EConteudoCustomizado;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.PreConversorUtil;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.me.recepcao.exception.UnexpectedConversaoException;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.nfe.EnviNFeDocument;
import br.com.zenmeren.nfe.TNFe;

import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlOptions;

public class PreConversorEnvioNfeTxtNdToXmlOobjV4_00 extends PreConversorEnvioNfeTxtNdToXmlOobjV3_10 {

	private static final Logger log = Logger.getLogger(PreConversorEnvioNfeTxtNdToXmlOobjV4_00.class);

	@Override
	public VERSAO_ME getVersaoME() {
		return VERSAO_ME.NFE_4_00;
	}

	@Override
	public String preConverterParaString(EMensagemCrua emsg, EConteudoCustomizado ecustom) throws ConversaoException {
		// Recuperando o conteudo da mensagem
		String txt = emsg.getConteudo();

		// The converter is created before the try block so the FalhaArquivoException handler can
		// reuse it on the same TXT.
		ConversorNDV4_00 conversor = new ConversorNDV4_00();

		try {
			// Conversao de TXT para XML
			String xmlOobj = conversor.converter(txt);
			log.debug("XML resultante do TXT-NDD V. 4.00:\n" + xmlOobj);

			// Verificando se o XML e valido atraves do XMLBeans
			EnviNFeDocument nfe = EnviNFeDocument.Factory.parse(xmlOobj,
					new XmlOptions().setDocumentType(EnviNFeDocument.type));

			String xmlCustom = getConteudoCustomizado(emsg, nfe);
			ecustom.setXmlConteudoCustomizado(xmlCustom);

			return xmlOobj;
		} catch (FalhaArquivoException e) {
			TNFe.InfNFe.Ide ide = null;
			try {
				ide = conversor.converterERecuperarGrupo2110(emsg.getConteudo());
			} catch (FalhaArquivoException ee) {
				throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaConversaoTXTOobj(), ee.getMessage(),
						ee);
			}
			PreConversorUtil.montarConversaoExceptionComDadosDoTxtNDD(e, emsg, ide);
		} catch (Exception e) {
			throw new UnexpectedConversaoException(MensagemBuilder.mensagemRejeicaoFalhaConversaoTXTOobj(),
					e.getMessage(), e);
		}

		// Reached only when the FalhaArquivoException branch returns from PreConversorUtil without
		// throwing. In that case the caller receives null and ecustom is left untouched.
		return null;
	}

}
