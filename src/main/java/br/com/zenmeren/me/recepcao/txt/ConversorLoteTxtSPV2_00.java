package br.com.zenmeren.me.recepcao.txt;

import br.com.zenmeren.conversor.txt.ConversorTxtXml;
import br.com.zenmeren.conversor.txt.FalhaArquivoException;
import br.com.zenmeren.me.recepcao.ConversorUtil;
import br.com.zenmeren.nfe.CtesNFE;
import br.com.zenmeren.nfe.EnviNFeDocument;
import br.com.zenmeren.nfe.TAmb;
import br.com.zenmeren.nfe.TCodUfIBGE;
import br.com.zenmeren.nfe.TEmailCopia;
import br.com.zenmeren.nfe.TEnderEmi;
import br.com.zenmeren.nfe.TEndereco;
import br.com.zenmeren.nfe.TEnviNFe;
import br.com.zenmeren.nfe.TFinNFe;
import br.com.zenmeren.nfe.TIpi;
import br.com.zenmeren.nfe.TLocal;
import br.com.zenmeren.nfe.TMod;
import br.com.zenmeren.nfe.TNFe;
import br.com.zenmeren.nfe.TProtNFe;
import br.com.zenmeren.nfe.TRetConsReciNFe;
import br.com.zenmeren.nfe.TUf;
import br.com.zenmeren.nfe.TUfEmi;
import br.com.zenmeren.nfe.TVeiculo;
import br.com.zenmeren.nfe.TVerNFe;
import br.com.zenmeren.nfe.Torig;
import br.com.zenmeren.nfe.util.XmlBeanUtil;
import br.com.zenmeren.util.config.Config;
import br.com.zenmeren.util.config.ConfigPool;
import br.inf.portalfiscal.nfe2_00.RetConsReciNFeDocument;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Converts one normalized TXT batch, one pipe-separated line per group, into an enviNFe XML
 * document. Each instance holds the state of a single conversion: the document, the current NF-e
 * and the item, DI, volume and reference counters. Use a new instance per batch, which is what
 * converter does.
 */
public class ConversorLoteTxtSPV2_00 extends ConversorTxtXml {

	/**
	 * The document, the batch, the single NFe and its infNFe are created together when the object
	 * is built. Every group method writes into this one tree, so each batch produces exactly one
	 * NF-e.
	 */
	private final EnviNFeDocument enviDoc = EnviNFeDocument.Factory.newInstance();
	private final TEnviNFe          envi = enviDoc.addNewEnviNFe();
	private final TNFe.InfNFe       inf = envi.addNewNFe().addNewInfNFe();
	
	/**
	 * Shared by all instances. It only logs, so conversions do not share any state through it.
	 */
	private static Logger log = Logger.getLogger(ConversorLoteTxtSPV2_00.class);
    
	/**
	 * Exactly fourteen digits and nothing else. grupoF and grupoG use this to decide whether the
	 * first field is a CNPJ or the start of the address.
	 */
	private static String padraoCnpj = "[0-9]{14}";
	
	/**
	 * The configuration returned here is discarded. _converter2_00 looks the mapping up again when
	 * it completes the delimiters.
	 */
	public ConversorLoteTxtSPV2_00(){
		mapCampos();
	}
	
	@Override
	protected Config mapCampos() {
		return ConfigPool.getConfig("map-campos-txtsp-V2_00");
	}
	
    // índice do item (det) em preenchimento
    private int sizeDet = 0;
    
    /**
     * Walks the normalized lines in order and sends each one to the handler for its group. Order
     * matters: most handlers attach to the node created by an earlier group, or to the item
     * selected by sizeDet. A line whose group name is not listed is ignored without an error.
     */
    protected String _converterTxtNormalizado(String conteudoOriginal, String conteudoNormalizado, long idLote) throws FalhaArquivoException  {
        //separa as linhas para montar o xml
        String[] linhas =  conteudoNormalizado.split("[\\r\\n]+");
        
        // The batch id is written before any line is read, so it is present even when the file has
        // no groups.
        envi.setIdLote( new Long( idLote).toString() );
        
        // i is the zero-based position of the line. The error message below reports i-1.
        for (int i = 0; i < linhas.length; i++) {
        
        	//atribui a String[] os campos de cada linha para pegar o grupo para a verificação seguinte
        	String[] campos = StringUtils.splitPreserveAllTokens(linhas[i], "|");
    		String grupo = campos[0];

    		try {
            	// Header lines are accepted and produce nothing. Most group names also accept an
            	// upper-case letter suffix, such as B20a and B20A.
            	if(grupo.equals("NOTA FISCAL")||grupo.equals("NOTAFISCAL"))
            		;
            	else if(grupo.equals("A")) 
                	grupoA(campos);
                else if(grupo.equals("B")) 
                	grupoB(campos);
                else if(grupo.equals("B13")) 
                	grupoB13(campos);
                else if(grupo.equals("B14")) 
                	grupoB14(campos);
                else if(grupo.equals("B20a")||grupo.equals("B20A")) 
                	grupoB20a(campos);
                else if(grupo.equals("B20d")||grupo.equals("B20D")) 
                	grupoB20d(campos);
                else if(grupo.equals("B20e")||grupo.equals("B20E")) 
                	grupoB20e(campos);
                else if(grupo.equals("B20i")||grupo.equals("B20I")) 
                	grupoB20i(campos);
                else if(grupo.equals("B20j")||grupo.equals("B20J")) 
                	grupoB20j(campos);
                else if(grupo.equals("B15")) 
                	grupoB15(campos);
                else if(grupo.equals("C")) 
                	grupoC(campos);
                else if(grupo.equals("C02")) 
                	grupoC02(campos);
                else if(grupo.equals("C02a")||grupo.equals("C02A")) 
                	grupoC02a(campos);
                else if(grupo.equals("C05")) 
                	grupoC05(campos);
                else if(grupo.equals("E")) 
                	grupoE(campos);
                else if(grupo.equals("E02")) 
                	grupoE02(campos);
                else if(grupo.equals("E03")) 
                	grupoE03(campos);
                else if(grupo.equals("E05")) 
                	grupoE05(campos);
                else if(grupo.equals("F")) 
                	grupoF(campos);
                else if(grupo.equals("F02")) 
                	grupoF02(campos);
                else if(grupo.equals("F02a")||grupo.equals("F02A")) 
                	grupoF02a(campos);
                else if(grupo.equals("G")) 
                	grupoG(campos);
                else if(grupo.equals("G02")) 
                	grupoG02(campos);
                else if(grupo.equals("G02a")||grupo.equals("G02A")) 
                	grupoG02a(campos);
                else if(grupo.equals("H")) 
                	grupoH(campos);
                else if(grupo.equals("I")) {
                	grupoI(campos);
        	         // sizeDI counts the I18 lines of the current item. I25 uses sizeDI-1, the DI
        	         // added most recently.
        	         sizeDI = 0;
                }else if(grupo.equals("I18")) {
                	grupoI18(campos);
                	// Counted only after grupoI18 succeeds, so a failed DI does not move the
                	// index.
                	sizeDI++;
                }else if(grupo.equals("I25")) 
                	grupoI25(campos);
                else if(grupo.equals("J")) 
                	grupoJ(campos);
                else if(grupo.equals("K")) 
                	grupoK(campos);
                else if(grupo.equals("L")) 
                	grupoL(campos);
                else if(grupo.equals("L01")) 
                	grupoL01(campos);
                else if(grupo.equals("L105")) 
                	grupoL105(campos);
                else if(grupo.equals("M")) 
                	grupoM(campos);
                else if(grupo.equals("N")) 
                	grupoN(campos);
                else if(grupo.equals("N02")) 
                	grupoN02(campos);
                else if(grupo.equals("N03")) 
                	grupoN03(campos);
                else if(grupo.equals("N04")) 
                	grupoN04(campos);
                else if(grupo.equals("N05")) 
                	grupoN05(campos);
                else if(grupo.equals("N06")) 
                	grupoN06(campos);
                else if(grupo.equals("N07")) 
                	grupoN07(campos);
                else if(grupo.equals("N08")) 
                	grupoN08(campos);
                else if(grupo.equals("N09")) 
                	grupoN09(campos);
                else if(grupo.equals("N10")) 
                	grupoN10(campos);
                else if(grupo.equals("N10a")||grupo.equals("N10A")) 
                	grupoN10a(campos);
                else if(grupo.equals("N10b")||grupo.equals("N10B")) 
                	grupoN10b(campos);
                else if(grupo.equals("N10c")||grupo.equals("N10C")) 
                	grupoN10c(campos);
                else if(grupo.equals("N10d")||grupo.equals("N10D")) 
                	grupoN10d(campos);
                else if(grupo.equals("N10e")||grupo.equals("N10E")) 
                	grupoN10e(campos);
                else if(grupo.equals("N10f")||grupo.equals("N10F")) 
                	grupoN10f(campos);
                else if(grupo.equals("N10g")||grupo.equals("N10G")) 
                	grupoN10g(campos);
                else if(grupo.equals("N10h")||grupo.equals("N10H")) 
                	grupoN10h(campos);
                else if(grupo.equals("O")) 
                	grupoO(campos);
                else if(grupo.equals("O07")) 
                	grupoO07(campos);
                else if(grupo.equals("O10")) 
                	grupoO10(campos);
                else if(grupo.equals("O11")) 
                	grupoO11(campos);
                else if(grupo.equals("O08")) 
                	grupoO08(campos);
                else if(grupo.equals("P")) 
                	grupoP(campos);
                else if(grupo.equals("U")) 
                	grupoU(campos);
                else if(grupo.equals("Q")) 
                	grupoQ(campos);
                else if(grupo.equals("Q02")) 
                	grupoQ02(campos);
                else if(grupo.equals("Q03")) 
                	grupoQ03(campos);
                else if(grupo.equals("Q04")) 
                	grupoQ04(campos);
                else if(grupo.equals("Q05")) 
                	grupoQ05(campos);
                else if(grupo.equals("Q07")) 
                	grupoQ07(campos);
                else if(grupo.equals("Q10")) 
                	grupoQ10(campos);
                else if(grupo.equals("R")) 
                	grupoR(campos);
                else if(grupo.equals("R02")) 
                	grupoR02(campos);
                else if(grupo.equals("R04")) 
                	grupoR04(campos);
                else if(grupo.equals("S")) 
                	grupoS(campos);
                else if(grupo.equals("S02")){
                	grupoS02(campos);
                	sizeDet++;
                }else if(grupo.equals("S03")){
                	grupoS03(campos);
                	sizeDet++;
                }else if(grupo.equals("S04")){
                	grupoS04(campos);
                	sizeDet++;
                }else if(grupo.equals("S05")){
                	grupoS05(campos);
                	sizeDet++;
                }else if(grupo.equals("S07")) 
                	grupoS07(campos);
                else if(grupo.equals("S09")) 
                	grupoS09(campos);
                else if(grupo.equals("T")) 
                	grupoT(campos);
                else if(grupo.equals("T02")){
                	grupoT02(campos);
                	// T02 and T04 close the item again after T has moved sizeDet back. The counter
                	// ends one past the item, just as it was after S02-S05.
                	sizeDet++;
                }else if(grupo.equals("T04")){
                	grupoT04(campos);
                	sizeDet++;
                }else if(grupo.equals("W")) 
                	grupoW(campos);
                else if(grupo.equals("W02")) 
                	grupoW02(campos);
                else if(grupo.equals("W17")) 
                	grupoW17(campos);
                else if(grupo.equals("W23")) 
                	grupoW23(campos);
                else if(grupo.equals("X")) 
                	grupoX(campos);
                else if(grupo.equals("X03")) 
                	grupoX03(campos);
                else if(grupo.equals("X04")) 
                	grupoX04(campos);
                else if(grupo.equals("X05")) 
                	grupoX05(campos);
                else if(grupo.equals("X11")) 
                	grupoX11(campos);
                else if(grupo.equals("X18")) 
                	grupoX18(campos);
                else if(grupo.equals("X22")) 
                	grupoX22(campos);
                else if(grupo.equals("OOBJTRANSP")) 
                	grupoOOBJTRANSP(campos);
                else if(grupo.equals("X26")){
				    grupoX26(campos);
				    // sizeVol counts the X26 volumes. X33 attaches its seal to volume sizeVol-1,
				    // the one added most recently.
				    sizeVol++;
				}else if(grupo.equals("X33")) 
					grupoX33(campos);
                else if(grupo.equals("Y")) 
                	grupoY(campos);
                else if(grupo.equals("Y02")) 
                	grupoY02(campos);
                else if(grupo.equals("Y07")) 
                	grupoY07(campos);
                else if(grupo.equals("Z")) 
                	grupoZ(campos);
                else if(grupo.equals("Z04")) 
                	grupoZ04(campos);
                else if(grupo.equals("Z07")) 
                	grupoZ07(campos);
                else if(grupo.equals("Z10")) 
                	grupoZ10(campos);
                else if(grupo.equals("ZA")) 
                	grupoZA(campos);
                else if(grupo.equals("ZB")) 
                	grupoZB(campos);
                else if(grupo.equals("ZC01")) 
                	grupoZC01(campos);
				else if(grupo.equals("ZC04")) 
                	grupoZC04(campos);
				else if(grupo.equals("ZC10")) 
                	grupoZC10(campos);
				else if(grupo.equals("OOBJBOL")) 
					grupoOOBJBOL(campos);
				else if(grupo.equals("OOBJBOL01")) 
                	grupoOOBJBOL01(campos);
                
              } catch (FalhaArquivoException e) {
	        	  // A FalhaArquivoException from a handler already carries a message about the
	        	  // group, so it is rethrown without wrapping.
	        	  throw e;
	          } catch (Exception e) {
	        	  // Any other runtime failure, such as a missing field, a bad enum value or a bad
	        	  // number, is reported against the previous line. The likely cause is a group
	        	  // that should have followed that line and was not sent.
	        	  int linha = (i-1);
	        	  String message = String.format("erro pr\ufffdximo \ufffd linha %s do arquivo. Provavelmente o grupo que deveria seguir a ela n\ufffdo foi informado: %s", linha, e.getMessage());
	              log.debug(message, e);
	        	  // The message has no format specifiers, so String.format returns it unchanged.
	        	  // The cause is kept for the stack trace.
	        	  throw new FalhaArquivoException(String.format(message), e);
	          }
        }
        
       // The whole batch, with its single NF-e, is returned as XML text.
       return XmlBeanUtil.xmlText(enviDoc);
    }

	/**
	 * Normalizes the raw text in a fixed order, then converts it. Delimiter completion needs the
	 * field map and runs after the X03 reordering, so the padding applies to the final field
	 * order. The email, export and empty-Z04 steps then see complete lines. The raw text is passed
	 * on as well.
	 */
	private String _converter2_00(String conteudoTxt, long idLote) throws FalhaArquivoException {
		String conteudoOriginal = conteudoTxt;
		conteudoTxt = tratarX03InvertidoSenior(conteudoTxt);
		conteudoTxt = completarDelimitadores(conteudoTxt, mapCampos());
		conteudoTxt = tratarEmailZ04(conteudoTxt);
		conteudoTxt = tratarNotaExportacao(conteudoTxt);
		conteudoTxt = tratarZ04Vazios(conteudoTxt);
		
	    return _converterTxtNormalizado(conteudoOriginal, conteudoTxt, idLote);
	}
	
	/**
	 * Entry point. It creates a fresh converter for each call, so counters and the XML tree never
	 * leak between batches.
	 */
	public static String converter(String conteudoTxt, long idLote) throws FalhaArquivoException{
	        return new ConversorLoteTxtSPV2_00()._converter2_00( conteudoTxt, idLote);
	}
	
    /**
     * Group A sets the layout version of the batch. versao is the only field read; id is accepted
     * by the layout and left unused.
     */
    private void grupoA(String campos[]) throws FalhaArquivoException{
    	
    	//O grupo é referente aos dados da versão do leiaute e identificador de aplicação.
    	
    	String estrutura = "A|versao|id?";
    	// Fields marked with "?" may be empty. The others are checked as mandatory before anything
    	// is written.
    	ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
    	
    	//Informar a versão do schema para o lote de envio da NF-e.
    	envi.setVersao(TVerNFe.Enum.forString(campos[1].trim()));    

    }

    /**
     * Group B creates the ide node. Groups B13-B20j, B15 and E attach to inf.getIde(), so B must
     * come before them or they fail with a NullPointerException.
     */
    private void grupoB(String campos[]) throws FalhaArquivoException {
    	
    	//Grupo referente as informações de identificação da nota fiscal eletrônica NF-e
    	
        String estrutura = "B|cUF|cNF?|natOp|indPag|mod?|serie|nNF|dEmi?|dSaiEnt?|hSaiEnt?|tpNF?|cMunFG|tpImp|tpEmis?|cDV?|tpAmb?|finNFe|procEmi?|verProc?|dhCont?|xJust?";
    	ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
    	
    	//Criação das informações de identificação da Nota fiscal eletrônica
    	TNFe.InfNFe.Ide ide = inf.addNewIde();
    	// i walks the fields in layout order. Every field, used or not, must advance i by exactly
    	// one to keep the later positions aligned.
    	int i = 1;
    	//Informe o código da UF (IBGE)
    	ide.setCUF(TCodUfIBGE.Enum.forString(campos[i++].trim()));
    	//Informe o código numérico. 
    	if(StringUtils.isNotBlank(campos[i])) ide.setCNF(campos[i].trim());
    	// Moved outside the if, so an empty cNF still consumes its position.
    	i++;
    	//Informe a natureza da operação.
    	ide.setNatOp(campos[i++]);
    	//Indicador da forma de pagamento
    	ide.setIndPag(TNFe.InfNFe.Ide.IndPag.Enum.forString(campos[i++].trim()));
    	//Código de modelo do Documento Fiscal. 
        if( StringUtils.isNotBlank(campos[i]) && !campos[i].equals( CtesNFE.MODELO_NFE ) )
            throw new FalhaArquivoException("Modelo inv\ufffdlido: "+campos[i]+". Deve ser informado '55'");
    	// The model is always written as 55. A blank field is accepted; any other non-blank value
    	// has already been rejected above.
    	ide.setMod(TMod.X_55);
    	// A blank mod field still consumes its position here.
    	i++;
    	//Série do Documento Fiscal. 
    	ide.setSerie(campos[i++]);
    	//Informe o número do Documento Fiscal
    	ide.setNNF(new Integer(campos[i++].trim()).toString());
    	//Informe a data de emissão do Documento Fiscal no formato AAAA-MM-DD. 
    	i++;
    	//Informe a data de saida ou  de entrada da mercadoria/produto no formato AAAA-MM-DD.
    	i++;
    	//Informe a hora de saida ou da entrada da mercadoria/produto no formato HH:MM:SS
    	i++;
    	//Informe o tipo de Documento Fiscal: 0-entrada;1-saida
    	if(StringUtils.isNotBlank(campos[i])) ide.setTpNF(TNFe.InfNFe.Ide.TpNF.Enum.forString(campos[i].trim()));
    	// Always advanced, whether or not tpNF was set.
    	i++;
    	//Código do Município de Ocorrência do Fato Gerador
    	ide.setCMunFG(campos[i++]);
    	//Informe o formato de impressão do DANFE:1-Retrato;2-Paisagem
    	ide.setTpImp(TNFe.InfNFe.Ide.TpImp.Enum.forString(campos[i++].trim()));
    	//Informe o tipo de emissão da NF-e:1-Normal; 2-Contingência FS;3-Contingência SCAN; 4-Contingência DPEC;5-Contingência FS-DA. 
    	if(StringUtils.isNotBlank(campos[i])){
    		// tpEmis goes on the batch, not the ide. The value "3" is never written, and a blank
    		// field leaves it unset.
    		if( StringUtils.isNotBlank(campos[i]) && !campos[i].equals("3") )
    			envi.setTpEmis(TEnviNFe.TpEmis.Enum.forString(campos[i].trim()));
    	}
    	// Advanced whether or not tpEmis was set.
    	i++;
    	//Informe o dígito verificador da chave de acesso
    	if(StringUtils.isNotBlank(campos[i])) ide.setCDV(campos[i]);
    	i++;
    	//Informe o tipo de ambiente:1-Produção;2-Homologação. 
    	if( StringUtils.isNotBlank( campos[i] ) ) envi.setTpAmb( TAmb.Enum.forString( campos[i].trim() ) );
    	i++;
    	//Informe a finalidade da emissão da NF-e: 1-NF-e normal; 2-NF-e complementar;3-NF-e de ajuste; 4-Devolução. 
    	ide.setFinNFe( TFinNFe.Enum.forString( campos[i++].trim() ) );
    	//Processo de emissão da NF-e (não utilizado)
    	i++;
    	//Identificador da versão do processo de emissão da NF-e. 
    	i++;
        //Entrada em contingência 
    	if( StringUtils.isNotBlank( campos[i] ) ) ide.setDhCont(campos[i] );
    	// dhCont and xJust are optional and are copied only when not blank.
    	i++;
    	//Justificativa da entrada em contingência
    	if( StringUtils.isNotBlank( campos[i] ) ) ide.setXJust(campos[i] );
    }

