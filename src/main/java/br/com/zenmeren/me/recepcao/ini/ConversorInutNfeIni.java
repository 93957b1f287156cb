/*
 * Handles NF-e inutilização requests sent as INI files named inutiliza<digits>-<digits>#<14
 * digits>.txt. It reports model NFE and takes the originator from the content. It overrides
 * validar with an empty body and converts through a single PreConversorInutNfeIniToXML. A lazily
 * created singleton is shared by all callers.
 */
package br.com.zenmeren.me.recepcao.ini;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.AbstractConversorInutilizacaoBase;
import br.com.zenmeren.me.recepcao.PreConversor;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.me.recepcao.txt.ConversorInutNfeTxtOobj;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Element;

/**
 * <code>
[INUTILIZACAONFE]
PREFIXO=ProducaoNFe
NUMEROINICIAL=123457
QUANTIDADE=2
CODIGOUF=31
ANO=07
CNPJ=
SERIE=1
JUSTIFICATIVA=JustificativaNotasAdmin
</code>
 */
public class ConversorInutNfeIni extends AbstractConversorInutilizacaoBase {
	/**
	 * Optional directory segments, then inutiliza, 1 to 9 digits, '-', 1 to 9 digits, '#', 14
	 * digits and .txt, e.g. inutiliza10-12#12345678901234.txt.
	 */
	public static final String PADRAO_MSG_INUT_INI = "([a-zA-Z0-9 \\-_]*[\\\\\\/])*inutiliza[0-9]{1,9}\\-[0-9]{1,9}#[0-9]{14}\\.txt";
	private static ConversorInutNfeIni instance;
	
	protected ConversorInutNfeIni(Element xconv) {
		super(xconv);
	}
	
	/**
	 * Double-checked creation: the second null test inside the lock keeps two racing threads from
	 * both constructing. The monitor is ConversorInutNfeTxtOobj.class, so creation serialises with
	 * any code locking that class. Only the first call's xconv is used.
	 */
	public static ConversorInutNfeIni getInstance(Element xconv) {
		if(instance == null){
			synchronized(ConversorInutNfeTxtOobj.class){
				if(instance == null){
					instance = new ConversorInutNfeIni(xconv);
				}
			}
		}
		
		return instance;
	}
	
	@Override
	public String getPadraoEntradaDefault() {
		return PADRAO_MSG_INUT_INI;
	}
	
	@Override
	public String identificarOriginador(EMensagemCrua msg) {
		String conteudoLote = msg.getConteudo();
		// Takes the first 14 consecutive digits anywhere in the content, whatever field holds
		// them. A longer run such as 123456789012345 gives 12345678901234, and no such run gives
		// null.
		Pattern pat = Pattern.compile("[0-9]{14}");
		Matcher mat = pat.matcher(conteudoLote);
		
		if(mat.find()){
			return mat.group();
		}else{
			return null;
		}
	}

	@Override
	public MODELO_ME getModelo() {
		return MODELO_ME.NFE;
	}
	
	@Override
	protected void validar(EMensagemCrua msg, VERSAO_ME versao) throws ConversaoException {}

	@Override
	public List<PreConversor> getPreConversores() {
		List<PreConversor> listConv = new ArrayList<PreConversor>();
		// A new list with one pre-converter is built on each call.
		PreConversorInutNfeIniToXML preConv = new PreConversorInutNfeIniToXML(); 
		listConv.add(preConv);
		return listConv;
	}

	@Override
	protected String getVersaoInformadaErp(EMensagemCrua emsg) {
		return null;
	}
}
