package br.com.zenmeren.me.recepcao;

import br.com.zenmeren.conversor.txt.FalhaArquivoException;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.nfe.TNFe;
import br.com.zenmeren.util.LeitorTextoDelimitado;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.xml.sax.SAXException;

public class PreConversorUtil {
	//Classe fixa Utilitaria
	private PreConversorUtil() throws IllegalAccessException {
		throw new IllegalAccessException("Classe Utilitaria, nao deve ser instanciada");
	}
	
	/**
	 * Metodo que procura no documento xml por tags que trazem informações como modelo, numero e serie para gerar motivos de rejeição
	 * mais completos
	 *
	 * @param saxException
	 * @param xml
	 * @throws ConversaoException
	 */
	public static void montarConversaoExceptionComDadosDoXml(SAXException saxException, String xml) throws ConversaoException {
		// Every path ends by throwing. Without XML there are no fields to read, so the exception
		// is generic.
		if (xml == null) {
			throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaSchemaOobj(), saxException.getMessage(), saxException);
		}
		
		String serie = getValueFromTag("serie", xml);
		String numero = getValueFromTag("nNF", xml);
		String modelo = getValueFromTag("mod", xml);
		
		// Number, series and model are attached only when all three are numeric. isNumeric is
		// false for null and empty, so a missing tag falls back to the generic exception.
		if (!StringUtils.isNumeric(serie) || !StringUtils.isNumeric(numero) || !StringUtils.isNumeric(modelo)) {
			throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaSchemaOobj(), saxException.getMessage(), saxException);
		} else {
			throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaSchemaOobj(), saxException.getMessage(), saxException,
				numero, Integer.parseInt(serie), Integer.parseInt(modelo));
		}
	}
	
	/**
	 * Metodo que procura em um documento a primeira ocorrencia de uma tagName
	 *
	 * @param tagName
	 * @param fileContent
	 * @return valor da tag solicitada, se existir no documento
	 */
	public static String getValueFromTag(String tagName, String fileContent) {
		// The greedy ".*" matches within a single line and stops at the last closing tag on that
		// line. Tags carrying attributes or a namespace prefix are not found. tagName is inserted
		// into the regex unescaped.
		String  patternValueInTag = "(<%s>)(.*)(</%s>)";
		Pattern pat               = Pattern.compile(String.format(patternValueInTag, tagName, tagName));
		Matcher mat               = pat.matcher(fileContent);
		
		if (mat.find()) {
			return mat.group(2);
		}
		return null;
	}
	
	/**
	 * Metodo para gerar ConversaoException mais detalhado e descritivo, possui todas informações possíveis Buscando no java object gerado
	 * pelo conversor
	 *
	 * @param fae
	 * @param emsg
	 * @param ide
	 */
	public static void montarConversaoExceptionComDadosDoTxtNDD(FalhaArquivoException fae, EMensagemCrua emsg, TNFe.InfNFe.Ide ide)
		throws ConversaoException {
		
		if (ide == null) {
			throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaConversaoTXTOobj(), fae.getMessage(), fae);
		}
		
		// The model comes from the message metadata, not from ide, and must be non-null when
		// number and series are numeric.
		if (!StringUtils.isNumeric(ide.getSerie()) || !StringUtils.isNumeric(ide.getNNF())) {
			throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaConversaoTXTOobj(), fae.getMessage(), fae);
		} else {
			throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaConversaoTXTOobj(), fae.getMessage(), fae, ide.getNNF(),
				Integer.parseInt(ide.getSerie()), emsg.getMetaMensagem().getModelo().getCodigoModeloAsInteger());
		}
	}
	
	/**
	 * Metodo para gerar ConversaoException mais detalhado e descritivo, possui todas informações possíveis Buscando no texto delimitado do
	 * SP
	 *
	 * @param fae
	 * @param emsg
	 */
	public static ConversaoException montarConversaoExceptionComDadosDoTxtSP(FalhaArquivoException fae, EMensagemCrua emsg) {
		// Unlike the other builders, this one returns the exception instead of throwing it. Groups
		// A and B come from a "|" delimited layout.
		LeitorTextoDelimitado         leitor      = new LeitorTextoDelimitado(emsg.getConteudo(), "\\|");
		LeitorTextoDelimitado.Grupo   grupoA      = leitor.getGrupo("A");
		LeitorTextoDelimitado.Grupo   grupoB      = leitor.getGrupo("B");
		Mensagem                      mensagemRejeicaoFalhaConversao = MensagemBuilder.mensagemRejeicaoFalhaConversaoTXTOobj();
		String mensagem = getMensagemRejeicao(fae, mensagemRejeicaoFalhaConversao);
		// Without group A, group B, or a metadata model, only the message and reason are kept, and
		// the cause fae is dropped.
		if ((grupoA == null) || (grupoB == null) ||(emsg.getMetaMensagem() == null) || (emsg.getMetaMensagem().getModelo() == null)){
			return new ConversaoException(mensagemRejeicaoFalhaConversao, mensagem);
		}
		String serie = grupoB.getCampo(5);
		String nNF = grupoB.getCampo(6);
		
		// In version 4.00 the series and number sit one field earlier in group B than in other
		// versions.
		if (grupoA.getCampo(0).equals(VERSAO_ME.NFE_4_00.getVersao())) {
			serie = grupoB.getCampo(4);
			nNF = grupoB.getCampo(5);
		}
		
		if ((!StringUtils.isNumeric(serie) || !StringUtils.isNumeric(nNF))) {
			return new ConversaoException(mensagemRejeicaoFalhaConversao, mensagem);
		} else {
			return new ConversaoException(mensagemRejeicaoFalhaConversao, mensagem, fae, nNF, Integer.parseInt(serie)
				, emsg.getMetaMensagem().getModelo().getCodigoModeloAsInteger());
		}
	}
	
	private static String getMensagemRejeicao(FalhaArquivoException fae, Mensagem mensagemRejeicaoFalhaConversao) {
		// A blank failure message falls back to the standard description of the rejection message.
		return StringUtils.isBlank(fae.getMessage()) ? mensagemRejeicaoFalhaConversao.getDescricao() : fae.getMessage();
	}
}