    //Quantidade de NF referenciadas
    private int sizeRefNF = 0;
    
    /**
     * Adds a reference to another NF-e by its access key. It needs group B first; without it
     * getIde() is null and the NullPointerException is turned into a file error.
     */
    private void grupoB13(String campos[]) throws FalhaArquivoException{
    	
    	String estrutura = "B13|refNFe";
    	ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
    	
    	try{
    	//Preenchimento das informações das NF referenciadas
    	inf.getIde().addNewNFref().setRefNFe(campos[1]);
    		// Counted only after the reference was added, so the counter matches the number of
    		// NFref entries.
    		sizeRefNF++;
    	}catch(NullPointerException e){
    		log.error("Erro na convers\ufffdo do grupo 'B13': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'B'", e);
    		throw new FalhaArquivoException("Erro na convers\ufffdo do grupo 'B13': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'B'");
	     }
    }

    /**
     * Adds a reference to a paper NF (refNF) and counts it like B13.
     */
    private void grupoB14(String campos[]) throws FalhaArquivoException {
    	
    	//Grupo de informações da NF emitida ou recebida pelo produtor

        String estrutura = "B14|cUF|AAMM|CNPJ|mod|serie|nNF";
    	ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
    	
    	try {
    		TNFe.InfNFe.Ide.NFref.RefNF refNF = inf.getIde().addNewNFref().addNewRefNF();
    		int i = 1;
    		//Informe o código da UF (IBGE)
    		refNF.setCUF( TCodUfIBGE.Enum.forString(campos[i++].trim() ) );
    		//Informe o ano e o mês de emissão da NF-e de origem. 
    		refNF.setAAMM(campos[i++]);
    		//Informe o CNPJ do emitente. 
    		refNF.setCNPJ(campos[i++]);
    		//Informe o modelo da NF de origem. 
    		refNF.setMod(TNFe.InfNFe.Ide.NFref.RefNF.Mod.Enum.forString(campos[i++].trim()));
    		//Informe a série do documento fiscal. 
    		refNF.setSerie(campos[i++]);
    		//Informe o nº do documento fiscal
    		refNF.setNNF(campos[i]);
    		// Counted only when every field was set without error.
    		sizeRefNF++;
    	}catch(NullPointerException e){
    		log.error("Erro na convers\ufffdo do grupo 'B14': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'B'", e);
    		throw new FalhaArquivoException("Erro na convers\ufffdo do grupo 'B14': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'B'");
	     }
    }

    /**
     * Adds a producer NF reference (refNFP). sizeRefNF is not advanced here. The B20d or B20e line
     * that follows reads the entry at sizeRefNF and advances it.
     */
    private void grupoB20a(String campos[]) throws FalhaArquivoException {
    	
    	//Grupo de informações da NF de produtor referenciada

        String estrutura = "B20a|cUF|AAMM|IE|mod|serie|nNF";
    	ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
    	
    	try {
    	TNFe.InfNFe.Ide.NFref.RefNFP refNFP = inf.getIde().addNewNFref().addNewRefNFP();
    	int i = 1;
		//Informe o código da UF (IBGE)
		refNFP.setCUF( TCodUfIBGE.Enum.forString(campos[i++].trim() ) );
		//Informe o ano e o mês de emissão da NF-e de origem.
		refNFP.setAAMM(campos[i++]);
		//Informe a Inscrição Estadual do emitente. 
		refNFP.setIE(campos[i++]);
		//Informe o modelo da NF de origem. 
		refNFP.setMod(TNFe.InfNFe.Ide.NFref.RefNFP.Mod.Enum.forString(campos[i++].trim()));
		//Informe a Série da NF de origem. 
		refNFP.setSerie(campos[i++]);
		//Informe o número da NF de origem. 
		refNFP.setNNF(campos[i]);
    	}catch(NullPointerException e){
    		log.error("Erro na convers\ufffdo do grupo 'B20a': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'B'", e);
    		throw new FalhaArquivoException("Erro na convers\ufffdo do grupo 'B20a': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'B'");
	     }
    }
    
    /**
     * Sets the CNPJ on the refNFP at position sizeRefNF and moves the counter past it. A blank
     * CNPJ leaves both the entry and the counter unchanged.
     */
    private void grupoB20d(String campos[]) throws FalhaArquivoException {
    	
    	//CNPJ do emitente da NF de produtor referenciada
    	
        String estrutura = "B20d|CNPJ";
		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");

		try{
		//Informe o CNPJ do emitente. 
		if(StringUtils.isNotBlank(campos[1])) inf.getIde().getNFrefArray(sizeRefNF++).getRefNFP().setCNPJ(campos[1]);
    	}catch(NullPointerException e){
    		log.error("Erro na convers\ufffdo do grupo 'B20d': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'B20a'", e);
    		throw new FalhaArquivoException("Erro na convers\ufffdo do grupo 'B20d': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'B20a'");
	     }
		
    }

    /**
     * CPF alternative to B20d. It follows the same rule: it uses the entry at sizeRefNF, and
     * advances only when the CPF is not blank.
     */
    private void grupoB20e(String campos[]) throws FalhaArquivoException {
    	
    	//Grupo de informações da NF de produtor  

		String estrutura = "B20e|CPF";
 		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");

 		try{
 		//informe o CPF do emitente 
		if(StringUtils.isNotBlank(campos[1])) inf.getIde().getNFrefArray(sizeRefNF++).getRefNFP().setCPF(campos[1]);
		
		 		}catch(NullPointerException e){
		    		log.error("Erro na convers\ufffdo do grupo 'B20e': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'B20a'", e);
		    		throw new FalhaArquivoException("Erro na convers\ufffdo do grupo 'B20e': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'B20a'");
			     }
    }

    /**
     * Adds a reference to a CT-e by its key. sizeRefNF is not changed.
     */
    private void grupoB20i(String campos[]) throws FalhaArquivoException {
    	
    	//Referenciamento do CT-e correlacionado

		String estrutura = "B20i|refCTe";
 		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");

 		try{
		//Informe a chave de acesso do CT-e
			inf.getIde().addNewNFref().setRefCTe(campos[1]);
	    	}catch(NullPointerException e){
	    		log.error("Erro na convers\ufffdo do grupo 'B20i': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'B'", e);
	    		throw new FalhaArquivoException("Erro na convers\ufffdo do grupo 'B20i': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'B'");
		     }
    }

    /**
     * Adds a reference to a fiscal coupon (ECF). sizeRefNF is not changed.
     */
    private void grupoB20j(String campos[]) throws FalhaArquivoException {
    	
    	//Referenciamento do cupom fiscal (ECF)

		String estrutura = "B20j|mod|nECF|nCOO";
 		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");

 		try{
			//Informe do cupom fiscal referenciado
			TNFe.InfNFe.Ide.NFref.RefECF refECF = inf.getIde().addNewNFref().addNewRefECF();
			int i = 1;
			//Informe 2B-Cupom Fiscal 
			refECF.setMod(TNFe.InfNFe.Ide.NFref.RefECF.Mod.Enum.forString(campos[i++].trim()));
			//Informe Número de ordem sequencial do ECF 
			refECF.setNECF(campos[i++]);
			//Informe Número do Contador de Ordem de Operação 
			refECF.setNCOO(campos[i]);
			}catch(NullPointerException e){
	    		log.error("Erro na convers\ufffdo do grupo 'B20j': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'B'", e);
	    		throw new FalhaArquivoException("Erro na convers\ufffdo do grupo 'B20j': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'B'");
		     }
    }
    
    /**
     * Creates the emailCopia node. Group E later adds the recipient's address to it or creates it
     * when absent, so B15 must come before E to be merged.
     */
    private void grupoB15(String campos[]) throws FalhaArquivoException {
    	
    	//Informe dos emails que devem receber a cópia da NF-e.

		String estrutura = "B15|listaEmails|enviarDanfe?|tipo?";
 		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");

 		try{
 		int i = 1;
 		TEmailCopia email = inf.getIde().addNewEmailCopia();
 		//Informe Lista de e-mails
 		String listaEmails = campos[i++];
 		try{
 			// The address list is validated trimmed but stored as sent.
 			ConversorUtil.getInstance().validarListaEmailTXT(listaEmails.trim());
 		}catch (FalhaArquivoException e) {
 			// The validator's message is replaced with one that names the field and the group. The
 			// original cause is not attached.
 			throw new FalhaArquivoException(String.format("Lista de emails '%s' do campo 'listaEmails' no grupo 'B15' n\ufffdo \ufffd v\ufffdlida", listaEmails));
 		
 		}
 		email.setListaEmails(listaEmails);
 		//Informe se deverá ser enviado ou não o e-mail com o Danfe para o destinatário da NF-e 
 		if(StringUtils.isNotBlank(campos[i])) email.addNewEnviarDanfe();
 		i++;
 		//Informe o Tipo de email:0-NFe 1-Cce 2-Cancelamento
 		if(StringUtils.isNotBlank(campos[i])) email.setTipo(TEmailCopia.Tipo.Enum.forString(campos[i].trim()));
	      }catch(NullPointerException e){
	    		log.error("Erro na convers\ufffdo do grupo 'B15': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'B'", e);
	    		throw new FalhaArquivoException("Erro na convers\ufffdo do grupo 'B15': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'B'");
		     }
    }

	/**
	 * Created in field-declaration order, right after inf. The emit node exists from construction,
	 * so C, C02, C02a and C05 need no earlier group.
	 */
	private final TNFe.InfNFe.Emit               emit = inf.addNewEmit();
	
   /**
    * Emitter data. IE is always written, as an empty string when the field is whitespace-only,
    * while the other optional fields are omitted when blank.
    */
   private void grupoC(String campos[]) throws FalhaArquivoException {
	   
	   //Informe dos dados do Emitente
       
	    String estrutura = "C|xNome|xFant?|IE?|IEST?|IM?|CNAE?|CRT";
		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
		
		int i = 1;
		//Informe a Razão Social ou o Nome do emitente. Para pessoa física informe o nome e o sobrenome. 
		emit.setXNome(campos[i++]);
		//Informe o nome de fantasia
		if(StringUtils.isNotBlank(campos[i])) emit.setXFant(campos[i]);
		i++;
		//Inscrição Estadual do emitente; vazia quando não informada
		if( StringUtils.isWhitespace( campos[i] ) ) emit.setIE( "" );
		else emit.setIE(campos[i]);
		i++;
		//Inscrição Estadual do Substituto Tributário
		if(StringUtils.isNotBlank(campos[i])) emit.setIEST(campos[i]);
		i++;
		//Informe a Inscrição Municipal do Prestador de serviços
		if(StringUtils.isNotBlank(campos[i])) emit.setIM(campos[i]);
		i++;
		//- Informe  o  CNAE  Fiscal. 

		if(StringUtils.isNotBlank(campos[i])) emit.setCNAE(campos[i]);
		i++;
		//- 1=Simples Nacional;2=Simples Nacional, excesso sublimite de receita bruta; 3=Regime Normal 
		emit.setCRT(TNFe.InfNFe.Emit.CRT.Enum.forString(campos[i].trim()));
    }

    /**
     * Sets the emitter CNPJ only when the field is not blank.
     */
    private void grupoC02(String campos[]) throws FalhaArquivoException {
    	
    	//Informe do CNPJ do contribuinte

    	String estrutura = "C02|CNPJ";
		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
		
    	//- Informe o  CNPJ do emitente. 
    	if(StringUtils.isNotBlank(campos[1])) emit.setCNPJ(campos[1]);
    }
    
    private void grupoC02a(String campos[]) throws FalhaArquivoException {
    	
    	//Informe do CPF do contribuinte

    	String estrutura = "C02a|CPF";
		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
		
    	//- Informe o  CPF do emitente. 
    	if(StringUtils.isNotBlank(campos[1])) emit.setCPF(campos[1]);
    }

    /**
     * Emitter address. CEP may be blank here even though the layout lists it as mandatory. cPais
     * and xPais must match the enumerations of TEnderEmi.
     */
    private void grupoC05(String campos[]) throws FalhaArquivoException {
    	
    	//Informe dos dados do endereço do emissor
    	
    	String estrutura = "C05|xLgr|nro|xCpl?|xBairro|cMun|xMun|UF|CEP|cPais?|xPais?|fone?";
		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
		
    	//Informe a criação do endereço do emissor.
    	TEnderEmi ender = emit.addNewEnderEmit();
    	int i = 1;
    	//Informe o logradouro do endereço do emissor
    	ender.setXLgr(campos[i++]);
    	//Informe o número do endereço do emissor
    	ender.setNro(campos[i++]);
    	//Informe o complemento do endereço do emissor
    	if(StringUtils.isNotBlank(campos[i])) ender.setXCpl(campos[i]);
    	i++;
    	//Informe o bairro do endereço do emissor
    	ender.setXBairro(campos[i++]);
    	//Informe o código do município do emissor (IBGE)
    	ender.setCMun(campos[i++]);
    	//Informe o nome do município do endereço do emissor
    	ender.setXMun(campos[i++]);
    	//Informe a Unidade da Federação.
    	ender.setUF(TUfEmi.Enum.forString(campos[i++].trim()));
    	//Informe o código do CEP do endereço do emissor
    	if(StringUtils.isNotBlank(campos[i])) ender.setCEP(campos[i]);
    	i++;
    	//Informe o código do país do emissor (Tabela bacen)
    	if(StringUtils.isNotBlank(campos[i])) ender.setCPais(TEnderEmi.CPais.Enum.forString(campos[i].trim()));
    	i++;
    	//Informe o nome do pais do emissor
    	if(StringUtils.isNotBlank(campos[i])) ender.setXPais(TEnderEmi.XPais.Enum.forString(campos[i].trim()));
    	i++;
    	//Informe o telefone do emitente
    	if(StringUtils.isNotBlank(campos[i])) ender.setFone(campos[i]);
    }

	/**
	 * The dest node also exists from construction, so the E groups never fail for a missing
	 * parent.
	 */
	private final TNFe.InfNFe.Dest       dest = inf.addNewDest();
	
    /**
     * Recipient data. A non-blank email is also added to emailCopia. If B15 was already read, the
     * email is put at the front of its list and DANFE sending is turned on when it was not set.
     * Otherwise a new emailCopia is created with this address alone.
     */
    private void grupoE(String campos[]) throws FalhaArquivoException {
    	
    	//Informe ao destinatário da NF-e
    	
    	String estrutura = "E|xNome|IE?|ISUF?|email?";
		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
		
		int i = 1;
		//Informe a Razão Social ou o Nome do destinatário.
		//Para pessoa física informe o nome e o sobrenome. 
		dest.setXNome(campos[i++]);
		//Inscrição Estadual do destinatário; vazia quando não informada
		if(StringUtils.isNotBlank(campos[i])) dest.setIE(campos[i]);
		else dest.setIE("");
		i++;
		//- Número  do inscrição do destinatário  na  SUFRAMA na
		//operação de venda com isenção para área Franca de Manaus
	    //e Áreas de Livre Comércio.
		if(StringUtils.isNotBlank(campos[i])) dest.setISUF(campos[i]);
		i++;
		//E-mail do destinatário
		if(StringUtils.isNotBlank(campos[i])){
			//Verifica se a lista de emails foi informada anteriormente no Grupo B15, se foi, adiciona o email informado no grupo E
			if( inf.getIde().getEmailCopia() != null ){
				String emailOobj = inf.getIde().getEmailCopia().getListaEmails();
				// Example: a B15 list "a@x" and E email "d@y" become "d@y, a@x".
				inf.getIde().getEmailCopia().setListaEmails( campos[i] + ", " + emailOobj );
				dest.setEmail(campos[i]);
				
				if( inf.getIde().getEmailCopia().getEnviarDanfe() != null ){
					// Leaves the existing enviarDanfe as it is.
					inf.getIde().getEmailCopia().getEnviarDanfe();
				}else{					
					inf.getIde().getEmailCopia().addNewEnviarDanfe(); //Valores padrão
				}
			}else{
				TEmailCopia email = inf.getIde().addNewEmailCopia();
				
				dest.setEmail(campos[i]);

				email.setListaEmails( campos[i]);
				email.addNewEnviarDanfe(); //Valores padrão
			}
		}
	}

    /**
     * An empty or whitespace CNPJ is written as an empty element, not omitted.
     */
    private void grupoE02(String campos[]) throws FalhaArquivoException {
    	
    	//CNPJ do destinatário

    	String estrutura = "E02|CNPJ?";
		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
		
    	//Informe o  CNPJ do destinatário, preenchido com zeros se operação com o exterior
		if(StringUtils.isWhitespace(campos[1])) dest.setCNPJ("");
		else dest.setCNPJ(campos[1]);
	}

    private void grupoE03(String campos[]) throws FalhaArquivoException {
    	
    	//CPF do destinatário

    	String estrutura = "E03|CPF?";
		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
		
    	//- Informe o  CPF do destinatário
		if(StringUtils.isWhitespace(campos[1])) dest.setCPF("");
		else dest.setCPF(campos[1]);
    }

    /**
     * Recipient address. UF uses TUf, which also allows the foreign-operation code, while the
     * emitter uses TUfEmi.
     */
    private void grupoE05(String campos[]) throws FalhaArquivoException {
    	
    	//Informe dos dados do endereço do destinatário

    	String estrutura = "E05|xLgr|nro|xCpl?|xBairro|cMun|xMun|UF|CEP?|cPais?|xPais?|fone?";
		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
		
    	//Informe a criação do endereço do destinatário
    	TEndereco enderDest = dest.addNewEnderDest();
    	int i = 1;
    	//Informe o logradouro do endereço do destinatário
    	enderDest.setXLgr(campos[i++]);
    	//Informe o número do endereço do destinatário
    	enderDest.setNro(campos[i++]);
    	//Informe o complemento do endereço do destinatário
    	if(StringUtils.isNotBlank(campos[i])) enderDest.setXCpl(campos[i]);
    	i++;
    	//Informe o bairro do endereço do destinatário
    	enderDest.setXBairro(campos[i++]);
    	//Informe o código do município do destinatário (IBGE)
    	enderDest.setCMun(campos[i++]);
    	//Informe o nome do município do endereço do destinatário
    	enderDest.setXMun(campos[i++]);
    	//Informe a Unidade da Federação (EX na operação com exterior)
    	enderDest.setUF(TUf.Enum.forString(campos[i++].trim()));
    	//Informe o código do CEP do endereço do destinatário
    	if(StringUtils.isNotBlank(campos[i])) enderDest.setCEP(campos[i]);
    	i++;
    	//Informe o código do país do destinatário (Tabela bacen)
    	if(StringUtils.isNotBlank(campos[i])) enderDest.setCPais(campos[i].trim());
    	i++;
    	//Informe o nome do pais do destinatário
    	if(StringUtils.isNotBlank(campos[i])) enderDest.setXPais(campos[i]);
    	i++;
    	//Informe o telefone do destinatário
    	if(StringUtils.isNotBlank(campos[i])) enderDest.setFone(campos[i]);
    }

    /**
     * Pickup location. The layout is chosen by the first field: a 14-digit or blank value is read
     * as the CNPJ slot, and any other value is read as xLgr. When the first field is the address,
     * i stays at 1 and no CNPJ is set; F02 or F02a can add one later.
     */
    private void grupoF(String campos[]) throws FalhaArquivoException {
    	
    	//Informe dos dados do endereço para retirada do produto

    	TLocal retirada = inf.addNewRetirada();
    	int i = 1;
    	//O CNPJ do local de retirada é opcional: se o primeiro campo não for um CNPJ
    	//nem estiver vazio, o endereço começa nele
    	
    	if( !campos[i].matches(padraoCnpj) && !StringUtils.isBlank( campos[i] ) ){
    		String estrutura = "F|xLgr|nro|xCpl?|xBairro|cMun|xMun|UF|none?";
    		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
    	}else{
			String estrutura = "F|CNPJ?|xLgr|nro|xCpl?|xBairro|cMun|xMun|UF";
	    	ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
	    	
	    	// A blank CNPJ slot is consumed with nothing written.
	    	if(StringUtils.isNotBlank(campos[i])) retirada.setCNPJ(campos[i]);
	    	i++;
    	}
    	//Informe o logradouro do endereço de retirada
    	retirada.setXLgr(campos[i++]);
    	//Informe o número do endereço de retirada
    	retirada.setNro(campos[i++]);
    	//Informe o complemento do endereço de retirada
    	if(StringUtils.isNotBlank(campos[i])) retirada.setXCpl(campos[i]);
    	i++;
    	//Informe o bairro do endereço de retirada
    	retirada.setXBairro(campos[i++]);
    	//Informe o código do município de retirada (IBGE)
    	retirada.setCMun(campos[i++]);
    	//Informe o nome do município do endereço de retirada
    	retirada.setXMun(campos[i++]);
    	//Informe a Unidade da Federação
    	retirada.setUF(TUf.Enum.forString(campos[i].trim()));
    }

