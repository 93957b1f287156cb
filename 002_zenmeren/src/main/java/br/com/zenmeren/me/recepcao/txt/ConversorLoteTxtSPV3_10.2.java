package br.com.zenmeren.me.recepcao.txt;

import br.com.zenmeren.conversor.txt.ConversorTxtXml;
import br.com.zenmeren.conversor.txt.FalhaArquivoException;
import br.com.zenmeren.me.recepcao.ConversorUtil;
import br.com.zenmeren.nfe.TCodUfIBGE;
import br.com.zenmeren.nfe.TEmailCopia;
import br.com.zenmeren.nfe.TEnderEmi;
import br.com.zenmeren.nfe.TEndereco;
import br.com.zenmeren.nfe.TLocal;
import br.com.zenmeren.nfe.TNFe;
import br.com.zenmeren.nfe.TUf;
import br.com.zenmeren.nfe.TUfEmi;
import br.com.zenmeren.xml.ApacheXmlbeansUtil;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Conversor de arquivo texto de lote para o modelo XML da NF-e.
 */
public class ConversorLoteTxtSPV3_10 extends ConversorTxtXml {

	private static final Logger LOGGER = Logger.getLogger(ConversorLoteTxtSPV3_10.class);

	/** Objeto principal com informações da NF. */
	protected final TNFe.InfNFe inf = envi.addNewNFe().addNewInfNFe();

	/** Emitente */
	protected final TNFe.InfNFe.Emit emit = inf.addNewEmit();

	/** Destinatário */
	protected TNFe.InfNFe.Dest dest = null;

	/** Quantidade de NF referenciadas. */
	int sizeRefNF = 0;

	/**
	 * Processa o grupo 'B13: BA01'.
	 * 
	 * @param campos
	 *            Campos a serem processados no grupo 'BA01'
	 * @throws FalhaArquivoException
	 *             Se ocorrer algum problema
	 */
	void grupo_B13_BA01(final String grupo, final String[] campos) throws FalhaArquivoException {
		final String estrutura = grupo + "|refNFe";
		// Validation happens before any node is created, so a rejected line leaves the document
		// unchanged.
		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");

		try {
			// inf.getIde() returns null when group B has not been processed. The resulting
			// NullPointerException is translated below into a FalhaArquivoException.
			inf.getIde().addNewNFref().setRefNFe(campos[1]);
			// This counts the NFref entries created by B13 and BA03. BA13 and BA14 use it as the
			// index of the entry they complete.
			sizeRefNF++;
		} catch (final NullPointerException e) {
			LOGGER.error("Erro na conversao do grupo '" + grupo + "': obrigatoria informacao do grupo 'B'", e);
			throw new FalhaArquivoException("Erro na conversao do grupo 'B13': obrigatoria informacao do grupo 'B'");
		}
	}

