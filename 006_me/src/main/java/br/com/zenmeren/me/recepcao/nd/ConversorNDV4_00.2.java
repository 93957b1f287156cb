package br.com.zenmeren.me.recepcao.nd;

import br.com.zenmeren.conversor.txt.FalhaArquivoException;
import br.com.zenmeren.me.recepcao.ConversorUtil;
import br.com.zenmeren.nfe.TEndereco;
import br.com.zenmeren.nfe.TLocal;
import br.com.zenmeren.nfe.TNFe.InfNFe.AutXML;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Prod;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Prod.Arma;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Prod.DI;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Prod.DI.Adi;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Prod.DI.TpIntermedio;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Prod.DI.TpViaTransp;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Prod.DetExport;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Prod.DetExport.ExportInd;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Prod.GCred;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Prod.Med;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Prod.Rastro;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Prod.VeicProd;
import br.com.zenmeren.nfe.TUf;
import br.com.zenmeren.nfe.TUfEmi;

import org.apache.commons.lang3.StringUtils;

public class ConversorNDV4_00 extends AbstractConversorND {

	@Override
	protected void grupo2310(String[] campos) throws FalhaArquivoException {
		// The layout string drives validarCamposObrigatorios; fields ending in "?" are optional,
		// and the order here must match the index increments below.
		String estrutura = "2310;xLgr;nro;xCpl?;xBairro;cMun;xMun;UF;CEP?;cPais?;xPais?;fone?";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
		TEndereco enderDest = inf.getDest().addNewEnderDest();
		int i = 1;
		enderDest.setXLgr(campos[i++]);
		enderDest.setNro(campos[i++]);
		if (StringUtils.isNotBlank(campos[i]))
			enderDest.setXCpl(campos[i]);
		i++;
		enderDest.setXBairro(campos[i++]);
		enderDest.setCMun(campos[i++]);
		enderDest.setXMun(campos[i++]);
		enderDest.setUF(TUf.Enum.forString(campos[i++]));
		// CEP and the fields after it may be missing at the end of the line, hence the length
		// check.
		if (campos.length > i && StringUtils.isNotBlank(campos[i]))
			enderDest.setCEP(campos[i]);
		i++;
		if (campos.length > i && StringUtils.isNotBlank(campos[i]))
			enderDest.setCPais(campos[i]);
		i++;
		if (campos.length > i && StringUtils.isNotBlank(campos[i]))
			enderDest.setXPais(campos[i]);
		i++;
		if (campos.length > i && StringUtils.isNotBlank(campos[i]))
			enderDest.setFone(campos[i]);
	}

	@Override
	protected void grupo2400(String[] campos) throws FalhaArquivoException {
		setLocalEntregaRetirada(campos, "2400", inf.addNewRetirada());
	}

	@Override
	protected void grupo2500(String[] campos) throws FalhaArquivoException {
		setLocalEntregaRetirada(campos, "2500", inf.addNewEntrega());
	}
	
	/**
	 * Shared by pickup (2400) and delivery (2500); the group code is only used in the layout
	 * string and the error message, and the caller supplies the element to fill.
	 */
	protected void setLocalEntregaRetirada(String[] campos, String grupo, TLocal tLocal) throws FalhaArquivoException {
		String estrutura = grupo + ";"
				+ "CNPJouCPF?;xLgr;nro;xCpl?;xBairro;cMun;xMun;UF;xNome?;CEP?;cPais?;xPais?;fone?;email?;IE?";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
		int i = 1;
		// conforme a quantidade de digitos define se trata-se de um CNPJ ou CPF
		if (StringUtils.isNotBlank(campos[i])) {
			// The document type is chosen only by length: 14 characters go to CNPJ, 11 to CPF,
			// anything else rejects the line. A blank field sets neither.
			if (campos[i].length() == 14) {
				tLocal.setCNPJ(campos[i]);
			} else if (campos[i].length() == 11) {
				tLocal.setCPF(campos[i]);
			} else {
				throw new FalhaArquivoException("Campo CNPJ/CPF em '" + grupo + "' não contém valor válido: "
						+ "CNPJ (14 posições) ou CPF (11 posições).");
			}
		}
		// The index still advances past the CNPJ/CPF slot when it is blank, keeping the remaining
		// positions aligned with the layout.
		i++;
		tLocal.setXLgr(campos[i++]);
		tLocal.setNro(campos[i++]);
		if (StringUtils.isNotBlank(campos[i]))
			tLocal.setXCpl(campos[i]);
		i++;
		tLocal.setXBairro(campos[i++]);
		tLocal.setCMun(campos[i++]);
		tLocal.setXMun(campos[i++]);
		tLocal.setUF(TUf.Enum.forString(campos[i++]));
		// From xNome onward the trailing fields may be absent, so length is checked before each
		// access.
		if (campos.length > i && StringUtils.isNotBlank(campos[i]))
			tLocal.setXNome(campos[i]);
		i++;
		if (campos.length > i && StringUtils.isNotBlank(campos[i]))
			tLocal.setCEP(campos[i]);
		i++;
		if (campos.length > i && StringUtils.isNotBlank(campos[i]))
			tLocal.setCPais(campos[i]);
		i++;
		if (campos.length > i && StringUtils.isNotBlank(campos[i]))
			tLocal.setXPais(campos[i]);
		i++;
		if (campos.length > i && StringUtils.isNotBlank(campos[i]))
			tLocal.setFone(campos[i]);
		i++;
		if (campos.length > i && StringUtils.isNotBlank(campos[i]))
			tLocal.setEmail(campos[i]);
		i++;
		if (campos.length > i && StringUtils.isNotBlank(campos[i]))
			tLocal.setIE(campos[i]);
	}