    /**
     * Sets the pickup CNPJ, empty when blank. It needs F first, since getRetirada() is null
     * without it.
     */
    private void grupoF02(String campos[]) throws FalhaArquivoException {

    	//Informe CNPJ do Local de Retirada. Preenchido com zeros se operação com o exterior.
    	
    	String estrutura = "F02|CNPJ?";
		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
		
    	try{
		//Informe o  CNPJ do local de retirada, preenchido com zeros se operação com o exterior
		if(StringUtils.isWhitespace(campos[1])) inf.getRetirada().setCNPJ("");
		else inf.getRetirada().setCNPJ(campos[1]);
    	}catch(NullPointerException e){
    		log.error("Erro na convers\ufffdo do grupo 'F02': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'F'", e);
    		throw new FalhaArquivoException("Erro na convers\ufffdo do grupo 'F02': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'F'");
	     }
    }
    
    private void grupoF02a(String campos[]) throws FalhaArquivoException {

    	//Informe CPF do Local de Retirada.
    	
    	String estrutura = "F02a|CPF?";
		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
		
    	try{
		//Informe o  CPF do local de retirada
		if(StringUtils.isWhitespace(campos[1])) inf.getRetirada().setCPF("");
		else inf.getRetirada().setCPF(campos[1]);
    	}catch(NullPointerException e){
    		log.error("Erro na convers\ufffdo do grupo 'F02a': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'F'", e);
    		throw new FalhaArquivoException("Erro na convers\ufffdo do grupo 'F02a': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'F'");
	     }
    }

    /**
     * Delivery location, using the same CNPJ-or-address rule as grupoF.
     */
    private void grupoG(String campos[]) throws FalhaArquivoException {
    	
    	//Informe dos dados do endereço do local de entrega
    	    	
    	TLocal entrega = inf.addNewEntrega();
    	int i = 1;
    	//O CNPJ do local de entrega é opcional: se o primeiro campo não for um CNPJ
    	//nem estiver vazio, o endereço começa nele
    	if( !campos[i].matches(padraoCnpj) && !StringUtils.isBlank( campos[i] ) ){
    		String estrutura = "G|xLgr|nro|xCpl?|xBairro|cMun|xMun|UF|none?";
    		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
    	}else{
			String estrutura = "G|CNPJ?|xLgr|nro|xCpl?|xBairro|cMun|xMun|UF";
	    	ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
	    	
	    	if(StringUtils.isNotBlank(campos[i])) entrega.setCNPJ(campos[i]);
	    	i++;
    	}
    	//Informe o logradouro do endereço do local de entrega
    	entrega.setXLgr(campos[i++]);
    	//Informe o número do endereço do local de entrega
    	entrega.setNro(campos[i++]);
    	//Informe o complemento do endereço do local de entrega
    	if(StringUtils.isNotBlank(campos[i])) entrega.setXCpl(campos[i]);
    	i++;
    	//Informe o bairro do endereço do local de entrega
    	entrega.setXBairro(campos[i++]);
    	//Informe o código do município de entrega (IBGE)
    	entrega.setCMun(campos[i++]);
    	//Informe o nome do município do endereço do local de entrega
    	entrega.setXMun(campos[i++]);
    	//Informe a Unidade da Federação
    	entrega.setUF(TUf.Enum.forString(campos[i].trim()));
    }

    private void grupoG02(String campos[]) throws FalhaArquivoException {

    	//Informe o  CNPJ do local de entrega, preenchido com zeros se operação com o exterior
    	
    	String estrutura = "G02|CNPJ?";
		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
		
    	try{
		if(StringUtils.isWhitespace(campos[1])) inf.getEntrega().setCNPJ("");
		else inf.getEntrega().setCNPJ(campos[1]);
    	}catch(NullPointerException e){
    		log.error("Erro na convers\ufffdo do grupo 'G02': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'G'", e);
    		throw new FalhaArquivoException("Erro na convers\ufffdo do grupo 'G02': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'G'");
	     }
    }
    
    private void grupoG02a(String campos[]) throws FalhaArquivoException {

    	//Informe o  CPF do local de entrega

    	String estrutura = "G02a|CPF?";
		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
		
    	try{
		if(StringUtils.isWhitespace(campos[1])) inf.getEntrega().setCPF("");
		else inf.getEntrega().setCPF(campos[1]);
    	}catch(NullPointerException e){
    		log.error("Erro na convers\ufffdo do grupo 'G02a': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'G'", e);
    		throw new FalhaArquivoException("Erro na convers\ufffdo do grupo 'G02a': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'G'");
	     }
    }

    private void grupoH(String campos[]) throws FalhaArquivoException {
    	
    	//Informe dos detalhes do produto ou serviço

    	String estrutura = "H|nItem|infAdProd?";
		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
		
    	int i = 1;
    	TNFe.InfNFe.Det det = inf.addNewDet();
    	// nItem is normalized through Integer, for example "01" becomes "1". A non-numeric value
    	// fails.
    	det.setNItem(new Integer(campos[i++].trim()).toString());
    	//Informações adicionais do produto
    	if(StringUtils.isNotBlank(campos[i])) det.setInfAdProd(campos[i].trim());
    }

    //	Totalizadores DI
    private Integer sizeDI = 0;
    private int sizeVol = 0;
   
   /**
    * Fills the product of the det at sizeDet. When no det exists at that index, as when H was not
    * sent, one is created with nItem set to the counter after it was advanced. For example, with
    * sizeDet=0 and no det, the new det gets nItem "1" and sizeDet becomes 1.
    */
   private void grupoI(String campos[]) throws FalhaArquivoException {
	   
	   //Informe dos detalhes do produto ou serviço

   	   String estrutura = "I|cProd|cEAN?|xProd|NCM|EXTIPI?|CFOP|uCom|qCom|vUnCom|vProd|cEANTrib?|uTrib|qTrib|vUnTrib?|vFrete?|vSeg?|vDesc?|vOutro?|indTot|xPed?|nItemPed?|nFCI?";
	   ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");

	   try{
		   // The call is used only as a probe: IndexOutOfBoundsException means the det at sizeDet
		   // does not exist yet.
		   inf.getDetArray(sizeDet);
	   }catch (IndexOutOfBoundsException e) {
		   TNFe.InfNFe.Det det = inf.addNewDet();
		   sizeDet++;
			// nItem follows the counter after it was advanced, so the nItem of a det created this
			// way is one above the index it was added at.
			det.setNItem(new Integer(sizeDet).toString());
		}
	   try{
		   //Informe dos detalhes do produto ou serviço
		   TNFe.InfNFe.Det.Prod produto = inf.getDetArray(sizeDet).addNewProd();
    	   int i = 1;
    	   //Informe o código do produto ou serviço
    	   produto.setCProd(campos[i++]);
    	   //GTIN do produto, vazio quando não informado
    	   if(StringUtils.isWhitespace(campos[i])) produto.setCEAN("");
		   else produto.setCEAN(campos[i]);
    	   i++;
    	   //Descrição do produto ou serviço
    	   produto.setXProd(campos[i++]);
    	   //Código NCM completo
    	   produto.setNCM(campos[i++]);
    	   //Informe a Extipi
    	   if(StringUtils.isNotBlank(campos[i])) produto.setEXTIPI(campos[i]);
    	   i++;
    	   //Código Fiscal de Operações e Prestações 
    	   produto.setCFOP(campos[i++].trim());
    	   //Unidade Comercial
    	   produto.setUCom(campos[i++]);
    	   //Quantidade de comercialização do produto
    	   produto.setQCom(campos[i++]);
    	   //Valor unitário de comercialização do produto
    	   produto.setVUnCom(campos[i++]);
    	   //Valor total bruto dos produtos ou serviços
    	   produto.setVProd(campos[i++]);
    	   //GTIN (Global Trade Item Number) da unidade tributável
    	   if(StringUtils.isWhitespace(campos[i])) produto.setCEANTrib("");
		   else produto.setCEANTrib(campos[i]);
    	   i++;
    	   //Unidade Tributável
    	   produto.setUTrib(campos[i++]);
    	   //Quantidade Tributável
    	   produto.setQTrib(campos[i++]);
    	   //Valor unitário de tributação
    	   if(StringUtils.isNotBlank(campos[i])) produto.setVUnTrib(campos[i]);
    	   i++;
    	   //Valor Total do Frete
    	   if(StringUtils.isNotBlank(campos[i])) produto.setVFrete(campos[i]);
    	   i++;
    	   //Valor Total do Seguro
    	   if(StringUtils.isNotBlank(campos[i])) produto.setVSeg(campos[i]);
    	   i++;
    	   //Valor do desconto
    	   if(StringUtils.isNotBlank(campos[i])) produto.setVDesc(campos[i]);
    	   i++;
    	   //Outras despesas acessórias
    	   if(StringUtils.isNotBlank(campos[i])) produto.setVOutro(campos[i]);
    	   i++;
    	   //Indica se valor do item (vProd) entra no valor total da NF-e(vProd) 0 - o valor do item (vProd) não compõe o valor total da NF-e 1 - o valor do item (vProd) compõe o valor total da NF-e (vProd)
    	   produto.setIndTot(TNFe.InfNFe.Det.Prod.IndTot.Enum.forString(campos[i++].trim()));
    	   //Informe o número do pedido
    	   if(StringUtils.isNotBlank(campos[i])) produto.setXPed(campos[i]);
    	   i++;
    	   //Informe o número do item do pedido
    	   if(StringUtils.isNotBlank(campos[i])) produto.setNItemPed(campos[i]);
    	   i++;
    	   //Número da FCI (Ficha de Conteúdo de Importação), não utilizado
    	   if(StringUtils.isNotBlank(campos[i]));
       }catch(RuntimeException e){
		   log.error("Erro na convers\ufffdo do grupo '': obrigat\ufffdria informa\ufffd\ufffdo do grupo ''", e);
		   throw new FalhaArquivoException("Obrigat\ufffdria informa\ufffd\ufffdo do grupo 'H'");
    }
  }
   
   private void grupoI18(String campos[]) throws FalhaArquivoException {
	   
	   //Declaração de Importação

	    String estrutura = "I18|nDI|dDI|xLocDesemb|UFDesemb|dDesemb|cExportador";
		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
		
		try{
		   //Informe os dados da DI
		   TNFe.InfNFe.Det.Prod.DI di = inf.getDetArray(sizeDet).getProd().addNewDI();
		   int i = 1;
		   //Numero da Declaraçao de Importaçao
		   di.setNDI(campos[i++]);
		   //Data de registro da DI
		   di.setDDI(campos[i++]);
		   //Local de desembaraço
		   di.setXLocDesemb(campos[i++]);
		   //Sigla da UF onde ocorreu o desembaraço aduaneiro
		   di.setUFDesemb(TUfEmi.Enum.forString(campos[i++].trim()));
		   //Data do desembaraço aduaneiro
		   di.setDDesemb(campos[i++]);
		   //Codigo do exportador
		   di.setCExportador(campos[i++]);
		   }
		catch(NullPointerException e){
	   		log.error("Erro na convers\ufffdo do grupo '': obrigat\ufffdria informa\ufffd\ufffdo do grupo ''", e);
			throw new FalhaArquivoException("Obrigat\ufffdria informa\ufffd\ufffdo do grupo 'I'");}
    }
    
   /**
    * Adds an addition to the most recent DI, index sizeDI-1. If no I18 was sent since the last I,
    * the index is -1 and the exception reaches the dispatcher as a generic line error.
    */
   private void grupoI25(String campos[]) throws FalhaArquivoException {
	   
	    //Informe dos adições das DI
		String estrutura = "I25|nAdicao|nSeqAdic|cFabricante|vDescDI?";
		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
		
		try{
		   //Informe numero adição e Sequencial da adição
		   TNFe.InfNFe.Det.Prod.DI.Adi adicao = inf.getDetArray(sizeDet).getProd().getDIArray(sizeDI-1).addNewAdi();
		   int i = 1;
		   //Numero da adição
		   adicao.setNAdicao(campos[i++]);
		   //Sequencial da adição
		   adicao.setNSeqAdic(campos[i++]);
		   //Codigo do fabricante
		   adicao.setCFabricante(campos[i++]);
		   //Desconto DI
		   if(StringUtils.isNotBlank(campos[i])) adicao.setVDescDI(campos[i]);
		   }
		catch(NullPointerException e){
	   		log.error("Erro na convers\ufffdo do grupo 'I25': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'I18'", e);
			throw new FalhaArquivoException("Erro na convers\ufffdo do grupo 'I25': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'I18'");}
    }
    
    /**
     * Vehicle details for the current item. All 24 fields are mandatory and read in layout order.
     * The last one is read without advancing i.
     */
    private void grupoJ(String campos[]) throws FalhaArquivoException {
    	
    	//Informe dos detalhes de veículos novos

    	String estrutura = "J|tpOp|chassi|cCor|xCor|pot|cilin|pesoL|pesoB|nSerie|tpComb|nMotor|CMT|dist|anoMod|anoFab|tpPint|tpVeic|espVeic|VIN|condVeic|cMod|cCorDENATRAN|lota|tpRest";
		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
		
		try{
		   //Informe dos detalhes da venda de veículo novo
		   TNFe.InfNFe.Det.Prod.VeicProd veiculo = inf.getDetArray(sizeDet).getProd().addNewVeicProd();
		   int i = 1;
		   //Tipo  da  operação:  1-  Venda  para  concessionária;  2-Faturamento  direto para consumidor final;  3- Venda direta para grandes consumidores (frotistas, governo, …); 0 – Outros
		   veiculo.setTpOp(TNFe.InfNFe.Det.Prod.VeicProd.TpOp.Enum.forString(campos[i++].trim()));
		   //Chassi do veículo
		   veiculo.setChassi(campos[i++]);
		   //Cor
		   veiculo.setCCor(campos[i++]);
		   //Descrição da cor
		   veiculo.setXCor(campos[i++]);
		   //Potência Motor (CV)
		   veiculo.setPot(campos[i++]);
		   //Cilindradas
		   veiculo.setCilin(campos[i++]);
		   //Peso Líquido
		   veiculo.setPesoL(campos[i++]);
		   //Peso Bruto
		   veiculo.setPesoB(campos[i++]);
		   //Serial (série)
		   veiculo.setNSerie(campos[i++]);
		   //Tipo de combustível
		   veiculo.setTpComb(campos[i++]);
		   //Número de Motor
		   veiculo.setNMotor(campos[i++]);
		   //Capacidade Máxima de Tração
		   veiculo.setCMT(campos[i++]);
		   //Distância entre eixos
		   veiculo.setDist(campos[i++]);
		   //Ano Modelo de Fabricação
		   veiculo.setAnoMod(campos[i++]);
		   //Ano de Fabricação
		   veiculo.setAnoFab(campos[i++]);
		   //Tipo de Pintura
		   veiculo.setTpPint(campos[i++]);
		   //Tipo de Veículo
		   veiculo.setTpVeic(campos[i++]);
		   //Espécie de Veículo
		   veiculo.setEspVeic(campos[i++]);
		   //Condição do VIN / Remarcação de Chassi
		   veiculo.setVIN(TNFe.InfNFe.Det.Prod.VeicProd.VIN.Enum.forString(campos[i++].trim()));
		   //Condição do Veículo - 1 – Acabado; 2 – Inacabado; 3 – Semiacabado
		   veiculo.setCondVeic(TNFe.InfNFe.Det.Prod.VeicProd.CondVeic.Enum.forString(campos[i++].trim()));
		   //Código Marca Modelo
		   veiculo.setCMod(campos[i++]);
		   //Código do Cor
		   veiculo.setCCorDENATRAN(campos[i++]);
		   //Capacidade Máxima de Lotação
		   veiculo.setLota(campos[i++]);
		   //Restrição
		   //0 – Não há; 1 – Alienação Fiduciária; 2 – Arrendamento Mercantil
		   //3 – Reserva de Domínio; 9 – Outras
		   veiculo.setTpRest(TNFe.InfNFe.Det.Prod.VeicProd.TpRest.Enum.forString(campos[i].trim()));
		}catch(NullPointerException e){
	   		log.error("Erro na convers\ufffdo do grupo 'J': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'I'", e);
			throw new FalhaArquivoException("Erro na convers\ufffdo do grupo 'J': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'I'");
		}
	}

    /**
     * Medicine details for the current item.
     */
    private void grupoK(String campos[]) throws FalhaArquivoException {
    	
    	//Informe dos detalhes de medicamentos

    	String estrutura = "K|nLote|qLote|DFab|DVal|vPMC";
		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
		
		try{
		   //Informe dos  Detalhamento de medicamentos
		   TNFe.InfNFe.Det.Prod.Med medicamento = inf.getDetArray(sizeDet).getProd().addNewMed();
		   int i = 1;
		   //Número do lote do medicamento ou matéria-prima
		   medicamento.setNLote(campos[i++]);
		   //Quantidade de produto no lote do medicamento ou matéria-prima
		   medicamento.setQLote(campos[i++]);
		   //Data de fabricação
		   medicamento.setDFab(campos[i++]);
		   //Data de validade
		   medicamento.setDVal(campos[i++]);
		   //Preço Máximo Consumidor
		   medicamento.setVPMC(campos[i]);
		}catch(NullPointerException e){
	   		log.error("Erro na convers\ufffdo do grupo 'K': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'I'", e);
			throw new FalhaArquivoException("Erro na convers\ufffdo do grupo 'K': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'I'");
		}
    }

    /**
     * Firearm details for the current item.
     */
    private void grupoL(String campos[]) throws FalhaArquivoException {
    	
    	//Informe dos detalhes de armas de fogo

    	String estrutura = "L|tpArma|nSerie|nCano|Descr";
		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
		
		try{
		   //Informe do detalhamento de armamento
		   TNFe.InfNFe.Det.Prod.Arma arma = inf.getDetArray(sizeDet).getProd().addNewArma();
		   int i = 1;
		   //Indicador de arma a ser utilizada 0 - uso permitido 1 - uso restrito 
		   arma.setTpArma(TNFe.InfNFe.Det.Prod.Arma.TpArma.Enum.forString(campos[i++].trim()));
		   //Numero de série da arma 
		   arma.setNSerie(campos[i++]);
		   //Numero de série do cano
		   arma.setNCano(campos[i++]);
		   //Descrição completa da arma compreendendo: calibre, marca, capacidade, tipo de funcionamento, comprimento, sentido e
		   //numero de raias do cano.
		   arma.setDescr(campos[i]);
		}catch(NullPointerException e){
	   		log.error("Erro na convers\ufffdo do grupo 'L': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'I'", e);
			throw new FalhaArquivoException("Erro na convers\ufffdo do grupo 'L': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'I'");
		}
    }

    /**
     * Fuel details for the current item. L105 attaches to the comb node created here.
     */
    private void grupoL01(String campos[]) throws FalhaArquivoException {
    	
    	//Informe dos detalhes de combustíveis

    	String estrutura = "L01|cProdANP|CODIF?|qTemp?|UFCons";
		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
		
		try{
		   //Informe do detalhamento de combustíveis
		   TNFe.InfNFe.Det.Prod.Comb combustivel = inf.getDetArray(sizeDet).getProd().addNewComb();
		   int i = 1;
		   //Código de produto da ANP para combustíveis.
		   combustivel.setCProdANP(campos[i++]);
		   //Código de autorização / registro do CODIF
		   if(StringUtils.isNotBlank(campos[i])) combustivel.setCODIF(campos[i]);
		   i++;
		   //Qtd de Combustivel
		   if(StringUtils.isNotBlank(campos[i])) combustivel.setQTemp(campos[i]);
		   i++;
		   //Sigla da UF de consumo do combustivel (usar EX para exportação)
		   combustivel.setUFCons(TUf.Enum.forString(campos[i].trim()));
		}catch(NullPointerException e){
	   		log.error("Erro na convers\ufffdo do grupo 'L01': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'I'", e);
			throw new FalhaArquivoException("Erro na convers\ufffdo do grupo 'L01': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'I'");}
    }
    
    /**
     * Adds CIDE to the fuel group of the current item. The error message names the group as 'L102'
     * while the dispatch key is L105.
     */
    private void grupoL105(String campos[]) throws FalhaArquivoException {
    	
    	//Informe da CIDE do combustível

    	String estrutura = "L105|qBCProd|vAliqProd|vCIDE";
		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
		
    	try{
		   //Grupo da CIDE
		   TNFe.InfNFe.Det.Prod.Comb.CIDE cide = inf.getDetArray(sizeDet).getProd().getComb().addNewCIDE();
		   int i = 1;
		   //BC da CIDE
		   cide.setQBCProd(campos[i++]);
		   //Valor da alíquota da CIDE
		   cide.setVAliqProd(campos[i++]);
		   //Valor da CIDE
		   cide.setVCIDE(campos[i++]);
		}catch(NullPointerException e){
	   		log.error("Erro na convers\ufffdo do grupo 'L102': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'L01'", e);
			throw new FalhaArquivoException("Erro na convers\ufffdo do grupo 'L102': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'L01'");}
    }

