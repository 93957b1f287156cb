package br.com.zenmeren.me.recepcao.nd;

import br.com.zenmeren.conversor.txt.FalhaArquivoException;
import br.com.zenmeren.nfe.TNFe;
import br.com.zenmeren.nfe.TUf;
import br.com.zenmeren.nfe.TUfEmi;
import br.com.zenmeren.nfe.TVeiculo;

import org.apache.commons.lang3.StringUtils;

// Overrides that convert the text groups from 5300 onward (transport, billing, payment,
// additional information, export, purchase, sugar cane, intermediary and observation items)
// into the invoice model.
public class ConversorNDV4_00 extends AbstractConversorND {
	
	@Override
	protected void grupo5300 (String[] campos)
		throws FalhaArquivoException
	{
		String estrutura = "5300;placa;UF?;RNTC?";

		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
		
		TNFe.InfNFe.Transp transp = null;
		
		// A missing transport object is detected by catching the NullPointerException rather than
		// by a null check, and is reported as a missing 5000 group. This only works if getTransp()
		// itself throws; if it returns null, the failure moves to the next line, outside the
		// catch.
		try {
			transp = inf.getTransp();
		} catch (NullPointerException e) {
			log.error("Erro na conversão do grupo '5300': obrigatória informação do grupo '5000'", e);
			throw new FalhaArquivoException("Erro na conversão do grupo '5300': obrigatória informação do grupo '5000'");
		}
		
		TVeiculo veicTransp = transp.addNewVeicTransp();
		
		int i = 1;		
		
		veicTransp.setPlaca(campos[i]);
		++i;
		
		// UF and RNTC are optional trailing fields: the length check allows records like
		// "5300;ABC1234" with no trailing separators, and blank values leave the element unset.
		if ( campos.length > i && StringUtils.isNotBlank(campos[i]) ) 
		veicTransp.setUF(TUf.Enum.forString(campos[i]));
		
		++i;
		if ( campos.length > i && StringUtils.isNotBlank(campos[i]) ) 
		veicTransp.setRNTC(campos[i]);
	}
	
	
	@Override
	protected void grupo5400 (String[] campos)
		throws FalhaArquivoException
	{
		String estrutura = "5400;placa;UF?;RNTC?";
		
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
		TNFe.InfNFe.Transp transp = null;

		try {
			transp = inf.getTransp();
		} catch (NullPointerException e) {
			log.error("Erro na conversão do grupo '5400': obrigatória informação do grupo '5000'", e);
			throw new FalhaArquivoException("Erro na conversão do grupo '5400': obrigatória informação do grupo '5000'");
		}
		
		// Each 5400 record adds one more trailer entry, so the order of records in the file is the
		// order of the trailers.
		TVeiculo reboque = transp.addNewReboque();
		int i = 1;
		
		reboque.setPlaca(campos[i]);
		
		++i;
		if ( campos.length > i && StringUtils.isNotBlank(campos[i]) ) 
		reboque.setUF(TUf.Enum.forString(campos[i]));
		
		++i;
		if ( campos.length > i && StringUtils.isNotBlank(campos[i]) ) 
		reboque.setRNTC(campos[i]);
	}
	
	@Override
	protected void grupo5500 (String[] campos)
		throws FalhaArquivoException
	{
		String estrutura = "5500;vagao?";
		
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
		
		// The transport lookup happens only when a value is present, so a blank "5500;" record is
		// accepted even without a 5000 group.
		if ( campos.length > 1 && StringUtils.isNotBlank(campos[1]) ) {
			TNFe.InfNFe.Transp transp = null;
			
			try {
				transp = inf.getTransp();
			} catch (NullPointerException e) {
				log.error("Erro na conversão do grupo '5500': obrigatória informação do grupo '5000'", e);
				throw new FalhaArquivoException("Erro na conversão do grupo '5500': obrigatória informação do grupo '5000'");
			}
			
			transp.setVagao(campos[1]);
		}
	}

