package br.com.zenmeren.me.recepcao.nd;

import br.com.zenmeren.conversor.txt.FalhaArquivoException;
import br.com.zenmeren.nfe.TNFe;
import br.com.zenmeren.nfe.TUf;

import org.apache.commons.lang3.StringUtils;

public class ConversorNDV4_00 extends AbstractConversorND {

	/**
	 * Dados da COFINS Outras Gerar um COFINS Outr Campos: <br>
	 * 3330;CST;vBC;pCOFINS;vCOFINS
	 * 
	 * @param campos
	 * @throws FalhaArquivoException
	 */
	@Override
	protected void grupo3330(String[] campos) throws FalhaArquivoException {
		String estrutura = "3330;CST;vBC;pCOFINS;vCOFINS";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
		TNFe.InfNFe.Det det = null;
		try {
			int sizeDet = inf.getDetArray().length;
			det = inf.getDetArray(sizeDet - 1);
		} catch (IndexOutOfBoundsException e) {
			// as informações do grupo 3000, 3330 e 3331 requerem uma
			// informação de um grupo 3000
			String msg = "problema na conversão do grupo '3330'";
			log.error(msg, e);
			throw new IndexOutOfBoundsException(msg);
		} catch (NullPointerException e) {
			log.error(
					"Erro na conversão do grupo '3330': obrigatória informação do grupo '3000' e de ISSQN ou ICMS",
					e);
			throw new FalhaArquivoException(
					"Erro na conversão do grupo '3330': obrigatória informação do grupo '3000' e de ISSQN ou ICMS");
		}
		TNFe.InfNFe.Det.Imposto.COFINS.COFINSOutr cofinsOutros = getCOFINS(det).addNewCOFINSOutr();
		int i = 1;
		cofinsOutros.setCST(TNFe.InfNFe.Det.Imposto.COFINS.COFINSOutr.CST.Enum.forString(campos[i++]));
		cofinsOutros.setVBC(campos[i++]);
		cofinsOutros.setPCOFINS(campos[i++]);
		cofinsOutros.setVCOFINS(campos[i]);
	}

	/**
	 * Dados da COFINS Outras Gerar um COFINS Outr Campos: <br>
	 * 3331;CST;qBCProd;vAliqProd;vCOFINS<br>
	 * Tag raiz: imposto
	 */
	@Override
	protected void grupo3331(String[] campos) throws FalhaArquivoException {
		String estrutura = "3331;CST;qBCProd;vAliqProd;vCOFINS";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
		TNFe.InfNFe.Det det = null;
		try {
			int sizeDet = inf.getDetArray().length;
			det = inf.getDetArray(sizeDet - 1);
		} catch (IndexOutOfBoundsException e) {
			// as informações do grupo 3000, 3330 e 3331 requerem uma
			// informação de um grupo 3000
			String msg = "problema na conversão do grupo '3331'";
			log.error(msg, e);
			throw new IndexOutOfBoundsException(msg);
		} catch (NullPointerException e) {
			log.error(
					"Erro na conversão do grupo '3331': obrigatória informação do grupo '3000' e de ISSQN ou ICMS",
					e);
			throw new FalhaArquivoException(
					"Erro na conversão do grupo '3331': obrigatória informação do grupo '3000' e de ISSQN ou ICMS");
		}
		TNFe.InfNFe.Det.Imposto.COFINS.COFINSOutr cofinsOutros = getCOFINS(det).addNewCOFINSOutr();
		int i = 0 /* nome do grupo */;
		cofinsOutros.setCST(TNFe.InfNFe.Det.Imposto.COFINS.COFINSOutr.CST.Enum.forString(campos[++i]));
		cofinsOutros.setQBCProd(campos[++i]);
		cofinsOutros.setVAliqProd(campos[++i]);
		cofinsOutros.setVCOFINS(campos[++i]);
	}