	/**
	 * Processa o grupo 'B14: BA03'. (NFR ref a NF(modelo 1/1A))
	 * 
	 * @param campos
	 *            Campos a serem processados no grupo 'BA03'
	 * @throws FalhaArquivoException
	 *             Se ocorrer algum problema
	 */
	void grupo_B14_BA03(final String grupo, final String[] campos) throws FalhaArquivoException {
		final String estrutura = grupo + "|cUF|AAMM|CNPJ|mod|serie|nNF";
		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");

		try {
			// The NFref is added before the fields are validated. If an enumerated field fails, an
			// incomplete entry remains in ide.
			final TNFe.InfNFe.Ide.NFref.RefNF refNF = inf.getIde().addNewNFref().addNewRefNF();

			// Index 0 holds the group code, so data starts at index 1, and each step advances i in
			// the order given by estrutura.
			int i = 1; // comeca a ler do segundo campo

			TCodUfIBGE.Enum enumCodUf = TCodUfIBGE.Enum.forString(campos[i].trim());
			ApacheXmlbeansUtil.validarCampoEnumerado(enumCodUf, TCodUfIBGE.class, campos[i], grupo, "cUF");
			refNF.setCUF(enumCodUf);
			i++;

			refNF.setAAMM(campos[i++]);
			refNF.setCNPJ(campos[i++]);

			TNFe.InfNFe.Ide.NFref.RefNF.Mod.Enum enumMod = TNFe.InfNFe.Ide.NFref.RefNF.Mod.Enum.forString(campos[i].trim());
			ApacheXmlbeansUtil.validarCampoEnumerado(enumMod, TNFe.InfNFe.Ide.NFref.RefNF.Mod.class, campos[i], grupo, "mod");
			refNF.setMod(enumMod);
			i++;

			refNF.setSerie(campos[i++]);
			refNF.setNNF(campos[i]);

			// This is incremented only after every field has been set. If an exception happens
			// earlier, the NFref added above stays in the document without being counted.
			sizeRefNF++;
		} catch (final NullPointerException e) {
			LOGGER.error("Erro na conversao do grupo 'BA03': obrigatoria informacao do grupo 'BA03'", e);
			throw new FalhaArquivoException("Erro na conversao do grupo 'BA03': obrigatoria informacao do grupo 'BA03'");
		}
	}

	/**
	 * Processa o grupo 'B15'
	 * 
	 * @param campos
	 *            Campos a serem processados no grupo 'B15'
	 * @throws FalhaArquivoException
	 *             Se ocorrer algum problema
	 */
	void grupoB15(final String[] campos) throws FalhaArquivoException {
		final String estrutura = "B15|listaEmails|enviarDanfe?|tipo?";

		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");

		try {
			final TEmailCopia email = inf.getIde().addNewEmailCopia();

			int i = 1; // comeca a ler do segundo campo

			final String listaEmails = campos[i++];
			try {
				// The original validation message is discarded and replaced by one that quotes the
				// whole list.
				ConversorUtil.getInstance().validarListaEmailTXT(listaEmails.trim());
			} catch (FalhaArquivoException e) {
				throw new FalhaArquivoException(String.format("Lista de emails '%s' do campo 'listaEmails' no grupo 'B15' nao e valida", listaEmails));
			}
			email.setListaEmails(listaEmails);

			// Only the presence of a non-blank value matters; its content is never read.
			if (StringUtils.isNotBlank(campos[i])) {
				email.addNewEnviarDanfe();
			}
			i++;

			// tipo is optional; when it is blank, no tipo element is written.
			if (StringUtils.isNotBlank(campos[i])) {
				final TEmailCopia.Tipo.Enum tipoEnum = TEmailCopia.Tipo.Enum.forString(campos[i].trim());
				ApacheXmlbeansUtil.validarCampoEnumerado(tipoEnum, TEmailCopia.Tipo.class, campos[i], "B15", "tipo");
				email.setTipo(tipoEnum);
			}
		} catch (final NullPointerException e) {
			LOGGER.error("Erro na conversao do grupo 'B15': obrigatoria informacao do grupo 'B'", e);
			throw new FalhaArquivoException("Erro na conversao do grupo 'B15': obrigatoria informacao do grupo 'B'");
		}
	}