	@Override
	protected void grupo5600 (String[] campos)
		throws FalhaArquivoException
	{
		String estrutura = "5600;balsa?";

		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
		if ( campos.length > 1 && StringUtils.isNotBlank(campos[1]) ) {
			TNFe.InfNFe.Transp transp = null;
			
			try {
				transp = inf.getTransp();
			} catch (NullPointerException e) {
				log.error("Erro na conversão do grupo '5600': obrigatória informação do grupo '5000'", e);
				throw new FalhaArquivoException("Erro na conversão do grupo '5600': obrigatória informação do grupo '5000'");
			}
			
			transp.setBalsa(campos[1]);
		}
	}

	@Override
	protected void grupo5700 (String[] campos)
		throws FalhaArquivoException
	{
		String estrutura = "5700;qVol?;Esp?;marca?;nVol?;pesoL?;pesoB?";

		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");

		TNFe.InfNFe.Transp transp = null;

		try {
			transp = inf.getTransp();
		} catch (NullPointerException e) {
			log.error("Erro na conversão do grupo '5700': obrigatória informação do grupo '5000'", e);
			throw new FalhaArquivoException("Erro na conversão do grupo '5700': obrigatória informação do grupo '5000'");
		}

		// Each 5700 record opens a new volume. Any 5710 records that follow attach to this volume
		// until the next 5700 appears.
		TNFe.InfNFe.Transp.Vol vol = transp.addNewVol();
		
		int i = 1;

		// Every volume field is optional, so a bare "5700" line produces an empty volume element.
		if ( campos.length > i && StringUtils.isNotBlank(campos[i]) )
			vol.setQVol(campos[i]);
		++i;

		if ( campos.length > i && StringUtils.isNotBlank(campos[i]) )
			vol.setEsp(campos[i]);
		++i;

		if ( campos.length > i && StringUtils.isNotBlank(campos[i]) )
			vol.setMarca(campos[i]);
		++i;

		if ( campos.length > i && StringUtils.isNotBlank(campos[i]) )
			vol.setNVol(campos[i]);
		++i;

		if ( campos.length > i && StringUtils.isNotBlank(campos[i]) )
			vol.setPesoL(campos[i]);
		++i;		

		if ( campos.length > i && StringUtils.isNotBlank(campos[i]) )
			vol.setPesoB(campos[i]);		
	}

	
	@Override
	protected void grupo5710 (String[] campos)
		throws FalhaArquivoException
	{
		TNFe.InfNFe.Transp transp = null;

		String estrutura = "5710;nLacre";
		
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
		
		try {
			transp = inf.getTransp();
			// Seals always go on the last volume added. With no 5700 before this record, volSize
			// is 0 and getVolArray(-1) runs, which is not a NullPointerException and therefore
			// escapes the catch.
			int volSize = transp.getVolArray().length;
			TNFe.InfNFe.Transp.Vol.Lacres lacre = transp.getVolArray(volSize - 1).addNewLacres();
			lacre.setNLacre(campos[1]);
		} catch (NullPointerException e) {
			log.error("Erro na conversão do grupo '5710': obrigatória informação do grupo '5700'", e);
			throw new FalhaArquivoException("Erro na conversão do grupo '5710': obrigatória informação do grupo '5700'");
		}
	}
	
	
	@Override
	protected void grupo6000 (String[] campos)
		throws FalhaArquivoException
	{
		String estrutura = "6000;nFat?;vOrig?;vDesc?;vLiq?";

		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");

		// addNewCobr() is called every time, so a 6000 record always starts a fresh billing block;
		// a 6100 that came earlier without a 6000 would have created its own block.
		TNFe.InfNFe.Cobr.Fat fatura = inf.addNewCobr().addNewFat();
		int i = 1;
		
		if ( campos.length > i && StringUtils.isNotBlank(campos[i]) )
			fatura.setNFat(campos[i]);
		++i;
		
		if ( campos.length > i && StringUtils.isNotBlank(campos[i]) )
			fatura.setVOrig(campos[i]);
		++i;

		if ( campos.length > i && StringUtils.isNotBlank(campos[i]) )
			fatura.setVDesc(campos[i]);
		++i;

		if ( campos.length > i && StringUtils.isNotBlank(campos[i]) )
			fatura.setVLiq(campos[i]);
	}
	
