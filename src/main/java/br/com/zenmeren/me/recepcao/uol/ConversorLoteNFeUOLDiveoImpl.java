/*
 * Builds an NFe send-batch XML document from a text of semicolon-separated records, one record per
 * line, each starting with a numeric record code. The constructor creates a skeleton of batch, NFe
 * and infNFe nodes. getXmlOobj runs converter once, and converter sends each line to the grupoNN
 * method for its code. Those methods share "current node" fields (ide, det, prod, imp, di,
 * detExport, total, transp, cobr, cana), so record order matters: 10 comes before 11, and 20 comes
 * before the item records 21 to 31 that belong to it. Amount fields hold digits only, and
 * tratarDecimal inserts the decimal point.
 */
package br.com.zenmeren.me.recepcao.uol;

import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.nfe.EnviNFeDocument;
import br.com.zenmeren.nfe.TCodUfIBGE;
import br.com.zenmeren.nfe.TEnderEmi;
import br.com.zenmeren.nfe.TEndereco;
import br.com.zenmeren.nfe.TEnviNFe;
import br.com.zenmeren.nfe.TFinNFe;
import br.com.zenmeren.nfe.TIpi;
import br.com.zenmeren.nfe.TLocal;
import br.com.zenmeren.nfe.TMod;
import br.com.zenmeren.nfe.TNFe;
import br.com.zenmeren.nfe.TUf;
import br.com.zenmeren.nfe.TUfEmi;
import br.com.zenmeren.nfe.TVeiculo;
import br.com.zenmeren.nfe.TVerNFe;
import br.com.zenmeren.nfe.Torig;
import br.com.zenmeren.util.Data;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.log4j.Logger;

/**
 * An instance converts exactly one text. Its fields keep the nodes that the records are currently
 * filling, so each text needs a new instance.
 */
public class ConversorLoteNFeUOLDiveoImpl
{
	private static final Logger LOG = Logger.getLogger(ConversorLoteNFeUOLDiveoImpl.class);
	/**
	 * The raw text that converter reads. It is fixed at construction and never changed.
	 */
	private final String txtfixo;
	/**
	 * Set to true only after converter has finished every line. If a record throws, the flag stays
	 * false, and the next getXmlOobj call runs converter again over the same document.
	 */
	private boolean convertido = false;
	/**
	 * Only used to supply the model code written to ide.mod in grupo10.
	 */
	private VERSAO_ME versao;
	/**
	 * The root document that getXmlOobj returns. It owns every node that the other fields point
	 * into.
	 */
	private EnviNFeDocument enviDoc;
	private TEnviNFe envi;
	/**
	 * The single infNFe node. Every record method adds its children below this node.
	 */
	private TNFe.InfNFe inf;
	private TNFe nfe;
	/**
	 * The item that the most recent record 20 created. Records 21 to 31 attach to it.
	 */
	private TNFe.InfNFe.Det det;
	private TNFe.InfNFe.Total total;
	/**
	 * The tax node of the current item. grupo20 resets it and then recreates it, and the record 30
	 * helpers add their taxes to it.
	 */
	private TNFe.InfNFe.Det.Imposto imp;
	private TNFe.InfNFe.Cobr cobr;
	/**
	 * Created lazily by getIde during record 10. grupo11 reads this field directly.
	 */
	private TNFe.InfNFe.Ide ide;
	private TNFe.InfNFe.Total.RetTrib retTrib;
	private TNFe.InfNFe.Transp transp;
	/**
	 * The product of the current item. It is replaced by each record 20 and used by records 21 to
	 * 28.
	 */
	private TNFe.InfNFe.Det.Prod prod;
	/**
	 * The last import declaration added by record 21. grupo20 does not reset it, so a record 22
	 * attaches to whichever DI was added last.
	 */
	private TNFe.InfNFe.Det.Prod.DI di;
	/**
	 * Export detail of the current product. It is cleared by grupo20 and grupo28 so that
	 * getDetExporta starts a new one.
	 */
	private TNFe.InfNFe.Det.Prod.DetExport detExport;
	private TNFe.InfNFe.Cana cana;

	/**
	 * Builds the empty skeleton before any record is read, so that every record method can assume
	 * enviDoc, envi, nfe and inf already exist.
	 */
	public ConversorLoteNFeUOLDiveoImpl(VERSAO_ME versao, String txtfixo)
	{
		this.versao = versao;
		this.txtfixo = txtfixo;
		enviDoc = EnviNFeDocument.Factory.newInstance();
		envi = enviDoc.addNewEnviNFe();
		nfe = envi.addNewNFe();
		// The batch version is always written as "3.10", whatever versao holds.
		envi.setVersao(TVerNFe.Enum.forString("3.10"));
		inf = nfe.addNewInfNFe();
	}

	/**
	 * Converts lazily on the first call. Later calls return the same document without parsing the
	 * text again.
	 */
	public EnviNFeDocument getXmlOobj() throws ConversaoException {
		if (!convertido) {
			converter();
		}
		return enviDoc;
	}
	
	private void converter() throws ConversaoException {
		// Splits on runs of CR and LF characters, so CRLF line endings and empty lines between
		// records produce no empty entries in the middle of the array.
		String[] linhas = this.txtfixo.split("[\\r\\n]+");
		for (String linha : linhas) {
			// Skips lines made only of whitespace. This also covers the empty first element that
			// split yields when the text starts with a line break.
			if (StringUtils.isBlank(linha)) {
				continue;
			}
			// splitPreserveAllTokens keeps empty fields between adjacent separators, so positions
			// stay fixed. For example, "20;1;;X" becomes ["20","1","","X"], and the grupo methods
			// rely on those positions. An index past the end of a short line raises
			// ArrayIndexOutOfBoundsException, not ConversaoException.
			String[] campos = StringUtils.splitPreserveAllTokens(linha, ";");
			// Dispatches on the record code in field 0. Codes that are not listed here fall
			// through every branch and are skipped without any log entry.
			if ("10".equals(campos[0])) {
				grupo10(campos);
			} else if ("11".equals(campos[0])) {
				grupo11(campos);
			} else if ("15".equals(campos[0])) {
				grupo15(campos);
			} else if ("16".equals(campos[0])) {
				grupo16(campos);
			} else if ("17".equals(campos[0])) {
				grupo17(campos);
			} else if ("18".equals(campos[0])) {
				grupo18(campos);
			} else if ("19".equals(campos[0])) {
				grupo19(campos);
			} else if ("20".equals(campos[0])) {
				grupo20(campos);
			} else if ("21".equals(campos[0])) {
				grupo21(campos);
			} else if ("22".equals(campos[0])) {
				grupo22(campos);
			} else if ("23".equals(campos[0])) {
				grupo23(campos);
			} else if ("24".equals(campos[0])) {
				grupo24(campos);
			} else if ("25".equals(campos[0])) {
				grupo25(campos);
			} else if ("26".equals(campos[0])) {
				grupo26(campos);
			} else if ("27".equals(campos[0])) {
				grupo27(campos);
			} else if ("28".equals(campos[0])) {
				grupo28(campos);
			} else if ("30".equals(campos[0])) {
				grupo30(campos);
			} else if ("31".equals(campos[0])) {
				grupo31(campos);
			} else if ("40".equals(campos[0])) {
				grupo40(campos);
			} else if ("41".equals(campos[0])) {
				grupo41(campos);
			} else if ("45".equals(campos[0])) {
				grupo45(campos);
			} else if ("46".equals(campos[0])) {
				grupo46(campos);
			} else if ("47".equals(campos[0])) {
				grupo47(campos);
			} else if ("50".equals(campos[0])) {
				grupo50(campos);
			} else if ("51".equals(campos[0])) {
				grupo51(campos);
			} else if ("55".equals(campos[0])) {
				// Record 55 is recognised but deliberately produces no XML. Only an info line is
				// logged.
				LOG.info("Ignorado: grupo 55 - boletos");
			} else if ("60".equals(campos[0])) {
				grupo60(campos);
			} else if ("80".equals(campos[0])) {
				grupo80(campos);
			} 
		}
		this.convertido = true;
	}
	
	/**
	 * Creates ide on first use and caches it. Calls after the first return the same node.
	 */
	private TNFe.InfNFe.Ide getIde() {
		if (this.ide == null) {
			this.ide = inf.addNewIde();
		}
		return this.ide;
	}
	
	/**
	 * Checks the XML tree rather than a field. This way record 10 and records 17, 18 and 19 all
	 * add to one infAdic element instead of creating several.
	 */
	private TNFe.InfNFe.InfAdic getInfAdic() {
		if(!inf.isSetInfAdic()) {
			return inf.addNewInfAdic();
		}
		return inf.getInfAdic();
	}

	/**
	 * Returns the single exporta element. Record 10 fields 46-47 and 70-72 therefore write into
	 * the same node, and the later fields overwrite UFSaidaPais and XLocExporta.
	 */
	private TNFe.InfNFe.Exporta getExporta() {
		if(!inf.isSetExporta()) {
			return inf.addNewExporta();
		}
		return inf.getExporta();
	}
	
	/**
	 * Returns the single compra element, so record 10 fields 48, 49 and 50 fill one node together.
	 */
	private TNFe.InfNFe.Compra getCompra() {
		if(!inf.isSetCompra()) {
			return inf.addNewCompra();
		}
		return inf.getCompra();
	}
	
	/**
	 * Creates total together with its ICMSTot child on first use. grupo20 calls this for every
	 * item, so total already exists before record 60 fills ICMSTot.
	 */
	private TNFe.InfNFe.Total getTotal() {
		if (this.total == null) {
			this.total = inf.addNewTotal();
			this.total.addNewICMSTot(); //será necessário sempre.
		}
		return this.total;
	}

	/**
	 * Reads this.total directly, so getTotal must already have run. grupo60 does this at its
	 * start. The retRib node is created once and then returned from the cached field.
	 */
	private TNFe.InfNFe.Total.RetTrib getRetTrib() {
		if (!this.total.isSetRetTrib()) {
			this.retTrib = getTotal().addNewRetTrib();
		}
		return this.retTrib;
	}
	
	/**
	 * Cached in a field. Every record 50 and 51 therefore adds to one transp element.
	 */
	private TNFe.InfNFe.Transp getTransp() {
		if (this.transp == null) {
			this.transp = inf.addNewTransp();
		}
		return this.transp;
	}
	
	/**
	 * Checks the tree and caches the node in this.cana. Records 45, 46 and 47 therefore share one
	 * cana element, whichever of them comes first.
	 */
	private TNFe.InfNFe.Cana getCana() {
		if (!inf.isSetCana()) {
			this.cana = inf.addNewCana();
		}
		return this.cana;
	}
	
	/**
	 * Creates detExport under the current prod when the field is null. The field is cleared per
	 * item and after each record 28, so the lifetime of each export detail follows those resets.
	 */
	private TNFe.InfNFe.Det.Prod.DetExport getDetExporta() {
		if (this.detExport == null) {
			this.detExport = prod.addNewDetExport();
		}
		return this.detExport;
	}
	