    /**
     * Creates the tax node of the current item. Every tax group from N to T attaches to it, so M
     * must come first for each item.
     */
    private void grupoM(String campos[]) throws FalhaArquivoException {
    	
    	//Tributos incidentes na Operação

		String estrutura = "M|vTotTrib?";
    	ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
		
    	try{
    	   int i = 1;
    	   //Valor total estimado de tributos federais, estaduais e municipais
    	   TNFe.InfNFe.Det.Imposto imposto = inf.getDetArray(sizeDet).addNewImposto();
    	   if(StringUtils.isNotBlank(campos[i])) imposto.setVTotTrib(campos[i]);
    	}catch(NullPointerException e){
	   		log.error("Erro na conversão do grupo 'M': obrigatória informação do grupo 'H'", e);
			throw new FalhaArquivoException("Erro na conversão do grupo 'M': obrigatória informação do grupo 'H'");}
    }

    /**
     * Creates the ICMS node. Exactly one of N02-N10h is expected after it, each adding its own
     * ICMS variant.
     */
    private void grupoN(String campos[]) throws FalhaArquivoException {
    	
    	//Nos detalhes do produto ou serviço informe um grupo para cada tipo de valor.

	    String estrutura = "N|";
		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
		
		try{
		   //Grupo do ICMS
		   inf.getDetArray(sizeDet).getImposto().addNewICMS();
    	}catch(NullPointerException e){
	   		log.error("Erro na convers\ufffdo do grupo 'N': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'M'", e);
			throw new FalhaArquivoException("Erro na convers\ufffdo do grupo 'N': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'M'");
		}
    }

    /**
     * For this and the following ICMS groups, a missing ICMS node makes getICMS() return null and
     * is reported as missing N. A det index that does not exist throws instead and reaches the
     * dispatcher as a generic line error.
     */
    private void grupoN02(String campos[]) throws FalhaArquivoException {
    	
    	//Tributação pelo ICMS, 00 - tributada integralmente

	    String estrutura = "N02|orig|CST|modBC|vBC|pICMS|vICMS";
		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
		
		try{
		   //Grupo do ICMS 00
		   TNFe.InfNFe.Det.Imposto.ICMS.ICMS00 icms00 = inf.getDetArray(sizeDet).getImposto().getICMS().addNewICMS00();
		   int i = 1;
		   //Origem da mercadoria: 0- Nacional; 1- Estrangeira - Importação direta; 2- Estrangeira - Adquirida no mercado interno.
		   icms00.setOrig(Torig.Enum.forString(campos[i++].trim()));
		   //Tributação do ICMS 00 = Tributação integral
		   icms00.setCST(TNFe.InfNFe.Det.Imposto.ICMS.ICMS00.CST.Enum.forString(campos[i++].trim()));
		   //Modalidade definição da BC do ICMS: 0- Margem Valor Agregado (%); 1- Pauta (valor); 2- Preço Tabelado Máx. (valor); 3- valor da operação.
		   icms00.setModBC(TNFe.InfNFe.Det.Imposto.ICMS.ICMS00.ModBC.Enum.forString(campos[i++].trim()));
		   //Valor da BC do ICMS.
		   icms00.setVBC(campos[i++]);
		   //Alíquota do imposto. 
		   icms00.setPICMS(campos[i++]);
		   //Valor do ICMS
		   icms00.setVICMS(campos[i]);
    	}catch(NullPointerException e){
	   		log.error("Erro na convers\ufffdo do grupo 'N02': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'N'", e);
			throw new FalhaArquivoException("Erro na convers\ufffdo do grupo 'N02': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'N'");
		}
    }

    private void grupoN03(String campos[]) throws FalhaArquivoException {
    	
    	//N03 - Tributação do ICMS 10 = Tributação com ST

	    String estrutura = "N03|orig|CST|modBC|vBC|pICMS|vICMS|modBCST|pMVAST?|pRedBCST?|vBCST|pICMSST|vICMSST";
		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
		
		try{
    	   //Grupo do ICMS 10
    	   TNFe.InfNFe.Det.Imposto.ICMS.ICMS10 icms10 = inf.getDetArray(sizeDet).getImposto().getICMS().addNewICMS10();
    	   int i = 1;
    	   //Origem da mercadoria: 0- Nacional; 1- Estrangeira - Importação direta; 2- Estrangeira - Adquirida no mercado interno
    	   icms10.setOrig(Torig.Enum.forString(campos[i++].trim()));
    	   //Tributação do ICMS  10 = Tributação com ST
    	   icms10.setCST(TNFe.InfNFe.Det.Imposto.ICMS.ICMS10.CST.Enum.forString(campos[i++].trim()));
    	   //Modalidade definição da BC do ICMS: 0- Margem Valor Agregado (%); 1- Pauta (valor); 2- Preço Tabelado Máx. (valor); 3- valor da operação
    	   icms10.setModBC(TNFe.InfNFe.Det.Imposto.ICMS.ICMS10.ModBC.Enum.forString(campos[i++].trim()));
    	   //Valor da BC do ICMS.
    	   icms10.setVBC(campos[i++]);
    	   //Alíquota do imposto. 
    	   icms10.setPICMS(campos[i++]);
    	   //Valor do ICMS
    	   icms10.setVICMS(campos[i++]);
    	   //Modalidade definição da BC do ICMS ST: 0- Preço tabelado ou máximo  sugerido; 1- Lista Negativa (valor); 2- Lista Positiva (valor); 3- Lista Neutra (valor); 4- Margem Valor Agregado (%); 5- Pauta (valor); 
    	   icms10.setModBCST(TNFe.InfNFe.Det.Imposto.ICMS.ICMS10.ModBCST.Enum.forString(campos[i++].trim()));
    	   //Percentual da margem de valor Adicionado do ICMS ST.
    	   if(StringUtils.isNotBlank(campos[i])) icms10.setPMVAST(campos[i]);
    	   i++;
    	   //Percentual da Redução de BC do ICMS ST.
    	   if(StringUtils.isNotBlank(campos[i])) icms10.setPRedBCST(campos[i]);
    	   i++;
    	   //Valor da BC do ICMS ST.
    	   icms10.setVBCST(campos[i++]);
    	   //Alíquota do imposto do ICMS ST.
    	   icms10.setPICMSST(campos[i++]);
    	   //Valor do ICMS ST.
    	   icms10.setVICMSST(campos[i]);
		}catch(NullPointerException e){
	   		log.error("Erro na convers\ufffdo do grupo 'N03': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'N'", e);
			throw new FalhaArquivoException("Erro na convers\ufffdo do grupo 'N03': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'N'");}
    }

    private void grupoN04(String campos[]) throws FalhaArquivoException {
    	
    	//Tributação do ICMS 20=Tributação com redução de base de cálculo

    	String estrutura = "N04|orig|CST|modBC|pRedBC|vBC|pICMS|vICMS";
    	ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
    	
    	try{
    	   //Grupo do ICMS 20
    	   TNFe.InfNFe.Det.Imposto.ICMS.ICMS20 icms20 = inf.getDetArray(sizeDet).getImposto().getICMS().addNewICMS20();
    	   int i = 1;
    	   //Origem da mercadoria: 0- Nacional; 1- Estrangeira - Importação direta; 2- Estrangeira - Adquirida no mercado interno
    	   icms20.setOrig(Torig.Enum.forString(campos[i++].trim()));
    	   //Tributação do ICMS  20 = Tributação com redução de BC
    	   icms20.setCST(TNFe.InfNFe.Det.Imposto.ICMS.ICMS20.CST.Enum.forString(campos[i++].trim()));
    	   //Modalidade definição da BC do ICMS: 0- Margem Valor Agregado (%); 1- Pauta (valor); 2- Preço Tabelado Máx. (valor); 3- valor da operação
    	   icms20.setModBC(TNFe.InfNFe.Det.Imposto.ICMS.ICMS20.ModBC.Enum.forString(campos[i++].trim()));
    	   //Percentual da Redução de BC.
    	   icms20.setPRedBC(campos[i++]);
    	   //Valor da BC do ICMS. 
    	   icms20.setVBC(campos[i++]);
    	   //Alíquota do imposto. 
    	   icms20.setPICMS(campos[i++]);
    	   //Valor do ICMS.
    	   icms20.setVICMS(campos[i]);
    	}catch(NullPointerException e){
	   		log.error("Erro na convers\ufffdo do grupo 'N04': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'N'", e);
			throw new FalhaArquivoException("Erro na convers\ufffdo do grupo 'N04': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'N'");
		}
    }

    private void grupoN05(String campos[]) throws FalhaArquivoException {
    	
    	//N05 - Tributação do ICMS 30 = Tributação com ST

  	    String estrutura = "N05|orig|CST|modBCST|pMVAST?|pRedBCST?|vBCST|pICMSST|vICMSST";
  		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
  		
  		try{
      	   //Grupo do ICMS 30
      	   TNFe.InfNFe.Det.Imposto.ICMS.ICMS30 icms30 = inf.getDetArray(sizeDet).getImposto().getICMS().addNewICMS30();
      	   int i = 1;
      	   //Origem da mercadoria: 0- Nacional; 1- Estrangeira - Importação direta; 2- Estrangeira - Adquirida no mercado interno
      	   icms30.setOrig(Torig.Enum.forString(campos[i++].trim()));
      	   //Tributação do ICMS = 30 - Tributação com ST
      	   icms30.setCST(TNFe.InfNFe.Det.Imposto.ICMS.ICMS30.CST.Enum.forString(campos[i++].trim()));
      	   //Modalidade definição da BC do ICMS ST: 0- Preço tabelado ou máximo sugerido; 1- Lista Negativa (valor); 2- Lista Positiva (valor); 3- Lista Neutra (valor); 4- Margem Valor Agregado (%); 5- Pauta (valor)
      	   icms30.setModBCST(TNFe.InfNFe.Det.Imposto.ICMS.ICMS30.ModBCST.Enum.forString(campos[i++].trim()));
      	   //Percentual da margem de valor Adicionado do ICMS ST.
      	   if(StringUtils.isNotBlank(campos[i])) icms30.setPMVAST(campos[i]);
      	   i++;
      	   //Percentual da Redução de BC do ICMS ST.
      	   if(StringUtils.isNotBlank(campos[i])) icms30.setPRedBCST(campos[i]);
      	   i++;
      	   //Valor da BC do ICMS ST.
      	   icms30.setVBCST(campos[i++]);
      	   //Alíquota do imposto.
      	   icms30.setPICMSST(campos[i++]);
      	   //Valor do ICMS ST.
      	   icms30.setVICMSST(campos[i]);
  		}catch(NullPointerException e){
	   		log.error("Erro na convers\ufffdo do grupo 'N05': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'N'", e);
			throw new FalhaArquivoException("Erro na convers\ufffdo do grupo 'N05': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'N'");}
      }

    private void grupoN06(String campos[]) throws FalhaArquivoException {
    	
    	//N06 - Tributação do ICMS 40, 41 e 50
    	
  	    String estrutura = "N06|orig|CST|vICMS?|motDesICMS?";
  		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
  		
  		try{
      	   //Grupo do ICMS 40
      	   TNFe.InfNFe.Det.Imposto.ICMS.ICMS40 icms40 = inf.getDetArray(sizeDet).getImposto().getICMS().addNewICMS40();
      	   int i = 1;
      	   //Origem da mercadoria: 0- Nacional; 1- Estrangeira - Importação direta; 2- Estrangeira - Adquirida no mercado interno
      	   icms40.setOrig(Torig.Enum.forString(campos[i++].trim()));
      	   //Tributação do ICMS  40 = Isenta; 41 = Não tributada; 50=Suspensão
      	   icms40.setCST(TNFe.InfNFe.Det.Imposto.ICMS.ICMS40.CST.Enum.forString(campos[i++].trim()));
      	   //Valor do ICMS
      	   if(StringUtils.isNotBlank(campos[i])) icms40.setVICMS(campos[i]);
      	   i++;
      	   //Motivo da desoneração do ICMS
      	   //1= Táxi; 2= Deficiente Físico; 3= Produtor Agropecuário; 4= Frotista/Locadora;
      	   //5= Diplomático/Consular; 6= Utilitários e Motocicletas da Amazônia Ocidental e Áreas de Livre Comércio;
      	   //7= SUFRAMA; 9= Outros
      	   if(StringUtils.isNotBlank(campos[i])) icms40.setMotDesICMS(TNFe.InfNFe.Det.Imposto.ICMS.ICMS40.MotDesICMS.Enum.forString(campos[i].trim()));
  		}catch(NullPointerException e){
	   		log.error("Erro na convers\ufffdo do grupo 'N06': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'N'", e);
			throw new FalhaArquivoException("Erro na convers\ufffdo do grupo 'N06': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'N'");}
      }

    private void grupoN07(String campos[]) throws FalhaArquivoException {
    	
    	//N07 - Tributação do ICMS 51 – Diferimento

    	String estrutura = "N07|orig|CST|modBC?|pRedBC?|vBC?|pICMS?|vICMS?";
    	ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
    	
    	try{
    		
    	   //Grupo do ICMS 51
    	   TNFe.InfNFe.Det.Imposto.ICMS.ICMS51 icms51 = inf.getDetArray(sizeDet).getImposto().getICMS().addNewICMS51();
    	   int i = 1;
    	   //Origem da mercadoria: 0- Nacional; 1- Estrangeira - Importação direta; 2- Estrangeira - Adquirida no mercado interno
    	   icms51.setOrig(Torig.Enum.forString(campos[i++].trim()));
    	   //Tributação do ICMS 51 = Diferimento
    	   icms51.setCST(TNFe.InfNFe.Det.Imposto.ICMS.ICMS51.CST.Enum.forString(campos[i++].trim()));
    	   //Modalidade definição da BC do ICMS: 0- Margem Valor Agregado (%); 1- Pauta (Valor); 2- Preço Tabelado Máx. (valor); 3- Valor da Operação
    	   if(StringUtils.isNotBlank(campos[i])) icms51.setModBC(TNFe.InfNFe.Det.Imposto.ICMS.ICMS51.ModBC.Enum.forString(campos[i].trim()));
    	   i++;
    	   //Percentual da Redução de BC.
    	   if(StringUtils.isNotBlank(campos[i])) icms51.setPRedBC(campos[i]);
    	   i++;
    	   //Valor da BC do ICMS.
    	   if(StringUtils.isNotBlank(campos[i])) icms51.setVBC(campos[i]);
    	   i++;
    	   //Alíquota do imposto.
    	   if(StringUtils.isNotBlank(campos[i])) icms51.setPICMS(campos[i]);
    	   i++;
    	   //Valor do ICMS.
    	   if(StringUtils.isNotBlank(campos[i])) icms51.setVICMS(campos[i]);
  		}catch(NullPointerException e){
	   		log.error("Erro na convers\ufffdo do grupo 'N07': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'N'", e);
			throw new FalhaArquivoException("Erro na convers\ufffdo do grupo 'N07': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'N'");}
      }

    private void grupoN08(String campos[]) throws FalhaArquivoException {
    	
    	//N08 - Tributação do ICMS 60 - ICMS cobrado anteriormente por ST

    	String estrutura = "N08|orig|CST|vBCSTRet?|vICMSSTRet?";
    	ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
    	
    	try{
    	   //Grupo do ICMS 60
    	   TNFe.InfNFe.Det.Imposto.ICMS.ICMS60 icms60 = inf.getDetArray(sizeDet).getImposto().getICMS().addNewICMS60();
    	   int i = 1;
    	   //Origem da mercadoria: 0- Nacional; 1- Estrangeira - Importação direta; 2- Estrangeira - Adquirida no mercado interno
    	   icms60.setOrig(Torig.Enum.forString(campos[i++].trim()));
    	   //Tributação do ICMS 60 = ICMS cobrado anteriormente por ST
    	   icms60.setCST(TNFe.InfNFe.Det.Imposto.ICMS.ICMS60.CST.Enum.forString(campos[i++].trim()));
    	   //Valor da BC do ICMS ST retido
    	   if(StringUtils.isNotBlank(campos[i])) icms60.setVBCSTRet(campos[i]);
    	   i++;
    	   //Valor do ICMS ST retido
    	   if(StringUtils.isNotBlank(campos[i])) icms60.setVICMSSTRet(campos[i]);
  		}catch(NullPointerException e){
	   		log.error("Erro na convers\ufffdo do grupo 'N08': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'N'", e);
			throw new FalhaArquivoException("Erro na convers\ufffdo do grupo 'N08': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'N'");}
      }

    private void grupoN09(String campos[]) throws FalhaArquivoException{
    	
    	//N09 - Tributação do ICMS 70

    	String estrutura = "N09|orig|CST|modBC|pRedBC|vBC|pICMS|vICMS|modBCST|pMVAST?|pRedBCST?|vBCST?|pICMSST?|vICMSST?";
    	ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
    	
    	try{
    	   //Grupo do ICMS 70
    	   TNFe.InfNFe.Det.Imposto.ICMS.ICMS70 icms70 = inf.getDetArray(sizeDet).getImposto().getICMS().addNewICMS70();
    	   int i = 1;
    	   //Origem da mercadoria: 0- Nacional; 1- Estrangeira - Importação direta; 2- Estrangeira - Adquirida no mercado interno
    	   icms70.setOrig(Torig.Enum.forString(campos[i++].trim()));
    	   //Tributação do ICMS 70= Redução de Base de Cálculo e cobrança do ICMS por substituição tributária
    	   icms70.setCST(TNFe.InfNFe.Det.Imposto.ICMS.ICMS70.CST.Enum.forString(campos[i++].trim()));
    	   //Modalidade definição da BC do ICMS: 0- Margem Valor Agregado (%); 1- Pauta (valor); 2- Preço Tabelado Máx. (valor); 3- valor da operação
    	   icms70.setModBC(TNFe.InfNFe.Det.Imposto.ICMS.ICMS70.ModBC.Enum.forString(campos[i++].trim()));
    	   //Percentual da Redução de BC.
    	   icms70.setPRedBC(campos[i++]);
    	   //Valor da BC do ICMS
    	   icms70.setVBC(campos[i++]);
    	   //Alíquota do imposto
    	   icms70.setPICMS(campos[i++]);
    	   //Valor do ICMS
    	   icms70.setVICMS(campos[i++]);
    	   //Modalidade definição da BC do ICMS ST: 0- Preço tabelado ou máximo sugerido; 1- Lista Negativa (valor); 2- Lista Positiva (valor); 3- Lista Neutra (valor); 4- Margem Valor Agregado (%); 5- Pauta (valor)
    	   icms70.setModBCST(TNFe.InfNFe.Det.Imposto.ICMS.ICMS70.ModBCST.Enum.forString(campos[i++].trim()));
    	   //Percentual da margem de valor Adicionado do ICMS ST
    	   if(StringUtils.isNotBlank(campos[i])) icms70.setPMVAST(campos[i]);
    	   i++;
    	   //Percentual da Redução de BC do ICMS ST
    	   if(StringUtils.isNotBlank(campos[i])) icms70.setPRedBCST(campos[i]);
    	   i++;
    	   //Valor da BC do ICMS ST
    	   if(StringUtils.isNotBlank(campos[i])) icms70.setVBCST(campos[i]);
    	   i++;
    	   //Alíquota do imposto do ICMS ST
    	   if(StringUtils.isNotBlank(campos[i])) icms70.setPICMSST(campos[i]);
    	   i++;
    	   //Valor do ICMS ST
    	   if(StringUtils.isNotBlank(campos[i])) icms70.setVICMSST(campos[i]);
  		}catch(NullPointerException e){
	   		log.error("Erro na convers\ufffdo do grupo 'N09': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'N'", e);
			throw new FalhaArquivoException("Erro na convers\ufffdo do grupo 'N09': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'N'");}
      }