	/**
	 * Dados do COFINS ST Gerar um COFINS ST Campos: <br>
	 * 3400;vBC;pCOFINS;vCOFINS;indSomaCOFINSST?<br>
	 * Tag raiz: imposto<br>
	 * Identificador: Grupo de COFINS Definido na ST
	 */
	@Override
	protected void grupo3400(String[] campos) throws FalhaArquivoException {
		String estrutura = "3400;vBC;pCOFINS;vCOFINS;indSomaCOFINSST?";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
		TNFe.InfNFe.Det det = null;
		try {
			int sizeDet = inf.getDetArray().length;
			det = inf.getDetArray(sizeDet - 1);
		} catch (IndexOutOfBoundsException e) {
			// as informações do grupo 3000, 3330 e 3331 requerem uma
			// informação de um grupo 3000
			String msg = "problema na conversão do grupo '3400'";
			log.error(msg, e);
			throw new IndexOutOfBoundsException(msg);
		} catch (NullPointerException e) {
			log.error(
					"Erro na conversão do grupo '3400': obrigatória informação do grupo '3000' e de ISSQN ou ICMS",
					e);
			throw new FalhaArquivoException(
					"Erro na conversão do grupo '3400': obrigatória informação do grupo '3000' e de ISSQN ou ICMS");
		}
		TNFe.InfNFe.Det.Imposto.COFINSST cofinsST = getImposto(det).addNewCOFINSST();
		int i = 1;
		cofinsST.setVBC(campos[i++]);
		cofinsST.setPCOFINS(campos[i++]);
		cofinsST.setVCOFINS(campos[i++]);
		if (StringUtils.isNotBlank(campos[i])) {
			cofinsST.setIndSomaCOFINSST(TNFe.InfNFe.Det.Imposto.COFINSST.IndSomaCOFINSST.Enum
					.forString(campos[i]));
		}
	}

	/**
	 * COFINS ST por quantidade<br>
	 * 3401;qBCProd;vAliqProd;vCOFINS;indSomaCOFINSST?<br>
	 * Tag raiz: imposto/COFINSST<br>
	 * Identificador: Definição ST quando a base de cálculo for por unidade de
	 * medida
	 * 
	 * @param campos
	 * @throws FalhaArquivoException
	 */
	@Override
	protected void grupo3401(String[] campos) throws FalhaArquivoException {
		String estrutura = "3401;qBCProd;vAliqProd;vCOFINS;indSomaCOFINSST?";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
		TNFe.InfNFe.Det det = null;
		try {
			int sizeDet = inf.getDetArray().length;
			det = inf.getDetArray(sizeDet - 1);
		} catch (IndexOutOfBoundsException e) {
			// as informações do grupo 3000, 3330 e 3331 requerem uma
			// informação de um grupo 3000
			String msg = "problema na conversão do grupo '3401'";
			log.error(msg, e);
			throw new IndexOutOfBoundsException(msg);
		} catch (NullPointerException e) {
			log.error(
					"Erro na conversão do grupo '3401': obrigatória informação do grupo  '3000' e de ISSQN ou ICMS",
					e);
			throw new FalhaArquivoException(
					"Erro na conversão do grupo '3401': obrigatória informação do grupo");
		}
		TNFe.InfNFe.Det.Imposto.COFINSST cofinsST = getImposto(det).addNewCOFINSST();
		int i = 1;
		cofinsST.setQBCProd(campos[i++]);
		cofinsST.setVAliqProd(campos[i++]);
		cofinsST.setVCOFINS(campos[i++]);
		if (StringUtils.isNotBlank(campos[i])) {
			cofinsST.setIndSomaCOFINSST(TNFe.InfNFe.Det.Imposto.COFINSST.IndSomaCOFINSST.Enum
					.forString(campos[i]));
		}
	}
	
	
	/**
	 * Informações do ICMSUFDest <br>
	 * 
	 */
	@Override
	protected void grupo3450(String[] campos) throws FalhaArquivoException {
		/*DIFAL que é (Diferencial de alíquota) Campos: <br>
		 * 3450;vBCUFDest;vBCFCPUFDest?;pFCPUFDest?;pICMSUFDest;pICMSInter;
		 * pICMSInterPart;vFCPUFDest?;vICMSUFDest;vICMSUFRemet<br>
		 * Tag raiz: det/imposto/
		 */
		String estrutura = "3450;vBCUFDest;vBCFCPUFDest?;pFCPUFDest?;pICMSUFDest;pICMSInter;"
				+ "pICMSInterPart;vFCPUFDest?;vICMSUFDest;vICMSUFRemet";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
		TNFe.InfNFe.Det.Imposto imp = null;
		try {
			int sizeDet = inf.getDetArray().length;
			imp = inf.getDetArray(sizeDet - 1).getImposto();
		} catch (IndexOutOfBoundsException e) {
			// as informações do grupo exige uma
			// informação do grupo 3000
			String msg = "problema na conversão do grupo '3450'";
			log.error(msg, e);
			throw new IndexOutOfBoundsException(msg);
		}
		TNFe.InfNFe.Det.Imposto.ICMSUFDest icmsUfDest = imp.addNewICMSUFDest();
		int i = 0/* nome do grupo */;
		icmsUfDest.setVBCUFDest(campos[++i]);
		if (StringUtils.isNotBlank(campos[++i])) {
			icmsUfDest.setVBCFCPUFDest(campos[i]);
		}
		if (StringUtils.isNotBlank(campos[++i])) {
			icmsUfDest.setPFCPUFDest(campos[i]);
		}
		icmsUfDest.setPICMSUFDest(campos[++i]);
		icmsUfDest.setPICMSInter(TNFe.InfNFe.Det.Imposto.ICMSUFDest.PICMSInter.Enum.forString(campos[++i]));
		icmsUfDest.setPICMSInterPart(campos[++i]);
		if (StringUtils.isNotBlank(campos[++i])) {
			icmsUfDest.setVFCPUFDest(campos[i]);
		}
		icmsUfDest.setVICMSUFDest(campos[++i]);
		icmsUfDest.setVICMSUFRemet(campos[++i]);
	}	
	