	/**
	 * Processa o grupo 'B20a: BA10'. NFP referenciada
	 * 
	 * @param campos
	 *            Campos a serem processados no grupo 'BA10'
	 * @throws FalhaArquivoException
	 *             Se ocorrer algum problema
	 */
	void grupo_B20a_BA10(final String grupo, final String[] campos) throws FalhaArquivoException {
		final String estrutura = grupo + "|cUF|AAMM|IE|mod|serie|nNF|refCTe?";

		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");

		try {
			final TNFe.InfNFe.Ide.NFref.RefNFP refNFP = inf.getIde().addNewNFref().addNewRefNFP();

			int i = 1; // comeca a ler do segundo campo

			TCodUfIBGE.Enum enumCodUf = TCodUfIBGE.Enum.forString(campos[i].trim());
			ApacheXmlbeansUtil.validarCampoEnumerado(enumCodUf, TCodUfIBGE.class, campos[i], grupo, "cUF");
			refNFP.setCUF(enumCodUf);
			i++;

			refNFP.setAAMM(campos[i++]);
			refNFP.setIE(campos[i++]);

			TNFe.InfNFe.Ide.NFref.RefNFP.Mod.Enum enumMod = TNFe.InfNFe.Ide.NFref.RefNFP.Mod.Enum.forString(campos[i].trim());
			ApacheXmlbeansUtil.validarCampoEnumerado(enumMod, TNFe.InfNFe.Ide.NFref.RefNFP.Mod.class, campos[i], grupo, "mod");
			refNFP.setMod(enumMod);
			i++;

			refNFP.setSerie(campos[i++]);
			refNFP.setNNF(campos[i++]);

			// An optional refCTe does not go into refNFP. It becomes a separate NFref placed after
			// it, and sizeRefNF does not count that entry. A following BA13 or BA14 therefore
			// still addresses its entry by index.
			if (StringUtils.isNotBlank(campos[i])) {
				TNFe.InfNFe.Ide.NFref refCte = inf.getIde().addNewNFref();
				refCte.setRefCTe(campos[i]);
			}

		} catch (final NullPointerException e) {
			LOGGER.error("Erro na conversao do grupo 'BA10': obrigatoria informacao do grupo 'B'", e);
			throw new FalhaArquivoException("Erro na conversao do grupo 'BA10': obrigatoria informacao do grupo 'B'");
		}
	}

	/**
	 * Processa o grupo 'B20d: BA13'. CNPJ da NFP referenciada
	 * 
	 * @param campos
	 *            Campos a serem processados no grupo 'BA13'
	 * @throws FalhaArquivoException
	 *             Se ocorrer algum problema
	 */
	void grupo_B20d_BA13(final String grupo, final String[] campos) throws FalhaArquivoException {
		final String estrutura = grupo + "|CNPJ";

		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");

		try {

			if (StringUtils.isNotBlank(campos[1])) {
				// Reads the NFref at index sizeRefNF and then advances the counter, so it relies
				// on sizeRefNF matching the position of the entry created by the preceding BA10. A
				// BA10 does not advance the counter itself; this line is what moves it past that
				// entry.
				inf.getIde().getNFrefArray(sizeRefNF++).getRefNFP().setCNPJ(campos[1]);
			}
		} catch (final NullPointerException e) {
			LOGGER.error("Erro na conversao do grupo 'BA13': obrigatoria informacao do grupo 'BA10'", e);
			throw new FalhaArquivoException("Erro na conversao do grupo 'BA13': obrigatoria informacao do grupo 'BA10'");
		}
	}

	/**
	 * Processa o grupo 'B20e: BA14'.
	 * 
	 * @param campos
	 *            Campos a serem processados no grupo 'BA14'
	 * @throws FalhaArquivoException
	 *             Se ocorrer algum problema
	 */
	void grupo_B20e_BA14(final String grupo, final String[] campos) throws FalhaArquivoException {
		final String estrutura = grupo + "|CPF";

		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
		try {
			if (StringUtils.isNotBlank(campos[1])) {
				// Works the same way as BA13: it picks the NFref at index sizeRefNF and then
				// advances the counter, so the preceding BA10 entry must be at that index. If the
				// index lies beyond the array, XMLBeans throws an index exception, and the
				// NullPointerException handler does not catch it.
				inf.getIde().getNFrefArray(sizeRefNF++).getRefNFP().setCPF(campos[1]);
			}
		} catch (final NullPointerException e) {
			LOGGER.error("Erro na conversao do grupo 'BA14': obrigatoria informacaoo do grupo 'BA10'", e);
			throw new FalhaArquivoException("Erro na conversao do grupo 'BA14': obrigatoria informacaoo do grupo 'BA10'");
		}
	}

