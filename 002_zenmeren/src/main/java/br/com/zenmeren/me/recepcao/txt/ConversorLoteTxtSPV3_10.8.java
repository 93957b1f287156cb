package br.com.zenmeren.me.recepcao.txt;

import br.com.zenmeren.conversor.txt.ConversorTxtXml;
import br.com.zenmeren.conversor.txt.FalhaArquivoException;
import br.com.zenmeren.me.recepcao.ConversorUtil;
import br.com.zenmeren.nfe.TNFe;
import br.com.zenmeren.nfe.TUf;
import br.com.zenmeren.nfe.TVeiculo;
import br.com.zenmeren.xml.ApacheXmlbeansUtil;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class ConversorLoteTxtSPV3_10 extends ConversorTxtXml
{
	private static final Logger LOGGER = Logger.getLogger(ConversorLoteTxtSPV3_10.class);

	protected final TNFe.InfNFe inf = envi.addNewNFe().addNewInfNFe();

	int sizeDet = -1;

	/**
	 * Cria o grupo ISSQN no imposto do item atual.
	 * 
	 * @param campos
	 *            Os campos no padrão do registro.
	 * @throws FalhaArquivoException
	 */
	void grupoU(String[] campos) throws FalhaArquivoException
	{

		String estrutura = "U|vBC|vAliq|vISSQN|cMunFG|cListServ|vDeducao?|vOutro?|vDescIncond?|vDescCond?|vISSRet?|indISS|cServico?|cMun?|cPais?|nProcesso?|indIncentivo";

		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");

		try
		{
			// sizeDet is the index of the current item. Its start value is -1, so U needs a det
			// item already added. The catch blocks below turn a missing item or a missing tax
			// group into a FalhaArquivoException.
			TNFe.InfNFe.Det.Imposto.ISSQN issqn =  inf.getDetArray(sizeDet).getImposto().addNewISSQN();

			int i = 1;

			issqn.setVBC(campos[i++]);
			issqn.setVAliq(campos[i++]);
			issqn.setVISSQN(campos[i++]);
			issqn.setCMunFG(campos[i++]);
			issqn.setCListServ(campos[i++].trim());

			// Optional fields that are blank are not set at all, so the element stays out of the
			// XML and is not written empty.
			if(StringUtils.isNotBlank(campos[i]))
				issqn.setVDeducao(campos[i]);

			i++;
			if(StringUtils.isNotBlank(campos[i]))
				issqn.setVOutro(campos[i]);

			i++;
			if(StringUtils.isNotBlank(campos[i]))
				issqn.setVDescIncond(campos[i]);

			i++;
			if(StringUtils.isNotBlank(campos[i]))
				issqn.setVDescCond(campos[i]);

			i++;
			if(StringUtils.isNotBlank(campos[i]))
				issqn.setVISSRet(campos[i]);

			i++;

			// indISS is required. forString returns null for an unknown code, and
			// validarCampoEnumerado is given the raw text to report it.
			TNFe.InfNFe.Det.Imposto.ISSQN.IndISS.Enum enumIndISS =
				TNFe.InfNFe.Det.Imposto.ISSQN.IndISS.Enum.forString(campos[i]);

			ApacheXmlbeansUtil.validarCampoEnumerado(enumIndISS, TNFe.InfNFe.Det.Imposto.ISSQN.IndISS.class,
					campos[i], "U", "indISS");

			issqn.setIndISS(enumIndISS);

			i++;
			if(StringUtils.isNotBlank(campos[i]))
				issqn.setCServico(campos[i]);

			i++;
			if(StringUtils.isNotBlank(campos[i]))
				issqn.setCMun(campos[i]);

			i++;
			if(StringUtils.isNotBlank(campos[i]))
				issqn.setCPais(campos[i]);

			i++;
			if(StringUtils.isNotBlank(campos[i]))
				issqn.setNProcesso(campos[i]);

			i++;

			// indIncentivo is the last required field, and it is read at index 16.
			TNFe.InfNFe.Det.Imposto.ISSQN.IndIncentivo.Enum enumIndIncentivo = TNFe.InfNFe.Det.Imposto.ISSQN.IndIncentivo.Enum.forString(campos[i]);

			ApacheXmlbeansUtil.validarCampoEnumerado(enumIndIncentivo, TNFe.InfNFe.Det.Imposto.ISSQN.IndIncentivo.class,
					campos[i], "U", "indIncentivo");

			issqn.setIndIncentivo(enumIndIncentivo);
		}
		catch(NullPointerException ex)
		{
			LOGGER.error("Erro na conversao do grupo 'U': obrigatoria informacao do grupo 'M'", ex);
			throw new FalhaArquivoException("Erro na conversao do grupo 'U': obrigatoria informacao do grupo 'M'");
		}
		catch(IndexOutOfBoundsException ex)
		{
			LOGGER.error("Erro na conversao do grupo 'U': o grupo 'N' tambem foi informado", ex);
			throw new FalhaArquivoException("Erro na conversao do grupo 'U': o grupo 'N' tambem foi informado");
		}
	}

	/**
	 * Cria o grupo Impostos Devolvidos no item atual.
	 * 
	 * @param campos
	 *            Os campos no padrão do registro.
	 * @throws FalhaArquivoException
	 */
	void grupoUA(String[] campos) throws FalhaArquivoException
	{

		String estrutura = "UA|impostoDevol?|pDevol|IPI?|vIPIDevol";

		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");

		try
		{

			TNFe.InfNFe.Det.ImpostoDevol impostoDevol = inf.getDetArray(sizeDet).addNewImpostoDevol();

			// Index 0 is the record tag and index 1 is impostoDevol, which holds no value of its
			// own. Both are skipped, and pDevol is read at index 2.
			int i = 0;

			i++;
			i++;

			impostoDevol.setPDevol(campos[i++]);

			// campo IPI sem valor proprio
			i++;
			// The IPI element is created only when vIPIDevol has a value, so an empty IPI group is
			// never written.
			if(StringUtils.isNotBlank(campos[i]))
				impostoDevol.addNewIPI().setVIPIDevol(campos[i]);


		}
		catch(NullPointerException ex)
		{
			LOGGER.error("Erro na conversao do grupo 'UA': obrigatoria informacao do grupo 'M'", ex);
			throw new FalhaArquivoException("Erro na conversao do grupo 'UA': obrigatoria informacao do grupo 'M'");
		}
	}

	/**
	 * Cria o grupo de totais da nota.
	 * 
	 * @param campos
	 *            Os campos no padrão do registro.
	 * @throws FalhaArquivoException
	 */
	void grupoW(String[] campos) throws FalhaArquivoException
	{

		String estrutura = "W|";

		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
		
		// Adds the Total group. W02, W17 and W23 attach to it and fail with the 'W' message when
		// it is missing.
		inf.addNewTotal();

	}

	protected void grupoW02(String[] campos) throws FalhaArquivoException
	{

		String estrutura = "W02|vBC|vICMS|vICMSDeson?|vBCST|vST|vProd|vFrete|vSeg?|vDesc|vII|vIPI|vPIS|vCOFINS|vOutro|vNF|vTotTrib?";

		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");

		try
		{
			// addNewICMSTot is called every time, so a repeated W02 record adds another ICMSTot
			// instead of replacing the first.
			TNFe.InfNFe.Total.ICMSTot icmsTot = inf.getTotal().addNewICMSTot(); 


			int i = 1;

			icmsTot.setVBC(campos[i++]);
			icmsTot.setVICMS(campos[i++]);
			if(StringUtils.isNotBlank(campos[i]))
				icmsTot.setVICMSDeson(campos[i]);
			i++;

			icmsTot.setVBCST(campos[i++]);
			icmsTot.setVST(campos[i++]);
			icmsTot.setVProd(campos[i++]);
			icmsTot.setVFrete(campos[i++]);

			// A blank vSeg is written as "0.00", not left out. This is the only total field with a
			// default.
			if(StringUtils.isNotBlank(campos[i]))
				icmsTot.setVSeg(campos[i]);
			else
				icmsTot.setVSeg("0.00");

			i++;

			icmsTot.setVDesc(campos[i++]);
			icmsTot.setVII(campos[i++]);
			icmsTot.setVIPI(campos[i++]);
			icmsTot.setVPIS(campos[i++]);
			icmsTot.setVCOFINS(campos[i++]);
			icmsTot.setVOutro(campos[i++]);
			icmsTot.setVNF(campos[i++]);

			if(StringUtils.isNotBlank(campos[i]))
				icmsTot.setVTotTrib(campos[i]);
		}
		catch(NullPointerException ex)
		{
			LOGGER.error("Erro na conversao do grupo 'W02': obrigatoria informacao do grupo 'W'", ex);
			throw new FalhaArquivoException("Erro na conversao do grupo 'W02': obrigatoria informacao do grupo 'W'");
		}
	}

	/**
	 * Sets vFCPUFDest on the existing ICMSTot. The record tag is passed in so that the structure
	 * check and the log name the caller's group.
	 */
	private void grupoW04c(String grupo, String[] campos) throws FalhaArquivoException
	{
		String estrutura = grupo + "|vFCPUFDest?"; 

		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");

		int i = 1;

		try
		{
			// These W04 records fill the ICMSTot made by W02. They catch any RuntimeException, so
			// an index error and a missing group both give the same message.
			TNFe.InfNFe.Total.ICMSTot icmsTot = inf.getTotal().getICMSTot();

			if(StringUtils.isNotBlank(campos[i]))
				icmsTot.setVFCPUFDest(campos[i]);

		}
		catch(RuntimeException ex)
		{
			LOGGER.error("Erro na conversao do grupo '"+ grupo +"': informacao opcional do grupo 'W02'", ex);
			throw new FalhaArquivoException("informacao opcional  do grupo 'W02'");
		}
	}

	/**
	 * Sets vICMSUFDest on the existing ICMSTot. The same ordering rule as grupoW04c applies.
	 */
	private void grupoW04e(String grupo, String[] campos) throws FalhaArquivoException
	{
		String estrutura = grupo + "|vICMSUFDest?"; 

		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");

		int i = 1;

		try
		{
			TNFe.InfNFe.Total.ICMSTot icmsTot = inf.getTotal().getICMSTot();

			if(StringUtils.isNotBlank(campos[i]))
				icmsTot.setVICMSUFDest(campos[i]);

		}
		catch(RuntimeException ex)
		{
			LOGGER.error("Erro na conversao do grupo '"+ grupo +"': informacao opcional do grupo 'W02'", ex);
			throw new FalhaArquivoException("informacao opcional  do grupo 'W02'");
		}		
	}

	/**
	 * Sets vICMSUFRemet on the existing ICMSTot. The same ordering rule as grupoW04c applies.
	 */
	private void grupoW04g(String grupo, String[] campos) throws FalhaArquivoException
	{
		String estrutura = grupo + "|vICMSUFRemet?"; 

		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");

		int i = 1;

		try
		{
			TNFe.InfNFe.Total.ICMSTot icmsTot = inf.getTotal().getICMSTot();

			if(StringUtils.isNotBlank(campos[i]))
				icmsTot.setVICMSUFRemet(campos[i]);

		}
		catch(RuntimeException ex)
		{
			LOGGER.error("Erro na conversao do grupo '"+ grupo +"': informacao opcional do grupo 'W02'", ex);
			throw new FalhaArquivoException("informacao opcional  do grupo 'W02'");
		}
	}	

	protected void grupoW17(String[] campos) throws FalhaArquivoException
	{

		String estrutura = "W17|vServ?|vBC?|vISS?|vPIS?|vCOFINS?|dCompet|vDeducao?|vOutro?|vDescIncond?|vDescCond?|vISSRet?|cRegTrib?";

		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");

		try
		{
			TNFe.InfNFe.Total.ISSQNtot issqnTot = inf.getTotal().addNewISSQNtot();

			int i = 1;

			if(StringUtils.isNotBlank(campos[i]))
				issqnTot.setVServ(campos[i]);

			i++;
			if(StringUtils.isNotBlank(campos[i]))
				issqnTot.setVBC(campos[i]);

			i++;
			if(StringUtils.isNotBlank(campos[i]))
				issqnTot.setVISS(campos[i]);

			i++;
			if(StringUtils.isNotBlank(campos[i]))
				issqnTot.setVPIS(campos[i]);

			i++;
			if(StringUtils.isNotBlank(campos[i]))
				issqnTot.setVCOFINS(campos[i]);

			i++;
			// dCompet is the only required field in W17 and is set without a blank check.
			issqnTot.setDCompet(campos[i++]);

			if(StringUtils.isNotBlank(campos[i]))
				issqnTot.setVDeducao(campos[i]);

			i++;
			if(StringUtils.isNotBlank(campos[i]))
				issqnTot.setVOutro(campos[i]);

			i++;
			if(StringUtils.isNotBlank(campos[i]))
				issqnTot.setVDescIncond(campos[i]);

			i++;
			if(StringUtils.isNotBlank(campos[i]))
				issqnTot.setVDescCond(campos[i]);

			i++;
			if(StringUtils.isNotBlank(campos[i]))
				issqnTot.setVISSRet(campos[i]);

			i++;

			// cRegTrib is optional. It is checked against the enumeration only when it is given.
			if(StringUtils.isNotBlank(campos[i]))
			{
				TNFe.InfNFe.Total.ISSQNtot.CRegTrib.Enum enumCRegTrib = 
					TNFe.InfNFe.Total.ISSQNtot.CRegTrib.Enum.forString(campos[i]);

				ApacheXmlbeansUtil.validarCampoEnumerado(enumCRegTrib, TNFe.InfNFe.Total.ISSQNtot.CRegTrib.class,
						campos[i], "W17", "cRegTrib");
				issqnTot.setCRegTrib(enumCRegTrib);
			}
		}
		catch(NullPointerException ex)
		{
			LOGGER.error("Erro na conversao do grupo 'W17': obrigatoria informacao do grupo 'W'", ex);
			throw new FalhaArquivoException("Erro na conversao do grupo 'W17': obrigatoria informacao do grupo 'W'");
		}
	}

	void grupoW23(String[] campos) throws FalhaArquivoException
	{

		String estrutura =
			"W23|vRetPIS?|vRetCOFINS?|vRetCSLL?|vBCIRRF?|vIRRF?|vBCRetPrev?|vRetPrev?";

		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");

		try
		{
			TNFe.InfNFe.Total.RetTrib retTrib = inf.getTotal().addNewRetTrib();


			int i = 1;

			if(StringUtils.isNotBlank(campos[i]))
				retTrib.setVRetPIS(campos[i]);

			i++;
			if(StringUtils.isNotBlank(campos[i]))
				retTrib.setVRetCOFINS(campos[i]);

			i++;
			if(StringUtils.isNotBlank(campos[i]))
				retTrib.setVRetCSLL(campos[i]);

			i++;
			if(StringUtils.isNotBlank(campos[i]))
				retTrib.setVBCIRRF(campos[i]);

			i++;
			if(StringUtils.isNotBlank(campos[i]))
				retTrib.setVIRRF(campos[i]);

			i++;
			if(StringUtils.isNotBlank(campos[i]))
				retTrib.setVBCRetPrev(campos[i]);

			i++;
			if(StringUtils.isNotBlank(campos[i]))
				retTrib.setVRetPrev(campos[i]);
		}
		catch(NullPointerException ex)
		{
			LOGGER.error("Erro na conversao do grupo 'W23': obrigatoria informacao do grupo 'W'", ex);
			throw new FalhaArquivoException("Erro na conversao do grupo 'W23': obrigatoria informacao do grupo 'W'");
		}
	}

	void grupoX(String[] campos) throws FalhaArquivoException
	{

		String estrutura = "X|modFrete";

		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");


		// The value is trimmed before lookup, but the raw text is what gets reported. This record
		// creates Transp, which every X0x/X1x/X2x record below needs.
		TNFe.InfNFe.Transp.ModFrete.Enum enumModFrete =
			TNFe.InfNFe.Transp.ModFrete.Enum.forString(campos[1].trim());

		ApacheXmlbeansUtil.validarCampoEnumerado(enumModFrete, TNFe.InfNFe.Transp.ModFrete.class,
				campos[1], "X", "modFrete");

		// addNewTransp replaces nothing. A second X record adds another Transp, and the later
		// getTransp calls read the first one.
		inf.addNewTransp().setModFrete(enumModFrete);
	}

	void grupoX03(String[] campos) throws FalhaArquivoException
	{

		String estrutura = "X03|xNome?|IE?|xEnder?|xMun?|UF?";

		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");

		try
		{
			TNFe.InfNFe.Transp.Transporta transporta =  inf.getTransp().addNewTransporta();

			int i = 1;

			if(StringUtils.isNotBlank(campos[i]))
				transporta.setXNome(campos[i]);

			i++;
			if(StringUtils.isNotBlank(campos[i]))
				transporta.setIE(campos[i]);

			i++;
			if(StringUtils.isNotBlank(campos[i]))
				transporta.setXEnder(campos[i].trim());

			i++;

			// xMun e UF podem vir em qualquer ordem: UF tem 2 caracteres
			TUf.Enum uf = null;
			String municipio = null;

			// UF and xMun may come in either order, so a 2-character value is read as UF and a
			// longer one as xMun. The same two fields are checked for each.
			if(campos[i].trim().length() == 2)
			{
				uf = TUf.Enum.forString(campos[i].trim());
			}
			else if(campos[i+1].trim().length() == 2)
			{
				uf = TUf.Enum.forString(campos[i+1].trim());
			}

			// A value of 2 characters or fewer in both fields sets no municipality. If both fields
			// are longer than 2 characters, field i wins.
			if(campos[i].trim().length() > 2)
			{
				municipio = campos[i].trim();
			}
			else if(campos[i+1].trim().length() > 2)
			{
				municipio = campos[i+1].trim();
			}

			if(uf != null)
				transporta.setUF(uf);

			if(StringUtils.isNotBlank(municipio))
				transporta.setXMun(municipio);
		}
		catch(NullPointerException ex)
		{
			LOGGER.error("Erro na conversao do grupo 'X03': obrigatoria informacao do grupo 'X'", ex);
			throw new FalhaArquivoException("Erro na conversao do grupo 'X03': obrigatoria informacao do grupo 'X'");
		}
	}

	void grupoX04(String[] campos) throws FalhaArquivoException
	{

		String estrutura = "X04|CNPJ?";

		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");

		try
		{
			if(StringUtils.isNotBlank(campos[1]))
			{
				// CNPJ and CPF go on the Transporta created by X03. Without an X03 record,
				// getTransporta gives null, which becomes the 'X03' error.
				inf.getTransp().getTransporta().setCNPJ(campos[1]);
			}
		}
		catch(NullPointerException ex)
		{
			LOGGER.error("Erro na conversao do grupo 'X04': obrigatoria informacao do grupo 'X03'", ex);
			throw new FalhaArquivoException("Erro na conversao do grupo 'X04': obrigatoria informacao do grupo 'X03'");
		}
	}

	void grupoX05(String[] campos) throws FalhaArquivoException
	{

		String estrutura = "X05|CPF?";

		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");

		try
		{
			if(StringUtils.isNotBlank(campos[1]))
			{
				inf.getTransp().getTransporta().setCPF(campos[1]);
			}
		}
		catch(NullPointerException ex)
		{
			LOGGER.error("Erro na conversao do grupo 'X05': obrigatoria informacao do grupo 'X03'", ex);
			throw new FalhaArquivoException("Erro na conversao do grupo 'X05': obrigatoria informacao do grupo 'X03'");
		}
	}
	
	void grupoX11(String[] campos) throws FalhaArquivoException
	{

		String estrutura = "X11|vServ|vBCRet|pICMSRet|vICMSRet|CFOP|cMunFG";

		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");

		try
		{
			TNFe.InfNFe.Transp.RetTransp retTransp = inf.getTransp().addNewRetTransp();

			int i = 1;

			retTransp.setVServ(campos[i++]);
			retTransp.setVBCRet(campos[i++]);
			retTransp.setPICMSRet(campos[i++]);
			retTransp.setVICMSRet(campos[i++]);
			retTransp.setCFOP(campos[i++]);
			// cMunFG is the last field, so i is not advanced.
			retTransp.setCMunFG(campos[i]);
		}
		catch(NullPointerException ex)
		{
			LOGGER.error("Erro na conversao do grupo 'X11': obrigatoria informacao do grupo 'X'", ex);
			throw new FalhaArquivoException("Erro na conversao do grupo 'X11': obrigatoria informacao do grupo 'X'");
		}
	}

	void grupoX18(String[] campos) throws FalhaArquivoException
	{

		String estrutura = "X18|placa|UF?|RNTC?";

		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");

		try
		{
			TVeiculo veicTransp = inf.getTransp().addNewVeicTransp();

			int i = 1;

			// placa is required here, unlike in X22.
			veicTransp.setPlaca(campos[i++]);

			if(StringUtils.isNotBlank(campos[i]))
			{
				TUf.Enum enumUFSt = TUf.Enum.forString(campos[i].trim());
				ApacheXmlbeansUtil.validarCampoEnumerado(enumUFSt,TUf.class,campos[i], "X18", "UF");
				veicTransp.setUF(enumUFSt);
			}

			i++;
			if(StringUtils.isNotBlank(campos[i]))
			{
				veicTransp.setRNTC(campos[i]);
			}

		}
		catch(NullPointerException ex)
		{
			LOGGER.error("Erro na conversao do grupo 'X18': obrigatoria informacao do grupo 'X'", ex);
			throw new FalhaArquivoException("Erro na conversao do grupo 'X18': obrigatoria informacao do grupo 'X'");
		}
	}

	void grupoX22(String[] campos) throws FalhaArquivoException
	{

		String estrutura = "X22|placa?|UF?|RNTC?|vagao?|balsa?";

		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");

		try
		{
			TVeiculo reboque = inf.getTransp().addNewReboque();

			int i = 1;

			if(StringUtils.isNotBlank(campos[i]))
				reboque.setPlaca(campos[i]);

			i++;
			if(StringUtils.isNotBlank(campos[i]))
			{
				TUf.Enum enumUFSt = TUf.Enum.forString(campos[i].trim());
				ApacheXmlbeansUtil.validarCampoEnumerado(enumUFSt,TUf.class,campos[i], "X22", "UF");
				reboque.setUF(enumUFSt);
			}

			i++;
			if(StringUtils.isNotBlank(campos[i]))
				reboque.setRNTC(campos[i]);

			i++;
			// vagao and balsa go on Transp itself, not on the trailer, and a later record
			// overwrites them.
			if(StringUtils.isNotBlank(campos[i]))
				inf.getTransp().setVagao(campos[i]);

			i++;
			if(StringUtils.isNotBlank(campos[i]))
				inf.getTransp().setBalsa(campos[i]);

		}
		catch(NullPointerException ex)
		{
			LOGGER.error("Erro na conversao do grupo 'X22': obrigatoria informacao do grupo 'X'", ex);
			throw new FalhaArquivoException("Erro na conversao do grupo 'X22': obrigatoria informacao do grupo 'X'");
		}
	}



	/**
	 * The record tag is passed in and used for the structure check. The error message always says
	 * OOBJTRANSP whatever tag is given.
	 */
	void grupoX25a(String grupo, String[] campos) throws FalhaArquivoException
	{
		String estrutura = grupo + "|vagao?|balsa?";

		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");

		try
		{
			int i = 1;

			if(StringUtils.isNotBlank(campos[i]))
				inf.getTransp().setVagao(campos[i]);

			i++;
			if(StringUtils.isNotBlank(campos[i]))
				inf.getTransp().setBalsa(campos[i]);

		}
		catch(NullPointerException ex)
		{
			LOGGER.error("Erro na conversao do grupo 'OOBJTRANSP': obrigatoria informacao do grupo 'X'", ex);
			throw new FalhaArquivoException("Erro na conversao do grupo 'OOBJTRANSP': obrigatoria informacao do grupo 'X'");
		}
	}
}