	/**
	 * Dados de devolução de tributos Gerar um "ImpostoDevol" Campos:<br>
	 * 3500;pDevol<br>
	 * Tag raiz: det<br>
	 * Identificador: Grupo de Informações do Imposto Devolvido<br>
	 */
	@Override
	protected void grupo3500(String[] campos) throws FalhaArquivoException {
		String estrutura = "3500;pDevol";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
		int sizeDet = inf.getDetArray().length;
		inf.getDetArray(sizeDet - 1).addNewImpostoDevol()
				.setPDevol(campos[1]);
	}

	/**
	 * Dados de devolução IPI Gerar um "IPI" Campos:<br>
	 * 3501;vIPIDevol<br>
	 * Tag raiz: det<br>
	 * Identificador: Valor do IPI devolvido<br>
	 */
	@Override
	protected void grupo3501(String[] campos) throws FalhaArquivoException {
		String estrutura = "3501;vIPIDevol";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
		int sizeDet = inf.getDetArray().length;
		inf.getDetArray(sizeDet - 1).getImpostoDevol().addNewIPI()
				.setVIPIDevol(campos[1]);
	}

	/**
	 * Informações adicionais do produto<br>
	 * Tipo Gerar um grupo "infAdProd" Campos: <br>
	 * 3600;infAdProd?<br>
	 * Tag raiz: det
	 */
	@Override
	protected void grupo3600(String[] campos) throws FalhaArquivoException {
		String estrutura = "3600;infAdProd?";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
		if (campos.length > 1 && StringUtils.isNotBlank(campos[1])) {
			try {
				int sizeDet = inf.getDetArray().length;
				inf.getDetArray(sizeDet - 1).setInfAdProd(
						campos[1]);
			} catch (IndexOutOfBoundsException e) {
				String msg = "problema na conversão do grupo '3600'";
				log.error(msg, e);
				throw new IndexOutOfBoundsException(msg);
			}
		}
	}

