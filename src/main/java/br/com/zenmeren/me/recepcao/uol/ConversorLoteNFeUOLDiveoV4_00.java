/*
 * Converts a semicolon-delimited text batch into an XMLBeans NF-e 4.00 batch-submission document
 * that holds one NFe. Each line is a record whose first field is a group code. The constructor
 * builds the fixed skeleton (enviNFe, NFe, infNFe, pag), and getXmlOobj runs the conversion once,
 * on first use, sending each line to a grupoNN method chosen by its code. Those methods share
 * mutable cursor fields: grupo10 creates the ide that grupo11 reads, and each grupo20 opens a new
 * item (det, prod, imposto) to which later 21–31 lines attach. grupo30 routes each tax line by tax
 * name and CST to the ICMS, IPI, II, PIS, COFINS, ISSQN and ICMSUFDest builders. Amounts arrive
 * without a decimal separator and go through tratarDecimal.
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
 * Conversor do TXT UOL Diveo para o XML de envio de lote de NF-e 4.00
 */
public class ConversorLoteNFeUOLDiveoV4_00 {

	/**
	 * Used only to note skipped group 55 lines and to log the time-zone field at the end of group
	 * 10.
	 */
	private static final Logger LOG = Logger.getLogger(ConversorLoteNFeUOLDiveoV4_00.class);

	/**
	 * Layout version. It supplies both the enviNFe versao attribute and, in grupo10, the model
	 * code written to ide.
	 */
	private static final VERSAO_ME versao = VERSAO_ME.NFE_4_00;

	/**
	 * Raw input text. It is read only by converter, split into lines and then into fields.
	 */
	private final String txtfixo;

	/**
	 * Set only after converter has walked every line, so a successful conversion runs once per
	 * instance; any exception from a group propagates and leaves it false.
	 */
	private boolean convertido = false;
	/**
	 * Root returned by getXmlOobj. The enviNFe, NFe and infNFe below it are created in the
	 * constructor and never replaced.
	 */
	private EnviNFeDocument enviDoc;
	private TEnviNFe envi;
	/**
	 * The infNFe element that every group writes into, directly or through one of the lazy
	 * getters.
	 */
	private TNFe.InfNFe inf;
	private TNFe nfe;
	/**
	 * Item currently being filled. Each group 20 line replaces it, and groups 29, 30 and 31
	 * dereference it, so those lines need an earlier group 20.
	 */
	private TNFe.InfNFe.Det det;
	/**
	 * Created lazily by getTotal together with its ICMSTot child. getRetTrib reads this field
	 * directly, so it must already be set when getRetTrib runs.
	 */
	private TNFe.InfNFe.Total total;
	/**
	 * Imposto of the current item. grupo20 clears and recreates it, and every tax builder below
	 * adds its group to it.
	 */
	private TNFe.InfNFe.Det.Imposto imp;
	/**
	 * Cobr element shared by groups 40 and 41. Whichever of them runs first creates it.
	 */
	private TNFe.InfNFe.Cobr cobr;
	/**
	 * Cached by getIde. grupo11 uses this field without the getter, so a group 11 line before the
	 * group 10 line finds it null.
	 */
	private TNFe.InfNFe.Ide ide;
	/**
	 * Cached by getRetTrib, so all retained-tax values written by grupo60 go into one element.
	 */
	private TNFe.InfNFe.Total.RetTrib retTrib;
	/**
	 * Cached by getTransp, so group 50 and group 51 lines write into a single transp element.
	 */
	private TNFe.InfNFe.Transp transp;
	/**
	 * Product of the current item. Groups 21 to 28 add their children to it.
	 */
	private TNFe.InfNFe.Det.Prod prod;
	/**
	 * DI created by the most recent group 21. Group 22 adds adições to it, and grupo20 does not
	 * clear it.
	 */
	private TNFe.InfNFe.Det.Prod.DI di;
	/**
	 * Open export-detail group of the current item. It is cleared by grupo20 and after every group
	 * 28 line, so the next group 27 or 28 line starts a fresh one.
	 */
	private TNFe.InfNFe.Det.Prod.DetExport detExport;
	/**
	 * Sugar-cane block shared by groups 45, 46 and 47 through getCana.
	 */
	private TNFe.InfNFe.Cana cana;
	/**
	 * Payment group created in the constructor, so groups 90 to 92 never have to create it.
	 */
	private TNFe.InfNFe.Pag pag;

	/**
	 * Builds the skeleton down to infNFe and pag straight away, so every group can assume these
	 * parents exist. No parsing happens here; the text is only stored.
	 */
	public ConversorLoteNFeUOLDiveoV4_00(String txtFixo) {
		super();

		this.txtfixo = txtFixo;
		enviDoc = EnviNFeDocument.Factory.newInstance();
		envi = enviDoc.addNewEnviNFe();
		nfe = envi.addNewNFe();
		// The version string of VERSAO_ME.NFE_4_00 is mapped onto the schema's version enum.
		envi.setVersao(TVerNFe.Enum.forString(versao.getVersao()));
		inf = nfe.addNewInfNFe();
		// pag is added up front, so the document carries a pag element even when the text has no
		// group 90–92 lines.
		pag = inf.addNewPag();

	}

	/**
	 * Converts on the first call and returns the same document instance on later calls without
	 * reading the text again.
	 */
	public EnviNFeDocument getXmlOobj() throws ConversaoException {
		if (!convertido) {
			converter();
		}
		return enviDoc;
	}

	private void converter() throws ConversaoException {
		// Splits on any run of CR and LF characters, so CRLF endings and runs of empty lines yield
		// no extra records. Lines holding only spaces are dropped by the blank check below.
		String[] linhas = txtfixo.split("[\\r\\n]+");
		for (String linha : linhas) {
			if (!StringUtils.isBlank(linha)) {
				// splitPreserveAllTokens keeps empty fields, so every position stays fixed. For
				// example, '60;1;;3' gives ['60','1','','3'], and each group reads its fields by
				// index from that array.
				String[] campos = StringUtils.splitPreserveAllTokens(linha, ";");

				// mtodos de gravao baseado no grupo
				if ("10".equals(campos[0])) {
					// grupo de identificao da NF-e, emitente, destinatrio
					grupo10(campos);
				} else if ("11".equals(campos[0])) {
					// referncia s notas fiscais utilizadas
					grupo11(campos);
				} else if ("15".equals(campos[0])) {
					// entrega
					grupo15(campos);
				} else if ("16".equals(campos[0])) {
					// retirada
					grupo16(campos);
				} else if ("17".equals(campos[0])) {
					// campos de uso livre do contribuinte
					grupo17(campos);
				} else if ("18".equals(campos[0])) {
					// campos de uso livre do fisco
					grupo18(campos);
				} else if ("19".equals(campos[0])) {
					// referncia a processo
					grupo19(campos);
				} else if ("20".equals(campos[0])) {
					// descrio do produto e servio
					grupo20(campos);
				} else if ("21".equals(campos[0])) {
					// Groups 21 to 28 build on the prod of the most recent group 20 line, and
					// group 29 on its det, so they only make sense after one.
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
				} else if ("29".equals(campos[0])) {
					grupo29(campos);
				} else if ("30".equals(campos[0])) {
					// tributaos do produto e servio
					grupo30(campos);
				} else if ("31".equals(campos[0])) {
					grupo31(campos);
				} else if ("40".equals(campos[0])) {
					// cobrana
					grupo40(campos);
				} else if ("41".equals(campos[0])) {
					grupo41(campos);
				} else if ("45".equals(campos[0])) {
					// Fornecimento dirio de cana-de-acar
					grupo45(campos);
				} else if ("46".equals(campos[0])) {
					// fornecimentos
					grupo46(campos);
				} else if ("47".equals(campos[0])) {
					// fornecimentos / dedues
					grupo47(campos);
				} else if ("50".equals(campos[0])) {
					// transporte
					grupo50(campos);
				} else if ("51".equals(campos[0])) {
					grupo51(campos);
				} else if ("55".equals(campos[0])) {
					// Group 55 lines are accepted but produce no XML.
					LOG.info("Ignorado: grupo 55 - boletos");
				} else if ("60".equals(campos[0])) {
					// total da NF-e
					grupo60(campos);
				} else if ("80".equals(campos[0])) {
					grupo80(campos);
				} else if ("90".equals(campos[0])) {
					// NFC-e
					grupo90(campos);
				} else if ("91".equals(campos[0])) {
					// NFC-e
					grupo91(campos);
				} else if ("92".equals(campos[0])) {
					// NFC-e
					grupo92(campos);
				}

			}
		}
		// Reached only when no group threw. A code not listed above is passed over without error.
		convertido = true;

	}

	/**
	 * Creates ide on first use and caches it. grupo10 calls this getter once and then works with
	 * the field directly.
	 */
	private TNFe.InfNFe.Ide getIde() {
		if (ide == null)
			ide = inf.addNewIde();
		return ide;
	}

	/**
	 * Recupera/cria infAdic
	 */
	private TNFe.InfNFe.InfAdic getInfAdic() {
		// Looks the element up on inf instead of caching it in a field. Groups 10, 17, 18 and 19
		// therefore share one infAdic in whatever order they appear.
		if (inf.isSetInfAdic()) {
			return inf.getInfAdic();
		} else {
			return inf.addNewInfAdic();
		}
	}

	/**
	 * Recupera/cria infExporta do inf
	 */
	private TNFe.InfNFe.Exporta getExporta() {
		// Same lookup pattern as getInfAdic. Both export blocks of group 10 write into one
		// exporta, so later non-blank values overwrite earlier ones.
		if (inf.isSetExporta()) {
			return inf.getExporta();
		} else {
			return inf.addNewExporta();
		}
	}

	/**
	 * Recupera/cria infCompra do inf
	 */
	private TNFe.InfNFe.Compra getCompra() {
		// The three optional purchase fields of group 10 share one compra. It is created only when
		// at least one of them is filled.
		if (inf.isSetCompra()) {
			return inf.getCompra();
		} else {
			return inf.addNewCompra();
		}
	}

	/**
	 * ICMSTot is added together with total, so grupo60 can call getICMSTot without a null check.
	 * grupo20 calls this getter, so total exists as soon as any item does.
	 */
	private TNFe.InfNFe.Total getTotal() {
		if (total == null) {
			total = inf.addNewTotal();
			total.addNewICMSTot();
		}
		return total;
	}

	private TNFe.InfNFe.Total.RetTrib getRetTrib() {
		// Tests the total field directly, so it is valid only after getTotal has run, which
		// grupo60 does first. The new element is cached, and later calls in the same grupo60 fill
		// the same RetTrib.
		if (!total.isSetRetTrib())
			retTrib = getTotal().addNewRetTrib();
		return retTrib;
	}

	private TNFe.InfNFe.Transp getTransp() {
		// Creates transp on first use, so freight data (group 50) and volumes (group 51) share it.
		if (transp == null)
			transp = inf.addNewTransp();
		return transp;
	}

	private TNFe.InfNFe.Cana getCana() {
		// Tests inf rather than the field, then returns the cached cana that groups 45 to 47
		// extend.
		if (!inf.isSetCana())
			cana = inf.addNewCana();
		return cana;
	}

	private TNFe.InfNFe.Det.Prod.DetExport getDetExporta() {
		// Opens a DetExport under the current prod when none is open. Otherwise it returns the
		// open one.
		if (detExport == null)
			detExport = prod.addNewDetExport();
		return detExport;
	}

	// GRUPOS *************************************************************************************************