	/**
	 * Processa o grupo 'B20i: BA19'. CT-e referenciado
	 * 
	 * @param campos
	 *            Campos a serem processados no grupo 'BA19'
	 * @throws FalhaArquivoException
	 *             Se ocorrer algum problema
	 */
	void grupo_B20i_BA19(final String grupo, final String[] campos) throws FalhaArquivoException {
		final String estrutura = grupo + "|refCTe?";

		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");

		try {
			final TNFe.InfNFe.Ide.NFref nfRef = inf.getIde().addNewNFref();
			nfRef.setRefCTe(campos[1]);
		} catch (final NullPointerException e) {
			LOGGER.error("Erro na conversao do grupo 'B20i': obrigatoria informacao do grupo 'B'", e);
			throw new FalhaArquivoException("Erro na conversao do grupo 'B20i': obrigatoria informacao do grupo 'B'");
		}
	}

	/**
	 * Processa o grupo 'B20j: BA20'. Cupom fiscal referenciado
	 * 
	 * @param campos
	 *            Campos a serem processados no grupo 'BA20'
	 * @throws FalhaArquivoException
	 *             Se ocorrer algum problema
	 */
	void grupo_B20j_BA20(final String grupo, final String[] campos) throws FalhaArquivoException {
		final String estrutura = grupo + "|mod|nECF|nCOO";

		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");

		try {

			final TNFe.InfNFe.Ide.NFref.RefECF refECF = inf.getIde().addNewNFref().addNewRefECF();

			int i = 1; // comeca a ler do segundo campo

			TNFe.InfNFe.Ide.NFref.RefECF.Mod.Enum enumMod = TNFe.InfNFe.Ide.NFref.RefECF.Mod.Enum.forString(campos[i].trim());
			ApacheXmlbeansUtil.validarCampoEnumerado(enumMod, TNFe.InfNFe.Ide.NFref.RefECF.Mod.class, campos[i], grupo, "mod");
			refECF.setMod(enumMod);
			i++;

			refECF.setNECF(campos[i++]);
			refECF.setNCOO(campos[i]);

		} catch (final NullPointerException e) {
			LOGGER.error("Erro na conversao do grupo '" + grupo +"': obrigatoria informacao do grupo 'BA10'", e);
			throw new FalhaArquivoException("Erro na conversao do grupo 'BA20': obrigatoria informacao do grupo 'BA10'");
		}
	}

	/**
	 * Processa o grupo 'C'
	 * 
	 * @param campos
	 *            Campos a serem processados no grupo 'C'
	 * @throws FalhaArquivoException
	 *             Se ocorrer algum problema
	 */

	void grupoC(final String[] campos) throws FalhaArquivoException {
		final String estrutura = "C|xNome|xFant?|IE|IEST?|IM?|CNAE?|CRT";
		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
		// Fields are consumed in the fixed order of estrutura. Inserting or removing a field means
		// changing every later index step.
		int i = 1;

		// Nome do Emitente
		emit.setXNome(campos[i++]);

		// Fantasia do Emitente
		if (StringUtils.isNotBlank(campos[i])) {
			emit.setXFant(campos[i]);
		}
		i++;

		// Inscricao Estadual
		if (StringUtils.isWhitespace(campos[i])) {
			// isWhitespace is also true for an empty field, so a blank IE writes an empty element
			// instead of leaving it out.
			emit.setIE("");
		} else {
			emit.setIE(campos[i]);
		}
		i++;

		// Inscricao Estadual Subst Trib
		if (StringUtils.isNotBlank(campos[i])) {
			emit.setIEST(campos[i]);
		}
		i++;

		// Incricao Municipal
		if (StringUtils.isNotBlank(campos[i])) {
			emit.setIM(campos[i]);
		}
		i++;

		// Cadigo Nacional de Atividade Economica
		if (StringUtils.isNotBlank(campos[i])) {
			emit.setCNAE(campos[i]);
		}
		i++;

		// Codigo de Regime Tributario
		final TNFe.InfNFe.Emit.CRT.Enum enumCRT = TNFe.InfNFe.Emit.CRT.Enum.forString(campos[i].trim());
		ApacheXmlbeansUtil.validarCampoEnumerado(enumCRT, TNFe.InfNFe.Emit.CRT.class, campos[i], "C", "CRT");
		emit.setCRT(enumCRT);
	}

