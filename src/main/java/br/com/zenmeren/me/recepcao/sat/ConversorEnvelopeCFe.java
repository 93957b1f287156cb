/*
 * Turns CF-e XML text into a SAT envelope. It parses the document, requires the CFe element, and
 * sets the data version, the AC signature and the software-house CNPJ. It then pads the emitter IE
 * for version 0.07, validates the edited document against the preferred schema version and binds
 * it. Parse, schema and PL lookup errors are rethrown as schema-failure ConversaoException.
 */
package br.com.zenmeren.me.recepcao.sat;

import br.com.zenmeren.dfe.versao.DeterminadorVersaoLoteCFe;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.exception.PLNaoEncontradoException;
import br.com.zenmeren.me.entidade.EConteudoCustomizado;
import br.com.zenmeren.me.entidade.envelope.sat.EEnvelopeSat;
import br.com.zenmeren.me.entidade.envelope.xmlbind.sat.CFeDocumentTransformer;
import br.com.zenmeren.me.reader.TIPO_DOCUMENTO;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.me.sat.util.CFeUtil;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.sat.CFeDocument;
import br.com.zenmeren.util.Texto;
import br.com.zenmeren.xml.SchemaValidator;
import br.com.zenmeren.xml.SchemaValidatorException;

import org.apache.commons.lang3.StringUtils;
import org.apache.xmlbeans.XmlException;

public class ConversorEnvelopeCFe {

    public static EEnvelopeSat converter(String xml, EConteudoCustomizado ecustom) throws ConversaoException {
	try {
	    CFeDocumentTransformer documentXmlBind = CFeDocumentTransformer.getInstance();
	    CFeDocument envidoc = documentXmlBind.asDocument(xml);

	    // Elemento "CFe" obrigatorio
	    if (envidoc.getCFe() == null) {
		// Without CFe, none of the steps below have a node to edit.
		throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaSchema());
	    }
	    
	    // versaoDadosEnt do cfe eh setada internamente pelo oobj (nao vem do erp).
	    envidoc.getCFe().getInfCFe().setVersaoDadosEnt(DeterminadorVersaoLoteCFe.getInstance().getVersaoDados());

	    // The signature is looked up by emitter CNPJ. A blank lookup leaves the signAC value the
	    // input already had.
	    String assinatura = CFeUtil.getAssinatura(envidoc.getCFe().getInfCFe().getEmit().getCNPJ());
	    if (StringUtils.isNotBlank(assinatura)) {
		envidoc.getCFe().getInfCFe().getIde().setSignAC(assinatura);
	    }

	    String cnpjSoftwareHouse = CFeUtil.getCnpjSoftwareHouse();
	    // A blank software-house CNPJ likewise keeps the CNPJ already in ide.
	    if (StringUtils.isNotBlank(cnpjSoftwareHouse)) {
		envidoc.getCFe().getInfCFe().getIde().setCNPJ(cnpjSoftwareHouse);
	    }

	    // Must run after the data version is set above, because it decides by that value.
	    formatarTagEmitIeVersao007(envidoc.getCFe().getInfCFe());

	    // Validation runs after every edit, so the checked text is the one actually bound. It uses
	    // the preferred emission version, not the data version set above.
	    SchemaValidator.validate(TIPO_DOCUMENTO.CFE, DeterminadorVersaoLoteCFe.getInstance().getVersaoEmissaoPreferida(),
		    envidoc.xmlText());

	    return documentXmlBind.asEnvelope(envidoc, ecustom);

	} catch (XmlException | SchemaValidatorException | PLNaoEncontradoException e) {
	    // Keeps the original message and cause for diagnosis.
	    throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaSchema(), e.getMessage(), e);
	}
    }

    /**
     * Na versao 0.07, formata a tag emit/IE do CF-e com 12 posicoes.
     */
    private static void formatarTagEmitIeVersao007(CFeDocument.CFe.InfCFe infCfe) {
	// Only data version 0.07 is touched. Versions 0.06 and 0.08, or a blank version, leave the IE
	// as received.
	if (StringUtils.isNotBlank(infCfe.getVersaoDadosEnt())
		&& VERSAO_ME.CFE_0_07.getVersao().equals(infCfe.getVersaoDadosEnt())) {
	    infCfe.getEmit().setIE(Texto.alinhaEsquerdaTruncado(infCfe.getEmit().getIE(), 12, " "));
	}
    }
}