	@Override
	protected void grupo2550(String[] campos) throws FalhaArquivoException {
		String estrutura = "2550;CNPJouCPF?";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
		int i = 1;
		// Unlike 2400/2500, only whitespace-only or empty input skips the group; any other value
		// creates an autXML element before its length is validated.
		if (!StringUtils.isWhitespace(campos[i])) {
			AutXML autXML = inf.addNewAutXML();
			// conforme a quantidade de digitos define se trata-se de um CNPJ ou CPF
			if (campos[i].length() == 14) {
				autXML.setCNPJ(campos[i]);
			} else if (campos[i].length() == 11) {
				autXML.setCPF(campos[i]);
			} else {
				throw new FalhaArquivoException("Campo CNPJ/CPF em '2550' não contém valor válido: "
						+ "CNPJ (14 posições) ou CPF (11 posições).");
			}
		}
	}

	@Override
	protected void grupo3000(String[] campos) throws FalhaArquivoException {
		String estrutura = 
				"3000;cProd;cEAN;xProd;NCM;NVE?;CEST?;indEscala?;CNPJFAB?;cBenef?;EXTIPI?;"
				+ "CFOP;uCom;qCom;vUnCom;vProd;cEANTrib?;uTrib;qTrib;vUnTrib?;"
				+ "vFrete?;vSeg?;vDesc?;vOutro?;indTot;xPed?;nItemPed?;nFCI?;"
				+ "cBarra?;cBarraTrib?;cCredPresumido?;pCredPresumido?;vCredPresumido?";
		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\;");
		// Every 3000 line opens a new item; nItem is the 1-based position of that item, so the
		// third 3000 line yields nItem "3". Later groups (3001 to 3030) always attach to the last
		// item created here, which makes line order significant.
		inf.addNewDet();
		int numDet = inf.getDetArray().length;
		Det det1 = inf.getDetArray(numDet - 1);
		det1.setNItem(Integer.toString(numDet));
		Prod produto = det1.addNewProd();
		int i = 1;
		produto.setCProd(campos[i++]);
		// A whitespace-only or empty cEAN is still written as an empty element rather than left
		// out.
		if (StringUtils.isWhitespace(campos[i]))
			produto.setCEAN(""); // Deliberadamente vazio
		else
			produto.setCEAN(campos[i]);
		i++;
		produto.setXProd(campos[i++]);
		produto.setNCM(campos[i++]);
		// NVE may repeat; several codes are given in one field separated by "##", and each becomes
		// its own NVE element in input order.
		if (StringUtils.isNotBlank(campos[i])) {
			String[] NVEArray = campos[i].split("##");
			for (String nve : NVEArray) {
				produto.addNVE(nve);
			}
		}
		i++;
		if (StringUtils.isNotBlank(campos[i]))
			produto.setCEST(campos[i]);
		i++;
		if (StringUtils.isNotBlank(campos[i]))
			produto.setIndEscala(Prod.IndEscala.Enum.forString(campos[i]));
		i++;
		if (StringUtils.isNotBlank(campos[i]))
			produto.setCNPJFab(campos[i]);
		i++;
		if (StringUtils.isNotBlank(campos[i]))
			produto.setCBenef(campos[i]);
		i++;
		if (StringUtils.isNotBlank(campos[i]))
			produto.setEXTIPI(campos[i]);
		i++;
		produto.setCFOP(campos[i++]);
		produto.setUCom(campos[i++]);
		produto.setQCom(campos[i++]);
		produto.setVUnCom(campos[i++]);
		produto.setVProd(campos[i++]);
		// Same rule as cEAN: the tax-unit barcode element is always present, empty when the field
		// is blank.
		if (StringUtils.isWhitespace(campos[i]))
			produto.setCEANTrib(""); // Deliberadamente vazio
		else
			produto.setCEANTrib(campos[i]);
		i++;
		produto.setUTrib(campos[i++]);
		produto.setQTrib(campos[i++]);
		if (StringUtils.isNotBlank(campos[i]))
			produto.setVUnTrib(campos[i]);
		i++;
		if (StringUtils.isNotBlank(campos[i]))
			produto.setVFrete(campos[i]);
		i++;
		if (StringUtils.isNotBlank(campos[i]))
			produto.setVSeg(campos[i]);
		i++;
		if (StringUtils.isNotBlank(campos[i]))
			produto.setVDesc(campos[i]);
		i++;
		if (StringUtils.isNotBlank(campos[i]))
			produto.setVOutro(campos[i]);
		i++;
		produto.setIndTot(Prod.IndTot.Enum.forString(campos[i++]));
		// From xPed onward the fields may be missing entirely from shorter lines, so each read
		// checks the array length first.
		if (campos.length > i  && StringUtils.isNotBlank(campos[i]))
			produto.setXPed(campos[i]);
		i++;
		if (campos.length > i && StringUtils.isNotBlank(campos[i]))
			produto.setNItemPed(campos[i]);
		i++;
		if (campos.length > i && StringUtils.isNotBlank(campos[i]))
			produto.setNFCI(campos[i]);
		i++;
		if (campos.length > i && StringUtils.isNotBlank(campos[i]))
			produto.setCBarra(campos[i]);
		i++;
		if (campos.length > i && StringUtils.isNotBlank(campos[i]))
			produto.setCBarraTrib(campos[i]);
		i++;
		// The presumed-credit fields are the last three of the line, so i must point at
		// cCredPresumido when this is called.
		preencherGCred(produto, campos, i);	
	}
	
