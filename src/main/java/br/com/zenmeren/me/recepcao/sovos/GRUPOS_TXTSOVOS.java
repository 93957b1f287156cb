package br.com.zenmeren.me.recepcao.sovos;

enum GRUPOS_TXTSOVOS {
	CD, ID, RF, DE, AV, DT, RT, EN, AX, DI, DIMD, DICB, IC00, IC10, IC20, IC30, IC40, IC41, IC50, IC51, IC60, IC70, IC90, ICPART, ICSST, IC101, IC102, IC103, IC300, IC400, IC201, IC202, IC203, IC500, IC900, ISSQN, PIS, PIST, CF, CFST, OFIS, DF, TOIC, TOIS, TORE, TR, PG, SAT, IA, IAC, IAF, IAP, I80, DETPAG;

	/**
	 * Ajusta o documento de acordo com os grupos definidos para o layout TXT Sovos.
	 * @param documento string data do documento TXT Sovos.
	 * @return string ajustada.
	 */
	public static String ajustarDocumento(final String documento) {

		// O grupo DF nao eh separado em nova linha.
		String dataTxtSovos = documento;
		// Only a group name preceded by a space and followed by ";" or "|" moves to a new line, so
		// names at the very start stay where they are.
		for (GRUPOS_TXTSOVOS grupo : GRUPOS_TXTSOVOS.values()) {

			// DF is skipped, so " DF;" stays on the same line.
			if (!grupo.equals(DF)) {

				if (grupo.equals(GRUPOS_TXTSOVOS.CF)) {
					final String grupoComPontoVirgula = grupo.name() + ";";
					// CF breaks only when followed by two digits and ";", for example " CF;01;"
					// but not " CF;ABC"; the "|" form is never split.
					dataTxtSovos = dataTxtSovos.replaceAll(" " + grupoComPontoVirgula + "([0-9]{2};)", System.lineSeparator() + grupoComPontoVirgula + "$1");
				} else {
					final String grupoComPontoVirgula = grupo.name() + ";";
					final String grupoComPipe = grupo.name() + "|";
					dataTxtSovos = dataTxtSovos.replace(" " + grupoComPontoVirgula, System.lineSeparator() + grupoComPontoVirgula);
					dataTxtSovos = dataTxtSovos.replace(" " + grupoComPipe, System.lineSeparator() + grupoComPipe);
				}
			}
		}

		return dataTxtSovos;
	}

}
