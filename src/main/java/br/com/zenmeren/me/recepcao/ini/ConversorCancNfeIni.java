/*
 * Handles NF-e cancellation requests sent as INI text files. Messages are matched by file name.
 * The originator comes from the first NF-e access key found in the content, and conversion goes
 * through a single PreConversorCancNfeIniToXML.
 */
package br.com.zenmeren.me.recepcao.ini;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.AbstractConversorCancelamentoBase;
import br.com.zenmeren.me.recepcao.PreConversor;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Element;

/**
 * <code>
[RPS82]
Ambiente=1
Versao=4.00
Id=123456789
Cnpj=
IE=
UF=SP
Signal=SERVICO-SOFTWARECA
</code>
 */
public class ConversorCancNfeIni extends AbstractConversorCancelamentoBase {
	/**
	 * The file name may have directory segments (letters, digits, space, '-', '_') that end in '/'
	 * or '\'. After them come cancel, 1 to 12 digits, '#', 14 digits and .txt, e.g.
	 * in/cancel15#12345678901234.txt.
	 */
	public static final String PADRAO_MSG_CANC_INI = "([a-zA-Z0-9 \\-_]*[\\\\\\/])*cancel[0-9]{1,12}#[0-9]{14}\\.txt";
	
	private static ConversorCancNfeIni instance;
	
	public ConversorCancNfeIni(Element xconv) {
		super(xconv);
	}
	
	/**
	 * Only the first call builds the instance; later calls return it and ignore their xconv.
	 */
	public static ConversorCancNfeIni getInstance(Element xconv){
		if(instance == null){
			instance = new ConversorCancNfeIni(xconv);
		}
		return instance;
	}
	
	@Override
	public String getPadraoEntradaDefault() {
		return PADRAO_MSG_CANC_INI;
	}

	@Override
	public String identificarOriginador(EMensagemCrua msg) {
		String conteudo = msg.getConteudo();
		// Matches 44 digits whose 21st and 22nd are 55, the model field of an NF-e key. The first
		// match feeds ChaveAcesso; with no match the method returns null.
		Pattern pat = Pattern.compile("[0-9]{20}55[0-9]{22}");
		Matcher mat = pat.matcher(conteudo);
		
		if(mat.find()){
			ChaveAcesso chaveAcesso = new ChaveAcesso(mat.group());
			return chaveAcesso.getCnpjEmitente().getNoMask();
		}else{
			return null;
		}
	}
	
	@Override
	protected String getVersaoInformadaErp(EMensagemCrua emsg) {
		return null;
	}

	@Override
	public MODELO_ME getModelo() {
		return MODELO_ME.NFE;
	}
	
	@Override
	public List<PreConversor> getPreConversores() {
		List<PreConversor> listConv = new ArrayList<PreConversor>();
		PreConversorCancNfeIniToXML preConv = new PreConversorCancNfeIniToXML(); 
		listConv.add(preConv);
		return listConv;
	}
}
