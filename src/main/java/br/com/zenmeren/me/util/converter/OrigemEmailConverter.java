/*
 * Maps the origin of a received file to the origin recorded when an email is sent. Several origins
 * share one target, and a null origin or any constant not listed falls to `NAO_DEFINIDO`.
 */
package br.com.zenmeren.me.util.converter;

import br.com.zenmeren.dfeholder.enums.ORIGEM_ARQUIVO;
import br.com.zenmeren.util.email.OrigemEnvioEmail;

public class OrigemEmailConverter {
	
	private OrigemEmailConverter() {
		throw new IllegalStateException("Classe Utilitária");
	}

	public static OrigemEnvioEmail getOrigemEnvioEmail(ORIGEM_ARQUIVO origemArquivo) {
		if(origemArquivo!=null) {
			switch (origemArquivo) {
			case EMAIL:
				return OrigemEnvioEmail.OOBJ_MAILER;
			case MANUAL:
			case UP_PUBLICO:
				return OrigemEnvioEmail.PAINEL;
			case PDES:
			case EMISSAO_MOTOR:
			case EMISSAO_PAINEL:
			case EMISSAO_MDE:
				return OrigemEnvioEmail.MOTOR;
			case IMPORTACAO_PERIFERICO:
			case DOWNLOAD_SEFAZ:
			case IMPORTA_ME:
				return OrigemEnvioEmail.OOBJ_RECEBE;
			// Constants added to `ORIGEM_ARQUIVO` later land here unless they are given a case.
			default:
				return OrigemEnvioEmail.NAO_DEFINIDO;
			}
		}
		return OrigemEnvioEmail.NAO_DEFINIDO;
	}
}