    /**
     * ICMS 90. Both the own-operation block and the ST block are optional, and each is present
     * only when its first field, modBC or modBCST, is not blank.
     */
    private void grupoN10(String campos[]) throws FalhaArquivoException{
    	
    	//N10 - Tributação do ICMS 90 – Outras

    	String estrutura = "N10|orig|CST|modBC?|pRedBC?|vBC?|pICMS?|vICMS?|modBCST?|pMVAST?|pRedBCST?|vBCST?|pICMSST?|vICMSST?";
    	ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
    	
    	try{
    	   //Grupo do ICMS 90
    	   TNFe.InfNFe.Det.Imposto.ICMS.ICMS90 icms90 = inf.getDetArray(sizeDet).getImposto().getICMS().addNewICMS90();
    	   int i = 1;
    	   //Origem da mercadoria: 0- Nacional; 1- Estrangeira - Importação direta; 2- Estrangeira - Adquirida no mercado interno
    	   icms90.setOrig(Torig.Enum.forString(campos[i++].trim()));
    	   //Tributação do ICMS 90 = Outros
    	   icms90.setCST(TNFe.InfNFe.Det.Imposto.ICMS.ICMS90.CST.Enum.forString(campos[i++].trim()));
    	   // When modBC is given, vBC, pICMS and vICMS are read as mandatory in the same block;
    	   // only pRedBC may be blank.
    	   if(StringUtils.isNotBlank(campos[i])){
        	   //Modalidade definição da BC do ICMS: 0- Margem Valor Agregado (%); 1- Pauta (valor); 2- Preço Tabelado Máx. (valor); 3- Valor da Operação
        	   icms90.setModBC(TNFe.InfNFe.Det.Imposto.ICMS.ICMS90.ModBC.Enum.forString(campos[i++].trim()));
        	   //Percentual da Redução de BC.
        	   if(StringUtils.isNotBlank(campos[i])) icms90.setPRedBC(campos[i]);
        	   i++;
        	   //Valor da BC do ICMS.
        	   icms90.setVBC(campos[i++]);
        	   //Alíquota do imposto.
        	   icms90.setPICMS(campos[i++]);
        	   //Valor do ICMS.
        	   icms90.setVICMS(campos[i++]);
    		}else{
    			// Skips the five own-operation fields, modBC, pRedBC, vBC, pICMS and vICMS, so
    			// that i lands on modBCST. For example, i goes from 3 to 8.
    			i += 5;
    		}
    	   // When modBCST is blank, the ST block is left out entirely.
    	   if(StringUtils.isNotBlank(campos[i])){
        	   //Modalidade definição da BC do ICMS ST: 0- Preço tabelado ou máximo sugerido; 1- Lista Negativa (valor); 2- Lista Positiva (valor); 3- Lista Neutra (valor); 4- Margem Valor Agregado (%); 5- Pauta (valor)
        	   icms90.setModBCST(TNFe.InfNFe.Det.Imposto.ICMS.ICMS90.ModBCST.Enum.forString(campos[i++].trim()));
        	   //Percentual da margem de valor Adicionado do ICMS ST.
        	   if(StringUtils.isNotBlank(campos[i])) icms90.setPMVAST(campos[i]);
        	   i++;
        	   //Percentual da Redução de BC do ICMS ST.
        	   if(StringUtils.isNotBlank(campos[i])) icms90.setPRedBCST(campos[i]);
        	   i++;
        	   //Valor da BC do ICMS ST.
        	   icms90.setVBCST(campos[i++]);
        	   //Alíquota do imposto do ICMS ST.
        	   icms90.setPICMSST(campos[i++]);
        	   //Valor do ICMS ST.
        	   icms90.setVICMSST(campos[i]);
    	   }
  		}catch(NullPointerException e){
	   		log.error("Erro na convers\ufffdo do grupo 'N10': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'N'", e);
			throw new FalhaArquivoException("Erro na convers\ufffdo do grupo 'N10': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'N'");}
      }

    /**
     * ICMS sharing between states. modBC, vBC, pICMS, vICMS, modBCST, vBCST, pICMSST, vICMSST,
     * pBCOp and UFST are mandatory; only pRedBC, pMVAST and pRedBCST may be blank.
     */
    private void grupoN10a(String campos[]) throws FalhaArquivoException {
    	
    	//N10a - Partilha do ICMS entre a UF de origem e a UF de destino

    	String estrutura = "N10a|orig|CST|modBC|pRedBC?|vBC|pICMS|vICMS|modBCST|pMVAST?|pRedBCST?|vBCST|pICMSST|vICMSST|pBCOp|UFST";
    	ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
    	
    	try{
    	   //Grupo da partilha do ICMS
    	   TNFe.InfNFe.Det.Imposto.ICMS.ICMSPart icmsPart = inf.getDetArray(sizeDet).getImposto().getICMS().addNewICMSPart();
    	   int i = 1;
    	   //Origem da mercadoria: 0- Nacional; 1- Estrangeira - Importação direta; 2- Estrangeira - Adquirida no mercado interno
    	   icmsPart.setOrig(Torig.Enum.forString(campos[i++].trim()));
    	   //Tributação do ICMS = 10, 90
    	   icmsPart.setCST(TNFe.InfNFe.Det.Imposto.ICMS.ICMSPart.CST.Enum.forString(campos[i++].trim()));
    	   //Modalidade definição da BC do ICMS: 0- Margem Valor Agregado (%); 1- Pauta (valor); 2- Preço Tabelado Máx. (valor); 3- Valor da operação
    	   icmsPart.setModBC(TNFe.InfNFe.Det.Imposto.ICMS.ICMSPart.ModBC.Enum.forString(campos[i++].trim()));
    	   //Percentual da Redução de BC.
    	   if(StringUtils.isNotBlank(campos[i])) icmsPart.setPRedBC(campos[i]);
    	   i++;
    	   //Valor da BC do ICMS.
    	   icmsPart.setVBC(campos[i++]);
    	   //Alíquota do imposto.
    	   icmsPart.setPICMS(campos[i++]);
    	   //Valor do ICMS.
    	   icmsPart.setVICMS(campos[i++]);
    	   //Modalidade definição da BC do ICMS ST: 0- Preço tabelado ou máximo sugerido; 1- Lista Negativa (valor); 2- Lista Positiva (valor); 3- Lista Neutra (valor); 4- Margem Valor Agregado (%); 5- Pauta (valor)
    	   icmsPart.setModBCST(TNFe.InfNFe.Det.Imposto.ICMS.ICMSPart.ModBCST.Enum.forString(campos[i++].trim()));
    	   //Percentual da margem de valor Adicionado do ICMS ST.
    	   if(StringUtils.isNotBlank(campos[i])) icmsPart.setPMVAST(campos[i]);
    	   i++;
    	   //Percentual da Redução de BC do ICMS ST.
    	   if(StringUtils.isNotBlank(campos[i])) icmsPart.setPRedBCST(campos[i]);
    	   i++;
    	   //Valor da BC do ICMS ST.
    	   icmsPart.setVBCST(campos[i++]);
    	   //Alíquota do imposto do ICMS ST.
    	   icmsPart.setPICMSST(campos[i++]);
    	   //Valor do ICMS ST.
    	   icmsPart.setVICMSST(campos[i++]);
    	   //Percentual da BC operação própria
    	   icmsPart.setPBCOp(campos[i++]);
    	   //Sigla da UF para qual é devido o ICMS ST da operação
    	   icmsPart.setUFST(TUf.Enum.forString(campos[i].trim()));
    	}catch(NullPointerException e){
	   		log.error("Erro na convers\ufffdo do grupo 'N10a': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'N'", e);
			throw new FalhaArquivoException("Erro na convers\ufffdo do grupo 'N10a': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'N'");}
      }

    private void grupoN10b(String campos[]) throws FalhaArquivoException {
    	
    	//N10b - ICMS ST retido devido à UF de destino
    	
    	String estrutura = "N10b|orig|CST|vBCSTRet|vICMSSTRet|vBCSTDest|vICMSSTDest";
    	ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
    	
    	try{
    	   //Grupo do ICMS ST
    	   TNFe.InfNFe.Det.Imposto.ICMS.ICMSST icmsST = inf.getDetArray(sizeDet).getImposto().getICMS().addNewICMSST();
    	   int i = 1;
    	   //Origem da mercadoria: 0- Nacional; 1- Estrangeira - Importação direta; 2- Estrangeira - Adquirida no mercado interno
    	   icmsST.setOrig(Torig.Enum.forString(campos[i++].trim()));
    	   //Tributação do ICMS 41
    	   icmsST.setCST(TNFe.InfNFe.Det.Imposto.ICMS.ICMSST.CST.Enum.forString(campos[i++].trim()));
    	   //Valor do BC do ICMS ST retido
    	   icmsST.setVBCSTRet(campos[i++]);
    	   //Valor do ICMS ST retido.
    	   icmsST.setVICMSSTRet(campos[i++]);
    	   //Valor da BC do ICMS ST da UF de destino
    	   icmsST.setVBCSTDest(campos[i++]);
    	   //Valor do ICMS ST da UF de destino
    	   icmsST.setVICMSSTDest(campos[i]);
    	}catch(NullPointerException e){
	   		log.error("Erro na convers\ufffdo do grupo 'N10b': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'N'", e);
			throw new FalhaArquivoException("Erro na convers\ufffdo do grupo 'N10b': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'N'");}
      }

    private void grupoN10c(String campos[]) throws FalhaArquivoException {
    	
    	//N10c - Grupo de Tributação pelo ICMS – SIMPLES NACIONAL
    	
    	String estrutura = "N10c|orig|CSOSN|pCredSN|vCredICMSSN";
    	ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
    	
    	try{
    	   //Grupo do ICMS SN 101
    	   TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN101 icmsSN101 = inf.getDetArray(sizeDet).getImposto().getICMS().addNewICMSSN101();
    	   int i = 1;
    	   //Origem da mercadoria: 0- Nacional; 1- Estrangeira - Importação direta; 2- Estrangeira - Adquirida no mercado interno
    	   icmsSN101.setOrig(Torig.Enum.forString(campos[i++].trim()));
    	   //Tributação pelo ICMS – Simples Nacional = 101
    	   icmsSN101.setCSOSN(TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN101.CSOSN.Enum.forString(campos[i++].trim()));
    	   //Alíquota aplicável de cálculo do crédito (Simples Nacional).
    	   icmsSN101.setPCredSN(campos[i++]);
    	   //Valor crédito do ICMS que pode ser aproveitado (Simples Nacional).
    	   icmsSN101.setVCredICMSSN(campos[i]);
    	}catch(NullPointerException e){
	   		log.error("Erro na convers\ufffdo do grupo 'N10c': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'N'", e);
			throw new FalhaArquivoException("Erro na convers\ufffdo do grupo 'N10c': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'N'");}
      }

    private void grupoN10d(String campos[]) throws FalhaArquivoException {
    	
    	//N10d - Grupo de Tributação pelo ICMS – SIMPLES NACIONAL

    	String estrutura = "N10d|orig|CSOSN";
    	ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
    	
    	try{
    	   //Grupo do ICMS SN 102
    	   TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN102 icmsSB102 = inf.getDetArray(sizeDet).getImposto().getICMS().addNewICMSSN102();
    	   int i = 1;
    	   //Origem da mercadoria: 0- Nacional; 1- Estrangeira - Importação direta; 2- Estrangeira - Adquirida no mercado interno
    	   icmsSB102.setOrig(Torig.Enum.forString(campos[i++].trim()));
    	   //Tributação pelo ICMS – Simples Nacional = 102, 300, 400
    	   icmsSB102.setCSOSN(TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN102.CSOSN.Enum.forString(campos[i].trim()));
    	}catch(NullPointerException e){
	   		log.error("Erro na convers\ufffdo do grupo 'N10d': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'N'", e);
			throw new FalhaArquivoException("Erro na convers\ufffdo do grupo 'N10d': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'N'");}
      }

    private void grupoN10e(String campos[]) throws FalhaArquivoException {
    	
    	//N10e - Grupo de Tributação pelo ICMS – SIMPLES NACIONAL

    	String estrutura = "N10e|orig|CSOSN|modBCST|pMVAST?|pRedBCST?|vBCST|pICMSST|vICMSST|pCredSN|vCredICMSSN";
    	ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
    	
    	try{
    	   //Grupo do ICMS SN 201
    	   TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN201 icmsSN201 = inf.getDetArray(sizeDet).getImposto().getICMS().addNewICMSSN201();
    	   int i = 1;
    	   //Origem da mercadoria: 0- Nacional; 1- Estrangeira - Importação direta; 2- Estrangeira - Adquirida no mercado interno
    	   icmsSN201.setOrig(Torig.Enum.forString(campos[i++].trim()));
    	   //Tributação pelo ICMS – Simples Nacional = 201
    	   icmsSN201.setCSOSN(TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN201.CSOSN.Enum.forString(campos[i++].trim()));
    	   //Modalidade definição da BC do ICMS ST: 0- Preço tabelado ou máximo sugerido; 1- Lista Negativa (valor); 2- Lista Positiva (valor); 3- Lista Neutra (valor); 4- Margem Valor Agregado (%); 5- Pauta (valor)
    	   icmsSN201.setModBCST(TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN201.ModBCST.Enum.forString(campos[i++].trim()));
    	   //Percentual da margem de valor Adicionado do ICMS ST.
    	   if(StringUtils.isNotBlank(campos[i])) icmsSN201.setPMVAST(campos[i]);
    	   i++;
    	   //Percentual da Redução de BC do ICMS ST.
    	   if(StringUtils.isNotBlank(campos[i])) icmsSN201.setPRedBCST(campos[i]);
    	   i++;
    	   //Valor da BC do ICMS ST.
    	   icmsSN201.setVBCST(campos[i++]);
    	   //Alíquota do imposto do ICMS ST.
    	   icmsSN201.setPICMSST(campos[i++]);
    	   //Valor do ICMS ST.
    	   icmsSN201.setVICMSST(campos[i++]);
    	   //Alíquota aplicável de cálculo do crédito (Simples Nacional).
    	   icmsSN201.setPCredSN(campos[i++]);
    	   //Valor crédito do ICMS que pode ser aproveitado (Simples Nacional).
    	   icmsSN201.setVCredICMSSN(campos[i]);
    	}catch(NullPointerException e){
	   		log.error("Erro na convers\ufffdo do grupo 'N10e': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'N'", e);
			throw new FalhaArquivoException("Erro na convers\ufffdo do grupo 'N10e': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'N'");}
      }

    private void grupoN10f(String campos[]) throws FalhaArquivoException {
    	
    	//N10f - Grupo de Tributação pelo ICMS – SIMPLES NACIONAL

    	String estrutura = "N10f|orig|CSOSN|modBCST|pMVAST?|pRedBCST?|vBCST|pICMSST|vICMSST";
    	ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
    	
    	try{
    	   //Grupo do ICMS SN 202
    	   TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN202 icmsSN202 = inf.getDetArray(sizeDet).getImposto().getICMS().addNewICMSSN202();
    	   int i = 1;
    	   //Origem da mercadoria: 0- Nacional; 1- Estrangeira - Importação direta; 2- Estrangeira - Adquirida no mercado interno
    	   icmsSN202.setOrig(Torig.Enum.forString(campos[i++].trim()));
    	   //Tributação pelo ICMS – Simples Nacional = 202, 203
    	   icmsSN202.setCSOSN(TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN202.CSOSN.Enum.forString(campos[i++].trim()));
    	   //Modalidade definição da BC do ICMS ST: 0- Preço tabelado ou máximo sugerido; 1- Lista Negativa (valor); 2- Lista Positiva (valor); 3- Lista Neutra (valor); 4- Margem Valor Agregado (%); 5- Pauta (valor)
    	   icmsSN202.setModBCST(TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN202.ModBCST.Enum.forString(campos[i++].trim()));
    	   //Percentual da margem de valor Adicionado do ICMS ST.
    	   if(StringUtils.isNotBlank(campos[i])) icmsSN202.setPMVAST(campos[i]);
    	   i++;
    	   //Percentual da Redução de BC do ICMS ST.
    	   if(StringUtils.isNotBlank(campos[i])) icmsSN202.setPRedBCST(campos[i]);
    	   i++;
    	   //Valor da BC do ICMS ST.
    	   icmsSN202.setVBCST(campos[i++]);
    	   //Alíquota do imposto do ICMS ST.
    	   icmsSN202.setPICMSST(campos[i++]);
    	   //Valor do ICMS ST.
    	   icmsSN202.setVICMSST(campos[i]);
    	}catch(NullPointerException e){
	   		log.error("Erro na convers\ufffdo do grupo 'N10f': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'N'", e);
			throw new FalhaArquivoException("Erro na convers\ufffdo do grupo 'N10f': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'N'");}
      }

    private void grupoN10g(String campos[]) throws FalhaArquivoException {
    	
    	//N10g - Grupo de Tributação pelo ICMS – SIMPLES NACIONAL

    	String estrutura = "N10g|orig|CSOSN|modBCST?|vBCSTRet?|vICMSSTRet?";
    	ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
    	
    	try{
    	   //Grupo do ICMS SN 500
    	   TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN500 icmsSB500 = inf.getDetArray(sizeDet).getImposto().getICMS().addNewICMSSN500();
    	   int i = 1;
    	   //Origem da mercadoria: 0- Nacional; 1- Estrangeira - Importação direta; 2- Estrangeira - Adquirida no mercado interno
    	   icmsSB500.setOrig(Torig.Enum.forString(campos[i++].trim()));
    	   //Tributação pelo ICMS – Simples Nacional = 500
    	   icmsSB500.setCSOSN(TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN500.CSOSN.Enum.forString(campos[i++].trim()));
    	   //modBCST não é utilizado
    	   i++;
    	   //Valor da BC ICMS ST retido anteriormente
    	   if(StringUtils.isNotBlank(campos[i])) icmsSB500.setVBCSTRet(campos[i]);
    	   i++;
    	   //Valor do ICMS ST retido anteriormente
    	   if(StringUtils.isNotBlank(campos[i])) icmsSB500.setVICMSSTRet(campos[i]);
    	}catch(NullPointerException e){
	   		log.error("Erro na convers\ufffdo do grupo 'N10g': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'N'", e);
			throw new FalhaArquivoException("Erro na convers\ufffdo do grupo 'N10g': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'N'");}
      }

    /**
     * ICMS SN 900 has three optional blocks, for own operation, ST and credit. Each is present
     * only when its first field is not blank.
     */
    private void grupoN10h(String campos[]) throws FalhaArquivoException {
    	
    	//N10h - Grupo de Tributação pelo ICMS – SIMPLES NACIONAL

    	String estrutura = "N10h|orig|CSOSN|modBC?|vBC?|pRedBC?|pICMS?|vICMS?|modBCST?|pMVAST?|pRedBCST?"
    			+ "|vBCST?|pICMSST?|vICMSST?|pCredSN?|vCredICMSSN?";
    	ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
    	
    	try{
    	   //Grupo do ICMS SN 900
    	   TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN900 icmsSN900 = inf.getDetArray(sizeDet).getImposto().getICMS().addNewICMSSN900();
    	   int i = 1;
    	   //Origem da mercadoria: 0- Nacional; 1- Estrangeira - Importação direta; 2- Estrangeira - Adquirida no mercado interno
    	   icmsSN900.setOrig(Torig.Enum.forString(campos[i++].trim()));
    	   //Tributação pelo ICMS – Simples Nacional = 900
    	   icmsSN900.setCSOSN(TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN900.CSOSN.Enum.forString(campos[i++].trim()));
    	   
    	   // In this layout vBC comes before pRedBC, which is the reverse of the N10 order.
    	   if(StringUtils.isNotBlank(campos[i])){
    		   //Modalidade definição da BC do ICMS: 0- Margem Valor Agregado (%); 1- Pauta (Valor); 2- Preço Tabelado Máx. (valor); 3- Valor da Operação. 
    		   icmsSN900.setModBC(TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN900.ModBC.Enum.forString(campos[i++].trim()));
    		   //Valor da BC do ICMS
    		   icmsSN900.setVBC(campos[i++]);
    		   //Percentual da Redução de BC
    		   if(StringUtils.isNotBlank(campos[i])) icmsSN900.setPRedBC(campos[i]);
    		   i++;
    		   //Alíquota do imposto
    		   icmsSN900.setPICMS(campos[i++]);
    		   //Valor do ICMS
    		   icmsSN900.setVICMS(campos[i++]);
    	   }else{
    		   // Skips modBC, vBC, pRedBC, pICMS and vICMS, so that i lands on modBCST. For
    		   // example, i goes from 3 to 8.
    		   i += 5;
    	   }
    	   
    	   if(StringUtils.isNotBlank(campos[i])){
    		   //Modalidade definição da BC do ICMS ST: 0- Preço tabelado ou máximo sugerido; 1- Lista Negativa (valor); 2- Lista Positiva (valor); 3- Lista Neutra (valor); 4- Margem Valor Agregado (%); 5- Pauta (valor)
    		   icmsSN900.setModBCST(TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN900.ModBCST.Enum.forString(campos[i++].trim()));
    		   //Percentual da margem de valor Adicionado do ICMS ST.
    		   if(StringUtils.isNotBlank(campos[i])) icmsSN900.setPMVAST(campos[i]);
    		   i++;
    		   //Percentual da Redução de BC do ICMS ST.
    		   if(StringUtils.isNotBlank(campos[i])) icmsSN900.setPRedBCST(campos[i]);
    		   i++;
    		   //Valor da BC do ICMS ST.
    		   icmsSN900.setVBCST(campos[i++]);
    		   //Alíquota do imposto do ICMS ST.
    		   icmsSN900.setPICMSST(campos[i++]);
    		   //Valor do ICMS ST
    		   icmsSN900.setVICMSST(campos[i++]);
    	   }else{
    		   // Skips the six ST fields, modBCST through vICMSST, so that i lands on pCredSN. For
    		   // example, i goes from 8 to 14.
    		   i += 6;
    	   }
    	   
    	   // The credit block is decided by pCredSN alone. When pCredSN is present, vCredICMSSN is
    	   // read without a check.
    	   if(StringUtils.isNotBlank(campos[i])){
    		   //Alíquota aplicável de cálculo do crédito (Simples Nacional).
    		   icmsSN900.setPCredSN(campos[i++]);
    		   //Valor crédito do ICMS que pode ser aproveitado (Simples Nacional).
    		   icmsSN900.setVCredICMSSN(campos[i]);
    	   }
    	}catch(NullPointerException e){
	   		log.error("Erro na convers\ufffdo do grupo 'N10h': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'N'", e);
			throw new FalhaArquivoException("Erro na convers\ufffdo do grupo 'N10h': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'N'");}
      }
    
