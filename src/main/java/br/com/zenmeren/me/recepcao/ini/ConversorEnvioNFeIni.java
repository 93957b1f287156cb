package br.com.zenmeren.me.recepcao.ini;

import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.AbstractConversorEnvioNFe;
import br.com.zenmeren.me.recepcao.PreConversor;
import br.com.zenmeren.me.recepcao.oobj.PreConversorEnvioNfeXmlOobjToXmlSefazV2_00;
import br.com.zenmeren.me.recepcao.sefaz.PreConversorEnvioNfeXmlSefazNormalizerV2_00;
import br.com.zenmeren.me.recepcao.txt.PreConversorEnvioNfeTxtSpToXmlOobjV2_00;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * <code>
[NFe 123456-1389483813]
PARAMSADICIONAIS
  INTEGRACAO=Interno
  NFEFE=NFE
  
[GLOBAL] ########
USUARIO=
SOFTWAREHOUSE=
VERSAOAPLICATIVO=
FORMATO=3
VERSAO=3.10
TEMPODECOMENTARIO=1642
ENCODING=UTF-8
CNPJCOMPLETO=
EMPRESA=
CLIENTE=
SENHA=
CODIGOUF=31
AMBIENTE=2
NATUREZAOPERACAO=Comercializacao
TIPODEDOCUMENTO=1
PROCESSODEEMISSAO=0
VERSAOPROCESSODEEMISSAO=0

[NOTAENTRADA] #########
NRCONTROLE=NFE_DEMO_20060607_205493AM
CODCANCELAMENTO=
CODIGO=NFE
MODELO=55
SERIE=1
NNF=123456
DATA=20070606
TIPOATENDIMENTO=2
IMPRESSAO=E
DESTINATARIO=1;;;;;;;;
CONTADE=Devolucao;3023;0;0;0;0;0;1234,12;
IMPOSTO1=05699;12345;1222,22;14050;;;;0;Total IPI;22,35;
IMPOSTO2=101;;Alíquota ZERO;12;120,45;0;0;
IMPOSTO3=;12345;32;0;0;0,00;0,00;Remessa sem valor fiscal conforme o art 3o. Paragrafo 2o INciso X do RICMS Portaria CAT-85/96;
IMPOSTO4=25;0,00;0,00;0;0;2;2;2;0;0;0;0;1234,12;IPI complementar por aliquota, conforme Nota Técnic NT 2010.008;
OBSERVACAO1=
OBSERVACAO2=
OBSERVACAO3=
OBSERVACAO4=
OBSERVACAO5=
OBSERVACAO6=
OBSERVACAO7=
OBSERVACAO8=
OBSERVACAO9=
OBSERVACAO10=
NUMEROCOBRANCA=
VALORORIGINALDOC=0,00
VALORLIQUIDODOC=0,00
VIA=Destinatário
##ETIQUETA=1;;;;;

[PRODUTOS]
COD=000041;Crctteste;2100;27,85095;0;;0;
TRIBUTACAO=0;0;24102902;0;5405;5405;00;000;851,47;9205;0;0,00;;

COD=000041;Crctteste;3080;27,65064;0;;0;
TRIBUTACAO=0;0;24102902;0;5102;5102;00;000;851,47;9205;0;0,00;;

OUTROSCUSTOS=BASEISS;IMPOSTOISS;DESPESASACESSORIAS;
ASSOCIADOS=;12345;
SERVICOS=;;;;;;;
EXTENSION=
ISENCAO=Produtos Imunes
IPI=123.45;96;10;2;
ST=SOMAFRETE;SOMAIPI;0
</code>
 */

public class ConversorEnvioNFeIni extends AbstractConversorEnvioNFe {
    private static final Logger LOG = Logger.getLogger(ConversorEnvioNFeIni.class);
	private static final Pattern PATTERN_CRT = Pattern.compile("[ \\r\\n\\t]CRT[ \\t]*=");
	/**
	 * Accepts "nota", 1 to 12 digits, "#", 14 digits, ".txt", with an optional directory prefix.
	 */
	public static final String PADRAO_MSG_LOTE_OOBJ = "([a-zA-Z0-9 \\-_]*[\\\\\\/])*nota[0-9]{1,12}#[0-9]{14}\\.txt";
	public static final String TIPO_CONTEUDO_CUSTOMIZADO_INI = "tpcustom-ini";

	
	private static ConversorEnvioNFeIni instance = null;
	