	/**
	 * Builds one gCred per entry of cCredPresumido; the three fields are "##"-separated lists read
	 * in parallel by position, so "1##2" with "5##7" and "10##14" gives two groups: (1,5,10) and
	 * (2,7,14). The groups are only created when all three fields are non-blank.
	 */
	private void preencherGCred(Prod produto, String[] campos, int i) {
		if (campos.length > i 
				&& StringUtils.isNotBlank(campos[i])
				&& StringUtils.isNotBlank(campos[i + 1])
				&& StringUtils.isNotBlank(campos[i + 2])) {
			String[] cCredPresumidoArray = campos[i].split("##");
			String[] pCredPresumidoArray = campos[i + 1].split("##");
			String[] vCredPresumidoArray = campos[i + 2].split("##");
			for (int j = 0; j < cCredPresumidoArray.length; j++) {
				GCred gCred = produto.addNewGCred();
				gCred.setCCredPresumido(cCredPresumidoArray[j]);
				gCred.setPCredPresumido(pCredPresumidoArray[j]);
				gCred.setVCredPresumido(vCredPresumidoArray[j]);	
			}
		}
	}

	@Override
	protected void grupo3001(String[] campos) throws FalhaArquivoException {
		String estrutura = "3001;nDI;dDI;xLocDesemb;UFDesemb;dDesemb;"
				+ "tpViaTransp;vAFRMMM?;tpIntermedio;CNPJ?;CPF?;UFTerceiro?;cExportador";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
		// Import declarations attach to the last item's product; with no prior 3000 line the
		// lookup fails and the error names 3000 as required.
		DI di = null;
		try {
			int ultimoDet = inf.getDetArray().length - 1;
			di = inf.getDetArray(ultimoDet).getProd().addNewDI();
		} catch (IndexOutOfBoundsException e) {
			String msg = "problema na conversão do grupo '3001'";
			log.error(msg, e);
			// Out-of-range lookups are rethrown as IndexOutOfBoundsException with a group-specific
			// message, not as FalhaArquivoException.
			throw new IndexOutOfBoundsException(msg);
		} catch (NullPointerException e) {
			log.error("Erro na conversão do grupo '3001': obrigatória informação do grupo '3000'", e);
			throw new FalhaArquivoException("Erro na conversão do grupo '3001': obrigatória informação do grupo '3000'");
		}
		int i = 1;
		di.setNDI(campos[i++]);
		di.setDDI(campos[i++]);
		di.setXLocDesemb(campos[i++]);
		di.setUFDesemb(TUfEmi.Enum.forString(campos[i++]));
		di.setDDesemb(campos[i++]);
		di.setTpViaTransp(TpViaTransp.Enum.forString(campos[i++]));
		if (StringUtils.isNotBlank(campos[i]))
			di.setVAFRMM(campos[i]);
		i++;
		di.setTpIntermedio(TpIntermedio.Enum.forString(campos[i++]));
		if (StringUtils.isNotBlank(campos[i]))
			di.setCNPJ(campos[i]);
		i++;
		if (StringUtils.isNotBlank(campos[i]))
			di.setCPF(campos[i]);
		i++;
		if (StringUtils.isNotBlank(campos[i]))
			di.setUFTerceiro(TUfEmi.Enum.forString(campos[i]));
		i++;
		di.setCExportador(campos[i++]);
	}

