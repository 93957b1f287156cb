/*
 * Converts text files matched by PADRAO_MSG_INUT_ND into an EEnvelopeInutilizacao carrying the
 * message's metadata. converter maps the fields of each 1100 record onto one EInutilizacao and
 * takes the environment from MEConfig when that field is blank. Recognition goes through a static
 * ReconhecedorPadraoEntrada. Each constructor replaces it with one built from the new instance and
 * its xconv, so s_reconhece uses whichever instance was built last.
 */
package br.com.zenmeren.me.recepcao.nd;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.me.entidade.EInutilizacao;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeInutilizacao;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.entidade.envelope.EMensagemProcessavel;
import br.com.zenmeren.me.recepcao.Conversor;
import br.com.zenmeren.me.recepcao.ReconhecedorPadraoEntrada;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.nfe.KeyedConfigAmbiente;
import br.com.zenmeren.nfe.MEConfig;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;

/**
 * Conversor de arquivos de solicitação de inutilização
 * 
 * Obs.: lê o registro 1100
 * 
 */
public class ConversorInutNDAntigo implements Conversor {

	private static KeyedConfigAmbiente meconfig = MEConfig.getInstance();
	
	/**
	 * Leading directory segments, a 44-digit key, _8 digits_6 digits, then optional -ped, a _ or
	 * -, and inu or inut before .txt, e.g. _inut or -ped-inu.
	 */
	public static final String PADRAO_MSG_INUT_ND =
		"([a-zA-Z0-9 \\-_]*[\\\\\\/])*" + 
		"[0-9]{44}_[0-9]{8}_[0-9]{6}((\\-ped)?(_|\\-)inu(t)?)\\.txt";
	
	private static ReconhecedorPadraoEntrada reconhecedor = new ReconhecedorPadraoEntrada(PADRAO_MSG_INUT_ND);
	
	public ConversorInutNDAntigo(Element xconv){
		// Replaces the static recognizer that every instance and s_reconhece share.
		reconhecedor = new ReconhecedorPadraoEntrada(this, xconv);
	}
	
	public EMensagemProcessavel converter(EMensagemCrua msg) throws ConversaoException{
		
		EInutilizacao einut   = new EInutilizacao();
		
		// Spaces and tabs around line breaks are removed and blank lines skipped, so an indented
		// record still matches "1100;".
		String [] linhas = msg.getConteudo().split("[ \t]*([\r\n][ \t]*)+");
		for (int i=0;i<linhas.length;i++){
			
			// Each 1100 line overwrites the same EInutilizacao, so the last one wins. With none,
			// the envelope carries an empty EInutilizacao.
			if(linhas[i]!=null && linhas[i].startsWith("1100;")){
				String [] colunas = linhas[i].split(";");
					
					// String.split drops trailing empty fields, so a blank justification at the
					// end leaves fewer than 11 and is rejected. Field 2 is never read.
					if(colunas.length<11){
						throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaSchema(), "Esperava 11 campos e existem menos.");
					}
					// campo de ambiente em branco usa o ambiente configurado
					if(StringUtils.isBlank(colunas[1])){
						einut.setTpAmb(TIPO_AMBIENTE.fromValue(meconfig.getInt(MEConfig.ME_KEYS.AMBIENTE)));
					}else{
						einut.setTpAmb(TIPO_AMBIENTE.fromValue(colunas[1].trim()));
					}
					einut.setUf(UF.fromCodigo(colunas[3].trim()));
					
					// new Integer throws NumberFormatException on a non-numeric year, series or
					// range bound.
					einut.setAno(new Integer(colunas[4].trim()));
					
					einut.setCnpjEmit(new UCpfCnpj(colunas[5].trim()));
					
					einut.setModelo(MODELO_ME.fromString(colunas[6].trim()));
					
					einut.setSerie(new Integer(colunas[7].trim()));
					
					einut.setNIni(new Integer(colunas[8].trim()));
					einut.setNFim(new Integer(colunas[9].trim()));
					
					einut.setJustificativa(colunas[10].trim());
			}
			
		}
		
		EEnvelopeInutilizacao env = new EEnvelopeInutilizacao();
		env.setEInut(einut);
		env.setMetaMensagem(msg.getMetaMensagem());
		
		return env;
	}

	public static void main(String[] args) {
		// Prints 4: leading and inner empty fields are kept, and only trailing ones are dropped.
		String[] split = ";1;;2".split(";");
		System.out.println(split.length);
	}
	
	@Override
	public String getPadraoEntradaDefault() {
		return getPadraoEntrada();
	}

	public static String getPadraoEntrada(){
		return PADRAO_MSG_INUT_ND;
	}
	
	public boolean reconhece(EMensagemCrua msg) {
		return s_reconhece(msg);
	}

	public static boolean s_reconhece(EMensagemCrua msg) {
		return reconhecedor.reconhece(msg);
	}
	
	public ReconhecedorPadraoEntrada getReconhecedor(){
		return reconhecedor;
	}

	@Override
	public String identificarOriginador(EMensagemCrua msg) {
		return null;
	}

	@Override
	public MODELO_ME getModelo() {
		return null;
	}

}