	protected ConversorEnvioNFeIni(Element xconv){
		super(xconv);
	}
	
	
	
	
	/**
	 * Double-checked lazy init; the field is not volatile. The xconv of the first call wins.
	 */
	public static ConversorEnvioNFeIni getInstance(Element xconv){
		if(ConversorEnvioNFeIni.instance == null){
			synchronized (ConversorEnvioNFeIni.class) {
				if(ConversorEnvioNFeIni.instance == null){
					ConversorEnvioNFeIni.instance = new ConversorEnvioNFeIni(xconv);
				}
			}
		}
		
		return instance;
	}
	@Override
	protected Long getIdLote(EMensagemCrua msg) {
		String nome = msg.getMetaMensagem().getNome();
		// Splitting on "nota" or "#": for "nota123#12345678000199.txt" the last piece is the CNPJ
		// plus ".txt" and the one before is the number.
		String[] split = nome.split("(nota|#)");
		String cnpj =  split[split.length - 1];
		// The first 14 characters of the last piece are the CNPJ.
		cnpj = cnpj.substring(0, 14);
		String nnf = split[split.length - 2];
		// Lot id is the last three CNPJ digits followed by the note number, e.g. "199" + "123"
		// gives 199123. Long.parseLong fails if the result is too long for a long.
		String strid = new StringBuilder(cnpj.substring(11,14)).append(nnf).toString();
		return Long.parseLong(strid);
	}
	
	@Override
	protected String getTipoConteudoCustomizado() {
		return TIPO_CONTEUDO_CUSTOMIZADO_INI;
	}

	@Override
	protected boolean isFazerValidacaoXmlConvertido(VERSAO_ME versao) {
		return false;
	}

	@Override
	protected String getVersaoInformadaErp(EMensagemCrua emsg) {
		return null;
	}

	@Override
	public String getPadraoEntradaDefault() {
		return PADRAO_MSG_LOTE_OOBJ;
	}

	@Override
	public String identificarOriginador(EMensagemCrua msg) {
		String nome = msg.getMetaMensagem().getNome();
		String[] split = nome.split("(nota|#)");
		String cnpj =  split[split.length - 1];
		cnpj = cnpj.substring(0, 14);
		// The originator comes from the file name, not the content.
		return cnpj;
	}
	
	@Override
	protected List<PreConversor> getPreConversores2_00() {
		List<PreConversor> listPreConv = new ArrayList<>();
		// Chain order matters: INI to SP text, text to OOBJ XML, OOBJ XML to SEFAZ XML, then
		// normalization; each step consumes the previous output.
		PreConversorEnvioNfeINIToTxtSpV2_00 preConv = new PreConversorEnvioNfeINIToTxtSpV2_00();
		// Validation before this first step is turned off.
		preConv.setFazerValidacaoAntes(false);
		listPreConv.add(preConv);
		listPreConv.add(new PreConversorEnvioNfeTxtSpToXmlOobjV2_00());
		listPreConv.add(new PreConversorEnvioNfeXmlOobjToXmlSefazV2_00());
		listPreConv.add(new PreConversorEnvioNfeXmlSefazNormalizerV2_00());
		return listPreConv;
	}

	@Override
	protected List<PreConversor> getPreConversores3_00() {
		LOG.warn("Versão 3.00 não implementado para Conversor INI");
		// Only version 2.00 has a chain; other versions get an empty list.
		return new ArrayList<>();
	}

	@Override
	protected List<PreConversor> getPreConversores3_10() {
        LOG.warn("Versão 3.10 não implementado para Conversor INI");
        return new ArrayList<>();
	}

	@Override
	protected List<PreConversor> getPreConversores4_00() {
		// não implementado para Conversor INI
		return Collections.emptyList();
	}

}