	private void grupo10(String[] campos) throws ConversaoException {
		// A repeated record 10 is rejected. Once the first record 10 has added ide to infNFe, this
		// check throws ConversaoException. Record 10 must also have at least 74 fields, because
		// field 73 is read at the end.
		if (inf.getIde() != null) {
			throw new ConversaoException(MensagemBuilder.mensagemRejeicaoErroNaoCatalogadoOobj(), "Grupo 10 so pode ocorrer uma vez");
		}
		//identificação da NF
		getIde();
		// From here on the method uses the ide field that getIde has just set.
		ide.setCUF(TCodUfIBGE.Enum.forString(campos[1]));
		ide.setNatOp(StringUtils.trim(campos[2]));
		ide.setIndPag(TNFe.InfNFe.Ide.IndPag.Enum.forString(campos[3]));
		ide.setSerie(campos[4]);
		// Parsing as an integer strips leading zeros. For example, "000123" is stored as "123". A
		// non-numeric value throws NumberFormatException.
		ide.setNNF(Integer.valueOf(campos[5]).toString());
		// The model code comes from versao, not from the text.
		ide.setMod(TMod.Enum.forString(versao.getModelo().getCodigoModelo()));
		// The batch id copies the normalised invoice number, so "000123" gives the idLote "123".
		envi.setIdLote(ide.getNNF());
		// The emission date is parsed and then re-formatted with a timezone by the Data helpers.
		// Field 34 gets the same treatment further down.
		ide.setDhEmi(Data.formatarDataWithTimezone(Data.asDate(campos[6])));
		ide.setTpNF(TNFe.InfNFe.Ide.TpNF.Enum.forString(campos[7]));
		ide.setCMunFG(campos[8]);
		// The print type is always fixed to X_1. No field of the record controls it.
		ide.setTpImp(TNFe.InfNFe.Ide.TpImp.X_1);
		ide.setFinNFe(TFinNFe.Enum.forString(campos[9]));
		//emitente
		TNFe.InfNFe.Emit emit = inf.addNewEmit();
		// Any value longer than 11 characters is taken as CNPJ. A 14-digit value becomes CNPJ, and
		// an 11-digit value becomes CPF.
		if (campos[10].length() > 11) {
			emit.setCNPJ(campos[10]);
		} else {
			emit.setCPF(campos[10]);
		}
		emit.setXNome(campos[11]);
		//endereço emissor
		TEnderEmi endemit = emit.addNewEnderEmit();
		endemit.setXLgr(campos[12]);
		endemit.setNro(campos[13]);
		if (StringUtils.isNotBlank(campos[14])) {
			endemit.setXCpl(campos[14]);
		}
		endemit.setXBairro(campos[15]);
		endemit.setCMun(campos[16]);
		endemit.setXMun(campos[17]);
		endemit.setUF(TUfEmi.Enum.forString(campos[18]));
		if (StringUtils.isNotBlank(campos[19])) {
			endemit.setCEP(campos[19]);
		}
		emit.setIE(campos[20]);
		if (StringUtils.isNotBlank(campos[21])) {
			emit.setIEST(campos[21]);
		}
		//destinatario
		TNFe.InfNFe.Dest dest = inf.addNewDest();
		// Only values made entirely of digits are set. A blank value, or one containing
		// punctuation, leaves dest without any CNPJ or CPF.
		if (NumberUtils.isDigits(campos[22])) { //pode existir destinatário sem cnpj / cpf em algunas NFCe
			if (campos[22].length() > 11) {
				dest.setCNPJ(campos[22]);
			} else {
				dest.setCPF(campos[22]);
			}
		}
		dest.setXNome(campos[23]);
		//endereço destinatário
		TEndereco enderdest = dest.addNewEnderDest();
		enderdest.setXLgr(campos[24]);
		enderdest.setNro(campos[25]);
		if (StringUtils.isNotBlank(campos[26])) {
			enderdest.setXCpl(campos[26]);
		}
		enderdest.setXBairro(campos[27]);
		enderdest.setCMun(campos[28]);
		enderdest.setXMun(campos[29]);
		enderdest.setUF(TUf.Enum.forString(campos[30]));
		if (StringUtils.isNotBlank(campos[31])) {
			enderdest.setCEP(campos[31]);
		}
		if (StringUtils.isNotBlank(campos[32])) {
			dest.setIE(campos[32]);
		}
		if (StringUtils.isNotBlank(campos[33])) {
			enderdest.setFone(campos[33]);
		}
		
		if (StringUtils.isNotBlank(campos[34])) {
			ide.setDhSaiEnt(Data.formatarDataWithTimezone(Data.asDate(campos[34])));
		}
		if (StringUtils.isNotBlank(campos[35])) {
			endemit.setFone(campos[35]);
		}
		if (StringUtils.isNotBlank(campos[36])) {
			enderdest.setCPais(campos[36]);
		}
		if (StringUtils.isNotBlank(campos[37])) {
			enderdest.setXPais(campos[37]);
		}
		// The emitter country code and name go through generated enums. The destination country in
		// fields 36-37 is set as plain text.
		if (StringUtils.isNotBlank(campos[39])) {
			endemit.setCPais(TEnderEmi.CPais.Enum.forString(campos[39]));
		}
		if (StringUtils.isNotBlank(campos[40])) {
			endemit.setXPais(TEnderEmi.XPais.Enum.forString(campos[40]));
		}
		if (StringUtils.isNotBlank(campos[41])) {
			emit.setIM(campos[41]);
		}
		if (StringUtils.isNotBlank(campos[42])) {
			emit.setCNAE(campos[42]);
		}
		if (StringUtils.isNotBlank(campos[43])) {
			dest.setISUF(campos[43]);
		}
		if (StringUtils.isNotBlank(campos[44])) {
			TNFe.InfNFe.InfAdic infAdic = getInfAdic();
			infAdic.setInfCpl(campos[44]);
		}
		if (StringUtils.isNotBlank(campos[45])) {
			TNFe.InfNFe.InfAdic infAdic = getInfAdic();
			infAdic.setInfAdFisco(campos[45]);
		}
		if (StringUtils.isNotBlank(campos[46])) {
			// Field 47 is written together with field 46. Fields 70 and 71 can later overwrite
			// both values on the same exporta node.
			TNFe.InfNFe.Exporta exporta = getExporta();
			exporta.setUFSaidaPais(TUfEmi.Enum.forString(campos[46]));
			exporta.setXLocExporta(campos[47]);
		}
		if (StringUtils.isNotBlank(campos[48])) {
			TNFe.InfNFe.Compra compra = getCompra();
			compra.setXNEmp(campos[48]);
		}
		if (StringUtils.isNotBlank(campos[49])) {
			TNFe.InfNFe.Compra compra = getCompra();
			compra.setXPed(campos[49]);
		}
		if (StringUtils.isNotBlank(campos[50])) {
			TNFe.InfNFe.Compra compra = getCompra();
			compra.setXCont(campos[50]);
		}
		@SuppressWarnings("unused")
		boolean retornarEntrega = StringUtils.isNotBlank(campos[51]);//Campo 51 não sei o que é
		@SuppressWarnings("unused")
		boolean ehOperacaoComExterior = StringUtils.isNotBlank(campos[54]);
		@SuppressWarnings("unused")
		boolean ehOperacaoComFinalidade = StringUtils.isNotBlank(campos[55]);
		if (StringUtils.isNotBlank(campos[56])) {
			ide.setCNF(campos[56]);
		}
		@SuppressWarnings("unused")
		boolean fichaCorte = StringUtils.isNotBlank(campos[57]);
		if (StringUtils.isNotBlank(campos[59])) {
			ide.setDhCont(campos[59]);
		}
		if (StringUtils.isNotBlank(campos[60])) {
			ide.setXJust(campos[60]);
		}
		// CRT is required: field 61 is always converted, even when blank.
		emit.setCRT(TNFe.InfNFe.Emit.CRT.Enum.forString(campos[61]));
		if (StringUtils.isNotBlank(campos[62])) {
			dest.setEmail(campos[62]);
		}
		@SuppressWarnings("unused")
		boolean usaContratoComVolumeNaoDefinido = StringUtils.isNotBlank(campos[63]);
		if (StringUtils.isNotBlank(campos[64])) {
			ide.setIdDest(TNFe.InfNFe.Ide.IdDest.Enum.forString(campos[64]));
		}
		if (StringUtils.isNotBlank(campos[65])) {
			ide.setIndFinal(TNFe.InfNFe.Ide.IndFinal.Enum.forString(campos[65]));
		}
		if (StringUtils.isNotBlank(campos[66])) {
			ide.setIndPres(TNFe.InfNFe.Ide.IndPres.Enum.forString(campos[66]));
		}
		if (StringUtils.isNotBlank(campos[67])) {
			dest.setIdEstrangeiro(campos[67]);
		}
		// indIEDest is always set from field 68, with no blank check.
		dest.setIndIEDest(TNFe.InfNFe.Dest.IndIEDest.Enum.forString(campos[68]));
		if (StringUtils.isNotBlank(campos[69])) {
			dest.setIM(campos[69]);
		}
		if (StringUtils.isNotBlank(campos[70])) {
			TNFe.InfNFe.Exporta exporta = getExporta();
			exporta.setUFSaidaPais(TUfEmi.Enum.forString(campos[70]));
		}
		if (StringUtils.isNotBlank(campos[71])) {
			TNFe.InfNFe.Exporta exporta = getExporta();
			exporta.setXLocExporta(campos[71]);
		}
		if (StringUtils.isNotBlank(campos[72])) {
			TNFe.InfNFe.Exporta exporta = getExporta();
			exporta.setXLocDespacho(campos[72]);
		}
		// Field 73 is only written to the debug log. It does not affect any date set above.
		LOG.debug(new StringBuilder("TimeZone: ").append(campos[73]).toString());
	}
	
	/**
	 * Adds one NFref to ide for each record 11. It reads this.ide directly, so a record 10 must
	 * come earlier in the text.
	 */
	private void grupo11(String[] campos) {
		TNFe.InfNFe.Ide.NFref nfRef = this.ide.addNewNFref();
		String cUFEmitente = campos[1];
		String anoMes = campos[2];
		String cnpjEmitente = campos[3];
		String modelo = campos[4];
		String serie = campos[5];
		String nNF = campos[6];
		String chNFe = campos[7];//chave de acesso referenciada
		String nfProdutor = campos[8];//P - indica uma nota fiscal de produtor
		String chCTe = campos[9];
		String cpf = campos[10];
		// Only one kind of reference is built per line. The order of precedence is: access key,
		// producer note ("P"), CTe key, ECF (fields 12, 13 and 15 all present), and finally the
		// model 1 note built from fields 1-6.
		if (StringUtils.isNotBlank(chNFe)) {
			nfRef.setRefNFe(chNFe);
		} else if (StringUtils.isNotBlank(nfProdutor) && nfProdutor.equalsIgnoreCase("P")) {
			TNFe.InfNFe.Ide.NFref.RefNFP refNFP = nfRef.addNewRefNFP();
			refNFP.setAAMM(anoMes);
			// For a producer note, a CNPJ in field 15 wins over the CPF in field 10. If both are
			// blank, neither is set.
			if (StringUtils.isNotBlank(campos[15])) {
				refNFP.setCNPJ(campos[15]);
			} else if (StringUtils.isNotBlank(cpf)) {
				refNFP.setCPF(cpf);
			}
			refNFP.setCUF(TCodUfIBGE.Enum.forString(cUFEmitente));
			refNFP.setIE(campos[11]);
			refNFP.setMod(TNFe.InfNFe.Ide.NFref.RefNFP.Mod.Enum.forString(modelo));
			refNFP.setNNF(nNF);
			refNFP.setSerie(serie);
		} else if (StringUtils.isNotBlank(chCTe)) {
			nfRef.setRefCTe(chCTe);
		} else if (StringUtils.isNotBlank(campos[12]) && StringUtils.isNotBlank(campos[13]) && StringUtils.isNotBlank(campos[15])) {
			TNFe.InfNFe.Ide.NFref.RefECF refECF = nfRef.addNewRefECF();
			refECF.setMod(TNFe.InfNFe.Ide.NFref.RefECF.Mod.Enum.forString(campos[12]));
			refECF.setNECF(campos[13]);
			refECF.setNCOO(campos[15]);
		} else {
			// This fallback runs whenever none of the other branches matched, so its fields are
			// copied even when they are blank.
			TNFe.InfNFe.Ide.NFref.RefNF refNF = nfRef.addNewRefNF();
			refNF.setAAMM(anoMes);
			refNF.setCNPJ(cnpjEmitente);
			refNF.setCUF(TCodUfIBGE.Enum.forString(cUFEmitente));
			refNF.setMod(TNFe.InfNFe.Ide.NFref.RefNF.Mod.Enum.forString(modelo));
			refNF.setNNF(nNF);
			refNF.setSerie(serie);
		}
	} 
	