	/**
	 * Dados de total de NF Capa Total Gerar um grupo "Total" Campos:
	 * 6;4000;80;vBC;vICMS;vICMSDeson?;vFCPUFDest?;vICMSUFDest?;vICMSUFRemet?
	 * ;vFCP;vBCST ;vST;vFCPST;vFCPSTRet;vProd;vFrete;vSeg;vDesc;vII;vIPI
	 * ;vIPIDevol;vPIS;vCOFINS;vOutro;vNF;vTotTrib?;vICMSMono? ;vICMSMonoReten?
	 * ;vICMSMonoRet?;qBCMono? ;qBCMonoReten?;qBCMonoRet?
	 * 
	 * @throws FalhaArquivoException
	 */
	@Override
	protected void grupo4000(String[] campos) throws FalhaArquivoException {
		String estrutura = "4000;vBC;vICMS;vICMSDeson?;vFCPUFDest?;vICMSUFDest?;"
				+ "vICMSUFRemet?;vFCP;vBCST;vST;vFCPST;vFCPSTRet;vProd;vFrete;vSeg;vDesc;vII;vIPI;"
				+ "vIPIDevol;vPIS;vCOFINS;vOutro;vNF;"
				+ "vTotTrib?;vICMSMono?;vICMSMonoReten?;vICMSMonoRet?;qBCMono?;qBCMonoReten?;qBCMonoRet?";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
		TNFe.InfNFe.Total.ICMSTot icmsTot = inf.addNewTotal().addNewICMSTot();
		int i = 0 /* nome do grupo */;
		icmsTot.setVBC(campos[++i]); // 02 BASE DE CÁLCULO DO ICMS
		icmsTot.setVICMS(campos[++i]); // 03 VALOR TOTAL DO ICMS
		if (StringUtils.isNotBlank(campos[++i])) { // 04 VALOR TOTAL ICMS
													// DESONERADO
			icmsTot.setVICMSDeson(campos[i]);
		}
		if (StringUtils.isNotBlank(campos[++i])) {
			icmsTot.setVFCPUFDest(campos[i]);
		}
		if (StringUtils.isNotBlank(campos[++i])) {
			icmsTot.setVICMSUFDest(campos[i]);
		}
		if (StringUtils.isNotBlank(campos[++i])) {
			icmsTot.setVICMSUFRemet(campos[i]);
		}
		icmsTot.setVFCP(campos[++i]); // VFCP - valor total do
										// Fundo de Combate a
										// Pobreza
		icmsTot.setVBCST(campos[++i]); // BASE DE CÁLCULO DO ICMS ST
		icmsTot.setVST(campos[++i]); // 06 VALOR TOTAL DO ICMS ST
		icmsTot.setVFCPST(campos[++i]);
		icmsTot.setVFCPSTRet(campos[++i]);
		icmsTot.setVProd(campos[++i]); // 07 VALOR TOTAL DOS PRODUTOS E
										// SERVIÇOS
		icmsTot.setVFrete(campos[++i]); // 08 VALOR TOTAL DO FRETE
		icmsTot.setVSeg(campos[++i]); // 09 VALOR TOTAL DO SEGURO
		icmsTot.setVDesc(campos[++i]); // 10 VALOR TOTAL DO DESCONTO
		icmsTot.setVII(campos[++i]); // 11 VALOR TOTAL DO II
		icmsTot.setVIPI(campos[++i]); // 12 VALOR TOTAL DO IPI
		icmsTot.setVIPIDevol(campos[++i]); // 13 VALOR TOTAL DO IPI devolvido
		icmsTot.setVPIS(campos[++i]); // 14 VALOR DO PIS
		icmsTot.setVCOFINS(campos[++i]); // 15 VALOR DA COFINS
		icmsTot.setVOutro(campos[++i]); // 16 VALOR DA Despesas Acessórias
		icmsTot.setVNF(campos[++i]); // 17 VALOR TOTAL DA NOTA
		if (campos.length > ++i && StringUtils.isNotBlank(campos[i])) {
			icmsTot.setVTotTrib(campos[i]);
		}

		processarCamposCombMonofasicoDoGrupo4000(campos, i, icmsTot);
	}

	/**
	 * Processa os campos opcionais do grupo 4000 referentes à Totalização do
	 * ICMS Monofásico sobre Combustíveis, que seguem o campo de índice i.
	 * 
	 * @param campos
	 * @param i
	 * @param icmsTot
	 */
	private void processarCamposCombMonofasicoDoGrupo4000(String[] campos, int i,
			TNFe.InfNFe.Total.ICMSTot icmsTot) {
		// Grupo de informações referentes à Totalização do ICMS Monofásico:
		if (campos.length > ++i && StringUtils.isNotBlank(campos[i])) {
	        icmsTot.setVICMSMono(campos[i]);
		}
		if (campos.length > ++i && StringUtils.isNotBlank(campos[i])) {
	        icmsTot.setVICMSMonoReten(campos[i]);
		}
		if (campos.length > ++i && StringUtils.isNotBlank(campos[i])) {
	        icmsTot.setVICMSMonoRet(campos[i]);
		}
		if (campos.length > ++i && StringUtils.isNotBlank(campos[i])) {
	        icmsTot.setQBCMono(campos[i]);
		}
		if (campos.length > ++i && StringUtils.isNotBlank(campos[i])) {
	        icmsTot.setQBCMonoReten(campos[i]);
		}
		if (campos.length > ++i && StringUtils.isNotBlank(campos[i])) {
	        icmsTot.setQBCMonoRet(campos[i]);
		}

	}
	