	/**
	 * Processa o grupo 'C02'
	 * 
	 * @param campos
	 *            Campos a serem processados no grupo 'C02'
	 * @throws FalhaArquivoException
	 *             Se ocorrer algum problema
	 */
	void grupoC02(final String[] campos) throws FalhaArquivoException {
		final String estrutura = "C02|CNPJ";
		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");

		if (StringUtils.isNotBlank(campos[1])) {
			emit.setCNPJ(campos[1]);
		}
	}

	/**
	 * Processa o grupo 'C02a'
	 * 
	 * @param campos
	 *            Campos a serem processados no grupo 'C02a'
	 * @throws FalhaArquivoException
	 *             Se ocorrer algum problema
	 */
	void grupoC02a(final String[] campos) throws FalhaArquivoException {
		final String estrutura = "C02a|CPF";
		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");

		if (StringUtils.isNotBlank(campos[1])) {
			emit.setCPF(campos[1]);
		}
	}

	/**
	 * Processa o grupo 'C05'
	 * 
	 * @param campos
	 *            Campos a serem processados no grupo 'C05'
	 * @throws FalhaArquivoException
	 *             Se ocorrer algum problema
	 */

	void grupoC05(final String[] campos) throws FalhaArquivoException {

		final String estrutura = "C05|xLgr|nro|xCpl?|xBairro|cMun|xMun|UF|CEP|cPais?|xPais?|fone?";
		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");

		// Each C05 adds another enderEmit; it does not replace an existing one.
		final TEnderEmi ender = emit.addNewEnderEmit();

		int i = 1;

		// Logradouro
		ender.setXLgr(campos[i++]);

		// Numero
		ender.setNro(campos[i++]);

		// Complemento
		if (StringUtils.isNotBlank(campos[i])) {
			ender.setXCpl(campos[i].trim());
		}
		i++;

		// Bairro
		ender.setXBairro(campos[i++]);

		// Codigo do Municipio
		ender.setCMun(campos[i++]);

		// Nome do Municipio
		ender.setXMun(campos[i++]);

		// Sigla da UF Emitente
		final TUfEmi.Enum enumUfEmi = TUfEmi.Enum.forString(campos[i].trim());
		ApacheXmlbeansUtil.validarCampoEnumerado(enumUfEmi, TUfEmi.class, campos[i], "C05", "UF");
		ender.setUF(enumUfEmi);
		i++;

		// CEP
		if (StringUtils.isNotBlank(campos[i])) {
			ender.setCEP(campos[i].trim());
		}
		i++;

		// Codigo do Pais
		if (StringUtils.isNotBlank(campos[i])) {
			final TEnderEmi.CPais.Enum enumCPais = TEnderEmi.CPais.Enum.forString(campos[i].trim());
			ApacheXmlbeansUtil.validarCampoEnumerado(enumCPais, TEnderEmi.CPais.class, campos[i], "C05", "cPais");
			ender.setCPais(enumCPais);
		}
		i++;

		// Descricao do Pais
		if (StringUtils.isNotBlank(campos[i])) {
			final TEnderEmi.XPais.Enum enumXPais = TEnderEmi.XPais.Enum.forString(campos[i].trim());
			ApacheXmlbeansUtil.validarCampoEnumerado(enumXPais, TEnderEmi.XPais.class, campos[i], "C05", "xPais");
			ender.setXPais(enumXPais);
		}
		i++;

		// Telefone
		if (StringUtils.isNotBlank(campos[i])) {
			ender.setFone(campos[i].trim());
		}
	}