	private void grupo15(String[] campos) {
		// Each record 15 calls addNewEntrega, so a second record adds another delivery node
		// instead of replacing the first.
		TLocal ent = inf.addNewEntrega();
		// The document type is chosen by exact length: 14 means CNPJ and 11 means CPF. Any other
		// length sets neither.
		if (campos[1].length() == 14) {
			ent.setCNPJ(campos[1]);
		} else if (campos[1].length() == 11) {
			ent.setCPF(campos[1]);
		}
		ent.setXLgr(campos[2]);
		ent.setNro(campos[3]);
		if(StringUtils.isNotBlank(campos[4])) {
			ent.setXCpl(StringUtils.trim(campos[4]));
		}
		ent.setXBairro(campos[5]);
		ent.setCMun(campos[6]);
		ent.setXMun(campos[7]);
		ent.setUF(TUf.Enum.forString(campos[8]));
	}

	private void grupo16(String[] campos) {
		// Mirrors grupo15 for the pickup location: the same layout of fields 1-8 and the same
		// length rule for CNPJ or CPF.
		TLocal retirada = inf.addNewRetirada();
		if (campos[1].length() == 14) {
			retirada.setCNPJ(campos[1]);
		} else if (campos[1].length() == 11) {
			retirada.setCPF(campos[1]);
		}
		retirada.setXLgr(campos[2]);
		retirada.setNro(campos[3]);
		if(StringUtils.isNotBlank(campos[4])) {
			retirada.setXCpl(StringUtils.trim(campos[4]));
		}
		retirada.setXBairro(campos[5]);
		retirada.setCMun(campos[6]);
		retirada.setXMun(campos[7]);
		retirada.setUF(TUf.Enum.forString(campos[8])); 
	}
	
	private void grupo17(String[] campos) {
		// Each record 17 appends one more obsCont to the shared infAdic node.
		TNFe.InfNFe.InfAdic infAdic = getInfAdic();
		TNFe.InfNFe.InfAdic.ObsCont obsCont = infAdic.addNewObsCont();
		obsCont.setXCampo(campos[1]);
		obsCont.setXTexto(campos[2]);
	}
	
	private void grupo18(String[] campos) {
		// Each record 18 appends one more obsFisco to the same infAdic node.
		TNFe.InfNFe.InfAdic infAdic = getInfAdic();
		TNFe.InfNFe.InfAdic.ObsFisco obsFisco = infAdic.addNewObsFisco();
		obsFisco.setXCampo(campos[1]);
		obsFisco.setXTexto(campos[2]);
	}

	private void grupo19(String[] campos) {
		TNFe.InfNFe.InfAdic infAdic = getInfAdic();
		TNFe.InfNFe.InfAdic.ProcRef procRef = infAdic.addNewProcRef();
		// The process origin is required. The process number in field 2 is optional.
		procRef.setIndProc(TNFe.InfNFe.InfAdic.ProcRef.IndProc.Enum.forString(campos[1]));
		if(StringUtils.isNotBlank(campos[2])) {
			procRef.setNProc(campos[2]);
		}
	}

	private void grupo20(String[] campos) {
		// Clears the previous item's tax and export nodes. The new imposto created below and the
		// detExport created lazily then belong to this item only.
		imp = null;
		detExport = null;
		// Ensures total and ICMSTot exist before record 60 needs them.
		getTotal();
		//detalhe da nota
		det = inf.addNewDet();//cada grupo 20 é um novo produto
		prod = det.addNewProd();
		// The item number loses its leading zeros: "001" becomes "1".
		det.setNItem(Integer.valueOf(campos[1]).toString());
		//produto
		prod.setCProd(campos[2]);
		// A blank EAN is written as an explicit empty value, not left out of the XML.
		prod.setCEAN(StringUtils.isNotBlank(campos[3]) ? campos[3] : "");
		prod.setXProd(campos[4]);
		prod.setNCM(campos[5]);
		prod.setCFOP(campos[6]);
		prod.setUCom(campos[7]);
		// Quantities get 4 implied decimals, unit prices 10, and values 2. For example, qCom
		// "15000" gives "1.5000", and vProd "1234" gives "12.34".
		prod.setQCom(tratarDecimal(campos[8], 4));
		prod.setVUnCom(tratarDecimal(campos[9], 10));
		prod.setVProd(tratarDecimal(campos[10], 2));
		prod.setCEANTrib(StringUtils.isNotBlank(campos[11]) ? campos[11] : "");
		prod.setUTrib(campos[12]);
		prod.setQTrib(tratarDecimal(campos[13], 4));
		prod.setVUnTrib(tratarDecimal(campos[15],10));
		if(StringUtils.isNotBlank(campos[16])) {
			prod.setVFrete(tratarDecimal(campos[16], 2));
		}
		if(StringUtils.isNotBlank(campos[17])) {
			prod.setVSeg(tratarDecimal(campos[17], 2));
		}
		if(StringUtils.isNotBlank(campos[18])) {
			prod.setVDesc(tratarDecimal(campos[18], 2));
		}
		if(StringUtils.isNotBlank(campos[19])) {
			prod.setEXTIPI(campos[19]);
		}
		if(StringUtils.isNotBlank(campos[21])) {
			det.setInfAdProd(campos[21]);
		}
		if(StringUtils.isNotBlank(campos[24])) {
			prod.setVOutro(tratarDecimal(campos[24], 2));
		}
		// indTot is required and is always converted from field 25.
		prod.setIndTot(TNFe.InfNFe.Det.Prod.IndTot.Enum.forString(campos[25]));
		if(StringUtils.isNotBlank(campos[26])) {
			prod.setXPed(campos[26]);
		}
		if(StringUtils.isNotBlank(campos[27])) {
			prod.setNItemPed(campos[27]);
		}
		//imposto
		this.imp = det.addNewImposto();
		if(StringUtils.isNotBlank(campos[28])) {
			imp.setVTotTrib(campos[28]);
		}
		if(StringUtils.isNotBlank(campos[29])) {
			prod.setNFCI(campos[29]);
		}
		if(StringUtils.isNotBlank(campos[30])) {
			// Several NVE codes share field 30, separated by "|". A value with two codes yields
			// two NVE entries.
			String[] nveArray = campos[30].split("\\|");
			prod.setNVEArray(nveArray);
		}
		if(StringUtils.isNotBlank(campos[31])) {
			prod.setNRECOPI(campos[31]);
		}
		// CEST is the only field of record 20 whose presence is checked by length. A line that
		// ends at field 31 skips it instead of failing.
		if (campos.length > 32) { //trata campos[32] opcional - CEST
			if(StringUtils.isNotBlank(campos[32])) {
				prod.setCEST(campos[32]);
			}
		}
	}

	private void grupo21(String[] campos) {
		// Adds a DI to the current product and keeps it in this.di, so the record 22 lines that
		// follow add their additions to it.
		this.di = prod.addNewDI();
		this.di.setNDI(campos[1]);
		this.di.setDDI(campos[2]);
		this.di.setXLocDesemb(campos[3]);
		this.di.setUFDesemb(TUfEmi.Enum.forString(campos[4]));
		this.di.setDDesemb(campos[5]);
		this.di.setCExportador(campos[6]);
		this.di.setTpViaTransp(TNFe.InfNFe.Det.Prod.DI.TpViaTransp.Enum.forString(campos[7]));
		if (StringUtils.isNotBlank(campos[8])) {
			// vAFRMM is passed through as written, with no implied-decimal scaling.
			this.di.setVAFRMM(campos[8]);
		}
		this.di.setTpIntermedio(TNFe.InfNFe.Det.Prod.DI.TpIntermedio.Enum.forString(campos[9]));
		//Campos 10 e 11 opcionais: CNPJ ou UFTerceiro
		if (StringUtils.isNotBlank(campos[10])) {
			// CNPJ and UFTerceiro are independent of each other. Either one, both or neither may
			// be set.
			this.di.setCNPJ(campos[10]);
		}
		if (StringUtils.isNotBlank(campos[11])) {
			this.di.setUFTerceiro(TUfEmi.Enum.forString(campos[11]));
		}
	}

	private void grupo22(String[] campos) {
		// Uses the DI from the last record 21. If no record 21 has appeared yet, di is still null.
		TNFe.InfNFe.Det.Prod.DI.Adi adi = di.addNewAdi();
		adi.setNAdicao(campos[1]);
		adi.setNSeqAdic(campos[2]);
		adi.setCFabricante(campos[3]);
		if (StringUtils.isNotBlank(campos[4])) {
			// The discount gets 2 implied decimals. The addition numbers and the drawback code are
			// copied as written.
			adi.setVDescDI(tratarDecimal(campos[4], 2));
		}
		if (StringUtils.isNotBlank(campos[5])) {	
			adi.setNDraw(campos[5]);
		}
	}

	private void grupo23(String[] campos) {
		// Adds one Med entry to the current product for each record 23. Only qLote is scaled, with
		// 3 decimals. vPMC and the dates are copied as written.
		TNFe.InfNFe.Det.Prod.Med med = this.prod.addNewMed();
		med.setNLote(campos[1]);
		med.setQLote(tratarDecimal(campos[2],3));
		med.setDFab(campos[3]);
		med.setDVal(campos[4]);
		med.setVPMC(campos[5]);
	}

	private void grupo24(String[] campos) {
		// Copies the vehicle fields as text, except VIN, condVeic and tpRest, which go through
		// generated enums. tpRest is read from field 25, not field 24.
		TNFe.InfNFe.Det.Prod.VeicProd veicProd = this.prod.addNewVeicProd();
		veicProd.setTpOp(TNFe.InfNFe.Det.Prod.VeicProd.TpOp.Enum.forString(campos[1]));
		veicProd.setChassi(campos[2]);
		veicProd.setCCor(campos[3]);
		veicProd.setXCor(campos[4]);
		veicProd.setPot(campos[5]);
		veicProd.setCilin(campos[6]);
		veicProd.setPesoL(campos[7]);
		veicProd.setPesoB(campos[8]);
		veicProd.setNSerie(campos[9]);
		veicProd.setTpComb(campos[10]);
		veicProd.setNMotor(campos[11]);
		veicProd.setCMT(campos[12]);
		veicProd.setDist(campos[13]);
		veicProd.setAnoMod(campos[14]); 
		veicProd.setAnoFab(campos[15]);
		veicProd.setTpPint(campos[16]);
		veicProd.setTpVeic(campos[17]);
		veicProd.setEspVeic(campos[18]);
		veicProd.setVIN(TNFe.InfNFe.Det.Prod.VeicProd.VIN.Enum.forString(campos[19]));
		veicProd.setCondVeic(TNFe.InfNFe.Det.Prod.VeicProd.CondVeic.Enum.forString(campos[20]));
		veicProd.setCMod(campos[21]);
		veicProd.setCCorDENATRAN(campos[22]);
		veicProd.setLota(campos[23]);
		veicProd.setTpRest(TNFe.InfNFe.Det.Prod.VeicProd.TpRest.Enum.forString(campos[25]));
	}
	