	/**
	 * Grupo 10
	 * 
	 * ***********************************************************************************************************
	 * ***********
	 */
	private void grupo10(String[] campos) throws ConversaoException {
		// i is a cursor incremented before every read, so each field takes the next position. A
		// full pass reaches index 70, so a group 10 line needs at least 71 fields or an array
		// access fails.
		int i = 0;
		// The first group 10 created ide, so finding one already set means the record is repeated,
		// and the conversion is rejected.
		if (inf.getIde() != null)
			throw new ConversaoException(MensagemBuilder.mensagemRejeicaoErroNaoCatalogadoOobj(), "Grupo 10 so pode ocorrer uma vez");

		// grupo identificao da NF-e
		getIde().setCUF(TCodUfIBGE.Enum.forString(campos[++i]));
		// Only the nature of operation is trimmed. The other fields are copied as they appear.
		ide.setNatOp(StringUtils.trim(campos[++i]));
		ide.setSerie(campos[++i]);
		// Integer.valueOf strips leading zeros, so '000123' is written as '123'; a non-numeric
		// value throws NumberFormatException. The same number becomes the batch idLote two lines
		// below.
		ide.setNNF(Integer.valueOf(campos[++i]).toString());
		// The model code comes from the configured version, not from the text.
		ide.setMod(TMod.Enum.forString(versao.getModelo().getCodigoModelo()));
		envi.setIdLote(ide.getNNF());
		// The issue date at position 5 is parsed by Data.asDate and written back with a time-zone
		// offset by Data.formatarDataWithTimezone.
		ide.setDhEmi(Data.formatarDataWithTimezone(Data.asDate(campos[++i])));
		ide.setTpNF(TNFe.InfNFe.Ide.TpNF.Enum.forString(campos[++i]));
		ide.setCMunFG(campos[++i]);
		// Print type is fixed at 1 whatever the input says.
		ide.setTpImp(TNFe.InfNFe.Ide.TpImp.X_1);
		ide.setFinNFe(TFinNFe.Enum.forString(campos[++i]));

		// grupo emitente
		TNFe.InfNFe.Emit emit = inf.addNewEmit();
		// Emitter document at position 9: more than 11 characters is taken as CNPJ, anything else
		// as CPF. So 14 digits give a CNPJ and 11 give a CPF.
		String cnpj = campos[++i];
		if (cnpj.length() > 11)
			emit.setCNPJ(cnpj);
		else
			emit.setCPF(cnpj);
		String xNome = campos[++i];
		emit.setXNome(xNome);

		TEnderEmi endemit = emit.addNewEnderEmit();
		endemit.setXLgr(campos[++i]);
		endemit.setNro(campos[++i]);
		// Optional fields use ++i in the test and campos[i] in the body, so the cursor advances
		// even when the field is blank. This keeps every later position aligned.
		if (StringUtils.isNotBlank(campos[++i]))
			endemit.setXCpl(campos[i]);
		endemit.setXBairro(campos[++i]);
		endemit.setCMun(campos[++i]);
		endemit.setXMun(campos[++i]);
		endemit.setUF(TUfEmi.Enum.forString(campos[++i]));
		if (StringUtils.isNotBlank(campos[++i]))
			endemit.setCEP(campos[i]);
		emit.setIE(campos[++i]);
		if (StringUtils.isNotBlank(campos[++i]))
			emit.setIEST(campos[i]);

		// grupo destinatrio
		TNFe.InfNFe.Dest dest = inf.addNewDest();
		cnpj = campos[++i];
		// The recipient document at 21 is set only when it is all digits. A blank or non-numeric
		// identifier leaves both CNPJ and CPF unset, and the foreign id at position 64 can carry
		// it instead.
		if (NumberUtils.isDigits(cnpj)) {
			// Aceitar outros tipos de endereo
			if (cnpj.length() > 11)
				dest.setCNPJ(cnpj);
			else
				dest.setCPF(cnpj);
		}
		dest.setXNome(campos[++i]);

		TEndereco enderdest = dest.addNewEnderDest();
		enderdest.setXLgr(campos[++i]);
		enderdest.setNro(campos[++i]);
		if (StringUtils.isNotBlank(campos[++i]))
			enderdest.setXCpl(campos[i]);
		enderdest.setXBairro(campos[++i]);
		enderdest.setCMun(campos[++i]);
		enderdest.setXMun(campos[++i]);
		enderdest.setUF(TUf.Enum.forString(campos[++i]));
		if (StringUtils.isNotBlank(campos[++i]))
			enderdest.setCEP(campos[i]);
		// Recipient IE at 31 and phone at 32 are optional. The emitter phone comes later, at 34,
		// after the exit date at 33.
		if (StringUtils.isNotBlank(campos[++i]))
			dest.setIE(campos[i]);
		if (StringUtils.isNotBlank(campos[++i]))
			enderdest.setFone(campos[i]);

		// data de sada/entrada e telefone do emitente
		if (StringUtils.isNotBlank(campos[++i]))
			ide.setDhSaiEnt(Data.formatarDataWithTimezone(Data.asDate(campos[i])));
		if (StringUtils.isNotBlank(campos[++i]))
			endemit.setFone(campos[i]);

		// pases e demais dados de emitente e destinatrio
		if (StringUtils.isNotBlank(campos[++i]))
			enderdest.setCPais(campos[i]);
		if (StringUtils.isNotBlank(campos[++i]))
			enderdest.setXPais(campos[i]);
		if (StringUtils.isNotBlank(campos[++i]))
			endemit.setCPais(TEnderEmi.CPais.Enum.forString(campos[i]));
		if (StringUtils.isNotBlank(campos[++i]))
			endemit.setXPais(TEnderEmi.XPais.Enum.forString(campos[i]));
		if (StringUtils.isNotBlank(campos[++i]))
			emit.setIM(campos[i]);
		if (StringUtils.isNotBlank(campos[++i]))
			emit.setCNAE(campos[i]);
		if (StringUtils.isNotBlank(campos[++i]))
			dest.setISUF(campos[i]);

		// grupo informaes adicionais
		if (StringUtils.isNotBlank(campos[++i]))
			getInfAdic().setInfCpl(campos[i]);
		if (StringUtils.isNotBlank(campos[++i])) {
			TNFe.InfNFe.InfAdic infadic = getInfAdic();
			infadic.setInfAdFisco(campos[i]);
		}

		// grupo exportao
		if (StringUtils.isNotBlank(campos[++i])) {
			TNFe.InfNFe.Exporta exporta = getExporta();
			exporta.setUFSaidaPais(TUfEmi.Enum.forString(campos[i]));
			exporta.setXLocExporta(campos[++i]);
		} else {
			// When the exit UF at 44 is blank, the place at 45 is skipped too, so both branches
			// leave the cursor on 45.
			i++;
		}

		// grupo compra
		if (StringUtils.isNotBlank(campos[++i])) {
			// A compra element appears only for non-blank values at 46, 47 and 48.
			TNFe.InfNFe.Compra compra = getCompra();
			compra.setXNEmp(campos[i]);
		}
		if (StringUtils.isNotBlank(campos[++i])) {
			TNFe.InfNFe.Compra compra = getCompra();
			compra.setXPed(campos[i]);
		}
		if (StringUtils.isNotBlank(campos[++i])) {
			TNFe.InfNFe.Compra compra = getCompra();
			compra.setXCont(campos[i]);
		}

		// campos sem correspondncia no XML, apenas percorridos
		StringUtils.isNotBlank(campos[++i]);
		// Positions 49, 52, 53, 55 and 60 are read without using the value, and 50 and 51 are
		// jumped over. The cursor reaches cNF at 54, then contingency date and reason at 56 and
		// 57.
		i += 3;
		StringUtils.isNotBlank(campos[i]);
		StringUtils.isNotBlank(campos[++i]);
		if (StringUtils.isNotBlank(campos[++i]))
			ide.setCNF(campos[i]);
		StringUtils.isNotBlank(campos[++i]);
		if (StringUtils.isNotBlank(campos[++i]))
			ide.setDhCont(campos[i]);
		if (StringUtils.isNotBlank(campos[++i]))
			ide.setXJust(campos[i]);

		// Tax regime at 58 is read without a blank check, so it must hold a valid code.
		emit.setCRT(TNFe.InfNFe.Emit.CRT.Enum.forString(campos[++i]));
		if (StringUtils.isNotBlank(campos[++i]))
			dest.setEmail(campos[i]);

		StringUtils.isNotBlank(campos[++i]);

		if (StringUtils.isNotBlank(campos[++i]))
			ide.setIdDest(TNFe.InfNFe.Ide.IdDest.Enum.forString(campos[i]));
		if (StringUtils.isNotBlank(campos[++i]))
			ide.setIndFinal(TNFe.InfNFe.Ide.IndFinal.Enum.forString(campos[i]));
		if (StringUtils.isNotBlank(campos[++i]))
			ide.setIndPres(TNFe.InfNFe.Ide.IndPres.Enum.forString(campos[i]));
		if (StringUtils.isNotBlank(campos[++i]))
			dest.setIdEstrangeiro(campos[i]);
		// indIEDest at 65 is set without a blank check. The optional fields around it are at 61 to
		// 64 and 66.
		dest.setIndIEDest(TNFe.InfNFe.Dest.IndIEDest.Enum.forString(campos[++i]));
		if (StringUtils.isNotBlank(campos[++i]))
			dest.setIM(campos[i]);

		// grupo exportao
		if (StringUtils.isNotBlank(campos[++i])) {
			// This second export block, positions 67 to 69, writes into the same exporta as
			// positions 44 and 45. Any non-blank value here replaces the earlier one.
			TNFe.InfNFe.Exporta exporta = getExporta();
			exporta.setUFSaidaPais(TUfEmi.Enum.forString(campos[i]));
		}
		if (StringUtils.isNotBlank(campos[++i])) {
			TNFe.InfNFe.Exporta exporta = getExporta();
			exporta.setXLocExporta(campos[i]);
		}
		if (StringUtils.isNotBlank(campos[++i])) {
			TNFe.InfNFe.Exporta exporta = getExporta();
			exporta.setXLocDespacho(campos[i]);
		}

		// Position 70 is only logged and never written to the XML.
		LOG.debug("TimeZone: " + campos[++i]);
	}

	/**
	 * Grupo 11
	 * 
	 * ***********************************************************************************************************
	 * ***********
	 */
	private void grupo11(String[] campos) {
		// referncia s notas fiscais utilizadas
		TNFe.InfNFe.Ide.NFref nfRef = ide.addNewNFref();
		// Fixed layout: 1 UF, 2 year-month, 3 CNPJ, 4 model, 5 series, 6 number, 7 NF-e key, 8
		// producer flag, 9 CT-e key, 10 CPF. Positions 11, 12, 13 and 15 are read by index in the
		// branches. Each line adds one NFref to ide.
		String cUFEmitente = campos[1];
		String anoMes = campos[2];
		String cnpjEmitente = campos[3];
		String modelo = campos[4];
		String serie = campos[5];
		String nNF = campos[6];
		String chNFe = campos[7];
		String nfProdutor = campos[8];
		String chCTe = campos[9];
		String cpf = campos[10];

		// The reference kind goes by priority: NF-e key first, then producer note when position 8
		// is 'P' in either case, then CT-e key, then ECF when 12, 13 and 15 are all filled, and
		// otherwise refNF.
		if (StringUtils.isNotBlank(chNFe)) {
			nfRef.setRefNFe(chNFe);
		} else if (StringUtils.isNotBlank(nfProdutor) && nfProdutor.equalsIgnoreCase("P")) {
			TNFe.InfNFe.Ide.NFref.RefNFP refNFP = nfRef.addNewRefNFP();
			refNFP.setAAMM(anoMes);
			// Position 15 is the producer CNPJ here and the COO number in the ECF branch. A filled
			// CNPJ wins over the CPF at position 10.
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
			// Fallback branch. It is also reached when every reference field is blank, and then it
			// builds refNF from whatever positions 1 to 6 hold.
			TNFe.InfNFe.Ide.NFref.RefNF refNF = nfRef.addNewRefNF();
			refNF.setAAMM(anoMes);
			refNF.setCNPJ(cnpjEmitente);
			refNF.setCUF(TCodUfIBGE.Enum.forString(cUFEmitente));
			refNF.setMod(TNFe.InfNFe.Ide.NFref.RefNF.Mod.Enum.forString(modelo));
			refNF.setNNF(nNF);
			refNF.setSerie(serie);

		}

	}

	/**
	 * Grupo 15
	 * 
	 * ***********************************************************************************************************
	 * ***********
	 */
	private void grupo15(String[] campos) {
		// Each group 15 line adds another entrega. The document at position 1 is chosen by exact
		// length: 14 characters sets CNPJ, 11 sets CPF, and any other length sets neither.
		TLocal ent = inf.addNewEntrega();
		// grupo entrega

		if (campos[1].length() == 14)
			ent.setCNPJ(campos[1]);
		else if (campos[1].length() == 11)
			ent.setCPF(campos[1]);

		ent.setXLgr(campos[2]);
		ent.setNro(campos[3]);
		// The complement is trimmed and written only when non-blank. Street, number, district,
		// city code, city name and UF are always written.
		if (StringUtils.isNotBlank(campos[4]))
			ent.setXCpl(StringUtils.trim(campos[4]));
		ent.setXBairro(campos[5]);
		ent.setCMun(campos[6]);
		ent.setXMun(campos[7]);
		ent.setUF(TUf.Enum.forString(campos[8]));

	}

	/**
	 * Grupo 16
	 * 
	 * ***********************************************************************************************************
	 * ***********
	 */
	private void grupo16(String[] campos) {

		// grupo retirada
		TLocal retirada = inf.addNewRetirada();

		// Same length rule as entrega: 14 characters means CNPJ, 11 means CPF, and any other
		// length writes no document.
		if (campos[1].length() == 14)
			retirada.setCNPJ(campos[1]);
		else if (campos[1].length() == 11)
			retirada.setCPF(campos[1]);

		retirada.setXLgr(campos[2]);
		retirada.setNro(campos[3]);
		if (StringUtils.isNotBlank(campos[4]))
			retirada.setXCpl(StringUtils.trim(campos[4]));
		retirada.setXBairro(campos[5]);
		retirada.setCMun(campos[6]);
		retirada.setXMun(campos[7]);
		retirada.setUF(TUf.Enum.forString(campos[8]));

	}

	/**
	 * Grupo 17
	 * 
	 * ***********************************************************************************************************
	 * ***********
	 */
	private void grupo17(String[] campos) {
		// Each line appends one obsCont to the shared infAdic, keeping the order of the text.
		TNFe.InfNFe.InfAdic infAdic = getInfAdic();

		// campos de uso livre do contribuinte
		TNFe.InfNFe.InfAdic.ObsCont obsCont = infAdic.addNewObsCont();
		obsCont.setXCampo(campos[1]);
		obsCont.setXTexto(campos[2]);

	}

	/**
	 * Grupo 18
	 * 
	 * ***********************************************************************************************************
	 * ***********
	 */
	private void grupo18(String[] campos) {
		// Each line appends one obsFisco to the shared infAdic, in text order.
		TNFe.InfNFe.InfAdic infAdic = getInfAdic();

		// campos de uso livre do fisco
		TNFe.InfNFe.InfAdic.ObsFisco obsFisco = infAdic.addNewObsFisco();
		obsFisco.setXCampo(campos[1]);
		obsFisco.setXTexto(campos[2]);

	}

