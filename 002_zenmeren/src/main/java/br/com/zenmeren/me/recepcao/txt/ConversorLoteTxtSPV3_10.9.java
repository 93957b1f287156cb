package br.com.zenmeren.me.recepcao.txt;

import br.com.zenmeren.conversor.txt.ConversorTxtXml;
import br.com.zenmeren.conversor.txt.FalhaArquivoException;
import br.com.zenmeren.me.recepcao.ConversorUtil;
import br.com.zenmeren.nfe.TEnviNFe;
import br.com.zenmeren.nfe.TNFe;
import br.com.zenmeren.nfe.TProtNFe;
import br.com.zenmeren.nfe.TRetConsReciNFe;
import br.com.zenmeren.nfe.TUfEmi;
import br.com.zenmeren.xml.ApacheXmlbeansUtil;
import br.inf.portalfiscal.nfe2_00.RetConsReciNFeDocument;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class ConversorLoteTxtSPV3_10 extends ConversorTxtXml {

	private static final Logger LOGGER = Logger
			.getLogger(ConversorLoteTxtSPV3_10.class);

	//
	// ########################### M E M B R O S  #########################
	//
	/** campo de envio da NFe. */
	protected final TEnviNFe envi = enviDoc.addNewEnviNFe();

	/** campo NFe. */
	protected final TNFe.InfNFe inf = envi.addNewNFe().addNewInfNFe();

	/** quantidade de volumes transportados. */
	int sizeVol = 0;

	/** possui dados de cobrança. */
	boolean possuiDadosDeCobranca = false;

	//
	// ############################ G R U P O S #############################
	//

	//
	// PROCESSAR GRUPO X26
	//
	void grupoX26(String[] campos) throws FalhaArquivoException {
		// A trailing "?" marks an optional field; fields without it are checked by
		// validarCamposObrigatorios before any value is read.
		final String estrutura = "X26|qVol?|esp?|marca?|nVol?|pesoL?|pesoB?";
		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura,
				"\\|");

		try {
			TNFe.InfNFe.Transp.Vol vol = inf.getTransp().addNewVol();
			int i = 1;
			if (StringUtils.isNotBlank(campos[i])) 
				vol.setQVol(campos[i]);
			i++; 
			if (StringUtils.isNotBlank(campos[i])) 
				vol.setEsp(campos[i]);
			i++; 
			if (StringUtils.isNotBlank(campos[i])) 
				vol.setMarca(campos[i]);
			i++; 
			if (StringUtils.isNotBlank(campos[i])) 
				vol.setNVol(campos[i]);
			i++; 
			if (StringUtils.isNotBlank(campos[i])) 
				vol.setPesoL(campos[i]);
			i++; 
			if (StringUtils.isNotBlank(campos[i])) 
				vol.setPesoB(campos[i]);
		} catch (NullPointerException e) {
			LOGGER.error("Erro na conversao do grupo 'X26': obrigatoria informacao do grupo 'X'", e);
			throw new FalhaArquivoException(
					"Erro na conversao do grupo 'X26': obrigatoria informacao do grupo 'X'");
		}
	}

	//
	// PROCESSAR GRUPO X33
	//
	void grupoX33(String[] campos) throws FalhaArquivoException {
		final String estrutura = "X33|nLacre";
		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura,
				"\\|");

		try {
			// Seals attach to the volume at index sizeVol - 1, so an X33 line must follow the X26
			// volume it belongs to; a missing transport group surfaces as a null and is reported
			// as a file failure.
			TNFe.InfNFe.Transp.Vol volume = inf.getTransp().getVolArray(sizeVol - 1);
			TNFe.InfNFe.Transp.Vol.Lacres lacres = volume.addNewLacres();
			lacres.setNLacre(campos[1]);
		} catch (NullPointerException e) {
			LOGGER.error("Erro na conversao do grupo 'X33': obrigatoria informacao do grupo 'X26'", e);
			throw new FalhaArquivoException(
					"Erro na conversao do grupo 'X33': obrigatoria informacao do grupo 'X26'");
		}
	}

	//
	// ##################################################################
	// ############################ GRUPO Y #############################
	// ##################################################################
	//

	//
	// PROCESSAR GRUPO Y
	//
	void grupoY(String[] campos) throws FalhaArquivoException {
		// Y carries no data; it only opens the collection group that Y02 and Y07 fill.
		final String estrutura = "Y|";
		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura,
				"\\|");

		// Each Y line adds a collection group.
		inf.addNewCobr();
	}

	//
	// PROCESSAR GRUPO Y02
	//
	void grupoY02(String[] campos) throws FalhaArquivoException {
		final String estrutura = "Y02|nFat?|vOrig?|vDesc?|vLiq?";
		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura,
				"\\|");

		try {
			// getCobr() is null until a Y line has been processed; the resulting null pointer is
			// turned into the Y-group error below.
			TNFe.InfNFe.Cobr.Fat fatura = inf.getCobr().addNewFat();
			int i = 1;
			if (StringUtils.isNotBlank(campos[i])) 
				fatura.setNFat(campos[i]);
			i++; 
			if (StringUtils.isNotBlank(campos[i])) 
				fatura.setVOrig(campos[i]);
			i++; 
			if (StringUtils.isNotBlank(campos[i])) 
				fatura.setVDesc(campos[i]);
			i++;
			if (StringUtils.isNotBlank(campos[i])) 
				fatura.setVLiq(campos[i]);
			
			// The flag is set only when an invoice line succeeds, so
			// tratarAusenciaDosDadosDeCobranca can later drop a Y group that received neither
			// invoice nor installment.
			possuiDadosDeCobranca = true;
		} catch (NullPointerException e) {
			LOGGER.error("Erro na conversao do grupo 'Y02': obrigatoria informacao do grupo 'Y'", e);
			throw new FalhaArquivoException(
					"Erro na conversao do grupo 'Y02': obrigatoria informacao do grupo 'Y'");
		}
	}

	//
	// PROCESSAR GRUPO Y07
	//
	void grupoY07(String[] campos) throws FalhaArquivoException {
		final String estrutura = "Y07|nDup?|dVenc?|vDup";
		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura,
				"\\|");

		try {
			TNFe.InfNFe.Cobr.Dup duplicatas = inf.getCobr().addNewDup();
			int i = 1;
			if (StringUtils.isNotBlank(campos[i])) 
				duplicatas.setNDup(campos[i]);
			i++; 
			if (StringUtils.isNotBlank(campos[i])) 
				duplicatas.setDVenc(campos[i]);
			i++; 
			if (StringUtils.isNotBlank(campos[i])) 
				duplicatas.setVDup(campos[i]);
			
			// Any installment also counts as billing data, so the collection group is kept even
			// without a Y02 invoice.
			possuiDadosDeCobranca = true;
		} catch (NullPointerException e) {
			LOGGER.error("Erro na conversao do grupo 'Y07': obrigatoria informacao do grupo 'Y'", e);
			throw new FalhaArquivoException(
					"Erro na conversao do grupo 'Y07': obrigatoria informacao do grupo 'Y'");
		}
	}

	//
	// ##################################################################
	// ############################ GRUPO YA #############################
	// ##################################################################
	//

	/**
	 * processamento do grupo YA.
	 * 
	 * @param campos
	 * @throws FalhaArquivoException
	 */
	protected void grupoYA(String[] campos) throws FalhaArquivoException {
		final String estrutura = "YA|tPag|vPag|card?|tpIntegra?|CNPJ?|tBand?|cAut?";
		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura,
				"\\|");

		TNFe.InfNFe.Pag pag = inf.addNewPag();
		int i = 1;
		// forString yields null for a code outside the enumeration; validarCampoEnumerado receives
		// the raw text so the failure can name group YA and field tPag.
		TNFe.InfNFe.Pag.TPag.Enum enumTpag = TNFe.InfNFe.Pag.TPag.Enum.forString(campos[i]);
		ApacheXmlbeansUtil.validarCampoEnumerado(enumTpag,
				TNFe.InfNFe.Pag.TPag.class, campos[i], "YA", "tPag");
		pag.setTPag(enumTpag);
		i++;
		pag.setVPag(campos[i++]);
		// pula o campo "card"
		i++;
		// An empty tpIntegra skips CNPJ, tBand and cAut as well, even if they are filled.
		if (StringUtils.isNotBlank(campos[i])) {
			TNFe.InfNFe.Pag.Card card = pag.addNewCard();
			TNFe.InfNFe.Pag.Card.TpIntegra.Enum enumTpIntegra = TNFe.InfNFe.Pag.Card.TpIntegra.Enum
					.forString(campos[i]);
			ApacheXmlbeansUtil.validarCampoEnumerado(enumTpIntegra,
							TNFe.InfNFe.Pag.Card.TpIntegra.class, campos[i],
							"YA", "tpIntegra");
			card.setTpIntegra(enumTpIntegra);
			i++; 
			if (StringUtils.isNotBlank(campos[i])) 
				card.setCNPJ(campos[i]);
			i++; 
			if (StringUtils.isNotBlank(campos[i])) {
				TNFe.InfNFe.Pag.Card.TBand.Enum enumTBand = TNFe.InfNFe.Pag.Card.TBand.Enum
						.forString(campos[i]);
				ApacheXmlbeansUtil.validarCampoEnumerado(enumTBand,
						TNFe.InfNFe.Pag.Card.TBand.class, campos[i], "YA",
						"tBand");
				card.setTBand(enumTBand);
			}
			i++; 
			if (StringUtils.isNotBlank(campos[i])) 
				card.setCAut(campos[i]);
		}
	}

	//
	// ##################################################################
	// ############################ GRUPO Z #############################
	// ##################################################################
	//

	//
	// PROCESSAR GRUPO Z
	//
	void grupoZ(String[] campos) throws FalhaArquivoException {
		final String estrutura = "Z|infAdFisco?|infCpl?";
		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura,
				"\\|");

		// Z always adds a new additional-information group; values are trimmed and blank ones are
		// left unset.
		TNFe.InfNFe.InfAdic infAdic = inf.addNewInfAdic();
		int i = 1;
		if (StringUtils.isNotBlank(campos[i])) 
			infAdic.setInfAdFisco(campos[i].trim());	
		i++; 
		if (StringUtils.isNotBlank(campos[i]))  
			infAdic.setInfCpl(campos[i].trim());
	}

	//
	// PROCESSAR GRUPO Z04
	//
	void grupoZ04(String[] campos) throws FalhaArquivoException {
		final String estrutura = "Z04|xCampo|xTexto";
		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura,
				"\\|");

		// Z04, Z07 and Z10 create the additional-information group on demand, so they may appear
		// without a preceding Z line; the catch blocks below keep the Z-group message for any
		// other null.
		if (inf.getInfAdic() == null)
			inf.addNewInfAdic();
		try {
			TNFe.InfNFe.InfAdic.ObsCont obsCont = inf.getInfAdic().addNewObsCont();
			int i = 1;
			obsCont.setXCampo(campos[i++].trim()); 
			obsCont.setXTexto(campos[i ].trim());
		} catch (NullPointerException e) {
			LOGGER.error("Erro na conversao do grupo 'Z04': obrigatoria informacao do grupo 'Z'", e);
			throw new FalhaArquivoException(
					"Erro na conversao do grupo 'Z04': obrigatoria informacao do grupo 'Z'");
		}
	}

	//
	// PROCESSAR GRUPO Z07
	//
	void grupoZ07(String[] campos) throws FalhaArquivoException {
		final String estrutura = "Z07|xCampo|xTexto";
		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura,
				"\\|");

		if (inf.getInfAdic() == null)
			inf.addNewInfAdic();

		try {
			TNFe.InfNFe.InfAdic.ObsFisco obsFisco = inf.getInfAdic().addNewObsFisco();
			int i = 1;
			obsFisco.setXCampo(campos[i++].trim());
			obsFisco.setXTexto(campos[i].trim());
		} catch (NullPointerException e) {
			LOGGER.error("Erro na conversao do grupo 'Z07': obrigatoria informacao do grupo 'Z'", e);
			throw new FalhaArquivoException(
					"Erro na conversao do grupo 'Z07': obrigatoria informacao do grupo 'Z'");
		}
	}

	//
	// PROCESSAR GRUPO Z10
	//
	void grupoZ10(String[] campos) throws FalhaArquivoException {
		final String estrutura = "Z10|nProc|indProc|tpAto?|";
		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura,
				"\\|");

		if (inf.getInfAdic() == null)
			inf.addNewInfAdic();

		try {
			TNFe.InfNFe.InfAdic.ProcRef infProcNFe = inf.getInfAdic().addNewProcRef();
			int i = 1;
			infProcNFe.setNProc(campos[i++]);
			// The value is trimmed before lookup, while the untrimmed text goes to the validation
			// message so the error shows the field as received.
			TNFe.InfNFe.InfAdic.ProcRef.IndProc.Enum indProc = TNFe.InfNFe.InfAdic.ProcRef.IndProc.Enum.forString(campos[i].trim());
			ApacheXmlbeansUtil.validarCampoEnumerado(indProc,
					TNFe.InfNFe.InfAdic.ProcRef.IndProc.class, campos[i],
					"Z10", "indProc");
			infProcNFe.setIndProc(indProc);
			i++;
			// tpAto is optional in the layout; the trimmed value is passed to forString and stored
			// without the enumeration check used for indProc.
			TNFe.InfNFe.InfAdic.ProcRef.TpAto.Enum enumTpAto = TNFe.InfNFe.InfAdic.ProcRef.TpAto.Enum.forString(campos[i].trim());
			infProcNFe.setTpAto(enumTpAto);
		} catch (NullPointerException e) {
			LOGGER.error("Erro na conversao do grupo 'Z10': obrigatoria informacao do grupo 'Z'", e);
			throw new FalhaArquivoException(
					"Erro na conversao do grupo 'Z10': obrigatoria informacao do grupo 'Z'");
		}
	}

	//
	// PROCESSAR GRUPO ZA
	//
	void grupoZA(String[] campos) throws FalhaArquivoException {
		final String estrutura = "ZA|UFSaidaPais|xLocExporta|xLocDespacho?";
		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura,
				"\\|");

		TNFe.InfNFe.Exporta exporta = inf.addNewExporta();
		int i = 1;
		// The state of departure must be one of the TUfEmi codes; an unknown code yields null and
		// is rejected by the check below.
		TUfEmi.Enum enumUfSaidaPais = TUfEmi.Enum.forString(campos[i]);
		ApacheXmlbeansUtil.validarCampoEnumerado(enumUfSaidaPais, TUfEmi.class,
				campos[i], "ZA", "UFSaidaPais");
		exporta.setUFSaidaPais(enumUfSaidaPais);
		i++; 
		// xLocExporta is mandatory and trimmed; the index then moves on to the optional
		// xLocDespacho.
		exporta.setXLocExporta(campos[i++].trim());
		if (StringUtils.isNotBlank(campos[i])) 
			exporta.setXLocDespacho(campos[i].trim());			
	}

	//
	// PROCESSAR GRUPO ZB
	//
	void grupoZB(String[] campos) throws FalhaArquivoException {
		final String estrutura = "ZB|xNEmp?|xPed?|xCont?";
		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura,
				"\\|");

		TNFe.InfNFe.Compra compra = inf.addNewCompra();
		int i = 1;
		
		if (StringUtils.isNotBlank(campos[i])) 
			compra.setXNEmp(campos[i]);
		i++; 
		if (StringUtils.isNotBlank(campos[i])) 
			compra.setXPed(campos[i]);
		i++; 
		if (StringUtils.isNotBlank(campos[i])) 
			compra.setXCont(campos[i]);
	}

	//
	// PROCESSAR GRUPO ZC e ZC01
	//
	void grupo_ZC01_ZC(String grupo, String[] campos) throws FalhaArquivoException {
		// The same layout serves both ZC and ZC01 lines; only the leading group name changes, so
		// both are validated with eight mandatory fields.
		final String estrutura = grupo
				+ "|safra|ref|qTotMes|qTotAnt|qTotGer|vFor|vTotDed|vLiqFor";
		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura,
				"\\|");

		TNFe.InfNFe.Cana regAqCana = inf.addNewCana();
		int i = 1;
		regAqCana.setSafra(campos[i++]);
		regAqCana.setRef(campos[i++]);
		regAqCana.setQTotMes(campos[i++]);
		regAqCana.setQTotAnt(campos[i++]);
		regAqCana.setQTotGer(campos[i++]);
		regAqCana.setVFor(campos[i++]);
		regAqCana.setVTotDed(campos[i++]);
		regAqCana.setVLiqFor(campos[i++]);
	}

	//
	// PROCESSAR GRUPO ZC04
	//
	void grupoZC04(String[] campos) throws FalhaArquivoException {
		final String estrutura = "ZC04|dia|qtde";
		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura,
				"\\|");

		try {
			// getCana() is null until a ZC or ZC01 line has been processed; the null pointer is
			// reported as a ZC01 dependency.
			TNFe.InfNFe.Cana.ForDia dias = inf.getCana().addNewForDia();
			int i = 1;
			dias.setDia(campos[i++]);
			dias.setQtde(campos[i]);

		} catch (NullPointerException e) {
			LOGGER.error("Erro na conversao do grupo 'ZC04': obrigatoria informacao do grupo 'ZC01'", e);
			throw new FalhaArquivoException(
					"Erro na conversao do grupo 'ZC04': obrigatoria informacao do grupo 'ZC01'");
		}
	}

	//
	// PROCESSAR GRUPO ZC10
	//
	void grupoZC10(String[] campos) throws FalhaArquivoException {
		final String estrutura = "ZC10|xDed|vDed";
		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura,
				"\\|");

		try {
			// Deductions follow the same rule as ZC04: the sugar-cane group must already exist.
			TNFe.InfNFe.Cana.Deduc deducoes = inf.getCana().addNewDeduc();
			int i = 1;
			deducoes.setXDed(campos[i++]);
			deducoes.setVDed(campos[i]);
		} catch (NullPointerException e) {
			LOGGER.error("Erro na conversao do grupo 'ZC10': obrigatoria informacao do grupo 'ZC01'", e);
			throw new FalhaArquivoException(
					"Erro na conversao do grupo 'ZC10': obrigatoria informacao do grupo 'ZC01'");
		}
	}

	/**
	 * processa o grupo OOBJBOL. Informações referentes ao boleto
	 * 
	 * @param campos
	 * @throws FalhaArquivoException
	 */
	void grupoOOBJBOL(String[] campos) throws FalhaArquivoException {
		// OOBJBOL carries no data; it only opens the boleto list that OOBJBOL01 lines fill.
		final String estrutura = "OOBJBOL|";
		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura,
				"\\|");
		envi.getNFe().addNewBoletos();
	}
	
	/**
	 * processa o grupo OOBJBOL01. Informações referentes ao boleto
	 * 
	 * @param campos
	 * @throws FalhaArquivoException
	 */
	void grupoOOBJBOL01(String[] campos) throws FalhaArquivoException {
		final String estrutura = "OOBJBOL01|nomeBanco|codigoBanco|codigoBarras|codigoBarrasFormatado|localPgto?|dataVencimento|cedente|agenciaCodigoCedente|numeroDocumento|especie?|aceite?|dataProcessamento?|nossoNumero?|cip?|carteira|moeda?|valorDuplicata|cndRepresentante?|cdCliente?|nnfe?| instrucao1?|instrucao2?|instrucao3?|instrucao4?|instrucao5?|instrucao6?|instrucao7?|instrucao8?|sacadoIdentificacao|sacadoEndereco?|sacadoTelefone?|descontoAbatimento?";
		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura,
				"\\|");

		try {
			// getBoletos() is null until an OOBJBOL line has been processed, and the catch reports
			// that dependency.
			TNFe.Boletos.Boleto informacoesBoleto = envi.getNFe().getBoletos().addNewBoleto();
			// Fields are read strictly by position following the OOBJBOL01 layout; mandatory ones
			// are copied unconditionally and optional ones only when not blank, so inserting a
			// field means shifting every index after it.
			int i = 1;
			informacoesBoleto.setNomeBanco(campos[i++]);
			informacoesBoleto.setCodigoBanco(campos[i++]);
			informacoesBoleto.setCodigoBarras(campos[i++]);
			informacoesBoleto.setCodigoBarrasFormatado(campos[i++]);
			if (StringUtils.isNotBlank(campos[i])) 
				informacoesBoleto.setLocalPgto(campos[i]);
			i++;
			informacoesBoleto.setDataVencimento(campos[i++]); 
			informacoesBoleto.setCedente(campos[i++]); 
			informacoesBoleto.setAgenciaCodigoCedente(campos[i++]);
			informacoesBoleto.setNumeroDocumento(campos[i++]); 
			if (StringUtils.isNotBlank(campos[i])) 
				informacoesBoleto.setEspecie(campos[i]);
			i++; 
			if (StringUtils.isNotBlank(campos[i])) 
				informacoesBoleto.setAceite(campos[i]);
			i++; 
			if (StringUtils.isNotBlank(campos[i])) 
				informacoesBoleto.setDataProcessamento(campos[i]);
			i++; 
			if (StringUtils.isNotBlank(campos[i])) 
				informacoesBoleto.setNossoNumero(campos[i]);
			i++; 
			if (StringUtils.isNotBlank(campos[i])) 
				informacoesBoleto.setCip(campos[i]);
			i++; 
			informacoesBoleto.setCarteira(campos[i++]);
			if (StringUtils.isNotBlank(campos[i])) 
				informacoesBoleto.setMoeda(campos[i]);
			i++;
			informacoesBoleto.setValorDuplicata(campos[i++]);
			if (StringUtils.isNotBlank(campos[i])) 
				informacoesBoleto.setCndRepresentante(campos[i]); 
			i++; 
			if (StringUtils.isNotBlank(campos[i])) 
				informacoesBoleto.setCdCliente(campos[i]);
			i++; 
			if (StringUtils.isNotBlank(campos[i])) 
				informacoesBoleto.setNnfe(campos[i]);
			i++; 
			if (StringUtils.isNotBlank(campos[i])) 
				informacoesBoleto.setInstrucao1(campos[i]);		
			i++; 
			if (StringUtils.isNotBlank(campos[i])) 
				informacoesBoleto.setInstrucao2(campos[i]);
			i++; 
			if (StringUtils.isNotBlank(campos[i])) 
				informacoesBoleto.setInstrucao3(campos[i]);
			i++; 
			if (StringUtils.isNotBlank(campos[i])) 
				informacoesBoleto.setInstrucao4(campos[i]);
			i++; 
			if (StringUtils.isNotBlank(campos[i])) 
				informacoesBoleto.setInstrucao5(campos[i]);
			i++; 
			if (StringUtils.isNotBlank(campos[i])) 
				informacoesBoleto.setInstrucao6(campos[i]);
			i++; 
			if (StringUtils.isNotBlank(campos[i])) 
				informacoesBoleto.setInstrucao7(campos[i]);
			i++;
			if (StringUtils.isNotBlank(campos[i])) 
				informacoesBoleto.setInstrucao8(campos[i]);
			// After the eight instruction fields the index sits at sacadoIdentificacao, the next
			// mandatory field.
			i++; 
			informacoesBoleto.setSacadoIdentificacao(campos[i++]); 
			if (StringUtils.isNotBlank(campos[i])) 
				informacoesBoleto.setSacadoEndereco(campos[i]);
			i++; 
			if (StringUtils.isNotBlank(campos[i])) 
				informacoesBoleto.setSacadoTelefone(campos[i]);
			i++; 
			if (StringUtils.isNotBlank(campos[i])) 
				informacoesBoleto.setDescontoAbatimento(campos[i]);
		} catch (NullPointerException e) {
			LOGGER.error("Erro na conversao do grupo 'OOBJBOL01': obrigatoria informacao do grupo 'OOBJBOL'", e);
			throw new FalhaArquivoException(
					"Erro na conversao do grupo 'OOBJBOL01': obrigatoria informacao do grupo 'OOBJBOL'");
		}
	}
	
	/**
	 * gera o texto de retorno a partir do recibo do lote.
	 * 
	 * @param retDoc
	 * @return
	 */
	public static String gerarTxtRetornoEnvio(RetConsReciNFeDocument retDoc) {
		// The result is cast to the protocol type used by this converter.
		TRetConsReciNFe ret = (TRetConsReciNFe) retDoc.getRetConsReciNFe();
		// Starting capacity of 2 * 1024 = 2048 characters; the builder grows as needed for larger
		// batches.
		StringBuilder sb = new StringBuilder(2 * 1024);
		sb.append("A|");
		sb.append(ret.getIdLote()).append("|");
		sb.append(ret.getOrigemResp().toString()).append("|");
		// Optional values are written as empty text so each record keeps a fixed number of
		// pipe-separated positions.
		sb.append(ret.getNRec() != null ? ret.getNRec() : "").append("|");
		sb.append(ret.getCStat()).append("|");
		// A pipe in the reason text would be read as a field separator, so each one is replaced by
		// "(ou)".
		sb.append(
				ret.getXMotivo() != null ? ret.getXMotivo().replaceAll("\\|",
						"(ou)") : "").append("|");
		sb.append(ret.getCUF() != null ? ret.getCUF().toString() : "")
				.append("|");
		// The header record A is closed with CRLF; B records follow it, one per protocol, each
		// ending in a pipe with no line break added.
		sb.append("\r\n");

		// The loop variable inf shadows the class field inf; inside the loop it refers to the
		// protocol information.
		List<TProtNFe> protlist = Arrays.asList(ret.getProtNFeArray());
		for (TProtNFe prot : protlist) {
			TProtNFe.InfProt inf = prot.getInfProt();
			sb.append("B|");
			sb.append(inf.getChNFe()).append("|");
			sb.append(inf.getSerie()).append("|");
			sb.append(inf.getNNF()).append("|");
			sb.append(inf.getDhRecbto()).append("|");
			sb.append(inf.getNProt() != null ? inf.getNProt() : "").append("|");
			sb.append(inf.getDigVal() != null ? (Object) inf.getDigVal() : "").append(
					"|");
			sb.append(inf.getCStat()).append("|");
			sb
					.append(
							inf.getXMotivo() != null ? inf.getXMotivo()
									.replaceAll("\\|", "(ou)") : "").append(
							"|");
		}
		return sb.toString();

	}

	// remove o grupo de cobranca quando nenhuma fatura ou duplicata foi informada
	private void tratarAusenciaDosDadosDeCobranca() {
		// Removes a collection group opened by a Y line when no Y02 or Y07 line filled it, so no
		// empty group is written out.
		if (!possuiDadosDeCobranca) {
			if(inf.isSetCobr())					
				inf.unsetCobr();				
		}
	}
}
