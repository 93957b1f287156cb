/*
 * Overrides two hooks of MailerEventoDfe for the ENVIO_EVT_CTE kind. One returns that kind's HTML
 * template, and the other builds the personalized template map from the event DTO.
 */
package br.com.zenmeren.me.processamento.evento.mailer.impl;

import br.com.zenmeren.dfeholder.enums.TemplateEmail;
import br.com.zenmeren.mail.util.TemplateEmailUtil;
import br.com.zenmeren.me.processamento.evento.mailer.MailerEventoDfe;
import br.com.zenmeren.me.processamento.evento.mailer.dto.MailerEventoDfeDto;
import br.com.zenmeren.util.UCpfCnpj;

import java.util.Map;

public class MailerEventoCte extends MailerEventoDfe {

	private static final long serialVersionUID = -1671544900136217853L;

	@Override
	public String getEmailTemplateEvento() {
		return TemplateEmail.ENVIO_EVT_CTE.getTemplateHtml();
	}

	@Override
	protected Map<String, String> getTemplateEventoPersonalizado(UCpfCnpj cnpjBase, MailerEventoDfeDto eventoDto) {
		// cnpjBase must be non-null. Its base CNPJ, without mask, selects the personalized entries
		// under the ENVIO_EVT_CTE code.
		return TemplateEmailUtil.obterTemplateEventoEmail(TemplateEmail.ENVIO_EVT_CTE.getCodigo(), cnpjBase.getCnpjBase().getNoMask(), eventoDto);
	}

}
