/*
 * Converts a semicolon-delimited text lot, one record per line, into an EnviNFe XMLBeans document
 * and returns its XML text. The fields enviDoc, envi and inf hold one lot with one NFe, and the
 * constructor also creates the Emit and Dest elements. Each record's first field selects a
 * grupoNNNN method that checks the record against a structure string, then fills or appends
 * elements under inf. Child records look up elements their parent records created, so a parent
 * must come earlier in the file: 2100 before the references, 3000 before the item's detail groups,
 * 3180 before 3181, 4000 before 4100, 5000 before 5100 and 9500 before 9510. The counters sizeDet
 * and sizeDI carry the current item and import declaration from one record to the next, so an
 * instance is single-use, and converter builds a fresh one for each call.
 */
package br.com.zenmeren.me.recepcao.nd;

import br.com.zenmeren.conversor.txt.FalhaArquivoException;
import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.me.recepcao.ConversorUtil;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.me.recepcao.txt.ConversorLoteTxtSPV2_00;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.model.xml.wrapper.support.XmlBeanUtil;
import br.com.zenmeren.nfe.EnviNFeDocument;
import br.com.zenmeren.nfe.TAmb;
import br.com.zenmeren.nfe.TCodUfIBGE;
import br.com.zenmeren.nfe.TEmailCopia;
import br.com.zenmeren.nfe.TEnderEmi;
import br.com.zenmeren.nfe.TEndereco;
import br.com.zenmeren.nfe.TEnviNFe;
import br.com.zenmeren.nfe.TEnviNFe.TpEmis;
import br.com.zenmeren.nfe.TFinNFe;
import br.com.zenmeren.nfe.TIpi;
import br.com.zenmeren.nfe.TIpi.IPINT;
import br.com.zenmeren.nfe.TIpi.IPITrib;
import br.com.zenmeren.nfe.TLocal;
import br.com.zenmeren.nfe.TMod;
import br.com.zenmeren.nfe.TNFe;
import br.com.zenmeren.nfe.TNFe.InfNFe;
import br.com.zenmeren.nfe.TNFe.InfNFe.Cana;
import br.com.zenmeren.nfe.TNFe.InfNFe.Cana.Deduc;
import br.com.zenmeren.nfe.TNFe.InfNFe.Cana.ForDia;
import br.com.zenmeren.nfe.TNFe.InfNFe.Cobr.Dup;
import br.com.zenmeren.nfe.TNFe.InfNFe.Cobr.Fat;
import br.com.zenmeren.nfe.TNFe.InfNFe.Compra;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.COFINS;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.COFINSST;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS00;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS10;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS20;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS30;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS40;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS51;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS60;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS70;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS90;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMSPart;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN101;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN102;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN201;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN202;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN500;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN900;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMSST;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.II;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ISSQN;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.PIS;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.PISST;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Prod;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Prod.Arma;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Prod.Comb;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Prod.Comb.CIDE;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Prod.DI;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Prod.DI.Adi;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Prod.Med;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Prod.VeicProd;
import br.com.zenmeren.nfe.TNFe.InfNFe.Emit.CRT;
import br.com.zenmeren.nfe.TNFe.InfNFe.Exporta;
import br.com.zenmeren.nfe.TNFe.InfNFe.Ide;
import br.com.zenmeren.nfe.TNFe.InfNFe.Ide.IndPag;
import br.com.zenmeren.nfe.TNFe.InfNFe.Ide.NFref.RefECF;
import br.com.zenmeren.nfe.TNFe.InfNFe.Ide.NFref.RefNF;
import br.com.zenmeren.nfe.TNFe.InfNFe.Ide.NFref.RefNFP;
import br.com.zenmeren.nfe.TNFe.InfNFe.InfAdic;
import br.com.zenmeren.nfe.TNFe.InfNFe.InfAdic.ObsCont;
import br.com.zenmeren.nfe.TNFe.InfNFe.InfAdic.ObsFisco;
import br.com.zenmeren.nfe.TNFe.InfNFe.InfAdic.ProcRef;
import br.com.zenmeren.nfe.TNFe.InfNFe.Total;
import br.com.zenmeren.nfe.TNFe.InfNFe.Total.ISSQNtot;
import br.com.zenmeren.nfe.TNFe.InfNFe.Total.RetTrib;
import br.com.zenmeren.nfe.TNFe.InfNFe.Transp;
import br.com.zenmeren.nfe.TNFe.InfNFe.Transp.RetTransp;
import br.com.zenmeren.nfe.TUf;
import br.com.zenmeren.nfe.TUfEmi;
import br.com.zenmeren.nfe.TVeiculo;
import br.com.zenmeren.nfe.TVerNFe;
import br.com.zenmeren.nfe.Torig;
import br.com.zenmeren.util.Texto;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.config.Config;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * <pre>
 * Responsabilidades desta classe:
 *   1- conversao do arquivo original (txt) para xml conforme grupos da nota;
 * </pre>
 */
public class ConversorNDV2_00 extends ConversorLoteTxtSPV2_00 {

	/**
	 * Root XMLBeans document. converterLoteNDV2_00 serializes this object at the end, so
	 * everything written through envi and inf ends up in the returned text.
	 */
	protected final EnviNFeDocument enviDoc = EnviNFeDocument.Factory.newInstance();
	/**
	 * Lot-level element. 1000 sets its idLote and 2000 its versao, and 2100 writes tpEmis and
	 * tpAmb here rather than on ide.
	 */
	protected final TEnviNFe envi = this.enviDoc.addNewEnviNFe();
	/**
	 * The infNFe of the lot's only NFe, created together with the instance. Every grupo method
	 * hangs its elements under this node, directly or through elements created earlier.
	 */
	protected final TNFe.InfNFe inf = this.envi.addNewNFe().addNewInfNFe();
	/**
	 * Uses the runtime class, so a subclass logs under its own name.
	 */
	protected final Logger log = Logger.getLogger(this.getClass());

	/**
	 * Zero-based index of the item being built in inf's Det array. Only the COFINS records (3300,
	 * 3310, 3320, 3330, 3331, 3400, 3401) advance it, in the dispatcher, so an item stays current
	 * from its 3000 record through its tax groups until its COFINS record. Afterwards sizeDet
	 * names the Det that the next 3000 will create, and 3600 reaches back to sizeDet - 1.
	 */
	protected int sizeDet = 0;

	/**
	 * Per-instance validator used by every group except 3000, which calls
	 * ConversorUtil.getInstance() instead.
	 */
	protected ConversorUtil conversorUtil = new ConversorUtil();

	/**
	 * Field initializers run before this body, so inf, emit and dest already exist when mapCampos
	 * is called.
	 */
	public ConversorNDV2_00() {
		mapCampos();
	}

	/**
	 * Hook that returns a Config. Here it returns null and the constructor ignores the result, so
	 * it only has an effect where a subclass overrides it.
	 */
	protected Config mapCampos() {
		return null;
	}

	/**
	 * Checks the optional end marker, walks the lot line by line dispatching each record by its
	 * group code, and then serializes enviDoc. A handler only sees elements that earlier lines
	 * created, so the order of records is part of the input contract, and any failure aborts the
	 * whole lot.
	 */
	@SuppressWarnings("deprecation")
	private String converterLoteNDV2_00(String conteudoLote) throws FalhaArquivoException, ConversaoException {

		// The originator's CNPJ decides whether the end marker is mandatory. When it cannot be
		// identified, a null UCpfCnpj is passed on.
		String cnpj = ConversorEnvioNFeNdd.identificarOriginador(conteudoLote);
		if (ConversorNDUtil.exigirIndicadorFimArquivo(cnpj == null ? null : new UCpfCnpj(cnpj))) {
			String xmlTrim = conteudoLote.trim();
			// With the marker required, the trimmed lot must end in 'fim' in any letter case. For
			// example, content ending in 'FIM' plus a line break passes because trim removes the
			// break. The length test rejects a lot of fewer than three characters before substring
			// could be called with a negative index.
			if (xmlTrim.length() < 3 || !xmlTrim.substring(xmlTrim.length() - 3).equalsIgnoreCase("fim")) {
				throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaConversaoTXTOobj(),
						"Arquivo não possui indicador de fim de arquivo obrigatório.");
			}
		}

		// Splitting on runs of CR and LF handles both Windows and Unix line ends and collapses
		// empty lines. A lot that starts with a line break still yields an empty first segment,
		// which the blank check skips.
		String[] linhas = conteudoLote.split("[\\r\\n]+");

		for (int i = 0; i < linhas.length; i++) {
			// Lines made only of spaces or tabs survive the split and are skipped here.
			if (!StringUtils.isBlank(linhas[i])) {
				// splitPreserveAllTokens keeps empty fields, so '2300;;Name' gives three entries
				// with an empty second one, and the positional indexes used by every grupo method
				// stay aligned. Only the whole line is trimmed, not each field.
				String[] campos = StringUtils.splitPreserveAllTokens(linhas[i].trim(), ";");
				// Only the group code is trimmed, so '3000 ;...' still matches '3000'.
				String grupo = campos[0].trim();

				// Handlers throw unchecked exceptions when a parent element is missing or a record
				// is short. The catches below turn every failure into a FalhaArquivoException.
				try {
					if (grupo.equals("0000")) {
						// identificacao do arquivo. sem regras a nivel de xml.
					} else if (grupo.equals("1000")) {
						grupo1000(campos);
					} else if (grupo.equals("2000")) {
						grupo2000(campos);
					} else if (grupo.equals("2100")) {
						grupo2100(campos);
					} else if (grupo.equals("2110")) {
						grupo2110(campos);
					} else if (grupo.equals("2120")) {
						grupo2120(campos);
					} else if (grupo.equals("2130")) {
						grupo2130(campos);
					} else if (grupo.equals("2140")) {
						grupo2140(campos);
					} else if (grupo.equals("2150")) {
						grupo2150(campos);
					} else if (grupo.equals("2180")) {
						grupo2180(campos);
					} else if (grupo.equals("2200")) {
						grupo2200(campos);
					} else if (grupo.equals("2210")) {
						grupo2210(campos);
					} else if (grupo.equals("2250")) { // apenas validado, nao vai para o xml
						grupo2250(campos);
					} else if (grupo.equals("2300")) {
						// This is the only handler that gets the raw lot. It reads the issuer's
						// CNPJ/CPF from it to decide whether the DANFE goes along with the copy
						// e-mail.
						grupo2300(campos, conteudoLote);
					} else if (grupo.equals("2310")) {
						grupo2310(campos);
					} else if (grupo.equals("2400")) {
						grupo2400(campos);
					} else if (grupo.equals("2500")) {
						grupo2500(campos);
					} else if (grupo.equals("3000")) {
						grupo3000(campos);
						// A new item starts with no import declarations. Resetting here keeps 3002
						// from reaching into the previous item's DI list.
						sizeDI = 0;
					} else if (grupo.equals("3001")) {
						grupo3001(campos);
						// Counted only after grupo3001 returns. While 3001 reads its fields the
						// new DI is at index sizeDI, and afterwards at sizeDI - 1, which is the
						// index 3002 uses.
						sizeDI++;
					} else if (grupo.equals("3002")) {
						grupo3002(campos);
					} else if (grupo.equals("3010")) {
						grupo3010(campos);
					} else if (grupo.equals("3020")) {
						grupo3020(campos);

					} else if (grupo.equals("3030")) {
						grupo3030(campos);
					} else if (grupo.equals("3040")) {
						grupo3040(campos);
					} else if (grupo.equals("3041")) {
						grupo3041(campos);
					} else if (grupo.equals("3090")) {
						grupo3090(campos);
					} else if (grupo.equals("3100")) {
						grupo3100(campos);
					} else if (grupo.equals("3103")) {
						grupo3103(campos);
					} else if (grupo.equals("3106")) {
						grupo3106(campos);
					} else if (grupo.equals("3110")) {
						grupo3110(campos);
					} else if (grupo.equals("3113")) {
						grupo3113(campos);
					} else if (grupo.equals("3114")) {
						grupo3114(campos);
					} else if (grupo.equals("3116")) {
						grupo3116(campos);
					} else if (grupo.equals("3120")) {
						grupo3120(campos);
					} else if (grupo.equals("3123")) {
						grupo3123(campos);
					} else if (grupo.equals("3126")) {
						grupo3126(campos);
					} else if (grupo.equals("3127")) {
						grupo3127(campos);
					} else if (grupo.equals("3128")) {
						grupo3128(campos);
					} else if (grupo.equals("3130")) {
						grupo3130(campos);
					} else if (grupo.equals("3133")) {
						grupo3133(campos);
					} else if (grupo.equals("3136")) {
						grupo3136(campos);
					} else if (grupo.equals("3140")) {
						grupo3140(campos);
					} else if (grupo.equals("3143")) {
						grupo3143(campos);
					} else if (grupo.equals("3146")) {
						grupo3146(campos);
					} else if (grupo.equals("3150")) {
						grupo3150(campos);
					} else if (grupo.equals("3153")) {
						grupo3153(campos);
					} else if (grupo.equals("3154")) {
						grupo3154(campos);
					} else if (grupo.equals("3155")) {
						grupo3155(campos);
					} else if (grupo.equals("3156")) {
						grupo3156(campos);
					} else if (grupo.equals("3180")) {
						grupo3180(campos);
					} else if (grupo.equals("3181")) {
						grupo3181(campos);
					} else if (grupo.equals("3182")) {
						grupo3182(campos);
					} else if (grupo.equals("3190")) {
						grupo3190(campos);
					} else if (grupo.equals("3195")) {
						grupo3195(campos);
					} else if (grupo.equals("3197")) {
						grupo3197(campos);
					} else if (grupo.equals("3200")) {
						grupo3200(campos);
					} else if (grupo.equals("3210")) {
						grupo3210(campos);
					} else if (grupo.equals("3220")) {
						grupo3220(campos);
					} else if (grupo.equals("3230")) {
						grupo3230(campos);
					} else if (grupo.equals("3231")) {
						grupo3231(campos);
					} else if (grupo.equals("3240")) {
						grupo3240(campos);
					} else if (grupo.equals("3250")) {
						grupo3250(campos);
					} else if (grupo.equals("3300")) {
						grupo3300(campos);
						// A COFINS record closes the item: afterwards sizeDet names the next Det
						// that 3000 will create. For example, the first item's 3300 moves sizeDet
						// from 0 to 1.
						sizeDet++;
					} else if (grupo.equals("3310")) {
						grupo3310(campos);
						sizeDet++;
					} else if (grupo.equals("3320")) {
						grupo3320(campos);
						sizeDet++;
					} else if (grupo.equals("3330")) {
						grupo3330(campos);
						sizeDet++;
					} else if (grupo.equals("3331")) {
						grupo3331(campos);
						sizeDet++;
					} else if (grupo.equals("3400")) {
						grupo3400(campos);
						// grupo3400 first decrements sizeDet to reach the item its preceding
						// COFINS record closed, and this increment restores the counter. With two
						// items done, sizeDet goes 2 to 1 inside the handler and back to 2 here.
						sizeDet++;
					} else if (grupo.equals("3401")) {
						grupo3401(campos);
						sizeDet++;
					} else if (grupo.equals("3600")) {
						// 3600 leaves sizeDet alone and writes to sizeDet - 1, the item its COFINS
						// record already closed.
						grupo3600(campos);
					} else if (grupo.equals("4000")) {
						grupo4000(campos);
					} else if (grupo.equals("4100")) {
						grupo4100(campos);
					} else if (grupo.equals("4200")) {
						grupo4200(campos);
					} else if (grupo.equals("5000")) {
						grupo5000(campos);
					} else if (grupo.equals("5100")) {
						grupo5100(campos);
					} else if (grupo.equals("5200")) {
						grupo5200(campos);
					} else if (grupo.equals("5300")) {
						grupo5300(campos);
					} else if (grupo.equals("5400")) {
						grupo5400(campos);
					} else if (grupo.equals("5500")) {
						grupo5500(campos);
					} else if (grupo.equals("5600")) {
						grupo5600(campos);
					} else if (grupo.equals("5700")) {
						grupo5700(campos);
					} else if (grupo.equals("5710")) {
						grupo5710(campos);
					} else if (grupo.equals("6000")) {
						grupo6000(campos);
					} else if (grupo.equals("6100")) {
						grupo6100(campos);
					} else if (grupo.equals("7000")) {
						grupo7000(campos);
					} else if (grupo.equals("7100")) {
						grupo7100(campos);
					} else if (grupo.equals("7200")) {
						grupo7200(campos);
					} else if (grupo.equals("7300")) {
						grupo7300(campos);
					} else if (grupo.equals("8000")) {
						grupo8000(campos);
					} else if (grupo.equals("9000")) {
						grupo9000(campos);
					} else if (grupo.equals("9500")) {
						grupo9500(campos);
					} else if (grupo.equals("9510")) {
						grupo9510(campos);
					} else if (grupo.equals("9520")) {
						grupo9520(campos);
					} else if (grupo.equals("10000")) {
						// grupo pai sem campos
					} else if (grupo.equals("10100")) {
						grupo10100(campos);
					} else if (grupo.equals("10200")) {
						grupo10200(campos);
					} else if (grupo.equals("20000")) {
						// grupo pai sem campos
					} else if (grupo.equals("20100")) {
						grupo20100(campos);
					} else if (grupo.equals("20150")) {
						grupo20150(campos);
					} else if (grupo.equals("20160")) {
						grupo20160(campos);
					} else if (grupo.equals("20200")) {
						grupo20200(campos);
					} else if (grupo.equals("20300")) {
						grupo20300(campos);
					} else if (grupo.matches("21[0-9]{3}")) {// grupos reservados (21000 a 21999), ignorados
					} else if (grupo.equalsIgnoreCase("Fim")) {
						/* indicador de fim de arquivo */
					} else {
						// Any other code, including an empty first field, stops the conversion.
						throw new FalhaArquivoException("Grupo não reconhecido: " + grupo);
					}
				} catch (FalhaArquivoException e) {
					// The group methods' own format errors pass through unchanged, keeping their
					// specific messages.
					throw e;
				} catch (Exception e) {
					// Every other exception, such as a NullPointerException from a missing parent
					// or an IndexOutOfBoundsException from a short record or a missing item, is
					// reported with i. That is the zero-based index into the split array, so it is
					// one less than the text line number and drifts further when empty lines were
					// collapsed.
					String msg = String
							.format("erro próximo à linha %s do arquivo. Um grupo pai pode não ter sido informado ou um grupo que deveria seguir a ela não foi informado: %s",
									i, e.getMessage());
					// The stack trace goes to the debug log, and the cause is also kept on the
					// rethrown exception.
					log.debug(msg, e);
					throw new FalhaArquivoException(String.format(msg), e);
				}
			}
		} // FIM FOR