    /**
     * Creates the IPI node of the current item. O07, O08, O10 and O11 attach to it. cEnq is
     * mandatory, and the other fields are written only when not blank.
     */
    private void grupoO(String campos[]) throws FalhaArquivoException{
    	
    	//Informe do detalhamento do IPI

    	String estrutura = "O|clEnq?|CNPJProd?|cSelo?|qSelo?|cEnq";
    	ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
    	
    	try{
    	   //Informe do detalhamento do IPI
    	   TIpi ipi = inf.getDetArray(sizeDet).getImposto().addNewIPI();
    	   int i = 1;
    	   //Informe da classificação pra enquadramento do IPI
    	   if(StringUtils.isNotBlank(campos[i])) ipi.setClEnq(campos[i]);
    	   i++;
    	   //Informe o CNPJ de quem produziu
    	   if(StringUtils.isNotBlank(campos[i])) ipi.setCNPJProd(campos[i]);
    	   i++;
    	   //Informe o codigo do Selo de controle
    	   if(StringUtils.isNotBlank(campos[i])) ipi.setCSelo(campos[i]);
    	   i++;
    	   //Informe a quantidade de selo de controle
    	   if(StringUtils.isNotBlank(campos[i])) ipi.setQSelo(campos[i]);
    	   i++;
    	   //Código do Enquadramento Legal do IPI
    	   ipi.setCEnq(campos[i]);
    	}catch(NullPointerException e){
	   		log.error("Erro na convers\ufffdo do grupo 'O': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'M'", e);
			throw new FalhaArquivoException("Erro na convers\ufffdo do grupo 'O': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'M'");}
    }

    private void grupoO07(String campos[]) throws FalhaArquivoException{
    	
    	//O07- IPI Tributado

    	String estrutura = "O07|CST|vIPI";
    	ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
    	
    	try{
    	   //Informe do detalhamento do IPI tributado
    	   TIpi.IPITrib ipiTrib = inf.getDetArray(sizeDet).getImposto().getIPI().addNewIPITrib();
    	   int i = 1;
    	   //Informe código da situação tributária do IPI
    	   ipiTrib.setCST(TIpi.IPITrib.CST.Enum.forString(campos[i++].trim()));
    	   //Informe o valor do imposto
    	   ipiTrib.setVIPI(campos[i]);
    	}catch(NullPointerException e){
	   		log.error("Erro na convers\ufffdo do grupo 'O07': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'O'", e);
			throw new FalhaArquivoException("Erro na convers\ufffdo do grupo 'O07': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'O'");}
    }

    /**
     * Completes the IPITrib created by O07 with base and rate. When vBC is blank, the whole line
     * is ignored, including pIPI.
     */
    private void grupoO10(String campos[]) throws FalhaArquivoException {
    	
    	//IPI tributado calculado por alíquota

    	String estrutura = "O10|vBC|pIPI";
    	ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
    	
    	try{
    	   int i = 1;
    	   //Informe a base de cálculo do IPI
    	   if(StringUtils.isNotBlank(campos[i])) {
 		      // i is advanced here, so pIPI is read from the next field.
 		      inf.getDetArray(sizeDet).getImposto().getIPI().getIPITrib().setVBC(campos[i++]);
 	       //Informe a Alíquota do IPI
 		      inf.getDetArray(sizeDet).getImposto().getIPI().getIPITrib().setPIPI(campos[i]);
    	   }
    } catch(NullPointerException e){
	   		log.error("Erro na convers\ufffdo do grupo 'O10': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'O07'", e);
			throw new FalhaArquivoException("Erro na convers\ufffdo do grupo 'O10': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'O07'");
       }
    }
    
    /**
     * Completes IPITrib per unit. When qUnid is blank, vUnid is ignored too.
     */
    private void grupoO11(String campos[]) throws FalhaArquivoException {
    	
    	//IPI tributado calculado por unidade

    	String estrutura = "O11|qUnid|vUnid";
    	ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
    	
    	try{
    	   int i = 1;
    	   //Informe a quantidade total na unidade padrão
    	   if(StringUtils.isNotBlank(campos[i])) {
 		      inf.getDetArray(sizeDet).getImposto().getIPI().getIPITrib().setQUnid(campos[i++]);
 	       //Informe o valor por unidade
 		      inf.getDetArray(sizeDet).getImposto().getIPI().getIPITrib().setVUnid(campos[i]);
    	   }
       } catch(NullPointerException e){
	   		log.error("Erro na convers\ufffdo do grupo 'O11': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'O07'", e);
			throw new FalhaArquivoException("Erro na convers\ufffdo do grupo 'O11': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'O07'");
       }
    }
    
    private void grupoO08(String campos[]) throws FalhaArquivoException{
    	
    	//O08- IPI Não Tributado

    	String estrutura = "O08|CST";
    	ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
    	
    	try{
    	   //Informe da situacao tributária
    	   inf.getDetArray(sizeDet).getImposto().getIPI().addNewIPINT().setCST(TIpi.IPINT.CST.Enum.forString(campos[1].trim()));
    	}catch(NullPointerException e){
	   		log.error("Erro na convers\ufffdo do grupo 'O08': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'O'", e);
			throw new FalhaArquivoException("Erro na convers\ufffdo do grupo 'O08': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'O'");}
    }

    private void grupoP(String campos[]) throws FalhaArquivoException{
    	
    	//Informe do Imposto de Importação

    	String estrutura = "P|vBC|vDespAdu|vII|vIOF";
    	ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
    	
    	try{
    	   //Informe do Imposto de Importação
    	   TNFe.InfNFe.Det.Imposto.II impImport = inf.getDetArray(sizeDet).getImposto().addNewII();
    	   int i = 1;
    	   //Valor BC do Imposto de Importação
    	   impImport.setVBC(campos[i++]);
    	   //Valor despesas aduaneiras
    	   impImport.setVDespAdu(campos[i++]);
    	   //Valor do imposto de importação
    	   impImport.setVII(campos[i++]);
    	   //Valor do imposto sobre operações financeiras.
    	   impImport.setVIOF(campos[i]);
    	}catch(NullPointerException e){
	   		log.error("Erro na convers\ufffdo do grupo 'P': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'M'", e);
			throw new FalhaArquivoException("Erro na convers\ufffdo do grupo 'P': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'M'");}
    }

    /**
     * ISSQN of the current item. The IndexOutOfBoundsException branch reports that group N was
     * also sent for the same item.
     */
    private void grupoU(String campos[]) throws FalhaArquivoException {
    	
    	//Informe do Imposto Sobre Serviço de Qualquer Natureza

    	String estrutura = "U|vBC|vAliq|vISSQN|cMunFG|cListServ|cSitTrib";
    	ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
    	
    	try{
    	   //Informe do Imposto Sobre Serviço de Qualquer Natureza
    	   TNFe.InfNFe.Det.Imposto.ISSQN issqn = inf.getDetArray(sizeDet).getImposto().addNewISSQN();
    	   int i = 1;
    	   //Valor da BC do ISSQN
    	   issqn.setVBC(campos[i++]);
    	   //Aliquota do ISSQN
    	   issqn.setVAliq(campos[i++]);
    	   //Valor do ISSQN
    	   issqn.setVISSQN(campos[i++]);
    	   //Código do município
    	   issqn.setCMunFG(campos[i++]);
    	   //Código da lista de serviços
    	   issqn.setCListServ(campos[i++].trim());
    	   //Situação tributária do ISSQN
    	   issqn.setCSitTrib(TNFe.InfNFe.Det.Imposto.ISSQN.CSitTrib.Enum.forString(campos[i].trim()));
    	}catch(NullPointerException e){
	   		log.error("Erro na convers\ufffdo do grupo 'U': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'M'", e);
			throw new FalhaArquivoException("Erro na convers\ufffdo do grupo 'U': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'M'");
    	}catch(IndexOutOfBoundsException e){
	   		log.error("Erro na convers\ufffdo do grupo 'U': o grupo 'N' tamb\ufffdm foi informado", e);
			throw new FalhaArquivoException("Erro na convers\ufffdo do grupo 'U': o grupo 'N' tamb\ufffdm foi informado");
    	}
    }

    private void grupoQ(String campos[]) throws FalhaArquivoException{
    	
    	//Q - Grupo PIS

    	String estrutura = "Q|";
    	ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
    	
    	try{
    	   //Grupo PIS
    	   inf.getDetArray(sizeDet).getImposto().addNewPIS();
    	}catch(NullPointerException e){
	   		log.error("Erro na convers\ufffdo do grupo 'Q': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'M'", e);
			throw new FalhaArquivoException("Erro na convers\ufffdo do grupo 'Q': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'M'");}
    }

    private void grupoQ02(String campos[]) throws FalhaArquivoException {
    	
    	//Grupo PIS com alíquota

    	String estrutura = "Q02|CST|vBC|pPIS|vPIS";
    	ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
    	
    	try{
    	   //Grupo PIS com alíquota
    	   TNFe.InfNFe.Det.Imposto.PIS.PISAliq pisAliq = inf.getDetArray(sizeDet).getImposto().getPIS().addNewPISAliq();
    	   int i=1;
    	   //Código de situação tributária do PIS: 01 = alíquota normal; 02 = alíquota diferenciada
    	   pisAliq.setCST(TNFe.InfNFe.Det.Imposto.PIS.PISAliq.CST.Enum.forString(campos[i++].trim()));
    	   //Valor da Base de cálculo do PIS
    	   pisAliq.setVBC(campos[i++]);
    	   //Alíquota do PIS
    	   pisAliq.setPPIS(campos[i++]);
    	   //Valor do PIS
    	   pisAliq.setVPIS(campos[i]);
    	}catch(NullPointerException e){
	   		log.error("Erro na convers\ufffdo do grupo 'Q02': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'Q'", e);
			throw new FalhaArquivoException("Erro na convers\ufffdo do grupo 'Q02': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'Q'");}
    }

    private void grupoQ03(String campos[]) throws FalhaArquivoException {
    	
    	//Grupo PIS por quantidade

    	String estrutura = "Q03|CST|qBCProd|vAliqProd|vPIS";
    	ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
    	
    	try{
    	   //Grupo PIS por quantidade
    	   TNFe.InfNFe.Det.Imposto.PIS.PISQtde pisQtde = inf.getDetArray(sizeDet).getImposto().getPIS().addNewPISQtde();
    	   int i = 1;
    	   //Código de Situação Tributária do PIS (base de cálculo = quantidade vendida × alíquota por unidade de produto)
    	   pisQtde.setCST(TNFe.InfNFe.Det.Imposto.PIS.PISQtde.CST.Enum.forString(campos[i++].trim()));
    	   //Quantidade Vendida
    	   pisQtde.setQBCProd(campos[i++]);
    	   //Alíquota do PIS (em reais)
    	   pisQtde.setVAliqProd(campos[i++]);
    	   //Valor do PIS
    	   pisQtde.setVPIS(campos[i]);
    	}catch(NullPointerException e){
	   		log.error("Obrigat\ufffdria informa\ufffd\ufffdo do grupo 'Q'", e);
			throw new FalhaArquivoException("Obrigat\ufffdria informa\ufffd\ufffdo do grupo 'Q'");}
    }

    private void grupoQ04(String campos[]) throws FalhaArquivoException {
    	
    	//Grupo PIS não tributado

    	String estrutura = "Q04|CST";
    	ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
    	
    	try{
    	   //Grupo PIS não tributado
    	   TNFe.InfNFe.Det.Imposto.PIS.PISNT pisNT = inf.getDetArray(sizeDet).getImposto().getPIS().addNewPISNT();
    	   //Código de situação tributária do PIS: 04, 06, 07, 08 ou 09
    	   pisNT.setCST(TNFe.InfNFe.Det.Imposto.PIS.PISNT.CST.Enum.forString(campos[1].trim()));
    	}catch(NullPointerException e){
	   		log.error("Erro na convers\ufffdo do grupo 'Q04': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'Q'", e);
			throw new FalhaArquivoException("Erro na convers\ufffdo do grupo 'Q04': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'Q'");}
    }

    private void grupoQ05(String campos[]) throws FalhaArquivoException {
    	
    	//Grupo PIS outras operações

    	String estrutura = "Q05|CST|vPIS";
    	ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
    	
    	try{
    	   //Grupo PIS outras operações
    	   TNFe.InfNFe.Det.Imposto.PIS.PISOutr pisOutr = inf.getDetArray(sizeDet).getImposto().getPIS().addNewPISOutr();
    	   int i = 1;
    	   //CST do PIS - outras operações
    	   pisOutr.setCST(TNFe.InfNFe.Det.Imposto.PIS.PISOutr.CST.Enum.forString(campos[i++].trim()));
    	   //Valor do PIS
    	   pisOutr.setVPIS(campos[i]);
    	}catch(NullPointerException e){
	   		log.error("Erro na convers\ufffdo do grupo 'Q05': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'Q'", e);
			throw new FalhaArquivoException("Erro na convers\ufffdo do grupo 'Q05': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'Q'");}
    }

    /**
     * Completes PISOutr with base and rate. It needs Q05 first; otherwise getPISOutr() is null and
     * the catch reports missing Q.
     */
    private void grupoQ07(String campos[]) throws FalhaArquivoException {
    	
    	//Informe ao Valor da Base de Cáculo Apurado nas Operações 99-Outras Operações

    	String estrutura = "Q07|vBC|pPIS";
    	ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
    	
    	try{
    	   int i = 1;
    	   //Informe a base de cálculo do PIS
    	   if(StringUtils.isNotBlank(campos[i])) {
    		   inf.getDetArray(sizeDet).getImposto().getPIS().getPISOutr().setVBC(campos[i++]);
    		   //Informe a Alíquota do PIS
    		   inf.getDetArray(sizeDet).getImposto().getPIS().getPISOutr().setPPIS(campos[i]);
    	   }
    } catch(NullPointerException e){
	   		log.error("Erro na convers\ufffdo do grupo 'Q07': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'Q'", e);
			throw new FalhaArquivoException("Erro na convers\ufffdo do grupo 'Q07': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'Q'");}
    }

    /**
     * The quantity form of Q07, with the same rule that a blank first field drops the whole line.
     */
    private void grupoQ10(String campos[]) throws FalhaArquivoException{
    	
    	//Informe ao Valor da Base de Cáculo Apurado nas Operações 99-Outras Operações

    	String estrutura = "Q10|qBCProd|vAliqProd";
    	ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
    	
    	try{
    	   int i = 1;
    	   //Informe a quantidade de base de cálculo do PIS
    	   if(StringUtils.isNotBlank(campos[i])) {
    		   inf.getDetArray(sizeDet).getImposto().getPIS().getPISOutr().setQBCProd(campos[i++]);
    		   //Informe a Alíquota do PIS
    		   inf.getDetArray(sizeDet).getImposto().getPIS().getPISOutr().setVAliqProd(campos[i]);
    	   }
    } catch(NullPointerException e){
	   		log.error("Erro na convers\ufffdo do grupo 'Q10': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'Q'", e);
			throw new FalhaArquivoException("Erro na convers\ufffdo do grupo 'Q10': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'Q'");}
    }
    
    private void grupoR(String campos[]) throws FalhaArquivoException{
    	
    	//R - Grupo de valores do PIS Substituição Tributária

    	String estrutura = "R|vPIS";
    	ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
    	
    	try{
    	   //Grupo de valores do PIS Substituição Tributária
    	   TNFe.InfNFe.Det.Imposto.PISST pisST = inf.getDetArray(sizeDet).getImposto().addNewPISST();
    	   //Valor do PIS
    	   pisST.setVPIS(campos[1]);
    	}catch(NullPointerException e){
	   		log.error("Erro na convers\ufffdo do grupo 'R': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'M'", e);
			throw new FalhaArquivoException("Erro na convers\ufffdo do grupo 'R': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'M'");}
    }

    /**
     * Completes PIS ST. It needs R, and a blank vBC drops the line.
     */
    private void grupoR02(String campos[]) throws FalhaArquivoException{
    	
    	//Informe do  Valor da Base de Cálculo do PIS

    	String estrutura = "R02|vBC|pPIS";
    	ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
    	
    	try{
    	   int i = 1;
    	   //informe a base de cálculo do PIS ST
    	   if(StringUtils.isNotBlank(campos[i])) {
    		   inf.getDetArray(sizeDet).getImposto().getPISST().setVBC(campos[i++]);
    		   //Alíquota do PIS ST
    		   inf.getDetArray(sizeDet).getImposto().getPISST().setPPIS(campos[i]);
    	   }
    } catch(NullPointerException e){
	   		log.error("Erro na convers\ufffdo do grupo 'R02': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'R'", e);
			throw new FalhaArquivoException("Erro na convers\ufffdo do grupo 'R02': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'R'");}
    }
    
    private void grupoR04(String campos[]) throws FalhaArquivoException{
    	
    	//Informe do Valor da Base de cálculo do PIS

    	String estrutura = "R04|qBCProd|vAliqProd";
    	ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
    	
    	try{
    	   int i = 1;
    	   //informe a quantidade de base de cálculo do PIS ST
    	   if(StringUtils.isNotBlank(campos[i])) {
    		   inf.getDetArray(sizeDet).getImposto().getPISST().setQBCProd(campos[i++]);
    		   //Alíquota do PIS ST
    		   inf.getDetArray(sizeDet).getImposto().getPISST().setVAliqProd(campos[i]);
    	   }
    } catch(NullPointerException e){
	   		log.error("Erro na convers\ufffdo do grupo 'R04': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'R'", e);
			throw new FalhaArquivoException("Erro na convers\ufffdo do grupo 'R04': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'R'");}
    }

    private void grupoS(String campos[]) throws FalhaArquivoException{
    	
    	//S - Tributação do COFINS

    	String estrutura = "S|";
    	ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
    	
    	try{
    	   //Tributação do COFINS
    	   inf.getDetArray(sizeDet).getImposto().addNewCOFINS();
    	}catch(NullPointerException e){
	   		log.error("Erro na convers\ufffdo do grupo 'S': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'M'", e);
			throw new FalhaArquivoException("Erro na convers\ufffdo do grupo 'S': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'M'");}
    }

    /**
     * COFINS by rate. It runs while sizeDet still points at the current item; the dispatcher then
     * advances the counter. An index error means that item is already closed, which is reported as
     * another S group having been sent.
     */
    private void grupoS02(String campos[]) throws FalhaArquivoException{
    	
    	//Tributação do COFINS

        String estrutura = "S02|CST|vBC|pCOFINS|vCOFINS";
    	ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
    	
    	try{
    	   //Tributação do COFINS
    	   TNFe.InfNFe.Det.Imposto.COFINS.COFINSAliq cofinsAliq = inf.getDetArray(sizeDet).getImposto().getCOFINS().addNewCOFINSAliq();
    	   int i=1;	  
    	   //CST do COFINS Alíquota
    	   cofinsAliq.setCST(TNFe.InfNFe.Det.Imposto.COFINS.COFINSAliq.CST.Enum.forString(campos[i++].trim()));
    	   //Valor da Base de Cálculo do COFINS
    	   cofinsAliq.setVBC(campos[i++]);
    	   //Aliquota do COFINS (em percentual)
    	   cofinsAliq.setPCOFINS(campos[i++]);
    	   //Valor do COFINS
    	   cofinsAliq.setVCOFINS(campos[i++]);
    	}catch(NullPointerException e){
	   		log.error("Erro na convers\ufffdo do grupo 'S02': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'S'", e);
			throw new FalhaArquivoException("Erro na convers\ufffdo do grupo 'S02': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'S'");
    	}catch(IndexOutOfBoundsException e){
			log.error("Erro na convers\ufffdo, um dos grupos foi tamb\ufffdm informado: S03, S04 ou S05.", e);
			throw new FalhaArquivoException("Erro na convers\ufffdo, um dos grupos foi tamb\ufffdm informado: S03, S04 ou S05.");
		}
    }
    
    private void grupoS03(String campos[]) throws FalhaArquivoException{
    	
    	//Tributação do Cofins por Qtde

        String estrutura = "S03|CST|qBCProd|vAliqProd|vCOFINS";
    	ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
    	
    	try{
    	   //Tributação do Cofins por Qtde
    	   TNFe.InfNFe.Det.Imposto.COFINS.COFINSQtde cofinsQtde = inf.getDetArray(sizeDet).getImposto().getCOFINS().addNewCOFINSQtde();
    	   int i=1;	  
    	   //CST do COFINS Quantidade
    	   cofinsQtde.setCST(TNFe.InfNFe.Det.Imposto.COFINS.COFINSQtde.CST.Enum.forString(campos[i++].trim()));
    	   //Quantidade Vendida
    	   cofinsQtde.setQBCProd(campos[i++]);
    	   //Alíquota do COFINS (em reais)
    	   cofinsQtde.setVAliqProd(campos[i++]);
    	   //Valor do COFINS
    	   cofinsQtde.setVCOFINS(campos[i]);
    	}catch(NullPointerException e){
	   		log.error("Erro na convers\ufffdo do grupo 'S03': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'S'", e);
			throw new FalhaArquivoException("Erro na convers\ufffdo do grupo 'S03': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'S'");
    	}catch(IndexOutOfBoundsException e){
			log.error("Erro na convers\ufffdo, um dos grupos foi tamb\ufffdm informado: S02, S04 ou S05.", e);
			throw new FalhaArquivoException("Erro na convers\ufffdo, um dos grupos foi tamb\ufffdm informado: S02, S04 ou S05.");
		}
    }
    