	/**
	 * Processa o grupo 'D' [Dados NF Avulsa]
	 * 
	 * @param campos
	 *            Campos a serem processados no grupo 'D'
	 * @throws FalhaArquivoException
	 *             Se ocorrer algum problema
	 */
	void grupoD(final String[] campos) throws FalhaArquivoException {
		final String estrutura = "D|CNPJ|xOrgao|matr|xAgente|fone?|UF|nDAR?|dEmi?|vDAR?|repEmi|dPag?";
		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");

		int i = 1;

		// Each D line adds a new avulsa block to inf.
		final TNFe.InfNFe.Avulsa avulsa = inf.addNewAvulsa();

		// CNPJ Emitente NF Avulsa
		avulsa.setCNPJ(campos[i++]);

		// Orgao Emitente NF Avulsa
		avulsa.setXOrgao(campos[i++]);

		// Matricula Agente
		avulsa.setMatr(campos[i++]);

		// Nome Agente
		avulsa.setXAgente(campos[i++]);

		// Fone
		if (StringUtils.isNotBlank(campos[i])) {
			avulsa.setFone(campos[i].trim());
		}
		i++;

		// Sigla UF Emitente
		final TUfEmi.Enum enumUfEmi = TUfEmi.Enum.forString(campos[i].trim());
		ApacheXmlbeansUtil.validarCampoEnumerado(enumUfEmi, TUfEmi.class, campos[i], "D", "UF");
		avulsa.setUF(enumUfEmi);
		i++;

		// Numero do DAR
		if (StringUtils.isNotBlank(campos[i])) {
			avulsa.setNDAR(campos[i]);
		}
		i++;

		// Data Emissao do DAR
		if (StringUtils.isNotBlank(campos[i])) {
			avulsa.setDEmi(campos[i]);
		}
		i++;

		// Valor Total DAR
		if (StringUtils.isNotBlank(campos[i])) {
			avulsa.setVDAR(campos[i]);
		}
		i++;

		// Representacao Numerica DAR
		avulsa.setRepEmi(campos[i++]);

		// Data Pagamento
		if (StringUtils.isNotBlank(campos[i])) {
			avulsa.setDPag(campos[i]);
		}
	}