	private void grupo25(String[] campos) {
		// Adds one weapon entry to the current product for each record 25.
		TNFe.InfNFe.Det.Prod.Arma arma = this.prod.addNewArma();
		arma.setTpArma(TNFe.InfNFe.Det.Prod.Arma.TpArma.Enum.forString(campos[1]));
		arma.setNSerie(campos[2]);
		arma.setNCano(campos[3]);
		arma.setDescr(campos[4]);
	}
	
	private void grupo26(String[] campos) {
		// pMixGN is always taken from field 8. A CIDE child is added only when fields 5, 6 and 7
		// are all filled, and its values are copied without scaling.
		TNFe.InfNFe.Det.Prod.Comb comb = this.prod.addNewComb();
		comb.setCProdANP(campos[1]);
		comb.setCODIF(campos[2]);
		comb.setQTemp(campos[3]);
		comb.setUFCons(TUf.Enum.forString(campos[4]));
		comb.setPMixGN(campos[8]);
		if (StringUtils.isNotBlank(campos[5]) && StringUtils.isNotBlank(campos[6]) && StringUtils.isNotBlank(campos[7])) {
			TNFe.InfNFe.Det.Prod.Comb.CIDE cide = comb.addNewCIDE();
			cide.setQBCProd(campos[5]);
			cide.setVAliqProd(campos[6]);
			cide.setVCIDE(campos[7]);
		}
	}

	private void grupo27(String[] campos) {
		// Does nothing when field 1 is blank. Otherwise it sets nDraw on this item's export
		// detail, creating that detail if needed.
		if (StringUtils.isNotBlank(campos[1])) {
			detExport = getDetExporta();
			detExport.setNDraw(campos[1]);
		}
	}
	
	private void grupo28(String[] campos) {
		// After adding exportInd, detExport is cleared. The next record 27 or 28 therefore opens a
		// new export detail; for example, records 27, 28, 28 give two details, and only the first
		// has nDraw.
		TNFe.InfNFe.Det.Prod.DetExport.ExportInd exportInd = getDetExporta().addNewExportInd();
		exportInd.setQExport(tratarDecimal(campos[1], 4));
		exportInd.setNRE(campos[2]);
		exportInd.setChNFe(campos[3]);
		detExport = null;
	}