	/**
	 * Grupo 19
	 * 
	 * ***********************************************************************************************************
	 * ***********
	 */
	private void grupo19(String[] campos) {
		TNFe.InfNFe.InfAdic infAdic = getInfAdic();

		// procRef
		TNFe.InfNFe.InfAdic.ProcRef procRef = infAdic.addNewProcRef();
		// The process origin indicator is required. The process number at position 2 is optional.
		procRef.setIndProc(TNFe.InfNFe.InfAdic.ProcRef.IndProc.Enum.forString(campos[1]));
		if (StringUtils.isNotBlank(campos[2]))
			procRef.setNProc(campos[2]);

	}

	/**
	 * Grupo 20
	 * 
	 * ***********************************************************************************************************
	 * ***********
	 */
	private void grupo20(String[] campos) {
		// Opens a new item. Positions: 1 item number, 2 code, 3 EAN, 4 description, 5 NCM, 6–8
		// optional scale, manufacturer CNPJ and benefit code, 9 CFOP, 10 unit, 11–13 quantity,
		// unit value and total, 14–18 taxable EAN, unit, quantity and unit value, with 17 skipped.
		int i = 0;
		// Clearing imp and detExport stops tax and export lines from attaching to the previous
		// item.
		imp = null;
		detExport = null;
		getTotal(); // garante a criacao do grupo total
		det = inf.addNewDet();
		// The item number at position 1 goes through Integer.valueOf, so '007' is written as '7';
		// a non-numeric value throws.
		prod = det.addNewProd();
		// descrio dos produtos e servios
		det.setNItem(Integer.valueOf(campos[++i]).toString());
		prod.setCProd(campos[++i]);
		// A blank EAN is written as an empty string rather than left out, so cEAN is always
		// present. cEANTrib below follows the same rule.
		prod.setCEAN(StringUtils.isNotBlank(campos[++i]) ? campos[i] : "");
		prod.setXProd(campos[++i]);
		prod.setNCM(campos[++i]);
		if (StringUtils.isNotBlank(campos[++i]))
			prod.setIndEscala(TNFe.InfNFe.Det.Prod.IndEscala.Enum.forString(campos[i]));
		if (StringUtils.isNotBlank(campos[++i]))
			prod.setCNPJFab(campos[i]);
		if (StringUtils.isNotBlank(campos[++i]))
			prod.setCBenef(campos[i]);
		prod.setCFOP(campos[++i]);
		prod.setUCom(campos[++i]);

		// Quantities carry 4 implied decimals, unit values 10 and totals 2. So '150000' becomes
		// '15.0000', and '12345' with 10 decimals becomes '0.0000012345'.
		prod.setQCom(tratarDecimal(campos[++i], 4)); // XXX: checar se fica sem separador
		prod.setVUnCom(tratarDecimal(campos[++i], 10)); // XXX: checar se fica sem separador
		prod.setVProd(tratarDecimal(campos[++i], 2)); // XXX: checar se fica sem separador

		// Taxable EAN at 14, then taxable unit at 15 and taxable quantity at 16 with 4 decimals.
		prod.setCEANTrib(StringUtils.isNotBlank(campos[++i]) ? campos[i] : "");
		prod.setUTrib(campos[++i]);
		prod.setQTrib(tratarDecimal(campos[++i], 4));
		// Position 17 is skipped, and the taxable unit value is read from 18.
		i++;
		prod.setVUnTrib(tratarDecimal(campos[++i], 10));

		if (StringUtils.isNotBlank(campos[++i]))
			prod.setVFrete(tratarDecimal(campos[i], 2));
		if (StringUtils.isNotBlank(campos[++i]))
			prod.setVSeg(tratarDecimal(campos[i], 2));
		if (StringUtils.isNotBlank(campos[++i]))
			prod.setVDesc(tratarDecimal(campos[i], 2));
		if (StringUtils.isNotBlank(campos[++i]))
			prod.setEXTIPI(campos[i]);
		// Position 23 is skipped. Freight, insurance and discount came from 19 to 21 and EXTIPI
		// from 22, and the additional product text is at 24.
		i++;
		if (StringUtils.isNotBlank(campos[++i]))
			det.setInfAdProd(campos[i]);

		// Positions 25 and 26 are skipped. Other charges are at 27, the required total indicator
		// at 28, and order number and order item at 29 and 30.
		i++;
		i++;
		if (StringUtils.isNotBlank(campos[++i]))
			prod.setVOutro(tratarDecimal(campos[i], 2));
		prod.setIndTot(TNFe.InfNFe.Det.Prod.IndTot.Enum.forString(campos[++i]));
		if (StringUtils.isNotBlank(campos[++i]))
			prod.setXPed(campos[i]);
		if (StringUtils.isNotBlank(campos[++i]))
			prod.setNItemPed(campos[i]);
		// Imposto is created here, before vTotTrib at 31 is read, so every item carries one even
		// without group 30 lines.
		imp = det.addNewImposto();
		if (StringUtils.isNotBlank(campos[++i]))
			imp.setVTotTrib(tratarDecimal(campos[i], 2));
		if (StringUtils.isNotBlank(campos[++i]))
			prod.setNFCI(campos[i]);

		if (StringUtils.isNotBlank(campos[++i])) {
			// Several NVE codes share position 33, separated by pipes. For example, '1234|5678'
			// becomes two NVE entries.
			String[] nveArray = campos[i].split("\\|"); // pode haver mais de um
			prod.setNVEArray(nveArray);
		}
		if (StringUtils.isNotBlank(campos[++i])) {
			prod.setNRECOPI(campos[i]);
		}
		// Older layouts end before CEST, so CEST is read only when there are more than 35 fields.
		if (campos.length > 35) {
			// CEST sits at position 35, right after nRECOPI at 34.
			if (StringUtils.isNotBlank(campos[++i])) {
				prod.setCEST(campos[i]);
			}
		}

	}

	/**
	 * Grupo 21
	 * 
	 * ***********************************************************************************************************
	 * ***********
	 */
	private void grupo21(String[] campos) {
		// Attaches a DI to the prod of the latest group 20. Positions 1 to 7 and 9 are written
		// without a blank check; 8, 10 and 11 are optional. Dates are copied as given.
		int i = 0;
		// grupo de declarao de importao
		di = prod.addNewDI();
		di.setNDI(campos[++i]);
		di.setDDI(campos[++i]);
		di.setXLocDesemb(campos[++i]);
		di.setUFDesemb(TUfEmi.Enum.forString(campos[++i]));
		di.setDDesemb(campos[++i]);
		di.setCExportador(campos[++i]);
		di.setTpViaTransp(TNFe.InfNFe.Det.Prod.DI.TpViaTransp.Enum.forString(campos[++i]));
		// TODO: checar se existe alguma validao para VAFRMM 15 posies e 2 interiores e decimais
		if (StringUtils.isNotBlank(campos[++i]))
			di.setVAFRMM(campos[i]);
		di.setTpIntermedio(TNFe.InfNFe.Det.Prod.DI.TpIntermedio.Enum.forString(campos[++i]));
		if (StringUtils.isNotBlank(campos[++i]))
			di.setCNPJ(campos[i]);
		if (StringUtils.isNotBlank(campos[++i]))
			di.setUFTerceiro(TUfEmi.Enum.forString(campos[i]));
	}

	/**
	 * Grupo 22
	 * 
	 * ***********************************************************************************************************
	 * ***********
	 */
	private void grupo22(String[] campos) {
		// Adds an adição to the di field. This is the DI from the most recent group 21, even if a
		// new group 20 came in between. The discount at 4 has 2 implied decimals.
		int i = 0;
		// grupo de adies
		TNFe.InfNFe.Det.Prod.DI.Adi adi = di.addNewAdi();
		adi.setNAdicao(campos[++i]);
		adi.setNSeqAdic(campos[++i]);
		adi.setCFabricante(campos[++i]);
		if (StringUtils.isNotBlank(campos[++i])) {
			// FIXME: 2 interiores e decimais alinhar
			adi.setVDescDI(tratarDecimal(campos[i], 2));
		}
		if (StringUtils.isNotBlank(campos[++i]))
			adi.setNDraw(campos[i]);

	}

	/**
	 * Grupo 23
	 * 
	 * ***********************************************************************************************************
	 * ***********
	 */
	private void grupo23(String[] campos) {
		// Medicine data for the current product. Both values are copied without decimal handling.
		int i = 0;

		// Grupo medicamentos
		TNFe.InfNFe.Det.Prod.Med med = this.prod.addNewMed();
		med.setCProdANVISA(campos[++i]);
		med.setVPMC(campos[++i]);
	}

	/**
	 * Grupo 24
	 * 
	 * ***********************************************************************************************************
	 * ***********
	 */
	private void grupo24(String[] campos) {

		// Grupo de definies especficas para veculos novos
		TNFe.InfNFe.Det.Prod.VeicProd veicProd = prod.addNewVeicProd();
		// Vehicle fields map one-to-one from positions 1 to 23. Position 24 is not read and the
		// restriction type is at 25, so the line needs at least 26 fields.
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

	/**
	 * Grupo 25
	 * 
	 * ***********************************************************************************************************
	 * ***********
	 */
	private void grupo25(String[] campos) {

		// Grupo de armamentos
		TNFe.InfNFe.Det.Prod.Arma arma = prod.addNewArma();
		// Weapon type, serial, barrel number and description are copied from positions 1 to 4. The
		// type goes through its schema enum.
		arma.setTpArma(TNFe.InfNFe.Det.Prod.Arma.TpArma.Enum.forString(campos[1]));
		arma.setNSerie(campos[2]);
		arma.setNCano(campos[3]);
		arma.setDescr(campos[4]);
	}

	/**
	 * Grupo 26
	 * 
	 * ***********************************************************************************************************
	 * ***********
	 */
	private void grupo26(String[] campos) {
		// Fuel percentages, temperature quantity and CIDE values are written exactly as given,
		// without tratarDecimal.
		int i = 0;

		// Grupo de combustveis
		TNFe.InfNFe.Det.Prod.Comb comb = prod.addNewComb();
		comb.setCProdANP(campos[++i]);
		comb.setDescANP(campos[++i]);
		if (StringUtils.isNotBlank(campos[++i])) {
			comb.setPGLP(campos[i]);
		}
		if (StringUtils.isNotBlank(campos[++i])) {
			comb.setPGNn(campos[i]);
		}
		if (StringUtils.isNotBlank(campos[++i])) {
			comb.setPGNi(campos[i]);
		}
		if (StringUtils.isNotBlank(campos[++i])) {
			comb.setVPart(campos[i]);
		}
		comb.setCODIF(campos[++i]);
		comb.setQTemp(campos[++i]);
		comb.setUFCons(TUf.Enum.forString(campos[++i]));
		// CIDE is added only when its quantity base at 10 is filled. Positions 11 and 12 are read
		// only in that case, so a shorter line is accepted when 10 is blank.
		if (StringUtils.isNotBlank(campos[++i])) {
			TNFe.InfNFe.Det.Prod.Comb.CIDE cide = comb.addNewCIDE();
			cide.setQBCProd(campos[i]);
			if (StringUtils.isNotBlank(campos[++i])) {
				cide.setVAliqProd(campos[i]);
			}
			if (StringUtils.isNotBlank(campos[++i])) {
				cide.setVCIDE(campos[i]);
			}
		}
	}

	/**
	 * Grupo 27
	 * 
	 * ***********************************************************************************************************
	 * ***********
	 */
	private void grupo27(String[] campos) {
		// Sets nDraw on the open export group, creating one if needed. A blank position 1 creates
		// nothing.
		if (StringUtils.isNotBlank(campos[1])) {
			detExport = getDetExporta();
			detExport.setNDraw(campos[1]);
		}
	}

	/**
	 * Grupo 28
	 * 
	 * ***********************************************************************************************************
	 * ***********
	 */
	private void grupo28(String[] campos) {
		// Indirect export entry: quantity with 4 decimals ('2500' becomes '0.2500'), registry
		// number at 2 and NF-e key at 3.
		TNFe.InfNFe.Det.Prod.DetExport.ExportInd exportInd = getDetExporta().addNewExportInd();
		// FIXME: alinhar os decimais, talvez 4 casas decimais e Inteiros ou 12 interiores e 4 decimais
		exportInd.setQExport(tratarDecimal(campos[1], 4));
		exportInd.setNRE(campos[2]);
		exportInd.setChNFe(campos[3]);
		// Closing the group here means the sequence 27, 28, 28 gives one DetExport with nDraw and
		// the first entry, then a second DetExport holding only the second entry.
		detExport = null;
	}

	/**
	 * Grupo 29
	 * 
	 * ***********************************************************************************************************
	 * ***********
	 */
	private void grupo29(String[] campos) {
		int i = 0;

		// Grupo rastro
		TNFe.InfNFe.Det.Prod.Rastro rastro = det.getProd().addNewRastro();
		// Lot number, quantity, manufacture date and expiry date are copied as given. The
		// aggregation code at 5 is optional.
		rastro.setNLote(campos[++i]);
		rastro.setQLote(campos[++i]);
		rastro.setDFab(campos[++i]);
		rastro.setDVal(campos[++i]);
		if (StringUtils.isNotBlank(campos[++i]))
			rastro.setCAgreg(campos[i]);

	}

	/**
	 * Grupo 30
	 * 
	 * ***********************************************************************************************************
	 * ***********
	 * 
	 * @throws ConversaoException
	 */
	private void grupo30(String[] campos) throws ConversaoException {
		int i = 0;
		// Groups imp with the current det. A tax line before any group 20 fails here because det
		// is still null.
		if (imp == null)
			imp = det.addNewImposto();

		// tipo do imposto
		String tipoImposto = campos[++i].trim();
		if (tipoImposto.equalsIgnoreCase("ICMSUFDest")) {
			// Informaes do ICMS Interestadual de UF de destino
			grupoICMSUFDest(campos);
		} else if (tipoImposto.startsWith("ICMS")) {
			// Informaes do ICMS
			grupoICMS(campos);
		} else if (tipoImposto.startsWith("IPI")) {
			// Informaes do IPI
			grupoIPI(campos);
		} else if (tipoImposto.equals("II")) {
			// Informaes do II
			grupoII(campos);
		} else if (tipoImposto.startsWith("PIS") && !tipoImposto.equals("PISST")) {
			// Informaes do PIS
			grupoPIS(campos);
		} else if (tipoImposto.equals("PISST")) {
			// Informaes do PISST
			grupoPISST(campos);
		} else if (tipoImposto.startsWith("COFINS") && !tipoImposto.equals("COFINSST")) {
			// Informaes do COFINS
			grupoCOFINS(campos);
		} else if (tipoImposto.equals("COFINSST")) {
			// Informaes do COFINSST
			grupoCOFINSST(campos);
		} else if (tipoImposto.equals("ISSQ") || tipoImposto.equals("ISSQN")) {
			// Informaes do ISSQ
			grupoISSQN(campos);
		} else {
			// Any other tax name stops the whole conversion.
			throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaConversaoTXTOobj(), "Imposto nao reconhecido: " + tipoImposto);
		}

	}