	/**
	 * Processa o grupo 'E' 'Identificacao do Destinatario' 
	 * 
	 * @param campos
	 *            Campos a serem processados no grupo 'E'
	 * @throws FalhaArquivoException
	 *             Se ocorrer algum problema
	 */
	void grupoE(final String[] campos) throws FalhaArquivoException {
		final String estrutura = "E|xNome?|indIEDest?|IE?|ISUF?|IM?|email?";
		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
		int i = 1;

		// Nome do Destinatario
		if (StringUtils.isNotBlank(campos[i])) {
			dest.setXNome(campos[i]);
		}
		i++;

		// Indicador de Regime IE
		if (StringUtils.isNotBlank(campos[i])) {
			// Unlike the other enumerated fields, this value is not trimmed before lookup, so
			// surrounding spaces make forString fail.
			final TNFe.InfNFe.Dest.IndIEDest.Enum enumIndIEDest = TNFe.InfNFe.Dest.IndIEDest.Enum.forString(campos[i]);
			ApacheXmlbeansUtil.validarCampoEnumerado(enumIndIEDest,
					TNFe.InfNFe.Dest.IndIEDest.class, campos[i], "E", "indIEDest");
			dest.setIndIEDest(enumIndIEDest);
		}
		i++;

		// Inscricao Estadual
		if (StringUtils.isNotBlank(campos[i])) {
			dest.setIE(campos[i]);
		}
		i++;

		// Inscricao na Suframa
		if (StringUtils.isNotBlank(campos[i])) {
			dest.setISUF(campos[i]);
		}
		i++;

		// Inscricao Municipal
		if (StringUtils.isNotBlank(campos[i])) {
			dest.setIM(campos[i]);
		}
		i++;

		// E-mail do Destinatario
		if (StringUtils.isNotBlank(campos[i])) {
			//primeiro verificar se já existe uma lista de emails em copia
			//se sim, então acrescenta o email recebido no inicio da lista
			if(inf.getIde().getEmailCopia() != null){
				String emailOobj = (inf.getIde().getEmailCopia().getListaEmails());
				// The recipient's address goes first and is joined to the existing list with ", ".
				// For example, with "b@x" already present and "a@x" received, the list becomes
				// "a@x, b@x". This relies on B15 having been processed before E if both are
				// present.
				inf.getIde().getEmailCopia().setListaEmails((campos[i]) + ", " + (emailOobj));
				dest.setEmail((campos[i]));

				if(inf.getIde().getEmailCopia().getEnviarDanfe() != null){
					inf.getIde().getEmailCopia().getEnviarDanfe();
				} else{
					// Whenever the recipient has an e-mail, the enviarDanfe flag ends up present,
					// whether or not B15 asked for it.
					inf.getIde().getEmailCopia().addNewEnviarDanfe();
				}

			} else{ //senão cria e seta o email
				// Without a previous B15, a copy-list holding only the recipient's e-mail is
				// created, with enviarDanfe set.
				TEmailCopia email = inf.getIde().addNewEmailCopia();
				dest.setEmail(campos[i]);

				email.setListaEmails(campos[i]);
				email.addNewEnviarDanfe();
			}
		}
	}

	/**
	 * Processa o grupo 'E02'
	 * 
	 * @param campos
	 *            Campos a serem processados no grupo 'E02'
	 * @throws FalhaArquivoException
	 *             Se ocorrer algum problema
	 */
	void grupoE02(final String[] campos) throws FalhaArquivoException {
		final String estrutura = "E02|CNPJ?";
		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");

		// A blank field writes an empty CNPJ instead of omitting it, so the element is always
		// present once E02 appears.
		if (StringUtils.isWhitespace(campos[1])) {
			dest.setCNPJ("");
		} else {
			dest.setCNPJ(campos[1]);
		}
	}

	/**
	 * Processa o grupo 'E03'
	 * 
	 * @param campos
	 *            Campos a serem processados no grupo 'E03'
	 * @throws FalhaArquivoException
	 *             Se ocorrer algum problema
	 */
	void grupoE03(final String[] campos) throws FalhaArquivoException {
		final String estrutura = "E03|CPF?";
		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");

		// A blank field writes an empty CPF, keeping the element present.
		if (StringUtils.isWhitespace(campos[1])) {
			dest.setCPF("");
		} else {
			dest.setCPF(campos[1]);
		}
	}

	/**
	 * Processa o grupo 'E03a'
	 * 
	 * @param campos
	 *            Campos a serem processados no grupo 'E03a'
	 * @throws FalhaArquivoException
	 *             Se ocorrer algum problema
	 */
	void grupoE03a(final String[] campos) throws FalhaArquivoException {
		final String estrutura = "E03a|idEstrangeiro?";
		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");

		// A blank field writes an empty idEstrangeiro, keeping the element present.
		if (StringUtils.isWhitespace(campos[1])) {
			dest.setIdEstrangeiro("");
		} else {
			dest.setIdEstrangeiro(campos[1]);
		}
	}

