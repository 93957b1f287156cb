/*
 * Converts a pipe-delimited text lot into NF-e 2.00 enviNFe XML, where each line is one record led
 * by a numeric group code. converter makes a fresh instance, and its constructor builds the
 * XMLBeans tree. converterLotePainelFiscal sends each line to a grupoNNN method, which checks the
 * line against a structure string and writes fields into that tree by fixed position. Small
 * getters create optional nodes on first use, and some groups find nodes made by earlier lines, so
 * line order matters. The static helpers batch-convert and schema-check files in fixed folders.
 */
package br.com.zenmeren.nfe.envio.painelfiscal.util;

import br.com.zenmeren.afp.FactoryUtil;
import br.com.zenmeren.conversor.txt.FalhaArquivoException;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.me.recepcao.ConversorUtil;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.me.util.UtilitariosIntegracaoPainelFiscal;
import br.com.zenmeren.nfe.EnviNFeDocument;
import br.com.zenmeren.nfe.TAmb;
import br.com.zenmeren.nfe.TCodUfIBGE;
import br.com.zenmeren.nfe.TEnderEmi;
import br.com.zenmeren.nfe.TEndereco;
import br.com.zenmeren.nfe.TEnviNFe;
import br.com.zenmeren.nfe.TFinNFe;
import br.com.zenmeren.nfe.TIpi;
import br.com.zenmeren.nfe.TIpi.IPINT;
import br.com.zenmeren.nfe.TIpi.IPITrib;
import br.com.zenmeren.nfe.TLocal;
import br.com.zenmeren.nfe.TMod;
import br.com.zenmeren.nfe.TNFe;
import br.com.zenmeren.nfe.TNFe.InfNFe.Cana;
import br.com.zenmeren.nfe.TNFe.InfNFe.Cana.Deduc;
import br.com.zenmeren.nfe.TNFe.InfNFe.Cana.ForDia;
import br.com.zenmeren.nfe.TNFe.InfNFe.Cobr;
import br.com.zenmeren.nfe.TNFe.InfNFe.Cobr.Dup;
import br.com.zenmeren.nfe.TNFe.InfNFe.Cobr.Fat;
import br.com.zenmeren.nfe.TNFe.InfNFe.Compra;
import br.com.zenmeren.nfe.TNFe.InfNFe.Dest;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.COFINS.COFINSAliq;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.COFINS.COFINSNT;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.COFINS.COFINSOutr;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.COFINS.COFINSQtde;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS;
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
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.PIS.PISAliq;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.PIS.PISNT;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.PIS.PISOutr;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.PIS.PISQtde;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Prod;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Prod.Arma;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Prod.Comb;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Prod.DI.Adi;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Prod.Med;
import br.com.zenmeren.nfe.TNFe.InfNFe.Emit;
import br.com.zenmeren.nfe.TNFe.InfNFe.Exporta;
import br.com.zenmeren.nfe.TNFe.InfNFe.Ide.NFref.RefECF;
import br.com.zenmeren.nfe.TNFe.InfNFe.Ide.NFref.RefNF;
import br.com.zenmeren.nfe.TNFe.InfNFe.Ide.NFref.RefNFP;
import br.com.zenmeren.nfe.TNFe.InfNFe.InfAdic;
import br.com.zenmeren.nfe.TNFe.InfNFe.InfAdic.ObsCont;
import br.com.zenmeren.nfe.TNFe.InfNFe.InfAdic.ObsFisco;
import br.com.zenmeren.nfe.TNFe.InfNFe.Total.ISSQNtot;
import br.com.zenmeren.nfe.TNFe.InfNFe.Total.RetTrib;
import br.com.zenmeren.nfe.TNFe.InfNFe.Transp;
import br.com.zenmeren.nfe.TNFe.InfNFe.Transp.RetTransp;
import br.com.zenmeren.nfe.TNFe.InfNFe.Transp.Transporta;
import br.com.zenmeren.nfe.TNFe.InfNFe.Transp.Vol;
import br.com.zenmeren.nfe.TUf;
import br.com.zenmeren.nfe.TUfEmi;
import br.com.zenmeren.nfe.TVeiculo;
import br.com.zenmeren.nfe.TVerNFe;
import br.com.zenmeren.nfe.Torig;
import br.com.zenmeren.nfe.util.XmlBeanUtil;
import br.com.zenmeren.util.Arquivo;
import br.com.zenmeren.util.Data;
import br.com.zenmeren.util.Texto;
import br.com.zenmeren.util.xml.JAXPValidate;

import java.io.File;
import java.io.FilenameFilter;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Each instance owns one NF-e tree in its final fields, so one instance serves one conversion.
 * converter creates a new object per call instead of reusing the shared instance, which keeps the
 * groups of different lots apart.
 */
public class ConversorLotePainelFiscalNFeV2_00 {

	/**
	 * Shared static logger. Only group 012 and the cana failure paths of groups 022 and 023 write
	 * to it.
	 */
	private static Logger log = Logger.getLogger(ConversorLotePainelFiscalNFeV2_00.class);

	/**
	 * Singleton that holds the layout settings copied below and the formatarDecimal routine used
	 * for every decimal field.
	 */
	private final UtilitariosIntegracaoPainelFiscal conversorUtil = UtilitariosIntegracaoPainelFiscal.getInstance();

	/**
	 * Separator handed to validarCamposObrigatorios together with each structure string. The lot
	 * lines themselves are always split on a literal pipe in converterLotePainelFiscal.
	 */
	private final String SEPARADOR_CAMPOS;

	/**
	 * Pattern of the date-only source fields: due date, manufacture, expiry and the DI dates.
	 * Data.converter rewrites each of them into FORMATO_PADRAO_NFE_AAAAMMDD.
	 */
	private final String FORMATO_PAINEL_FISCAL_AAAAMMDD;

	private final String FORMATO_PADRAO_NFE_AAAAMMDD;

	/**
	 * Pattern of the emission and exit date-times of group 000. They are converted to the same
	 * NF-e date pattern as the date-only fields.
	 */
	private final String FORMATO_PAINEL_FISCAL_AAAAMMDDHHMMSS;

	/**
	 * Scale constants passed to formatarDecimal: 2 for money values and most rates, 3 for weights
	 * and the maximum medicine price, 4 for quantities and some per-unit rates, 10 for unit
	 * prices. Each call picks its constant per field, so changing one constant affects only the
	 * fields that pass it.
	 */
	private final Integer CONSTANTE_2_CASAS_DECIMAIS;
	private final Integer CONSTANTE_3_CASAS_DECIMAIS;
	private final Integer CONSTANTE_4_CASAS_DECIMAIS;
	private final Integer CONSTANTE_10_CASAS_DECIMAIS;

	// Documento da versao 2.00
	private final EnviNFeDocument enviDoc;

	// Dados do envio
	private final TEnviNFe envi;

	// Dados InfNFe
	private final TNFe.InfNFe inf;

	// Dados IDE
	private final TNFe.InfNFe.Ide ide;

	// Dados Total
	private final TNFe.InfNFe.Total total;

	// Dados Icms Total
	private final TNFe.InfNFe.Total.ICMSTot icmsTotal;

	/**
	 * Lazily created shared instance returned by getInstance. converter never writes into this
	 * object's own tree, because it builds a new object for each call.
	 */
	private static ConversorLotePainelFiscalNFeV2_00 instance;

	/**
	 * Copies the layout settings, then builds the fixed skeleton enviNFe > NFe > infNFe with ide,
	 * total and ICMSTot, keeping a handle to each. Each addNew call hangs off the node made just
	 * before it, so the steps must stay in this order. These nodes exist in the output even when a
	 * lot has no group 000 line.
	 */
	private ConversorLotePainelFiscalNFeV2_00() {
		this.SEPARADOR_CAMPOS = conversorUtil.SEPARADOR_CAMPOS;
		this.FORMATO_PAINEL_FISCAL_AAAAMMDD = conversorUtil.FORMATO_PAINEL_FISCAL_AAAAMMDD;
		this.FORMATO_PADRAO_NFE_AAAAMMDD = conversorUtil.FORMATO_PADRAO_DFE_AAAAMMDD;
		this.FORMATO_PAINEL_FISCAL_AAAAMMDDHHMMSS = conversorUtil.FORMATO_PAINEL_FISCAL_AAAAMMDDHHMMSS;
		this.CONSTANTE_2_CASAS_DECIMAIS = conversorUtil.CONSTANTE_2_CASAS_DECIMAIS;
		this.CONSTANTE_3_CASAS_DECIMAIS = conversorUtil.CONSTANTE_3_CASAS_DECIMAIS;
		this.CONSTANTE_4_CASAS_DECIMAIS = conversorUtil.CONSTANTE_4_CASAS_DECIMAIS;
		this.CONSTANTE_10_CASAS_DECIMAIS = conversorUtil.CONSTANTE_10_CASAS_DECIMAIS;

		this.enviDoc = EnviNFeDocument.Factory.newInstance();
		this.envi = enviDoc.addNewEnviNFe();
		this.inf = envi.addNewNFe().addNewInfNFe();
		this.ide = inf.addNewIde();
		this.total = inf.addNewTotal();
		this.icmsTotal = total.addNewICMSTot();
	}

	/**
	 * Returns the shared instance, creating it through FactoryUtil's factory on the first call.
	 * Later calls return the same object.
	 */
	public static ConversorLotePainelFiscalNFeV2_00 getInstance() {
		if (instance == null) {
			instance = FactoryUtil.getFactory().create(
					ConversorLotePainelFiscalNFeV2_00.class);
		}
		return instance;
	}

	/**
	 * Sets the version, then walks the lot line by line and dispatches each non-blank line on its
	 * group number to the matching grupoNNN method, which writes into this instance's tree. Blank
	 * lines are skipped, and an unknown group aborts with FalhaArquivoException. The tree is then
	 * serialized by XmlBeanUtil.xmlText. Each replace matches both the opening and the closing
	 * tag, since both end in the matched text: <dhEmi>...</dhEmi> becomes <dEmi>...</dEmi>.
	 */
	private String converterLotePainelFiscal(String conteudoLote) throws FalhaArquivoException, ConversaoException {
		envi.setVersao(TVerNFe.Enum.forString(VERSAO_ME.NFE_2_00.getVersao()));

		// Splitting on runs of CR and LF handles Windows and Unix line endings alike, and
		// consecutive breaks give no extra entries. A lot that starts with a break still yields
		// one empty first entry, which the isBlank check skips.
		String[] linhas = conteudoLote.split("[\\r\\n]+");
		for (int i = 0; i < linhas.length; i++) {
			if (!StringUtils.isBlank(linhas[i])) {
				// splitPreserveAllTokens keeps the empty fields between adjacent pipes, so
				// positions stay fixed. For example "003||10.00" gives ["003", "", "10.00"], and
				// the optional-field checks test that blank second entry.
				String[] campos = StringUtils.splitPreserveAllTokens(linhas[i], "|");
				String grupo = campos[0];

				// The code is parsed as an int, so "014" and "14" both select group 14. A
				// non-numeric code throws NumberFormatException, which leaves this method as that
				// exception, not as FalhaArquivoException. Code 10 has no case below and reaches
				// the default.
				int grupoAsInt = Integer.parseInt(grupo);
				switch (grupoAsInt) {
				case 0:
					grupo000(campos);
					break;
				case 1:
					grupo001(campos);
					break;
				case 2:
					grupo002(campos);
					break;
				case 3:
					grupo003(campos);
					break;
				case 4:
					grupo004(campos);
					break;
				case 5:
					grupo005(campos);
					break;
				case 6:
					grupo006(campos);
					break;
				case 7:
					grupo007(campos);
					break;
				case 8:
					grupo008(campos);
					break;
				case 9:
					grupo009(campos);
					break;
				case 11:
					grupo011(campos);
					break;
				case 12:
					grupo012(campos);
					break;
				case 13:
					grupo013(campos);
					break;
				case 14:
					grupo014(campos);
					break;
				case 15:
					grupo015(campos);
					break;
				case 16:
					grupo016(campos);
					break;
				case 17:
					grupo017(campos);
					break;
				case 18:
					grupo018(campos);
					break;
				case 19:
					grupo019(campos);
					break;
				case 20:
					grupo020(campos);
					break;
				case 21:
					grupo021(campos);
					break;
				case 22:
					grupo022(campos);
					break;
				case 23:
					grupo023(campos);
					break;
				default:
					// Any code outside 0-9 and 11-23 stops the whole conversion, and nothing built
					// so far is returned.
					throw new FalhaArquivoException(String.format(
							"Grupo %s não reconhecido pelo conversor TXT NF-e Painel Fiscal.", grupo));
				}
			}
		}

		// The XML is built even if some groups were absent; schema rules are not checked here.
		// O leiaute proprio so tem dhEmi/dhSaiEnt; na 2.00 as datas vao em dEmi/dSaiEnt, na mesma posicao
		return XmlBeanUtil.xmlText(enviDoc).replace("dhEmi>", "dEmi>").replace("dhSaiEnt>", "dSaiEnt>");
	}

	/**
	 * Public entry point. A new instance per call gives each lot an empty tree, so groups from one
	 * lot never reach another. The state of the object this method is called on is not used.
	 */
	public String converter(String conteudoLote) throws FalhaArquivoException, ConversaoException {
		return new ConversorLotePainelFiscalNFeV2_00().converterLotePainelFiscal(conteudoLote);
	}

	/**
	 * Reads the header line: main header, totals, ISSQN, retentions, additional info, export and
	 * purchase fields, in the order of the structure string.
	 */
	private void grupo000(String[] campos) throws FalhaArquivoException {
		// Structure string for validarCamposObrigatorios. The leading 000 is the group, each
		// following name is one position in order, and a trailing ? marks an optional field. The
		// reads below follow the same order, so adding a field means changing both the string and
		// the index walk.
		final String estrutura = "000|M000_NR_REF_SIS?|S002_ID_USUARIO_E?|M000_NR_IBGE_UF|M000_DS_NAT_OPER|M000_DM_FORMA_PAGAMENTO|M000_NR_MODELO|M000_NR_SERIE|M000_NR_DOCUMENTO|M000_DT_EMISSAO|M000_DT_ENTRADA_SAIDA?|M000_DM_ENTRADA_SAIDA|M000_NR_IBGE_MUN_FG|M000_DM_FMT_DANFE|M000_DM_FORMA_EMISSAO|M000_DM_AMB_SIS|M000_DM_FIN_EM|M000_VL_BC_ICMS|M000_VL_ICMS|M000_VL_BC_ICMS_ST|M000_VL_ICMS_ST|M000_VL_PROD|M000_VL_FRETE|M000_VL_SEGURO|M000_VL_DESCONTO|M000_VL_TOTAL_II|M000_VL_IPI|M000_VL_PIS|M000_VL_COFINS|M000_VL_OUTROS|M000_VL_NF|M000_VL_SERV?|M000_VL_BC_ISS?|M000_VL_ISS?|M000_VL_PIS_ISS?|M000_VL_COFINS_ISS?|M000_VL_RET_PIS?|M000_VL_RET_COFINS?|M000_VL_RET_CSLL?|M000_VL_BC_IRRF?|M000_VL_IRRF?|M000_VL_BC_RET_PREV?|M000_VL_RET_PREV?|M000_DS_INFO_FISCO?|M000_DS_INFO_CONTRIB?|M000_DS_UF_EMBARQUE?|M000_DS_LOCAL_EMBARQUE?|M000_DS_NF_EMPENHO?|M000_DS_PEDIDO?|M000_DS_CONTRATO?|M000_NR_CARGA?";
		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, SEPARADOR_CAMPOS);

		int i = 1; // inicia no campo 1 para desconsiderar o grupo
		// The first field becomes the lot id of the request, not a field of the note itself.
		envi.setIdLote(campos[i++].trim()); // M000_NR_REF_SIS - chave sistema
		// legado
		i++; // S002_ID_USUARIO_E desconsiderando loga usuario
		// windows
		ide.setCUF(TCodUfIBGE.Enum.forString(campos[i++].trim())); // M000_NR_IBGE_UF
		ide.setNatOp(campos[i++].trim()); // M000_DS_NAT_OPER
		ide.setIndPag(TNFe.InfNFe.Ide.IndPag.Enum.forString(campos[i++].trim())); // M000_DM_FORMA_PAGAMENTO
		ide.setMod(TMod.Enum.forString(campos[i++].trim())); // M000_NR_MODELO
		// Parsing and printing the series drops leading zeros, so "001" becomes "1". A non-numeric
		// series throws NumberFormatException.
		Integer serie = Integer.parseInt(campos[i++].trim());
		ide.setSerie(serie.toString()); // M000_NR_SERIE
		ide.setNNF(Texto.removerZeroAEsquerda(campos[i++].trim())); // M000_NR_DOCUMENTO
		ide.setDhEmi(Data.converter(campos[i++].trim(), FORMATO_PAINEL_FISCAL_AAAAMMDDHHMMSS,
				FORMATO_PADRAO_NFE_AAAAMMDD)); // M000_DT_EMISSAO
		// Optional-field pattern used throughout the class: the value is written only when it is
		// not blank, and i advances outside the if. That way the next read lands on the right
		// column whether or not this field was filled.
		if (StringUtils.isNotBlank(campos[i])) {
			ide.setDhSaiEnt(Data.converter(campos[i].trim(), FORMATO_PAINEL_FISCAL_AAAAMMDDHHMMSS,
					FORMATO_PADRAO_NFE_AAAAMMDD)); // M000_DT_ENTRADA_SAIDA
			// campo
			// opcional
		}
		i++;
		ide.setTpNF(TNFe.InfNFe.Ide.TpNF.Enum.forString(campos[i++].trim())); // M000_DM_ENTRADA_SAIDA
		ide.setCMunFG(campos[i++].trim()); // M000_NR_IBGE_MUN_FG
		// Zero-based codes in the file become the one-based NF-e codes by adding 1. A DANFE format
		// of 0 is written as tpImp 1, and 1 as 2. The next three fields use the same shift.
		Integer tpImp = Integer.parseInt(campos[i++].trim()) + 1;
		ide.setTpImp(TNFe.InfNFe.Ide.TpImp.Enum.forString(tpImp.toString())); // M000_DM_FMT_DANFE
		// Emission form and environment are set on the enviNFe request element, not on ide like
		// the other header codes.
		Integer tpEmis = Integer.parseInt(campos[i++].trim()) + 1;
		envi.setTpEmis(TEnviNFe.TpEmis.Enum.forString(tpEmis.toString())); // M000_DM_FORMA_EMISSAO
		// The environment code follows the same shift: 1 in the file becomes tpAmb 2.
		Integer tpAmb = Integer.parseInt(campos[i++].trim()) + 1;
		envi.setTpAmb(TAmb.Enum.forString(tpAmb.toString())); // M000_DM_AMB_SIS
		Integer finNFe = Integer.parseInt(campos[i++].trim()) + 1;
		ide.setFinNFe(TFinNFe.Enum.forString(finNFe.toString())); // M000_DM_FIN_EM