	/**
	 * Totais de serviços Gerar um grupo "ISSQN Tot" Campos:<br>
	 * 
	 * 7;4100;ISSQNTot<br>
	 * 4100;vServ?;vBC?;vISS?;vPIS?;vCOFINS?;dCompet;vDeducao?;vOutro?;vDescIncond?
	 * ;vDescCond?;vISSRet?;cRegTrib?<br>
	 * Tag raiz: Total<br>
	 * Identificador: Grupo Totais referentes ao ISSQN
	 */
	@Override
	protected void grupo4100(String[] campos) throws FalhaArquivoException {
		String estrutura = "4100;vServ?;vBC?;vISS?;vPIS?;vCOFINS?;dCompet;vDeducao?;vOutro?;vDescIncond?"
				+ ";vDescCond?;vISSRet?;cRegTrib?";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
		TNFe.InfNFe.Total.ISSQNtot issqnTot = null;
		try {
			issqnTot = inf.getTotal().addNewISSQNtot();
		} catch (NullPointerException e) {
			log.error(
					"Erro na conversão do grupo '4100': obrigatória informação do grupo '4000'",
					e);
			throw new FalhaArquivoException(
					"Erro na conversão do grupo '4100': obrigatória informação do grupo '4000'");
		}
		int i = 0 /* nome do grupo */;
		if (StringUtils.isNotBlank(campos[++i])) {
			issqnTot.setVServ(campos[i]);
		}
		if (StringUtils.isNotBlank(campos[++i])) {
			issqnTot.setVBC(campos[i]);
		}
		if (StringUtils.isNotBlank(campos[++i])) {
			issqnTot.setVISS(campos[i]);
		}
		if (StringUtils.isNotBlank(campos[++i])) {
			issqnTot.setVPIS(campos[i]);
		}
		if (StringUtils.isNotBlank(campos[++i])) {
			issqnTot.setVCOFINS(campos[i]);
		}
		issqnTot.setDCompet(campos[++i]);
		if (StringUtils.isNotBlank(campos[++i])) {
			issqnTot.setVDeducao(campos[i]);
		}
		if (StringUtils.isNotBlank(campos[++i])) {
			issqnTot.setVOutro(campos[i]);
		}
		if (StringUtils.isNotBlank(campos[++i])) {
			issqnTot.setVDescIncond(campos[i]);
		}
		if (StringUtils.isNotBlank(campos[++i])) {
			issqnTot.setVDescCond(campos[i]);
		}
		if (StringUtils.isNotBlank(campos[++i])) {
			issqnTot.setVISSRet(campos[i]);
		}
		if (StringUtils.isNotBlank(campos[++i])) {
			issqnTot
					.setCRegTrib(TNFe.InfNFe.Total.ISSQNtot.CRegTrib.Enum.forString(campos[i]));
		}
	}

	/**
	 * Totais Retidos Gerar um grupo "retTrib" Campos: <br>
	 * 8;4200;retTrib<br>
	 * 4200;vRetPIS?;vRetCOFINS?;vRetCSLL?;vBCIRRF?;vIRRF?;vBCRetPrev?;vRetPrev?<br>
	 * Tag raiz: total<br>
	 * Identificador: Grupo de Retenções Tributárias
	 */
	@Override
	protected void grupo4200(String[] campos) throws FalhaArquivoException {
		String estrutura = "4200;vRetPIS?;vRetCOFINS?;vRetCSLL?;vBCIRRF?;vIRRF?;vBCRetPrev?;vRetPrev?";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
		TNFe.InfNFe.Total.RetTrib retTrib = null;
		try {
			retTrib = inf.getTotal().addNewRetTrib();
		} catch (NullPointerException e) {
			log
					.error(
							"Erro na conversão do grupo '4200': obrigatória informação do grupo '4000'",
							e);
			throw new FalhaArquivoException(
					"Erro na conversão do grupo '4200': obrigatória informação do grupo '4000'");
		}
		int i = 0 /* nome do grupo */;
		if (StringUtils.isNotBlank(campos[++i])) {
			retTrib.setVRetPIS(campos[i]);
		}
		if (StringUtils.isNotBlank(campos[++i])) {
			retTrib.setVRetCOFINS(campos[i]);
		}
		if (StringUtils.isNotBlank(campos[++i])) {
			retTrib.setVRetCSLL(campos[i]);
		}
		if (StringUtils.isNotBlank(campos[++i])) {
			retTrib.setVBCIRRF(campos[i]);
		}
		if (StringUtils.isNotBlank(campos[++i])) {
			retTrib.setVIRRF(campos[i]);
		}
		if (StringUtils.isNotBlank(campos[++i])) {
			retTrib.setVBCRetPrev(campos[i]);
		}
		if (StringUtils.isNotBlank(campos[++i])) {
			retTrib.setVRetPrev(campos[i]);
		}
	}