	@Override
	protected void grupo3002(String[] campos) throws FalhaArquivoException {
		String estrutura = "3002;nAdicao?;nSeqAdic;cFabricante;vDescDI?;nDraw?";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
		Adi adicao = null;
		// An addition goes into the last DI of the last item, so a 3001 line must come before any
		// 3002.
		try {
			int sizeDet = inf.getDetArray().length;
			int sizeDI = inf.getDetArray(sizeDet - 1).getProd().getDIArray().length; 
			adicao = inf.getDetArray(sizeDet - 1).getProd().getDIArray(sizeDI - 1).addNewAdi();
		} catch (IndexOutOfBoundsException e) {
			String msg = "problema na conversão do grupo '3002'";
			log.error(msg, e);
			throw new IndexOutOfBoundsException(msg);
		} catch (NullPointerException e) {
			log.error("Erro na conversão do grupo '3002': obrigatória informação do grupo '3001'", e);
			throw new FalhaArquivoException("Erro na conversão do grupo '3002': obrigatória informação do grupo '3001'");
		}
		int i = 1;
		if (StringUtils.isNotBlank(campos[i]))
			adicao.setNAdicao(campos[i]);
		i++;
		adicao.setNSeqAdic(campos[i]);
		i++;
		adicao.setCFabricante(campos[i]);
		i++;
		if (campos.length > i && StringUtils.isNotBlank(campos[i]))
			adicao.setVDescDI(campos[i]);
		i++;
		if (StringUtils.isNotBlank(campos[i]))
			adicao.setNDraw(campos[i]);
	}

	@Override
	protected void grupo3005(String[] campos) throws FalhaArquivoException {
		String estrutura = "3005;nDraw?";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
		// A detExport is created only when nDraw is filled; 3007 lines attach to the last
		// detExport of the last item, so they depend on a preceding 3005 that produced one.
		if (StringUtils.isNotBlank(campos[1])) {
			int sizeDet = inf.getDetArray().length;
			inf.getDetArray(sizeDet - 1).getProd()
					.addNewDetExport()
					.setNDraw(campos[1]);
		}
	}

	@Override
	protected void grupo3007(String[] campos) throws FalhaArquivoException {
		String estrutura = "3007;nRE;chNFe;qExport";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
		// Indirect-export data joins the most recent detExport; several 3007 lines after one 3005
		// add several exportInd entries to it.
		int sizeDet = inf.getDetArray().length;
		int sizeDetExport = inf.getDetArray(sizeDet - 1).getProd().getDetExportArray().length;
		DetExport detExport = inf.getDetArray(sizeDet - 1).getProd().getDetExportArray(sizeDetExport - 1);
		ExportInd exportInd = detExport.addNewExportInd();
		
		int i = 1;
		exportInd.setNRE(campos[i++]);
		exportInd.setChNFe(campos[i++]);
		exportInd.setQExport(campos[i]);
	}

	@Override
	protected void grupo3008(String[] campos) throws FalhaArquivoException {
		String estrutura = "3008;nLote;qLote;dFab;dVal;cAgreg?";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
		int sizeDet = inf.getDetArray().length;
		// Each 3008 line adds another batch (rastro) to the last item; several lines give several
		// batches.
		Rastro rastro = inf.getDetArray(sizeDet - 1).getProd().addNewRastro();
		int i = 1;
		rastro.setNLote(campos[i++]);
		rastro.setQLote(campos[i++]);
		rastro.setDFab(campos[i++]);
		rastro.setDVal(campos[i++]);
		if (StringUtils.isNotBlank(campos[i]))
			rastro.setCAgreg(campos[i]);
	}