		// Everything the records built is serialized in one step. Elements the constructor created
		// eagerly, such as emit and dest, are included even when their records were missing.
		return XmlBeanUtil.xmlText(this.enviDoc);
	}

	/**
	 * Static entry point. It builds a new converter for each call because the instance holds the
	 * partly built document and the item counters.
	 */
	@SuppressWarnings("deprecation")
	public static String converter(String conteudoLote) throws FalhaArquivoException, ConversaoException {
		return new ConversorNDV2_00().converterLoteNDV2_00(conteudoLote);
	}

	protected void grupo1000(String[] campos) throws FalhaArquivoException {
		String estrutura = "1000;idLote?";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
		// idLote falls back to '7' when the field is absent or blank. '1000' or '1000;' both give
		// 7, and '1000;42' gives 42.
		this.envi.setIdLote(campos.length > 1 && StringUtils.isNotBlank(campos[1]) ? campos[1] : "7");
	}

	protected void grupo2000(String[] campos) throws FalhaArquivoException {
		String estrutura = "2000;versao?;id?";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
		// Only versao is read; id is checked by the structure but never written. A blank versao
		// leaves the attribute unset.
		if (StringUtils.isNotBlank(campos[1]))
			this.envi.setVersao(TVerNFe.Enum.forString(campos[1]));
	}

	protected void grupo2100(String[] campos) throws FalhaArquivoException {
		// Creates the note's ide, which 2110 to 2180 and the copy e-mail in 2300 all reach through
		// inf.getIde(). In the structure's positions, cUF is at 1, mod at 5, serie at 6, nNF at 7,
		// tpNF at 11, cMunFG at 12, tpEmis at 14, tpAmb at 16 and finNFe at 17. dEmi, dSaiEnt,
		// hSaiEnt, procEmi and verProc are never written.
		String estrutura = "2100;cUF;cNF?;natOp;indPag;mod?;serie;nNF;dEmi?;dSaiEnt?;hSaiEnt?;tpNF?;cMunFG;tpImp;tpEmis?;cDV?;tpAmb?;finNFe;procEmi?;verProc?";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");

		final Ide ide = this.inf.addNewIde();
		int i = 1;
		ide.setCUF(TCodUfIBGE.Enum.forString(campos[i++]));
		// cNF is optional and stays unset when blank. The index still advances so later positions
		// line up.
		if (StringUtils.isNotBlank(campos[i]))
			ide.setCNF(campos[i]);
		i++;
		ide.setNatOp(campos[i++]);
		ide.setIndPag(IndPag.Enum.forString(campos[i++]));
		// mod opcional; quando informado deve ser 55
		if (StringUtils.isBlank(campos[i]) || campos[i].equals(MODELO_ME.NFE.getCodigoModelo())) {
			// A blank mod is taken as model 55, so the XML always carries 55. Any other code, such
			// as '65', rejects the file.
			ide.setMod(TMod.X_55);
		} else {
			throw new FalhaArquivoException("Modelo inválido: " + campos[i] + ". Deve ser informado '55'.");
		}
		i++;
		ide.setSerie(campos[i++]);
		ide.setNNF(campos[i++]);
		// The issue and exit dates and the exit time are only skipped over. Nothing at positions 8
		// to 10 reaches the XML.
		i++; // dEmi
		i++; // dSaiEnt
		i++; // hSaiEnt
		// tpNF is optional; when blank the element is left out.
		if (StringUtils.isNotBlank(campos[i]))
			ide.setTpNF(Ide.TpNF.Enum.forString(campos[i]));
		i++; // tpNF
		ide.setCMunFG(campos[i++]);
		ide.setTpImp(Ide.TpImp.Enum.forString(campos[i++]));
		// tpEmis is set on the lot element, not on ide, and only when informed.
		if (StringUtils.isNotBlank(campos[i]))
			this.envi.setTpEmis(TpEmis.Enum.forString(campos[i]));
		i++; // tpEmis (grupo pai)
		if (StringUtils.isNotBlank(campos[i]))
			ide.setCDV(campos[i]);
		i++; // cDV
		if (StringUtils.isNotBlank(campos[i]))
			this.envi.setTpAmb(TAmb.Enum.forString(campos[i]));
		i++; // tpAmb (grupo pai)
		// finNFe is the last field read. procEmi and verProc, which may follow, are ignored.
		ide.setFinNFe(TFinNFe.Enum.forString(campos[i]));
	}

	protected void grupo2110(String[] campos) throws FalhaArquivoException {
		String estrutura = "2110;refNFe";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
		// Each reference record adds its own NFref, so several records from 2110 to 2150 produce
		// several references in file order. Without an earlier 2100, getIde() is null and the
		// NullPointerException becomes a file error that names the missing parent.
		try {
			this.inf.getIde().addNewNFref().setRefNFe(campos[1]);
		} catch (NullPointerException e) {
			log.error("Erro na conversão do grupo '2110': obrigatória informação do grupo '2100'", e);
			throw new FalhaArquivoException(
					"Erro na conversão do grupo '2110': obrigatória informação do grupo '2100'");
		}
	}

	protected void grupo2120(String[] campos) throws FalhaArquivoException {
		String estrutura = "2120;cUF;AAMM;CNPJ;mod;serie;nNF";
		// Paper-note reference. The six fields are read in order from cUF at 1 to nNF at 6, with
		// cUF and mod going through enumerations.
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");

		InfNFe.Ide.NFref.RefNF refNF = null;
		try {
			refNF = this.inf.getIde().addNewNFref().addNewRefNF();
		} catch (NullPointerException e) {
			log.error("Erro na conversão do grupo '2120': obrigatória informação do grupo '2100'", e);
			throw new FalhaArquivoException(
					"Erro na conversão do grupo '2120': obrigatória informação do grupo '2100'");
		}
		int i = 1;
		refNF.setCUF(TCodUfIBGE.Enum.forString(campos[i++]));
		refNF.setAAMM(campos[i++]);
		refNF.setCNPJ(campos[i++]);
		refNF.setMod(RefNF.Mod.Enum.forString(campos[i++]));
		refNF.setSerie(campos[i++]);
		refNF.setNNF(campos[i]);
	}

	protected void grupo2130(String[] campos) throws FalhaArquivoException {
		String estrutura = "2130;cUF;AAMM;CNPJouCPF;IE;mod;serie;nNF";
		// Producer-note reference. It is like 2120, but the third field may hold either kind of
		// document and an IE follows it, which moves mod, serie and nNF one position further.
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");

		InfNFe.Ide.NFref.RefNFP refNFP = null;
		try {
			refNFP = this.inf.getIde().addNewNFref().addNewRefNFP();
		} catch (NullPointerException e) {
			log.error("Erro na conversão do grupo '2130': obrigatória informação do grupo '2100'", e);
			throw new FalhaArquivoException(
					"Erro na conversão do grupo '2130': obrigatória informação do grupo '2100'");
		}
		int i = 1;
		refNFP.setCUF(TCodUfIBGE.Enum.forString(campos[i++]));
		refNFP.setAAMM(campos[i++]);
		// The document type is chosen by length alone: 14 characters means CNPJ, 11 means CPF, and
		// any other length, for example 13, rejects the file. Digits are not checked here.
		if (campos[i].length() == 14) {
			refNFP.setCNPJ(campos[i]);
		} else if (campos[i].length() == 11) {
			refNFP.setCPF(campos[i]);
		} else {
			throw new FalhaArquivoException(
					"Campo CNPJ/CPF em '2130' não contém valor válido: CNPJ (14 posições) ou CPF (11 posições).");
		}
		// The index moves past the document field after either branch, so IE is always read from
		// position 4.
		i++; // cnpj ou cpf
		refNFP.setIE(campos[i++]);
		refNFP.setMod(RefNFP.Mod.Enum.forString(campos[i++]));
		refNFP.setSerie(campos[i++]);
		refNFP.setNNF(campos[i]);
	}

	protected void grupo2140(String[] campos) throws FalhaArquivoException {
		String estrutura = "2140;refCTe";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");

		try {
			// CT-e reference. Like 2110 it adds a new NFref that holds only the access key.
			this.inf.getIde().addNewNFref().setRefCTe(campos[1]);
		} catch (NullPointerException e) {
			log.error("Erro na conversão do grupo '2140': obrigatória informação do grupo '2100'", e);
			throw new FalhaArquivoException(
					"Erro na conversão do grupo '2140': obrigatória informação do grupo '2100'");
		}
	}

	protected void grupo2150(String[] campos) throws FalhaArquivoException {
		String estrutura = "2150;mod;nECF;nCOO";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");

		RefECF refECF = null;
		try {
			// Fiscal-printer coupon reference: mod through an enumeration, then the printer number
			// and the COO counter.
			refECF = this.inf.getIde().addNewNFref().addNewRefECF();
		} catch (NullPointerException e) {
			log.error("Erro na conversão do grupo '2150': obrigatória informação do grupo '2100'", e);
			throw new FalhaArquivoException(
					"Erro na conversão do grupo '2150': obrigatória informação do grupo '2100'");
		}
		int i = 1;// comecando com 1 pq 0 eh o grupo
		refECF.setMod(RefECF.Mod.Enum.forString(campos[i++]));
		refECF.setNECF(campos[i++]);
		refECF.setNCOO(campos[i]);
	}

	protected void grupo2180(String[] campos) throws FalhaArquivoException {
		String estrutura = "2180;dhCont;xJust";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");

		int i = 1;// comecando com 1 pq 0 eh o grupo
		try {
			// Contingency entry time and justification go onto the ide that 2100 created. Both are
			// mandatory in the structure.
			this.inf.getIde().setDhCont(campos[i++]);
			this.inf.getIde().setXJust(campos[i]);
		} catch (NullPointerException e) {
			log.error("Erro na conversão do grupo '2180': obrigatória informação do grupo '2100'", e);
			throw new FalhaArquivoException(
					"Erro na conversão do grupo '2180': obrigatória informação do grupo '2100'");
		}
	}

	/**
	 * Created while the instance is built, so an emit element exists even when the lot has no
	 * 2200. 2200 and 2210 fill this same element in place.
	 */
	private final InfNFe.Emit emit = this.inf.addNewEmit();

	protected void grupo2200(String[] campos) throws FalhaArquivoException {
		// Positions: CNPJ/CPF 1, xNome 2, xFant 3, IE 4, IEST 5, IM 6, CNAE 7, CRT 8. xFant, IEST,
		// IM and CNAE are left out when blank.
		String estrutura = "2200;CNPJouCPF;xNome;xFant?;IE?;IEST?;IM?;CNAE?;CRT";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");

		int i = 1;
		// The same length rule as in 2130 applies: 14 characters is a CNPJ, 11 a CPF, and anything
		// else rejects the file.
		if (campos[i].length() == 14) {
			emit.setCNPJ(campos[i]);
		} else if (campos[i].length() == 11) {
			emit.setCPF(campos[i]);
		} else {
			throw new FalhaArquivoException(
					"Campo CNPJ/CPF em '2200' não contém valor válido: CNPJ (14 posições) ou CPF (11 posições).");
		}
		i++;
		emit.setXNome(campos[i++]);

		if (StringUtils.isNotBlank(campos[i]))
			emit.setXFant(campos[i]);

		i++;

		// isWhitespace is true for an empty or all-space IE. That case writes an empty IE element
		// instead of leaving it out as the other optional fields are.
		if (StringUtils.isWhitespace(campos[i])) {
			emit.setIE("");
		} else {
			emit.setIE(campos[i]);
		}

		i++;
		if (StringUtils.isNotBlank(campos[i]))
			emit.setIEST(campos[i]);

		i++;
		if (StringUtils.isNotBlank(campos[i]))
			emit.setIM(campos[i]);

		i++;
		if (StringUtils.isNotBlank(campos[i]))
			emit.setCNAE(campos[i]);

		i++;
		// CRT is trimmed before the enumeration lookup, so ' 1' and '1' map to the same value.
		emit.setCRT(CRT.Enum.forString(campos[i].trim()));
	}

	protected void grupo2210(String[] campos) throws FalhaArquivoException {
		String estrutura = "2210;xLgr;nro;xCpl?;xBairro;cMun;xMun;UF;CEP;cPais?;xPais?;fone?";
		// The issuer's address. Fields up to CEP at 8 are read directly. cPais, xPais and fone at
		// 9 to 11 may be cut off the end of the record, and the length checks keep them from
		// reading past the array. cPais and xPais go through enumerations.
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");

		final TEnderEmi ender = this.emit.addNewEnderEmit();
		int i = 1;
		ender.setXLgr(campos[i++]);
		ender.setNro(campos[i++]);
		if (StringUtils.isNotBlank(campos[i]))
			ender.setXCpl(campos[i]);
		i++;
		ender.setXBairro(campos[i++]);
		ender.setCMun(campos[i++]);
		ender.setXMun(campos[i++]);
		ender.setUF(TUfEmi.Enum.forString(campos[i++]));
		ender.setCEP(campos[i++]);
		if (campos.length > i && StringUtils.isNotBlank(campos[i]))
			ender.setCPais(TEnderEmi.CPais.Enum.forString(campos[i]));
		i++;
		if (campos.length > i && StringUtils.isNotBlank(campos[i]))
			ender.setXPais(TEnderEmi.XPais.Enum.forString(campos[i]));
		i++;
		if (campos.length > i && StringUtils.isNotBlank(campos[i]))
			ender.setFone(campos[i]);
	}

	protected void grupo2250(String[] campos) throws FalhaArquivoException {
		String estrutura = "2250;CNPJ;xOrgao;matr;xAgente;fone;UF;nDAR;dEmi;vDAR;repEmi;dPag";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
		// 2250 is only checked against its structure. Nothing from it reaches the XML.
		log.trace("grupo 2250 foi informado, mas o Acme não processa notas avulsas. Desconsiderando...");
	}

	/**
	 * Like emit, created with the instance, so a dest element exists even without a 2300 record.
	 */
	protected final TNFe.InfNFe.Dest dest = this.inf.addNewDest();

	protected void grupo2300(String campos[], String conteudoLote) throws FalhaArquivoException {
		String estrutura = "2300;CNPJouCPF?;xNome;IE?;ISUF?;email?";
		// Recipient identification, then an optional e-mail that also becomes a copy recipient.
		// IE, ISUF and email may be cut off the end of the record.
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");

		int i = 1;

		// An empty or all-space document writes an empty CNPJ element rather than leaving both
		// CNPJ and CPF out. A non-empty value must be 14 or 11 characters long.
		if (!StringUtils.isWhitespace(campos[i])) {
			if (campos[i].length() == 14) {
				dest.setCNPJ(campos[i]);
			} else if (campos[i].length() == 11) {
				dest.setCPF(campos[i]);
			} else {
				throw new FalhaArquivoException(
						"Campo CNPJ/CPF em '2300' não contém valor válido: CNPJ (14 posições) ou CPF (11 posições).");
			}
		} else {
			dest.setCNPJ("");
		}

		i++;

		dest.setXNome(campos[i++]);

		// IE is always present in the output: an absent or blank field writes an empty IE.
		if (campos.length > i && StringUtils.isNotBlank(campos[i])) {
			dest.setIE(campos[i]);
		} else {
			dest.setIE("");
		}
		i++;

		if (campos.length > i && StringUtils.isNotBlank(campos[i]))
			dest.setISUF(campos[i]);

		i++;
		// A valid address is written twice, as dest's email and as the copy list under ide. An
		// address that fails Texto.validarEmail rejects the file.
		if (campos.length > i && StringUtils.isNotBlank(campos[i])) {
			// adiciona o email do destinatario tambem como copia do danfe
			String emailDest = campos[i];
			if (!Texto.validarEmail(emailDest)) {
				throw new FalhaArquivoException(String.format(
						"Endereço de email '%s' do destinatário, no grupo '2300' não é válido.", emailDest));
			}
			// The copy list lives on ide, so this step needs an earlier 2100. Without it, getIde()
			// is null and the dispatcher reports the NullPointerException.
			TEmailCopia email = this.inf.getIde().addNewEmailCopia();
			dest.setEmail(emailDest);
			email.setListaEmails(emailDest);

			// verificando se o DANFE sera enviado junto ao XML da nota ou nao
			ConversorNDUtil conversorNDUtil = new ConversorNDUtil();
			// The issuer's CNPJ/CPF is taken from the raw lot text, not from emit. When
			// enviarDanfe answers true, the enviarDanfe marker is added to the copy, and otherwise
			// only a debug line is written.
			if (conversorNDUtil.enviarDanfe(conversorNDUtil.getCpfCnpjEmitente(conteudoLote))) {
				email.addNewEnviarDanfe();
			} else {
				log.debug("DANFE nao sera enviado junto ao XML da nota conforme configuracao pra o CNPJ "
						+ conversorNDUtil.getCpfCnpjEmitente(conteudoLote));
			}
		}
	}

	protected void grupo2310(String[] campos) throws FalhaArquivoException {
		String estrutura = "2310;xLgr;nro;xCpl?;xBairro;cMun;xMun;UF;CEP?;cPais?;xPais?;fone?";
		// Recipient address. Unlike 2210, CEP is optional here, and cPais and xPais are plain
		// strings rather than enumerations. Fields from CEP onward may be cut off the end of the
		// record.
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");

		final TEndereco enderDest = this.dest.addNewEnderDest();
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

		if (campos.length > i && StringUtils.isNotBlank(campos[i])) {
			enderDest.setCEP(campos[i]);
		}

		i++;
		if (campos.length > i && StringUtils.isNotBlank(campos[i])) {
			enderDest.setCPais(campos[i]);
		}

		i++;
		if (campos.length > i && StringUtils.isNotBlank(campos[i])) {
			enderDest.setXPais(campos[i]);
		}

		i++;
		if (campos.length > i && StringUtils.isNotBlank(campos[i])) {
			enderDest.setFone(campos[i]);
		}
	}

	protected void grupo2400(String[] campos) throws FalhaArquivoException { // Informacoes do Local de Retirada do
																				// produto
		String estrutura = "2400;CNPJouCPF?;xLgr;nro;xCpl?;xBairro;cMun;xMun;UF";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");

		// Each 2400 record adds a new pickup location.
		final TLocal retirada = this.inf.addNewRetirada();

		int i = 1;

		// RETIRADA
		if (StringUtils.isNotBlank(campos[i])) {
			// The pickup party's document is optional. When blank, neither CNPJ nor CPF is set,
			// and any length other than 14 or 11 rejects the file.
			if (campos[i].length() == 14) {
				retirada.setCNPJ(campos[i]);
			} else if (campos[i].length() == 11) {
				retirada.setCPF(campos[i]);
			} else {
				throw new FalhaArquivoException(
						"Campo CNPJ/CPF em '2400' não contém valor válido: CNPJ (14 posições) ou CPF (11 posições).");
			}
		}

		i++;

		retirada.setXLgr(campos[i++]);
		retirada.setNro(campos[i++]);

		// xCpl at position 4 is optional. The index still advances so xBairro is read from 5, and
		// UF at 8 is the last field.
		if (StringUtils.isNotBlank(campos[i]))
			retirada.setXCpl(campos[i]);

		i++;
		retirada.setXBairro(campos[i++]);
		retirada.setCMun(campos[i++]);
		retirada.setXMun(campos[i++]);
		retirada.setUF(TUf.Enum.forString(campos[i]));
	}

	protected void grupo2500(String[] campos) throws FalhaArquivoException {
		String estrutura = "2500;CNPJouCPF?;xLgr;nro;xCpl?;xBairro;cMun;xMun;UF";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");

		// Each 2500 record adds a new delivery location, read with the same positions and document
		// rule as 2400.
		final TLocal entrega = this.inf.addNewEntrega();
		int i = 1;

		// ENTREGA
		if (StringUtils.isNotBlank(campos[i])) {
			if (campos[i].length() == 14) {
				entrega.setCNPJ(campos[i]);
			} else if (campos[i].length() == 11) {
				entrega.setCPF(campos[i]);
			} else {
				throw new FalhaArquivoException(
						"Campo CNPJ/CPF em '2500' não contém valor válido: CNPJ (14 posições) ou CPF (11 posições).");
			}
		}
		i++;
		entrega.setXLgr(campos[i++]);
		entrega.setNro(campos[i++]);
		if (StringUtils.isNotBlank(campos[i]))
			entrega.setXCpl(campos[i]);
		i++;
		entrega.setXBairro(campos[i++]);
		entrega.setCMun(campos[i++]);
		entrega.setXMun(campos[i++]);
		entrega.setUF(TUf.Enum.forString(campos[i]));
	}

	// ---------------------------------------------GRUPOSx3xxx - Detalhamento de produto e
	// servicos:

	protected void grupo3000(String[] campos) throws FalhaArquivoException { // DADOS PRINCIPAIS DO PROD/SERV.
		// Opens a new item. Positions: cProd 1, cEAN 2, xProd 3, NCM 4, EXTIPI 5, CFOP 6, uCom 7,
		// qCom 8, vUnCom 9, vProd 10, cEANTrib 11, uTrib 12, qTrib 13, vUnTrib 14, vFrete 15, vSeg
		// 16, vDesc 17, vOutro 18, indTot 19, then xPed 20, nItemPed 21 and nFCI 22, which may be
		// cut off the end of the record.
		String estrutura = "3000;cProd;cEAN?;xProd;NCM;EXTIPI?;CFOP;uCom;qCom;vUnCom;vProd;cEANTrib?;uTrib;qTrib;vUnTrib?;vFrete?;vSeg?;vDesc?;vOutro?;indTot;xPed?;nItemPed?;nFCI?";
		// Validation here goes through the shared ConversorUtil instance rather than the
		// conversorUtil field.
		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\;");

		inf.addNewDet();
		// The new Det is fetched back by sizeDet. That index matches it only while the Det count
		// equals sizeDet, that is, while each earlier item was closed by exactly one COFINS
		// record.
		Det det = this.inf.getDetArray(sizeDet);
		// nItem is one-based: sizeDet 0 gives '1' and sizeDet 4 gives '5'.
		det.setNItem(Integer.toString(this.sizeDet + 1));

		// DADOS PRINCIPAIS DO PROD/SERV.
		Prod prod = det.addNewProd();

		int i = 1;
		prod.setCProd(campos[i++]);
		// An empty or all-space cEAN writes an empty element instead of omitting it. cEANTrib at
		// position 11 is handled the same way.
		if (StringUtils.isWhitespace(campos[i])) {
			prod.setCEAN("");
		} else {
			prod.setCEAN(campos[i]);
		}

		i++;
		prod.setXProd(campos[i++]);
		prod.setNCM(campos[i++]);

		// EXTIPI is optional and omitted when blank.
		if (StringUtils.isNotBlank(campos[i]))
			prod.setEXTIPI(campos[i]);
		i++;

		prod.setCFOP(campos[i++]);
		prod.setUCom(campos[i++]);
		prod.setQCom(campos[i++]);
		prod.setVUnCom(campos[i++]);
		prod.setVProd(campos[i++]);
		if (StringUtils.isWhitespace(campos[i]))
			prod.setCEANTrib("");
		else
			prod.setCEANTrib(campos[i]);

		i++;

		prod.setUTrib(campos[i++]);
		prod.setQTrib(campos[i++]);

		// vUnTrib and the four amounts after it (freight, insurance, discount, other) are
		// optional. Each is written only when non-blank, and the index advances either way.
		if (StringUtils.isNotBlank(campos[i]))
			prod.setVUnTrib(campos[i]);
		i++;
		if (StringUtils.isNotBlank(campos[i]))
			prod.setVFrete(campos[i]);

		i++;
		if (StringUtils.isNotBlank(campos[i]))
			prod.setVSeg(campos[i]);

		i++;
		if (StringUtils.isNotBlank(campos[i]))
			prod.setVDesc(campos[i]);

		i++;
		if (StringUtils.isNotBlank(campos[i]))
			prod.setVOutro(campos[i]);

		i++;
		// indTot is mandatory and goes through the enumeration. Everything after it is optional.
		prod.setIndTot(Prod.IndTot.Enum.forString(campos[i++]));

		// Purchase order, order item and FCI number may be cut off the end of the record, so each
		// read first checks the array length.
		if (campos.length > i && StringUtils.isNotBlank(campos[i])) {
			prod.setXPed(campos[i]);
		}

		i++;
		if (campos.length > i && StringUtils.isNotBlank(campos[i])) {
			prod.setNItemPed(campos[i]);
		}

		i++;
		if (campos.length > i && StringUtils.isNotBlank(campos[i])) {
			prod.setNFCI(campos[i]);
		}

	}

	/**
	 * Number of DI elements in the current item. The dispatcher resets it on 3000 and raises it
	 * after each 3001, so the most recent DI is at sizeDI - 1.
	 */
	protected Integer sizeDI = 0;

	protected void grupo3001(String[] campos) throws FalhaArquivoException {
		String estrutura = "3001;nDI;dDI;xLocDesemb;UFDesemb;dDesemb;cExportador";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");

		DI di = null;
		try {
			// Adds an import declaration to the current item. Without a Det at index sizeDet,
			// getDetArray throws IndexOutOfBoundsException, which is rethrown here with a short
			// message and then wrapped by the dispatcher.
			di = this.inf.getDetArray(sizeDet).getProd().addNewDI();
		} catch (IndexOutOfBoundsException e) {
			String msg = "problema na conversão do grupo '3001'";
			log.error(msg, e);
			throw new IndexOutOfBoundsException(msg);
		} catch (NullPointerException e) {
			log.error("Erro na conversão do grupo '3001': obrigatória informação do grupo '3000'", e);
			throw new FalhaArquivoException(
					"Erro na conversão do grupo '3001': obrigatória informação do grupo '3000'");
		}

		int i = 1;
		// All six fields are mandatory and read in order. UFDesemb uses the issuer-state
		// enumeration.
		di.setNDI(campos[i++]);
		di.setDDI(campos[i++]);
		di.setXLocDesemb(campos[i++]);
		di.setUFDesemb(TUfEmi.Enum.forString(campos[i++]));
		di.setDDesemb(campos[i++]);
		di.setCExportador(campos[i]);
	}

	protected void grupo3002(String[] campos) throws FalhaArquivoException {
		String estrutura = "3002;nAdicao;nSeqAdic;cFabricante;vDescDI?";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");

		Adi adicao = null;
		try {
			// sizeDI - 1 selects the DI that the latest 3001 of this item opened. After two 3001
			// records sizeDI is 2, so the addition goes to DI index 1. With no 3001 since the last
			// 3000 the index is -1 and the lookup fails.
			adicao = this.inf.getDetArray(sizeDet).getProd().getDIArray(this.sizeDI - 1).addNewAdi();
		} catch (IndexOutOfBoundsException e) {
			String msg = "problema na conversão do grupo '3002'";
			log.error(msg, e);
			throw new IndexOutOfBoundsException(msg);
		} catch (NullPointerException e) {
			log.error("Erro na conversão do grupo '3002': obrigatória informação do grupo '3001'", e);
			throw new FalhaArquivoException(
					"Erro na conversão do grupo '3002': obrigatória informação do grupo '3001'");
		}

		int i = 1;
		adicao.setNAdicao(campos[i++]);
		adicao.setNSeqAdic(campos[i++]);
		adicao.setCFabricante(campos[i++]);

		// vDescDI is optional and may be cut off the end of the record.
		if (campos.length > i && StringUtils.isNotBlank(campos[i]))
			adicao.setVDescDI(campos[i]);
	}

	protected void grupo3010(String[] campos) throws FalhaArquivoException { // Veiculos Novos
		String estrutura = "3010;tpOp;chassi;cCor;xCor;pot;cilin;pesoL;pesoB;nSerie;tpComb;nMotor;CMT;dist;anoMod;anoFab;tpPint;tpVeic;espVeic;VIN;condVeic;cMod;cCorDENATRAN;lota;tpRest";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");

		VeicProd veiculo = null;

		try {
			// New-vehicle details for the current item. Each of the 24 fields after the code is
			// mandatory and read in structure order, from tpOp at 1 to tpRest at 24. tpOp, VIN,
			// condVeic and tpRest go through enumerations and the rest are plain strings.
			veiculo = this.inf.getDetArray(sizeDet).getProd().addNewVeicProd();
		} catch (IndexOutOfBoundsException e) {
			String msg = "problema na conversão do grupo '3010'";
			log.error(msg, e);
			throw new IndexOutOfBoundsException(msg);
		} catch (NullPointerException e) {
			log.error("Erro na conversão do grupo '3010': obrigatória informação do grupo '3000'", e);
			throw new FalhaArquivoException(
					"Erro na conversão do grupo '3010': obrigatória informação do grupo '3000'");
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

	protected void grupo3020(String[] campos) throws FalhaArquivoException { // informacao de medicamentos
		String estrutura = "3020;nLote;qLote;dFab;dVal;vPMC";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");

		Med med = null;

		try {
			// Each 3020 record adds one medicine batch to the current item, with its five fields
			// read in order.
			med = this.inf.getDetArray(sizeDet).getProd().addNewMed();
		} catch (IndexOutOfBoundsException e) {
			String msg = "problema na conversão do grupo '3020'";
			log.error(msg, e);
			throw new IndexOutOfBoundsException(msg);
		} catch (NullPointerException e) {
			log.error("Erro na conversão do grupo '3020': obrigatória informação do grupo '3000'", e);
			throw new FalhaArquivoException(
					"Erro na conversão do grupo '3020': obrigatória informação do grupo '3000'");
		}

		int i = 1;
		med.setNLote(campos[i++]);
		med.setQLote(campos[i++]);
		med.setDFab(campos[i++]);
		med.setDVal(campos[i++]);
		med.setVPMC(campos[i]);
	}

	protected void grupo3030(String[] campos) throws FalhaArquivoException { // informacao de armamentos
		String estrutura = "3030;tpArma;nSerie;nCano;descr";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");

		Arma arma = null;

		try {
			// Each 3030 record adds one weapon to the current item. tpArma goes through its
			// enumeration.
			arma = this.inf.getDetArray(sizeDet).getProd().addNewArma();
		} catch (IndexOutOfBoundsException e) {
			String msg = "problema na conversão do grupo '3030'";
			log.error(msg, e);
			throw new IndexOutOfBoundsException(msg);
		} catch (NullPointerException e) {
			log.error("Erro na conversão do grupo '3030': obrigatória informação do grupo '3000'", e);
			throw new FalhaArquivoException(
					"Erro na conversão do grupo '3030': obrigatória informação do grupo '3000'");
		}

		int i = 1;
		arma.setTpArma(Arma.TpArma.Enum.forString(campos[i++]));
		arma.setNSerie(campos[i++]);
		arma.setNCano(campos[i++]);
		arma.setDescr(campos[i]);
	}

	protected void grupo3040(String[] campos) throws FalhaArquivoException { // informacao de combustivel
		String estrutura = "3040;cProdANP;CODIF?;qTemp?;UFCons";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");

		Comb comb = null;

		try {
			// Fuel data for the current item. CODIF and qTemp at 2 and 3 are optional, and UFCons
			// at 4 is mandatory.
			comb = this.inf.getDetArray(sizeDet).getProd().addNewComb();
		} catch (IndexOutOfBoundsException e) {
			String msg = "problema na conversão do grupo '3040'";
			log.error(msg, e);
			throw new IndexOutOfBoundsException(msg);
		} catch (NullPointerException e) {
			log.error("Erro na conversão do grupo '3040': obrigatória informação do grupo '3000'", e);
			throw new FalhaArquivoException(
					"Erro na conversão do grupo '3040': obrigatória informação do grupo '3000'");
		}

		int i = 1;
		comb.setCProdANP(campos[i++]);

		if (StringUtils.isNotBlank(campos[i]))
			comb.setCODIF(campos[i]);
		i++;

		if (StringUtils.isNotBlank(campos[i]))
			comb.setQTemp(campos[i]);
		i++;

		comb.setUFCons(TUf.Enum.forString(campos[i]));
	}

	protected void grupo3041(String[] campos) throws FalhaArquivoException { // CIDE
		String estrutura = "3041;qBCProd;vAliqProd;vCIDE";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");

		CIDE cide = null;

		try {
			// CIDE hangs under the item's fuel group. getComb() is null when the item had no 3040,
			// so the chained call throws NullPointerException, reported as the missing 3040.
			cide = this.inf.getDetArray(sizeDet).getProd().getComb().addNewCIDE();
		} catch (IndexOutOfBoundsException e) {
			String msg = "problema na conversão do grupo '3041'";
			log.error(msg, e);
			throw new IndexOutOfBoundsException(msg);
		} catch (NullPointerException e) {
			String mensagem = "Erro na conversão do grupo '3041': obrigatória informação do grupo '3040'";
			log.error(mensagem, e);
			throw new FalhaArquivoException(mensagem);
		}

		int i = 1;
		cide.setQBCProd(campos[i++]);
		cide.setVAliqProd(campos[i++]);
		cide.setVCIDE(campos[i]);
	}

	// retorna o imposto do item, criando-o se ainda nao existir
	protected Imposto getImposto(Det det) {
		// Never adds a second Imposto, so the ICMS and ISSQN groups work whether or not a 3090
		// came first. The PIS, COFINS, IPI and II groups then find this same element through
		// det.getImposto().
		Imposto imp = det.getImposto();

		if (imp == null)
			imp = det.addNewImposto();

		return imp;
	}

	// grupo 3090: Totais Parciais por Item
	protected void grupo3090(String[] campos) throws FalhaArquivoException {
		String estrutura = "3090;vTotTrib?";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");

		Imposto imposto = null;

		try {
			// Unlike getImposto, this always appends an Imposto. When 3090 comes before the item's
			// ICMS group, that group reuses the element through getImposto.
			imposto = this.inf.getDetArray(sizeDet).addNewImposto();
		} catch (IndexOutOfBoundsException e) {
			String msg = "problema na conversão do grupo '3090'";
			log.error(msg, e);
			throw new IndexOutOfBoundsException(msg);
		} catch (NullPointerException e) {
			String mensagem = "Erro na conversão do grupo '3090': obrigatória informação do grupo '3000'";
			log.error(mensagem, e);
			throw new FalhaArquivoException(mensagem);
		}

		int i = 1;

		// vTotTrib is written only when non-blank.
		if (StringUtils.isNotBlank(campos[i])) {
			imposto.setVTotTrib(campos[i]);
		}
	}

	// ---------------------------------------------GRUPOSx31xx - Tributacao do
	// ICMS:
	protected void grupo3100(String[] campos) throws FalhaArquivoException { // ICMS00
		// ICMS00 has six mandatory fields in order: orig, CST, modBC, vBC, pICMS, vICMS. Only the
		// item lookup is guarded, because getImposto creates the Imposto when it is missing.
		String estrutura = "3100;orig;CST;modBC;vBC;pICMS;vICMS";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");

		Det det = null;

		try {
			det = this.inf.getDetArray(sizeDet);
		} catch (IndexOutOfBoundsException e) {
			String msg = "problema na conversão do grupo '3100'";
			log.error(msg, e);
			throw new IndexOutOfBoundsException(msg);
		}

		// Each ICMS record adds a new ICMS element under the item's shared Imposto.
		Imposto.ICMS.ICMS00 icms00 = getImposto(det).addNewICMS().addNewICMS00();
		int i = 1;
		icms00.setOrig(Torig.Enum.forString(campos[i++]));
		icms00.setCST(ICMS00.CST.Enum.forString(campos[i++]));
		icms00.setModBC(ICMS00.ModBC.Enum.forString(campos[i++]));
		icms00.setVBC(campos[i++]);
		icms00.setPICMS(campos[i++]);
		icms00.setVICMS(campos[i]);
	}

	protected void grupo3103(String[] campos) throws FalhaArquivoException { // ICMS10
		// ICMS10 positions: orig 1, CST 2, modBC 3, vBC 4, pICMS 5, vICMS 6, modBCST 7, optional
		// pMVAST 8 and pRedBCST 9, then vBCST 10, pICMSST 11, vICMSST 12.
		String estrutura = "3103;orig;CST;modBC;vBC;pICMS;vICMS;modBCST;pMVAST?;pRedBCST?;vBCST;pICMSST;vICMSST";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");

		Det det = null;

		try {
			det = this.inf.getDetArray(sizeDet);
		} catch (IndexOutOfBoundsException e) {
			String msg = "problema na conversão do grupo '3103'";
			log.error(msg, e);
			throw new IndexOutOfBoundsException(msg);
		}

		Imposto.ICMS.ICMS10 icms10 = getImposto(det).addNewICMS().addNewICMS10();
		int i = 1;
		icms10.setOrig(Torig.Enum.forString(campos[i++]));
		icms10.setCST(ICMS10.CST.Enum.forString(campos[i++]));
		icms10.setModBC(ICMS10.ModBC.Enum.forString(campos[i++]));
		icms10.setVBC(campos[i++]);
		icms10.setPICMS(campos[i++]);
		icms10.setVICMS(campos[i++]);
		icms10.setModBCST(ICMS10.ModBCST.Enum.forString(campos[i++]));
		if (StringUtils.isNotBlank(campos[i]))
			icms10.setPMVAST(campos[i]);
		i++;
		if (StringUtils.isNotBlank(campos[i]))
			icms10.setPRedBCST(campos[i]);
		i++;
		icms10.setVBCST(campos[i++]);
		icms10.setPICMSST(campos[i++]);
		icms10.setVICMSST(campos[i]);
	}

	protected void grupo3106(String[] campos) throws FalhaArquivoException { // ICMS20
		// ICMS20 with base reduction. All seven fields are mandatory, with pRedBC read at 4 before
		// vBC at 5.
		String estrutura = "3106;orig;CST;modBC;pRedBC;vBC;pICMS;vICMS";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");

		Det det = null;

		try {
			det = this.inf.getDetArray(sizeDet);
		} catch (IndexOutOfBoundsException e) {
			String msg = "problema na conversão do grupo '3106'";
			log.error(msg, e);
			throw new IndexOutOfBoundsException(msg);
		}

		Imposto.ICMS.ICMS20 icms20 = getImposto(det).addNewICMS().addNewICMS20();
		int i = 1;
		icms20.setOrig(Torig.Enum.forString(campos[i++]));
		icms20.setCST(ICMS20.CST.Enum.forString(campos[i++]));
		icms20.setModBC(ICMS20.ModBC.Enum.forString(campos[i++]));
		icms20.setPRedBC(campos[i++]);
		icms20.setVBC(campos[i++]);
		icms20.setPICMS(campos[i++]);
		icms20.setVICMS(campos[i]);
	}

	protected void grupo3110(String[] campos) throws FalhaArquivoException { // ICMS30
		// ICMS30 carries only the substitution part: modBCST at 3, optional pMVAST at 4 and
		// pRedBCST at 5, then vBCST, pICMSST and vICMSST at 6 to 8.
		String estrutura = "3110;orig;CST;modBCST;pMVAST?;pRedBCST?;vBCST;pICMSST;vICMSST";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");

		Det det = null;

		try {
			det = this.inf.getDetArray(sizeDet);
		} catch (IndexOutOfBoundsException e) {
			String msg = "problema na conversão do grupo '3110'";
			log.error(msg, e);
			throw new IndexOutOfBoundsException(msg);
		}

		Imposto.ICMS.ICMS30 icms30 = getImposto(det).addNewICMS().addNewICMS30();
		int i = 1;
		icms30.setOrig(Torig.Enum.forString(campos[i++]));
		icms30.setCST(ICMS30.CST.Enum.forString(campos[i++]));
		icms30.setModBCST(ICMS30.ModBCST.Enum.forString(campos[i++]));
		if (StringUtils.isNotBlank(campos[i]))
			icms30.setPMVAST(campos[i]);
		i++;
		if (StringUtils.isNotBlank(campos[i]))
			icms30.setPRedBCST(campos[i]);
		i++;
		icms30.setVBCST(campos[i++]);
		icms30.setPICMSST(campos[i++]);
		icms30.setVICMSST(campos[i]);
	}

	protected void grupo3113(String[] campos) throws FalhaArquivoException { // ICMS40
		// ICMS40 carries only orig and CST here. The relief value and reason come from a following
		// 3114 record.
		String estrutura = "3113;orig;CST";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");

		Det det = null;

		try {
			det = this.inf.getDetArray(sizeDet);
		} catch (IndexOutOfBoundsException e) {
			String msg = "problema na conversão do grupo '3113'";
			log.error(msg, e);
			throw new IndexOutOfBoundsException(msg);
		}

		Imposto.ICMS.ICMS40 icms40 = getImposto(det).addNewICMS().addNewICMS40();
		this.inf.getDetArray(sizeDet).getImposto().getICMS().getICMS40();
		int i = 1;
		icms40.setOrig(Torig.Enum.forString(campos[i++]));
		icms40.setCST(ICMS40.CST.Enum.forString(campos[i]));
	}

	protected void grupo3114(String[] campos) throws FalhaArquivoException {
		String estrutura = "3114;vICMS;motDesICMS";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");

		int i = 1;
		ICMS40 icms40 = null;

		try {
			// Finds the ICMS40 that 3113 opened on the same item. A missing Imposto or ICMS raises
			// the NullPointerException caught here.
			icms40 = this.inf.getDetArray(sizeDet).getImposto().getICMS().getICMS40();
		} catch (IndexOutOfBoundsException e) {
			String msg = "problema na conversão do grupo '3114'";
			log.error(msg, e);
			throw new IndexOutOfBoundsException(msg);
		} catch (NullPointerException e) {
			log.error("Erro na conversão do grupo '3114': obrigatória informação do grupo '3113'", e);
			throw new FalhaArquivoException(
					"Erro na conversão do grupo '3114': obrigatória informação do grupo '3113'");
		}

		// vICMS at 1 is a plain string, and motDesICMS at 2 goes through its enumeration.
		icms40.setVICMS(campos[i++]);
		icms40.setMotDesICMS(ICMS40.MotDesICMS.Enum.forString(campos[i]));
	}

	protected void grupo3116(String[] campos) throws FalhaArquivoException { // ICMS51
		// ICMS51 (deferral). orig and CST are mandatory, and modBC, pRedBC, vBC, pICMS and vICMS
		// at 3 to 7 are optional and may be cut off the end of the record.
		String estrutura = "3116;orig;CST;modBC?;pRedBC?;vBC?;pICMS?;vICMS?";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");

		Det det = null;

		try {
			det = this.inf.getDetArray(sizeDet);
		} catch (IndexOutOfBoundsException e) {
			String msg = "problema na conversão do grupo '3116'";
			log.error(msg, e);
			throw new IndexOutOfBoundsException(msg);
		}

		Imposto.ICMS.ICMS51 icms51 = getImposto(det).addNewICMS().addNewICMS51();
		int i = 1;
		icms51.setOrig(Torig.Enum.forString(campos[i++]));
		icms51.setCST(ICMS51.CST.Enum.forString(campos[i++]));

		if (campos.length > i && StringUtils.isNotBlank(campos[i]))
			icms51.setModBC(ICMS51.ModBC.Enum.forString(campos[i]));
		i++;
		if (campos.length > i && StringUtils.isNotBlank(campos[i]))
			icms51.setPRedBC(campos[i]);
		i++;
		if (campos.length > i && StringUtils.isNotBlank(campos[i]))
			icms51.setVBC(campos[i]);
		i++;
		if (campos.length > i && StringUtils.isNotBlank(campos[i]))
			icms51.setPICMS(campos[i]);
		i++;
		if (campos.length > i && StringUtils.isNotBlank(campos[i]))
			icms51.setVICMS(campos[i]);
	}

	protected void grupo3120(String[] campos) throws FalhaArquivoException { // ICMS60
		// ICMS60: orig and CST, then the retained ST base and value at 3 and 4, both optional and
		// length-checked.
		String estrutura = "3120;orig;CST;vBCSTRet?;vICMSSTRet?";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");

		Det det = null;

		try {
			det = this.inf.getDetArray(sizeDet);
		} catch (IndexOutOfBoundsException e) {
			String msg = "problema na conversão do grupo '3120'";
			log.error(msg, e);
			throw new IndexOutOfBoundsException(msg);
		}

		Imposto.ICMS.ICMS60 icms60 = getImposto(det).addNewICMS().addNewICMS60();
		int i = 1;
		icms60.setOrig(Torig.Enum.forString(campos[i++]));
		icms60.setCST(ICMS60.CST.Enum.forString(campos[i++]));

		if (campos.length > i && StringUtils.isNotBlank(campos[i]))
			icms60.setVBCSTRet(campos[i]);
		i++;
		if (campos.length > i && StringUtils.isNotBlank(campos[i]))
			icms60.setVICMSSTRet(campos[i]);
	}

	protected void grupo3123(String[] campos) throws FalhaArquivoException { // ICMS70
		// ICMS70: positions 1 to 8, from orig to modBCST, are mandatory. pMVAST, pRedBCST, vBCST,
		// pICMSST and vICMSST at 9 to 13 are optional and may be cut off the end of the record.
		String estrutura = "3123;orig;CST;modBC;pRedBC;vBC;pICMS;vICMS;modBCST;pMVAST?;pRedBCST?;vBCST?;pICMSST?;vICMSST?";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");

		Det det = null;

		try {
			det = this.inf.getDetArray(sizeDet);
		} catch (IndexOutOfBoundsException e) {
			String msg = "problema na conversão do grupo '3123'";
			log.error(msg, e);
			throw new IndexOutOfBoundsException(msg);
		}

		Imposto.ICMS.ICMS70 icms70 = getImposto(det).addNewICMS().addNewICMS70();
		int i = 1;
		icms70.setOrig(Torig.Enum.forString(campos[i++]));
		icms70.setCST(ICMS70.CST.Enum.forString(campos[i++]));
		icms70.setModBC(ICMS70.ModBC.Enum.forString(campos[i++]));
		icms70.setPRedBC(campos[i++]);
		icms70.setVBC(campos[i++]);
		icms70.setPICMS(campos[i++]);
		icms70.setVICMS(campos[i++]);
		icms70.setModBCST(ICMS70.ModBCST.Enum.forString(campos[i++]));
		if (campos.length > i && StringUtils.isNotBlank(campos[i]))
			icms70.setPMVAST(campos[i]);
		i++;
		if (campos.length > i && StringUtils.isNotBlank(campos[i]))
			icms70.setPRedBCST(campos[i]);
		i++;
		if (campos.length > i && StringUtils.isNotBlank(campos[i]))
			icms70.setVBCST(campos[i]);
		i++;
		if (campos.length > i && StringUtils.isNotBlank(campos[i]))
			icms70.setPICMSST(campos[i]);
		i++;
		if (campos.length > i && StringUtils.isNotBlank(campos[i]))
			icms70.setVICMSST(campos[i]);
	}

	protected void grupo3126(String[] campos) throws FalhaArquivoException { // ICMS90
		// ICMS90 starts with orig and CST only. 3127 adds the own-operation part and 3128 the
		// substitution part to this same element.
		String estrutura = "3126;orig;CST";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");

		Det det = null;

		try {
			det = this.inf.getDetArray(sizeDet);
		} catch (IndexOutOfBoundsException e) {
			String msg = "problema na conversão do grupo '3126'";
			log.error(msg, e);
			throw new IndexOutOfBoundsException(msg);
		}

		Imposto.ICMS.ICMS90 icms90 = getImposto(det).addNewICMS().addNewICMS90();
		int i = 1;
		icms90.setOrig(Torig.Enum.forString(campos[i++]));
		icms90.setCST(ICMS90.CST.Enum.forString(campos[i]));
	}

	protected void grupo3127(String[] campos) throws FalhaArquivoException {
		// grupo3127;modBC;vBC;pRedBC?;pICMS;vICMS
		String estrutura = "3127;modBC;vBC;pRedBC?;pICMS;vICMS";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");

		ICMS90 icms90 = null;

		try {
			// Both 3127 and 3128 fill the ICMS90 that the item's 3126 created, so either may
			// follow 3126 independently.
			icms90 = this.inf.getDetArray(sizeDet).getImposto().getICMS().getICMS90();
		} catch (IndexOutOfBoundsException e) {
			String msg = "problema na conversão do grupo '3127'";
			log.error(msg, e);
			throw new IndexOutOfBoundsException(msg);
		} catch (NullPointerException e) {
			log.error("Erro na conversão do grupo '3127': obrigatória informação do grupo '3126'", e);
			throw new FalhaArquivoException(
					"Erro na conversão do grupo '3127': obrigatória informação do grupo '3126'");
		}

		int i = 1;
		icms90.setModBC(ICMS90.ModBC.Enum.forString(campos[i++]));
		icms90.setVBC(campos[i++]);

		// pRedBC at position 3 is optional, while modBC, vBC, pICMS and vICMS are mandatory.
		if (StringUtils.isNotBlank(campos[i]))
			icms90.setPRedBC(campos[i]);
		i++;

		icms90.setPICMS(campos[i++]);
		icms90.setVICMS(campos[i]);
	}

	protected void grupo3128(String[] campos) throws FalhaArquivoException {
		// grupo3128;modBCST;pMVAST?;pRedBCST?;vBCST;pICMSST;vICMSST
		String estrutura = "3128;modBCST;pMVAST?;pRedBCST?;vBCST;pICMSST;vICMSST";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");

		ICMS90 icms90 = null;

		try {
			icms90 = this.inf.getDetArray(sizeDet).getImposto().getICMS().getICMS90();
		} catch (IndexOutOfBoundsException e) {
			String msg = "problema na conversão do grupo '3128'";
			log.error(msg, e);
			throw new IndexOutOfBoundsException(msg);
		} catch (NullPointerException e) {
			log.error("Erro na conversão do grupo '3128': obrigatória informação do grupo '3126'", e);
			throw new FalhaArquivoException(
					"Erro na conversão do grupo '3128': obrigatória informação do grupo '3126'");
		}

		int i = 1;
		// Substitution part of ICMS90: modBCST at 1, optional pMVAST at 2 and pRedBCST at 3, then
		// vBCST, pICMSST and vICMSST at 4 to 6.
		icms90.setModBCST(ICMS90.ModBCST.Enum.forString(campos[i++]));

		if (StringUtils.isNotBlank(campos[i]))
			icms90.setPMVAST(campos[i]);
		i++;

		if (StringUtils.isNotBlank(campos[i]))
			icms90.setPRedBCST(campos[i]);
		i++;

		icms90.setVBCST(campos[i++]);
		icms90.setPICMSST(campos[i++]);
		icms90.setVICMSST(campos[i]);
	}

	protected void grupo3130(String[] campos) throws FalhaArquivoException { // ICMSPart
		// grupo3130;orig;CST;modBC;pRedBC?;vBC;pICMS;vICMS;modBCST;pMVAST?;pRedBCST?;vBCST;pICMSST;vICMSST;pBCOp;UFST
		String estrutura = "3130;orig;CST;modBC;pRedBC?;vBC;pICMS;vICMS;modBCST;pMVAST?;pRedBCST?;vBCST;pICMSST;vICMSST;pBCOp;UFST";
		// ICMSPart positions: orig 1, CST 2, modBC 3, optional pRedBC 4, vBC 5, pICMS 6, vICMS 7,
		// modBCST 8, optional pMVAST 9 and pRedBCST 10, vBCST 11, pICMSST 12, vICMSST 13, pBCOp 14
		// and UFST 15.
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");

		Det det = null;

		try {
			det = this.inf.getDetArray(sizeDet);
		} catch (IndexOutOfBoundsException e) {
			String msg = "problema na conversão do grupo '3130'";
			log.error(msg, e);
			throw new IndexOutOfBoundsException(msg);
		}

		Imposto.ICMS.ICMSPart icmsPart = getImposto(det).addNewICMS().addNewICMSPart();
		int i = 1;
		icmsPart.setOrig(Torig.Enum.forString(campos[i++]));
		icmsPart.setCST(ICMSPart.CST.Enum.forString(campos[i++]));
		icmsPart.setModBC(ICMSPart.ModBC.Enum.forString(campos[i++]));
		if (StringUtils.isNotBlank(campos[i]))
			icmsPart.setPRedBC(campos[i]);
		i++;
		icmsPart.setVBC(campos[i++]);
		icmsPart.setPICMS(campos[i++]);
		icmsPart.setVICMS(campos[i++]);
		icmsPart.setModBCST(ICMSPart.ModBCST.Enum.forString(campos[i++]));
		if (StringUtils.isNotBlank(campos[i]))
			icmsPart.setPMVAST(campos[i]);
		i++;
		if (StringUtils.isNotBlank(campos[i]))
			icmsPart.setPRedBCST(campos[i]);
		i++;
		icmsPart.setVBCST(campos[i++]);
		icmsPart.setPICMSST(campos[i++]);
		icmsPart.setVICMSST(campos[i++]);
		icmsPart.setPBCOp(campos[i++]);
		icmsPart.setUFST(TUf.Enum.forString(campos[i]));

	}

	protected void grupo3133(String[] campos) throws FalhaArquivoException { // ICMSST
		String estrutura = "3133;orig;CST;vBCSTRet;vICMSSTRet;vBCSTDest;vICMSSTDest";
		// ICMSST: all six fields are mandatory, two retained and two destination values after orig
		// and CST.
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");

		Det det = null;

		try {
			det = this.inf.getDetArray(sizeDet);
		} catch (IndexOutOfBoundsException e) {
			String msg = "problema na conversão do grupo '3133'";
			log.error(msg, e);
			throw new IndexOutOfBoundsException(msg);
		}

		Imposto.ICMS.ICMSST icmsST = getImposto(det).addNewICMS().addNewICMSST();
		int i = 1;
		icmsST.setOrig(Torig.Enum.forString(campos[i++]));
		icmsST.setCST(ICMSST.CST.Enum.forString(campos[i++]));
		icmsST.setVBCSTRet(campos[i++]);
		icmsST.setVICMSSTRet(campos[i++]);
		icmsST.setVBCSTDest(campos[i++]);
		icmsST.setVICMSSTDest(campos[i]);
	}

	// -------------------GRUPOx3136 a grupo3156 - Tributacao do ICMS pelo
	// SIMPLES NACIONAL:
	protected void grupo3136(String[] campos) throws FalhaArquivoException { // ICMSSN101
		// Simples Nacional groups run from 3136 to 3156 and use CSOSN in place of CST. SN101 adds
		// the credit rate and the credit value.
		String estrutura = "3136;orig;CSOSN;pCredSN;vCredICMSSN";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");

		Det det = null;

		try {
			det = this.inf.getDetArray(sizeDet);
		} catch (IndexOutOfBoundsException e) {
			String msg = "problema na conversão do grupo '3136'";
			log.error(msg, e);
			throw new IndexOutOfBoundsException(msg);
		}

		Imposto.ICMS.ICMSSN101 icmsSN101 = getImposto(det).addNewICMS().addNewICMSSN101();
		int i = 1;
		icmsSN101.setOrig(Torig.Enum.forString(campos[i++]));
		icmsSN101.setCSOSN(ICMSSN101.CSOSN.Enum.forString(campos[i++]));
		icmsSN101.setPCredSN(campos[i++]);
		icmsSN101.setVCredICMSSN(campos[i]);
	}

	protected void grupo3140(String[] campos) throws FalhaArquivoException {// ICMSSN102
		// SN102 needs only orig and CSOSN.
		String estrutura = "3140;orig;CSOSN";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");

		Det det = null;

		try {
			det = this.inf.getDetArray(sizeDet);
		} catch (IndexOutOfBoundsException e) {
			String msg = "problema na conversão do grupo '3140'";
			log.error(msg, e);
			throw new IndexOutOfBoundsException(msg);
		}

		Imposto.ICMS.ICMSSN102 icmsSB102 = getImposto(det).addNewICMS().addNewICMSSN102();
		int i = 1;
		icmsSB102.setOrig(Torig.Enum.forString(campos[i++]));
		icmsSB102.setCSOSN(ICMSSN102.CSOSN.Enum.forString(campos[i]));
	}

	protected void grupo3143(String[] campos) throws FalhaArquivoException {// ICMSSN201
		// SN201 positions: orig 1, CSOSN 2, modBCST 3, optional pMVAST 4 and pRedBCST 5, vBCST 6,
		// pICMSST 7, vICMSST 8, pCredSN 9, vCredICMSSN 10.
		String estrutura = "3143;orig;CSOSN;modBCST;pMVAST?;pRedBCST?;vBCST;pICMSST;vICMSST;pCredSN;vCredICMSSN";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");

		Det det = null;

		try {
			det = this.inf.getDetArray(sizeDet);
		} catch (IndexOutOfBoundsException e) {
			String msg = "problema na conversão do grupo '3143'";
			log.error(msg, e);
			throw new IndexOutOfBoundsException(msg);
		}

		Imposto.ICMS.ICMSSN201 icmsSN201 = getImposto(det).addNewICMS().addNewICMSSN201();
		int i = 1;
		icmsSN201.setOrig(Torig.Enum.forString(campos[i++]));
		icmsSN201.setCSOSN(ICMSSN201.CSOSN.Enum.forString(campos[i++]));
		icmsSN201.setModBCST(ICMSSN201.ModBCST.Enum.forString(campos[i++]));
		if (StringUtils.isNotBlank(campos[i]))
			icmsSN201.setPMVAST(campos[i]);
		i++;
		if (StringUtils.isNotBlank(campos[i]))
			icmsSN201.setPRedBCST(campos[i]);
		i++;
		icmsSN201.setVBCST(campos[i++]);
		icmsSN201.setPICMSST(campos[i++]);
		icmsSN201.setVICMSST(campos[i++]);
		icmsSN201.setPCredSN(campos[i++]);
		icmsSN201.setVCredICMSSN(campos[i]);
	}

	protected void grupo3146(String[] campos) throws FalhaArquivoException {// ICMSSN202
		// SN202 has the same substitution layout as SN201 but no credit fields.
		String estrutura = "3146;orig;CSOSN;modBCST;pMVAST?;pRedBCST?;vBCST;pICMSST;vICMSST";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");

		Det det = null;

		try {
			det = this.inf.getDetArray(sizeDet);
		} catch (IndexOutOfBoundsException e) {
			String msg = "problema na conversão do grupo '3146'";
			log.error(msg, e);
			throw new IndexOutOfBoundsException(msg);
		}

		Imposto.ICMS.ICMSSN202 icmsSN202 = getImposto(det).addNewICMS().addNewICMSSN202();
		int i = 1;
		icmsSN202.setOrig(Torig.Enum.forString(campos[i++]));
		icmsSN202.setCSOSN(ICMSSN202.CSOSN.Enum.forString(campos[i++]));
		icmsSN202.setModBCST(ICMSSN202.ModBCST.Enum.forString(campos[i++]));
		if (StringUtils.isNotBlank(campos[i]))
			icmsSN202.setPMVAST(campos[i]);
		i++;
		if (StringUtils.isNotBlank(campos[i]))
			icmsSN202.setPRedBCST(campos[i]);
		i++;
		icmsSN202.setVBCST(campos[i++]);
		icmsSN202.setPICMSST(campos[i++]);
		icmsSN202.setVICMSST(campos[i]);
	}

	protected void grupo3150(String[] campos) throws FalhaArquivoException {// ICMSSN500
		// SN500: the retained ST base and value at 3 and 4 are optional and length-checked.
		String estrutura = "3150;orig;CSOSN;vBCSTRet?;vICMSSTRet?";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");

		Det det = null;

		try {
			det = this.inf.getDetArray(sizeDet);
		} catch (IndexOutOfBoundsException e) {
			String msg = "problema na conversão do grupo '3150'";
			log.error(msg, e);
			throw new IndexOutOfBoundsException(msg);
		}

		Imposto.ICMS.ICMSSN500 icmsSB500 = getImposto(det).addNewICMS().addNewICMSSN500();
		int i = 1;
		icmsSB500.setOrig(Torig.Enum.forString(campos[i++]));
		icmsSB500.setCSOSN(ICMSSN500.CSOSN.Enum.forString(campos[i++]));
		if (campos.length > i && StringUtils.isNotBlank(campos[i]))
			icmsSB500.setVBCSTRet(campos[i]);
		i++;
		if (campos.length > i && StringUtils.isNotBlank(campos[i]))
			icmsSB500.setVICMSSTRet(campos[i]);
	}

	protected void grupo3153(String[] campos) throws FalhaArquivoException {// ICMSSN900
		// SN900 starts with orig and CSOSN. 3154 (own operation), 3155 (substitution) and 3156
		// (credit) add the rest to this same element.
		String estrutura = "3153;orig;CSOSN";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");

		Det det = null;

		try {
			det = this.inf.getDetArray(sizeDet);
		} catch (IndexOutOfBoundsException e) {
			String msg = "problema na conversão do grupo '3153'";
			log.error(msg, e);
			throw new IndexOutOfBoundsException(msg);
		}

		Imposto.ICMS.ICMSSN900 icmsSN900 = getImposto(det).addNewICMS().addNewICMSSN900();
		int i = 1;
		icmsSN900.setOrig(Torig.Enum.forString(campos[i++]));
		icmsSN900.setCSOSN(ICMSSN900.CSOSN.Enum.forString(campos[i]));
	}

	protected void grupo3154(String[] campos) throws FalhaArquivoException {
		String estrutura = "3154;modBC;vBC;pRedBC?;pICMS;vICMS";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");

		ICMSSN900 icmssn900 = null;

		try {
			// All three SN900 completion groups look up the element that 3153 created on the
			// current item.
			icmssn900 = this.inf.getDetArray(sizeDet).getImposto().getICMS().getICMSSN900();
		} catch (IndexOutOfBoundsException e) {
			String msg = "problema na conversão do grupo '3154'";
			log.error(msg, e);
			throw new IndexOutOfBoundsException(msg);
		} catch (NullPointerException e) {
			log.error("Erro na conversão do grupo '3154': obrigatória informação do grupo '3153'", e);
			throw new FalhaArquivoException(
					"Erro na conversão do grupo '3154': obrigatória informação do grupo '3153'");
		}

		int i = 1;
		icmssn900.setModBC(ICMSSN900.ModBC.Enum.forString(campos[i++]));
		icmssn900.setVBC(campos[i++]);
		// pRedBC is skipped when it is blank, as in 3127.
		if (StringUtils.isNotBlank(campos[i]))
			icmssn900.setPRedBC(campos[i]);
		i++;
		icmssn900.setPICMS(campos[i++]);
		icmssn900.setVICMS(campos[i]);

	}

	protected void grupo3155(String[] campos) throws FalhaArquivoException {
		String estrutura = "3155;modBCST;pMVAST?;pRedBCST?;vBCST;pICMSST;vICMSST";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");

		ICMSSN900 icmssn900 = null;

		try {
			icmssn900 = this.inf.getDetArray(sizeDet).getImposto().getICMS().getICMSSN900();
		} catch (IndexOutOfBoundsException e) {
			String msg = "problema na conversão do grupo '3155'";
			log.error(msg, e);
			throw new IndexOutOfBoundsException(msg);
		} catch (NullPointerException e) {
			log.error("Erro na conversão do grupo '3155': obrigatória informação do grupo '3153'", e);
			throw new FalhaArquivoException(
					"Erro na conversão do grupo '3155': obrigatória informação do grupo '3153'");
		}

		int i = 1;
		// modBCST at 1, optional pMVAST at 2 and pRedBCST at 3, then vBCST, pICMSST and vICMSST.
		icmssn900.setModBCST(ICMSSN900.ModBCST.Enum.forString(campos[i++]));
		if (StringUtils.isNotBlank(campos[i]))
			icmssn900.setPMVAST(campos[i]);
		i++;
		if (StringUtils.isNotBlank(campos[i]))
			icmssn900.setPRedBCST(campos[i]);
		i++;
		icmssn900.setVBCST(campos[i++]);
		icmssn900.setPICMSST(campos[i++]);
		icmssn900.setVICMSST(campos[i]);

	}

	protected void grupo3156(String[] campos) throws FalhaArquivoException {
		String estrutura = "3156;pCredSN;vCredICMSSN";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");

		ICMSSN900 icmssn900 = null;

		try {
			icmssn900 = this.inf.getDetArray(sizeDet).getImposto().getICMS().getICMSSN900();
		} catch (IndexOutOfBoundsException e) {
			String msg = "problema na conversão do grupo '3156'";
			log.error(msg, e);
			throw new IndexOutOfBoundsException(msg);
		} catch (NullPointerException e) {
			log.error("Erro na conversão do grupo '3156': obrigatória informação do grupo '3153'", e);
			throw new FalhaArquivoException(
					"Erro na conversão do grupo '3156': obrigatória informação do grupo '3153'");
		}

		int i = 1;
		// pCredSN and vCredICMSSN are both mandatory.
		icmssn900.setPCredSN(campos[i++]);
		icmssn900.setVCredICMSSN(campos[i]);
	}

	// ---------------------------------------------GRUPOx31xx - Tributacao do IPI:
	protected void grupo3180(String[] campos) throws FalhaArquivoException { // Informacoes do IPI
		// IPI header. It reads the item's existing Imposto directly rather than through
		// getImposto, so an ICMS, ISSQN or 3090 record must have created it. clEnq, CNPJProd,
		// cSelo and qSelo at 1 to 4 are optional, and cEnq at 5 is mandatory.
		String estrutura = "3180;clEnq?;CNPJProd?;cSelo?;qSelo?;cEnq";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");

		TIpi ipi = null;

		try {
			ipi = this.inf.getDetArray(sizeDet).getImposto().addNewIPI();
		} catch (IndexOutOfBoundsException e) {
			String msg = "problema na conversão do grupo '3180'";
			log.error(msg, e);
			throw new IndexOutOfBoundsException(msg);
		} catch (NullPointerException e) {
			log.error("Erro na conversão do grupo '3180': obrigatória informação de um grupo ICMS", e);
			throw new FalhaArquivoException(
					"Erro na conversão do grupo '3180': obrigatória informação de um grupo ICMS");
		}

		int i = 1;

		if (StringUtils.isNotBlank(campos[i]))
			ipi.setClEnq(campos[i]);
		i++;

		if (StringUtils.isNotBlank(campos[i]))
			ipi.setCNPJProd(campos[i]);
		i++;

		if (StringUtils.isNotBlank(campos[i]))
			ipi.setCSelo(campos[i]);
		i++;

		if (StringUtils.isNotBlank(campos[i]))
			ipi.setQSelo(campos[i]);
		i++;

		ipi.setCEnq(campos[i]);
	}

	protected void grupo3181(String[] campos) throws FalhaArquivoException { // IPI tributado por aliquota
		String estrutura = "3181;CST;vBC;pIPI;vIPI";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");

		TIpi ipi = null;

		try {
			ipi = this.inf.getDetArray(sizeDet).getImposto().getIPI();
		} catch (IndexOutOfBoundsException e) {
			String msg = "problema na conversão do grupo '3181'";
			log.error(msg, e);
			throw new IndexOutOfBoundsException(msg);
		} catch (NullPointerException e) {
			log.error("Erro na conversão do grupo '3181': obrigatória informação do grupo '3180'", e);
			throw new FalhaArquivoException(
					"Erro na conversão do grupo '3181': obrigatória informação do grupo '3180'");
		}

		// Taxed IPI by rate: CST, base, rate and value are added to the IPI that 3180 opened.
		TIpi.IPITrib ipiTrib = ipi.addNewIPITrib();

		int i = 1;
		ipiTrib.setCST(IPITrib.CST.Enum.forString(campos[i++]));
		ipiTrib.setVBC(campos[i++]);
		ipiTrib.setPIPI(campos[i++]);
		ipiTrib.setVIPI(campos[i]);
	}

	protected void grupo3182(String[] campos) throws FalhaArquivoException { // IPI tributado por unidade
		String estrutura = "3182;CST;qUnid;vUnid;vIPI";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");

		TIpi ipi = null;

		try {
			ipi = this.inf.getDetArray(sizeDet).getImposto().getIPI();
		} catch (IndexOutOfBoundsException e) {
			String msg = "problema na conversão do grupo '3182'";
			log.error(msg, e);
			throw new IndexOutOfBoundsException(msg);
		} catch (NullPointerException e) {
			log.error("Erro na conversão do grupo '3182': obrigatória informação do grupo '3180'", e);
			throw new FalhaArquivoException(
					"Erro na conversão do grupo '3182': obrigatória informação do grupo '3180'");
		}

		// Taxed IPI by unit: the same IPITrib element, filled with quantity and unit value instead
		// of base and rate.
		TIpi.IPITrib ipiTrib = ipi.addNewIPITrib();

		int i = 1;
		ipiTrib.setCST(IPITrib.CST.Enum.forString(campos[i++]));
		ipiTrib.setQUnid(campos[i++]);
		ipiTrib.setVUnid(campos[i++]);
		ipiTrib.setVIPI(campos[i]);
	}

	protected void grupo3190(String[] campos) throws FalhaArquivoException { // IPI nao tributado
		String estrutura = "3190;CST";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");

		IPINT ipiNT = null;

		try {
			ipiNT = this.inf.getDetArray(sizeDet).getImposto().getIPI().addNewIPINT();
		} catch (IndexOutOfBoundsException e) {
			String msg = "problema na conversão do grupo '3190'";
			log.error(msg, e);
			throw new IndexOutOfBoundsException(msg);
		} catch (NullPointerException e) {
			log.error("Erro na conversão do grupo '3190': obrigatória informação do grupo '3180'", e);
			throw new FalhaArquivoException(
					"Erro na conversão do grupo '3190': obrigatória informação do grupo '3180'");
		}

		// Non-taxed IPI carries only its CST, read from position 1.
		ipiNT.setCST(IPINT.CST.Enum.forString(campos[1]));
	}

	protected void grupo3195(String[] campos) throws FalhaArquivoException { // Tributos do Imposto de Importacao [
		// Informacoes do II]
		String estrutura = "3195;vBC;vDespAdu;vII;vIOF";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");

		Imposto imp = null;

		try {
			imp = this.inf.getDetArray(sizeDet).getImposto();
		} catch (IndexOutOfBoundsException e) {
			String msg = "problema na conversão do grupo '3195'";
			log.error(msg, e);
			throw new IndexOutOfBoundsException(msg);
		} catch (NullPointerException e) {
			log.error("Erro na conversão do grupo '3195': obrigatória informação de um grupo ICMS", e);
			throw new FalhaArquivoException(
					"Erro na conversão do grupo '3195': obrigatória informação de um grupo ICMS");
		}

		// Import tax. It reads the Imposto an earlier tax group created and does not create one.
		// All four values are mandatory.
		II impImport = imp.addNewII();

		int i = 1;
		impImport.setVBC(campos[i++]);
		impImport.setVDespAdu(campos[i++]);
		impImport.setVII(campos[i++]);
		impImport.setVIOF(campos[i]);
	}

	// --------------Grupo para ISSQN [x3197]

	protected void grupo3197(String campos[]) throws FalhaArquivoException {
		String estrutura = "3197;vBC;vAliq;vISSQN;cMunFG;cListServ;cSitTrib";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");

		Det det = null;

		try {
			det = this.inf.getDetArray(sizeDet);
		} catch (IndexOutOfBoundsException e) {
			String msg = "problema na conversão do grupo '3197'";
			log.error(msg, e);
			throw new IndexOutOfBoundsException(msg);
		}

		// ISSQN goes through getImposto, so it can create the item's Imposto. That is why the PIS
		// and COFINS groups accept either an ISSQN or an ICMS record before them.
		ISSQN issqn = getImposto(det).addNewISSQN();

		int i = 1;
		issqn.setVBC(campos[i++]);
		issqn.setVAliq(campos[i++]);
		issqn.setVISSQN(campos[i++]);
		issqn.setCMunFG(campos[i++]);
		issqn.setCListServ(campos[i++]);
		// cSitTrib is the only field here that goes through an enumeration. cMunFG and cListServ
		// are plain strings.
		issqn.setCSitTrib(Imposto.ISSQN.CSitTrib.Enum.forString(campos[i]));
	}

	// ---------------------------------------------GRUPOx32xx - Tributacao do PIS:
	protected void grupo3200(String[] campos) throws FalhaArquivoException { // PISAliq
		String estrutura = "3200;CST;vBC;pPIS;vPIS";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");

		Imposto imp = null;

		try {
			imp = this.inf.getDetArray(sizeDet).getImposto();
		} catch (IndexOutOfBoundsException e) {
			String msg = "problema na conversão do grupo '3200'";
			log.error(msg, e);
			throw new IndexOutOfBoundsException(msg);
		} catch (NullPointerException e) {
			log.error(
					"Erro na conversão do grupo '3200': obrigatória informação do grupo '3000' e de ISSQN ou ICMS", e);
			throw new FalhaArquivoException(
					"Erro na conversão do grupo '3200': obrigatória informação do grupo '3000' e de ISSQN ou ICMS");
		}

		// Each PIS record adds a PIS element holding one variant: 3200 by rate, 3210 by quantity,
		// 3220 not taxed, 3230 and 3231 other by rate or by quantity.
		PIS.PISAliq pisAliq = imp.addNewPIS().addNewPISAliq();
		int i = 1;
		pisAliq.setCST(PIS.PISAliq.CST.Enum.forString(campos[i++]));
		pisAliq.setVBC(campos[i++]);
		pisAliq.setPPIS(campos[i++]);
		pisAliq.setVPIS(campos[i]);
	}

	protected void grupo3210(String[] campos) throws FalhaArquivoException { // PISQtde
		String estrutura = "3210;CST;qBCProd;vAliqProd;vPIS";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");

		Imposto imp = null;

		try {
			imp = this.inf.getDetArray(sizeDet).getImposto();
		} catch (IndexOutOfBoundsException e) {
			String msg = "problema na conversão do grupo '3210'";
			log.error(msg, e);
			throw new IndexOutOfBoundsException(msg);
		} catch (NullPointerException e) {
			log.error(
					"Erro na conversão do grupo '3210': obrigatória informação do grupo '3000' e de ISSQN ou ICMS", e);
			throw new FalhaArquivoException(
					"Erro na conversão do grupo '3210': obrigatória informação do grupo '3000' e de ISSQN ou ICMS");
		}

		// Quantity-based PIS: qBCProd and vAliqProd take the place of vBC and pPIS.
		PIS.PISQtde pisQtde = imp.addNewPIS().addNewPISQtde();
		int i = 1;
		pisQtde.setCST(PIS.PISQtde.CST.Enum.forString(campos[i++]));
		pisQtde.setQBCProd(campos[i++]);
		pisQtde.setVAliqProd(campos[i++]);
		pisQtde.setVPIS(campos[i]);
	}

	protected void grupo3220(String[] campos) throws FalhaArquivoException { // PISNT
		String estrutura = "3220;CST";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");

		Imposto imp = null;

		try {
			imp = this.inf.getDetArray(sizeDet).getImposto();
		} catch (IndexOutOfBoundsException e) {
			String msg = "problema na conversão do grupo '3220'";
			log.error(msg, e);
			throw new IndexOutOfBoundsException(msg);
		} catch (NullPointerException e) {
			log.error(
					"Erro na conversão do grupo '3220': obrigatória informação do grupo '3000' e de ISSQN ou ICMS", e);
			throw new FalhaArquivoException(
					"Erro na conversão do grupo '3220': obrigatória informação do grupo '3000' e de ISSQN ou ICMS");
		}

		PIS.PISNT pisNT = imp.addNewPIS().addNewPISNT();
		// Not-taxed PIS carries only the CST at position 1.
		pisNT.setCST(PIS.PISNT.CST.Enum.forString(campos[1]));
	}

	protected void grupo3230(String[] campos) throws FalhaArquivoException { // PISOutr por aliquota
		String estrutura = "3230;CST;vBC;pPIS;vPIS";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");

		Imposto imp = null;

		try {
			imp = this.inf.getDetArray(sizeDet).getImposto();
		} catch (IndexOutOfBoundsException e) {
			String msg = "problema na conversão do grupo '3230'";
			log.error(msg, e);
			throw new IndexOutOfBoundsException(msg);
		} catch (NullPointerException e) {
			log.error(
					"Erro na conversão do grupo '3230': obrigatória informação do grupo '3000' e de ISSQN ou ICMS", e);
			throw new FalhaArquivoException(
					"Erro na conversão do grupo '3230': obrigatória informação do grupo '3000' e de ISSQN ou ICMS");
		}

		// 'Other' PIS by rate, same positions as 3200.
		PIS.PISOutr pisOutr = imp.addNewPIS().addNewPISOutr();
		int i = 1;
		pisOutr.setCST(PIS.PISOutr.CST.Enum.forString(campos[i++]));
		pisOutr.setVBC(campos[i++]);
		pisOutr.setPPIS(campos[i++]);
		pisOutr.setVPIS(campos[i]);
	}

	protected void grupo3231(String[] campos) throws FalhaArquivoException { // PISOutr
		String estrutura = "3231;CST;qBCProd;vAliqProd;vPIS";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");

		Imposto imp = null;

		try {
			imp = this.inf.getDetArray(sizeDet).getImposto();
		} catch (IndexOutOfBoundsException e) {
			String msg = "problema na conversão do grupo '3231'";
			log.error(msg, e);
			throw new IndexOutOfBoundsException(msg);
		} catch (NullPointerException e) {
			log.error(
					"Erro na conversão do grupo '3231': obrigatória informação do grupo '3000' e de ISSQN ou ICMS", e);
			throw new FalhaArquivoException(
					"Erro na conversão do grupo '3231': obrigatória informação do grupo '3000' e de ISSQN ou ICMS");
		}

		// 'Other' PIS by quantity, same positions as 3210.
		PIS.PISOutr pisOutr = imp.addNewPIS().addNewPISOutr();
		int i = 1;
		pisOutr.setCST(PIS.PISOutr.CST.Enum.forString(campos[i++]));
		pisOutr.setQBCProd(campos[i++]);
		pisOutr.setVAliqProd(campos[i++]);
		pisOutr.setVPIS(campos[i]);
	}

	protected void grupo3240(String[] campos) throws FalhaArquivoException { // PISST
		String estrutura = "3240;vBC;pPIS;vPIS";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");

		Imposto imp = null;

		try {
			imp = this.inf.getDetArray(sizeDet).getImposto();
		} catch (IndexOutOfBoundsException e) {
			String msg = "problema na conversão do grupo '3240'";
			log.error(msg, e);
			throw new IndexOutOfBoundsException(msg);
		} catch (NullPointerException e) {
			log.error(
					"Erro na conversão do grupo '3240': obrigatória informação do grupo '3000' e de ISSQN ou ICMS", e);
			throw new FalhaArquivoException(
					"Erro na conversão do grupo '3240': obrigatória informação do grupo '3000' e de ISSQN ou ICMS");
		}

		// PIS substitution by rate. It has no CST, so vBC is at position 1.
		PISST pisST = imp.addNewPISST();
		int i = 1;
		pisST.setVBC(campos[i++]);
		pisST.setPPIS(campos[i++]);
		pisST.setVPIS(campos[i]);
	}

	protected void grupo3250(String[] campos) throws FalhaArquivoException {// PISST
		String estrutura = "3250;qBCProd;vAliqProd;vPIS";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");

		Imposto imp = null;

		try {
			imp = this.inf.getDetArray(sizeDet).getImposto();
		} catch (IndexOutOfBoundsException e) {
			String msg = "problema na conversão do grupo '3250'";
			log.error(msg, e);
			throw new IndexOutOfBoundsException(msg);
		} catch (NullPointerException e) {
			log.error(
					"Erro na conversão do grupo '3250': obrigatória informação do grupo '3000' e de ISSQN ou ICMS", e);
			throw new FalhaArquivoException(
					"Erro na conversão do grupo '3250': obrigatória informação do grupo '3000' e de ISSQN ou ICMS");
		}

		// PIS substitution by quantity: qBCProd, vAliqProd and vPIS.
		PISST pisST = imp.addNewPISST();
		int i = 1;
		pisST.setQBCProd(campos[i++]);
		pisST.setVAliqProd(campos[i++]);
		pisST.setVPIS(campos[i]);
	}

	// ---------------------------------------------GRUPOx33xx - Tributacao do COFINS:

	protected void grupo3300(String[] campos) throws FalhaArquivoException { // COFINSAliq
		// COFINS by rate. After this handler returns, the dispatcher advances sizeDet, so any
		// detail record for this item must come before it, apart from 3400, 3401 and 3600.
		String estrutura = "3300;CST;vBC;pCOFINS;vCOFINS";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");

		Imposto imp = null;

		try {
			imp = this.inf.getDetArray(sizeDet).getImposto();
		} catch (IndexOutOfBoundsException e) {
			String msg = "problema na conversão do grupo '3300'";
			log.error(msg, e);
			throw new IndexOutOfBoundsException(msg);
		} catch (NullPointerException e) {
			log.error(
					"Erro na conversão do grupo '3300': obrigatória informação do grupo '3000' e de ISSQN ou ICMS", e);
			throw new FalhaArquivoException(
					"Erro na conversão do grupo '3300': obrigatória informação do grupo '3000' e de ISSQN ou ICMS");
		}

		// Each COFINS record adds a COFINS element with one variant, mirroring the PIS groups:
		// 3300 by rate, 3310 by quantity, 3320 not taxed, 3330 and 3331 other.
		COFINS.COFINSAliq cofinsAliq = imp.addNewCOFINS().addNewCOFINSAliq();
		int i = 1;
		cofinsAliq.setCST(COFINS.COFINSAliq.CST.Enum.forString(campos[i++]));
		cofinsAliq.setVBC(campos[i++]);
		cofinsAliq.setPCOFINS(campos[i++]);
		cofinsAliq.setVCOFINS(campos[i]);
	}

	protected void grupo3310(String[] campos) throws FalhaArquivoException {// COFINSQtde
		String estrutura = "3310;CST;qBCProd;vAliqProd;vCOFINS";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");

		Imposto imp = null;

		try {
			imp = this.inf.getDetArray(sizeDet).getImposto();
		} catch (IndexOutOfBoundsException e) {
			String msg = "problema na conversão do grupo '3310'";
			log.error(msg, e);
			throw new IndexOutOfBoundsException(msg);
		} catch (NullPointerException e) {
			log.error(
					"Erro na conversão do grupo '3310': obrigatória informação do grupo '3000' e de ISSQN ou ICMS", e);
			throw new FalhaArquivoException(
					"Erro na conversão do grupo '3310': obrigatória informação do grupo '3000' e de ISSQN ou ICMS");
		}

		COFINS.COFINSQtde cofinsQtde = imp.addNewCOFINS().addNewCOFINSQtde();
		int i = 1;
		cofinsQtde.setCST(COFINS.COFINSQtde.CST.Enum.forString(campos[i++]));
		cofinsQtde.setQBCProd(campos[i++]);
		cofinsQtde.setVAliqProd(campos[i++]);
		cofinsQtde.setVCOFINS(campos[i]);
	}

	protected void grupo3320(String[] campos) throws FalhaArquivoException { // COFINSNT
		String estrutura = "3320;CST";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");

		Imposto imp = null;

		try {
			imp = this.inf.getDetArray(sizeDet).getImposto();
		} catch (IndexOutOfBoundsException e) {
			String msg = "problema na conversão do grupo '3320'";
			log.error(msg, e);
			throw new IndexOutOfBoundsException(msg);
		} catch (NullPointerException e) {
			log.error(
					"Erro na conversão do grupo '3320': obrigatória informação do grupo '3000' e de ISSQN ou ICMS", e);
			throw new FalhaArquivoException(
					"Erro na conversão do grupo '3320': obrigatória informação do grupo '3000' e de ISSQN ou ICMS");
		}

		COFINS.COFINSNT cofinsNT = imp.addNewCOFINS().addNewCOFINSNT();
		// Not-taxed COFINS carries only the CST at position 1.
		cofinsNT.setCST(COFINS.COFINSNT.CST.Enum.forString(campos[1]));
	}

	protected void grupo3330(String[] campos) throws FalhaArquivoException { // COFINSOutr por aliquota
		String estrutura = "3330;CST;vBC;pCOFINS;vCOFINS";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");

		Imposto imp = null;

		try {
			imp = this.inf.getDetArray(sizeDet).getImposto();
		} catch (IndexOutOfBoundsException e) {
			String msg = "problema na conversão do grupo '3330'";
			log.error(msg, e);
			throw new IndexOutOfBoundsException(msg);
		} catch (NullPointerException e) {
			log.error(
					"Erro na conversão do grupo '3330': obrigatória informação do grupo '3000' e de ISSQN ou ICMS", e);
			throw new FalhaArquivoException(
					"Erro na conversão do grupo '3330': obrigatória informação do grupo '3000' e de ISSQN ou ICMS");
		}

		COFINS.COFINSOutr cofinsOutros = imp.addNewCOFINS().addNewCOFINSOutr();
		int i = 1;
		cofinsOutros.setCST(COFINS.COFINSOutr.CST.Enum.forString(campos[i++]));
		cofinsOutros.setVBC(campos[i++]);
		cofinsOutros.setPCOFINS(campos[i++]);
		cofinsOutros.setVCOFINS(campos[i]);
	}

	protected void grupo3331(String[] campos) throws FalhaArquivoException {// COFINSOutr
		String estrutura = "3331;CST;qBCProd;vAliqProd;vCOFINS";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");

		Imposto imp = null;

		try {
			imp = this.inf.getDetArray(sizeDet).getImposto();
		} catch (IndexOutOfBoundsException e) {
			String msg = "problema na conversão do grupo '3331'";
			log.error(msg, e);
			throw new IndexOutOfBoundsException(msg);
		} catch (NullPointerException e) {
			log.error(
					"Erro na conversão do grupo '3331': obrigatória informação do grupo '3000' e de ISSQN ou ICMS", e);
			throw new FalhaArquivoException(
					"Erro na conversão do grupo '3331': obrigatória informação do grupo '3000' e de ISSQN ou ICMS");
		}

		COFINS.COFINSOutr cofinsOutros = imp.addNewCOFINS().addNewCOFINSOutr();
		int i = 1;
		cofinsOutros.setCST(COFINS.COFINSOutr.CST.Enum.forString(campos[i++]));
		cofinsOutros.setQBCProd(campos[i++]);
		cofinsOutros.setVAliqProd(campos[i++]);
		cofinsOutros.setVCOFINS(campos[i]);
	}

	protected void grupo3400(String[] campos) throws FalhaArquivoException { // COFINSST
		String estrutura = "3400;vBC;pCOFINS;vCOFINS";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");

		Imposto imp = null;

		try {
			// Steps back to the item closed by the COFINS record just before, and the dispatcher's
			// increment restores the counter afterwards. If this is the first such record, sizeDet
			// becomes -1 and the lookup fails. The decrement is not undone on failure, but the
			// conversion stops at that point anyway.
			sizeDet--;
			imp = this.inf.getDetArray(sizeDet).getImposto();
		} catch (IndexOutOfBoundsException e) {
			String msg = "problema na conversão do grupo '3400'";
			log.error(msg, e);
			throw new IndexOutOfBoundsException(msg);
		} catch (NullPointerException e) {
			log.error(
					"Erro na conversão do grupo '3400': obrigatória informação do grupo '3000' e de ISSQN ou ICMS", e);
			throw new FalhaArquivoException(
					"Erro na conversão do grupo '3400': obrigatória informação do grupo '3000' e de ISSQN ou ICMS");
		}

		// COFINS substitution by rate: vBC, pCOFINS and vCOFINS, with no CST.
		COFINSST cofinsST = imp.addNewCOFINSST();
		int i = 1;
		cofinsST.setVBC(campos[i++]);
		cofinsST.setPCOFINS(campos[i++]);
		cofinsST.setVCOFINS(campos[i]);
	}

	protected void grupo3401(String[] campos) throws FalhaArquivoException {// COFINSST
		String estrutura = "3401;qBCProd;vAliqProd;vCOFINS";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");

		Imposto imp = null;

		try {
			// Same step back as in 3400, for substitution by quantity.
			sizeDet--;
			imp = this.inf.getDetArray(sizeDet).getImposto();
		} catch (IndexOutOfBoundsException e) {
			String msg = "problema na conversão do grupo '3401'";
			log.error(msg, e);
			throw new IndexOutOfBoundsException(msg);
		} catch (NullPointerException e) {
			log.error(
					"Erro na conversão do grupo '3401': obrigatória informação do grupo "
							+ " '3000' e de ISSQN ou ICMS", e);
			throw new FalhaArquivoException("Erro na conversão do grupo '3401': obrigatória informação do grupo");
		}

		COFINSST cofinsST = imp.addNewCOFINSST();
		int i = 1;
		cofinsST.setQBCProd(campos[i++]);
		cofinsST.setVAliqProd(campos[i++]);
		cofinsST.setVCOFINS(campos[i]);
	}

	protected void grupo3600(String[] campos) throws FalhaArquivoException { // Informacoes Adicionais do Produto
		String estrutura = "3600;infAdProd?";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");

		// Only a non-blank text is written. After an item's COFINS record moved sizeDet from 2 to
		// 3, the text goes to Det index 2, the third item.
		if (campos.length > 1 && StringUtils.isNotBlank(campos[1])) {

			try {
				this.inf.getDetArray(sizeDet - 1).setInfAdProd(campos[1]);
			} catch (IndexOutOfBoundsException e) {
				String msg = "problema na conversão do grupo '3600'";
				log.error(msg, e);
				throw new IndexOutOfBoundsException(msg);
			}
		}
	}

	protected void grupo4000(String[] campos) throws FalhaArquivoException { // Totais da NFe
		// Positions: vBC 1, vICMS 2, vBCST 3, vST 4, vProd 5, vFrete 6, vSeg 7, vDesc 8, vII 9,
		// vIPI 10, vPIS 11, vCOFINS 12, vOutro 13, vNF 14, all mandatory, then optional vTotTrib
		// 15.
		String estrutura = "4000;vBC;vICMS;vBCST;vST;vProd;vFrete;vSeg;vDesc;vII;vIPI;vPIS;vCOFINS;vOutro;vNF;vTotTrib?";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");

		// Creates the Total that 4100 and 4200 add their groups to.
		Total.ICMSTot icmsTot = this.inf.addNewTotal().addNewICMSTot();

		int i = 1;

		icmsTot.setVBC(campos[i++]);
		icmsTot.setVICMS(campos[i++]);
		icmsTot.setVBCST(campos[i++]);
		icmsTot.setVST(campos[i++]);
		icmsTot.setVProd(campos[i++]);
		icmsTot.setVFrete(campos[i++]);

		icmsTot.setVSeg(campos[i++]);
		icmsTot.setVDesc(campos[i++]);
		icmsTot.setVII(campos[i++]);
		icmsTot.setVIPI(campos[i++]);
		icmsTot.setVPIS(campos[i++]);

		icmsTot.setVCOFINS(campos[i++]);
		icmsTot.setVOutro(campos[i++]);

		icmsTot.setVNF(campos[i++]);

		if (campos.length > i && StringUtils.isNotBlank(campos[i]))
			icmsTot.setVTotTrib(campos[i]);
	}

	// -------------------------[Totais referentes ao ISSQN]
	// grupo x4100
	protected void grupo4100(String[] campos) throws FalhaArquivoException { // Totais do ISSQN
		String estrutura = "4100;vServ?;vBC?;vISS?;vPIS?;vCOFINS?";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");

		ISSQNtot issqnTot = null;
		try {
			// Service totals. Each of the five values is optional and may be cut off the end of
			// the record.
			issqnTot = this.inf.getTotal().addNewISSQNtot();
		} catch (NullPointerException e) {
			log.error("Erro na conversão do grupo '4100': obrigatória informação do grupo '4000'", e);
			throw new FalhaArquivoException(
					"Erro na conversão do grupo '4100': obrigatória informação do grupo '4000'");
		}

		int i = 1;
		if (campos.length > i && StringUtils.isNotBlank(campos[i]))
			issqnTot.setVServ(campos[i]);

		i++;
		if (campos.length > i && StringUtils.isNotBlank(campos[i]))
			issqnTot.setVBC(campos[i]);

		i++;
		if (campos.length > i && StringUtils.isNotBlank(campos[i]))
			issqnTot.setVISS(campos[i]);

		i++;
		if (campos.length > i && StringUtils.isNotBlank(campos[i]))
			issqnTot.setVPIS(campos[i]);
		i++;
		if (campos.length > i && StringUtils.isNotBlank(campos[i]))
			issqnTot.setVCOFINS(campos[i]);

	}

	// ---------------------------------------------Grupo x4200 - Retencoes
	// de Tributos:
	protected void grupo4200(String[] campos) throws FalhaArquivoException {
		String estrutura = "4200;vRetPIS?;vRetCOFINS?;vRetCSLL?;vBCIRRF?;vIRRF?;vBCRetPrev?;vRetPrev?";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");

		RetTrib retTrib = null;
		try {
			// Withheld taxes under the same Total. Each of the seven values is optional and
			// length-checked.
			retTrib = this.inf.getTotal().addNewRetTrib();
		} catch (NullPointerException e) {
			log.error("Erro na conversão do grupo '4200': obrigatória informação do grupo '4000'", e);
			throw new FalhaArquivoException(
					"Erro na conversão do grupo '4200': obrigatória informação do grupo '4000'");
		}

		int i = 1;

		if (campos.length > i && StringUtils.isNotBlank(campos[i]))
			retTrib.setVRetPIS(campos[i]);
		i++;

		if (campos.length > i && StringUtils.isNotBlank(campos[i]))
			retTrib.setVRetCOFINS(campos[i]);
		i++;

		if (campos.length > i && StringUtils.isNotBlank(campos[i]))
			retTrib.setVRetCSLL(campos[i]);
		i++;

		if (campos.length > i && StringUtils.isNotBlank(campos[i]))
			retTrib.setVBCIRRF(campos[i]);
		i++;

		if (campos.length > i && StringUtils.isNotBlank(campos[i]))
			retTrib.setVIRRF(campos[i]);
		i++;

		if (campos.length > i && StringUtils.isNotBlank(campos[i]))
			retTrib.setVBCRetPrev(campos[i]);
		i++;

		if (campos.length > i && StringUtils.isNotBlank(campos[i]))
			retTrib.setVRetPrev(campos[i]);
	}

	// ---------------------------------------------GRUPO x5xxx - Informacoes de
	// Transporte:
	protected void grupo5000(String[] campos) throws FalhaArquivoException { // Dados do Transporte
		String estrutura = "5000;modFrete";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");

		// Creates the transport group. 5100 to 5710 all reach it through getTransp.
		final Transp transp = this.inf.addNewTransp();
		transp.setModFrete(TNFe.InfNFe.Transp.ModFrete.Enum.forString(campos[1]));
	}

	protected void grupo5100(String[] campos) throws FalhaArquivoException { // Transportador
		String estrutura = "5100;CNPJouCPF?;xNome?;IE?;xEnder?;xMun?;UF?";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");

		Transp transp = null;
		try {
			transp = this.inf.getTransp();
		} catch (NullPointerException e) {
			log.error("Erro na conversão do grupo '5100': obrigatória informação do grupo '5000'", e);
			throw new FalhaArquivoException(
					"Erro na conversão do grupo '5100': obrigatória informação do grupo '5000'");
		}
		// Each 5100 record adds a carrier. The document follows the 14/11 length rule only when
		// informed, and every other field is optional.
		Transp.Transporta transporta = transp.addNewTransporta();

		int i = 1;

		// TRANSPORTA
		if (campos.length > i && StringUtils.isNotBlank(campos[i])) {
			if (campos[i].length() == 14) {
				transporta.setCNPJ(campos[i]);
			} else if (campos[i].length() == 11) {
				transporta.setCPF(campos[i]);
			} else {
				throw new FalhaArquivoException(
						"Campo CNPJ/CPF em '5100' não contém valor válido: CNPJ (14 posições) ou CPF (11 posições).");
			}
		}

		i++;
		if (campos.length > i && StringUtils.isNotBlank(campos[i]))
			transporta.setXNome(campos[i]);
		i++;
		if (campos.length > i && StringUtils.isNotBlank(campos[i]))
			transporta.setIE(campos[i]);
		i++;
		if (campos.length > i && StringUtils.isNotBlank(campos[i]))
			transporta.setXEnder(campos[i]);
		i++;
		if (campos.length > i && StringUtils.isNotBlank(campos[i]))
			transporta.setXMun(campos[i]);
		i++;
		if (campos.length > i && StringUtils.isNotBlank(campos[i]))
			transporta.setUF(TUf.Enum.forString(campos[i]));
	}

	protected void grupo5200(String[] campos) throws FalhaArquivoException { // Retencao do ICMS no Transporte
		String estrutura = "5200;vServ;vBCRet;pICMSRet;vICMSRet;CFOP;cMunFG";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");

		Transp transp = null;

		try {
			transp = this.inf.getTransp();
		} catch (NullPointerException e) {
			log.error("Erro na conversão do grupo '5200': obrigatória informação do grupo '5000'", e);
			throw new FalhaArquivoException(
					"Erro na conversão do grupo '5200': obrigatória informação do grupo '5000'");
		}

		// ICMS withheld on transport: all six fields are mandatory.
		RetTransp retTransp = transp.addNewRetTransp();

		int i = 1;
		retTransp.setVServ(campos[i++]);
		retTransp.setVBCRet(campos[i++]);
		retTransp.setPICMSRet(campos[i++]);
		retTransp.setVICMSRet(campos[i++]);
		retTransp.setCFOP(campos[i++]);
		retTransp.setCMunFG(campos[i]);
	}

	protected void grupo5300(String[] campos) throws FalhaArquivoException { // Veiculo Transportador
		String estrutura = "5300;placa;UF;RNTC?";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");

		Transp transp = null;

		try {
			transp = this.inf.getTransp();
		} catch (NullPointerException e) {
			log.error("Erro na conversão do grupo '5300': obrigatória informação do grupo '5000'", e);
			throw new FalhaArquivoException(
					"Erro na conversão do grupo '5300': obrigatória informação do grupo '5000'");
		}

		// Each 5300 record adds a vehicle. placa and UF are mandatory and RNTC is optional.
		TVeiculo veicTransp = transp.addNewVeicTransp();

		int i = 1;
		veicTransp.setPlaca(campos[i++]);
		veicTransp.setUF(TUf.Enum.forString(campos[i++]));

		if (campos.length > i && StringUtils.isNotBlank(campos[i]))
			veicTransp.setRNTC(campos[i]);
	}

	protected void grupo5400(String[] campos) throws FalhaArquivoException { // Reboque
		String estrutura = "5400;placa;UF;RNTC?";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");

		Transp transp = null;

		try {
			transp = this.inf.getTransp();
		} catch (NullPointerException e) {
			log.error("Erro na conversão do grupo '5400': obrigatória informação do grupo '5000'", e);
			throw new FalhaArquivoException(
					"Erro na conversão do grupo '5400': obrigatória informação do grupo '5000'");
		}

		// Each 5400 record adds a trailer, with the same layout as 5300.
		TVeiculo reboque = transp.addNewReboque();

		int i = 1;
		reboque.setPlaca(campos[i++]);
		reboque.setUF(TUf.Enum.forString(campos[i++]));

		if (campos.length > i && StringUtils.isNotBlank(campos[i]))
			reboque.setRNTC(campos[i]);
	}

	protected void grupo5500(String[] campos) throws FalhaArquivoException { // Vagao
		String estrutura = "5500;vagao?";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");

		// A blank wagon identification writes nothing and does not touch the transport group.
		if (campos.length > 1 && StringUtils.isNotBlank(campos[1])) {
			Transp transp = null;

			try {
				transp = this.inf.getTransp();
			} catch (NullPointerException e) {
				log.error("Erro na conversão do grupo '5500': obrigatória informação do grupo '5000'", e);
				throw new FalhaArquivoException(
						"Erro na conversão do grupo '5500': obrigatória informação do grupo '5000'");
			}

			transp.setVagao(campos[1]);
		}
	}

	protected void grupo5600(String[] campos) throws FalhaArquivoException { // Balsa
		String estrutura = "5600;balsa?";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");

		// A blank ferry identification writes nothing.
		if (campos.length > 1 && StringUtils.isNotBlank(campos[1])) {
			Transp transp = null;

			try {
				transp = this.inf.getTransp();
			} catch (NullPointerException e) {
				log.error("Erro na conversão do grupo '5600': obrigatória informação do grupo '5000'", e);
				throw new FalhaArquivoException(
						"Erro na conversão do grupo '5600': obrigatória informação do grupo '5000'");
			}

			transp.setBalsa(campos[1]);
		}
	}

	protected void grupo5700(String[] campos) throws FalhaArquivoException { // Volumes
		String estrutura = "5700;qVol?;Esp?;marca?;nVol?;pesoL?;pesoB?";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");

		Transp transp = null;

		try {
			transp = this.inf.getTransp();
		} catch (NullPointerException e) {
			log.error("Erro na conversão do grupo '5700': obrigatória informação do grupo '5000'", e);
			throw new FalhaArquivoException(
					"Erro na conversão do grupo '5700': obrigatória informação do grupo '5000'");
		}

		// Each 5700 record adds a volume, and each of its six fields is optional. 5710 attaches
		// seals to the latest one.
		Transp.Vol vol = transp.addNewVol();

		int i = 1;

		if (campos.length > i && StringUtils.isNotBlank(campos[i]))
			vol.setQVol(campos[i]);
		i++;
		if (campos.length > i && StringUtils.isNotBlank(campos[i]))
			vol.setEsp(campos[i]);
		i++;
		if (campos.length > i && StringUtils.isNotBlank(campos[i]))
			vol.setMarca(campos[i]);
		i++;
		if (campos.length > i && StringUtils.isNotBlank(campos[i]))
			vol.setNVol(campos[i]);
		i++;
		if (campos.length > i && StringUtils.isNotBlank(campos[i]))
			vol.setPesoL(campos[i]);
		i++;
		if (campos.length > i && StringUtils.isNotBlank(campos[i]))
			vol.setPesoB(campos[i]);
	}

	protected void grupo5710(String[] campos) throws FalhaArquivoException { // Lacres (deste volume)
		String estrutura = "5710;nLacre"; // [Lacre(s) do(s) volume(s)]
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");

		Transp transp;
		try {
			transp = this.inf.getTransp();

			int volSize = transp.getVolArray().length;

			// volSize - 1 selects the most recent 5700: after three 5700 records the seal goes to
			// volume index 2. With no volume yet the index is -1, and the resulting
			// IndexOutOfBoundsException is wrapped by the dispatcher.
			final Transp.Vol vol = transp.getVolArray(volSize - 1);
			Transp.Vol.Lacres lacre = vol.addNewLacres();
			lacre.setNLacre(campos[1]);
		} catch (NullPointerException e) {
			log.error("Erro na conversão do grupo '5710': obrigatória informação do grupo '5700'", e);
			throw new FalhaArquivoException(
					"Erro na conversão do grupo '5710': obrigatória informação do grupo '5700'");
		}

	}

	// ---------------------------------------------GRUPOS x6xxx - Dados da Cobranca:

	protected void grupo6000(String[] campos) throws FalhaArquivoException {
		// informação da fatura
		String estrutura = "6000;nFat?;vOrig?;vDesc?;vLiq?";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");

		// Creates a Cobr with its invoice. All four invoice fields are optional.
		final Fat fatura = this.inf.addNewCobr().addNewFat();
		int i = 1;

		if (campos.length > i && StringUtils.isNotBlank(campos[i]))
			fatura.setNFat(campos[i]);

		i++;
		if (campos.length > i && StringUtils.isNotBlank(campos[i]))
			fatura.setVOrig(campos[i]);

		i++;
		if (campos.length > i && StringUtils.isNotBlank(campos[i]))
			fatura.setVDesc(campos[i]);

		i++;
		if (campos.length > i && StringUtils.isNotBlank(campos[i]))
			fatura.setVLiq(campos[i]);
	}

	protected void grupo6100(String[] campos) throws FalhaArquivoException { // parcelas

		// duplicata
		String estrutura = "6100;nDup?;dVenc?;vDup?";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");

		// Installments work with or without a preceding 6000: the Cobr is reused when present and
		// created otherwise.
		if (this.inf.getCobr() == null) {
			this.inf.addNewCobr();
		}

		// Each 6100 record adds one installment, with number, due date and value all optional.
		final Dup duplicatas = this.inf.getCobr().addNewDup();

		int i = 1;

		if (campos.length > i && StringUtils.isNotBlank(campos[i]))
			duplicatas.setNDup(campos[i]);
		i++;

		if (campos.length > i && StringUtils.isNotBlank(campos[i]))
			duplicatas.setDVenc(campos[i]);
		i++;

		if (campos.length > i && StringUtils.isNotBlank(campos[i]))
			duplicatas.setVDup(campos[i]);
	}

	// ---------------------------------------------Grupo x7xxx - Informacoes
	// adicionais:

	protected void grupo7000(String[] campos) throws FalhaArquivoException { // Informacoes Adicionais
		String estrutura = "7000;InfAdFisco?;InfCpl?";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");

		// Creates the additional-information group that holds the fiscal and complementary texts,
		// both optional.
		final InfAdic infAdic = this.inf.addNewInfAdic();

		int i = 1;

		if (campos.length > i && StringUtils.isNotBlank(campos[i]))
			infAdic.setInfAdFisco(campos[i]);

		i++;
		if (campos.length > i && StringUtils.isNotBlank(campos[i]))
			infAdic.setInfCpl(campos[i]); // info complementar
	}

	protected InfAdic getInfoAdicional() {
		// Reuses the group or creates it, so 7100, 7200 and 7300 work whether or not a 7000 came
		// first.
		if (this.inf.getInfAdic() == null) {
			return this.inf.addNewInfAdic();
		}

		return this.inf.getInfAdic();
	}

	protected void grupo7100(String[] campos) throws FalhaArquivoException {

		// observacoes do Contribuinte
		String estrutura = "7100;xCampo;xTexto";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");

		final ObsCont obsCont = getInfoAdicional().addNewObsCont();
		int i = 1;
		// Taxpayer observation: field name and text, both mandatory. Each record adds one entry.
		obsCont.setXCampo(campos[i++]);
		obsCont.setXTexto(campos[i]);

	}

	protected void grupo7200(String[] campos) throws FalhaArquivoException {

		// observacoes do Fisco
		String estrutura = "7200;xCampo;xTexto";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");

		final ObsFisco obsFisco = getInfoAdicional().addNewObsFisco();
		int i = 1;
		// Tax-authority observation, with the same layout as 7100.
		obsFisco.setXCampo(campos[i++]);
		obsFisco.setXTexto(campos[i]);
	}

	protected void grupo7300(String[] campos) throws FalhaArquivoException { // Processo Referenciado
		String estrutura = "7300;nProc;IndProc";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");

		// Referenced process: the number and an indicator that goes through its enumeration.
		final ProcRef procRef = getInfoAdicional().addNewProcRef();

		int i = 1;
		procRef.setNProc(campos[i++]);
		procRef.setIndProc(ProcRef.IndProc.Enum.forString(campos[i]));
	}

	// ---------------------------------------------Grupo x8xxx - Informacoes de
	// Comercio Exterior:
	protected void grupo8000(String[] campos) throws FalhaArquivoException { // Informacoes de Comercio Exterior
		String estrutura = "8000;UFEmbarq;xLocEmbarq"; // Local de Embarque
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");

		final Exporta exporta = this.inf.addNewExporta();

		int i = 1;

		// The structure's UFEmbarq and xLocEmbarq are written to the elements UFSaidaPais and
		// XLocExporta.
		exporta.setUFSaidaPais(TUfEmi.Enum.forString(campos[i++]));
		exporta.setXLocExporta(campos[i]);

	}

	// ---------------------------------------------Grupo x9xxx - Informacoes
	// de Compras:

	protected void grupo9000(String[] campos) throws FalhaArquivoException { // informacoes Compra
		String estrutura = "9000;xNEmp?;xPed?;xCont?";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");

		// Purchase data. Each of the three fields is optional and may be cut off the end of the
		// record.
		final Compra compra = this.inf.addNewCompra();

		int i = 1;

		if (campos.length > i && StringUtils.isNotBlank(campos[i]))
			compra.setXNEmp(campos[i]);
		i++;
		if (campos.length > i && StringUtils.isNotBlank(campos[i]))
			compra.setXPed(campos[i]);
		i++;
		if (campos.length > i && StringUtils.isNotBlank(campos[i]))
			compra.setXCont(campos[i]);

	}

	// ---------------------------------------------Grupo x95xx - Informacoes
	// Aquisicao de Cana:

	protected void grupo9500(String[] campos) throws FalhaArquivoException {
		// {grupo9500 [safra;ref;qTotMes;qTotAnt;qTotGer;vFor;vTotDed;vLiqFor]}

		String estrutura = "9500;safra;ref;qTotMes;qTotAnt;qTotGer;vFor;vTotDed;vLiqFor";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");

		// Sugarcane group. All eight fields are mandatory, and 9510 and 9520 add daily supplies
		// and deductions to it.
		final Cana regAqCana = this.inf.addNewCana();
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

	protected void grupo9510(String[] campos) throws FalhaArquivoException { // forDia [dia;qtde]
		String estrutura = "9510;dia;qtde";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");

		ForDia dias = null;

		try {
			// Each 9510 record adds one day's supply. Without an earlier 9500, getCana() is null
			// and the NullPointerException is reported as the missing parent.
			dias = this.inf.getCana().addNewForDia();
		} catch (NullPointerException e) {
			log.error("Erro na conversão do grupo '9510': obrigatória informação do grupo '9500'", e);
			throw new FalhaArquivoException(
					"Erro na conversão do grupo '9510': obrigatória informação do grupo '9500'");
		}

		int i = 1;
		dias.setDia(campos[i++]);
		dias.setQtde(campos[i]);
	}

	protected void grupo9520(String[] campos) throws FalhaArquivoException { // deducao [xDed;vDed]
		String estrutura = "9520;xDed;vDed";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");

		Deduc deducoes = null;

		try {
			// Each 9520 record adds one deduction with its description and value.
			deducoes = this.inf.getCana().addNewDeduc();
		} catch (NullPointerException e) {
			log.error("Erro na conversão do grupo '9520': obrigatória informação do grupo '9500'", e);
			throw new FalhaArquivoException(
					"Erro na conversão do grupo '9520': obrigatória informação do grupo '9500'");
		}

		int i = 1;
		deducoes.setXDed(campos[i++]);
		deducoes.setVDed(campos[i]);
	}

	// ---------------------------------------------Grupo 10xxx - Informacoes do
	// grupo de Exibicao da NFe (apenas validados):

	protected void grupo10100(String[] campos) throws FalhaArquivoException { // [email]
		String estrutura = "10100;email;listaEmails?";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");

		// listaEmails is optional; when the record ends before it, there is nothing to validate.
		// The email field at index 1 is not read here.
		if (campos.length <= 2)
			return;
		final String campoListaEmails = campos[2];

		try {
			// Any failure of the list check is replaced by a message that quotes the whole field
			// and names group 10100.
			conversorUtil.validarListaEmailTXT(campoListaEmails);
		} catch (FalhaArquivoException e) {
			throw new FalhaArquivoException(String
					.format("Lista de emails '%s' do grupo '10100' não é válida.", campoListaEmails));
		}
	}

	protected void grupo10200(String[] campos) throws FalhaArquivoException { // Info para customizar a mensagem
		String estrutura = "10200;chaveMSG;valorChaveMSG";
		// Message customization data is only checked against the structure. Nothing reaches the
		// XML.
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
	}

	// ---------------------------------------------Grupo 20xxx - Info Relativas ao Titulo
	// (apenas validados):

	protected void grupo20100(String[] campos) throws FalhaArquivoException {
		String estrutura = "20100;BOLBD";
		// The 20xxx records are only checked against their structures. None of them writes to the
		// XML.
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
	}

	protected void grupo20150(String[] campos) throws FalhaArquivoException {
		String estrutura = "20150;linhaDigitaval;linhaDigitavelFormatada";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
	}

	protected void grupo20160(String[] campos) throws FalhaArquivoException {
		// The third field is optional, so the record may stop after codigoComprovante.
		String estrutura = "20160;chave;codigoComprovante;other?";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
	}

	protected void grupo20200(String[] campos) throws FalhaArquivoException {
		String estrutura = "20200;chave;valorChave";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
	}

	protected void grupo20300(String[] campos) throws FalhaArquivoException {
		String estrutura = "20300;chave;valorChave";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
	}

}