		// 1.4 Totais da Nota Fiscal (W16)
		icmsTotal.setVBC(conversorUtil.formatarDecimal(campos[i++].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M000_VL_BC_ICMS
		// The fourteen ICMSTot values have no blank check, so each of these positions must hold a
		// value; the structure marks them all required. Every one is scaled with the 2-place
		// constant and read in this fixed order.
		icmsTotal.setVICMS(conversorUtil.formatarDecimal(campos[i++].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M000_VL_ICMS
		icmsTotal.setVBCST(conversorUtil.formatarDecimal(campos[i++].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M000_VL_BC_ICMS_ST
		icmsTotal.setVST(conversorUtil.formatarDecimal(campos[i++].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M000_VL_ICMS_ST
		icmsTotal.setVProd(conversorUtil.formatarDecimal(campos[i++].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M000_VL_PROD
		icmsTotal.setVFrete(conversorUtil.formatarDecimal(campos[i++].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M000_VL_FRETE
		icmsTotal.setVSeg(conversorUtil.formatarDecimal(campos[i++].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M000_VL_SEGURO
		icmsTotal.setVDesc(conversorUtil.formatarDecimal(campos[i++].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M000_VL_DESCONTO
		icmsTotal.setVII(conversorUtil.formatarDecimal(campos[i++].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M000_VL_TOTAL_II
		icmsTotal.setVIPI(conversorUtil.formatarDecimal(campos[i++].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M000_VL_IPI
		icmsTotal.setVPIS(conversorUtil.formatarDecimal(campos[i++].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M000_VL_PIS
		icmsTotal.setVCOFINS(conversorUtil.formatarDecimal(campos[i++].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M000_VL_COFINS
		icmsTotal.setVOutro(conversorUtil.formatarDecimal(campos[i++].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M000_VL_OUTROS
		icmsTotal.setVNF(conversorUtil.formatarDecimal(campos[i++].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M000_VL_NF

		// ISSQN Serviço (W3)
		if (StringUtils.isNotBlank(campos[i])) {
			// getISSQNTot creates the ISSQNtot node on first use. The node therefore appears only
			// when at least one of these five service values is filled, and later calls reuse it.
			getISSQNTot().setVServ(conversorUtil.formatarDecimal(campos[i].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M000_VL_SERV
			// campo
			// opcional
		}
		i++;
		if (StringUtils.isNotBlank(campos[i])) {
			getISSQNTot().setVBC(conversorUtil.formatarDecimal(campos[i].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M000_VL_BC_ISS
			// campo
			// opcional
		}
		i++;
		if (StringUtils.isNotBlank(campos[i])) {
			getISSQNTot().setVISS(conversorUtil.formatarDecimal(campos[i].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M000_VL_ISS
			// campo
			// opcional
		}
		i++;

		if (StringUtils.isNotBlank(campos[i])) {
			getISSQNTot().setVPIS(conversorUtil.formatarDecimal(campos[i].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M000_VL_PIS_ISS
			// campo
			// opcional
		}
		i++;

		if (StringUtils.isNotBlank(campos[i])) {
			getISSQNTot().setVCOFINS(conversorUtil.formatarDecimal(campos[i].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M000_VL_COFINS_ISS
			// campo
			// opcional
		}
		i++;

		// RetTrib - Valores retidos (W23)
		if (StringUtils.isNotBlank(campos[i])) {
			// Retention values follow the same lazy pattern through getRetTrib. There are seven
			// optional positions, and retTrib is added only if at least one of them is filled.
			getRetTrib().setVRetPIS(conversorUtil.formatarDecimal(campos[i].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M000_VL_RET_PIS
			// campo
			// opcional
		}
		i++;
		if (StringUtils.isNotBlank(campos[i])) {
			getRetTrib().setVRetCOFINS(conversorUtil.formatarDecimal(campos[i].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M000_VL_RET_COFINS
			// campo
			// opcional
		}
		i++;
		if (StringUtils.isNotBlank(campos[i])) {
			getRetTrib().setVRetCSLL(conversorUtil.formatarDecimal(campos[i].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M000_VL_RET_CSLL
			// campo
			// opcional
		}
		i++;
		if (StringUtils.isNotBlank(campos[i])) {
			getRetTrib().setVBCIRRF(conversorUtil.formatarDecimal(campos[i].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M000_VL_BC_IRRF
			// campo
			// opcional
		}
		i++;
		if (StringUtils.isNotBlank(campos[i])) {
			getRetTrib().setVIRRF(conversorUtil.formatarDecimal(campos[i].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M000_VL_IRRF
			// campo
			// opcional
		}
		i++;
		if (StringUtils.isNotBlank(campos[i])) {
			getRetTrib().setVBCRetPrev(conversorUtil.formatarDecimal(campos[i].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M000_VL_BC_RET_PREV
			// campo
			// opcional
		}
		i++;
		if (StringUtils.isNotBlank(campos[i])) {
			getRetTrib().setVRetPrev(conversorUtil.formatarDecimal(campos[i].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M000_VL_RET_PREV
			// campo
			// opcional
		}
		i++;

		// InfAdic - Informações Adicionais
		if (StringUtils.isNotBlank(campos[i])) {
			// This is the same infAdic node that group 011 adds obsCont and obsFisco entries to,
			// whichever line comes first.
			getInfAdic().setInfAdFisco(campos[i].trim()); // M000_DS_INFO_FISCO
			// campo
			// opcional
		}
		i++;
		if (StringUtils.isNotBlank(campos[i])) {
			getInfAdic().setInfCpl(campos[i].trim()); // M000_DS_INFO_CONTRIB
			// campo
			// opcional
		}
		i++;

		// Exporta - Informações de Comércio Exterior do (ZA02)
		if (StringUtils.isNotBlank(campos[i]) && StringUtils.isNotBlank(campos[i + 1])) {
			// The export node is added only when both the boarding UF and the place are filled;
			// with only one of them nothing is written. The i += 2 below skips both positions
			// either way.
			Exporta exporta = inf.addNewExporta();
			exporta.setUFSaidaPais(TUfEmi.Enum.forString(campos[i].trim())); // M000_DS_UF_EMBARQUE
			exporta.setXLocExporta(campos[i + 1].trim()); // M000_DS_LOCAL_EMBARQUE
		}

		// Dados da Compra Compra - Conta a Receber (YA)
		i += 2; // pula M000_DS_UF_EMBARQUE e M000_DS_LOCAL_EMBARQUE
		// compra is created lazily, so it appears only if at least one of the three purchase
		// fields is filled.
		if (StringUtils.isNotBlank(campos[i])) {
			getCompra().setXNEmp(campos[i].trim()); // M000_DS_NF_EMPENHO
			// campo
			// opcional
		}
		i++;
		if (StringUtils.isNotBlank(campos[i])) {
			getCompra().setXPed(campos[i].trim()); // M000_DS_PEDIDO campo
			// opcional
		}
		i++;
		if (StringUtils.isNotBlank(campos[i])) {
			getCompra().setXCont(campos[i].trim()); // M000_DS_CONTRATO
			// campo
			// opcional
		}
		i++;
	}

	/**
	 * Lazy getter: adds the ISSQNtot child under total on the first call and returns the existing
	 * one afterwards, so the repeated calls from group 000 fill a single node.
	 */
	private ISSQNtot getISSQNTot() {
		if (inf.getTotal().getISSQNtot() == null) {
			inf.getTotal().addNewISSQNtot();
		}
		return inf.getTotal().getISSQNtot();
	}

	/**
	 * Same lazy pattern for the retained-taxes node under total.
	 */
	private RetTrib getRetTrib() {
		if (inf.getTotal().getRetTrib() == null) {
			inf.getTotal().addNewRetTrib();
		}
		return inf.getTotal().getRetTrib();
	}

	/**
	 * Lazy getter for infAdic, shared by groups 000 and 011.
	 */
	private InfAdic getInfAdic() {
		if (inf.getInfAdic() == null) {
			inf.addNewInfAdic();
		}
		return inf.getInfAdic();
	}

	/**
	 * Lazy getter for compra, used only by group 000.
	 */
	private Compra getCompra() {
		if (inf.getCompra() == null) {
			inf.addNewCompra();
		}
		return inf.getCompra();
	}

	/**
	 * Builds the issuer node and its address from a group 001 line, reading positions in the order
	 * of the structure string. Tax regime, document, name, street, number, district, city, UF, CEP
	 * and IE are mandatory; the rest are optional.
	 */
	private void grupo001(String[] campos) throws FalhaArquivoException {
		final String estrutura = "001|M001_DM_CRT|M001_NR_CNPJ|M001_NM_RAZAO_SOCIAL|M001_NM_FANTASIA?|M001_NM_LOGRADOURO|M001_NR_LOGRADOURO|M001_DS_CPL_LOGRADOURO?|M001_DS_BAIRRO|M001_NR_IBGE_MUN|M001_DS_MUN|M001_DS_UF|M001_NR_CEP|M001_NR_PAIS?|M001_DS_PAIS?|M001_NR_TELEFONE?|M001_NR_IE|M001_NR_IE_ST?|M001_NR_IM?|M001_NR_CNAE?";
		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, SEPARADOR_CAMPOS);

		int i = 1; // inicia no campo 1 para desconsiderar o grupo
		Emit emit = inf.addNewEmit();
		// The tax regime code is shifted like the header codes, so 0 in the file becomes CRT 1 and
		// 2 becomes 3.
		Integer crt = Integer.parseInt(campos[i++].trim()) + 1;
		emit.setCRT(Emit.CRT.Enum.forString(crt.toString())); // M001_DM_CRT

		// The document kind is chosen by trimmed length: 14 characters are written as CNPJ, 11 as
		// CPF, and any other length, such as 13, aborts the lot. Recipient, pickup/delivery and
		// carrier documents follow the same rule.
		if (campos[i].trim().length() == 14) {
			emit.setCNPJ(campos[i].trim()); // M001_NR_CNPJ
		} else if (campos[i].trim().length() == 11) {
			emit.setCPF(campos[i].trim());
		} else {
			throw new FalhaArquivoException(
					"Campo M001_NR_CNPJ não contém valor válido: CNPJ (14 posições) ou CPF (11 posições).");
		}
		i++;
		emit.setXNome(campos[i++].trim()); // M001_NM_RAZAO_SOCIAL
		if (StringUtils.isNotBlank(campos[i])) {
			emit.setXFant(campos[i].trim()); // M001_NM_FANTASIA campo opcional
		}
		i++;
		// The issuer address uses TEnderEmi and TUfEmi, while the recipient address in group 002
		// uses TEndereco and TUf.
		TEnderEmi enderEmi = emit.addNewEnderEmit();
		enderEmi.setXLgr(campos[i++].trim()); // M001_NM_LOGRADOURO
		enderEmi.setNro(campos[i++].trim()); // M001_NR_LOGRADOURO
		if (StringUtils.isNotBlank(campos[i])) {
			enderEmi.setXCpl(campos[i].trim()); // M001_DS_CPL_LOGRADOURO campo
			// opcional
		}
		i++;
		enderEmi.setXBairro(campos[i++].trim()); // M001_DS_BAIRRO
		enderEmi.setCMun(campos[i++].trim()); // M001_NR_IBGE_MUN
		enderEmi.setXMun(campos[i++].trim()); // M001_DS_MUN
		enderEmi.setUF(TUfEmi.Enum.forString(campos[i++].trim())); // M001_DS_UF
		enderEmi.setCEP(campos[i++].trim()); // M001_NR_CEP
		if (StringUtils.isNotBlank(campos[i])) {
			// Issuer country code and name go through enum lookups here, whereas the recipient's
			// country fields are set as plain strings.
			enderEmi.setCPais(br.com.zenmeren.nfe.TEnderEmi.CPais.Enum.forString(campos[i].trim())); // M001_NR_PAIS
			// campo
			// opcional
		}
		i++;
		if (StringUtils.isNotBlank(campos[i])) {
			enderEmi.setXPais(br.com.zenmeren.nfe.TEnderEmi.XPais.Enum.forString(campos[i].trim())); // M001_DS_PAIS campo
			// opcional
		}
		i++;
		if (StringUtils.isNotBlank(campos[i])) {
			enderEmi.setFone(campos[i].trim()); // M001_NR_TELEFONE campo opcional
		}
		i++;
		// State registration is mandatory for the issuer and is written without a blank check.
		emit.setIE(campos[i++].trim()); // M001_NR_IE
		if (StringUtils.isNotBlank(campos[i])) {
			emit.setIEST(campos[i].trim()); // M001_NR_IE_ST campo opcional
		}
		i++;
		if (StringUtils.isNotBlank(campos[i])) {
			emit.setIM(campos[i].trim()); // M001_NR_IM campo opcional
		}
		i++;
		if (StringUtils.isNotBlank(campos[i])) {
			emit.setCNAE(campos[i].trim());// M001_NR_CNAE campo opcional
		}
	}

	/**
	 * Builds the recipient (dest) and its address from a group 002 line. Unlike the issuer, CEP,
	 * country and phone are optional here, and IE is always written.
	 */
	private void grupo002(String[] campos) throws FalhaArquivoException {
		final String estrutura = "002|M002_NR_CNPJ_CPF|M002_NM_RAZAO_SOCIAL|M002_NM_LOGRADOURO|M002_NR_LOGRADOURO|M002_DS_CPL_LOGRADOURO?|M002_DS_BAIRRO|M002_NR_IBGE_MUN|M002_DS_MUN|M002_DS_UF|M002_NR_CEP?|M002_NR_PAIS?|M002_DS_PAIS?|M002_NR_TELEFONE?|M002_NR_IE?|M002_NR_SUFRAMA?|M002_DS_EMAIL?|M002_NM_FANTASIA?|M002_NR_CLIENTE?";
		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, SEPARADOR_CAMPOS);

		int i = 1; // inicia no campo 1 para desconsiderar o grupo
		Dest dest = inf.addNewDest();

		if (campos[i].trim().length() == 14) {
			dest.setCNPJ(campos[i].trim()); // M002_NR_CNPJ_CPF
		} else if (campos[i].trim().length() == 11) {
			dest.setCPF(campos[i].trim());
		} else {
			throw new FalhaArquivoException(
					"Campo M002_NR_CNPJ_CPF não contém valor válido: CNPJ (14 posições) ou CPF (11 posições).");
		}
		i++;
		dest.setXNome(campos[i++].trim()); // M002_NM_RAZAO_SOCIAL
		TEndereco enderDest = dest.addNewEnderDest();
		enderDest.setXLgr(campos[i++].trim()); // M002_NM_LOGRADOURO
		enderDest.setNro(campos[i++].trim()); // M002_NR_LOGRADOURO
		if (StringUtils.isNotBlank(campos[i])) {
			enderDest.setXCpl(campos[i].trim()); // M002_DS_CPL_LOGRADOURO
		}
		i++;
		enderDest.setXBairro(campos[i++].trim()); // M002_DS_BAIRRO
		enderDest.setCMun(campos[i++].trim()); // M002_NR_IBGE_MUN
		enderDest.setXMun(campos[i++].trim()); // M002_DS_MUN
		enderDest.setUF(TUf.Enum.forString(campos[i++].trim())); // M002_DS_UF
		if (StringUtils.isNotBlank(campos[i])) {
			enderDest.setCEP(campos[i].trim());// M002_NR_CEP
		}
		i++;
		if (StringUtils.isNotBlank(campos[i])) {
			enderDest.setCPais(campos[i].trim());// M002_NR_PAIS
		}
		i++;
		if (StringUtils.isNotBlank(campos[i])) {
			enderDest.setXPais(campos[i].trim());// M002_DS_PAIS
		}
		i++;
		if (StringUtils.isNotBlank(campos[i])) {
			enderDest.setFone(campos[i].trim());// M002_NR_TELEFONE
		}
		i++;
		if (StringUtils.isNotBlank(campos[i])) {
			dest.setIE(campos[i].trim());// M002_NR_IE
		} else {
			dest.setIE(""); // IE vazia quando não informada
		}
		i++;
		if (StringUtils.isNotBlank(campos[i])) {
			dest.setISUF(campos[i].trim());// M002_NR_SUFRAMA
		}
		i++;
		if (StringUtils.isNotBlank(campos[i])) {
			dest.setEmail(campos[i].trim());// M002_DS_EMAIL
		}
		i++;
	}

	/**
	 * Lazy getter for cobr, shared by groups 003 and 004, so invoice and installment lines land
	 * under one node in either order.
	 */
	private Cobr getCobr() {
		if (inf.getCobr() == null) {
			inf.addNewCobr();
		}
		return inf.getCobr();
	}

	/**
	 * Adds an invoice (fat) under cobr. All four fields are optional, so a line of empty fields
	 * still yields an empty fat element.
	 */
	private void grupo003(String[] campos) throws FalhaArquivoException {
		final String estrutura = "003|M003_NR_FATURA?|M003_VL_ORIGINAL?|M003_VL_DESCONTO?|M003_VL_LIQUIDO?";
		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, SEPARADOR_CAMPOS);

		int i = 1; // inicia no campo 1 para desconsiderar o grupo
		Fat fat = getCobr().addNewFat();
		if (StringUtils.isNotBlank(campos[i])) {
			fat.setNFat(campos[i].trim()); // M003_NR_FATURA campo opcional
		}
		i++;
		if (StringUtils.isNotBlank(campos[i])) {
			fat.setVOrig(conversorUtil.formatarDecimal(campos[i].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M003_VL_ORIGINAL
			// campo
			// opcional
		}
		i++;
		if (StringUtils.isNotBlank(campos[i])) {
			fat.setVDesc(conversorUtil.formatarDecimal(campos[i].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M003_VL_DESCONTO
			// campo
			// opcional
		}
		i++;
		if (StringUtils.isNotBlank(campos[i])) {
			fat.setVLiq(conversorUtil.formatarDecimal(campos[i].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M003_VL_LIQUIDO
			// campo
			// opcional
		}
	}

	/**
	 * Adds one installment (dup) per line under cobr, in line order. Number and due date are
	 * optional; the value is mandatory.
	 */
	private void grupo004(String[] campos) throws FalhaArquivoException {
		final String estrutura = "004|M004_NR_DUPLICATA?|M004_DT_VENCIMENTO?|M004_VL_DUPLICATA";
		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, SEPARADOR_CAMPOS);

		int i = 1; // inicia no campo 1 para desconsiderar o grupo
		Dup dup = getCobr().addNewDup();
		if (StringUtils.isNotBlank(campos[i])) {
			dup.setNDup(campos[i].trim()); // M004_NR_DUPLICATA campo opcional
		}
		i++;
		if (StringUtils.isNotBlank(campos[i])) {
			// The due date is read in the date-only panel pattern and rewritten in the NF-e
			// pattern.
			dup.setDVenc(Data.converter(campos[i].trim(), FORMATO_PAINEL_FISCAL_AAAAMMDD,
					FORMATO_PADRAO_NFE_AAAAMMDD)); // M004_DT_VENCIMENTO
			// campo
			// opcional
		}
		i++;
		// The duplicate value uses 2 decimal places, like the other monetary fields.
		dup.setVDup(conversorUtil.formatarDecimal(campos[i].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M004_VL_DUPLICATA
	}

	/**
	 * Reads a pickup or delivery location. All nine fields are read into locals first, and then
	 * the type field decides which node receives them.
	 */
	private void grupo005(String[] campos) throws FalhaArquivoException {
		final String estrutura = "005|M005_DM_TIPO|M005_NR_CNPJ|M005_NM_LOGR|M005_NR_LOGR|M005_DS_COMPL?|M005_DS_BAIRRO|M005_NR_IBGE_MUN|M005_DS_MUN|M005_DS_UF";
		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, SEPARADOR_CAMPOS);

		int i = 1; // inicia no campo 1 para desconsiderar o grupo
		Integer M005_DM_TIPO = Integer.parseInt(campos[i++].trim()); // M005_DM_TIPO
		String M005_NR_CNPJ = campos[i++].trim(); // M005_NR_CNPJ
		String M005_NM_LOGR = campos[i++].trim(); // M005_NM_LOGR
		String M005_NR_LOGR = campos[i++].trim(); // M005_NR_LOGR
		// The optional complement is trimmed like the other fields and written below only when it
		// is not blank, so an empty string here is normal.
		String M005_DS_COMPL = campos[i++].trim(); // M005_DS_COMPL campo opcional
		String M005_DS_BAIRRO = campos[i++].trim(); // M005_DS_BAIRRO
		String M005_NR_IBGE_MUN = campos[i++].trim(); // M005_NR_IBGE_MUN
		String M005_DS_MUN = campos[i++].trim(); // M005_DS_MUN
		String M005_DS_UF = campos[i].trim(); // M005_DS_UF

		// Type 0 fills retirada (pickup) and type 1 fills entrega (delivery). Both branches use
		// the same document-length rule and field mapping. Any other type, such as 2, aborts the
		// lot.
		switch (M005_DM_TIPO) {
		case 0:
			TLocal retirada = inf.addNewRetirada();
			if (M005_NR_CNPJ.length() == 14) {
				retirada.setCNPJ(M005_NR_CNPJ);
			} else if (M005_NR_CNPJ.length() == 11) {
				retirada.setCPF(M005_NR_CNPJ);
			} else {
				throw new FalhaArquivoException(
						"Campo M005_NR_CNPJ não contém valor válido: CNPJ (14 posições) ou CPF (11 posições).");
			}
			retirada.setXLgr(M005_NM_LOGR);
			retirada.setNro(M005_NR_LOGR);
			if (StringUtils.isNotBlank(M005_DS_COMPL)) {
				retirada.setXCpl(M005_DS_COMPL);
			}
			retirada.setXBairro(M005_DS_BAIRRO);
			retirada.setCMun(M005_NR_IBGE_MUN);
			retirada.setXMun(M005_DS_MUN);
			retirada.setUF(TUf.Enum.forString(M005_DS_UF));
			break;
		case 1:
			TLocal entrega = inf.addNewEntrega();
			if (M005_NR_CNPJ.length() == 14) {
				entrega.setCNPJ(M005_NR_CNPJ);
			} else if (M005_NR_CNPJ.length() == 11) {
				entrega.setCPF(M005_NR_CNPJ);
			} else {
				throw new FalhaArquivoException(
						"Campo M005_NR_CNPJ não contém valor válido: CNPJ (14 posições) ou CPF (11 posições).");
			}
			entrega.setXLgr(M005_NM_LOGR);
			entrega.setNro(M005_NR_LOGR);
			if (StringUtils.isNotBlank(M005_DS_COMPL)) {
				entrega.setXCpl(M005_DS_COMPL);
			}
			entrega.setXBairro(M005_DS_BAIRRO);
			entrega.setCMun(M005_NR_IBGE_MUN);
			entrega.setXMun(M005_DS_MUN);
			entrega.setUF(TUf.Enum.forString(M005_DS_UF));
			break;
		default:
			throw new FalhaArquivoException(String.format(
					"valor %s no grupo 005 não é  como um M005_DM_TIPO válido", M005_DM_TIPO));
		}
	}

	/**
	 * Reads freight mode, carrier, ICMS retention on transport and the vehicle from one group 006
	 * line. Positions: 1 is the mode, 2-3 wagon and ferry, 4-9 carrier, 10-15 retention, 16-18
	 * vehicle.
	 */
	private void grupo006(String[] campos) throws FalhaArquivoException {
		final String estrutura = "006|M006_DM_FRETE|M006_IDENTIFICA_VAGAO?|M006_IDENTIFICA_BALSA?|M006_NR_CNPJ_CPF?|M006_NM_TRANSP?|M006_NR_IE?|M006_NM_LOGR?|M006_DS_MUN?|M006_DS_UF?|M006_VL_SERV?|M006_VL_BC_RET_ICMS?|M006_VL_ALIQ_RET?|M006_VL_RET_ICMS?|M006_NR_CFOP?|M006_NR_IBGE_MUN_FG?|M006_DS_PLACA?|M006_DS_UF_PLACA?|M006_NR_RNTC?";
		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, SEPARADOR_CAMPOS);

		int i = 1; // inicia no campo 1 para desconsiderar o grupo
		Transp transp = getTransp();
		// Freight mode is mandatory and written as given, with no zero-to-one shift.
		transp.setModFrete(Transp.ModFrete.Enum.forString(campos[i++].trim())); // M006_DM_FRETE

		if (StringUtils.isNotBlank(campos[i])) {
			// Wagon and ferry ids are written untrimmed, unlike the other fields.
			getTransp().setVagao(campos[i]); // M006_IDENTIFICA_VAGAO campo opcional
		}
		i++;

		if (StringUtils.isNotBlank(campos[i])) {
			getTransp().setBalsa(campos[i]); // M006_IDENTIFICA_BALSA campo opcional
		}
		i++;

		// isWhitespace is true for an empty string, so a blank carrier document is skipped. A
		// non-empty value whose length is neither 11 nor 14 aborts the lot. getTransporta creates
		// the carrier node only when one of its fields is present.
		if (!StringUtils.isWhitespace(campos[i])) {
			if (campos[i].trim().length() == 14) {
				getTransporta().setCNPJ(campos[i].trim()); // M006_NR_CNPJ_CPF
			} else if (campos[i].trim().length() == 11) {
				getTransporta().setCPF(campos[i].trim());
			} else {
				throw new FalhaArquivoException(
						"Campo M006_NR_CNPJ_CPF não contém valor válido: CNPJ (14 posições) ou CPF (11 posições).");
			}
		}
		i++;
		if (StringUtils.isNotBlank(campos[i])) {
			getTransporta().setXNome(campos[i].trim()); // M006_NM_TRANSP campo opcional
		}
		i++;
		if (StringUtils.isNotBlank(campos[i])) {
			getTransporta().setIE(campos[i].trim()); // M006_NR_IE campo opcional
		}
		i++;
		if (StringUtils.isNotBlank(campos[i])) {
			getTransporta().setXEnder(campos[i].trim()); // M006_NM_LOGR campo opcional
		}
		i++;
		if (StringUtils.isNotBlank(campos[i])) {
			getTransporta().setXMun(campos[i].trim()); // M006_DS_MUN campo opcional
		}
		i++;
		if (StringUtils.isNotBlank(campos[i])) {
			getTransporta().setUF(TUf.Enum.forString(campos[i].trim())); // M006_DS_UF campo opcional
		}
		i++;
		// The retention block depends on its first field. A filled service value makes all six
		// fields be read in sequence, with i advancing inside; a blank one makes the else skip
		// them. Either way i ends at 16, the plate.
		if (StringUtils.isNotBlank(campos[i])) {
			RetTransp retTransp = getTransp().addNewRetTransp();
			retTransp.setVServ(conversorUtil.formatarDecimal(campos[i++].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M006_VL_SERV
			// campo
			// opcional
			retTransp.setVBCRet(conversorUtil.formatarDecimal(campos[i++].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M006_VL_BC_RET_ICMS
			// campo
			// opcional
			retTransp.setPICMSRet(conversorUtil.formatarDecimal(campos[i++].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M006_VL_ALIQ_RET

			retTransp.setVICMSRet(conversorUtil.formatarDecimal(campos[i++].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M006_VL_RET_ICMS
			// campo
			// opcional
			retTransp.setCFOP(campos[i++].trim()); // M006_NR_CFOP campo opcional
			retTransp.setCMunFG(campos[i++].trim()); // M006_NR_IBGE_MUN_FG campo opcional

		} else {
			// 10 + 6 = 16, the plate position, the same place the filled branch leaves i.
			i += 6; // pula os campos de retenção de ICMS do transporte
		}

		// The vehicle is added only when the plate is filled. Plate and UF are then read, and the
		// RNTC only if it is not blank.
		if (StringUtils.isNotBlank(campos[i])) {
			TVeiculo veicTransp = getTransp().addNewVeicTransp();
			veicTransp.setPlaca(campos[i++].trim()); // M006_DS_PLACA campo opcional
			veicTransp.setUF(TUf.Enum.forString(campos[i++].trim())); // M006_DS_UF_PLACA campo opcional
			if (StringUtils.isNotBlank(campos[i])) {
				veicTransp.setRNTC(campos[i].trim()); // M006_NR_RNTC campo opcional
			}
		}
	}

	/**
	 * Lazy getter for transp. Groups 006 to 009 all go through it, so whichever of them arrives
	 * first creates the node.
	 */
	private Transp getTransp() {
		if (inf.getTransp() == null) {
			inf.addNewTransp();
		}
		return inf.getTransp();
	}

	/**
	 * Lazy getter for the carrier node under transp, built the same way.
	 */
	private Transporta getTransporta() {
		if (getTransp().getTransporta() == null) {
			getTransp().addNewTransporta();
		}
		return getTransp().getTransporta();
	}

	/**
	 * Adds one trailer (reboque) per line under transp. Plate and UF are mandatory; RNTC is
	 * optional.
	 */
	private void grupo007(String[] campos) throws FalhaArquivoException {
		final String estrutura = "007|M007_DS_PLACA|M007_DS_UF|M007_NR_RNTC?";
		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, SEPARADOR_CAMPOS);

		// inicia no campo 1 para desconsiderar o grupo (ZC01)
		TVeiculo reboque = getTransp().addNewReboque();
		reboque.setPlaca(campos[1].trim()); // M007_DS_PLACA
		reboque.setUF(TUf.Enum.forString(campos[2].trim())); // M007_DS_UF
		if (StringUtils.isNotBlank(campos[3])) {
			reboque.setRNTC(campos[3].trim()); // M007_NR_RNTC campo opcional
		}
	}

	/**
	 * Adds one volume per line under transp, and every field is optional.
	 */
	private void grupo008(String[] campos) throws FalhaArquivoException {
		final String estrutura = "008|M008_VL_QTDE?|M008_DS_ESPECIE?|M008_DS_MARCA?|M008_NR_IDENT?|M008_VL_PL?|M008_VL_PB?";
		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, SEPARADOR_CAMPOS);

		int i = 1; // inicia no campo 1 para desconsiderar o grupo (ZC04)
		Vol vol = getTransp().addNewVol();
		if (StringUtils.isNotBlank(campos[i])) {
			// The volume count is written as the raw trimmed text, while net and gross weights go
			// through formatarDecimal with 3 places.
			vol.setQVol(campos[i].trim()); // M008_VL_QTDE campo opcional
		}
		i++;
		if (StringUtils.isNotBlank(campos[i])) {
			vol.setEsp(campos[i].trim()); // M008_DS_ESPECIE campo opcional
		}
		i++;
		if (StringUtils.isNotBlank(campos[i])) {
			vol.setMarca(campos[i].trim()); // M008_DS_MARCA campo opcional
		}
		i++;
		if (StringUtils.isNotBlank(campos[i])) {
			vol.setNVol(campos[i].trim()); // M008_NR_IDENT campo opcional
		}
		i++;
		if (StringUtils.isNotBlank(campos[i])) {
			vol.setPesoL(conversorUtil.formatarDecimal(campos[i].trim(), CONSTANTE_3_CASAS_DECIMAIS)); // M008_VL_PL
			// campo
			// opcional
		}
		i++;
		if (StringUtils.isNotBlank(campos[i])) {
			vol.setPesoB(conversorUtil.formatarDecimal(campos[i].trim(), CONSTANTE_3_CASAS_DECIMAIS)); // M008_VL_PB
			// campo
			// opcional
		}
	}

	/**
	 * Attaches a seal to a volume added earlier by group 008, matched on the volume number.
	 */
	private void grupo009(String[] campos) throws FalhaArquivoException {
		final String estrutura = "009|M009_NR_VOLUME|M009_NR_LACRE";
		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, SEPARADOR_CAMPOS);

		String M009_NR_VOLUME = campos[1].trim();
		String M009_NR_LACRE = campos[2].trim();
		// The first volume whose nVol equals the given number, ignoring case, receives the seal,
		// and the search stops there. With no match the line is dropped without error. Calling
		// getTransp here creates an empty transp node if none exists yet.
		for (Vol vol : getTransp().getVolArray()) {
			if (StringUtils.equalsIgnoreCase(vol.getNVol(), M009_NR_VOLUME)) {
				vol.addNewLacres().setNLacre(M009_NR_LACRE); // M009_NR_LACRE
				break;
			}
		}
	}

	/**
	 * Adds a free-text observation under infAdic. Type 0 makes an obsCont entry, type 1 an
	 * obsFisco entry, and any other type aborts.
	 */
	private void grupo011(String[] campos) throws FalhaArquivoException {
		final String estrutura = "011|M011_DM_TIPO|M011_DS_CAMPO|M011_DS_TXT";
		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, SEPARADOR_CAMPOS);

		Integer tipoObsCont = Integer.parseInt(campos[1].trim()); // M011_DM_TIPO
		String M011_DS_CAMPO = campos[2].trim(); // M011_DS_CAMPO
		String M011_DS_TXT = campos[3].trim(); // M011_DS_TXT

		switch (tipoObsCont) {
		case 0:
			ObsCont obsCont = getInfAdic().addNewObsCont();
			obsCont.setXCampo(M011_DS_CAMPO);
			obsCont.setXTexto(M011_DS_TXT);
			break;
		case 1:
			ObsFisco obsFisco = getInfAdic().addNewObsFisco();
			obsFisco.setXCampo(M011_DS_CAMPO);
			obsFisco.setXTexto(M011_DS_TXT);
			break;
		default:
			throw new FalhaArquivoException(String.format(
					"valor %s no grupo 011 não é reconhecido como um M011_DM_TIPO válido", tipoObsCont));
		}
	}

	/**
	 * Group 012 is accepted so that the dispatcher does not fail on it, but nothing is written to
	 * the tree.
	 */
	private void grupo012(String[] campos) throws FalhaArquivoException {
		// o grupo 012 é para notas avulsas e nao sera um grupo mapeado
		log.info("grupo 012 é para notas avulsas e não será mapeado");
	}

	/**
	 * Adds one referenced document to ide. The first check uses a structure where only the type is
	 * required; each type then checks again with its own fields marked required. Field 2 is the
	 * NF-e key, fields 3-8 a referenced NF, 9-16 a producer note, 17 a CT-e key, and 18-20 a
	 * fiscal coupon.
	 */
	private void grupo013(String[] campos) throws FalhaArquivoException {
		String estrutura = "013|M013_TIPO_CHAVE|M013_NR_CHAVE_ACESSO_REF?|M013_NR_CNPJ?|M013_NR_MODELO?|M013_NR_IBGE_UF?|M013_NR_SERIE?|M013_NR_DOCUMENTO?|M013_DT_EMISSAO?|M013_NR_IBGE_UF?|M013_DT_EMISSAO?|M013_NR_CNPJ?|M013_NR_CPF?|M013_NR_IE?|M013_NR_MODELO?|M013_NR_SERIE?|M013_NR_DOCUMENTO?|M013_NR_CHAVE_ACESSO_REF?|M013_NR_MODELO?|M013_NR_ECF?|M013_NR_COO?";
		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, SEPARADOR_CAMPOS);

		int i = 1; // inicia no campo 1 para desconsiderar o grupo
		Integer tipoChave = Integer.parseInt(campos[i++].trim()); // M013_TIPO_CHAVE
		switch (tipoChave) {
		case 0:
			// Type 0 requires CNPJ, model, UF, series, number and date, which are fields 3-8.
			estrutura = "013|M013_TIPO_CHAVE|M013_NR_CHAVE_ACESSO_REF?|M013_NR_CNPJ|M013_NR_MODELO|M013_NR_IBGE_UF|M013_NR_SERIE|M013_NR_DOCUMENTO|M013_DT_EMISSAO|M013_NR_IBGE_UF?|M013_DT_EMISSAO?|M013_NR_CNPJ?|M013_NR_CPF?|M013_NR_IE?|M013_NR_MODELO?|M013_NR_SERIE?|M013_NR_DOCUMENTO?|M013_NR_CHAVE_ACESSO_REF?|M013_NR_MODELO?|M013_NR_ECF?|M013_NR_COO?";
			ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, SEPARADOR_CAMPOS);

			RefNF refNF = ide.addNewNFref().addNewRefNF();
			// Skips the NF-e key at field 2, so CNPJ is read from field 3.
			i++;
			refNF.setCNPJ(campos[i++].trim()); // M013_NR_CNPJ
			refNF.setMod(RefNF.Mod.Enum.forString(campos[i++].trim())); // M013_NR_MODELO
			refNF.setCUF(TCodUfIBGE.Enum.forString(campos[i++].trim())); // M013_NR_IBGE_UF
			refNF.setSerie(campos[i++].trim()); // M013_NR_SERIE
			refNF.setNNF(campos[i++].trim()); // M013_NR_DOCUMENTO
			// The emission field goes into AAMM as given, with no date conversion, so the file
			// must already hold the value in that form.
			refNF.setAAMM(campos[i].trim()); // M013_DT_EMISSAO
			break;
		case 1:
			estrutura = "013|M013_TIPO_CHAVE|M013_NR_CHAVE_ACESSO_REF|M013_NR_CNPJ?|M013_NR_MODELO?|M013_NR_IBGE_UF?|M013_NR_SERIE?|M013_NR_DOCUMENTO?|M013_DT_EMISSAO?|M013_NR_IBGE_UF?|M013_DT_EMISSAO?|M013_NR_CNPJ?|M013_NR_CPF?|M013_NR_IE?|M013_NR_MODELO?|M013_NR_SERIE?|M013_NR_DOCUMENTO?|M013_NR_CHAVE_ACESSO_REF?|M013_NR_MODELO?|M013_NR_ECF?|M013_NR_COO?";
			ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, SEPARADOR_CAMPOS);
			// Type 1 uses the key at field 2, where i already points after the type was read.
			ide.addNewNFref().setRefNFe(campos[i].trim()); // M013_NR_CHAVE_ACESSO_REF
			break;
		case 2:
			estrutura = "013|M013_TIPO_CHAVE|M013_NR_CHAVE_ACESSO_REF?|M013_NR_CNPJ?|M013_NR_MODELO?|M013_NR_IBGE_UF?|M013_NR_SERIE?|M013_NR_DOCUMENTO?|M013_DT_EMISSAO?|M013_NR_IBGE_UF?|M013_DT_EMISSAO?|M013_NR_CNPJ?|M013_NR_CPF?|M013_NR_IE?|M013_NR_MODELO?|M013_NR_SERIE?|M013_NR_DOCUMENTO?|M013_NR_CHAVE_ACESSO_REF|M013_NR_MODELO?|M013_NR_ECF?|M013_NR_COO?";
			ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, SEPARADOR_CAMPOS);

			// Type 2 reads the second access-key slot, field 17 (2 + 15), for the CT-e reference.
			i += 15;
			ide.addNewNFref().setRefCTe(campos[i].trim()); // M013_NR_CHAVE_ACESSO_REF
			break;
		case 3:
			estrutura = "013|M013_TIPO_CHAVE|M013_NR_CHAVE_ACESSO_REF?|M013_NR_CNPJ?|M013_NR_MODELO?|M013_NR_IBGE_UF?|M013_NR_SERIE?|M013_NR_DOCUMENTO?|M013_DT_EMISSAO?|M013_NR_IBGE_UF|M013_DT_EMISSAO|M013_NR_CNPJ|M013_NR_CPF|M013_NR_IE|M013_NR_MODELO|M013_NR_SERIE|M013_NR_DOCUMENTO|M013_NR_CHAVE_ACESSO_REF?|M013_NR_MODELO?|M013_NR_ECF?|M013_NR_COO?";
			ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, SEPARADOR_CAMPOS);

			// Type 3 starts at field 9 (2 + 7) for the producer note. Both CNPJ and CPF are
			// written even though the structure lists both as required.
			i += 7;
			RefNFP refNFP = ide.addNewNFref().addNewRefNFP();
			refNFP.setCUF(TCodUfIBGE.Enum.forString(campos[i++].trim()));// M013_NR_IBGE_UF
			refNFP.setAAMM(campos[i++].trim()); // M013_DT_EMISSAO
			refNFP.setCNPJ(campos[i++].trim()); // M013_NR_CNPJ
			refNFP.setCPF(campos[i++].trim()); // M013_NR_CPF
			refNFP.setIE(campos[i++].trim()); // M013_NR_IE
			refNFP.setMod(RefNFP.Mod.Enum.forString(campos[i++].trim())); // M013_NR_MODELO
			refNFP.setSerie(campos[i++].trim()); // M013_NR_SERIE
			refNFP.setNNF(campos[i].trim()); // M013_NR_DOCUMENTO
			break;
		case 4:
			estrutura = "013|M013_TIPO_CHAVE|M013_NR_CHAVE_ACESSO_REF?|M013_NR_CNPJ?|M013_NR_MODELO?|M013_NR_IBGE_UF?|M013_NR_SERIE?|M013_NR_DOCUMENTO?|M013_DT_EMISSAO?|M013_NR_IBGE_UF?|M013_DT_EMISSAO|M013_NR_CNPJ?|M013_NR_CPF?|M013_NR_IE?|M013_NR_MODELO?|M013_NR_SERIE?|M013_NR_DOCUMENTO?|M013_NR_CHAVE_ACESSO_REF?|M013_NR_MODELO|M013_NR_ECF|M013_NR_COO";
			ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, SEPARADOR_CAMPOS);

			// Type 4 starts at field 18 (2 + 16) for the ECF model, followed by the ECF and COO
			// numbers.
			i += 16;
			RefECF refECF = ide.addNewNFref().addNewRefECF();
			refECF.setMod(RefECF.Mod.Enum.forString(campos[i++].trim())); // M013_NR_MODELO
			refECF.setNECF(campos[i++].trim()); // M013_NR_ECF
			refECF.setNCOO(campos[i].trim()); // M013_NR_COO
			break;
		default:

			throw new FalhaArquivoException(String.format(
					"valor %s no grupo 013 não é reconhecido como um M013_TIPO_CHAVE válido", tipoChave));
		}
	}

	/**
	 * Builds one item (det) from a group 014 line: product fields, then ICMS, IPI, II, PIS,
	 * PIS-ST, COFINS, COFINS-ST, ISSQN and the additional text. No structure string is checked
	 * here. Every position is fixed, and the last read is field 200, so a full line has 201
	 * fields. Items are appended in line order, and later lookups use nItem - 1 as the array
	 * index, so item numbers must run 1, 2, 3 in line order.
	 */
	private void grupo014(String[] campos) throws FalhaArquivoException {
		int i = 1; // inicia no campo 1 para desconsiderar o grupo
		TNFe.InfNFe.Det det = inf.addNewDet();
		// The item number is kept as an Integer for the IPI lookups below and written as text to
		// nItem.
		Integer nItem = Integer.parseInt(campos[i].trim());
		det.setNItem(campos[i++].trim()); // M014_NR_ITEM

		// 1. Dados dos Produtos e serviços - Identificaçao do Produto (I)
		TNFe.InfNFe.Det.Prod prod = det.addNewProd();
		prod.setCProd(campos[i++].trim()); // M014_NR_PRODUTO
		prod.setCEAN(campos[i++].trim()); // M014_NR_EAN
		prod.setXProd(campos[i++].trim()); // M014_DS_PRODUTO
		prod.setNCM(campos[i++].trim()); // M014_NR_NCM
		if (StringUtils.isNotBlank(campos[i])) {
			prod.setEXTIPI(campos[i].trim()); // M014_NR_EX_NCM
		}
		i++;
		prod.setCFOP(campos[i++].trim()); // M014_NR_CFOP
		prod.setUCom(campos[i++].trim()); // M014_DS_UNIDADE
		// Quantity uses 4 places and unit price 10. The taxable quantity and taxable unit price
		// below use the same scales.
		prod.setQCom(conversorUtil.formatarDecimal(campos[i++].trim(), CONSTANTE_4_CASAS_DECIMAIS)); // M014_VL_QTD
		prod.setVUnCom(conversorUtil.formatarDecimal(campos[i++].trim(), CONSTANTE_10_CASAS_DECIMAIS)); // M014_VL_UNITARIO
		prod.setVProd(conversorUtil.formatarDecimal(campos[i++].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M014_VL_PRODUTOS
		prod.setCEANTrib(campos[i++].trim()); // M014_NR_EAN_TRIB
		prod.setUTrib(campos[i++].trim()); // M014_DS_UNIDADE_TRIB
		prod.setQTrib(conversorUtil.formatarDecimal(campos[i++].trim(), CONSTANTE_4_CASAS_DECIMAIS)); // M014_VL_QTD_TRIB
		prod.setVUnTrib(conversorUtil.formatarDecimal(campos[i++].trim(), CONSTANTE_10_CASAS_DECIMAIS)); // M014_VL_UNITARIO_TRIB
		if (StringUtils.isNotBlank(campos[i])) {
			prod.setVFrete(conversorUtil.formatarDecimal(campos[i].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M014_VL_FRETE
			// campo
			// opcional
		}
		i++;
		if (StringUtils.isNotBlank(campos[i])) {
			prod.setVSeg(conversorUtil.formatarDecimal(campos[i].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M014_VL_SEGURO
			// campo
			// opcional
		}
		i++;
		if (StringUtils.isNotBlank(campos[i])) {
			prod.setVDesc(conversorUtil.formatarDecimal(campos[i].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M014_VL_DESCONTO
			// campo
			// opcional
		}
		i++;
		if (StringUtils.isNotBlank(campos[i])) {
			prod.setXPed(campos[i].trim()); // M014_DS_PEDIDO campo opcional
		}
		i++;
		// Item do Pedido - Pedido de Compra
		if (StringUtils.isNotBlank(campos[i])) {
			prod.setNItemPed(campos[i].trim()); // M014_NR_ITEM_PEDIDO campo
			// opcional
		}
		i++;

		if (StringUtils.isNotBlank(campos[i])) {
			// Outras despesas acessórias
			prod.setVOutro(conversorUtil.formatarDecimal(campos[i].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M014_VL_OUTRAS
			// campo
			// opcional
		}
		i++;

		// indTot is mandatory and sits at field 22; the ICMS situation code follows at field 23.
		prod.setIndTot(TNFe.InfNFe.Det.Prod.IndTot.Enum.forString(campos[i++].trim())); // M014_IND_MONTA_VL_TOTAL

		// 2.1 Dados dos impostos - ICMS - TRIBUTACAO PELO ICMS (N)
		TNFe.InfNFe.Det.Imposto imposto = det.addNewImposto();
		ICMS icms = imposto.addNewICMS();
		// The situation code selects one ICMS variant, and each variant has its own column range
		// inside fields 24 to 144. A case first jumps to its range, reads it, then jumps past the
		// rest, so every case leaves i at 145, the IPI class field. Changing a range means
		// recomputing both jumps of that case.
		Integer tipoTributacaoICMS = Integer.parseInt(campos[i++].trim());
		switch (tipoTributacaoICMS) {
		case 0: // 00
			ICMS00 icms00 = icms.addNewICMS00();
			icms00.setCST(ICMS00.CST.X_00);
			icms00.setOrig(Torig.Enum.forString(campos[i++].trim())); // L015_NR_ORIGEM
			icms00.setModBC(ICMS00.ModBC.Enum.forString(campos[i++].trim())); // M014_DM_TIPO_BC_ICMS
			// CST 00 requires base, rate and value to be filled and not made only of zeros,
			// checked in that order; the error names the first field that fails. For example,
			// "000" as the base aborts citing campo 26, while "0.00" passes, because the dot is
			// not a zero.
			if (StringUtils.isNotBlank(campos[i]) && !(StringUtils.containsOnly(campos[i], "0"))) {
				icms00.setVBC(conversorUtil.formatarDecimal(campos[i++].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M014_VL_BC_ICMS

				if (StringUtils.isNotBlank(campos[i]) && !(StringUtils.containsOnly(campos[i], "0"))) {
					icms00.setPICMS(conversorUtil.formatarDecimal(campos[i++].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M014_VL_ALIQ_ICMS
					if (StringUtils.isNotBlank(campos[i]) && !(StringUtils.containsOnly(campos[i], "0"))) {
						icms00.setVICMS(conversorUtil.formatarDecimal(campos[i++].trim(),
								CONSTANTE_2_CASAS_DECIMAIS)); // M014_VL_ICMS
					} else {
						throw new FalhaArquivoException(
								String.format(
										"valor %s no grupo 014, campo 28, não é reconhecido como um M014_VL_ICMS válido",
										campos[i]));
					}
				} else {
					throw new FalhaArquivoException(
							String.format(
									"valor %s no grupo 014, campo 27, não é reconhecido como um M014_VL_ALIQ_ICMS válido",
									campos[i]));
				}
			} else {
				throw new FalhaArquivoException(
						String.format(
								"valor %s no grupo 014, campo 26, não é reconhecido como um M014_VL_BC_ICMS válido",
								campos[i]));
			}

			// Fields 24-28 were read, leaving i at 29, and 29 + 116 = 145.
			i += 116;
			break;
		case 1: // 10
			// CST 10 columns start at 24 + 5 = 29 and run to 39, from origin to ST value. That
			// leaves i at 40, and 40 + 105 = 145.
			i += 5;
			ICMS10 icms10 = icms.addNewICMS10();
			icms10.setCST(ICMS10.CST.X_10);
			icms10.setOrig(Torig.Enum.forString(campos[i++].trim())); // L015_NR_ORIGEM
			icms10.setModBC(ICMS10.ModBC.Enum.forString(campos[i++].trim())); // M014_DM_TIPO_BC_ICMS
			icms10.setVBC(conversorUtil.formatarDecimal(campos[i++].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M014_VL_BC_ICMS
			icms10.setPICMS(conversorUtil.formatarDecimal(campos[i++].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M014_VL_ALIQ_ICMS
			icms10.setVICMS(conversorUtil.formatarDecimal(campos[i++].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M014_VL_ICMS
			icms10.setModBCST(ICMS10.ModBCST.Enum.forString(campos[i++].trim())); // M014_DM_TIPO_BC_ICMS_ST
			if (StringUtils.isNotBlank(campos[i])) {
				icms10.setPMVAST(conversorUtil.formatarDecimal(campos[i].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M014_VL_PALIQ_ICMS_ST
				// campo
				// opcional
			}
			i++;
			if (StringUtils.isNotBlank(campos[i])) {
				icms10.setPRedBCST(conversorUtil.formatarDecimal(campos[i].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M014_VL_PREDUCAO_ICMS_ST
				// campo
				// opcional
			}
			i++;
			icms10.setVBCST(conversorUtil.formatarDecimal(campos[i++].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M014_VL_BC_ICMS_ST
			icms10.setPICMSST(conversorUtil.formatarDecimal(campos[i++].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M014_VL_ALIQ_ICMS_ST
			icms10.setVICMSST(conversorUtil.formatarDecimal(campos[i++].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M014_VL_ICMS_ST
			i += 105;
			break;
		case 2: // 20
			// CST 20 columns are 40-45. From 46, 46 + 99 = 145.
			i += 16;
			ICMS20 icms20 = icms.addNewICMS20();
			icms20.setCST(ICMS20.CST.X_20);
			icms20.setOrig(Torig.Enum.forString(campos[i++].trim())); // L015_NR_ORIGEM
			icms20.setModBC(ICMS20.ModBC.Enum.forString(campos[i++].trim())); // M014_DM_TIPO_BC_ICMS
			icms20.setVBC(conversorUtil.formatarDecimal(campos[i++].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M014_VL_BC_ICMS
			icms20.setPICMS(conversorUtil.formatarDecimal(campos[i++].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M014_VL_ALIQ_ICMS
			icms20.setVICMS(conversorUtil.formatarDecimal(campos[i++].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M014_VL_ICMS
			icms20.setPRedBC(conversorUtil.formatarDecimal(campos[i++].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M014_VL_PREDUCAO_ICMS

			i += 99;
			break;
		case 3: // 30
			// CST 30 columns are 46-52: origin, ST mode, optional MVA and reduction, then ST base,
			// rate and value. From 53, 53 + 92 = 145.
			i += 22;
			ICMS30 icms30 = icms.addNewICMS30();
			icms30.setCST(ICMS30.CST.X_30);
			icms30.setOrig(Torig.Enum.forString(campos[i++].trim())); // L015_NR_ORIGEM
			icms30.setModBCST(ICMS30.ModBCST.Enum.forString(campos[i++].trim())); // M014_DM_TIPO_BC_ICMS_ST
			if (StringUtils.isNotBlank(campos[i])) {
				icms30.setPMVAST(conversorUtil.formatarDecimal(campos[i].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M014_VL_PALIQ_ICMS_ST
				// campo
				// opcional
			}
			i++;
			if (StringUtils.isNotBlank(campos[i])) {
				icms30.setPRedBCST(conversorUtil.formatarDecimal(campos[i].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M014_VL_PREDUCAO_ICMS_ST
				// campo
				// opcional
			}
			i++;
			icms30.setVBCST(conversorUtil.formatarDecimal(campos[i++].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M014_VL_BC_ICMS_ST
			icms30.setPICMSST(conversorUtil.formatarDecimal(campos[i++].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M014_VL_ALIQ_ICMS_ST
			icms30.setVICMSST(conversorUtil.formatarDecimal(campos[i++].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M014_VL_ICMS_ST
			i += 92;
			break;
		case 4: // 40
		case 5: // 41
		case 6: // 50
			// CST 40, 41 and 50 share columns 53-55: origin, optional ICMS value and relief
			// reason. After them, 56 + 89 = 145.
			i += 29;
			ICMS40 icms40 = icms.addNewICMS40();

			// Codes 4, 5 and 6 map to CST 40, 41 and 50 of the same ICMS40 node.
			if (tipoTributacaoICMS == 4) {
				icms40.setCST(ICMS40.CST.X_40);
			} else if (tipoTributacaoICMS == 5) {
				icms40.setCST(ICMS40.CST.X_41);
			} else {
				icms40.setCST(ICMS40.CST.X_50);
			}
			icms40.setOrig(Torig.Enum.forString(campos[i++].trim())); // L015_NR_ORIGEM
			if (StringUtils.isNotBlank(campos[i])) {
				icms40.setVICMS(conversorUtil.formatarDecimal(campos[i].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M014_VL_ICMS
				// campo
				// opcional
			}
			i++;
			if (StringUtils.isNotBlank(campos[i])) {
				icms40.setMotDesICMS(ICMS40.MotDesICMS.Enum.forString(campos[i].trim())); // M014_DM_MOT_DESON
				// campo
				// opcional
			}
			i++;
			i += 89;
			break;
		case 7: // 51
			// CST 51 columns are 56-61, and every field after the origin is optional. From 62, 62
			// + 83 = 145.
			i += 32;
			ICMS51 icms51 = icms.addNewICMS51();
			icms51.setCST(ICMS51.CST.X_51);
			icms51.setOrig(Torig.Enum.forString(campos[i++].trim())); // L015_NR_ORIGEM
			if (StringUtils.isNotBlank(campos[i])) {
				icms51.setModBC(ICMS51.ModBC.Enum.forString(campos[i].trim())); // M014_DM_TIPO_BC_ICMS
				// campo
				// opcional
			}
			i++;
			if (StringUtils.isNotBlank(campos[i])) {
				icms51.setVBC(conversorUtil.formatarDecimal(campos[i].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M014_VL_BC_ICMS
				// campo
				// opcional
			}
			i++;
			if (StringUtils.isNotBlank(campos[i])) {
				icms51.setPICMS(conversorUtil.formatarDecimal(campos[i].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M014_VL_ALIQ_ICMS
				// campo
				// opcional
			}
			i++;
			if (StringUtils.isNotBlank(campos[i])) {
				icms51.setVICMS(conversorUtil.formatarDecimal(campos[i].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M014_VL_ICMS
				// campo
				// opcional
			}
			i++;
			if (StringUtils.isNotBlank(campos[i])) {
				icms51.setPRedBC(conversorUtil.formatarDecimal(campos[i].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M014_VL_PREDUCAO_ICMS
				// campo
				// opcional
			}
			i++;
			i += 83;
			break;
		case 8: // 60
			// CST 60 columns are 62-64: the origin and the two optional retained ST values. From
			// 65, 65 + 80 = 145.
			i += 38;
			ICMS60 icms60 = icms.addNewICMS60();
			icms60.setCST(ICMS60.CST.X_60);
			icms60.setOrig(Torig.Enum.forString(campos[i++].trim())); // L015_NR_ORIGEM
			if (StringUtils.isNotBlank(campos[i])) {
				icms60.setVBCSTRet(conversorUtil.formatarDecimal(campos[i].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M014_VL_BC_ICMSST_RET
				// campo
				// opcional
			}
			i++;
			if (StringUtils.isNotBlank(campos[i])) {
				icms60.setVICMSSTRet(conversorUtil.formatarDecimal(campos[i].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M014_VL_ICMSST_RET
				// campo
				// opcional
			}
			i++;
			i += 80;
			break;
		case 9: // 70
			// CST 70 columns are 65-76, with only MVA and ST reduction optional. From 77, 77 + 68
			// = 145.
			i += 41;
			ICMS70 icms70 = icms.addNewICMS70();
			icms70.setCST(ICMS70.CST.X_70);
			icms70.setOrig(Torig.Enum.forString(campos[i++].trim())); // L015_NR_ORIGEM
			icms70.setModBC(ICMS70.ModBC.Enum.forString(campos[i++].trim())); // M014_DM_TIPO_BC_ICMS
			icms70.setVBC(conversorUtil.formatarDecimal(campos[i++].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M014_VL_BC_ICMS
			icms70.setPICMS(conversorUtil.formatarDecimal(campos[i++].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M014_VL_ALIQ_ICMS
			icms70.setVICMS(conversorUtil.formatarDecimal(campos[i++].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M014_VL_ICMS
			icms70.setPRedBC(conversorUtil.formatarDecimal(campos[i++].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M014_VL_PREDUCAO_ICMS
			icms70.setModBCST(ICMS70.ModBCST.Enum.forString(campos[i++].trim())); // M014_DM_TIPO_BC_ICMS_ST
			if (StringUtils.isNotBlank(campos[i])) {
				icms70.setPMVAST(conversorUtil.formatarDecimal(campos[i].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M014_VL_PALIQ_ICMS_ST
				// campo
				// opcional
			}
			i++;
			if (StringUtils.isNotBlank(campos[i])) {
				icms70.setPRedBCST(conversorUtil.formatarDecimal(campos[i].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M014_VL_PREDUCAO_ICMS_ST
				// campo
				// opcional
			}
			i++;
			icms70.setVBCST(conversorUtil.formatarDecimal(campos[i++].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M014_VL_BC_ICMS_ST
			icms70.setPICMSST(conversorUtil.formatarDecimal(campos[i++].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M014_VL_ALIQ_ICMS_ST
			icms70.setVICMSST(conversorUtil.formatarDecimal(campos[i++].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M014_VL_ICMS_ST
			i += 68;
			break;
		case 10: // 90
			// CST 90 columns are 77-88: origin, a five-field normal block (78-82) and a six-field
			// ST block (83-88). Each block is read only when its first field, the base mode, is
			// filled, and is skipped whole otherwise. So i is 89 after both blocks, and 89 + 56 =
			// 145.
			i += 53;
			ICMS90 icms90 = icms.addNewICMS90();
			icms90.setCST(ICMS90.CST.X_90);
			icms90.setOrig(Torig.Enum.forString(campos[i++].trim())); // L015_NR_ORIGEM
			if (StringUtils.isNotBlank(campos[i])) {
				// bloco de tributação normal
				icms90.setModBC(ICMS90.ModBC.Enum.forString(campos[i++].trim())); // M014_DM_TIPO_BC_ICMS
				icms90.setVBC(conversorUtil.formatarDecimal(campos[i++].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M014_VL_BC_ICMS
				icms90.setPICMS(conversorUtil.formatarDecimal(campos[i++].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M014_VL_ALIQ_ICMS
				icms90.setVICMS(conversorUtil.formatarDecimal(campos[i++].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M014_VL_ICMS
				if (StringUtils.isNotBlank(campos[i])) {
					icms90.setPRedBC(conversorUtil.formatarDecimal(campos[i].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M014_VL_PREDUCAO_ICMS
					// campo
					// opcional
				}
				i++;
			} else {
				i += 5;
			}
			// bloco de tributação de substituição tributária
			if (StringUtils.isNotBlank(campos[i])) {

				icms90.setModBCST(ICMS90.ModBCST.Enum.forString(campos[i++].trim())); // M014_DM_TIPO_BC_ICMS_ST
				if (StringUtils.isNotBlank(campos[i])) {
					icms90.setPMVAST(conversorUtil.formatarDecimal(campos[i].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M014_VL_PALIQ_ICMS_ST
					// campo
					// opcional
				}
				i++;
				if (StringUtils.isNotBlank(campos[i])) {
					icms90.setPRedBCST(conversorUtil.formatarDecimal(campos[i].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M014_VL_PREDUCAO_ICMS_ST
					// campo
					// opcional
				}
				i++;

				icms90.setVBCST(conversorUtil.formatarDecimal(campos[i++].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M014_VL_BC_ICMS_ST
				icms90.setPICMSST(conversorUtil.formatarDecimal(campos[i++].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M014_VL_ALIQ_ICMS_ST
				icms90.setVICMSST(conversorUtil.formatarDecimal(campos[i++].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M014_VL_ICMS_ST
			} else {
				i += 6;
			}
			i += 56;
			break;
		case 11: // 41
			// Code 11 writes an ICMSST node with CST 41 from columns 103-107, and 108 + 37 = 145.
			// Code 5 also gives CST 41, but through ICMS40.
			i += 79;
			ICMSST icmsST = icms.addNewICMSST();
			icmsST.setCST(ICMSST.CST.X_41);
			icmsST.setOrig(Torig.Enum.forString(campos[i++].trim())); // L015_NR_ORIGEM
			icmsST.setVBCSTRet(conversorUtil.formatarDecimal(campos[i++].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M014_VL_BC_ICMSST_RET
			icmsST.setVICMSSTRet(conversorUtil.formatarDecimal(campos[i++].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M014_VL_ICMSST_RET
			icmsST.setVBCSTDest(conversorUtil.formatarDecimal(campos[i++].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M014_VL_BC_ICMSST_DEST
			icmsST.setVICMSSTDest(conversorUtil.formatarDecimal(campos[i++].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M014_VL_ICMSST_DEST
			i += 37;
			break;
		case 12: // 10Part
		case 13: // 90Part
			// Codes 12 and 13 share ICMSPart columns 89-102 and differ only in the CST, 10 or 90.
			// From 103, 103 + 42 = 145.
			i += 65;
			ICMSPart icmsPart = icms.addNewICMSPart();
			if (tipoTributacaoICMS == 12) {
				icmsPart.setCST(ICMSPart.CST.X_10);
			} else {
				icmsPart.setCST(ICMSPart.CST.X_90);
			}
			icmsPart.setOrig(Torig.Enum.forString(campos[i++].trim())); // L015_NR_ORIGEM
			icmsPart.setModBC(ICMSPart.ModBC.Enum.forString(campos[i++].trim())); // M014_DM_TIPO_BC_ICMS
			icmsPart.setVBC(conversorUtil.formatarDecimal(campos[i++].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M014_VL_BC_ICMS
			if (StringUtils.isNotBlank(campos[i])) {
				icmsPart.setPRedBC(conversorUtil.formatarDecimal(campos[i].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M014_VL_PREDUCAO_ICMS
				// campo
				// opcional
			}
			i++;
			icmsPart.setPICMS(conversorUtil.formatarDecimal(campos[i++].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M014_VL_ALIQ_ICMS
			icmsPart.setVICMS(conversorUtil.formatarDecimal(campos[i++].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M014_VL_ICMS
			icmsPart.setModBCST(ICMSPart.ModBCST.Enum.forString(campos[i++].trim())); // M014_DM_TIPO_BC_ICMS_ST
			if (StringUtils.isNotBlank(campos[i])) {
				icmsPart.setPMVAST(conversorUtil.formatarDecimal(campos[i].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M014_VL_PALIQ_ICMS_ST
				// campo
				// opcional
			}
			i++;
			if (StringUtils.isNotBlank(campos[i])) {
				icmsPart.setPRedBCST(conversorUtil.formatarDecimal(campos[i].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M014_VL_PREDUCAO_ICMS_ST
				// campo
				// opcional
			}
			i++;
			icmsPart.setVBCST(conversorUtil.formatarDecimal(campos[i++].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M014_VL_BC_ICMS_ST
			icmsPart.setPICMSST(conversorUtil.formatarDecimal(campos[i++].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M014_VL_ALIQ_ICMS_ST
			icmsPart.setVICMSST(conversorUtil.formatarDecimal(campos[i++].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M014_VL_ICMS_ST
			icmsPart.setPBCOp(conversorUtil.formatarDecimal(campos[i++].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // L015_PC_BC_OPERACAO
			icmsPart.setUFST(TUf.Enum.forString(campos[i++].trim())); // L015_SG_UF_ST
			i += 42;
			break;
		case 14: // 900
			// CSOSN 900 columns are 131-144: origin, a five-field ICMS block, a six-field ST block
			// and a two-field credit block. Each block is read only when its first field is filled
			// and skipped whole otherwise. The last block ends at 145 directly, so this case has
			// no closing jump.
			i += 107;
			ICMSSN900 icmsSN900 = icms.addNewICMSSN900();
			icmsSN900.setCSOSN(ICMSSN900.CSOSN.X_900);
			icmsSN900.setOrig(Torig.Enum.forString(campos[i++].trim())); // L015_NR_ORIGEM

			// bloco de tributação de CALCULO DO ICMS
			if (StringUtils.isNotBlank(campos[i])) {

				icmsSN900.setModBC(ICMSSN900.ModBC.Enum.forString(campos[i++].trim())); // M014_DM_TIPO_BC_ICMS
				icmsSN900.setVBC(conversorUtil.formatarDecimal(campos[i++].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M014_VL_BC_ICMS
				if (StringUtils.isNotBlank(campos[i])) {
					icmsSN900.setPRedBC(conversorUtil.formatarDecimal(campos[i].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M014_VL_PREDUCAO_ICMS
					// campo
					// opcional
				}
				i++;
				icmsSN900.setPICMS(conversorUtil.formatarDecimal(campos[i++].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M014_VL_ALIQ_ICMS
				icmsSN900.setVICMS(conversorUtil.formatarDecimal(campos[i++].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M014_VL_ICMS
			} else {
				i += 5;
			}

			// bloco de tributação de SUBSTITUIÇÃO TRIBUTÁRIA
			if (StringUtils.isNotBlank(campos[i])) {
				icmsSN900.setModBCST(ICMSSN900.ModBCST.Enum.forString(campos[i++].trim())); // M014_DM_TIPO_BC_ICMS_ST
				if (StringUtils.isNotBlank(campos[i])) {
					icmsSN900.setPMVAST(conversorUtil.formatarDecimal(campos[i].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M014_VL_PALIQ_ICMS_ST
					// campo
					// opcional
				}
				i++;
				if (StringUtils.isNotBlank(campos[i])) {
					icmsSN900.setPRedBCST(conversorUtil.formatarDecimal(campos[i].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M014_VL_PREDUCAO_ICMS_ST
					// campo
					// opcional
				}
				i++;
				icmsSN900.setVBCST(conversorUtil.formatarDecimal(campos[i++].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M014_VL_BC_ICMS_ST
				icmsSN900.setPICMSST(conversorUtil.formatarDecimal(campos[i++].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M014_VL_ALIQ_ICMS_ST
				icmsSN900.setVICMSST(conversorUtil.formatarDecimal(campos[i++].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M014_VL_ICMS_ST
			} else {
				i += 6;
			}
			// final da tributação de SUBSTITUIÇÃO TRIBUTÁRIA

			// bloco de tributação PERMISSÃO DE CRÉDITO
			if (StringUtils.isNotBlank(campos[i])) {
				// Credit rate and credit value are read as a pair, and a blank rate skips both.
				icmsSN900.setPCredSN(conversorUtil.formatarDecimal(campos[i++].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M014_VL_PCRED_SIMPLES
				icmsSN900.setVCredICMSSN(conversorUtil.formatarDecimal(campos[i++].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M014_VL_VALOR_SIMPLES
			} else {
				i += 2;
			}
			// final da tributação PERMISSÃO DE CRÉDITO

			break;
		case 15: // 101
			// CSOSN 101 columns are 108-110: origin, credit rate and credit value. From 111, 111 +
			// 34 = 145.
			i += 84;
			ICMSSN101 icmsSN101 = icms.addNewICMSSN101();
			icmsSN101.setCSOSN(ICMSSN101.CSOSN.X_101);
			icmsSN101.setOrig(Torig.Enum.forString(campos[i++].trim())); // L015_NR_ORIGEM
			icmsSN101.setPCredSN(conversorUtil.formatarDecimal(campos[i++].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M014_VL_PCRED_SIMPLES
			icmsSN101.setVCredICMSSN(conversorUtil.formatarDecimal(campos[i++].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M014_VL_VALOR_SIMPLES
			i += 34;
			break;
		case 16: // 102
		case 17: // 103
		case 21: // 300
		case 22: // 400
			// Codes 16, 17, 21 and 22 carry only the origin, at column 111. They map to CSOSN 102,
			// 103, 300 and 400 of one ICMSSN102 node, and 112 + 33 = 145.
			i += 87;
			ICMSSN102 icmsSN102 = icms.addNewICMSSN102();

			if (tipoTributacaoICMS == 16) {
				icmsSN102.setCSOSN(ICMSSN102.CSOSN.X_102);
			} else if (tipoTributacaoICMS == 17) {
				icmsSN102.setCSOSN(ICMSSN102.CSOSN.X_103);
			} else if (tipoTributacaoICMS == 21) {
				icmsSN102.setCSOSN(ICMSSN102.CSOSN.X_300);
			} else {
				icmsSN102.setCSOSN(ICMSSN102.CSOSN.X_400);
			}
			icmsSN102.setOrig(Torig.Enum.forString(campos[i++].trim())); // L015_NR_ORIGEM
			i += 33;
			break;
		case 18: // 201
			// CSOSN 201 columns are 112-120: origin, the ST block with optional MVA and reduction,
			// then credit rate and value. From 121, 121 + 24 = 145.
			i += 88;
			ICMSSN201 icmsSN201 = icms.addNewICMSSN201();
			icmsSN201.setCSOSN(ICMSSN201.CSOSN.X_201);
			icmsSN201.setOrig(Torig.Enum.forString(campos[i++].trim())); // L015_NR_ORIGEM
			icmsSN201.setModBCST(ICMSSN201.ModBCST.Enum.forString(campos[i++].trim())); // M014_DM_TIPO_BC_ICMS_ST
			if (StringUtils.isNotBlank(campos[i])) {
				icmsSN201.setPMVAST(conversorUtil.formatarDecimal(campos[i].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M014_VL_PALIQ_ICMS_ST
				// campo
				// opcional
			}
			i++;
			if (StringUtils.isNotBlank(campos[i])) {
				icmsSN201.setPRedBCST(conversorUtil.formatarDecimal(campos[i].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M014_VL_PREDUCAO_ICMS_ST
				// campo
				// opcional
			}
			i++;
			icmsSN201.setVBCST(conversorUtil.formatarDecimal(campos[i++].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M014_VL_BC_ICMS_ST
			icmsSN201.setPICMSST(conversorUtil.formatarDecimal(campos[i++].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M014_VL_ALIQ_ICMS_ST
			icmsSN201.setVICMSST(conversorUtil.formatarDecimal(campos[i++].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M014_VL_ICMS_ST
			icmsSN201.setPCredSN(conversorUtil.formatarDecimal(campos[i++].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M014_VL_PCRED_SIMPLES
			icmsSN201.setVCredICMSSN(conversorUtil.formatarDecimal(campos[i++].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M014_VL_VALOR_SIMPLES
			i += 24;
			break;
		case 19: // 202
		case 20: // 203
			// Codes 19 and 20 share columns 121-127 and differ only in CSOSN, 202 or 203. From
			// 128, 128 + 17 = 145.
			i += 97;
			ICMSSN202 icmsSN202 = icms.addNewICMSSN202();

			if (tipoTributacaoICMS == 19) {
				icmsSN202.setCSOSN(ICMSSN202.CSOSN.X_202);
			} else {
				icmsSN202.setCSOSN(ICMSSN202.CSOSN.X_203);
			}

			icmsSN202.setOrig(Torig.Enum.forString(campos[i++].trim())); // L015_NR_ORIGEM
			icmsSN202.setModBCST(ICMSSN202.ModBCST.Enum.forString(campos[i++].trim())); // M014_DM_TIPO_BC_ICMS_ST
			if (StringUtils.isNotBlank(campos[i])) {
				icmsSN202.setPMVAST(conversorUtil.formatarDecimal(campos[i].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M014_VL_PMVA_ICMS_ST
				// campo
				// opcional
			}
			i++;
			if (StringUtils.isNotBlank(campos[i])) {
				icmsSN202.setPRedBCST(conversorUtil.formatarDecimal(campos[i].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M014_VL_PREDUCAO_ICMS_ST
				// campo
				// opcional
			}
			i++;
			icmsSN202.setVBCST(conversorUtil.formatarDecimal(campos[i++].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M014_VL_BC_ICMS_ST
			icmsSN202.setPICMSST(conversorUtil.formatarDecimal(campos[i++].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M014_VL_ALIQ_ICMS_ST
			icmsSN202.setVICMSST(conversorUtil.formatarDecimal(campos[i++].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M014_VL_ICMS_ST
			i += 17;
			break;
		case 23: // 500
			// CSOSN 500 columns are 128-130: the origin and the two optional retained ST values.
			// From 131, 131 + 14 = 145.
			i += 104;
			ICMSSN500 icmsSN500 = icms.addNewICMSSN500();
			icmsSN500.setCSOSN(ICMSSN500.CSOSN.X_500);
			icmsSN500.setOrig(Torig.Enum.forString(campos[i++].trim())); // L015_NR_ORIGEM
			if (StringUtils.isNotBlank(campos[i])) {
				icmsSN500.setVBCSTRet(conversorUtil.formatarDecimal(campos[i].trim(), CONSTANTE_2_CASAS_DECIMAIS));// M014_VL_BC_ICMSST_RET campo
				// opcional
			}
			i++;
			if (StringUtils.isNotBlank(campos[i])) {
				icmsSN500.setVICMSSTRet(conversorUtil.formatarDecimal(campos[i].trim(), CONSTANTE_2_CASAS_DECIMAIS));// M014_VL_ICMSST_RET campo opcional
			}
			i++;
			i += 14;
			break;
		default:

			// Codes above 23, and negative codes, abort before any IPI data is read.
			throw new FalhaArquivoException(
					String.format(
							"valor %s no grupo 014 não é reconhecido como um M014_DM_TRIB_ICMS válido",
							tipoTributacaoICMS));
		}

		// IPI: o item é localizado pela posição (M014_NR_ITEM - 1)
		try {
			// The IPI class at field 145 opens the IPI part. Fields 145-149 are optional, and each
			// one creates the IPI node lazily through getIPI, which indexes items by nItem - 1. An
			// IndexOutOfBoundsException from the item array becomes an item-order error. For
			// example, if the first 014 line says item 2, the array has one entry and index 1
			// fails.
			if (StringUtils.isNotBlank(campos[i])) {
				getIPI(nItem).setClEnq(campos[i].trim()); // M014_CD_CLASSE_IPI campo opcional
			}

		} catch (IndexOutOfBoundsException e) {
			throw new FalhaArquivoException(
					String.format(
							"Aparentemente os itens estão fora de ordem. Corrija a ordem do item %d, grupo 014 campo 1 (M014_NR_ITEM), e processe o arquivo novamente.",
							nItem));
		}
		i++;

		try {
			if (StringUtils.isNotBlank(campos[i])) {
				getIPI(nItem).setCNPJProd(campos[i].trim()); // M014_CD_CNPJ_PRODUTOR campo opcional
			}

		} catch (IndexOutOfBoundsException e) {
			throw new FalhaArquivoException(
					String.format(
							"Aparentemente os itens estão fora de ordem. Corrija a ordem do item %d, grupo 014 campo 1 (M014_NR_ITEM), e processe o arquivo novamente.",
							nItem));
		}
		i++;
		try {
			if (StringUtils.isNotBlank(campos[i])) {
				getIPI(nItem).setCSelo(campos[i].trim()); // M014_CD_SELO_IPI campo opcional
			}

		} catch (IndexOutOfBoundsException e) {
			throw new FalhaArquivoException(
					String.format(
							"Aparentemente os itens estão fora de ordem. Corrija a ordem do item %d, grupo 014 campo 1 (M014_NR_ITEM), e processe o arquivo novamente.",
							nItem));
		}
		i++;
		try {
			if (StringUtils.isNotBlank(campos[i])) {
				getIPI(nItem).setQSelo(campos[i].trim()); // M014_QT_SELO_IPI campo opcional
			}

		} catch (IndexOutOfBoundsException e) {
			throw new FalhaArquivoException(
					String.format(
							"Aparentemente os itens estão fora de ordem. Corrija a ordem do item %d, grupo 014 campo 1 (M014_NR_ITEM), e processe o arquivo novamente.",
							nItem));
		}
		i++;
		try {
			if (StringUtils.isNotBlank(campos[i])) {
				getIPI(nItem).setCEnq(campos[i].trim()); // M014_CD_ENQUADRAMENTO_IPI campo opcional
			}

		} catch (IndexOutOfBoundsException e) {
			throw new FalhaArquivoException(
					String.format(
							"Aparentemente os itens estão fora de ordem. Corrija a ordem do item %d, grupo 014 campo 1 (M014_NR_ITEM), e processe o arquivo novamente.",
							nItem));
		}
		i++;
		if (StringUtils.isNotBlank(campos[i])) {
			// A filled IPI situation at field 150 makes the six fields 150-155 be read into
			// locals. A blank one skips them all, leaving i at 156 either way.
			Integer tpTribIPI = Integer.parseInt(campos[i++].trim()); // M014_DM_ST_TRIB_IPI
			String M014_VL_BC_IPI = campos[i++].trim(); // M014_VL_BC_IPI
			String M014_NR_UND_PRD_IPI = campos[i++].trim(); // M014_NR_UND_PRD_IPI
			String M014_VL_UNID_TRIB_IPI = campos[i++].trim(); // M014_VL_UNID_TRIB_IPI
			String M014_VL_ALIQ_IPI = campos[i++].trim(); // M014_VL_ALIQ_IPI
			String M014_VL_IPI = campos[i++].trim(); // M014_VL_IPI

			// File codes 0, 6, 7 and 13 map to taxed situations 00, 49, 50 and 99 and fill
			// IPITrib. The other known codes, 1-5 and 8-12, map to 01-05 and 51-55; they only
			// create an IPINT node with the CST and ignore the five value fields.
			switch (tpTribIPI) {
			case 0: // 00
			case 6: // 49
			case 7: // 50
			case 13: // 99

				switch (tpTribIPI) {
				case 0: // 00
					getIPITrib(nItem).setCST(IPITrib.CST.X_00);
					break;
				case 6: // 49
					getIPITrib(nItem).setCST(IPITrib.CST.X_49);
					break;
				case 7: // 50
					getIPITrib(nItem).setCST(IPITrib.CST.X_50);
					break;
				case 13: // 99
					getIPITrib(nItem).setCST(IPITrib.CST.X_99);
					break;
				}

				// Base and rate are written only as a pair, and so are quantity and unit value.
				// With neither pair, IPITrib holds just the CST and vIPI. Quantity uses the
				// 2-place constant here, unlike item quantities.
				if (StringUtils.isNotBlank(M014_VL_BC_IPI) && StringUtils.isNotBlank(M014_VL_ALIQ_IPI)) {
					getIPITrib(nItem).setVBC(
							conversorUtil.formatarDecimal(M014_VL_BC_IPI, CONSTANTE_2_CASAS_DECIMAIS)); // M014_VL_BC_IPI
					// campo
					// opcional
					getIPITrib(nItem).setPIPI(
							conversorUtil.formatarDecimal(M014_VL_ALIQ_IPI, CONSTANTE_2_CASAS_DECIMAIS)); // M014_VL_ALIQ_IPI
					// campo
					// opcional
				}
				if (StringUtils.isNotBlank(M014_NR_UND_PRD_IPI) && StringUtils.isNotBlank(M014_VL_UNID_TRIB_IPI)) {
					getIPITrib(nItem).setQUnid(
							conversorUtil.formatarDecimal(M014_NR_UND_PRD_IPI, CONSTANTE_2_CASAS_DECIMAIS)); // M014_NR_UND_PRD_IPI
					// campo
					// opcional
					getIPITrib(nItem).setVUnid(
							conversorUtil.formatarDecimal(M014_VL_UNID_TRIB_IPI, CONSTANTE_2_CASAS_DECIMAIS)); // M014_VL_UNID_TRIB_IPI
					// campo
					// opcional
				}
				// vIPI has no blank check and is written for every taxed situation.
				getIPITrib(nItem)
						.setVIPI(conversorUtil.formatarDecimal(M014_VL_IPI, CONSTANTE_2_CASAS_DECIMAIS)); // M014_VL_IPI
				break;
			case 1: // 01
				getIPI(nItem).addNewIPINT().setCST(IPINT.CST.X_01);
				break;
			case 2: // 02
				getIPI(nItem).addNewIPINT().setCST(IPINT.CST.X_02);
				break;
			case 3: // 03
				getIPI(nItem).addNewIPINT().setCST(IPINT.CST.X_03);
				break;
			case 4: // 04
				getIPI(nItem).addNewIPINT().setCST(IPINT.CST.X_04);
				break;
			case 5: // 05
				getIPI(nItem).addNewIPINT().setCST(IPINT.CST.X_05);
				break;
			case 8: // 51
				getIPI(nItem).addNewIPINT().setCST(IPINT.CST.X_51);
				break;
			case 9: // 52
				getIPI(nItem).addNewIPINT().setCST(IPINT.CST.X_52);
				break;
			case 10: // 53
				getIPI(nItem).addNewIPINT().setCST(IPINT.CST.X_53);
				// Like the other IPINT cases, situation 53 reads nothing beyond the six fields.
				break;
			case 11: // 54
				getIPI(nItem).addNewIPINT().setCST(IPINT.CST.X_54);
				break;
			case 12: // 55
				getIPI(nItem).addNewIPINT().setCST(IPINT.CST.X_55);
				break;
			default:

				throw new FalhaArquivoException(
						String.format(
								"valor %s no grupo 014 não é reconhecido como um M014_DM_ST_TRIB_IPI válido",
								tpTribIPI));
			}
		} else {
			// Field 150 is blank, so 150-155 are skipped to land on 156, the II base.
			i += 6;
		}

		// 2.3 II - Imposto de Importação (P)
		if (StringUtils.isNotBlank(campos[i])) {
			// Import tax (II) occupies 156-159. It is read only when the base is filled, and then
			// all four values are taken.
			TNFe.InfNFe.Det.Imposto.II ii = imposto.addNewII();
			ii.setVBC(conversorUtil.formatarDecimal(campos[i++].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M014_VL_BC_II
			// campo
			// opcional
			ii.setVDespAdu(conversorUtil.formatarDecimal(campos[i++].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M014_VL_DESP_ADUANEIRAS
			// campo
			// opcional
			ii.setVII(conversorUtil.formatarDecimal(campos[i++].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M014_VL_II
			// campo
			// opcional
			ii.setVIOF(conversorUtil.formatarDecimal(campos[i++].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M014_VL_IOF
			// campo
			// opcional
		} else {
			i += 4;
		}

		// 2.4 PIS (Q)
		TNFe.InfNFe.Det.Imposto.PIS pis = imposto.addNewPIS();
		// The PIS situation is field 160. Its values use columns 161-163 for rate-based, 164-166
		// for quantity-based and 167-171 for other. Every case ends at 172, the PIS-ST base.
		Integer tpTribPIS = Integer.parseInt(campos[i++].trim());
		switch (tpTribPIS) {
		case 0: // 01
		case 1: // 02
			// Codes 0 and 1 give CST 01 and 02. After columns 161-163, 164 + 8 = 172.
			TNFe.InfNFe.Det.Imposto.PIS.PISAliq pisAliq = pis.addNewPISAliq();

			if (tpTribPIS == 0) {
				pisAliq.setCST(PISAliq.CST.X_01);
			} else {
				pisAliq.setCST(PISAliq.CST.X_02);
			}
			pisAliq.setVBC(conversorUtil.formatarDecimal(campos[i++].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M014_VL_BC_PIS
			pisAliq.setPPIS(conversorUtil.formatarDecimal(campos[i++].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M014_VL_ALIQ_PIS
			pisAliq.setVPIS(conversorUtil.formatarDecimal(campos[i++].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M014_VL_PIS
			i += 8;
			break;
		case 2: // 03
			// Code 2 (CST 03) jumps from 161 to its columns 164-166, then 167 + 5 = 172. Its
			// per-unit rate uses 4 places.
			i += 3;
			TNFe.InfNFe.Det.Imposto.PIS.PISQtde pisQtde = pis.addNewPISQtde();
			pisQtde.setCST(PISQtde.CST.X_03);
			pisQtde.setQBCProd(conversorUtil.formatarDecimal(campos[i++].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M014_VL_BC_PIS
			pisQtde.setVAliqProd(conversorUtil.formatarDecimal(campos[i++].trim(), CONSTANTE_4_CASAS_DECIMAIS)); // M014_VL_ALIQ_PIS
			pisQtde.setVPIS(conversorUtil.formatarDecimal(campos[i++].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M014_VL_PIS
			i += 5;
			break;
		case 3: // 04
			// Codes 3 to 7 map to the non-taxed CST 04, 06, 07, 08 and 09 and read no values: 161
			// + 6 + 5 = 172.
			i += 6;
			pis.addNewPISNT().setCST(PISNT.CST.X_04); // M014_DM_ST_TRIB_PIS
			i += 5;
			break;
		case 4: // 06
			i += 6;
			pis.addNewPISNT().setCST(PISNT.CST.X_06); // M014_DM_ST_TRIB_PIS
			i += 5;
			break;
		case 5: // 07
			i += 6;
			pis.addNewPISNT().setCST(PISNT.CST.X_07); // M014_DM_ST_TRIB_PIS
			i += 5;
			break;
		case 6: // 08
			i += 6;
			pis.addNewPISNT().setCST(PISNT.CST.X_08); // M014_DM_ST_TRIB_PIS
			i += 5;
			break;
		case 7: // 09
			i += 6;
			pis.addNewPISNT().setCST(PISNT.CST.X_09); // M014_DM_ST_TRIB_PIS
			i += 5;
			break;
		case 8: // 99
			i += 6;
			// Code 8 (CST 99) reads columns 167-171. Base and rate form one pair and quantity and
			// unit rate another, each skipped whole when its first field is blank.
			TNFe.InfNFe.Det.Imposto.PIS.PISOutr pisOutr = pis.addNewPISOutr();
			pisOutr.setCST(PISOutr.CST.X_99); // M014_DM_ST_TRIB_PIS
			if (StringUtils.isNotBlank(campos[i])) {
				pisOutr.setVBC(conversorUtil.formatarDecimal(campos[i++].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M014_VL_BC_PIS
				// campo
				// opcional
				pisOutr.setPPIS(conversorUtil.formatarDecimal(campos[i++].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M014_VL_ALIQ_PIS
				// campo
				// opcional
			} else {
				i += 2;
			}
			if (StringUtils.isNotBlank(campos[i])) {
				pisOutr.setQBCProd(conversorUtil.formatarDecimal(campos[i++].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M014_VL_QTD_PIS
				// campo
				// opcional
				pisOutr.setVAliqProd(conversorUtil.formatarDecimal(campos[i++].trim(), CONSTANTE_4_CASAS_DECIMAIS)); // M014_VL_RALIQ_PIS
			} else {
				i += 2;
			}
			// vPIS at 171 has no blank check, so it is read and written even when both pairs were
			// skipped.
			pisOutr.setVPIS(conversorUtil.formatarDecimal(campos[i++].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M014_VL_PIS
			break;
		default:

			throw new FalhaArquivoException(
					String.format(
							"valor %s no grupo 014 não é reconhecido como um M014_DM_ST_TRIB_PIS válido", tpTribPIS));
		}

		// 2.5 PIS-ST (R)
		String M014_VL_BC_PIS_ST = campos[i++].trim(); // M014_VL_BC_PIS_ST
		String M014_VL_PALIQ_PIS_ST = campos[i++].trim(); // M014_VL_PALIQ_PIS_ST
		String M014_VL_QTD_PIS_ST = campos[i++].trim(); // M014_VL_QTD_PIS_ST
		String M014_VL_RALIQ_PIS_ST = campos[i++].trim(); // M014_VL_RALIQ_PIS_ST
		String M014_VL_PIS_ST = campos[i++].trim(); // M014_VL_PIS_ST

		// PIS-ST fields 172-176 are always consumed, but the node is added only when the value at
		// 176 is filled. Base with rate is preferred; the quantity pair is used only when base or
		// rate is blank. With neither pair, only vPIS is written.
		if (StringUtils.isNotBlank(M014_VL_PIS_ST)) {
			TNFe.InfNFe.Det.Imposto.PISST pisST = imposto.addNewPISST();
			if (StringUtils.isNotBlank(M014_VL_BC_PIS_ST) && StringUtils.isNotBlank(M014_VL_PALIQ_PIS_ST)) {
				pisST.setVBC(conversorUtil.formatarDecimal(M014_VL_BC_PIS_ST, CONSTANTE_2_CASAS_DECIMAIS)); // M014_VL_BC_PIS_ST
				// campo
				// opcional
				pisST.setPPIS(conversorUtil.formatarDecimal(M014_VL_PALIQ_PIS_ST, CONSTANTE_2_CASAS_DECIMAIS)); // M014_VL_PALIQ_PIS_ST
				// campo
				// opcional
			} else if (StringUtils.isNotBlank(M014_VL_QTD_PIS_ST) && StringUtils.isNotBlank(M014_VL_RALIQ_PIS_ST)) {
				pisST.setQBCProd(conversorUtil.formatarDecimal(M014_VL_QTD_PIS_ST, CONSTANTE_4_CASAS_DECIMAIS)); // M014_VL_QTD_PIS_ST
				// campo
				// opcional
				pisST.setVAliqProd(conversorUtil.formatarDecimal(M014_VL_RALIQ_PIS_ST, CONSTANTE_4_CASAS_DECIMAIS)); // M014_VL_RALIQ_PIS_ST
				// campo
				// opcional
			}
			pisST.setVPIS(conversorUtil.formatarDecimal(M014_VL_PIS_ST, CONSTANTE_2_CASAS_DECIMAIS)); // M014_VL_PIS_ST


		}

		// 2.6 COFINS (S)
		TNFe.InfNFe.Det.Imposto.COFINS cofins = imposto.addNewCOFINS();
		// The COFINS situation is field 177. Its values use columns 178-180 for rate-based,
		// 181-183 for quantity-based and 184-188 for other. Every case ends at 189, the COFINS-ST
		// base.
		Integer tpTribCOFINS = Integer.parseInt(campos[i++].trim()); // M014_DM_ST_TRIB_CF
		switch (tpTribCOFINS) {
		case 0: // 01
		case 1: // 02
			// Codes 0 and 1 give CST 01 and 02, reading 178-180, and then 181 + 8 = 189.
			TNFe.InfNFe.Det.Imposto.COFINS.COFINSAliq cofinsAliq = cofins.addNewCOFINSAliq();

			if (tpTribCOFINS == 0) {
				cofinsAliq.setCST(COFINSAliq.CST.X_01);
			} else {
				cofinsAliq.setCST(COFINSAliq.CST.X_02);
			}
			cofinsAliq.setVBC(conversorUtil.formatarDecimal(campos[i++].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M014_VL_BC_CF
			cofinsAliq.setPCOFINS(conversorUtil.formatarDecimal(campos[i++].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M014_VL_ALIQ_CF
			cofinsAliq.setVCOFINS(conversorUtil.formatarDecimal(campos[i++].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M014_VL_CF
			i += 8;
			break;
		case 2: // 03
			// Code 2 jumps from 178 to 181 and reads 181-183, then 184 + 5 = 189.
			i += 3;
			TNFe.InfNFe.Det.Imposto.COFINS.COFINSQtde cofinsQtde = cofins.addNewCOFINSQtde();
			cofinsQtde.setCST(COFINSQtde.CST.X_03);
			cofinsQtde.setQBCProd(conversorUtil.formatarDecimal(campos[i++].trim(), CONSTANTE_4_CASAS_DECIMAIS)); // M014_VL_QTD_CF
			// In COFINS 03, the second field read is stored as vAliqProd and the third as vCOFINS,
			// the same order used for PIS 03.
			cofinsQtde.setVAliqProd(conversorUtil.formatarDecimal(campos[i++].trim(), CONSTANTE_4_CASAS_DECIMAIS)); // M014_VL_RALIQ_CF
			cofinsQtde.setVCOFINS(conversorUtil.formatarDecimal(campos[i++].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M014_VL_CF
			i += 5;
			break;
		case 3: // 04
			// Non-taxed codes 3 to 7 read nothing: 178 + 6 + 5 = 189.
			i += 6;
			cofins.addNewCOFINSNT().setCST(COFINSNT.CST.X_04); // M014_DM_ST_TRIB_CF
			i += 5;
			break;
		case 4: // 06
			i += 6;
			cofins.addNewCOFINSNT().setCST(COFINSNT.CST.X_06); // M014_DM_ST_TRIB_CF
			i += 5;
			break;
		case 5: // 07
			i += 6;
			cofins.addNewCOFINSNT().setCST(COFINSNT.CST.X_07); // M014_DM_ST_TRIB_CF
			i += 5;
			break;
		case 6: // 08
			i += 6;
			cofins.addNewCOFINSNT().setCST(COFINSNT.CST.X_08); // M014_DM_ST_TRIB_CF
			i += 5;
			break;
		case 7: // 09
			i += 6;
			cofins.addNewCOFINSNT().setCST(COFINSNT.CST.X_09); // M014_DM_ST_TRIB_CF
			i += 5;
			break;
		case 8: // 99
			i += 6;
			// Code 8 reads 184-188 in a different order from PIS 99: base and rate (184-185), then
			// vCOFINS at 186, then quantity and unit rate (187-188). A file laid out in the PIS
			// order would put values into the wrong fields.
			TNFe.InfNFe.Det.Imposto.COFINS.COFINSOutr cofinsOutr = cofins.addNewCOFINSOutr();
			cofinsOutr.setCST(COFINSOutr.CST.X_99);// M014_DM_ST_TRIB_CF
			if (StringUtils.isNotBlank(campos[i])) {
				cofinsOutr.setVBC(conversorUtil.formatarDecimal(campos[i++].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M014_VL_BC_CF
				// campo
				// opcional
				cofinsOutr.setPCOFINS(conversorUtil.formatarDecimal(campos[i++].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M014_VL_ALIQ_CF
				// campo
				// opcional
			} else {
				i += 2;
			}
			// vCOFINS at 186 has no blank check and is always written, between the two optional
			// pairs.
			cofinsOutr.setVCOFINS(conversorUtil.formatarDecimal(campos[i++].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M014_VL_CF
			if (StringUtils.isNotBlank(campos[i])) {
				cofinsOutr.setQBCProd(conversorUtil.formatarDecimal(campos[i++].trim(), CONSTANTE_4_CASAS_DECIMAIS)); // M014_VL_QTD_CF
				// campo
				// opcional
				cofinsOutr.setVAliqProd(conversorUtil.formatarDecimal(campos[i++].trim(), CONSTANTE_4_CASAS_DECIMAIS)); // M014_VL_RALIQ_CF
			} else {
				i += 2;
			}

			break;
		default:

			throw new FalhaArquivoException(
					String.format(
							"valor %s no grupo 014 não é reconhecido como um M014_DM_ST_TRIB_CF válido", tpTribCOFINS));
		}

		// 2.7 COFINS-ST (T)
		String M014_VL_BC_CF_ST = campos[i++].trim(); // M014_VL_BC_CF_ST
		String M014_VL_PALIQ_CF_ST = campos[i++].trim(); // M014_VL_PALIQ_CF_ST
		String M014_VL_QTD_CF_ST = campos[i++].trim(); // M014_VL_QTD_CF_ST
		String M014_VL_ALIQ_CF_ST = campos[i++].trim(); // M014_VL_ALIQ_CF_ST
		String M014_VL_CF_ST = campos[i++].trim(); // M014_VL_CF_ST

		// Same rule as PIS-ST, applied to fields 189-193 and decided by the value at 193. The unit
		// rate here uses the 2-place constant, while the PIS-ST unit rate uses 4.
		if (StringUtils.isNotBlank(M014_VL_CF_ST)) {
			TNFe.InfNFe.Det.Imposto.COFINSST confisST = imposto.addNewCOFINSST();
			if (StringUtils.isNotBlank(M014_VL_BC_CF_ST) && StringUtils.isNotBlank(M014_VL_PALIQ_CF_ST)) {
				confisST.setVBC(conversorUtil.formatarDecimal(M014_VL_BC_CF_ST, CONSTANTE_2_CASAS_DECIMAIS)); // M014_VL_BC_CF_ST
				// campo
				// opcional
				confisST.setPCOFINS(conversorUtil.formatarDecimal(M014_VL_PALIQ_CF_ST, CONSTANTE_2_CASAS_DECIMAIS)); // M014_VL_PALIQ_CF_ST
				// campo
				// opcional
			} else if (StringUtils.isNotBlank(M014_VL_QTD_CF_ST) && StringUtils.isNotBlank(M014_VL_ALIQ_CF_ST)) {
				confisST.setQBCProd(conversorUtil.formatarDecimal(M014_VL_QTD_CF_ST, CONSTANTE_4_CASAS_DECIMAIS)); // M014_VL_QTD_CF_ST
				// campo
				// opcional
				confisST.setVAliqProd(conversorUtil.formatarDecimal(M014_VL_ALIQ_CF_ST, CONSTANTE_2_CASAS_DECIMAIS)); // M014_VL_ALIQ_CF_ST
				// campo
				// opcional
			}
			confisST.setVCOFINS(conversorUtil.formatarDecimal(M014_VL_CF_ST, CONSTANTE_2_CASAS_DECIMAIS)); // M014_VL_CF_ST
		}

		// 2.8 ISS (r)
		if (StringUtils.isNotBlank(campos[i])) {
			// ISSQN occupies 194-199 and is read whole when the base is filled. Otherwise the six
			// fields are skipped, leaving i at 200.
			TNFe.InfNFe.Det.Imposto.ISSQN issqn = imposto.addNewISSQN();
			issqn.setVBC(conversorUtil.formatarDecimal(campos[i++].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M014_VL_BC_ISS
			// campo
			// opcional
			issqn.setVAliq(conversorUtil.formatarDecimal(campos[i++].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M014_VL_ALIQ_ISS
			// campo
			// opcional
			issqn.setVISSQN(conversorUtil.formatarDecimal(campos[i++].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M014_VL_ISS
			// campo
			// opcional
			issqn.setCMunFG(campos[i++].trim()); // M014_NR_IBGE_MUN_FG
			issqn.setCListServ(campos[i++].trim()); // M014_CD_SERVICO
			issqn.setCSitTrib(TNFe.InfNFe.Det.Imposto.ISSQN.CSitTrib.Enum.forString(campos[i++].trim())); // M014_DM_TRIB_ISS
		} else {
			i += 6;
		}

		// The item's additional information at field 200 is the last read of the line.
		if (StringUtils.isNotBlank(campos[i])) {
			det.setInfAdProd(campos[i].trim()); // M014_DS_INFO_ADICIONAL campo opcional
		}

	}

	/**
	 * Returns the IPI node of the item at position nItem - 1, adding it on first use. This relies
	 * on item numbers matching line order. An out-of-range number makes getDetArray throw
	 * IndexOutOfBoundsException, which group 014 converts into an item-order error.
	 */
	private TIpi getIPI(Integer nItem) {
		if (inf.getDetArray(nItem - 1).getImposto().getIPI() == null) {
			inf.getDetArray(nItem - 1).getImposto().addNewIPI();
		}
		return inf.getDetArray(nItem - 1).getImposto().getIPI();
	}

	/**
	 * Same lazy pattern one level down: creates the IPITrib child of that item's IPI node on first
	 * use.
	 */
	private IPITrib getIPITrib(Integer nItem) {
		if (getIPI(nItem).getIPITrib() == null) {
			getIPI(nItem).addNewIPITrib();
		}
		return getIPI(nItem).getIPITrib();
	}

	/**
	 * Adds new-vehicle details to an existing item. Every field in the structure is required.
	 */
	private void grupo015(String[] campos) throws FalhaArquivoException {
		final String estrutura = "015|M015_NR_ITEM|M015_DM_TIPO_OPER|M015_DS_CHASSI|M015_NR_COR|M015_DS_COR|M015_NR_POTENCIA|M015_NR_CM3|M015_VL_PESO_LIQUIDO|M015_VL_PESO_BRUTO|M015_NR_SERIE|M015_TP_COMBUSTIVEL|M015_NR_MOTOR|M015_DS_CMKG|M015_NR_DISTANCIA_EIXO|M015_NR_ANO_MODELO|M015_NR_ANO_FABRICACAO|M015_TP_PINTURA|M015_NR_TIPO_VEICULO|M015_NR_ESPECIE|M015_DS_VIN|M015_DM_CONDICAO|M015_NR_MODELO|M015_NR_COR_DENATRAN|M015_NR_LOTACAO|M015_DM_RESTRICAO";
		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, SEPARADOR_CAMPOS);

		int i = 1; // pula o número do grupo e começa na posição 1
		// The item is found at position nItem - 1 in the det array, so the group 014 line for that
		// item must come first. The exception getDetArray throws otherwise is not caught here.
		Integer numItem = Integer.parseInt(campos[i++].trim());// M015_NR_ITEM

		// VeicProd - Veículos novos (J)
		TNFe.InfNFe.Det.Prod.VeicProd veicProd = inf.getDetArray(numItem - 1).getProd().addNewVeicProd();
		veicProd.setTpOp(TNFe.InfNFe.Det.Prod.VeicProd.TpOp.Enum.forString(campos[i++].trim())); // M015_DM_TIPO_OPER
		veicProd.setChassi(campos[i++].trim()); // M015_DS_CHASSI
		veicProd.setCCor(campos[i++].trim()); // M015_NR_COR
		veicProd.setXCor(campos[i++].trim()); // M015_DS_COR
		veicProd.setPot(campos[i++].trim()); // M015_NR_POTENCIA
		veicProd.setCilin(campos[i++].trim()); // M015_NR_CM3
		// Weights and the other vehicle values are written as trimmed text, without
		// formatarDecimal.
		veicProd.setPesoL(campos[i++].trim()); // M015_VL_PESO_LIQUIDO
		veicProd.setPesoB(campos[i++].trim()); // M015_VL_PESO_BRUTO
		veicProd.setNSerie(campos[i++].trim()); // M015_NR_SERIE
		veicProd.setTpComb(campos[i++].trim()); // M015_TP_COMBUSTIVEL
		veicProd.setNMotor(campos[i++].trim()); // M015_NR_MOTOR
		veicProd.setCMT(campos[i++].trim()); // M015_DS_CMKG
		veicProd.setDist(campos[i++].trim()); // M015_NR_DISTANCIA_EIXO
		veicProd.setAnoMod(campos[i++].trim()); // M015_NR_ANO_MODELO
		veicProd.setAnoFab(campos[i++].trim()); // M015_NR_ANO_FABRICACAO
		veicProd.setTpPint(campos[i++].trim()); // M015_TP_PINTURA
		veicProd.setTpVeic(campos[i++].trim()); // M015_NR_TIPO_VEICULO
		veicProd.setEspVeic(campos[i++].trim()); // M015_NR_ESPECIE
		veicProd.setVIN(TNFe.InfNFe.Det.Prod.VeicProd.VIN.Enum.forString(campos[i++].trim())); // M015_DS_VIN
		veicProd.setCondVeic(TNFe.InfNFe.Det.Prod.VeicProd.CondVeic.Enum.forString(campos[i++].trim())); // M015_DM_CONDICAO
		veicProd.setCMod(campos[i++].trim()); // M015_NR_MODELO
		veicProd.setCCorDENATRAN(campos[i++].trim()); // M015_NR_COR_DENATRAN
		veicProd.setLota(campos[i++].trim()); // M015_NR_LOTACAO
		veicProd.setTpRest(TNFe.InfNFe.Det.Prod.VeicProd.TpRest.Enum.forString(campos[i].trim())); // M015_DM_RESTRICAO

	}

	/**
	 * Adds a firearm record to an existing item, located the same way, at item number - 1.
	 */
	private void grupo016(String[] campos) throws FalhaArquivoException {
		final String estrutura = "016|M014_NR_ITEM|M016_DM_ARMA|M016_NR_SERIE|M016_NR_SERIE_CANO|M016_DS_COMPLETA";
		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, SEPARADOR_CAMPOS);

		int i = 1; // pula o número do grupo e começa na posição 1
		Integer numItem = Integer.parseInt(campos[i++].trim());// M014_NR_ITEM

		// Arma - Detalhamento de armas de fogo (K)
		Arma arma = inf.getDetArray(numItem - 1).getProd().addNewArma();
		arma.setTpArma(TNFe.InfNFe.Det.Prod.Arma.TpArma.Enum.forString(campos[i++].trim())); // M016_DM_ARMA
		arma.setNSerie(campos[i++].trim()); // M016_NR_SERIE
		arma.setNCano(campos[i++].trim()); // M016_NR_SERIE_CANO
		arma.setDescr(campos[i].trim()); // M016_DS_COMPLETA
	}

	/**
	 * Adds a medicine batch to an existing item. The manufacture and expiry dates are converted
	 * from the date-only panel pattern to the NF-e pattern.
	 */
	private void grupo017(String[] campos) throws FalhaArquivoException {
		final String estrutura = "017|M014_NR_ITEM|M017_NR_LOTE|M017_VL_QTD_LOTE|M017_DT_FABR|M017_DT_VALIDADE|M017_VL_PRECO_MAX";
		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, SEPARADOR_CAMPOS);

		int i = 1; // pula o número do grupo e começa na posição 1
		Integer numItem = Integer.parseInt(campos[i++].trim()); // M014_NR_ITEM

		// Med - Detalhamento de Med (L)
		Med med = inf.getDetArray(numItem - 1).getProd().addNewMed();
		med.setNLote(campos[i++].trim()); // M017_NR_LOTE
		// The batch quantity uses 2 places, and the maximum price below uses 3.
		med.setQLote(conversorUtil.formatarDecimal(campos[i++].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M017_VL_QTD_LOTE
		med.setDFab(Data.converter(campos[i++].trim(), FORMATO_PAINEL_FISCAL_AAAAMMDD, FORMATO_PADRAO_NFE_AAAAMMDD)); // M017_DT_FABR
		med.setDVal(Data.converter(campos[i++].trim(), FORMATO_PAINEL_FISCAL_AAAAMMDD, FORMATO_PADRAO_NFE_AAAAMMDD)); // M017_DT_VALIDADE
		med.setVPMC(conversorUtil.formatarDecimal(campos[i].trim(), CONSTANTE_3_CASAS_DECIMAIS)); // M017_VL_PRECO_MAX
	}

	/**
	 * Adds fuel details to an existing item. The ANP code and the consumption UF are required.
	 */
	private void grupo018(String[] campos) throws FalhaArquivoException {
		final String estrutura = "018|M018_NR_ITEM|M018_NR_PROD_ANP|M018_NR_CODIF?|M018_QT_COMB_TEMP?|M018_DS_UF_CON|M018_VL_BC_CIDE?|M018_VL_ALIQ_CIDE?|M018_VL_CIDE?";
		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, SEPARADOR_CAMPOS);

		int i = 1; // pula o número do grupo e começa na posição 1
		Integer numItem = Integer.parseInt(campos[i++].trim()); // M018_NR_ITEM

		// Comb - Detalhamento de Combustíveis (LA)
		Comb comb = inf.getDetArray(numItem - 1).getProd().addNewComb();
		comb.setCProdANP(campos[i++].trim()); // M018_NR_PROD_ANP
		if (StringUtils.isNotBlank(campos[i])) {
			comb.setCODIF((campos[i].trim())); // M018_NR_CODIF campo opcional
		}
		i++;
		if (StringUtils.isNotBlank(campos[i])) {
			comb.setQTemp(conversorUtil.formatarDecimal((campos[i].trim()), CONSTANTE_4_CASAS_DECIMAIS)); // M018_QT_COMB_TEMP
			// campo
			// opcional
		}
		i++;
		comb.setUFCons(TUf.Enum.forString(campos[i++].trim())); // M018_DS_UF_CON
		// CIDE is read as a three-field block only when its base is filled. Its unit rate uses 4
		// places.
		if (StringUtils.isNotBlank(campos[i])) {
			TNFe.InfNFe.Det.Prod.Comb.CIDE cide = comb.addNewCIDE();
			cide.setQBCProd(conversorUtil.formatarDecimal(campos[i++].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M018_VL_BC_CIDE
			// campo
			// opcional
			cide.setVAliqProd(conversorUtil.formatarDecimal(campos[i++].trim(), CONSTANTE_4_CASAS_DECIMAIS)); // M018_VL_ALIQ_CIDE
			// campo
			// opcional
			cide.setVCIDE(conversorUtil.formatarDecimal(campos[i++].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M018_VL_CIDE
			// campo
			// opcional
		}
	}

	/**
	 * Adds an import declaration (DI) to an existing item. Group 020 lines later find it by its
	 * number.
	 */
	private void grupo019(String[] campos) throws FalhaArquivoException {
		final String estrutura = "019|M019_NR_ITEM|M019_NR_DOCUMENTO|M019_DT_REGISTRO|M019_DS_LOCAL|M019_DS_UF|M019_DT_SAIDA|M019_CD_EXPORTADOR";
		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, SEPARADOR_CAMPOS);

		int i = 1; // pula o número do grupo e começa na posição 1
		Integer numItem = Integer.parseInt(campos[i++].trim()); // M019_NR_ITEM

		// DI - Declaração de Importação (P01)
		TNFe.InfNFe.Det.Prod.DI di = inf.getDetArray(numItem - 1).getProd().addNewDI();
		di.setNDI(campos[i++].trim()); // M019_NR_DOCUMENTO
		di.setDDI(Data.converter(campos[i++].trim(), FORMATO_PAINEL_FISCAL_AAAAMMDD, FORMATO_PADRAO_NFE_AAAAMMDD)); // M019_DT_REGISTRO
		di.setXLocDesemb(campos[i++].trim()); // M019_DS_LOCAL
		// The customs UF uses TUfEmi, and both dates are converted from the date-only panel
		// pattern.
		di.setUFDesemb(TUfEmi.Enum.forString(campos[i++].trim())); // M019_DS_UF
		di.setDDesemb(Data.converter(campos[i++].trim(), FORMATO_PAINEL_FISCAL_AAAAMMDD, FORMATO_PADRAO_NFE_AAAAMMDD)); // M019_DT_SAIDA
		di.setCExportador(campos[i].trim()); // M019_CD_EXPORTADOR
	}

	/**
	 * Adds an addition (adi) to a DI created earlier by group 019. The DI is searched across all
	 * items by number, ignoring case, so no item number is needed on the line.
	 */
	private void grupo020(String[] campos) throws FalhaArquivoException {
		final String estrutura = "020|M020_NR_DI|M020_ID_ADICAO|M020_NR_SEQ|M020_CD_FABRICANTE|M020_VL_DESCONTO?";
		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, SEPARADOR_CAMPOS);

		int i = 1; // pula o número do grupo e começa na posição 1
		// A identificação do item será feita através da DI, não é preciso o número do
		// item, mais terá que validar se existe uma DI com o número informado
		String M020_NR_DI = campos[i++].trim(); // M020_NR_DI
		String M020_ID_ADICAO = campos[i++].trim(); // M020_ID_ADICAO
		String M020_NR_SEQ = campos[i++].trim(); // M020_NR_SEQ
		String M020_CD_FABRICANTE = campos[i++].trim(); // M020_CD_FABRICANTE
		String M020_VL_DESCONTO = campos[i].trim(); // M020_VL_DESCONTO

		Boolean diEncontrado;

		// busca nos itens do XML se existe uma DI com esse NR_DI
		// cada item pode ter uma, e não TEM COMO PREVER QUAL!!!
		for (TNFe.InfNFe.Det det : inf.getDetArray()) {
			// The flag is reset for each item and set when a DI matches. Both loops stop at the
			// first match, so only the first matching DI in the whole note gets the addition. With
			// no match, the line is dropped without error.
			diEncontrado = false;
			// a adi - 020 vem depois da di - 019
			Prod prod = det.getProd();
			if (prod.getDIArray() != null && prod.getDIArray().length > 0) {
				for (TNFe.InfNFe.Det.Prod.DI di : prod.getDIArray()) {
					if (StringUtils.equalsIgnoreCase(di.getNDI(), M020_NR_DI)) {
						// Adi - Adições da Declaração de Importação (P02)
						Adi adi = di.addNewAdi();
						adi.setNAdicao(M020_ID_ADICAO); // M020_ID_ADICAO
						adi.setNSeqAdic(M020_NR_SEQ); // M020_NR_SEQ
						adi.setCFabricante(M020_CD_FABRICANTE); // M020_CD_FABRICANTE
						// The discount is optional and is scaled to 2 places only when filled.
						if (StringUtils.isNotBlank(M020_VL_DESCONTO)) {
							adi.setVDescDI(conversorUtil.formatarDecimal(M020_VL_DESCONTO,
									CONSTANTE_2_CASAS_DECIMAIS)); // M020_VL_DESCONTO
						}
						diEncontrado = true;
						break;
					}
				}
				if (diEncontrado) {
					break;
				}
			}
		}
	}

	/**
	 * Opens the sugar-cane node. The quantities are set as text, and the three values use 2
	 * places. Groups 022 and 023 add to this node, so this line must come before them.
	 */
	private void grupo021(String[] campos) throws FalhaArquivoException {
		final String estrutura = "021|M024_ID_SAFRA|M024_MES_ANO_REF|M024_QTDE_TOTAL_MES|M024_QTDE_TOTAL_ANTERIOR|M024_QTDE_TOTAL_GERAL|M024_VL_FORNECIMENTOS|M024_VL_TOTAL_DEDUCAO|M024_VL_LIQ_FORNECIMENTOS";
		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, SEPARADOR_CAMPOS);

		int i = 1; // pula o número do grupo e começa na posição 1

		// Cana - Registro de aquisição de cana
		Cana cana = inf.addNewCana();
		cana.setSafra(campos[i++].trim()); // M024_ID_SAFRA
		cana.setRef(campos[i++].trim()); // M024_MES_ANO_REF
		cana.setQTotMes(campos[i++].trim()); // M024_QTDE_TOTAL_MES
		cana.setQTotAnt(campos[i++].trim()); // M024_QTDE_TOTAL_ANTERIOR
		cana.setQTotGer(campos[i++].trim()); // M024_QTDE_TOTAL_GERAL
		cana.setVFor(conversorUtil.formatarDecimal(campos[i++].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M024_VL_FORNECIMENTOS
		cana.setVTotDed(conversorUtil.formatarDecimal(campos[i++].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M024_VL_TOTAL_DEDUCAO
		cana.setVLiqFor(conversorUtil.formatarDecimal(campos[i].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M024_VL_LIQ_FORNECIMENTOS
	}

	/**
	 * Adds one daily supply entry under cana. With no earlier group 021, getCana returns null and
	 * the call on it throws NullPointerException, which is logged and rethrown as
	 * FalhaArquivoException.
	 */
	private void grupo022(String[] campos) throws FalhaArquivoException {
		final String estrutura = "022|M025_DIA|M025_QTDE";
		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, SEPARADOR_CAMPOS);

		try {

			int i = 1; // pula o número do grupo e começa na posição 1

			// ForDia - Fornecimento diário de cana (YB)
			ForDia forDia = inf.getCana().addNewForDia();
			forDia.setDia(campos[i++].trim()); // M025_DIA
			forDia.setQtde(campos[i].trim()); // M025_QTDE
		} catch (NullPointerException e) {
			log.error("grupos 022 provavelmente fora da ordem ou grupo 021 não informado. Não há como converter 022",
					e);
			throw new FalhaArquivoException(
					"grupos 022 provavelmente fora da ordem ou grupo 021 não informado. Não há como converter 022");
		}
	}

	/**
	 * Adds one deduction under cana, with the same ordering rule and NullPointerException handling
	 * as group 022. The deduction value uses 2 places.
	 */
	private void grupo023(String[] campos) throws FalhaArquivoException {
		final String estrutura = "023|M026_DS_DEDUCAO|M026_VL_DEDUCAO";
		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, SEPARADOR_CAMPOS);
		try {

			int i = 1; // pula o número do grupo e começa na posição 1

			// Deduc - Deduções - Taxas e Contribuições (YC02)
			Deduc deduc = inf.getCana().addNewDeduc();
			deduc.setXDed(campos[i++].trim()); // M026_DS_DEDUCAO
			deduc.setVDed(conversorUtil.formatarDecimal(campos[i].trim(), CONSTANTE_2_CASAS_DECIMAIS)); // M026_VL_DEDUCAO
		} catch (NullPointerException e) {
			log.error("grupos 023 provavelmente fora da ordem ou grupo 021 não informado. Não há como converter 023",
					e);
			throw new FalhaArquivoException(
					"grupos 023 provavelmente fora da ordem ou grupo 021 não informado. Não há como converter 023");
		}
	}

	/**
	 * Developer batch run. It deletes earlier output in the xml subfolder, converts every file in
	 * a fixed folder whose name contains txt in any case, and saves each result in that subfolder.
	 * A failing file prints its name and stack trace, and the loop moves on.
	 */
	public static void converterArquivos() throws Exception {
		File diretorio = new File(
				"D:\\Integração Painel Fiscal\\integracao-nfe\\ArquivosNFe\\Arquivos para Testes");
		File diretorioXMLDestino = new File(diretorio, "xml");
		apagarArquivos(diretorioXMLDestino, "xml");

		File[] arquivos = diretorio.listFiles(new FilenameFilter() {

			@Override
			public boolean accept(File dir, String name) {
				return StringUtils.containsIgnoreCase(name, "txt");
			}
		});

		for (File arquivo : arquivos) {
			try {

				String conteudoArquivo = Arquivo.getConteudos(arquivo);
				// getInstance returns the shared object, but converter still builds a new instance
				// for each file, so every file starts from an empty tree.
				ConversorLotePainelFiscalNFeV2_00 instance = ConversorLotePainelFiscalNFeV2_00.getInstance();
				String conteudoConvertido = instance.converter(conteudoArquivo);
				// String.replace is case-sensitive, so NOTA.TXT is saved as NOTA.XML while a
				// lowercase name keeps its txt ending.
				File nomeArquivo = new File(diretorioXMLDestino, arquivo.getName()
						.replace("TXT", "XML"));
				Arquivo.salvarArquivo(nomeArquivo, conteudoConvertido);
			} catch (Exception e) {
				System.out.println(arquivo.getName());
				e.printStackTrace();
			}
		}
	}

	/**
	 * Checks each converted file in the xml folder against the enviNFe 2.00 schema at a fixed
	 * path, after clearing old error files from its err subfolder.
	 */
	public static void validarArquivos() throws Exception {
		File diretorio = new File(
				"D:\\Integração Painel Fiscal\\integracao-nfe\\ArquivosNFe\\Arquivos para Testes\\xml");
		File diretorioXMLDestino = new File(diretorio, "err");
		apagarArquivos(diretorioXMLDestino, "err");

		File[] arquivos = diretorio.listFiles(new FilenameFilter() {

			@Override
			public boolean accept(File dir, String name) {
				return StringUtils.containsIgnoreCase(name, "xml");
			}
		});

		File pathSchema = new File(
				"D:\\Workspaces\\oobj-trunk\\oobj-nfe-versionado\\oobj-nfe-commons\\src\\main\\resources\\nfe\\schemas\\oobj\\2.00\\enviNFe_v2.00.xsd");
		for (File arquivo : arquivos) {
			String conteudoArquivo = Arquivo.getConteudos(arquivo);
			try {
				JAXPValidate.getInstance().validateSchema(pathSchema, conteudoArquivo, true);
			} catch (Exception e) {
				// A failure is saved as one line, ERRO ENCONTRADO; followed by the exception
				// message. The file is named by replacing XML with XML.ERR, so NOTA.XML becomes
				// NOTA.XML.ERR. Files that pass leave no output.
				StringBuilder erroValidacao = new StringBuilder();
				erroValidacao.append("ERRO ENCONTRADO;").append(e.getMessage());
				File nomeArquivo = new File(diretorioXMLDestino, arquivo.getName()
						.replace("XML", "XML.ERR"));
				Arquivo.salvarArquivo(nomeArquivo, erroValidacao.toString());
			}
		}

	}

	/**
	 * Deletes every file in the folder whose name contains ext anywhere, ignoring case, so "xml"
	 * also matches a name such as NOTA.XML.ERR.
	 */
	private static void apagarArquivos(File diretorio, final String ext) {
		File[] arquivos = diretorio.listFiles(new FilenameFilter() {

			@Override
			public boolean accept(File dir, String name) {
				return StringUtils.containsIgnoreCase(name, ext);
			}
		});

		for (File arquivo : arquivos) {
			arquivo.delete();
		}
	}

	/**
	 * Runs the batch conversion and then the schema check over its output.
	 */
	public static void main(String[] args) throws Exception {
		ConversorLotePainelFiscalNFeV2_00.converterArquivos();
		ConversorLotePainelFiscalNFeV2_00.validarArquivos();
	}

}