	@Override
	protected void grupo6100 (String[] campos)
		throws FalhaArquivoException
	{
		String estrutura = "6100;nDup?;dVenc?;vDup?";
		
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
		
		// Duplicates reuse the existing billing block, so 6000 must come before its 6100 lines for
		// invoice and installments to share one block.
		if ( inf.getCobr() == null )
			inf.addNewCobr();
		
		TNFe.InfNFe.Cobr.Dup duplicatas = inf.getCobr().addNewDup();
		
		int i = 1;
		
		if ( campos.length > i && StringUtils.isNotBlank(campos[i]) )
			duplicatas.setNDup(campos[i]);
		++i;
		
		if ( campos.length > i && StringUtils.isNotBlank(campos[i]) )
			duplicatas.setDVenc(campos[i]);
		++i;
		
		if ( campos.length > i && StringUtils.isNotBlank(campos[i]) )
			duplicatas.setVDup(campos[i]);
	}
	
	@Override
	protected void grupo6500 (String[] campos)
			throws FalhaArquivoException
		{
			String estrutura = "6500;vTroco?";

			conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
			
			TNFe.InfNFe.Pag pag = getPag();
			// campos[1] is read with no length check, so the validator must reject a record with
			// no field after the code.
			pag.setVTroco(campos[1]);
		}	
	
	@Override
	protected void grupo6510 (String[] campos)
			throws FalhaArquivoException
		{
			String estrutura = "6510;tPag;vPag;indPag?;xPag?;dPag?;CNPJPag?;UFPag?";

			conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");		
			
			TNFe.InfNFe.Pag pag = getPag();
			
			TNFe.InfNFe.Pag.DetPag detPag = pag.addNewDetPag();

			int i = 0;
			
			++i;
			// tPag is required and read without a guard. The fields from index 2 onward are also
			// indexed directly, so the record needs all seven fields, even if empty, e.g.
			// "6510;01;10.00;;;;;".
			detPag.setTPag(TNFe.InfNFe.Pag.DetPag.TPag.Enum.forString(campos[i]));
			
			++i;
			
			if ( StringUtils.isNotBlank(campos[i]) )
				detPag.setVPag(campos[i]);
					
			++i;
			
			if (StringUtils.isNotBlank(campos[i]))
				detPag.setIndPag(TNFe.InfNFe.Pag.DetPag.IndPag.Enum.forString(campos[i]));				
			 
			++i;
			
			if ( StringUtils.isNotBlank(campos[i]) )
				detPag.setXPag(campos[i]);				
			
			++i;			
			if ( StringUtils.isNotBlank(campos[i]) )
				detPag.setDPag(campos[i]);						
			
			++i;
			if ( StringUtils.isNotBlank(campos[i]) )
				detPag.setCNPJPag(campos[i]);						
			
			++i;
			if ( StringUtils.isNotBlank(campos[i]) )
				detPag.setUFPag(TUfEmi.Enum.forString(campos[i]));
		}
	
	@Override
	protected void grupo6550 (String[] campos)
		throws FalhaArquivoException
	{
		String estrutura = "6550;tpIntegra?;CNPJ?;tBand?;cAut?;CNPJReceb?;idTermPag?";

		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
		
		// The card group goes on the payment detail returned by getDetPag(), so 6550 has to follow
		// the 6510 it belongs to.
		TNFe.InfNFe.Pag.DetPag.Card card = getDetPag().addNewCard();
		
		int i = 0;
		
		++i;
		// As in 6510, every index up to 6 is read directly, so all separators must be present even
		// when the values are blank.
		if ( StringUtils.isNotBlank(campos[i]) )
			card.setTpIntegra(TNFe.InfNFe.Pag.DetPag.Card.TpIntegra.Enum.forString(campos[i]));

		++i;	
		if ( StringUtils.isNotBlank(campos[i]) )
			card.setCNPJ(campos[i]);
		
		++i;	
		if ( StringUtils.isNotBlank(campos[i]) )
			card.setTBand(TNFe.InfNFe.Pag.DetPag.Card.TBand.Enum.forString(StringUtils.leftPad(campos[i], 2, '0')));
		
		++i;	
		if ( StringUtils.isNotBlank(campos[i]) )
			card.setCAut(campos[i]);
		
		++i;	
		if ( StringUtils.isNotBlank(campos[i]) )
			card.setCNPJReceb(campos[i]);		
		
		++i;	
		if ( StringUtils.isNotBlank(campos[i]) )
			card.setIdTermPag(campos[i]);		
	}
	