	@Override
	protected void grupo3010(String[] campos) throws FalhaArquivoException {
		String estrutura =
				"3010;tpOp;chassi;cCor;xCor;pot;cilin;pesoL;pesoB;nSerie;tpComb;"
					+ "nMotor;CMT;dist;anoMod;anoFab;tpPint;tpVeic;espVeic;VIN;"
					+ "condVeic;cMod;cCorDENATRAN;lota;tpRest";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
		// Vehicle data attaches to the last item; all 24 fields after the code are mandatory and
		// read in fixed order, with tpOp, VIN, condVeic and tpRest converted to their
		// enumerations.
		VeicProd veiculo = null;
		try {
			int sizeDet = inf.getDetArray().length;
			veiculo = inf.getDetArray(sizeDet - 1).getProd().addNewVeicProd();
		} catch (IndexOutOfBoundsException e) {
			String msg = "problema na conversão do grupo '3010'";
			log.error(msg, e);
			throw new IndexOutOfBoundsException(msg);
		} catch (NullPointerException e) {
			log.error("Erro na conversão do grupo '3010': obrigatória informação do grupo '3000'", e);
			throw new FalhaArquivoException("Erro na conversão do grupo '3010': obrigatória informação do grupo '3000'");
		}		
		int i = 1;
		veiculo.setTpOp(VeicProd.TpOp.Enum.forString(campos[i++]));
		veiculo.setChassi(campos[i++]);
		veiculo.setCCor(campos[i++]);
		veiculo.setXCor(campos[i++]);
		veiculo.setPot(campos[i++]);
		veiculo.setCilin(campos[i++]);
		veiculo.setPesoL(campos[i++]);
		veiculo.setPesoB(campos[i++]);
		veiculo.setNSerie(campos[i++]);
		veiculo.setTpComb(campos[i++]);
		veiculo.setNMotor(campos[i++]);
		veiculo.setCMT(campos[i++]);
		veiculo.setDist(campos[i++]);
		veiculo.setAnoMod(campos[i++]);
		veiculo.setAnoFab(campos[i++]);
		veiculo.setTpPint(campos[i++]);
		veiculo.setTpVeic(campos[i++]);
		veiculo.setEspVeic(campos[i++]);
		veiculo.setVIN(VeicProd.VIN.Enum.forString(campos[i++]));
		veiculo.setCondVeic(VeicProd.CondVeic.Enum.forString(campos[i++]));
		veiculo.setCMod(campos[i++]);
		veiculo.setCCorDENATRAN(campos[i++]);
		veiculo.setLota(campos[i++]);
		veiculo.setTpRest(VeicProd.TpRest.Enum.forString(campos[i]));
	}

	@Override
	protected void grupo3020(String[] campos) throws FalhaArquivoException {
		String estrutura = "3020;cProdANVISA;vPMC;xMotivoIsencao?";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
		// Medicine data attaches to the last item; xMotivoIsencao may be absent from the line,
		// hence the length check.
		Med med = null;
		try {
			int sizeDet = inf.getDetArray().length;
			med = inf.getDetArray(sizeDet - 1).getProd().addNewMed();
		} catch (IndexOutOfBoundsException e) {
			String msg = "problema na conversão do grupo '3020'";
			log.error(msg, e);
			throw new IndexOutOfBoundsException(msg);
		} catch (NullPointerException e) {
			log.error("Erro na conversão do grupo '3020': obrigatória informação do grupo '3000'", e);
			throw new FalhaArquivoException("Erro na conversão do grupo '3020': obrigatória informação do grupo '3000'");
		}
		int i = 1;
		med.setCProdANVISA(campos[i++]);
		med.setVPMC(campos[i++]);
		if (campos.length > i && StringUtils.isNotBlank(campos[i]))
			med.setXMotivoIsencao(campos[i]);
	}

	@Override
	protected void grupo3030(String[] campos) throws FalhaArquivoException {
		String estrutura = "3030;tpArma;nSerie;nCano;descr";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
		// Weapon data attaches to the last item; all four fields are mandatory, and tpArma is
		// converted to its enumeration.
		Arma arma = null;
		try {
			int sizeDet = inf.getDetArray().length;
			arma = inf.getDetArray(sizeDet - 1).getProd().addNewArma();
		} catch (IndexOutOfBoundsException e) {
			String msg = "problema na conversão do grupo '3030'";
			log.error(msg, e);
			throw new IndexOutOfBoundsException(msg);
		} catch (NullPointerException e) {
			log.error("Erro na conversão do grupo '3030': obrigatória informação do grupo '3000'", e);
			throw new FalhaArquivoException("Erro na conversão do grupo '3030': obrigatória informação do grupo '3000'");
		}
		int i = 1;
		arma.setTpArma(Arma.TpArma.Enum.forString(campos[i++]));
		arma.setNSerie(campos[i++]);
		arma.setNCano(campos[i++]);
		arma.setDescr(campos[i]);
	}

}