    private void grupoS04(String campos[]) throws FalhaArquivoException{
    	
    	//Tributação do Cofins não tributado

        String estrutura = "S04|CST";
    	ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
    	
    	try{
    	   //Tributação do Cofins por NT
    	   TNFe.InfNFe.Det.Imposto.COFINS.COFINSNT cofinsNT = inf.getDetArray(sizeDet).getImposto().getCOFINS().addNewCOFINSNT();
    	   //Código de situação tributária do COFINS: 04, 06, 07, 08 ou 09
    	   cofinsNT.setCST(TNFe.InfNFe.Det.Imposto.COFINS.COFINSNT.CST.Enum.forString(campos[1].trim()));
    	}catch(NullPointerException e){
	   		log.error("Erro na convers\ufffdo do grupo 'S04': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'S'", e);
			throw new FalhaArquivoException("Erro na convers\ufffdo do grupo 'S04': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'S'");
    	}catch(IndexOutOfBoundsException e){
			log.error("Erro na convers\ufffdo, um dos grupos foi tamb\ufffdm informado: S02, S03 ou S05.", e);
			throw new FalhaArquivoException("Erro na convers\ufffdo, um dos grupos foi tamb\ufffdm informado: S02, S03 ou S05.");
		}
    }

    private void grupoS05(String campos[]) throws FalhaArquivoException{
    	
    	//Tributação do Cofins outras operações

        String estrutura = "S05|CST|vCOFINS";
    	ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
    	
    	try{
    	   //Tributação do Cofins outras operações
    	   TNFe.InfNFe.Det.Imposto.COFINS.COFINSOutr cofinsOutros = inf.getDetArray(sizeDet).getImposto().getCOFINS().addNewCOFINSOutr();
    	   int i=1;	  
    	   //CST do COFINS
    	   cofinsOutros.setCST(TNFe.InfNFe.Det.Imposto.COFINS.COFINSOutr.CST.Enum.forString(campos[i++].trim()));
    	   //Valor do COFINS
    	   cofinsOutros.setVCOFINS(campos[i++]);
    	}catch(NullPointerException e){
	   		log.error("Erro na convers\ufffdo do grupo 'S05': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'S'", e);
			throw new FalhaArquivoException("Erro na convers\ufffdo do grupo 'S05': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'S'");
    	}catch(IndexOutOfBoundsException e){
			log.error("Erro na convers\ufffdo, um dos grupos foi tamb\ufffdm informado: S02, S03 ou S04.", e);
			throw new FalhaArquivoException("Erro na convers\ufffdo, um dos grupos foi tamb\ufffdm informado: S02, S03 ou S04.");
		}
    }

    /**
     * The COFINS groups S02-S05 have already advanced sizeDet, so the item just closed is at
     * sizeDet-1.
     */
    private void grupoS07(String campos[]) throws FalhaArquivoException{
    	
    	//Informe o Valor da Base de Cálculo da COFINS

    	String estrutura = "S07|vBC|pCOFINS";
    	ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
    	
    	try{
    	   int i = 1;
    	   //Informe a base de cálculo da COFINS
    	   if(StringUtils.isNotBlank(campos[i])) {
    		   inf.getDetArray(sizeDet-1).getImposto().getCOFINS().getCOFINSOutr().setVBC(campos[i++]);
    		   //Informe a Alíquota da COFINS
    		   inf.getDetArray(sizeDet-1).getImposto().getCOFINS().getCOFINSOutr().setPCOFINS(campos[i]);
    	   }
    } catch(NullPointerException e){
	   		log.error("Erro na convers\ufffdo do grupo 'S07': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'S05'", e);
			throw new FalhaArquivoException("Erro na convers\ufffdo do grupo 'S07': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'S05'");
    } catch(IndexOutOfBoundsException e){
			log.error("Erro na convers\ufffdo: grupo S09 foi tamb\ufffdm Informado.", e);
			throw new FalhaArquivoException("Erro na convers\ufffdo: grupo S09 foi tamb\ufffdm Informado.");
	}
    }
    
    /**
     * Like S07, it works on the item at sizeDet-1 and needs COFINSOutr from S05.
     */
    private void grupoS09(String campos[]) throws FalhaArquivoException{
    	
    	//Informe o Valor da Base de Cálculo da COFINS por quantidade

    	String estrutura = "S09|qBCProd|vAliqProd";
    	ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
    	
    	try{
    	   int i = 1;
    	   //Informe a quantidade de base de cálculo da COFINS
    	   if(StringUtils.isNotBlank(campos[i])) {
    		   inf.getDetArray(sizeDet-1).getImposto().getCOFINS().getCOFINSOutr().setQBCProd(campos[i++]);
    		   //Informe a alíquota da COFINS (em reais)
    		   inf.getDetArray(sizeDet-1).getImposto().getCOFINS().getCOFINSOutr().setVAliqProd(campos[i]);
    	   }
    } catch(NullPointerException e){
	   		log.error("Erro na convers\ufffdo do grupo 'S09': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'S05'", e);
			throw new FalhaArquivoException("Erro na convers\ufffdo do grupo 'S09': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'S05'");
    } catch(IndexOutOfBoundsException e){
			log.error("Erro na convers\ufffdo: grupo S07 foi tamb\ufffdm Informado.", e);
			throw new FalhaArquivoException("Erro na convers\ufffdo: grupo S07 foi tamb\ufffdm Informado.");
		}
    }
    
    /**
     * COFINS ST. It first moves sizeDet back by one, to the item already closed by S02-S05, and
     * writes there. T02 or T04 must follow so that the dispatcher moves the counter forward again.
     * The decrement happens even if the line then fails.
     */
    private void grupoT(String campos[]) throws FalhaArquivoException{
    	
    	//T - Grupo de valores do Cofins Substituição Tributária

    	String estrutura = "T|vCOFINS";
    	ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
    	
    	try{
    	   //Grupo de valores do COFINS Substituição Tributária; volta ao item já contado pelo grupo S
    	   inf.getDetArray(--sizeDet).getImposto().addNewCOFINSST().setVCOFINS(campos[1]);
    	}catch(NullPointerException e){
	   		log.error("Erro na convers\ufffdo do grupo 'T': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'M'", e);
			throw new FalhaArquivoException("Erro na convers\ufffdo do grupo 'T': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'M'");}
    }

    /**
     * Uses the item at sizeDet that T moved back to. When vBC is blank, the whole line is ignored,
     * and the dispatcher still advances sizeDet afterwards.
     */
    private void grupoT02(String campos[]) throws FalhaArquivoException{
    	
    	//Informe do  Valor da Base de Cálculo do COFINS

    	String estrutura = "T02|vBC|pCOFINS";
    	ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
    	
    	int i = 1;
    	try{
    	   //informe a base de cálculo do COFINS ST
    	   if(StringUtils.isNotBlank(campos[i])) {
    		   inf.getDetArray(sizeDet).getImposto().getCOFINSST().setVBC(campos[i++]);
    		   //Alíquota do COFINS ST
    		   inf.getDetArray(sizeDet).getImposto().getCOFINSST().setPCOFINS(campos[i]);
    	   }
    }catch(IndexOutOfBoundsException e){
			log.error("Erro na convers\ufffdo: grupo T04 foi tamb\ufffdm Informado.", e);
			throw new FalhaArquivoException("Erro na convers\ufffdo: grupo T04 foi tamb\ufffdm Informado.");
	}catch(NullPointerException e){
	   		log.error("Erro na convers\ufffdo do grupo 'T02': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'T'", e);
			throw new FalhaArquivoException("Erro na convers\ufffdo do grupo 'T02': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'T'");}
    }

    /**
     * The quantity form of T02, on the same item and with the same rule about advancing sizeDet.
     */
    private void grupoT04(String campos[]) throws FalhaArquivoException{
    	
    	//Informe do Valor da Base de Calculo do Cofins ST

    	String estrutura = "T04|qBCProd|vAliqProd";
    	ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
    	
    	int i = 1;
    	try{
    	   //informe a quantidade de base de cálculo do COFINS ST
    	   if(StringUtils.isNotBlank(campos[i])) {
    		   TNFe.InfNFe.Det.Imposto.COFINSST cofinsST = inf.getDetArray(sizeDet).getImposto().getCOFINSST();
    		   cofinsST.setQBCProd(campos[i++]);
    		   //Alíquota do COFINS ST
    		   cofinsST.setVAliqProd(campos[i]);
    	   }
    }catch(IndexOutOfBoundsException e){
			log.error("Erro na convers\ufffdo: grupo T02 foi tamb\ufffdm Informado.", e);
			throw new FalhaArquivoException("Erro na convers\ufffdo: grupo T02 foi tamb\ufffdm Informado.");
	}catch(NullPointerException e){
	   		log.error("Erro na convers\ufffdo do grupo 'T04': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'T'", e);
			throw new FalhaArquivoException("Erro na convers\ufffdo do grupo 'T04': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'T'");}
    }

    /**
     * Creates the total node. W02, W17 and W23 attach to it.
     */
    private void grupoW(String campos[]) throws FalhaArquivoException{
    	
    	//Grupo W - Totais da NF-e

    	String estrutura = "W|";
    	ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
    	
    	inf.addNewTotal();
    }

    /**
     * ICMS totals. vSeg is optional and written as "0.00" when blank; every other value except
     * vTotTrib is mandatory.
     */
    private void grupoW02(String campos[]) throws FalhaArquivoException{
    	
    	//Informe dos valores totais do ICMS

    	String estrutura = "W02|vBC|vICMS|vBCST|vST|vProd|vFrete|vSeg?|vDesc|vII|vIPI|vPIS"
    			+ "|vCOFINS|vOutro|vNF|vTotTrib?";
    	ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
    	try{
    	   
    	   //Informe dos valores totais do ICMS
    	   TNFe.InfNFe.Total.ICMSTot icmsTot = inf.getTotal().addNewICMSTot();
    	   int i = 1;
    	   //BC ICMS Normal
    	   icmsTot.setVBC(campos[i++]);
    	   //Valor ICMS
    	   icmsTot.setVICMS(campos[i++]);
    	   //BC ICMS ST 
    	   icmsTot.setVBCST(campos[i++]);
    	   //Valor Total do ICMS ST 
    	   icmsTot.setVST(campos[i++]);
    	   //Valor Total dos produtos e serviços 
    	   icmsTot.setVProd(campos[i++]);
    	   //Valor Total do Frete 
    	   icmsTot.setVFrete(campos[i++]);
    		   //Valor Total do Seguro 
    	   if(StringUtils.isNotBlank(campos[i])) icmsTot.setVSeg(campos[i]);
    	   else icmsTot.setVSeg("0.00");
    	   i++;
    	   //Valor Total do Desconto
    	   icmsTot.setVDesc(campos[i++]);
    	   //Valor Total do II
    	   icmsTot.setVII(campos[i++]);
    	   //Valor Total do IPI 
    	   icmsTot.setVIPI(campos[i++]);
    	   //Valor do PIS 
    	   icmsTot.setVPIS(campos[i++]);
    	   //Valor do COFINS 
    	   icmsTot.setVCOFINS(campos[i++]);
    	   //Outras Despesas acessórias 
    	   icmsTot.setVOutro(campos[i++]);
    	   //Valor Total da NF-e 
    	   icmsTot.setVNF(campos[i++]);
    	   //Valor aproximado total de tributos
    	   if(StringUtils.isNotBlank(campos[i])) {
    		   icmsTot.setVTotTrib(campos[i]);
    		   
    	   }
    	}catch(NullPointerException e){
	   		log.error("Erro na convers\ufffdo do grupo 'W02': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'W'", e);
			throw new FalhaArquivoException("Erro na convers\ufffdo do grupo 'W02': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'W'");}
    }

    private void grupoW17(String campos[]) throws FalhaArquivoException{
    	
    	//Informe dos valores totais do ISS

    	String estrutura = "W17|vServ?|vBC?|vISS?|vPIS?|vCOFINS?";
    	ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
    	
    	try{
    	   //Informe dos valores totais do ISS
    	   TNFe.InfNFe.Total.ISSQNtot issqnTot   = inf.getTotal().addNewISSQNtot();
    	   int i = 1;
    	   //Valor total serviço sob não incidência ou não tributado de ICMS
    	   if(StringUtils.isNotBlank(campos[i])) issqnTot.setVServ(campos[i]);
    	   i++;
    	   //Base de Cálculo do ISS
    	   if(StringUtils.isNotBlank(campos[i])) issqnTot.setVBC(campos[i]);
    	   i++;
    	   //Valor Total do ISS 
    	   if(StringUtils.isNotBlank(campos[i])) issqnTot.setVISS(campos[i]);
    	   i++;
    	   //Valor do PIS sobre serviços
    	   if(StringUtils.isNotBlank(campos[i])) issqnTot.setVPIS(campos[i]);
    	   i++;
    	   //Valor do COFINS sobre serviços
    	   if(StringUtils.isNotBlank(campos[i])) issqnTot.setVCOFINS(campos[i]);
    	}catch(NullPointerException e){
	   		log.error("Erro na convers\ufffdo do grupo 'W17': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'W'", e);
			throw new FalhaArquivoException("Erro na convers\ufffdo do grupo 'W17': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'W'");}
    }

    private void grupoW23(String campos[]) throws FalhaArquivoException{
    	
    	//Informe das retenções de tributos

    	String estrutura = "W23|vRetPIS?|vRetCOFINS?|vRetCSLL?|vBCIRRF?|vIRRF?|vBCRetPrev?|vRetPrev?";
    	ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
    	
    	try{
    	   //Informe das retenções de tributos
    	   TNFe.InfNFe.Total.RetTrib retTrib   = inf.getTotal().addNewRetTrib();
    	   int i = 1;
    	   //Valor Retido de PIS
    	   if(StringUtils.isNotBlank(campos[i])) retTrib.setVRetPIS(campos[i]);
    	   i++;
    	   //Valor Retido de COFINS
    	   if(StringUtils.isNotBlank(campos[i])) retTrib.setVRetCOFINS(campos[i]);
    	   i++;
    	   //Valor Retido de CSLL
    	   if(StringUtils.isNotBlank(campos[i])) retTrib.setVRetCSLL(campos[i]);
    	   i++;
    	   //Base de Cálculo do IRRF
    	   if(StringUtils.isNotBlank(campos[i])) retTrib.setVBCIRRF(campos[i]);
    	   i++;
    	   //Valor Retido do IRRF
    	   if(StringUtils.isNotBlank(campos[i])) retTrib.setVIRRF(campos[i]);
    	   i++;
    	   //Base de Cálculo da Retenção Previdenciária
    	   if(StringUtils.isNotBlank(campos[i])) retTrib.setVBCRetPrev(campos[i]);
    	   i++;
    	   //Valor da Retenção Previdenciária
    	   if(StringUtils.isNotBlank(campos[i])) retTrib.setVRetPrev(campos[i]);
    	}catch(NullPointerException e){
	   		log.error("Erro na convers\ufffdo do grupo 'W23': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'W'", e);
			throw new FalhaArquivoException("Erro na convers\ufffdo do grupo 'W23': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'W'");}
    }

    /**
     * Creates the transport node with the freight mode. The X03-X33 groups and OOBJTRANSP need it.
     */
    private void grupoX(String campos[]) throws FalhaArquivoException {
    	
    	//X - Informações do Transporte da NF-e

    	String estrutura = "X|modFrete";
    	ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
    	
    	//Informe criação do grupo de transportes
    	 inf.addNewTransp().setModFrete(TNFe.InfNFe.Transp.ModFrete.Enum.forString(campos[1].trim()));
    }

    /**
     * Carrier data. All fields are optional and each is written only when not blank. X04 and X05
     * attach to the carrier created here.
     */
    private void grupoX03(String campos[]) throws FalhaArquivoException{
    	
    	//Informe dos dados do transportador
    	
    	String estrutura = "X03|xNome?|IE?|xEnder?|UF?|xMun?";
    	ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
    	
    	try{
    		//Informe do Grupo transportes
    		TNFe.InfNFe.Transp.Transporta transporta = inf.getTransp().addNewTransporta();
    		int i = 1;
    		//Razão Social ou Nome
    		if(StringUtils.isNotBlank(campos[i])) transporta.setXNome(campos[i]);
    		i++;
    		//Inscrição Estadual 
    		if(StringUtils.isNotBlank(campos[i])) transporta.setIE(campos[i]);
    		i++;
    		//Informe do  Endereço Completo 
    		if(StringUtils.isNotBlank(campos[i])) transporta.setXEnder(campos[i]);
    		i++;
    		//Sigla da UF
    		if(StringUtils.isNotBlank(campos[i])) transporta.setUF(TUf.Enum.forString(campos[i].trim()));
    		i++;
    		//Nome do Municipio 
    		if(StringUtils.isNotBlank(campos[i])) transporta.setXMun(campos[i]);
    	}catch(NullPointerException e){
	   		log.error("Erro na convers\ufffdo do grupo 'X03': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'X'", e);
			throw new FalhaArquivoException("Erro na convers\ufffdo do grupo 'X03': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'X'");}
    }

    private void grupoX04(String campos[]) throws FalhaArquivoException{
    	
    	//Informe o CNPJ da transportadora

    	String estrutura = "X04|CNPJ";
    	ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
    	
    	try{
    	  //Informe o CNPJ da transportadora
    	  if(StringUtils.isNotBlank(campos[1])) inf.getTransp().getTransporta().setCNPJ(campos[1]);
    	}catch(NullPointerException e){
	   		log.error("Erro na convers\ufffdo do grupo 'X04': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'X03'", e);
			throw new FalhaArquivoException("Erro na convers\ufffdo do grupo 'X04': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'X03'");}
    }

    private void grupoX05(String campos[]) throws FalhaArquivoException{
    	
    	//Informe o CPF da transportadora

    	String estrutura = "X05|CPF";
    	ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
    	
    	try{
    	  //Informe o CPF da transportadora
    	  if(StringUtils.isNotBlank(campos[1])) inf.getTransp().getTransporta().setCPF(campos[1]);
    	}catch(NullPointerException e){
	   		log.error("Erro na convers\ufffdo do grupo 'X05': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'X03'", e);
			throw new FalhaArquivoException("Erro na convers\ufffdo do grupo 'X05': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'X03'");}
    }

    private void grupoX11(String campos[]) throws FalhaArquivoException{
    	
    	//Informe da retenção do ICMS do transporte

    	String estrutura = "X11|vServ|vBCRet|pICMSRet|vICMSRet|CFOP|cMunFG";
    	ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
    	
    	try{
    	   TNFe.InfNFe.Transp.RetTransp retTransp = inf.getTransp().addNewRetTransp();
    	   int i = 1;
    	   //Valor do Serviço
    	   retTransp.setVServ(campos[i++]);
    	   //BC da Retenção do ICMS
    	   retTransp.setVBCRet(campos[i++]);
    	   //Alíquota da Retenção 
    	   retTransp.setPICMSRet(campos[i++]);
    	   //Valor do ICMS Retido
    	   retTransp.setVICMSRet(campos[i++]);
    	   //Código Fiscal de Operações e Prestações 
    	   retTransp.setCFOP(campos[i++].trim());
    	   //Código do Município de Ocorrência do Fato Gerador 
    	   retTransp.setCMunFG(campos[i]);
    	}catch(NullPointerException e){
	   		log.error("Erro na convers\ufffdo do grupo 'X11': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'X'", e);
			throw new FalhaArquivoException("Erro na convers\ufffdo do grupo 'X11': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'X'");}
    }

    private void grupoX18(String campos[]) throws FalhaArquivoException{
    	
    	//Placa do veículo/UF

    	String estrutura = "X18|placa|UF|RNTC?";
    	ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
    	
    	try{
    	   TVeiculo veicTransp = inf.getTransp().addNewVeicTransp();
    	   int i = 1;
    	   //Placa do Veículo
    	   veicTransp.setPlaca(campos[i++]);
    	   //Informe a sigla da UF.
    	   veicTransp.setUF(TUf.Enum.forString(campos[i++].trim()));
    	   //Registro Nacional de Transportador de Carga (ANTT) 
    	   if(StringUtils.isNotBlank(campos[i])) veicTransp.setRNTC(campos[i]);
    	}catch(NullPointerException e){
	   		log.error("Erro na convers\ufffdo do grupo 'X18': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'X'", e);
			throw new FalhaArquivoException("Erro na convers\ufffdo do grupo 'X18': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'X'");}
    }