	@Override
	protected void grupo7000 (String[] campos)
		throws FalhaArquivoException
	{
		String estrutura = "7000;InfAdFisco?;InfCpl?";
		
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
		
		// addNewInfAdic() always adds a new element, so 7000 is expected at most once and before
		// any 7100/7200/7300, which reach it through getInfoAdicional().
		TNFe.InfNFe.InfAdic infAdic = inf.addNewInfAdic();
		
		int i = 1;
		
		if ( campos.length > i && StringUtils.isNotBlank(campos[i]) )
			infAdic.setInfAdFisco(campos[i]);
		++i;
		
		if ( campos.length > i && StringUtils.isNotBlank(campos[i]) )
			infAdic.setInfCpl(campos[i]);
	}
	
	@Override
	protected void grupo7100 (String [] campos)
		throws FalhaArquivoException
	{
		String estrutura = "7100;xCampo;xTexto";
		
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
		
		TNFe.InfNFe.InfAdic.ObsCont obsCont = getInfoAdicional().addNewObsCont();
		
		int i = 1;

		// Post-increment reads campos[1] into xCampo and campos[2] into xTexto.
		obsCont.setXCampo(campos[i++]);
		obsCont.setXTexto(campos[i]);
	}

	@Override
	protected void grupo7200 (String [] campos)
		throws FalhaArquivoException
	{
		String estrutura = "7200;xCampo;xTexto";
		
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
		
		TNFe.InfNFe.InfAdic.ObsFisco obsFisco = getInfoAdicional().addNewObsFisco();
		
		int i = 1;

		obsFisco.setXCampo(campos[i++]);
		obsFisco.setXTexto(campos[i]);		
	}
	
	@Override
	protected void grupo7300 (String [] campos)
		throws FalhaArquivoException
	{
		String estrutura = "7300;nProc;IndProc;tpAto";
		
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
		
		TNFe.InfNFe.InfAdic.ProcRef procRef = getInfoAdicional().addNewProcRef();
		
		int i = 1;

		procRef.setNProc(campos[i++]);
		// IndProc and tpAto go through enum lookups, so only codes known to the schema map to a
		// value.
		procRef.setIndProc(TNFe.InfNFe.InfAdic.ProcRef.IndProc.Enum.forString(campos[i++]));
		procRef.setTpAto(TNFe.InfNFe.InfAdic.ProcRef.TpAto.Enum.forString(campos[i]));
	}	
	
	@Override
	protected void grupo8000 (String[] campos)
		throws FalhaArquivoException
	{
		String estrutura = "8000;UFSaidaPais;xLocExporta;xLocDespacho?";
		
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
		
		TNFe.InfNFe.Exporta exporta = inf.addNewExporta();

		int i = 1;
		
		exporta.setUFSaidaPais(TUfEmi.Enum.forString(campos[i++]));
		exporta.setXLocExporta(campos[i++]);
		
		// campos[3] is read without a length check even though xLocDespacho is optional, so the
		// trailing separator is required.
		if (StringUtils.isNotBlank(campos[i]))
			exporta.setXLocDespacho(campos[i]);
	}
	
	@Override
	protected void grupo9000 (String[] campos)
		throws FalhaArquivoException
	{
		String estrutura = "9000;xNEmp?;xPed?;xCont?";
		
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
		
		TNFe.InfNFe.Compra compra = inf.addNewCompra();
		
		int i = 1;
		
		if ( campos.length > i && StringUtils.isNotBlank(campos[i]) )
			compra.setXNEmp(campos[i]);
		++i;
		
		if ( campos.length > i && StringUtils.isNotBlank(campos[i]) )
			compra.setXPed(campos[i]);
		++i;
		
		if ( campos.length > i && StringUtils.isNotBlank(campos[i]) )
			compra.setXCont(campos[i]);
	}
	