	/**
	 * Dados do Frete Tipo Gerar um grupo "Transp" Campos:<br>
	 * 10;5000;transp<br>
	 * Estutura: 5000;modFrete<br>
	 * Tag raiz: infNFe<br>
	 * Identificador: Modalidade do frete
	 */
	@Override
	protected void grupo5000(String[] campos) throws FalhaArquivoException {
		String estrutura = "5000;modFrete";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
		inf.addNewTransp().setModFrete(
				TNFe.InfNFe.Transp.ModFrete.Enum.forString(campos[1]));
	}

	/**
	 * Dados de tranportadora Tipo Gerar um grupo "Transporta" Campos:<br>
	 * 11;5100;Transporta<br>
	 * Estrutura: 5100;CNPJouCPF?;xNome?;IE?;xEnder?;xMun?;UF?<br>
	 * Tag raiz: transp<br>
	 * Identificador: Grupo Transportador
	 */
	@Override
	protected void grupo5100(String[] campos) throws FalhaArquivoException {
		String estrutura = "5100;CNPJouCPF?;xNome?;IE?;xEnder?;xMun?;UF?";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
		TNFe.InfNFe.Transp transp = null;
		try {
			transp = inf.getTransp();
		} catch (NullPointerException e) {
			log
					.error(
							"Erro na conversão do grupo '5100': obrigatória informação do grupo '5000'",
							e);
			throw new FalhaArquivoException(
					"Erro na conversão do grupo '5100': obrigatória informação do grupo '5000'");
		}
		TNFe.InfNFe.Transp.Transporta transporta = transp.addNewTransporta();
		int indice = 0 /* nome do grupo */;
		if (StringUtils.isNotBlank(campos[++indice])) {
			if (campos[indice].length() == 14) {
				transporta.setCNPJ(campos[indice]);
			} else if (campos[indice].length() == 11) {
				transporta.setCPF(campos[indice]);
			} else {
				throw new FalhaArquivoException(
						"Campo CNPJ/CPF em '2130' não contém valor válido: CNPJ (14 posições) ou CPF (11 posições).");
			}
		}
		if (StringUtils.isNotBlank(campos[++indice])) {
			transporta.setXNome(campos[indice]);
		}
		if (StringUtils.isNotBlank(campos[++indice])) {
			transporta.setIE(campos[indice]);
		}
		if (StringUtils.isNotBlank(campos[++indice])) {
			transporta.setXEnder(campos[indice]);
		}
		if (StringUtils.isNotBlank(campos[++indice])) {
			transporta.setXMun(campos[indice]);
		}
		if (StringUtils.isNotBlank(campos[++indice])) {
			transporta.setUF(TUf.Enum.forString(campos[indice]));
		}
	}

	/**
	 * Dados de retorno tributário do transporte Tipo Gerar um grupo "retTransp"
	 * Campos:<br>
	 * 15;5200;retTransp<br>
	 * Estrutura:5200;vServ;vBCRet;pICMSRet;vICMSRet;CFOP;cMunFG<br>
	 * Tag raiz: transp<br>
	 * Identificador: Retenção do ICMS no transporte
	 */
	@Override
	protected void grupo5200(String[] campos) throws FalhaArquivoException {
		String estrutura = "5200;vServ;vBCRet;pICMSRet;vICMSRet;CFOP;cMunFG";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
		TNFe.InfNFe.Transp transp = null;
		try {
			transp = inf.getTransp();
		} catch (NullPointerException e) {
			log
					.error(
							"Erro na conversão do grupo '5200': obrigatória informação do grupo '5000'",
							e);
			throw new FalhaArquivoException(
					"Erro na conversão do grupo '5200': obrigatória informação do grupo '5000'");
		}
		TNFe.InfNFe.Transp.RetTransp retTransp = transp.addNewRetTransp();
		int i = 1 /* primeiro campo após o nome do grupo */;
		retTransp.setVServ(campos[i++]);
		retTransp.setVBCRet(campos[i++]);
		retTransp.setPICMSRet(campos[i++]);
		retTransp.setVICMSRet(campos[i++]);
		retTransp.setCFOP(campos[i++]);
		retTransp.setCMunFG(campos[i]);
	}

}