    private void grupoX22(String campos[]) throws FalhaArquivoException{
    	
    	//Placa do reboque/UF

    	String estrutura = "X22|placa|UF|RNTC?";
    	ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
    	
    	try{
    	   TVeiculo reboque = inf.getTransp().addNewReboque();
    	   int i = 1;
    	   //Placa do Veículo
    	   reboque.setPlaca(campos[i++]);
    	   //Sigla da UF 
    	   reboque.setUF(TUf.Enum.forString(campos[i++].trim()));
    	   //Registro Nacional de Transportador de Carga (ANTT)
    	   if(StringUtils.isNotBlank(campos[i])) reboque.setRNTC(campos[i]);
    	}catch(NullPointerException e){
	   		log.error("Erro na convers\ufffdo do grupo 'X22': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'X'", e);
			throw new FalhaArquivoException("Erro na convers\ufffdo do grupo 'X22': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'X'");}
    }
    
    private void grupoOOBJTRANSP(String campos[]) throws FalhaArquivoException{
    	
    	//Identificação do vagão e da balsa

    	String estrutura = "OOBJTRANSP|vagao?|balsa?";
    	ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
    	
    	try{
    		int i=1;
    	   //Informe vagão
    		if(StringUtils.isNotBlank(campos[i])) inf.getTransp().setVagao(campos[i]);
    		i++;
    	   //Informe balsa
    		if(StringUtils.isNotBlank(campos[i])) inf.getTransp().setBalsa(campos[i]);
    	}catch(NullPointerException e){
	   		log.error("Erro na convers\ufffdo do grupo 'OOBJTRANSP': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'X'", e);
			throw new FalhaArquivoException("Erro na convers\ufffdo do grupo 'OOBJTRANSP': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'X'");}
    }
    
    /**
     * Adds one volume. The dispatcher counts it in sizeVol only after this succeeds, so X33
     * attaches seals to the last volume.
     */
    private void grupoX26(String campos[]) throws FalhaArquivoException{
    	
    	//Volumes

    	String estrutura = "X26|qVol?|Esp?|marca?|nVol?|pesoL?|pesoB?";
    	ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
    	
    	try{
    	   TNFe.InfNFe.Transp.Vol vol = inf.getTransp().addNewVol();
    	   int i = 1;
    	   //Informe quantidade de volumes 
    	   if(StringUtils.isNotBlank(campos[i])) vol.setQVol(campos[i]);
    	   i++;
    	   //Espécie dos volumes transportados 
    	   if(StringUtils.isNotBlank(campos[i])) vol.setEsp(campos[i]);
    	   i++;
    	   //Marca dos volumes transportados 
    	   if(StringUtils.isNotBlank(campos[i])) vol.setMarca(campos[i]);
    	   i++;
    	   //Numeração dos volumes transportados 
    	   if(StringUtils.isNotBlank(campos[i])) vol.setNVol(campos[i]);
    	   i++;
    	   //Peso Líquido (em kg) 
    	   if(StringUtils.isNotBlank(campos[i])) vol.setPesoL(campos[i]);
    	   i++;
    	   //Peso Bruto (em KG)
    	   if(StringUtils.isNotBlank(campos[i])) vol.setPesoB(campos[i]);
    	}catch(NullPointerException e){
	   		log.error("Erro na convers\ufffdo do grupo 'X26': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'X'", e);
			throw new FalhaArquivoException("Erro na convers\ufffdo do grupo 'X26': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'X'");}
    }
    
    private void grupoX33(String campos[]) throws FalhaArquivoException{
    	
    	//Grupo de identificação dos Lacres

    	String estrutura = "X33|nLacre";
    	ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
    	
    	try{
    	   // sizeVol-1 is the volume just added. Without any X26, the index is -1 and the
    	   // exception reaches the dispatcher as a generic line error.
    	   TNFe.InfNFe.Transp.Vol volume = inf.getTransp().getVolArray(sizeVol - 1);
    	   TNFe.InfNFe.Transp.Vol.Lacres lacres = volume.addNewLacres();
    	   //Numero dos lacres
    	   lacres.setNLacre(campos[1]);
    	}catch(NullPointerException e){
	   		log.error("Erro na convers\ufffdo do grupo 'X33': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'X26'", e);
			throw new FalhaArquivoException("Erro na convers\ufffdo do grupo 'X33': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'X26'");}
    }
    
    /**
     * Creates the billing node. Y02 and Y07 need it.
     */
    private void grupoY(String campos[]) throws FalhaArquivoException{
    	
    	//Cobrança da NF-e
    	
    	String estrutura = "Y|";
    	ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
    	
    	//Cobrança
    	inf.addNewCobr();
    }

    private void grupoY02(String campos[]) throws FalhaArquivoException{
    	
    	//Fatura

    	String estrutura = "Y02|nFat?|vOrig?|vDesc?|vLiq?";
    	ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
    	
    	try{
    	   TNFe.InfNFe.Cobr.Fat fatura = inf.getCobr().addNewFat();
    	   int i = 1;
    	   //Número da Fatura 
    	   if(StringUtils.isNotBlank(campos[i])) fatura.setNFat(campos[i]);
    	   i++;
    	   //Valor Original da Fatura 
    	   if(StringUtils.isNotBlank(campos[i])) fatura.setVOrig(campos[i]);
    	   i++;
    	   //Valor do Desconto
    	   if(StringUtils.isNotBlank(campos[i])) fatura.setVDesc(campos[i]);
    	   i++;
    	   //Valor Líquido da Fatura
    	   if(StringUtils.isNotBlank(campos[i])) fatura.setVLiq(campos[i]);
    	}catch(NullPointerException e){
	   		log.error("Erro na convers\ufffdo do grupo 'Y02': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'Y'", e);
			throw new FalhaArquivoException("Erro na convers\ufffdo do grupo 'Y02': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'Y'");}
    }
    
    private void grupoY07(String campos[]) throws FalhaArquivoException{
    	
    	//Cobrança Duplicatas

    	String estrutura = "Y07|nDup?|dVenc?|vDup";
    	ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
    	
    	try{
    	   TNFe.InfNFe.Cobr.Dup duplicatas = inf.getCobr().addNewDup();
    	   int i = 1;
    	   //Número da Duplicata
    	   if(StringUtils.isNotBlank(campos[i])) duplicatas.setNDup(campos[i]);
    	   i++;
    	   //Data de Vencimento
    	   if(StringUtils.isNotBlank(campos[i])) duplicatas.setDVenc(campos[i]);
    	   i++;
    	   //Valor da Duplicata 
    	   if(StringUtils.isNotBlank(campos[i])) duplicatas.setVDup(campos[i]);
    	}catch(NullPointerException e){
	   		log.error("Erro na convers\ufffdo do grupo 'Y07': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'Y'", e);
			throw new FalhaArquivoException("Erro na convers\ufffdo do grupo 'Y07': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'Y'");}
    }
    
    private void grupoZ(String campos[]) throws FalhaArquivoException{
    	
    	//Informações adicionais

    	String estrutura = "Z|infAdFisco?|infCpl?";
    	ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
    	
    	//	Dados principais
    	TNFe.InfNFe.InfAdic infAdic = inf.addNewInfAdic();
    	int i = 1;
    	//Informações adicionais de interesse do Fisco 
    	if(StringUtils.isNotBlank(campos[i])) infAdic.setInfAdFisco(campos[i]);
    	i++;
    	//Informações complementares de interesse do Contribuinte 
    	if(StringUtils.isNotBlank(campos[i])) infAdic.setInfCpl(campos[i]);
    }
    
    /**
     * The observation groups create infAdic themselves when Z was not sent, so the catch below is
     * reached only if infAdic cannot be created.
     */
    private void grupoZ04(String campos[]) throws FalhaArquivoException {

    	//Observações Contribuinte

    	String estrutura = "Z04|xCampo|xTexto";
    	ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");

    	if( inf.getInfAdic() == null ) inf.addNewInfAdic();

    	try{
    		TNFe.InfNFe.InfAdic.ObsCont obsCont = inf.getInfAdic().addNewObsCont();
    		//Identificação e conteúdo do campo
    		int i = 1;
    		obsCont.setXCampo(campos[i++]);
    		obsCont.setXTexto(campos[i]);
    	}catch(NullPointerException e){
    		log.error("Erro na convers\ufffdo do grupo 'Z04': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'Z'", e);
    		throw new FalhaArquivoException("Erro na convers\ufffdo do grupo 'Z04': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'Z'");}
    }
    
    private void grupoZ07(String campos[]) throws FalhaArquivoException{
    	
    	//Observações Fisco

    	String estrutura = "Z07|xCampo|xTexto";
    	ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
    	
    	if( inf.getInfAdic() == null ) inf.addNewInfAdic();
    	
    	try{
    	   TNFe.InfNFe.InfAdic.ObsFisco obsFisco = inf.getInfAdic().addNewObsFisco();
    	   int i = 1;
    	   //Identificação e conteúdo do campo
    	   obsFisco.setXCampo(campos[i++]);
    	   obsFisco.setXTexto(campos[i]);
    	}catch(NullPointerException e){
	   		log.error("Erro na convers\ufffdo do grupo 'Z07': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'Z'", e);
			throw new FalhaArquivoException("Erro na convers\ufffdo do grupo 'Z07': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'Z'");}
    }
    
    private void grupoZ10(String campos[]) throws FalhaArquivoException{
    	
    	//Processo referenciado

    	String estrutura = "Z10|nProc|indProc";
    	ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
    	
    	if( inf.getInfAdic() == null ) inf.addNewInfAdic();
    	
    	try{
    	   TNFe.InfNFe.InfAdic.ProcRef procRef  = inf.getInfAdic().addNewProcRef();
    	   int i = 1;
    	   //Número do processo
    	   procRef.setNProc(campos[i++]);
    	   //Identificador do processo ou ato concessório
    	   procRef.setIndProc(TNFe.InfNFe.InfAdic.ProcRef.IndProc.Enum.forString(campos[i].trim()));
    	}catch(NullPointerException e){
	   		log.error("Erro na convers\ufffdo do grupo 'Z10': obrigatoria informacao do grupo 'Z'", e);
			throw new FalhaArquivoException("Erro na conversao do grupo 'Z10': obrigatoria informacao do grupo 'Z'");}
    }

    /**
     * Export data. Both fields are mandatory, and UFSaidaPais must be a TUfEmi value.
     */
    private void grupoZA(String campos[]) throws FalhaArquivoException{
    	
    	//Local de desembaraço

    	String estrutura = "ZA|UFEmbarq|xLocEmbarq";
    	ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
    	
    	//	Dados principais
    	TNFe.InfNFe.Exporta exporta  = inf.addNewExporta();
    	int i = 1;
    	//Estado onde será efetivado o despacho ou desembaraço aduaneiro de saída   EX para exportação 
    	exporta.setUFSaidaPais(TUfEmi.Enum.forString(campos[i++].trim()));
    	//Local onde será efetivado o despacho ou desembaraço aduaneiro de saída
    	exporta.setXLocExporta(campos[i]);
    }
    
    private void grupoZB(String campos[]) throws FalhaArquivoException{
    	
    	//Compra

    	String estrutura = "ZB|xNEmp?|xPed?|xCont?";
    	ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
    	
    	//	Dados principais
    	TNFe.InfNFe.Compra compra = inf.addNewCompra();
    	int i = 1;
    	//Nota de empenho
    	if(StringUtils.isNotBlank(campos[i])) compra.setXNEmp(campos[i]);
    	i++;
    	//Pedido
    	if(StringUtils.isNotBlank(campos[i])) compra.setXPed(campos[i]);
    	i++;
    	//Contrato 
    	if(StringUtils.isNotBlank(campos[i])) compra.setXCont(campos[i]);
    }

    /**
     * Sugar-cane acquisition. ZC04 and ZC10 need the cana node created here.
     */
    private void grupoZC01(String campos[]) throws FalhaArquivoException{
    	
    	//Informações de aquisição de cana

    	String estrutura = "ZC01|safra|ref|qTotMes|qTotAnt|qTotGer|vFor|vTotDed|vLiqFor";
    	ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
    	
    	//Grupo de Informação da aquisição de cana de açúcar  
    	TNFe.InfNFe.Cana regAqCana  = inf.addNewCana();
    	int i = 1;
    	//Identificação da safra
    	regAqCana.setSafra(campos[i++]);
    	//Mês e ano de referência
    	regAqCana.setRef(campos[i++]);
    	//Quantidade total do mês
    	regAqCana.setQTotMes(campos[i++]);
    	//Quantidade total de ano(s) anterior(es)
    	regAqCana.setQTotAnt(campos[i++]);
    	//Quantidade total geral
    	regAqCana.setQTotGer(campos[i++]);
    	//Valor dos fornecimentos
    	regAqCana.setVFor(campos[i++]);
    	//Total das deduções
    	regAqCana.setVTotDed(campos[i++]);
    	//Valor líquido do total fornecido
    	regAqCana.setVLiqFor(campos[i]);
    }
    
    private void grupoZC04(String campos[]) throws FalhaArquivoException{
    	
    	//Fornecimento diário de cana

    	String estrutura = "ZC04|dia|qtde";
    	ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
    	
    	try{
    	   TNFe.InfNFe.Cana.ForDia dias  = inf.getCana().addNewForDia();
    	   int i = 1;
    	   //Dia
    	   dias.setDia(campos[i++]);
    	   //Quantidade diária
    	   dias.setQtde(campos[i]);
    	}catch(NullPointerException e){
	   		log.error("Erro na convers\ufffdo do grupo 'ZC04': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'ZC01'", e);
			throw new FalhaArquivoException("Erro na convers\ufffdo do grupo 'ZC04': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'ZC01'");}
    }
    
    private void grupoZC10(String campos[]) throws FalhaArquivoException{
    	
    	//Deduções – Taxas e Contribuições

    	String estrutura = "ZC10|xDed|vDed";
    	ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
    	
    	try{
    	   TNFe.InfNFe.Cana.Deduc deducoes  = inf.getCana().addNewDeduc();
    	   int i = 1;
    	   //Descrição da dedução 
    	   deducoes.setXDed(campos[i++]);
    	   //Valor dedução
    	   deducoes.setVDed(campos[i]);
    	}catch(NullPointerException e){
	   		log.error("Erro na convers\ufffdo do grupo 'ZC10': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'ZC01'", e);
			throw new FalhaArquivoException("Erro na convers\ufffdo do grupo 'ZC10': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'ZC01'");}
    }
    
    /**
     * Boletos hang from the NFe, not from infNFe. OOBJBOL01 needs this node.
     */
    private void grupoOOBJBOL(String campos[]) throws FalhaArquivoException{
    	
    	//Boletos

    	String estrutura = "OOBJBOL|";
    	ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
    	
    	//Boletos
    	envi.getNFe().addNewBoletos();
    }
    
    /**
     * One boleto per line. Mandatory and optional fields follow the layout order strictly, so i
     * must advance once per field, and the unused trailing position after nnfe adds none.
     */
    private void grupoOOBJBOL01(String campos[]) throws FalhaArquivoException{
    	
    	//Boleto

    	String estrutura = "OOBJBOL01|nomeBanco|codigoBanco|codigoBarras|codigoBarrasFormatado|localPgto?|dataVencimento|cedente|agenciaCodigoCedente"
    			+ "|numeroDocumento|especie?|aceite?|dataProcessamento?|nossoNumero?|cip?|carteira|moeda?|valorDuplicata|cndRepresentante?"
    			+ "|cdCliente?|nnfe?|"
    			+ " instrucao1?|instrucao2?|instrucao3?|instrucao4?|instrucao5?|instrucao6?|instrucao7?|instrucao8?"
    			+ "|sacadoIdentificacao|sacadoEndereco?|sacadoTelefone?|descontoAbatimento?";
    	ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
    	
    	try{
    	   TNFe.Boletos.Boleto boleto  = envi.getNFe().getBoletos().addNewBoleto();
    	   int i = 1;
    	   boleto.setNomeBanco(campos[i++]);
    	   boleto.setCodigoBanco(campos[i++]);
    	   boleto.setCodigoBarras(campos[i++]);
    	   boleto.setCodigoBarrasFormatado(campos[i++]);
    	   if(StringUtils.isNotBlank(campos[i])) boleto.setLocalPgto(campos[i]);
    	   i++;
    	   boleto.setDataVencimento(campos[i++]);
    	   boleto.setCedente(campos[i++]);
    	   boleto.setAgenciaCodigoCedente(campos[i++]);
    	   boleto.setNumeroDocumento(campos[i++]);
    	   if(StringUtils.isNotBlank(campos[i])) boleto.setEspecie(campos[i]);
    	   i++;
    	   if(StringUtils.isNotBlank(campos[i])) boleto.setAceite(campos[i]);
    	   i++;
    	   if(StringUtils.isNotBlank(campos[i])) boleto.setDataProcessamento(campos[i]);
    	   i++;
    	   if(StringUtils.isNotBlank(campos[i])) boleto.setNossoNumero(campos[i]);
    	   i++;
    	   if(StringUtils.isNotBlank(campos[i])) boleto.setCip(campos[i]);
    	   i++;
    	   boleto.setCarteira(campos[i++]);
    	   if(StringUtils.isNotBlank(campos[i])) boleto.setMoeda(campos[i]);
    	   i++;
    	   boleto.setValorDuplicata(campos[i++]);
    	   if(StringUtils.isNotBlank(campos[i])) boleto.setCndRepresentante(campos[i]);
    	   i++;
    	   if(StringUtils.isNotBlank(campos[i])) boleto.setCdCliente(campos[i]);
    	   i++;
    	   if(StringUtils.isNotBlank(campos[i])) boleto.setNnfe(campos[i]);
    	   i++;
    	   if(StringUtils.isNotBlank(campos[i])) boleto.setInstrucao1(campos[i]);
    	   i++;
    	   if(StringUtils.isNotBlank(campos[i])) boleto.setInstrucao2(campos[i]);
    	   i++;
    	   if(StringUtils.isNotBlank(campos[i])) boleto.setInstrucao3(campos[i]);
    	   i++;
    	   if(StringUtils.isNotBlank(campos[i])) boleto.setInstrucao4(campos[i]);
    	   i++;
    	   if(StringUtils.isNotBlank(campos[i])) boleto.setInstrucao5(campos[i]);
    	   i++;
    	   if(StringUtils.isNotBlank(campos[i])) boleto.setInstrucao6(campos[i]);
    	   i++;
    	   if(StringUtils.isNotBlank(campos[i])) boleto.setInstrucao7(campos[i]);
    	   i++;
    	   if(StringUtils.isNotBlank(campos[i])) boleto.setInstrucao8(campos[i]);
    	   i++;
    	   boleto.setSacadoIdentificacao(campos[i++]);
    	   if(StringUtils.isNotBlank(campos[i])) boleto.setSacadoEndereco(campos[i]);
    	   i++;
    	   if(StringUtils.isNotBlank(campos[i])) boleto.setSacadoTelefone(campos[i]);
    	   i++;
    	   if(StringUtils.isNotBlank(campos[i])) boleto.setDescontoAbatimento(campos[i]);
    	}catch(NullPointerException e){
	   		log.error("Erro na convers\ufffdo do grupo 'OOBJBOL01': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'OOBJBOL'", e);
			throw new FalhaArquivoException("Erro na convers\ufffdo do grupo 'OOBJBOL01': obrigat\ufffdria informa\ufffd\ufffdo do grupo 'OOBJBOL'");}
    }

	/**
	 * Builds the TXT reply for a receipt query: one A line for the batch, then one B line for each
	 * protocol. Each line ends with a trailing "|". Only the A line ends with CRLF, so the B lines
	 * are joined without line breaks.
	 */
	public static String gerarTxtRetornoEnvio(RetConsReciNFeDocument ret) {
		TRetConsReciNFe reci = (TRetConsReciNFe) ret.getRetConsReciNFe();
		// The initial capacity only reserves space; longer replies still grow.
		StringBuilder sb = new StringBuilder(2048);

		sb.append("A|");
		sb.append(reci.getIdLote()).append("|");
		sb.append(reci.getOrigemResp().toString()).append("|");
		sb.append(reci.getNRec() != null ? reci.getNRec() : "").append("|");
		sb.append(reci.getCStat()).append("|");
		// Pipes inside free text are replaced with "(ou)" so that they cannot split the field.
		// Null optional values become empty fields, which keeps the field count fixed.
		sb.append(reci.getXMotivo() != null ? reci.getXMotivo().replaceAll("\\|", "(ou)"): "").append("|");
		sb.append(reci.getCUF() != null ? reci.getCUF().toString() :  "").append("|\r\n");
		List<TProtNFe> protlist = Arrays.asList( reci.getProtNFeArray() );
		for (TProtNFe prot : protlist) {
			// This local hides the inf field; it refers to the protocol's info only.
			TProtNFe.InfProt inf = prot.getInfProt();
			sb.append("B|");
			sb.append(inf.getChNFe()).append("|");
			sb.append(inf.getSerie()).append("|");
			sb.append(inf.getNNF()).append("|");
			sb.append(inf.getDhRecbto()).append("|");
			sb.append(inf.getNProt() != null ? inf.getNProt(): "").append("|");
			sb.append(inf.getDigVal() != null ? inf.getDigVal(): "").append("|");
			sb.append(inf.getCStat()).append("|");
			sb.append(inf.getXMotivo() != null ? inf.getXMotivo().replaceAll("\\|", "(ou)") : "").append("|");
		}
		return sb.toString();
	}
	
}