	@Override
	protected void grupo9500 (String[] campos)
		throws FalhaArquivoException
	{
		String estrutura = "9500;safra;ref;qTotMes;qTotAnt;qTotGer;vFor;vTotDed;vLiqFor";
		
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
		
		// Every sugar cane field is mandatory and is copied as text in the order of estrutura;
		// campos[1] through campos[8] must all exist.
		TNFe.InfNFe.Cana regAqCana = inf.addNewCana();
		
		int i = 1;		
		
		regAqCana.setSafra(campos[i++]);
		regAqCana.setRef(campos[i++]);
		regAqCana.setQTotMes(campos[i++]);
		regAqCana.setQTotAnt(campos[i++]);
		regAqCana.setQTotGer(campos[i++]);
		regAqCana.setVFor(campos[i++]);
		regAqCana.setVTotDed(campos[i++]);
		regAqCana.setVLiqFor(campos[i]);
	}
	
	@Override
	protected void grupo9510 (String[] campos)
		throws FalhaArquivoException
	{
		String estrutura = "9510;dia;qtde";
		
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
		
		TNFe.InfNFe.Cana.ForDia dias = null;
		
		try {
			// Daily supply entries need an earlier 9500; without one, getCana() returns nothing
			// and the record is reported as missing group 9500.
			dias = inf.getCana().addNewForDia();
		} catch (NullPointerException e) {
			log.error("Erro na conversão do grupo '9510': obrigatória informação do grupo '9500'", e);
			throw new FalhaArquivoException("Erro na conversão do grupo '9510': obrigatória informação do grupo '9500'");
		}
		
		int i = 1;

		dias.setDia(campos[i++]);
		dias.setQtde(campos[i]);
	}

	@Override
	protected void grupo9520 (String[] campos)
		throws FalhaArquivoException
	{
		String estrutura = "9520;xDed;vDed";
		
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
		
		TNFe.InfNFe.Cana.Deduc deducoes = null;
		
		try {
			// Deductions depend on 9500 in the same way as the daily supply entries.
			deducoes = inf.getCana().addNewDeduc();
		} catch (NullPointerException e) {
			log.error("Erro na conversão do grupo '9520': obrigatória informação do grupo '9500'", e);
			throw new FalhaArquivoException("Erro na conversão do grupo '9520': obrigatória informação do grupo '9500'");
		}
		
		int i = 1;
		
		deducoes.setXDed(campos[i++]);
		deducoes.setVDed(campos[i]);
	}	
	
	
	@Override
	protected void grupo10100 (String[] campos)
		throws FalhaArquivoException
	{
		String estrutura = "10100;email;listaEmails?";
		
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
		
		// Only the e-mail list is validated; the email field at index 1 is never read here. The
		// validator's own message is replaced by one that includes the list text.
		String campoListaEmails = campos[2];
		
		try {
			conversorUtil.validarListaEmailTXT(campoListaEmails);
		} catch (FalhaArquivoException e) {
			throw new FalhaArquivoException(String.format("Lista de emails '%s' do grupo '10100' não é válida.", campoListaEmails));
		}
	}
	
	@Override
	protected void grupo10200 (String [] campos)
		throws FalhaArquivoException
	{
		// The records from 10200 through 20300 and 20170 are only checked for structure; nothing
		// from them is written into the invoice.
		String estrutura = "10200;chaveMSG;valorChaveMSG";
		
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
	}
	
	@Override
	protected void grupo20100 (String [] campos)
		throws FalhaArquivoException
	{
		String estrutura = "20100;BOLBD";
		
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
	}	
	
	@Override
	protected void grupo20150 (String [] campos)
		throws FalhaArquivoException
	{
		String estrutura = "20150;linhaDigitaval;linhaDigitavelFormatada";
		
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
	}	

	@Override
	protected void grupo20160 (String [] campos)
		throws FalhaArquivoException
	{
		String estrutura = "20160;chave;codigoComprovante;other?";
		
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
	}		