	/**
	 * Grupo 31
	 * 
	 * ***********************************************************************************************************
	 * ***********
	 */
	private void grupo31(String[] campos) {
		// Devolution percentage and returned IPI value both use 2 implied decimals. For example,
		// '10000' becomes '100.00'.
		TNFe.InfNFe.Det.ImpostoDevol impostoDevol = det.addNewImpostoDevol();
		impostoDevol.setPDevol(tratarDecimal(campos[1], 2));
		impostoDevol.addNewIPI().setVIPIDevol(tratarDecimal(campos[2], 2));
	}

	/**
	 * Grupo 40
	 * 
	 * ***********************************************************************************************************
	 * ***********
	 * 
	 * @throws ConversaoException
	 */
	private void grupo40(String[] campos) throws ConversaoException {
		// cobrana
		if (!inf.isSetCobr())
			cobr = inf.addNewCobr();
		// Only one invoice is allowed. A second group 40 finds the fat added by the first and
		// throws.
		if (cobr.isSetFat())
			throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaConversaoTXTOobj(), "Existe mais de um grupo 40 no TXT UOL Diveo");
		TNFe.InfNFe.Cobr.Fat fat = cobr.addNewFat();
		// Invoice number, original, discount and net values are each optional. The amounts carry 2
		// implied decimals.
		if (StringUtils.isNotBlank(campos[1]))
			fat.setNFat(campos[1]);
		if (StringUtils.isNotBlank(campos[2]))
			fat.setVOrig(tratarDecimal(campos[2], 2));
		if (StringUtils.isNotBlank(campos[3]))
			fat.setVDesc(tratarDecimal(campos[3], 2));
		if (StringUtils.isNotBlank(campos[4]))
			fat.setVLiq(tratarDecimal(campos[4], 2));
	}

	/**
	 * Grupo 41
	 * 
	 * ***********************************************************************************************************
	 * ***********
	 */
	private void grupo41(String[] campos) {
		// Instalments accumulate in text order under the shared cobr. The due date is copied as
		// given, and the value at 3 is read without a blank check.
		if (!inf.isSetCobr())
			cobr = inf.addNewCobr();
		TNFe.InfNFe.Cobr.Dup dup = cobr.addNewDup();
		if (StringUtils.isNotBlank(campos[1]))
			dup.setNDup(campos[1]);
		if (StringUtils.isNotBlank(campos[2]))
			dup.setDVenc(campos[2]);
		dup.setVDup(tratarDecimal(campos[3], 2));

	}

	/**
	 * Grupo 45
	 * 
	 * ***********************************************************************************************************
	 * ***********
	 */
	private void grupo45(String[] campos) {
		// Harvest and reference are copied as given. Monthly, previous and general quantities use
		// 10 implied decimals, and supply, deduction and net values use 2.
		int i = 0;

		// grupo Fornecimento dirio de cana-de-acar
		// TODO: checar campos decimais
		TNFe.InfNFe.Cana cana = getCana();
		cana.setSafra(campos[++i]);
		cana.setRef(campos[++i]);
		cana.setQTotMes(tratarDecimal(campos[++i], 10)); // FIXME: problema de espao
		cana.setQTotAnt(tratarDecimal(campos[++i], 10)); // FIXME: problema de espao
		cana.setQTotGer(tratarDecimal(campos[++i], 10)); // FIXME: problema de espao
		cana.setVFor(tratarDecimal(campos[++i], 2)); // FIXME: checar tipo nota.. metros cbicos ou toneladas... esta com
		// 2 decimais apenas
		cana.setVTotDed(tratarDecimal(campos[++i], 2)); // FIXME: checar tipo nota.. metros cbicos ou toneladas... esta
		// com 2 decimais apenas
		cana.setVLiqFor(tratarDecimal(campos[++i], 2)); // FIXME: checar tipo nota.. metros cbicos ou toneladas... esta
		// com 2 decimais apenas

	}

	/**
	 * Grupo 46
	 * 
	 * ***********************************************************************************************************
	 * ***********
	 */
	private void grupo46(String[] campos) {
		// Each line appends one daily delivery to the shared cana. The quantity uses 10 implied
		// decimals.
		int i = 0;

		// fornecimentos
		// TODO: CHECAR TIPOS E NUMERO DE DECIMAIS
		TNFe.InfNFe.Cana cana = getCana();
		TNFe.InfNFe.Cana.ForDia forDia = cana.addNewForDia();
		forDia.setDia(campos[++i]);
		forDia.setQtde(tratarDecimal(campos[++i], 10)); // FIXME

	}

	/**
	 * Grupo 47
	 * 
	 * ***********************************************************************************************************
	 * ***********
	 */
	private void grupo47(String[] campos) {
		// Each line appends one deduction to the shared cana. The value uses 2 implied decimals.
		int i = 0;

		// fornecimentos / dedues
		// TODO: CHECAR CAMPOS DE VALORES DECIMAIS
		TNFe.InfNFe.Cana cana = getCana();
		TNFe.InfNFe.Cana.Deduc deduc = cana.addNewDeduc();
		deduc.setXDed(campos[++i]);
		deduc.setVDed(tratarDecimal(campos[++i], 2)); // FIXME

	}

	/**
	 * Grupo 50
	 * 
	 * ***********************************************************************************************************
	 * ***********
	 */
	private void grupo50(String[] campos) {

		// transporte das mercadorias
		TNFe.InfNFe.Transp transp = getTransp();

		// Freight mode at 9 is read without a blank check. Position 13 is always read, so the line
		// needs at least 14 fields, and 19 when retention data is present.
		transp.setModFrete(TNFe.InfNFe.Transp.ModFrete.Enum.forString(campos[9]));

		if (StringUtils.isNotBlank(campos[1])) {
			TNFe.InfNFe.Transp.Transporta transporta = transp.addNewTransporta();

			// Carrier document at 1: 11 characters sets CPF, 14 sets CNPJ, and any other length
			// sets neither while name, address, city and UF are still written.
			if (campos[1].length() == 11)
				transporta.setCPF(campos[1]);
			else if (campos[1].length() == 14)
				transporta.setCNPJ(campos[1]);

			transporta.setXNome(campos[2]);
			if (StringUtils.isNotBlank(campos[3]))
				transporta.setIE(campos[3]);
			transporta.setXEnder(campos[4]);
			transporta.setXMun(campos[5]);
			transporta.setUF(TUf.Enum.forString(campos[6]));
		}

		// The retention block is added only when the service value at 13 is filled. Then 14 to 18
		// are all read, with the ICMS rate at 4 decimals.
		if (StringUtils.isNotBlank(campos[13])) {
			// retido transp
			TNFe.InfNFe.Transp.RetTransp retTransp = transp.addNewRetTransp();

			// TODO: Checar campos decimais
			retTransp.setVServ(tratarDecimal(campos[13], 2));
			retTransp.setVBCRet(tratarDecimal(campos[14], 2));
			retTransp.setPICMSRet(tratarDecimal(campos[15], 4));
			retTransp.setVICMSRet(tratarDecimal(campos[16], 2));
			retTransp.setCFOP(campos[17]);
			retTransp.setCMunFG(campos[18]);
		}

		// veiculo, vagao ou balsa
		if (StringUtils.isNotBlank(campos[7])) {
			// A plate at 7 takes precedence and brings its UF from 8 and optional RNTC from 10.
			// Without a plate, the wagon at 11 is used, and the barge at 12 only when the wagon is
			// blank too.
			TVeiculo veicTransp = transp.addNewVeicTransp();
			veicTransp.setPlaca(campos[7]);
			veicTransp.setUF(TUf.Enum.forString(campos[8]));
			if (StringUtils.isNotBlank(campos[10]))
				veicTransp.setRNTC(campos[10]);
		} else {
			if (StringUtils.isNotBlank(campos[11])) {
				transp.setVagao(campos[11]);
			} else if (StringUtils.isNotBlank(campos[12])) {
				transp.setBalsa(campos[12]);
			}
		}

	}

	/**
	 * Grupo 51
	 * 
	 * ***********************************************************************************************************
	 * ***********
	 */
	private void grupo51(String[] campos) {

		// grupo volumes
		TNFe.InfNFe.Transp transp = getTransp();

		// Each line adds one vol. Weights use 3 implied decimals, so '12500' becomes '12.500'.
		TNFe.InfNFe.Transp.Vol vol = transp.addNewVol();
		if (StringUtils.isNotBlank(campos[1]))
			vol.setQVol(campos[1]);
		if (StringUtils.isNotBlank(campos[2]))
			vol.setEsp(campos[2]);
		if (StringUtils.isNotBlank(campos[3]))
			vol.setMarca(campos[3]);
		if (StringUtils.isNotBlank(campos[4]))
			vol.setNVol(campos[4]);
		if (StringUtils.isNotBlank(campos[5]))
			vol.setPesoL(tratarDecimal(campos[5], 3));
		if (StringUtils.isNotBlank(campos[6]))
			vol.setPesoB(tratarDecimal(campos[6], 3));

	}

	// grupo 55 foi ignorado

	/**
	 * Grupo 60
	 * 
	 * ***********************************************************************************************************
	 * ***********
	 */
	private void grupo60(String[] campos) {
		// total da nota fiscal

		TNFe.InfNFe.Total.ICMSTot icmsTot = getTotal().getICMSTot();
		// Positions 1 to 14 feed ICMSTot with 2 decimals each and are read without blank checks.
		icmsTot.setVBC(tratarDecimal(campos[1], 2));
		icmsTot.setVICMS(tratarDecimal(campos[2], 2));
		// FIXME: alinhar decimais, integer / decimais
		if (StringUtils.isNotBlank(campos[28]))
			icmsTot.setVICMSDeson(tratarDecimal(campos[28], 2));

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

		// Positions 40 to 42 are read without a blank check, so a group 60 line needs at least 43
		// fields.
		icmsTot.setVFCPST(tratarDecimal(campos[40], 2));
		icmsTot.setVFCPSTRet(tratarDecimal(campos[41], 2));
		icmsTot.setVIPIDevol(tratarDecimal(campos[42], 2));

		// Valores do grupo relativo  partilha..
		if (campos.length > 37) {
			// Partilha totals come from 36, 37 and 38: destination FCP, destination ICMS and
			// sender ICMS.
			if (StringUtils.isNotBlank(campos[36]))
				icmsTot.setVFCPUFDest(tratarDecimal(campos[36], 2));
		}
		if (campos.length > 38) {
			if (StringUtils.isNotBlank(campos[37]))
				icmsTot.setVICMSUFDest(tratarDecimal(campos[37], 2));
		}
		if (campos.length > 39) {
			if (StringUtils.isNotBlank(campos[38]))
				icmsTot.setVICMSUFRemet(tratarDecimal(campos[38], 2));
		}

		// The approximate total tax at 27 and the FCP total at 39 are optional.
		if (StringUtils.isNotBlank(campos[27]))
			icmsTot.setVTotTrib(tratarDecimal(campos[27], 2));

		// Valores do grupo relativo ao FCP:
		if (StringUtils.isNotBlank(campos[39]))
			icmsTot.setVFCP(tratarDecimal(campos[39], 2));

		// ISSQNtot
		if (StringUtils.isNotBlank(campos[29])) { // dCompet
			// ISSQNtot exists only when the competence date at 29 is filled. Its amounts come from
			// 15 to 19 and 30 to 34, and the regime code from 35.
			TNFe.InfNFe.Total.ISSQNtot issqnTot = getTotal().addNewISSQNtot();
			if (StringUtils.isNotBlank(campos[15]))
				issqnTot.setVServ(tratarDecimal(campos[15], 2));
			if (StringUtils.isNotBlank(campos[16]))
				issqnTot.setVBC(tratarDecimal(campos[16], 2));
			if (StringUtils.isNotBlank(campos[17]))
				issqnTot.setVISS(tratarDecimal(campos[17], 2));
			if (StringUtils.isNotBlank(campos[18]))
				issqnTot.setVPIS(tratarDecimal(campos[18], 2));
			if (StringUtils.isNotBlank(campos[19]))
				issqnTot.setVCOFINS(tratarDecimal(campos[19], 2));

			// The competence date is copied as given, without reformatting.
			issqnTot.setDCompet(campos[29]); // data competencia

			if (StringUtils.isNotBlank(campos[30]))
				issqnTot.setVDeducao(tratarDecimal(campos[30], 2));
			if (StringUtils.isNotBlank(campos[31]))
				issqnTot.setVOutro(tratarDecimal(campos[31], 2));
			if (StringUtils.isNotBlank(campos[32]))
				issqnTot.setVDescIncond(tratarDecimal(campos[32], 2));
			if (StringUtils.isNotBlank(campos[33]))
				issqnTot.setVDescCond(tratarDecimal(campos[33], 2));
			if (StringUtils.isNotBlank(campos[34]))
				issqnTot.setVISSRet(tratarDecimal(campos[34], 2));
			if (StringUtils.isNotBlank(campos[35]))
				issqnTot.setCRegTrib(TNFe.InfNFe.Total.ISSQNtot.CRegTrib.Enum.forString(campos[35]));
		}

		// retTrib

		if (StringUtils.isNotBlank(campos[20]))
			getRetTrib().setVRetPIS(tratarDecimal(campos[20], 2));

		// Each filled position from 20 to 26 calls getRetTrib, which returns the one cached
		// RetTrib. All retained values therefore land in the same element, and none is created
		// when every position is blank.
		if (StringUtils.isNotBlank(campos[21]))
			getRetTrib().setVRetCOFINS(tratarDecimal(campos[21], 2));

		if (StringUtils.isNotBlank(campos[22]))
			getRetTrib().setVRetCSLL(tratarDecimal(campos[22], 2));

		if (StringUtils.isNotBlank(campos[23]))
			getRetTrib().setVBCIRRF(tratarDecimal(campos[23], 2));

		if (StringUtils.isNotBlank(campos[24]))
			getRetTrib().setVIRRF(tratarDecimal(campos[24], 2));

		if (StringUtils.isNotBlank(campos[25]))
			getRetTrib().setVBCRetPrev(tratarDecimal(campos[25], 2));

		if (StringUtils.isNotBlank(campos[26]))
			getRetTrib().setVRetPrev(tratarDecimal(campos[26], 2));

	}

	// autorizados a obter o XML: CNPJ (14 digitos) ou CPF (11 digitos)
	private void grupo80(String[] campos) {
		// Each line authorises one party. A document of any length other than 14 or 11 adds
		// nothing.
		if (campos[1].length() == 14) {
			inf.addNewAutXML().setCNPJ(campos[1]);
		} else if (campos[1].length() == 11) {
			inf.addNewAutXML().setCPF(campos[1]);
		}
	}

	// grupo de valor do troco da NFC-e
	private void grupo90(String[] campos) {
		// Change value with 2 implied decimals, written only when present.
		if (StringUtils.isNotBlank(campos[1]))
			pag.setVTroco(tratarDecimal(campos[1], 2));

	}

	// grupo de detalhamento de pagamento da NFC-e
	private void grupo91(String[] campos) {
		int i = 0;
		// Each line appends a payment. The method at 1 is read without a blank check; amount and
		// indicator are optional.
		TNFe.InfNFe.Pag.DetPag pagamento = pag.addNewDetPag();
		pagamento.setTPag(TNFe.InfNFe.Pag.DetPag.TPag.Enum.forString(campos[++i]));
		if (StringUtils.isNotBlank(campos[++i]))
			pagamento.setVPag(tratarDecimal(campos[i], 2));
		if (StringUtils.isNotBlank(campos[++i]))
			pagamento.setIndPag(TNFe.InfNFe.Pag.DetPag.IndPag.Enum.forString(campos[i]));
	}

	// grupo de cartao do ultimo pagamento da NFC-e
	private void grupo92(String[] campos) {
		int i = 0;
		// The card attaches to the most recent detPag, so at least one group 91 line must come
		// first; with none, the index is -1.
		int indexUltimoPagamento = pag.getDetPagArray().length - 1;
		TNFe.InfNFe.Pag.DetPag.Card cartao = pag.getDetPagArray(indexUltimoPagamento).addNewCard();
		cartao.setTpIntegra(TNFe.InfNFe.Pag.DetPag.Card.TpIntegra.Enum.forString(campos[++i]));
		if (StringUtils.isNotBlank(campos[++i]))
			cartao.setCNPJ(campos[i]);
		if (StringUtils.isNotBlank(campos[++i]))
			cartao.setTBand(TNFe.InfNFe.Pag.DetPag.Card.TBand.Enum.forString(campos[i]));
		if (StringUtils.isNotBlank(campos[++i]))
			cartao.setCAut(campos[i]);
	}

	// ***************************************************************************************************************
	// FIM DOS GRUPOS
	// ***************************************************************************************************************

	// grupo de ICMS
	private void grupoICMS(String[] campos) throws ConversaoException {
		// The CST at position 2 picks the builder. 40, 41 and 50 share ICMS40, and the literals
		// Part, ST and SN101 to SN900 select partilha, ST and Simples Nacional groups; anything
		// else throws. The Simples builders take the CSOSN they write from 33, not from this
		// selector.
		final String cst = campos[2];
		// TODO: CHECAR VARIAAO DE CONDIO 20 E 30 NECESSITA DE CAMPOS EXTRAS
		// Tratar conforme CST
		if (cst.equals("00")) {
			grupoICMS00(campos);

		} else if (cst.equals("10")) {
			grupoICMS10(campos);

		} else if (cst.equals("20")) {
			grupoICMS20(campos);

		} else if (cst.equals("30")) {
			grupoICMS30(campos);

		} else if (cst.equals("40") || cst.equals("41") || cst.equals("50")) {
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
			throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaConversaoTXTOobj(), "CST invalido: " + cst);
		}

	}

	private TNFe.InfNFe.Det.Imposto.ICMS getICMS() {
		// Creates the ICMS element once per imposto. A second ICMS line for the same item adds
		// another child to that same element.
		if (imp.getICMS() == null)
			imp.addNewICMS();
		return imp.getICMS();
	}

	/**
	 * Tributao pelo ICMS 00 - Tributada integralmente
	 */
	private TNFe.InfNFe.Det.Imposto.ICMS.ICMS00 grupoICMS00(String[] campos) {
		// Shared ICMS layout: 2 CST, 3 base mode, 4 base, 5 rate, 6 value, 23 origin, FCP rate and
		// value at 54 and 55. Reading 55 needs at least 56 fields.
		TNFe.InfNFe.Det.Imposto.ICMS.ICMS00 icms = getICMS().addNewICMS00();

		icms.setOrig(Torig.Enum.forString(campos[23]));
		icms.setCST(TNFe.InfNFe.Det.Imposto.ICMS.ICMS00.CST.Enum.forString(campos[2]));
		icms.setModBC(TNFe.InfNFe.Det.Imposto.ICMS.ICMS00.ModBC.Enum.forString(campos[3]));
		icms.setVBC(tratarDecimal(campos[4], 2));
		icms.setPICMS(tratarDecimal(campos[5], 2));
		icms.setVICMS(tratarDecimal(campos[6], 2));

		// Fundo de Combate  Pobreza FCP
		if (StringUtils.isNotBlank(campos[54])) {
			icms.setPFCP(tratarDecimal(campos[54], 4));
		}
		if (StringUtils.isNotBlank(campos[55])) {
			icms.setVFCP(tratarDecimal(campos[55], 2));
		}

		return icms;
	}

	/**
	 * Tributao pelo ICMS 10 - Tributada e com cobrana do ICMS por substituio tributria
	 */
	private void grupoICMS10(String[] campos) {
		// Own-operation fields as in ICMS00, with FCP base at 53. ST data come from 7 to 11 and
		// FCP-ST from 56 to 58, so the line needs at least 59 fields.
		TNFe.InfNFe.Det.Imposto.ICMS.ICMS10 icms = getICMS().addNewICMS10();

		icms.setOrig(Torig.Enum.forString(campos[23]));
		icms.setCST(TNFe.InfNFe.Det.Imposto.ICMS.ICMS10.CST.Enum.forString(campos[2]));
		icms.setModBC(TNFe.InfNFe.Det.Imposto.ICMS.ICMS10.ModBC.Enum.forString(campos[3]));
		icms.setVBC(tratarDecimal(campos[4], 2));
		icms.setPICMS(tratarDecimal(campos[5], 2));
		icms.setVICMS(tratarDecimal(campos[6], 2));
		// Fundo de Combate  Pobreza FCP
		if (StringUtils.isNotBlank(campos[53])) {
			icms.setVBCFCP(tratarDecimal(campos[53], 2));
		}
		if (StringUtils.isNotBlank(campos[54])) {
			icms.setPFCP(tratarDecimal(campos[54], 4));
		}
		if (StringUtils.isNotBlank(campos[55])) {
			icms.setVFCP(tratarDecimal(campos[55], 2));
		}

		// A blank ST base mode defaults to 0 instead of being left out.
		icms.setModBCST(StringUtils.isNotBlank(campos[7])
				? TNFe.InfNFe.Det.Imposto.ICMS.ICMS10.ModBCST.Enum.forString(campos[7])
				: TNFe.InfNFe.Det.Imposto.ICMS.ICMS10.ModBCST.X_0);
		if (StringUtils.isNotBlank(campos[8]))
			icms.setPMVAST(tratarDecimal(campos[8], 4));
		if (StringUtils.isNotBlank(campos[9]))
			icms.setVBCST(tratarDecimal(campos[9], 2));
		if (StringUtils.isNotBlank(campos[10]))
			icms.setPICMSST(tratarDecimal(campos[10], 4));
		if (StringUtils.isNotBlank(campos[11]))
			icms.setVICMSST(tratarDecimal(campos[11], 2));
		// Fundo de Combate  Pobreza FCP
		if (StringUtils.isNotBlank(campos[56])) {
			icms.setVBCFCPST(tratarDecimal(campos[56], 2));
		}
		if (StringUtils.isNotBlank(campos[57])) {
			icms.setPFCPST(tratarDecimal(campos[57], 4));
		}
		if (StringUtils.isNotBlank(campos[58])) {
			icms.setVFCPST(tratarDecimal(campos[58], 2));
		}

	}

	/**
	 * Tributao pelo ICMS 20 - Com reduo de base de clculo
	 */
	private TNFe.InfNFe.Det.Imposto.ICMS.ICMS20 grupoICMS20(String[] campos) {
		TNFe.InfNFe.Det.Imposto.ICMS.ICMS20 icms = getICMS().addNewICMS20();

		icms.setOrig(Torig.Enum.forString(campos[23]));
		icms.setCST(TNFe.InfNFe.Det.Imposto.ICMS.ICMS20.CST.Enum.forString(campos[2]));
		icms.setModBC(TNFe.InfNFe.Det.Imposto.ICMS.ICMS20.ModBC.Enum.forString(campos[3]));
		icms.setVBC(tratarDecimal(campos[4], 2));
		icms.setPICMS(tratarDecimal(campos[5], 2));
		icms.setVICMS(tratarDecimal(campos[6], 2));
		// Base reduction at 25 uses 4 implied decimals, so '333300' becomes '33.3300'.
		if (StringUtils.isNotBlank(campos[25]))
			icms.setPRedBC(tratarDecimal(campos[25], 4));
		// Fundo de Combate  Pobreza FCP
		if (StringUtils.isNotBlank(campos[53])) {
			icms.setVBCFCP(tratarDecimal(campos[53], 2));
		}
		if (StringUtils.isNotBlank(campos[54])) {
			icms.setPFCP(tratarDecimal(campos[54], 4));
		}
		if (StringUtils.isNotBlank(campos[55])) {
			icms.setVFCP(tratarDecimal(campos[55], 2));
		}

		// The desoneration value and its reason are set together, triggered by 52 alone. A filled
		// 52 therefore needs a reason at 26.
		if (StringUtils.isNotBlank(campos[52])) {
			icms.setVICMSDeson(tratarDecimal(campos[52], 2));
			icms.setMotDesICMS(TNFe.InfNFe.Det.Imposto.ICMS.ICMS20.MotDesICMS.Enum.forString(campos[26]));
		}

		return icms;
	}

	/**
	 * Tributao pelo ICMS 30 - Com isenta / no tributada e com cobrana do ICMS por substituio tributria
	 */
	private TNFe.InfNFe.Det.Imposto.ICMS.ICMS30 grupoICMS30(String[] campos) {
		TNFe.InfNFe.Det.Imposto.ICMS.ICMS30 icms = getICMS().addNewICMS30();

		icms.setOrig(Torig.Enum.forString(campos[23]));
		icms.setCST(TNFe.InfNFe.Det.Imposto.ICMS.ICMS30.CST.Enum.forString(campos[2]));
		// The ST base mode at 7 is taken as given, with no default.
		icms.setModBCST(TNFe.InfNFe.Det.Imposto.ICMS.ICMS30.ModBCST.Enum.forString(campos[7])); // aqui nao existe X_0

		if (StringUtils.isNotBlank(campos[8]))
			icms.setPMVAST(tratarDecimal(campos[8], 4));
		if (StringUtils.isNotBlank(campos[24]))
			icms.setPRedBCST(tratarDecimal(campos[24], 4));
		// ST base, rate and value at 9 to 11 are read without blank checks. MVA at 8 and ST
		// reduction at 24 are optional.
		icms.setVBCST(tratarDecimal(campos[9], 2));
		icms.setPICMSST(tratarDecimal(campos[10], 4));
		icms.setVICMSST(tratarDecimal(campos[11], 2));
		// Fundo de Combate  Pobreza FCP
		if (StringUtils.isNotBlank(campos[56])) {
			icms.setVBCFCPST(tratarDecimal(campos[56], 2));
		}
		if (StringUtils.isNotBlank(campos[57])) {
			icms.setPFCPST(tratarDecimal(campos[57], 4));
		}
		if (StringUtils.isNotBlank(campos[58])) {
			icms.setVFCPST(tratarDecimal(campos[58], 2));
		}

		if (StringUtils.isNotBlank(campos[52])) {
			icms.setVICMSDeson(tratarDecimal(campos[52], 2));
			icms.setMotDesICMS(TNFe.InfNFe.Det.Imposto.ICMS.ICMS30.MotDesICMS.Enum.forString(campos[26]));
		}

		return icms;
	}

	/**
	 * Tributao pelo ICMS 40 - Isenta / 41 - no tributada / 50 Suspenso
	 */
	private TNFe.InfNFe.Det.Imposto.ICMS.ICMS40 grupoICMS40(String[] campos) {
		TNFe.InfNFe.Det.Imposto.ICMS.ICMS40 icms = getICMS().addNewICMS40();

		// Also serves CST 41 and 50. The CST written is the one at position 2.
		icms.setCST(TNFe.InfNFe.Det.Imposto.ICMS.ICMS40.CST.Enum.forString(campos[2]));
		icms.setOrig(Torig.Enum.forString(campos[23]));

		// The reason at 26 and the desonerated value at 52 are checked independently of each
		// other.
		if (StringUtils.isNotBlank(campos[26]))
			icms.setMotDesICMS(TNFe.InfNFe.Det.Imposto.ICMS.ICMS40.MotDesICMS.Enum.forString(campos[26]));
		if (StringUtils.isNotBlank(campos[52])) {
			icms.setVICMSDeson(tratarDecimal(campos[52], 2));
		}

		return icms;
	}

	/**
	 * Tributao pelo ICMS 51 - Diferido
	 */
	private TNFe.InfNFe.Det.Imposto.ICMS.ICMS51 grupoICMS51(String[] campos) {
		// Deferred ICMS. Every amount is optional; operation value, deferral percentage and
		// deferred value come from 49 to 51.
		TNFe.InfNFe.Det.Imposto.ICMS.ICMS51 icms = getICMS().addNewICMS51();

		icms.setOrig(Torig.Enum.forString(campos[23]));
		icms.setCST(TNFe.InfNFe.Det.Imposto.ICMS.ICMS51.CST.Enum.forString(campos[2]));
		if (StringUtils.isNotBlank(campos[3]))
			icms.setModBC(TNFe.InfNFe.Det.Imposto.ICMS.ICMS51.ModBC.Enum.forString(campos[3]));
		if (StringUtils.isNotBlank(campos[25]))
			icms.setPRedBC(tratarDecimal(campos[25], 4));
		if (StringUtils.isNotBlank(campos[4]))
			icms.setVBC(tratarDecimal(campos[4], 2));
		if (StringUtils.isNotBlank(campos[5]))
			icms.setPICMS(tratarDecimal(campos[5], 2));
		if (StringUtils.isNotBlank(campos[49]))
			icms.setVICMSOp(tratarDecimal(campos[49], 2));
		if (StringUtils.isNotBlank(campos[50]))
			icms.setPDif(tratarDecimal(campos[50], 4));
		if (StringUtils.isNotBlank(campos[51]))
			icms.setVICMSDif(tratarDecimal(campos[51], 2));
		if (StringUtils.isNotBlank(campos[6]))
			icms.setVICMS(tratarDecimal(campos[6], 2));
		// Fundo de Combate  Pobreza FCP
		if (StringUtils.isNotBlank(campos[53])) {
			icms.setVBCFCP(tratarDecimal(campos[53], 2));
		}
		if (StringUtils.isNotBlank(campos[54])) {
			icms.setPFCP(tratarDecimal(campos[54], 4));
		}
		if (StringUtils.isNotBlank(campos[55])) {
			icms.setVFCP(tratarDecimal(campos[55], 2));
		}

		return icms;
	}

	/**
	 * Tributao pelo ICMS 60 - ICMS cobrado anteriormente por substituio tributria
	 */

	private TNFe.InfNFe.Det.Imposto.ICMS.ICMS60 grupoICMS60(String[] campos) {
		// ST withheld earlier: retained base and value at 27 and 28, ST rate at 59, retained FCP
		// at 60 to 62 and effective values at 64 to 67. Position 63 is not read, and reaching 67
		// needs at least 68 fields.
		TNFe.InfNFe.Det.Imposto.ICMS.ICMS60 icms = getICMS().addNewICMS60();

		icms.setOrig(Torig.Enum.forString(campos[23]));
		icms.setCST(TNFe.InfNFe.Det.Imposto.ICMS.ICMS60.CST.Enum.forString(campos[2]));
		if (StringUtils.isNotBlank(campos[27])) {
			icms.setVBCSTRet(tratarDecimal(campos[27], 2));
		}
		if (StringUtils.isNotBlank(campos[59])) {
			icms.setPST(tratarDecimal(campos[59], 4));
		}
		if (StringUtils.isNotBlank(campos[28])) {
			icms.setVICMSSTRet(tratarDecimal(campos[28], 2));
		}
		// Fundo de Combate  Pobreza FCP retido anteriormente
		if (StringUtils.isNotBlank(campos[60])) {
			icms.setVBCFCPSTRet(tratarDecimal(campos[60], 2));
		}
		if (StringUtils.isNotBlank(campos[61])) {
			icms.setPFCPSTRet(tratarDecimal(campos[61], 4));
		}
		if (StringUtils.isNotBlank(campos[62])) {
			icms.setVFCPSTRet(tratarDecimal(campos[62], 2));
		}
		if (StringUtils.isNotBlank(campos[64])) {
			icms.setPRedBCEfet(tratarDecimal(campos[64], 4));
		}
		if (StringUtils.isNotBlank(campos[65])) {
			icms.setVBCEfet(tratarDecimal(campos[65], 2));
		}
		if (StringUtils.isNotBlank(campos[66])) {
			icms.setPICMSEfet(tratarDecimal(campos[66], 4));
		}
		if (StringUtils.isNotBlank(campos[67])) {
			icms.setVICMSEfet(tratarDecimal(campos[67], 2));
		}

		return icms;
	}

	/**
	 * Tributao pelo ICMS 70 - Com reduo de base de clculo e cobrana do ICMS por substituio tributria
	 */
	private TNFe.InfNFe.Det.Imposto.ICMS.ICMS70 grupoICMS70(String[] campos) {
		TNFe.InfNFe.Det.Imposto.ICMS.ICMS70 icms = getICMS().addNewICMS70();

		icms.setOrig(Torig.Enum.forString(campos[23]));
		icms.setCST(TNFe.InfNFe.Det.Imposto.ICMS.ICMS70.CST.Enum.forString(campos[2]));
		icms.setModBC(TNFe.InfNFe.Det.Imposto.ICMS.ICMS70.ModBC.Enum.forString(campos[3]));
		// Unlike ICMS20, the base reduction at 25 is read here without a blank check.
		icms.setPRedBC(tratarDecimal(campos[25], 4));
		icms.setVBC(tratarDecimal(campos[4], 2));
		icms.setPICMS(tratarDecimal(campos[5], 2));
		icms.setVICMS(tratarDecimal(campos[6], 2));
		// Fundo de Combate  Pobreza FCP
		if (StringUtils.isNotBlank(campos[53])) {
			icms.setVBCFCP(tratarDecimal(campos[53], 2));
		}
		if (StringUtils.isNotBlank(campos[54])) {
			icms.setPFCP(tratarDecimal(campos[54], 4));
		}
		if (StringUtils.isNotBlank(campos[55])) {
			icms.setVFCP(tratarDecimal(campos[55], 2));
		}

		icms.setModBCST(TNFe.InfNFe.Det.Imposto.ICMS.ICMS70.ModBCST.Enum.forString(campos[7]));
		if (StringUtils.isNotBlank(campos[8]))
			icms.setPMVAST(tratarDecimal(campos[8], 4));
		if (StringUtils.isNotBlank(campos[24]))
			icms.setPRedBCST(tratarDecimal(campos[24], 4));

		icms.setVBCST(tratarDecimal(campos[9], 2));
		icms.setPICMSST(tratarDecimal(campos[10], 4));
		icms.setVICMSST(tratarDecimal(campos[11], 2));
		// Fundo de Combate  Pobreza FCP
		if (StringUtils.isNotBlank(campos[56])) {
			icms.setVBCFCPST(tratarDecimal(campos[56], 2));
		}
		if (StringUtils.isNotBlank(campos[57])) {
			icms.setPFCPST(tratarDecimal(campos[57], 4));
		}
		if (StringUtils.isNotBlank(campos[58])) {
			icms.setVFCPST(tratarDecimal(campos[58], 2));
		}
		// Desoneration here needs both the value at 52 and the reason at 26.
		if (StringUtils.isNotBlank(campos[52]) && StringUtils.isNotBlank(campos[26])) {
			icms.setVICMSDeson(tratarDecimal(campos[52], 2));
			icms.setMotDesICMS(TNFe.InfNFe.Det.Imposto.ICMS.ICMS70.MotDesICMS.Enum.forString(campos[26]));
		}

		return icms;
	}

	/**
	 * Tributao pelo ICMS 90 - Outros
	 */
	private TNFe.InfNFe.Det.Imposto.ICMS.ICMS90 grupoICMS90(String[] campos) {
		// Every field of this group is optional, each behind its own blank check, at the same
		// positions used by ICMS00, 10 and 20.
		TNFe.InfNFe.Det.Imposto.ICMS.ICMS90 icms = getICMS().addNewICMS90();

		icms.setOrig(Torig.Enum.forString(campos[23]));
		icms.setCST(TNFe.InfNFe.Det.Imposto.ICMS.ICMS90.CST.Enum.forString(campos[2]));
		if (StringUtils.isNotBlank(campos[3]))
			icms.setModBC(TNFe.InfNFe.Det.Imposto.ICMS.ICMS90.ModBC.Enum.forString(campos[3]));
		if (StringUtils.isNotBlank(campos[4]))
			icms.setVBC(tratarDecimal(campos[4], 2));
		if (StringUtils.isNotBlank(campos[25]))
			icms.setPRedBC(tratarDecimal(campos[25], 4));
		if (StringUtils.isNotBlank(campos[5]))
			icms.setPICMS(tratarDecimal(campos[5], 2));
		if (StringUtils.isNotBlank(campos[6]))
			icms.setVICMS(tratarDecimal(campos[6], 2));
		// Fundo de Combate  Pobreza FCP
		if (StringUtils.isNotBlank(campos[53])) {
			icms.setVBCFCP(tratarDecimal(campos[53], 2));
		}
		if (StringUtils.isNotBlank(campos[54])) {
			icms.setPFCP(tratarDecimal(campos[54], 4));
		}
		if (StringUtils.isNotBlank(campos[55])) {
			icms.setVFCP(tratarDecimal(campos[55], 2));
		}

		if (StringUtils.isNotBlank(campos[7]))
			icms.setModBCST(TNFe.InfNFe.Det.Imposto.ICMS.ICMS90.ModBCST.Enum.forString(campos[7]));
		if (StringUtils.isNotBlank(campos[8]))
			icms.setPMVAST(tratarDecimal(campos[8], 4));
		if (StringUtils.isNotBlank(campos[24]))
			icms.setPRedBCST(tratarDecimal(campos[24], 4));

		if (StringUtils.isNotBlank(campos[9]))
			icms.setVBCST(tratarDecimal(campos[9], 2));
		if (StringUtils.isNotBlank(campos[10]))
			icms.setPICMSST(tratarDecimal(campos[10], 4));
		if (StringUtils.isNotBlank(campos[11]))
			icms.setVICMSST(tratarDecimal(campos[11], 2));
		// Fundo de Combate  Pobreza FCP
		if (StringUtils.isNotBlank(campos[56])) {
			icms.setVBCFCPST(tratarDecimal(campos[56], 2));
		}
		if (StringUtils.isNotBlank(campos[57])) {
			icms.setPFCPST(tratarDecimal(campos[57], 4));
		}
		if (StringUtils.isNotBlank(campos[58])) {
			icms.setVFCPST(tratarDecimal(campos[58], 2));
		}
		if (StringUtils.isNotBlank(campos[52])) {
			icms.setVICMSDeson(tratarDecimal(campos[52], 2));
		}
		if (StringUtils.isNotBlank(campos[26]))
			icms.setMotDesICMS(TNFe.InfNFe.Det.Imposto.ICMS.ICMS90.MotDesICMS.Enum.forString(campos[26]));

		return icms;
	}

	/**
	 * Tributao pelo ICMS Part - Partilha entre UF
	 */
	private TNFe.InfNFe.Det.Imposto.ICMS.ICMSPart grupoICMSPart(String[] campos) {
		// Own-operation and ST fields as elsewhere, plus the own-operation base percentage at 29
		// and the ST destination UF at 30.
		TNFe.InfNFe.Det.Imposto.ICMS.ICMSPart icms = getICMS().addNewICMSPart();

		icms.setOrig(Torig.Enum.forString(campos[23]));
		icms.setCST(TNFe.InfNFe.Det.Imposto.ICMS.ICMSPart.CST.Enum.forString(campos[2]));
		icms.setModBC(TNFe.InfNFe.Det.Imposto.ICMS.ICMSPart.ModBC.Enum.forString(campos[3]));
		icms.setVBC(tratarDecimal(campos[4], 2));
		if (StringUtils.isNotBlank(campos[25]))
			icms.setPRedBC(tratarDecimal(campos[25], 4));
		icms.setPICMS(tratarDecimal(campos[5], 2));
		icms.setVICMS(tratarDecimal(campos[6], 2));
		icms.setModBCST(TNFe.InfNFe.Det.Imposto.ICMS.ICMSPart.ModBCST.Enum.forString(campos[7]));
		if (StringUtils.isNotBlank(campos[8]))
			icms.setPMVAST(tratarDecimal(campos[8], 4));
		if (StringUtils.isNotBlank(campos[24]))
			icms.setPRedBCST(tratarDecimal(campos[24], 4));
		icms.setVBCST(tratarDecimal(campos[9], 2));
		icms.setPICMSST(tratarDecimal(campos[10], 4));
		icms.setVICMSST(tratarDecimal(campos[11], 2));
		icms.setPBCOp(tratarDecimal(campos[29], 4));
		icms.setUFST(TUf.Enum.forString(campos[30]));

		return icms;
	}

	/**
	 * Tributao pelo ICMS ST - ICMS Substituio Tributria
	 */
	private TNFe.InfNFe.Det.Imposto.ICMS.ICMSST grupoICMSST(String[] campos) {
		// All four amounts are read without blank checks: retained base and value at 27 and 28,
		// destination base and value at 31 and 32.
		TNFe.InfNFe.Det.Imposto.ICMS.ICMSST icms = getICMS().addNewICMSST();

		icms.setOrig(Torig.Enum.forString(campos[23]));
		icms.setCST(TNFe.InfNFe.Det.Imposto.ICMS.ICMSST.CST.Enum.forString(campos[2]));
		icms.setVBCSTRet(tratarDecimal(campos[27], 2));
		icms.setVICMSSTRet(tratarDecimal(campos[28], 2));
		icms.setVBCSTDest(tratarDecimal(campos[31], 2));
		icms.setVICMSSTDest(tratarDecimal(campos[32], 2));

		return icms;
	}

	/**
	 * Tributao pelo ICMS SN101 - Simples Nacional com permisso de crdito
	 */
	private TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN101 grupoICMSSN101(String[] campos) {
		// CSOSN comes from 33. Credit rate and value at 34 and 35 are read without blank checks.
		TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN101 icms = getICMS().addNewICMSSN101();

		icms.setOrig(Torig.Enum.forString(campos[23]));
		icms.setCSOSN(TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN101.CSOSN.Enum.forString(campos[33]));
		icms.setPCredSN(tratarDecimal(campos[34], 2));
		icms.setVCredICMSSN(tratarDecimal(campos[35], 2));

		return icms;
	}

	/**
	 * Tributao pelo ICMS SN102 - Tributada sem permisso de crdito
	 */
	private TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN102 grupoICMSSN102(String[] campos) {
		// Writes only origin and CSOSN.
		TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN102 icms = getICMS().addNewICMSSN102();

		icms.setOrig(Torig.Enum.forString(campos[23]));
		icms.setCSOSN(TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN102.CSOSN.Enum.forString(campos[33]));

		return icms;
	}

	/**
	 * Tributao pelo ICMS SN201 - Simples Nacional com permisso de crdito e comcobrana do ICMS por substituio tributria
	 */
	private TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN201 grupoICMSSN201(String[] campos) {
		// Same ST block as ICMS10, with a required base mode at 7 and FCP-ST at 56 to 58.
		TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN201 icms = getICMS().addNewICMSSN201();

		icms.setOrig(Torig.Enum.forString(campos[23]));
		icms.setCSOSN(TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN201.CSOSN.Enum.forString(campos[33]));
		icms.setModBCST(TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN201.ModBCST.Enum.forString(campos[7]));
		if (StringUtils.isNotBlank(campos[8])) {
			icms.setPMVAST(tratarDecimal(campos[8], 4));
		}
		if (StringUtils.isNotBlank(campos[24])) {
			icms.setPRedBCST(tratarDecimal(campos[24], 4));
		}
		icms.setVBCST(tratarDecimal(campos[9], 2));
		icms.setPICMSST(tratarDecimal(campos[10], 4));
		icms.setVICMSST(tratarDecimal(campos[11], 2));
		// Fundo de Combate  Pobreza FCP
		if (StringUtils.isNotBlank(campos[56])) {
			icms.setVBCFCPST(tratarDecimal(campos[56], 2));
		}
		if (StringUtils.isNotBlank(campos[57])) {
			icms.setPFCPST(tratarDecimal(campos[57], 4));
		}
		if (StringUtils.isNotBlank(campos[58])) {
			icms.setVFCPST(tratarDecimal(campos[58], 2));
		}
		// Credit rate and value at 34 and 35 close the group and are read without blank checks.
		icms.setPCredSN(tratarDecimal(campos[34], 2));
		icms.setVCredICMSSN(tratarDecimal(campos[35], 2));

		return icms;
	}

	/**
	 * Tributao pelo ICMS SN202 - Simples Nacional sem permisso de crdito e com cobrana do ICMS por substituio tributria
	 */
	private TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN202 grupoICMSSN202(String[] campos) {
		// Same ST fields as SN201, without the credit values.
		TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN202 icms = getICMS().addNewICMSSN202();

		icms.setOrig(Torig.Enum.forString(campos[23]));
		icms.setCSOSN(TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN202.CSOSN.Enum.forString(campos[33]));
		icms.setModBCST(TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN202.ModBCST.Enum.forString(campos[7]));
		if (StringUtils.isNotBlank(campos[8])) {
			icms.setPMVAST(tratarDecimal(campos[8], 4));
		}
		if (StringUtils.isNotBlank(campos[24])) {
			icms.setPRedBCST(tratarDecimal(campos[24], 4));
		}
		icms.setVBCST(tratarDecimal(campos[9], 2));
		icms.setPICMSST(tratarDecimal(campos[10], 4));
		icms.setVICMSST(tratarDecimal(campos[11], 2));
		// Fundo de Combate  Pobreza FCP
		if (StringUtils.isNotBlank(campos[56])) {
			icms.setVBCFCPST(tratarDecimal(campos[56], 2));
		}
		if (StringUtils.isNotBlank(campos[57])) {
			icms.setPFCPST(tratarDecimal(campos[57], 4));
		}
		if (StringUtils.isNotBlank(campos[58])) {
			icms.setVFCPST(tratarDecimal(campos[58], 2));
		}

		return icms;
	}

	/**
	 * Tributao pelo ICMS SN500 - ICMS Por T.P ICMS cobrado anteriormente por ST
	 */
	private TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN500 grupoICMSSN500(String[] campos) {
		TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN500 icms = getICMS().addNewICMSSN500();

		icms.setOrig(Torig.Enum.forString(campos[23]));
		icms.setCSOSN(TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN500.CSOSN.Enum.forString(campos[33]));
		// Retained base and value are written only as a pair. ST rate and retained FCP at 59 to 62
		// are each optional.
		if (StringUtils.isNotBlank(campos[27]) && StringUtils.isNotBlank(campos[28])) {
			icms.setVBCSTRet(tratarDecimal(campos[27], 2));
			icms.setVICMSSTRet(tratarDecimal(campos[28], 2));
		}
		if (StringUtils.isNotBlank(campos[59])) {
			icms.setPST(tratarDecimal(campos[59], 4));
		}
		// Fundo de Combate  Pobreza FCP retido anteriormente
		if (StringUtils.isNotBlank(campos[60])) {
			icms.setVBCFCPSTRet(tratarDecimal(campos[60], 2));
		}
		if (StringUtils.isNotBlank(campos[61])) {
			icms.setPFCPSTRet(tratarDecimal(campos[61], 4));
		}
		if (StringUtils.isNotBlank(campos[62])) {
			icms.setVFCPSTRet(tratarDecimal(campos[62], 2));
		}

		return icms;
	}

	/**
	 * Tributao pelo ICMS SN900 - Outros
	 */
	private TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN900 grupoICMSSN900(String[] campos) {
		// Every field is optional, at the shared positions, including credit rate and value at 34
		// and 35.
		TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN900 icms = getICMS().addNewICMSSN900();

		icms.setOrig(Torig.Enum.forString(campos[23]));
		icms.setCSOSN(TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN900.CSOSN.Enum.forString(campos[33]));
		if (StringUtils.isNotBlank(campos[3]))
			icms.setModBC(TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN900.ModBC.Enum.forString(campos[3]));
		if (StringUtils.isNotBlank(campos[4]))
			icms.setVBC(tratarDecimal(campos[4], 2));
		if (StringUtils.isNotBlank(campos[25]))
			icms.setPRedBC(tratarDecimal(campos[25], 4));
		if (StringUtils.isNotBlank(campos[5]))
			icms.setPICMS(tratarDecimal(campos[5], 2));
		if (StringUtils.isNotBlank(campos[6]))
			icms.setVICMS(tratarDecimal(campos[6], 2));
		if (StringUtils.isNotBlank(campos[7]))
			icms.setModBCST(TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN900.ModBCST.Enum.forString(campos[7]));
		if (StringUtils.isNotBlank(campos[8]))
			icms.setPMVAST(tratarDecimal(campos[8], 4));
		if (StringUtils.isNotBlank(campos[24]))
			icms.setPRedBCST(tratarDecimal(campos[24], 4));
		if (StringUtils.isNotBlank(campos[9]))
			icms.setVBCST(tratarDecimal(campos[9], 2));
		if (StringUtils.isNotBlank(campos[10]))
			icms.setPICMSST(tratarDecimal(campos[10], 4));
		if (StringUtils.isNotBlank(campos[11]))
			icms.setVICMSST(tratarDecimal(campos[11], 2));
		// Fundo de Combate  Pobreza FCP
		if (StringUtils.isNotBlank(campos[56])) {
			icms.setVBCFCPST(tratarDecimal(campos[56], 2));
		}
		if (StringUtils.isNotBlank(campos[57])) {
			icms.setPFCPST(tratarDecimal(campos[57], 4));
		}
		if (StringUtils.isNotBlank(campos[58])) {
			icms.setVFCPST(tratarDecimal(campos[58], 2));
		}
		if (StringUtils.isNotBlank(campos[34]))
			icms.setPCredSN(tratarDecimal(campos[34], 2));
		if (StringUtils.isNotBlank(campos[35]))
			icms.setVCredICMSSN(tratarDecimal(campos[35], 2));

		return icms;
	}

	// Grupo IPI
	private TIpi grupoIPI(String[] campos) {
		// The enquadramento code at 18 is read without a blank check. Class, producer CNPJ, seal
		// code and seal quantity at 14 to 17 are optional.
		TIpi ipi = imp.addNewIPI();

		if (StringUtils.isNotBlank(campos[14]))
			ipi.setClEnq(campos[14]);
		if (StringUtils.isNotBlank(campos[15]))
			ipi.setCNPJProd(campos[15]);
		if (StringUtils.isNotBlank(campos[16]))
			ipi.setCSelo(campos[16]);
		if (StringUtils.isNotBlank(campos[17]))
			ipi.setQSelo(campos[17]);
		ipi.setCEnq(campos[18]);

		// IPI nao tributado: cst 01 a 05 e 51 a 55
		String cst = campos[2];
		// The CST is matched as a substring of the space-separated list, so '03' matches. A CST in
		// neither list leaves only the common IPI fields.
		if (StringUtils.contains("01 02 03 04 05 51 52 53 54 55", cst)) {
			TIpi.IPINT ipiNT = ipi.addNewIPINT();
			ipiNT.setCST(TIpi.IPINT.CST.Enum.forString(cst));

			// IPI tributado: cst 00, 49, 50, 99
		} else if (StringUtils.contains("00 49 50 99", cst)) {
			TIpi.IPITrib ipiTrib = ipi.addNewIPITrib();
			ipiTrib.setCST(TIpi.IPITrib.CST.Enum.forString(cst));

			// vIPI is always written. Base with rate, and unit quantity with unit value, are each
			// written only as complete pairs.
			ipiTrib.setVIPI(tratarDecimal(campos[6], 2));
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

	/**
	 * Grupo II - imposto de importao
	 */
	private TNFe.InfNFe.Det.Imposto.II grupoII(String[] campos) {
		// Import tax: base at 4, customs expenses at 21, tax at 6 and IOF at 22. All four use 2
		// decimals and are read without blank checks.
		TNFe.InfNFe.Det.Imposto.II ii = imp.addNewII();
		ii.setVBC(tratarDecimal(campos[4], 2));
		ii.setVDespAdu(tratarDecimal(campos[21], 2));
		ii.setVII(tratarDecimal(campos[6], 2));
		ii.setVIOF(tratarDecimal(campos[22], 2));

		return ii;
	}

	/**
	 * Grupo ISSQN
	 */
	private TNFe.InfNFe.Det.Imposto.ISSQN grupoISSQN(String[] campos) {
		// Base, rate and value at 4 to 6 use 2 decimals, with municipality at 19 and service list
		// at 20. Deductions and discounts at 38 to 42 are optional.
		TNFe.InfNFe.Det.Imposto.ISSQN issqn = imp.addNewISSQN();

		issqn.setVBC(tratarDecimal(campos[4], 2));
		issqn.setVAliq(tratarDecimal(campos[5], 2));
		issqn.setVISSQN(tratarDecimal(campos[6], 2));
		issqn.setCMunFG(campos[19]);
		issqn.setCListServ(campos[20]);
		if (StringUtils.isNotBlank(campos[38]))
			issqn.setVDeducao(tratarDecimal(campos[38], 2));
		if (StringUtils.isNotBlank(campos[39]))
			issqn.setVOutro(tratarDecimal(campos[39], 2));
		if (StringUtils.isNotBlank(campos[40]))
			issqn.setVDescIncond(tratarDecimal(campos[40], 2));
		if (StringUtils.isNotBlank(campos[41]))
			issqn.setVDescCond(tratarDecimal(campos[41], 2));
		if (StringUtils.isNotBlank(campos[42]))
			issqn.setVISSRet(tratarDecimal(campos[42], 2));

		// indISS at 43 and indIncentivo at 48 are read without blank checks, so the line needs at
		// least 49 fields.
		issqn.setIndISS(TNFe.InfNFe.Det.Imposto.ISSQN.IndISS.Enum.forString(campos[43]));
		if (StringUtils.isNotBlank(campos[44]))
			issqn.setCServico(campos[44]);
		if (StringUtils.isNotBlank(campos[45]))
			issqn.setCMun(campos[45]);
		if (StringUtils.isNotBlank(campos[46]))
			issqn.setCPais(campos[46]);
		if (StringUtils.isNotBlank(campos[47]))
			issqn.setNProcesso(campos[47]);

		issqn.setIndIncentivo(TNFe.InfNFe.Det.Imposto.ISSQN.IndIncentivo.Enum.forString(campos[48]));

		return issqn;
	}

	/**
	 * Grupo ICMS UFDest
	 * 
	 * @throws ConversaoException
	 */
	private void grupoICMSUFDest(String[] parts) throws ConversaoException {
		// All eight amounts at 2 to 9 are formatted before the element is added. A line shorter
		// than 10 fields therefore fails without touching imp.
		final String vBCUFDest = tratarDecimal(parts[2], 2);
		final String pFCPUFDest = tratarDecimal(parts[3], 2);
		final String pICMSUFDest = tratarDecimal(parts[4], 2);
		final String pICMSInter = tratarDecimal(parts[5], 2);
		final String pICMSInterPart = tratarDecimal(parts[6], 2);
		final String vFCPUFDest = tratarDecimal(parts[7], 2);
		final String vICMSUFDest = tratarDecimal(parts[8], 2);
		final String vICMSUFRemet = tratarDecimal(parts[9], 2);

		final TNFe.InfNFe.Det.Imposto.ICMSUFDest icmsUFDest = imp.addNewICMSUFDest();

		icmsUFDest.setVBCUFDest(vBCUFDest);
		icmsUFDest.setPFCPUFDest(pFCPUFDest);
		icmsUFDest.setPICMSUFDest(pICMSUFDest);
		// The interstate rate is formatted first and then looked up in the schema enum. For
		// example, '1200' becomes '12.00' before the lookup.
		icmsUFDest.setPICMSInter(TNFe.InfNFe.Det.Imposto.ICMSUFDest.PICMSInter.Enum.forString(pICMSInter));
		icmsUFDest.setPICMSInterPart(pICMSInterPart);
		icmsUFDest.setVFCPUFDest(vFCPUFDest);
		icmsUFDest.setVICMSUFDest(vICMSUFDest);
		icmsUFDest.setVICMSUFRemet(vICMSUFRemet);
		// Position 62 is read, so the line needs at least 63 fields.
		if (StringUtils.isNotBlank(parts[62])) {
			final String vBCFCPUFDest = tratarDecimal(parts[62], 2);
			icmsUFDest.setVBCFCPUFDest(vBCFCPUFDest);
		}

	}

	/**
	 * PIS - GRUPOS
	 * 
	 * @throws ConversaoException
	 */
	private void grupoPIS(String[] campos) throws ConversaoException {
		// The CST at 2 chooses the variant: 01–02 percentage, 03 quantity, 04–09 not taxed, the
		// listed 49–99 codes other, and any other CST throws. The PIS element is added before the
		// check, so it is present even when the exception follows.
		final String cst = campos[2];
		TNFe.InfNFe.Det.Imposto.PIS pis = imp.addNewPIS();

		// PIS Aliquota: cst 01 ou 02
		if (StringUtils.contains("01 02", cst)) {
			TNFe.InfNFe.Det.Imposto.PIS.PISAliq aliq = pis.addNewPISAliq();
			aliq.setCST(TNFe.InfNFe.Det.Imposto.PIS.PISAliq.CST.Enum.forString(cst));
			aliq.setVBC(tratarDecimal(campos[4], 2));
			aliq.setPPIS(tratarDecimal(campos[5], 2));
			aliq.setVPIS(tratarDecimal(campos[6], 2));

			// PIS Quantidade: cst 03
		} else if (StringUtils.contains("03", cst)) {
			TNFe.InfNFe.Det.Imposto.PIS.PISQtde qtde = pis.addNewPISQtde();
			qtde.setCST(TNFe.InfNFe.Det.Imposto.PIS.PISQtde.CST.Enum.forString(cst));
			qtde.setQBCProd(tratarDecimal(campos[12], 4));
			// The same position 5 is a percentage with 2 decimals in PISAliq but a per-unit value
			// with 4 here. So '165' becomes '1.65' there and '0.0165' here.
			qtde.setVAliqProd(tratarDecimal(campos[5], 4));
			qtde.setVPIS(tratarDecimal(campos[6], 2));

			// PIS nao tributado: cst 04, 05, 06, 07, 08, 09
		} else if (StringUtils.contains("04 05 06 07 08 09", cst)) {
			TNFe.InfNFe.Det.Imposto.PIS.PISNT nt = pis.addNewPISNT();
			nt.setCST(TNFe.InfNFe.Det.Imposto.PIS.PISNT.CST.Enum.forString(cst));

			// PIS outr: cst 49, 50, 51, 52, 53, 54, 55, 56, 60, 61, 62, 63, 64, 65, 66, 67, 70, 71, 72, 73, 74, 75, 98, 99
		} else if (StringUtils.contains("49 50 51 52 53 54 55 56 60 61 62 63 64 65 66 67 70 71 72 73 74 75 98 99", cst)) {
			TNFe.InfNFe.Det.Imposto.PIS.PISOutr outr = pis.addNewPISOutr();
			outr.setCST(TNFe.InfNFe.Det.Imposto.PIS.PISOutr.CST.Enum.forString(cst));
			outr.setVPIS(tratarDecimal(campos[6], 2));
			// The base-and-rate and quantity-and-rate pairs are checked separately. When 4, 5 and
			// 12 are all filled, both pairs are written.
			if (StringUtils.isNotBlank(campos[4]) && StringUtils.isNotBlank(campos[5])) {
				outr.setVBC(tratarDecimal(campos[4], 2));
				outr.setPPIS(tratarDecimal(campos[5], 2));
			}
			if (StringUtils.isNotBlank(campos[12]) && StringUtils.isNotBlank(campos[5])) {
				outr.setQBCProd(tratarDecimal(campos[12], 4));
				outr.setVAliqProd(tratarDecimal(campos[5], 4));
			}

		} else {
			throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaConversaoTXTOobj(), "CST nao permitido para PIS: " + campos[2]);
		}

	}

	/**
	 * PISST
	 */
	private TNFe.InfNFe.Det.Imposto.PISST grupoPISST(String[] campos) {
		TNFe.InfNFe.Det.Imposto.PISST pisST = imp.addNewPISST();

		// The ST value comes from position 11, while the other PIS builders use 6. Base and rate
		// take precedence over quantity and unit rate.
		pisST.setVPIS(tratarDecimal(campos[11], 2));
		if (StringUtils.isNotBlank(campos[4]) && StringUtils.isNotBlank(campos[5])) {
			pisST.setVBC(tratarDecimal(campos[4], 2));
			pisST.setPPIS(tratarDecimal(campos[5], 4));
		} else if (StringUtils.isNotBlank(campos[12]) && StringUtils.isNotBlank(campos[5])) {
			pisST.setQBCProd(tratarDecimal(campos[12], 4));
			pisST.setVAliqProd(tratarDecimal(campos[5], 4));
		}

		return pisST;
	}

	/**
	 * COFINS GRUPOS
	 * 
	 * @throws ConversaoException
	 */
	private TNFe.InfNFe.Det.Imposto.COFINS grupoCOFINS(String[] campos) throws ConversaoException {
		// Same CST ranges and field positions as grupoPIS, writing COFINS elements instead.
		final String cst = campos[2];
		TNFe.InfNFe.Det.Imposto.COFINS cofins = imp.addNewCOFINS();

		// COFINS Aliquota: cst 01 ou 02
		if (StringUtils.contains("01 02", cst)) {
			TNFe.InfNFe.Det.Imposto.COFINS.COFINSAliq aliq = cofins.addNewCOFINSAliq();
			aliq.setCST(TNFe.InfNFe.Det.Imposto.COFINS.COFINSAliq.CST.Enum.forString(cst));
			aliq.setVBC(tratarDecimal(campos[4], 2));
			aliq.setPCOFINS(tratarDecimal(campos[5], 2));
			aliq.setVCOFINS(tratarDecimal(campos[6], 2));

			// COFINS Quantidade: cst 03
		} else if (StringUtils.contains("03", cst)) {
			TNFe.InfNFe.Det.Imposto.COFINS.COFINSQtde qtde = cofins.addNewCOFINSQtde();
			qtde.setCST(TNFe.InfNFe.Det.Imposto.COFINS.COFINSQtde.CST.Enum.forString(cst));
			qtde.setQBCProd(tratarDecimal(campos[12], 4));
			qtde.setVAliqProd(tratarDecimal(campos[5], 4));
			qtde.setVCOFINS(tratarDecimal(campos[6], 2));

			// COFINS nao tributado: cst 04, 05, 06, 07, 08, 09
		} else if (StringUtils.contains("04 05 06 07 08 09", cst)) {
			TNFe.InfNFe.Det.Imposto.COFINS.COFINSNT nt = cofins.addNewCOFINSNT();
			nt.setCST(TNFe.InfNFe.Det.Imposto.COFINS.COFINSNT.CST.Enum.forString(cst));

			// COFINS outr: cst 49, 50, 51, 52, 53, 54, 55, 56, 60, 61, 62, 63, 64, 65, 66, 67, 70, 71, 72, 73, 74, 75, 98, 99
		} else if (StringUtils.contains("49 50 51 52 53 54 55 56 60 61 62 63 64 65 66 67 70 71 72 73 74 75 98 99", cst)) {
			TNFe.InfNFe.Det.Imposto.COFINS.COFINSOutr outr = cofins.addNewCOFINSOutr();
			outr.setCST(TNFe.InfNFe.Det.Imposto.COFINS.COFINSOutr.CST.Enum.forString(cst));
			outr.setVCOFINS(tratarDecimal(campos[6], 2));
			if (StringUtils.isNotBlank(campos[4]) && StringUtils.isNotBlank(campos[5])) {
				outr.setVBC(tratarDecimal(campos[4], 2));
				outr.setPCOFINS(tratarDecimal(campos[5], 2));
			}
			if (StringUtils.isNotBlank(campos[12]) && StringUtils.isNotBlank(campos[5])) {
				outr.setQBCProd(tratarDecimal(campos[12], 4));
				outr.setVAliqProd(tratarDecimal(campos[5], 4));
			}

		} else {
			throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaConversaoTXTOobj(), "CST nao permitido para COFINS: " + cst);
		}

		return cofins;
	}

	/**
	 * COFINSST
	 */
	private void grupoCOFINSST(String[] campos) {
		TNFe.InfNFe.Det.Imposto.COFINSST cofinsST = imp.addNewCOFINSST();

		// The rate here uses 2 decimals, whereas PISST uses 4. The value comes from 6, not 11.
		if (StringUtils.isNotBlank(campos[4]) && StringUtils.isNotBlank(campos[5])) {
			cofinsST.setVBC(tratarDecimal(campos[4], 2));
			cofinsST.setPCOFINS(tratarDecimal(campos[5], 2));
		} else if (StringUtils.isNotBlank(campos[12]) && StringUtils.isNotBlank(campos[5])) {
			cofinsST.setQBCProd(tratarDecimal(campos[12], 4));
			cofinsST.setVAliqProd(tratarDecimal(campos[5], 4));
		}
		cofinsST.setVCOFINS(tratarDecimal(campos[6], 2));

	}

	/**
	 * Insere o separador decimal antes das ultimas decTam posicoes, completando com zeros a esquerda quando o valor
	 * nao tem digitos suficientes
	 * 
	 * @param str valor sem separador decimal
	 * @param decTam Numero de casas decimais
	 */
	private String tratarDecimal(String str, int decTam) {
		// Pads the digits with leading zeros until there are more than decTam, then inserts the
		// point decTam places from the end. For example, '5' with 2 becomes '05', then '005', then
		// '0.05'; '12345' with 2 becomes '123.45'.
		String ret = str;
		if (str.length() <= decTam)
			ret = tratarDecimal(new StringBuilder("0").append(str).toString(), decTam);
		else
			ret = new StringBuilder(ret).insert(ret.length() - decTam, ".").toString();
		return ret;
	}

}