	/**
	 * Processa o grupo 'E05'
	 * 
	 * @param campos
	 *            Campos a serem processados no grupo 'E05'
	 * @throws FalhaArquivoException
	 *             Se ocorrer algum problema
	 */
	void grupoE05(final String[] campos) throws FalhaArquivoException {

		final String estrutura = "E05|xLgr|nro|xCpl?|xBairro|cMun|xMun|UF|CEP?|cPais?|xPais?|fone?";
		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");

		// Each E05 adds a new enderDest to dest.
		final TEndereco enderDest = dest.addNewEnderDest();

		int i = 1;

		// Logradouro
		enderDest.setXLgr(campos[i++]);

		// Numero
		enderDest.setNro(campos[i++]);

		// Complemento
		if (StringUtils.isNotBlank(campos[i])) {
			enderDest.setXCpl(campos[i].trim());
		}
		i++;

		// Bairro
		enderDest.setXBairro(campos[i++]);

		// Codigo do Municipio
		enderDest.setCMun(campos[i++].trim());

		// Nome do Municipio
		enderDest.setXMun(campos[i++].trim());

		// Sigla da UF Destinatario
		final TUf.Enum enumUfEmi = TUf.Enum.forString(campos[i].trim());
		ApacheXmlbeansUtil.validarCampoEnumerado(enumUfEmi, TUf.class, campos[i], "E05", "UF");
		enderDest.setUF(enumUfEmi);
		i++;

		// CEP
		if (StringUtils.isNotBlank(campos[i])) {
			enderDest.setCEP(campos[i].trim());
		}
		i++;

		// Codigo Pais
		if (StringUtils.isNotBlank(campos[i])) {
			// cPais and xPais are written as free text here, while C05 checks them against
			// enumerations.
			enderDest.setCPais(campos[i].trim());
		}
		i++;

		// Descricao Pais
		if (StringUtils.isNotBlank(campos[i])) {
			enderDest.setXPais(campos[i].trim());
		}
		i++;

		// Telefone
		if (StringUtils.isNotBlank(campos[i])) {
			enderDest.setFone(campos[i].trim());
		}
	}

	/**
	 * Processa o grupo 'F'
	 * 
	 * @param campos
	 *            Campos a serem processados no grupo 'F'
	 * @throws FalhaArquivoException
	 *             Se ocorrer algum problema
	 */
	void grupoF(final String[] campos) throws FalhaArquivoException {
		// The retirada node is added before any validation runs. If validation or a later step
		// throws, an incomplete retirada is left in inf.
		final TLocal retirada = inf.addNewRetirada();

		//o segundo campo pode ser o CNPJ (14 digitos ou vazio) ou ja o logradouro
		int i = 1;
		// Fourteen digits or a blank field is read as the optional CNPJ. Any other content means
		// the line starts directly at xLgr, and i stays at 1. For example,
		// "F|12345678000199|Rua..." takes the CNPJ branch, while "F|Rua A|10|..." takes the first
		// one.
		if (!(campos[i].matches("[0-9]{14}")) && !StringUtils.isBlank((campos[i]))) {
			final String estrutura = "F|xLgr|nro|xCpl?|xBairro|cMun|xMun|UF|none?";
			ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");

		} else {
			final String estrutura = "F|CNPJ?|xLgr|nro|xCpl?|xBairro|cMun|xMun|UF";
			ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");

			if (StringUtils.isNotBlank(campos[i])) {
				retirada.setCNPJ(campos[i]);
			}
			i++;
		}

		// Logradouro
		retirada.setXLgr(campos[i++].trim());

		// Numero
		retirada.setNro(campos[i++]);

		// Complemento
		if (StringUtils.isNotBlank(campos[i])) {
			retirada.setXCpl(campos[i].trim());
		}
		i++;

		// Bairro
		retirada.setXBairro(campos[i++].trim());

		// Codigo do Municipio
		retirada.setCMun(campos[i++].trim());

		// Nome Municipio
		retirada.setXMun(campos[i++].trim());

		// Sigla UF
		final TUf.Enum enumUf = TUf.Enum.forString(campos[i].trim());
		// UF is mandatory and is the last field read, so any trailing field is ignored.
		ApacheXmlbeansUtil.validarCampoEnumerado(enumUf, TUf.class, campos[i], "F", "UF");
		retirada.setUF(enumUf);
	}
}