	@Override
	protected void grupo20200 (String [] campos)
		throws FalhaArquivoException
	{
		String estrutura = "20200;chave;valorChave";
		
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
	}	

	@Override
	protected void grupo20300 (String [] campos)
		throws FalhaArquivoException
	{
		String estrutura = "20300;chave;valorChave";
		
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
	}	

	@Override
	protected void grupo6660 (String[] campos)
		throws FalhaArquivoException
	{
		String estrutura = "6660;CNPJ;IdCandIntTran";
		
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
		
		TNFe.InfNFe.InfIntermed infIntermed = inf.addNewInfIntermed();

		int i = 1;
		
		infIntermed.setCNPJ(campos[i++]);
		// The second field goes into IdCadIntTran even though the structure calls it
		// IdCandIntTran; this works because fields are read by position, not by name.
		infIntermed.setIdCadIntTran(campos[i]);
	}		
	
	@Override
	protected void grupo20170 (String [] campos)
		throws FalhaArquivoException
	{
		String estrutura = "20170;chave;conteudoQrCode";
		
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
	}
	
	@Override
	protected void grupo3700 (String [] campos)
		throws FalhaArquivoException
	{
		
		String estrutura = "3700;xCampo;xTexto";
		
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
		
		if ( campos.length > 1 && StringUtils.isNotBlank(campos[1]) ) {
			try {
				// The observation attaches to the most recent item (det), so 3700 has to follow
				// that item's records. With no items, sizeDet - 1 is -1.
				int sizeDet = inf.getDetArray().length;
				
				// Assertiva: xCampo = infAdProd
				inf.getDetArray(sizeDet - 1).setInfAdProd(campos[1]);
						
				// Assertiva: xCampo = xCampo [Obs. Cont]
				TNFe.InfNFe.Det.ObsItem obsItem = inf.getDetArray(sizeDet - 1).getObsItem();
				
				// One ObsItem per item is reused, so several 3700/3710 lines add entries under the
				// same element.
				if ( obsItem == null )
					obsItem = inf.getDetArray(sizeDet - 1).addNewObsItem(); 
						
				TNFe.InfNFe.Det.ObsItem.ObsCont obsCont = obsItem.addNewObsCont();					
				obsCont.setXCampo(campos[1]);
				obsCont.setXTexto(campos[2]);			
			} catch (IndexOutOfBoundsException e) {
				String msg = "problema na conversão do grupo '3700'";
				log.error(msg, e);
				// The error is rethrown as IndexOutOfBoundsException rather than
				// FalhaArquivoException, so callers see a runtime exception that has lost the
				// original cause.
				throw new IndexOutOfBoundsException(msg);
			}
		}
	}	
	
	@Override
	protected void grupo3710 (String [] campos)
		throws FalhaArquivoException
	{
		String estrutura = "3710;xCampo;xTexto";
		
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
		
		if ( campos.length > 1 && StringUtils.isNotBlank(campos[1]) ) {
			try {
				// This mirrors 3700 but adds a tax authority observation (ObsFisco); infAdProd is
				// likewise overwritten with xCampo.
				int sizeDet = inf.getDetArray().length;
				
				// Assertiva: xCampo = infAdProd
				inf.getDetArray(sizeDet - 1).setInfAdProd(campos[1]);
						
				// Assertiva: xCampo = xCampo [Obs. Fisco]
				TNFe.InfNFe.Det.ObsItem obsItem = inf.getDetArray(sizeDet - 1).getObsItem();
				
				if ( obsItem == null )
					obsItem = inf.getDetArray(sizeDet - 1).addNewObsItem(); 
						
				TNFe.InfNFe.Det.ObsItem.ObsFisco obsFisco = obsItem.addNewObsFisco();					
				obsFisco.setXCampo(campos[1]);
				obsFisco.setXTexto(campos[2]);
				
			} catch (IndexOutOfBoundsException e) {
				String msg = "problema na conversão do grupo '3710'";
				log.error(msg, e);
				throw new IndexOutOfBoundsException(msg);
			}
		}	
	}		
	
}