	private void grupo30(String[] campos) throws ConversaoException {
		// imp is normally already set by record 20. This fallback uses det, so it still needs an
		// item to exist.
		if (this.imp == null) {
			this.imp = det.addNewImposto();
		}
		//verifica o que é, começando para ICMS
		String imp = campos[1].trim();
		// Record 30 uses one shared field layout for every tax: 4 is the base, 5 the rate, 6 the
		// value, 7-11 the ST data, 12 the quantity, 23 the origin, 24-25 the reductions, 26 the
		// relief reason, 27-28 the retained ST, 33-35 the Simples data, 49-51 the deferral and 52
		// the relieved ICMS. Inside this method the local imp holds the trimmed tax name in field
		// 1, and the helpers use this.imp.
		if (imp.equalsIgnoreCase("ICMSUFDest")) {
			grupoICMSUFDest(campos);
		} else if (imp.startsWith("ICMS")) {
			grupoICMS(campos);
		} else if (imp.startsWith("IPI")) {
			grupoIPI(campos);
		} else if (imp.equals("II")) {
			grupoII(campos);
		} else if (imp.startsWith("PIS") && !imp.equals("PISST")) {
			grupoPIS(campos);
		} else if (imp.equals("PISST")) {
			grupoPISST(campos);
		} else if (imp.startsWith("COFINS") && !imp.equals("COFINSST")) {
			grupoCOFINS(campos);
		} else if (imp.equals("COFINSST")) {
			grupoCOFINSST(campos);
		} else if (imp.equals("ISSQ") || imp.equals("ISSQN")) {
			grupoISSQN(campos);
		} else {
			// Any other tax name aborts the conversion with ConversaoException.
			throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaConversaoTXTOobj(), "Imposto nao reconhecido: " + imp);
		} 
	}
	
	private void grupo31(String[] campos) {
		// Adds a return-tax node to the current item. Both values are scaled with 2 decimals, and
		// field 2 becomes vIPIDevol.
		TNFe.InfNFe.Det.ImpostoDevol impostoDevol = this.det.addNewImpostoDevol();
		impostoDevol.setPDevol(tratarDecimal(campos[1], 2));
		impostoDevol.addNewIPI().setVIPIDevol(tratarDecimal(campos[2], 2));
	}
	
	private void grupo40(String[] campos) throws ConversaoException {
		// Creates cobr only when infNFe has none yet. grupo41 shares the same node, so duplicate
		// records 41 may come before or after record 40.
		if (!inf.isSetCobr()) {
			this.cobr = inf.addNewCobr();
		}
		// Only one invoice summary is allowed, so a second record 40 throws.
		if (this.cobr.isSetFat()) {
			throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaConversaoTXTOobj(), "Existe mais de um grupo 40 no TXT UOL Diveo");
		}
		// Every fat field is optional. A blank field is simply left out.
		TNFe.InfNFe.Cobr.Fat fat = cobr.addNewFat();
		if (StringUtils.isNotBlank(campos[1])) {
			fat.setNFat(campos[1]);
		}
		if (StringUtils.isNotBlank(campos[2])) {
			fat.setVOrig(tratarDecimal(campos[2],2));
		}
		if (StringUtils.isNotBlank(campos[3])) {
			fat.setVDesc(tratarDecimal(campos[3], 2));
		}
		if (StringUtils.isNotBlank(campos[4])) {
			fat.setVLiq(tratarDecimal(campos[4], 2));
		}
	}

	private void grupo41(String[] campos) {
		// Each record 41 appends one duplicate. vDup from field 3 is always scaled, so a blank
		// value becomes "0.00" through tratarDecimal.
		if (!inf.isSetCobr()) {
			this.cobr = inf.addNewCobr();
		}
		TNFe.InfNFe.Cobr.Dup dup = this.cobr.addNewDup();
		if (StringUtils.isNotBlank(campos[1])) {
			dup.setNDup(campos[1]);
		}
		if (StringUtils.isNotBlank(campos[2])) {
			dup.setDVenc(campos[2]);
		}
		dup.setVDup(tratarDecimal(campos[3], 2));
	}
	
	private void grupo45(String[] campos) {
		// Sets the harvest summary on the shared cana node. Quantities get 10 implied decimals and
		// values 2.
		TNFe.InfNFe.Cana cana = getCana();
		cana.setSafra(campos[1]);
		cana.setRef(campos[2]);
		cana.setQTotMes(tratarDecimal(campos[3], 10));
		cana.setQTotAnt(tratarDecimal(campos[4], 10));
		cana.setQTotGer(tratarDecimal(campos[5], 10));
		cana.setVFor(tratarDecimal(campos[6], 2));
		cana.setVTotDed(tratarDecimal(campos[7], 2));
		cana.setVLiqFor(tratarDecimal(campos[8], 2));
	}

	private void grupo46(String[] campos) {
		TNFe.InfNFe.Cana cana = getCana();
		// Each record 46 appends one daily supply. Its quantity is scaled with 10 decimals.
		TNFe.InfNFe.Cana.ForDia forDia = cana.addNewForDia();
		forDia.setDia(campos[1]);
		forDia.setQtde(tratarDecimal(campos[2], 10));
	}

	private void grupo47(String[] campos) {
		TNFe.InfNFe.Cana cana = getCana();
		// Each record 47 appends one deduction. Its value is scaled with 2 decimals.
		TNFe.InfNFe.Cana.Deduc deduc = cana.addNewDeduc();
		deduc.setXDed(campos[1]);
		deduc.setVDed(tratarDecimal(campos[2], 2));
	}

	private void grupo50(String[] campos) {
		TNFe.InfNFe.Transp transp = getTransp();
		// The freight mode is always set. A second record 50 sets it again and adds another
		// transporta to the same transp node.
		transp.setModFrete(TNFe.InfNFe.Transp.ModFrete.Enum.forString(campos[9]));
		if (StringUtils.isNotBlank(campos[1])) {
			TNFe.InfNFe.Transp.Transporta transporta = transp.addNewTransporta();
			// The carrier document is chosen by exact length: 11 means CPF and 14 means CNPJ.
			// Other lengths set neither.
			if (campos[1].length() == 11) {
				transporta.setCPF(campos[1]);
			} else if (campos[1].length() == 14) {
				transporta.setCNPJ(campos[1]);
			}
			transporta.setXNome(campos[2]);
			if (StringUtils.isNotBlank(campos[3])) {
				transporta.setIE(campos[3]);
			}
			transporta.setXEnder(campos[4]);
			transporta.setXMun(campos[5]);
			transporta.setUF(TUf.Enum.forString(campos[6]));
		}
		//retenção de ICMS
		if (StringUtils.isNotBlank(campos[13])) {
			// Fields 14 to 18 are written only when field 13 is filled. Blank amounts among them
			// become zero; for example, "" with 2 decimals gives "0.00".
			TNFe.InfNFe.Transp.RetTransp retTransp = transp.addNewRetTransp();
			retTransp.setVServ(tratarDecimal(campos[13], 2));
			retTransp.setVBCRet(tratarDecimal(campos[14], 2));
			retTransp.setPICMSRet(tratarDecimal(campos[15], 4));
			retTransp.setVICMSRet(tratarDecimal(campos[16], 2));
			retTransp.setCFOP(campos[17]);
			retTransp.setCMunFG(campos[18]);
		}
		//Campos 7, 11 e 12 são mutuamente exclusivos e eles definem se é veiculo, vagão ou balsa
		if (StringUtils.isNotBlank(campos[7])) {
			TVeiculo veicTransp = transp.addNewVeicTransp();
			veicTransp.setPlaca(campos[7]);
			veicTransp.setUF(TUf.Enum.forString(campos[8]));
			if (StringUtils.isNotBlank(campos[10])) {
				veicTransp.setRNTC(campos[10]);
			}
		} else if (StringUtils.isNotBlank(campos[11])) {
			transp.setVagao(campos[11]);
		} else if (StringUtils.isNotBlank(campos[12])) {
			transp.setBalsa(campos[12]);
		}
	}

	private void grupo51(String[] campos) {
		TNFe.InfNFe.Transp transp = getTransp();
		// Each record 51 adds one volume. All fields are optional, and the weights are scaled with
		// 3 decimals.
		TNFe.InfNFe.Transp.Vol vol = transp.addNewVol();
		if (StringUtils.isNotBlank(campos[1])) {
			vol.setQVol(campos[1]);
		}
		if (StringUtils.isNotBlank(campos[2])) {
			vol.setEsp(campos[2]);
		}
		if (StringUtils.isNotBlank(campos[3])) {
			vol.setMarca(campos[3]);
		}
		if (StringUtils.isNotBlank(campos[4])) {
			vol.setNVol(campos[4]);
		}
		if (StringUtils.isNotBlank(campos[5])) {
			vol.setPesoL(tratarDecimal(campos[5], 3));
		}
		if (StringUtils.isNotBlank(campos[6])) {
			vol.setPesoB(tratarDecimal(campos[6], 3));
		}
	}
	
	private void grupo60(String[] campos) {
		// getTotal ensures that total and ICMSTot exist even when no record 20 came before.
		TNFe.InfNFe.Total.ICMSTot icmsTot = getTotal().getICMSTot();
		// Fields 1 to 14 are required and always scaled, so a blank one is stored as "0.00".
		// Fields up to 35 are read without a length check.
		icmsTot.setVBC(tratarDecimal(campos[1], 2));
		icmsTot.setVICMS(tratarDecimal(campos[2], 2));
		if (StringUtils.isNotBlank(campos[28])) {
			icmsTot.setVICMSDeson(tratarDecimal(campos[28], 2));
		}
		icmsTot.setVBCST(tratarDecimal(campos[3], 2));
		icmsTot.setVST(tratarDecimal(campos[4], 2));
		icmsTot.setVProd(tratarDecimal(campos[5], 2));
		icmsTot.setVFrete(tratarDecimal(campos[6], 2));
		icmsTot.setVSeg(tratarDecimal(campos[7], 2));
		icmsTot.setVDesc(tratarDecimal(campos[8], 2));
		icmsTot.setVII(tratarDecimal(campos[9], 2));
		icmsTot.setVIPI(tratarDecimal(campos[10], 2));
		icmsTot.setVPIS(tratarDecimal(campos[11], 2));
		icmsTot.setVCOFINS(tratarDecimal(campos[12], 2));
		icmsTot.setVOutro(tratarDecimal(campos[13], 2));
		icmsTot.setVNF(tratarDecimal(campos[14], 2));
		// Only fields 36 to 38 are checked against the line length, so records that are shorter
		// still convert.
		if(campos.length>36 /*campos 36 e 37 opcionais*/ && StringUtils.isNotBlank(campos[36])) {
			icmsTot.setVFCPUFDest(tratarDecimal(campos[36], 2));
		}
		if(campos.length>37 /*campos 36 e 37 opcionais*/ && StringUtils.isNotBlank(campos[37])) {
			icmsTot.setVICMSUFDest(tratarDecimal(campos[37], 2));
		}
		if(campos.length>38 /*campos 36, 37 e 38 opcionais*/ && StringUtils.isNotBlank(campos[38])) {
			icmsTot.setVICMSUFRemet(tratarDecimal(campos[38], 2));
		}
		if (StringUtils.isNotBlank(campos[27])) {
			icmsTot.setVTotTrib(tratarDecimal(campos[27], 2));
		}
		//Trata dados do ISSQN
		if (StringUtils.isNotBlank(campos[29])) {
			// ISSQNtot is added only when the competence date in field 29 is present. The service
			// fields 15-19 and 30-35 are read only in that case.
			TNFe.InfNFe.Total.ISSQNtot issqnTot = getTotal().addNewISSQNtot();
			if (StringUtils.isNotBlank(campos[15])) {
				issqnTot.setVServ(tratarDecimal(campos[15], 2));
			}
			if (StringUtils.isNotBlank(campos[16])) {
				issqnTot.setVBC(tratarDecimal(campos[16], 2));
			}
			if (StringUtils.isNotBlank(campos[17])) {
				issqnTot.setVISS(tratarDecimal(campos[17], 2));
			}
			if (StringUtils.isNotBlank(campos[18])) {
				issqnTot.setVPIS(tratarDecimal(campos[18], 2));
			}
			if (StringUtils.isNotBlank(campos[19])) {
				issqnTot.setVCOFINS(tratarDecimal(campos[19], 2));
			}
			issqnTot.setDCompet(campos[29]);
			if (StringUtils.isNotBlank(campos[30])) {
				issqnTot.setVDeducao(tratarDecimal(campos[30], 2));
			}
			if (StringUtils.isNotBlank(campos[31])) {
				issqnTot.setVOutro(tratarDecimal(campos[31], 2));
			}
			if (StringUtils.isNotBlank(campos[32])) {
				issqnTot.setVDescIncond(tratarDecimal(campos[32], 2));
			}
			if (StringUtils.isNotBlank(campos[33])) {
				issqnTot.setVDescCond(tratarDecimal(campos[33], 2));
			}
			if (StringUtils.isNotBlank(campos[34])) {
				issqnTot.setVISSRet(tratarDecimal(campos[34], 2));
			}
			if (StringUtils.isNotBlank(campos[35])) {
				issqnTot.setCRegTrib(TNFe.InfNFe.Total.ISSQNtot.CRegTrib.Enum.forString(campos[35]));
			}
		}
		//retenção de tributos
		if (StringUtils.isNotBlank(campos[20])) {
			// getRetTrib creates the retTrib node on the first filled field among 20 to 26. If all
			// of them are blank, no retTrib node is added.
			getRetTrib().setVRetPIS(tratarDecimal(campos[20], 2));
		}
		if (StringUtils.isNotBlank(campos[21])) {
			getRetTrib().setVRetCOFINS(tratarDecimal(campos[21], 2));
		}
		if (StringUtils.isNotBlank(campos[22])) {
			getRetTrib().setVRetCSLL(tratarDecimal(campos[22], 2));
		}
		if (StringUtils.isNotBlank(campos[23])) {
			getRetTrib().setVBCIRRF(tratarDecimal(campos[23], 2));
		}
		if (StringUtils.isNotBlank(campos[24])) {
			getRetTrib().setVIRRF(tratarDecimal(campos[24], 2));
		}
		if (StringUtils.isNotBlank(campos[25])) {
			getRetTrib().setVBCRetPrev(tratarDecimal(campos[25], 2));
		}
		if (StringUtils.isNotBlank(campos[26])) {
			getRetTrib().setVRetPrev(tratarDecimal(campos[26], 2));
		}
	}
	
	private void grupo80(String[] campos) {
		// The authorised document is chosen by exact length: 14 means CNPJ and 11 means CPF. Any
		// other length adds no autXML node.
		if (campos[1].length() == 14) {
			inf.addNewAutXML().setCNPJ(campos[1]);
		} else if (campos[1].length() == 11) {
			inf.addNewAutXML().setCPF(campos[1]);
		}
	}
	
	
	// --- métodos para grupo 30: impostos
	
	private void grupoICMS(String[] campos) throws ConversaoException {
		// Dispatches on the exact text of field 2. For the Simples cases the selector is "SN101"
		// and so on, while the CSOSN value itself is read from field 33. All variants take the
		// origin from field 23.
		String cst = campos[2];//CST - tipo de tributacao do ICMS 
		if (cst.equals("00")) {
			grupoICMS00(campos);
		} else if (cst.equals("10")) {
			grupoICMS10(campos);
		} else if (cst.equals("20")) {
			grupoICMS20(campos);
		} else if (cst.equals("30")) {
			grupoICMS30(campos);
		} else if (cst.equals("40") || cst.equals("41") || cst.equals("50")) {//ICMS40 compreende: 40, 41 e 50
			// CSTs 40, 41 and 50 share the ICMS40 group. The CST value is passed through
			// unchanged.
			grupoICMS40(campos);
		} else if (cst.equals("51")) {
			grupoICMS51(campos);
		} else if (cst.equals("60")) {
			grupoICMS60(campos);
		} else if (cst.equals("70")) {
			grupoICMS70(campos);
		} else if (cst.equals("90")) {
			grupoICMS90(campos);
		} else if ("Part".equals(cst)) {
			grupoICMSPart(campos);
		} else if ("ST".equals(cst)) {
			grupoICMSST(campos);
		} else if ("SN101".equals(cst)) {
			grupoICMSSN101(campos);
		} else if ("SN102".equals(cst)) {
			grupoICMSSN102(campos);
		} else if ("SN201".equals(cst)) {
			grupoICMSSN201(campos);
		} else if ("SN202".equals(cst)) {
			grupoICMSSN202(campos);
		} else if ("SN500".equals(cst)) {
			grupoICMSSN500(campos);
		} else if ("SN900".equals(cst)) {
			grupoICMSSN900(campos);
		} else {
			// An unknown CST aborts the conversion. Note that no ICMS node has been added at this
			// point.
			throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaConversaoTXTOobj(),"CST invalido: " + cst);
		}
	}
	
	private TNFe.InfNFe.Det.Imposto.ICMS.ICMS00 grupoICMS00(String[] campos) {
		// Each helper calls addNewICMS on the item's imposto and then adds its own variant. This
		// one takes the mode, base, rate and value from fields 3 to 6, all of them required.
		TNFe.InfNFe.Det.Imposto.ICMS.ICMS00 icms = this.imp.addNewICMS().addNewICMS00();
		icms.setOrig(Torig.Enum.forString(campos[23]));
		icms.setCST(TNFe.InfNFe.Det.Imposto.ICMS.ICMS00.CST.Enum.forString(campos[2]));
		icms.setModBC(TNFe.InfNFe.Det.Imposto.ICMS.ICMS00.ModBC.Enum.forString(campos[3]));
		icms.setVBC(tratarDecimal(campos[4], 2));
		icms.setPICMS(tratarDecimal(campos[5], 2));
		icms.setVICMS(tratarDecimal(campos[6], 2));
		return icms;
	}
	private void grupoICMS10(String[] campos) {
		TNFe.InfNFe.Det.Imposto.ICMS.ICMS10 icms = this.imp.addNewICMS().addNewICMS10();
		icms.setOrig(Torig.Enum.forString(campos[23]));
		icms.setCST(TNFe.InfNFe.Det.Imposto.ICMS.ICMS10.CST.Enum.forString(campos[2]));
		icms.setModBC(TNFe.InfNFe.Det.Imposto.ICMS.ICMS10.ModBC.Enum.forString(campos[3]));
		icms.setVBC(tratarDecimal(campos[4], 2));
		icms.setPICMS(tratarDecimal(campos[5], 2));
		icms.setVICMS(tratarDecimal(campos[6], 2));
		//campos da substituição tributária campo[7]-[11]
		icms.setModBCST(StringUtils.isNotBlank(campos[7])?TNFe.InfNFe.Det.Imposto.ICMS.ICMS10.ModBCST.Enum.forString(campos[7]):TNFe.InfNFe.Det.Imposto.ICMS.ICMS10.ModBCST.X_0);
		// The ST mode defaults to X_0 when field 7 is blank. The remaining ST values are added
		// only when present.
		if (StringUtils.isNotBlank(campos[8])) {
			icms.setPMVAST(tratarDecimal(campos[8],4));
		}
		if (StringUtils.isNotBlank(campos[9])) {
			icms.setVBCST(tratarDecimal(campos[9], 2));
		}
		if (StringUtils.isNotBlank(campos[10])) {
			icms.setPICMSST(tratarDecimal(campos[10], 4));
		}
		if (StringUtils.isNotBlank(campos[11])) {
			icms.setVICMSST(tratarDecimal(campos[11], 2));
		}
	}
	private TNFe.InfNFe.Det.Imposto.ICMS.ICMS20 grupoICMS20(String[] campos) {
		TNFe.InfNFe.Det.Imposto.ICMS.ICMS20 icms = this.imp.addNewICMS().addNewICMS20();
		icms.setOrig(Torig.Enum.forString(campos[23]));
		icms.setCST(TNFe.InfNFe.Det.Imposto.ICMS.ICMS20.CST.Enum.forString(campos[2]));
		icms.setModBC(TNFe.InfNFe.Det.Imposto.ICMS.ICMS20.ModBC.Enum.forString(campos[3]));
		icms.setVBC(tratarDecimal(campos[4], 2));
		icms.setPICMS(tratarDecimal(campos[5], 2));
		icms.setVICMS(tratarDecimal(campos[6], 2));
		// campos opcionais
		if (StringUtils.isNotBlank(campos[25])) {
			// The base reduction is scaled with 4 decimals, while the rate above uses 2.
			icms.setPRedBC(tratarDecimal(campos[25], 4));
		}
		if (StringUtils.isNotBlank(campos[52])) {
			// The relieved ICMS from field 52 is what triggers the reason from field 26, so the
			// two are set together.
			icms.setVICMSDeson(tratarDecimal(campos[52], 2));
			icms.setMotDesICMS(TNFe.InfNFe.Det.Imposto.ICMS.ICMS20.MotDesICMS.Enum.forString(campos[26]));
		}
		return icms;
	}
	private TNFe.InfNFe.Det.Imposto.ICMS.ICMS30 grupoICMS30(String[] campos) {
		// This variant carries no ICMS base or value of its own, only ST data. Fields 9, 10 and 11
		// are required here.
		TNFe.InfNFe.Det.Imposto.ICMS.ICMS30 icms = this.imp.addNewICMS().addNewICMS30();
		icms.setOrig(Torig.Enum.forString(campos[23]));
		icms.setCST(TNFe.InfNFe.Det.Imposto.ICMS.ICMS30.CST.Enum.forString(campos[2]));
		icms.setModBCST(TNFe.InfNFe.Det.Imposto.ICMS.ICMS30.ModBCST.Enum.forString(campos[7]));
		// campos opcionais
		if (StringUtils.isNotBlank(campos[8])) {
			icms.setPMVAST(tratarDecimal(campos[8],4));
		}
		if (StringUtils.isNotBlank(campos[24])) {
			icms.setPRedBCST(tratarDecimal(campos[24],4));
		}
		icms.setVBCST(tratarDecimal(campos[9],2));
		icms.setPICMSST(tratarDecimal(campos[10],4));
		icms.setVICMSST(tratarDecimal(campos[11],2));
		if (StringUtils.isNotBlank(campos[52])) {
			icms.setVICMSDeson(tratarDecimal(campos[52],2));
			icms.setMotDesICMS(TNFe.InfNFe.Det.Imposto.ICMS.ICMS30.MotDesICMS.Enum.forString(campos[26]));
		}
		return icms;
	}
	private TNFe.InfNFe.Det.Imposto.ICMS.ICMS40 grupoICMS40(String[] campos) {
		TNFe.InfNFe.Det.Imposto.ICMS.ICMS40 icms = this.imp.addNewICMS().addNewICMS40();
		icms.setCST(TNFe.InfNFe.Det.Imposto.ICMS.ICMS40.CST.Enum.forString(campos[2]));
		icms.setOrig(Torig.Enum.forString(campos[23]));
		// opcionais
		if (StringUtils.isNotBlank(campos[26])) {
			// The relief reason and the relieved value are set independently here, each when its
			// own field is filled.
			icms.setMotDesICMS(TNFe.InfNFe.Det.Imposto.ICMS.ICMS40.MotDesICMS.Enum.forString(campos[26]));
		}
		if (StringUtils.isNotBlank(campos[52])) {
			icms.setVICMSDeson(tratarDecimal(campos[52],2));
		}
		return icms;
	}
	private TNFe.InfNFe.Det.Imposto.ICMS.ICMS51 grupoICMS51(String[] campos) {
		// Every value is optional. The deferral fields 49 to 51 go into vICMSOp, pDif and
		// vICMSDif.
		TNFe.InfNFe.Det.Imposto.ICMS.ICMS51 icms = this.imp.addNewICMS().addNewICMS51();
		icms.setOrig(Torig.Enum.forString(campos[23]));
		icms.setCST(TNFe.InfNFe.Det.Imposto.ICMS.ICMS51.CST.Enum.forString(campos[2]));
		// campos opcionais
		if (StringUtils.isNotBlank(campos[3])) {
			icms.setModBC(TNFe.InfNFe.Det.Imposto.ICMS.ICMS51.ModBC.Enum.forString(campos[3]));
		}
		if (StringUtils.isNotBlank(campos[25])) {
			icms.setPRedBC(tratarDecimal(campos[25],4));
		}
		if (StringUtils.isNotBlank(campos[4])) {
			icms.setVBC(tratarDecimal(campos[4],2));
		}
		if (StringUtils.isNotBlank(campos[5])) {
			icms.setPICMS(tratarDecimal(campos[5],2));
		}
		// campos de diferimento
		if (StringUtils.isNotBlank(campos[49])) {
			icms.setVICMSOp(tratarDecimal(campos[49],2));
		}
		if (StringUtils.isNotBlank(campos[50])) {
			icms.setPDif(tratarDecimal(campos[50],4));
		}
		if (StringUtils.isNotBlank(campos[51])) {
			icms.setVICMSDif(tratarDecimal(campos[51],2));
		}
		if (StringUtils.isNotBlank(campos[6])) {
			icms.setVICMS(tratarDecimal(campos[6],2));
		}
		return icms;
	}
	private TNFe.InfNFe.Det.Imposto.ICMS.ICMS60 grupoICMS60(String[] campos) {
		// Only the retained ST fields 27 and 28 are taken, each one when filled.
		TNFe.InfNFe.Det.Imposto.ICMS.ICMS60 icms = this.imp.addNewICMS().addNewICMS60();
		icms.setOrig(Torig.Enum.forString(campos[23]));
		icms.setCST(TNFe.InfNFe.Det.Imposto.ICMS.ICMS60.CST.Enum.forString(campos[2]));
		if (StringUtils.isNotBlank(campos[27])) {
			icms.setVBCSTRet(tratarDecimal(campos[27],2));
		}
		if (StringUtils.isNotBlank(campos[28])) {
			icms.setVICMSSTRet(tratarDecimal(campos[28],2));
		}
		return icms;
	}
	private TNFe.InfNFe.Det.Imposto.ICMS.ICMS70 grupoICMS70(String[] campos) {
		TNFe.InfNFe.Det.Imposto.ICMS.ICMS70 icms = this.imp.addNewICMS().addNewICMS70();
		icms.setOrig(Torig.Enum.forString(campos[23]));
		icms.setCST(TNFe.InfNFe.Det.Imposto.ICMS.ICMS70.CST.Enum.forString(campos[2]));
		icms.setModBC(TNFe.InfNFe.Det.Imposto.ICMS.ICMS70.ModBC.Enum.forString(campos[3]));
		// Unlike ICMS20 and ICMS51, this variant always sets the base reduction from field 25.
		icms.setPRedBC(tratarDecimal(campos[25],4));
		icms.setVBC(tratarDecimal(campos[4],2));
		icms.setPICMS(tratarDecimal(campos[5],2));
		icms.setVICMS(tratarDecimal(campos[6],2));
		// substituição tributária
		icms.setModBCST(TNFe.InfNFe.Det.Imposto.ICMS.ICMS70.ModBCST.Enum.forString(campos[7]));
		if (StringUtils.isNotBlank(campos[8])) {
			icms.setPMVAST(tratarDecimal(campos[8],4));
		}
		if (StringUtils.isNotBlank(campos[24])) {
			icms.setPRedBCST(tratarDecimal(campos[24],4));
		}
		icms.setVBCST(tratarDecimal(campos[9],2));
		icms.setPICMSST(tratarDecimal(campos[10],4));
		icms.setVICMSST(tratarDecimal(campos[11],2));
		// se tiver desoneração, obrigatório
		if (StringUtils.isNotBlank(campos[52]) && StringUtils.isNotBlank(campos[26])) {
			// The relief data is written only when both field 52 and field 26 are filled.
			icms.setVICMSDeson(tratarDecimal(campos[52],2));
			icms.setMotDesICMS(TNFe.InfNFe.Det.Imposto.ICMS.ICMS70.MotDesICMS.Enum.forString(campos[26]));
		}
		return icms;
	}
	private TNFe.InfNFe.Det.Imposto.ICMS.ICMS90 grupoICMS90(String[] campos) {
		TNFe.InfNFe.Det.Imposto.ICMS.ICMS90 icms = this.imp.addNewICMS().addNewICMS90();
		// Every field is optional, and the helper combines the ICMS00 and ICMS10 sets of fields in
		// one node.
		icms.setOrig(Torig.Enum.forString(campos[23]));
		icms.setCST(TNFe.InfNFe.Det.Imposto.ICMS.ICMS90.CST.Enum.forString(campos[2]));
		// ICMS 00
		if (StringUtils.isNotBlank(campos[3])) {
			icms.setModBC(TNFe.InfNFe.Det.Imposto.ICMS.ICMS90.ModBC.Enum.forString(campos[3]));
		}
		if (StringUtils.isNotBlank(campos[4])) {
			icms.setVBC(tratarDecimal(campos[4],2));
		}
		if (StringUtils.isNotBlank(campos[25])) {
			icms.setPRedBC(tratarDecimal(campos[25],4));
		}
		if (StringUtils.isNotBlank(campos[5])) {
			icms.setPICMS(tratarDecimal(campos[5],2));
		}
		if (StringUtils.isNotBlank(campos[6])) {
			icms.setVICMS(tratarDecimal(campos[6],2));
		}
		// ICMS 10
		if (StringUtils.isNotBlank(campos[7])) {
			icms.setModBCST(TNFe.InfNFe.Det.Imposto.ICMS.ICMS90.ModBCST.Enum.forString(campos[7]));
		}
		if (StringUtils.isNotBlank(campos[8])) {
			icms.setPMVAST(tratarDecimal(campos[8],4));
		}
		if (StringUtils.isNotBlank(campos[24])) {
			icms.setPRedBCST(tratarDecimal(campos[24],4));
		}
		if (StringUtils.isNotBlank(campos[9])) {
			icms.setVBCST(tratarDecimal(campos[9],2));
		}
		if (StringUtils.isNotBlank(campos[10])) {
			icms.setPICMSST(tratarDecimal(campos[10],4));
		}
		if (StringUtils.isNotBlank(campos[11])) {
			icms.setVICMSST(tratarDecimal(campos[11],2));
		}
		// desoneração, se existir tem obrigatoriedade para vICMSDeson
		if (StringUtils.isNotBlank(campos[52])) {
			// vICMSDeson and motDesICMS are checked separately, so either one may be present
			// without the other.
			icms.setVICMSDeson(tratarDecimal(campos[52],2));
		}
		// motivo da desoneração, se existir tem obrigatoriedade para vICMSDeson
		if (StringUtils.isNotBlank(campos[26])) {
			icms.setMotDesICMS(TNFe.InfNFe.Det.Imposto.ICMS.ICMS90.MotDesICMS.Enum.forString(campos[26]));
		}
		return icms;
	}
	private TNFe.InfNFe.Det.Imposto.ICMS.ICMSPart grupoICMSPart(String[] campos) {
		TNFe.InfNFe.Det.Imposto.ICMS.ICMSPart icms = this.imp.addNewICMS().addNewICMSPart();
		// Requires the base, ST and sharing data. pBCOp comes from field 29 and the ST state from
		// field 30.
		icms.setOrig(Torig.Enum.forString(campos[23]));
		icms.setCST(TNFe.InfNFe.Det.Imposto.ICMS.ICMSPart.CST.Enum.forString(campos[2]));
		icms.setModBC(TNFe.InfNFe.Det.Imposto.ICMS.ICMSPart.ModBC.Enum.forString(campos[3]));
		icms.setVBC(tratarDecimal(campos[4],2));
		if (StringUtils.isNotBlank(campos[25])) {
			icms.setPRedBC(tratarDecimal(campos[25],4));
		}
		icms.setPICMS(tratarDecimal(campos[5],2));
		icms.setVICMS(tratarDecimal(campos[6],2));
		icms.setModBCST(TNFe.InfNFe.Det.Imposto.ICMS.ICMSPart.ModBCST.Enum.forString(campos[7]));
		if (StringUtils.isNotBlank(campos[8])) {
			icms.setPMVAST(tratarDecimal(campos[8],4));
		}
		if (StringUtils.isNotBlank(campos[24])) {
			icms.setPRedBCST(tratarDecimal(campos[24],4));
		}
		icms.setVBCST(tratarDecimal(campos[9],2));
		icms.setPICMSST(tratarDecimal(campos[10],4));
		icms.setVICMSST(tratarDecimal(campos[11],2));
		icms.setPBCOp(tratarDecimal(campos[29],4));
		icms.setUFST(TUf.Enum.forString(campos[30]));
		return icms;
	}
	private TNFe.InfNFe.Det.Imposto.ICMS.ICMSST grupoICMSST(String[] campos) {
		// All four retained and destination ST values are required and always scaled.
		TNFe.InfNFe.Det.Imposto.ICMS.ICMSST icms = this.imp.addNewICMS().addNewICMSST();
		icms.setOrig(Torig.Enum.forString(campos[23]));
		icms.setCST(TNFe.InfNFe.Det.Imposto.ICMS.ICMSST.CST.Enum.forString(campos[2]));
		icms.setVBCSTRet(tratarDecimal(campos[27],2));
		icms.setVICMSSTRet(tratarDecimal(campos[28],2));
		icms.setVBCSTDest(tratarDecimal(campos[31],2));
		icms.setVICMSSTDest(tratarDecimal(campos[32],2));
		return icms;
	}
	private TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN101 grupoICMSSN101(String[] campos) {
		// The credit rate and the credit value come from fields 34 and 35.
		TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN101 icms = this.imp.addNewICMS().addNewICMSSN101();
		icms.setOrig(Torig.Enum.forString(campos[23]));
		icms.setCSOSN(TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN101.CSOSN.Enum.forString(campos[33]));
		icms.setPCredSN(tratarDecimal(campos[34],2));
		icms.setVCredICMSSN(tratarDecimal(campos[35],2));
		return icms;
	}
	private TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN102 grupoICMSSN102(String[] campos) {
		// Only the origin and the CSOSN are set for this variant.
		TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN102 icms = this.imp.addNewICMS().addNewICMSSN102();
		icms.setOrig(Torig.Enum.forString(campos[23]));
		icms.setCSOSN(TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN102.CSOSN.Enum.forString(campos[33]));
		return icms;
	}
	private TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN201 grupoICMSSN201(String[] campos) {
		// Combines the required ST values in fields 9-11 with the credit in fields 34-35.
		TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN201 icms = this.imp.addNewICMS().addNewICMSSN201();
		icms.setOrig(Torig.Enum.forString(campos[23]));
		icms.setCSOSN(TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN201.CSOSN.Enum.forString(campos[33]));
		icms.setModBCST(TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN201.ModBCST.Enum.forString(campos[7]));
		//opcionais
		if(StringUtils.isNotBlank(campos[8])) {
			icms.setPMVAST(tratarDecimal(campos[8], 4));
		}
		if(StringUtils.isNotBlank(campos[24]))  {
			icms.setPRedBCST(tratarDecimal(campos[24],4));
		}
		icms.setVBCST(tratarDecimal(campos[9],2));
		icms.setPICMSST(tratarDecimal(campos[10],4));
		icms.setVICMSST(tratarDecimal(campos[11],2));
		icms.setPCredSN(tratarDecimal(campos[34],2));
		icms.setVCredICMSSN(tratarDecimal(campos[35],2));
		return icms;
	}
	private TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN202 grupoICMSSN202(String[] campos) {
		// Like SN201, but without the credit fields.
		TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN202 icms = this.imp.addNewICMS().addNewICMSSN202();
		icms.setOrig(Torig.Enum.forString(campos[23]));
		icms.setCSOSN(TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN202.CSOSN.Enum.forString(campos[33]));
		icms.setModBCST(TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN202.ModBCST.Enum.forString(campos[7]));
		//opcionais
		if(StringUtils.isNotBlank(campos[8])) {
			icms.setPMVAST(tratarDecimal(campos[8],4));
		}
		if(StringUtils.isNotBlank(campos[24])) {
			icms.setPRedBCST(tratarDecimal(campos[24],4));
		}
		icms.setVBCST(tratarDecimal(campos[9],2));
		icms.setPICMSST(tratarDecimal(campos[10],4));
		icms.setVICMSST(tratarDecimal(campos[11],2));
		return icms;
	}
	private TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN500 grupoICMSSN500(String[] campos) {
		TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN500 icms = this.imp.addNewICMS().addNewICMSSN500();
		icms.setOrig(Torig.Enum.forString(campos[23]));
		icms.setCSOSN(TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN500.CSOSN.Enum.forString(campos[33]));
		// The retained values are set only when both fields 27 and 28 are filled. If just one is
		// filled, neither is set.
		if (StringUtils.isNotBlank(campos[27]) && StringUtils.isNotBlank(campos[28])) {
			icms.setVBCSTRet(tratarDecimal(campos[27],2));
			icms.setVICMSSTRet(tratarDecimal(campos[28],2));
		}
		return icms;
	}
	private TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN900 grupoICMSSN900(String[] campos) {
		// Every value is optional. The helper combines the base ICMS, ST and credit field sets.
		TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN900 icms = this.imp.addNewICMS().addNewICMSSN900();
		icms.setOrig(Torig.Enum.forString(campos[23]));
		icms.setCSOSN(TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN900.CSOSN.Enum.forString(campos[33]));
		// se aplicar ICMS00
		if (StringUtils.isNotBlank(campos[3])) {
			icms.setModBC(TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN900.ModBC.Enum.forString(campos[3]));
		}
		if (StringUtils.isNotBlank(campos[4])) {
			icms.setVBC(tratarDecimal(campos[4], 2));
		}
		if (StringUtils.isNotBlank(campos[25])) {
			icms.setPRedBC(tratarDecimal(campos[25], 4));
		}
		if (StringUtils.isNotBlank(campos[5])) {
			icms.setPICMS(tratarDecimal(campos[5], 2));
		}
		if (StringUtils.isNotBlank(campos[6])) {
			icms.setVICMS(tratarDecimal(campos[6], 2));
		}		
		// se aplicar ICMS10
		if (StringUtils.isNotBlank(campos[7])) {
			icms.setModBCST(TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN900.ModBCST.Enum.forString(campos[7]));
		}
		if (StringUtils.isNotBlank(campos[8])) {
			icms.setPMVAST(tratarDecimal(campos[8], 4));
		}
		if (StringUtils.isNotBlank(campos[24])) {
			icms.setPRedBCST(tratarDecimal(campos[24], 4));
		}
		if (StringUtils.isNotBlank(campos[9])) {
			icms.setVBCST(tratarDecimal(campos[9], 2));
		}
		if (StringUtils.isNotBlank(campos[10])) {
			icms.setPICMSST(tratarDecimal(campos[10], 4));
		}
		if (StringUtils.isNotBlank(campos[11])) {
			icms.setVICMSST(tratarDecimal(campos[11], 2));
		}
		// se aplicar crédito SN
		if(StringUtils.isNotBlank(campos[34])) {
			icms.setPCredSN(tratarDecimal(campos[34], 2));
		}
		if(StringUtils.isNotBlank(campos[35])) {
			icms.setVCredICMSSN(tratarDecimal(campos[35], 2));
		}
		return icms;
	}
	
	private TIpi grupoIPI(String[] campos) {
		// The IPI header fields 14 to 17 are optional. cEnq in field 18 is always set.
		TIpi ipi = this.imp.addNewIPI();
		//campos 14-18 do IPI
		if (StringUtils.isNotBlank(campos[14])) {
			ipi.setClEnq(campos[14]);
		}
		if (StringUtils.isNotBlank(campos[15])) {
			ipi.setCNPJProd(campos[15]);
		}
		if (StringUtils.isNotBlank(campos[16])) {
			ipi.setCSelo(campos[16]);
		}
		if (StringUtils.isNotBlank(campos[17])) {
			ipi.setQSelo(campos[17]);
		}
		ipi.setCEnq(campos[18]);
		String cst = campos[2];//CST
		// The CST is matched against space-separated lists with a substring test. The first list
		// yields the non-taxed group, the second yields the taxed group, and any other value
		// leaves only the header.
		if (StringUtils.contains("01 02 03 04 05 51 52 53 54 55", cst)) {
			TIpi.IPINT ipiNT = ipi.addNewIPINT();
			ipiNT.setCST(TIpi.IPINT.CST.Enum.forString(cst));
		} else if (StringUtils.contains("00 49 50 99", cst)) {//IPITrib
			TIpi.IPITrib ipiTrib = ipi.addNewIPITrib();
			ipiTrib.setCST(TIpi.IPITrib.CST.Enum.forString(cst));
			// vIPI is always set. The base with its rate and the quantity with its unit value are
			// each added only when both fields of the pair are filled, and both pairs may appear.
			ipiTrib.setVIPI(tratarDecimal(campos[6], 2));//valor IPI
			if (StringUtils.isNotBlank(campos[4]) && StringUtils.isNotBlank(campos[5])) {
				ipiTrib.setVBC(tratarDecimal(campos[4], 2));
				ipiTrib.setPIPI(tratarDecimal(campos[5], 2));
			}
			if (StringUtils.isNotBlank(campos[12]) && StringUtils.isNotBlank(campos[13])) {
				ipiTrib.setQUnid(tratarDecimal(campos[12], 4));
				ipiTrib.setVUnid(tratarDecimal(campos[13], 4));
			}
		}
		return ipi;
	}
	
	private TNFe.InfNFe.Det.Imposto.II grupoII(String[] campos) {
		// All four values are required. The customs expenses come from field 21 and the IOF from
		// field 22.
		TNFe.InfNFe.Det.Imposto.II ii = this.imp.addNewII();
		ii.setVBC(tratarDecimal(campos[4], 2));
		ii.setVDespAdu(tratarDecimal(campos[21], 2));//obrigatório despesa aduaneira para II
		ii.setVII(tratarDecimal(campos[6], 2));
		ii.setVIOF(tratarDecimal(campos[22], 2));//obrigatório  valor do IOF para II

		return ii;
	}
	
	private TNFe.InfNFe.Det.Imposto.ISSQN grupoISSQN(String[] campos) {
		// The base, rate and value in fields 4 to 6 are required, along with the municipality in
		// field 19 and the service list in field 20. indISS (field 43) and indIncentivo (field 48)
		// are always converted, so the line needs at least 49 fields.
		TNFe.InfNFe.Det.Imposto.ISSQN issqn = this.imp.addNewISSQN();
		issqn.setVBC(tratarDecimal(campos[4], 2));
		issqn.setVAliq(tratarDecimal(campos[5], 2));
		issqn.setVISSQN(tratarDecimal(campos[6], 2));
		issqn.setCMunFG(campos[19]);
		issqn.setCListServ(campos[20]);
		if (StringUtils.isNotBlank(campos[38])) {
			issqn.setVDeducao(tratarDecimal(campos[38], 2));
		}
		if (StringUtils.isNotBlank(campos[39])) {
			issqn.setVOutro(tratarDecimal(campos[39], 2));
		}
		if (StringUtils.isNotBlank(campos[40])) {
			issqn.setVDescIncond(tratarDecimal(campos[40], 2));
		}
		if (StringUtils.isNotBlank(campos[41])) {
			issqn.setVDescCond(tratarDecimal(campos[41], 2));
		}
		if (StringUtils.isNotBlank(campos[42])) {
			issqn.setVISSRet(tratarDecimal(campos[42], 2));
		}
		issqn.setIndISS(TNFe.InfNFe.Det.Imposto.ISSQN.IndISS.Enum.forString(campos[43]));
		if (StringUtils.isNotBlank(campos[44])) {
			issqn.setCServico(campos[44]);
		}
		if (StringUtils.isNotBlank(campos[45])) {
			issqn.setCMun(campos[45]);
		}
		if (StringUtils.isNotBlank(campos[46])) {
			issqn.setCPais(campos[46]);
		}
		if (StringUtils.isNotBlank(campos[47])) {
			issqn.setNProcesso(campos[47]);
		}
		issqn.setIndIncentivo(TNFe.InfNFe.Det.Imposto.ISSQN.IndIncentivo.Enum.forString(campos[48]));
		return issqn;
	}

	private void grupoICMSUFDest(String[] campos) throws ConversaoException {
		// Fields 2 to 9 are all scaled with 2 decimals before use. A blank field therefore becomes
		// "0.00".
		String vBCUFDest= tratarDecimal(campos[2],2);
		String pFCPUFDest= tratarDecimal(campos[3],2);
		String pICMSUFDest= tratarDecimal(campos[4],2);
		String pICMSInter= tratarDecimal(campos[5],2);
		String pICMSInterPart= tratarDecimal(campos[6],2);
		String vFCPUFDest= tratarDecimal(campos[7],2);
		String vICMSUFDest= tratarDecimal(campos[8],2);
		String vICMSUFRemet= tratarDecimal(campos[9],2);

		TNFe.InfNFe.Det.Imposto.ICMSUFDest icmsUFDest = this.imp.addNewICMSUFDest();
		// todos campos são obrigatórios
		icmsUFDest.setVBCUFDest(vBCUFDest);
		icmsUFDest.setPFCPUFDest(pFCPUFDest);
		icmsUFDest.setPICMSUFDest(pICMSUFDest);
		// The inter-state rate is scaled first and then matched against the generated enum. For
		// example, "1200" becomes "12.00" before the lookup.
		icmsUFDest.setPICMSInter(TNFe.InfNFe.Det.Imposto.ICMSUFDest.PICMSInter.Enum.forString(pICMSInter));
		icmsUFDest.setPICMSInterPart(pICMSInterPart);
		icmsUFDest.setVFCPUFDest(vFCPUFDest);
		icmsUFDest.setVICMSUFDest(vICMSUFDest);
		icmsUFDest.setVICMSUFRemet(vICMSUFRemet);
	}

	private void grupoPIS(String[] campos) throws ConversaoException {
		String cst = campos[2];
		TNFe.InfNFe.Det.Imposto.PIS pis = this.imp.addNewPIS();
		// The CST is matched by substring against the lists. 01 and 02 become Aliq, 03 becomes
		// Qtde, 04-09 become NT, and the listed 49-99 codes become Outr. Anything else throws.
		if (StringUtils.contains("01 02",cst)) {
			TNFe.InfNFe.Det.Imposto.PIS.PISAliq aliq = pis.addNewPISAliq();
			aliq.setCST(TNFe.InfNFe.Det.Imposto.PIS.PISAliq.CST.Enum.forString(cst));
			aliq.setVBC(tratarDecimal(campos[4], 2));
			aliq.setPPIS(tratarDecimal(campos[5], 2));
			aliq.setVPIS(tratarDecimal(campos[6], 2));
		} else if (StringUtils.contains("03",cst)) {
			TNFe.InfNFe.Det.Imposto.PIS.PISQtde qtde = pis.addNewPISQtde();
			qtde.setCST(TNFe.InfNFe.Det.Imposto.PIS.PISQtde.CST.Enum.forString(cst));
			// Quantity-based PIS takes the quantity from field 12 and the per-unit rate from field
			// 5, both scaled with 4 decimals.
			qtde.setQBCProd(tratarDecimal(campos[12], 4));
			qtde.setVAliqProd(tratarDecimal(campos[5], 4));
			qtde.setVPIS(tratarDecimal(campos[6], 2));
		} else if (StringUtils.contains("04 05 06 07 08 09", cst)) {
			TNFe.InfNFe.Det.Imposto.PIS.PISNT nt = pis.addNewPISNT();
			nt.setCST(TNFe.InfNFe.Det.Imposto.PIS.PISNT.CST.Enum.forString(cst));
		} else if (StringUtils.contains("49 50 51 52 53 54 55 56 60 61 62 63 64 65 66 67 70 71 72 73 74 75 98 99", cst)) {
			TNFe.InfNFe.Det.Imposto.PIS.PISOutr outr = pis.addNewPISOutr();
			outr.setCST(TNFe.InfNFe.Det.Imposto.PIS.PISOutr.CST.Enum.forString(cst));
			//calculo em função do valor
			//Valor do PIS = campos[6]
			outr.setVPIS(tratarDecimal(campos[6],2));
			// The percentage pair and the quantity pair are tested independently. If fields 4, 5
			// and 12 are all filled, both are written, and field 5 is used both as a percentage
			// and as a per-unit rate.
			if (StringUtils.isNotBlank(campos[4]) && StringUtils.isNotBlank(campos[5])) {
				//base de cálculo e alíquota em porcentagem 
				outr.setVBC(tratarDecimal(campos[4],2));
				outr.setPPIS(tratarDecimal(campos[5],2));
			}
			if (StringUtils.isNotBlank(campos[12]) && StringUtils.isNotBlank(campos[5])) {
				//quantidade vendida e alíquota em Reais
				outr.setQBCProd(tratarDecimal(campos[12],4));
				outr.setVAliqProd(tratarDecimal(campos[5],4));
			}
		} else {
			throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaConversaoTXTOobj(), "CST nao permitido para PIS: " + campos[2]);
		}
	}
	
	private TNFe.InfNFe.Det.Imposto.PISST grupoPISST(String[] campos) {
		TNFe.InfNFe.Det.Imposto.PISST pisST = this.imp.addNewPISST();
		// PIS ST takes its value from field 11, not from field 6 as the other PIS groups do.
		pisST.setVPIS(tratarDecimal(campos[11], 2));//campo obrigatório
		// Here the percentage form wins. The quantity form applies only when field 4 or field 5 is
		// blank.
		if (StringUtils.isNotBlank(campos[4]) && StringUtils.isNotBlank(campos[5])) {
			//campos opcionais no caso aliquota em porcentagem
			pisST.setVBC(tratarDecimal(campos[4], 2));
			pisST.setPPIS(tratarDecimal(campos[5], 4));
		} else if (StringUtils.isNotBlank(campos[12]) && StringUtils.isNotBlank(campos[5])) {
			//quantidade vendida e alíquota em Reais
			pisST.setQBCProd(tratarDecimal(campos[12], 4));
			pisST.setVAliqProd(tratarDecimal(campos[5], 4));
		}
		return pisST;
	}
	
	private TNFe.InfNFe.Det.Imposto.COFINS grupoCOFINS(String[] campos) throws ConversaoException {
		String cst = campos[2];
		TNFe.InfNFe.Det.Imposto.COFINS cofins = this.imp.addNewCOFINS();
		// Uses the same CST lists and the same field positions as grupoPIS, but builds the COFINS
		// nodes.
		if (StringUtils.contains("01 02",cst)) {
			TNFe.InfNFe.Det.Imposto.COFINS.COFINSAliq aliq = cofins.addNewCOFINSAliq();
			aliq.setCST(TNFe.InfNFe.Det.Imposto.COFINS.COFINSAliq.CST.Enum.forString(cst));
			aliq.setVBC(tratarDecimal(campos[4], 2));
			aliq.setPCOFINS(tratarDecimal(campos[5], 2));
			aliq.setVCOFINS(tratarDecimal(campos[6], 2));
		} else if (StringUtils.contains("03", cst)) {
			TNFe.InfNFe.Det.Imposto.COFINS.COFINSQtde qtde = cofins.addNewCOFINSQtde();
			qtde.setCST(TNFe.InfNFe.Det.Imposto.COFINS.COFINSQtde.CST.Enum.forString(cst));
			qtde.setQBCProd(tratarDecimal(campos[12], 4));
			qtde.setVAliqProd(tratarDecimal(campos[5], 4));
			qtde.setVCOFINS(tratarDecimal(campos[6], 2));
		} else if (StringUtils.contains("04 05 06 07 08 09", cst)) {
			TNFe.InfNFe.Det.Imposto.COFINS.COFINSNT nt = cofins.addNewCOFINSNT();
			nt.setCST(TNFe.InfNFe.Det.Imposto.COFINS.COFINSNT.CST.Enum.forString(cst));
		} else if (StringUtils.contains("49 50 51 52 53 54 55 56 60 61 62 63 64 65 66 67 70 71 72 73 74 75 98 99", cst)) {
			TNFe.InfNFe.Det.Imposto.COFINS.COFINSOutr outr = cofins.addNewCOFINSOutr();
			outr.setCST(TNFe.InfNFe.Det.Imposto.COFINS.COFINSOutr.CST.Enum.forString(cst));
			//calculo em função do valor
			//Valor do COFINS = campos[6]
			outr.setVCOFINS(tratarDecimal(campos[6],2));
			// As in PIS, both calculation pairs can be written for the same item when all their
			// fields are filled.
			if (StringUtils.isNotBlank(campos[4]) && StringUtils.isNotBlank(campos[5])) {
				//base de cálculo e alíquota em porcentagem
				outr.setVBC(tratarDecimal(campos[4],2));
				outr.setPCOFINS(tratarDecimal(campos[5],2));
			}
			if (StringUtils.isNotBlank(campos[12]) && StringUtils.isNotBlank(campos[5])) {
				// quantidade vendida e alíquota em Reais
				outr.setQBCProd(tratarDecimal(campos[12],4));
				outr.setVAliqProd(tratarDecimal(campos[5],4));
			}
		} else {
			throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaConversaoTXTOobj(), "CST nao permitido para PIS: " + cst);
		}
		return cofins;
	}

	private void grupoCOFINSST(String[] campos) {
		TNFe.InfNFe.Det.Imposto.COFINSST cofinsST = this.imp.addNewCOFINSST();
		// The percentage form is preferred over the quantity form. The value always comes from
		// field 6.
		if (StringUtils.isNotBlank(campos[4]) && StringUtils.isNotBlank(campos[5])) {
			//cálculo em função da base de cálculo em valor, %
			cofinsST.setVBC(tratarDecimal(campos[4], 2));
			cofinsST.setPCOFINS(tratarDecimal(campos[5], 2));
		} else if (StringUtils.isNotBlank(campos[12]) && StringUtils.isNotBlank(campos[5])) {
			//cálculo em função da base de cálculo em quantidade vendida, em R$
			cofinsST.setQBCProd(tratarDecimal(campos[12], 4));
			cofinsST.setVAliqProd(tratarDecimal(campos[5], 4));
		}
		cofinsST.setVCOFINS(tratarDecimal(campos[6],2));//campo obrigatório
	}
	
	// insere o ponto decimal antes das ultimas "index" posicoes, completando com zeros a esquerda
	private String tratarDecimal(String value, int index) {
		// Expects a string of digits only. A null value fails at value.length(), and the recursion
		// depth grows with the number of zeros that have to be added.
		String ret = value;
		if (value.length() <= index) {
			// Pads with zeros one at a time until there is a digit before the point. For example,
			// ("5", 2) goes "05", then "005", then "0.05"; an empty value with 2 decimals becomes
			// "0.00".
			return tratarDecimal("0" + value, index);
		} else {
			StringBuilder buffer = new StringBuilder(ret);
			// The pivot leaves exactly index digits after the point. For example, ("12345", 2) has
			// pivot 3 and gives "123.45".
			int pivo = ret.length() - index;
			buffer.insert(pivo,".");
			return buffer.toString();
		}
	}

}
