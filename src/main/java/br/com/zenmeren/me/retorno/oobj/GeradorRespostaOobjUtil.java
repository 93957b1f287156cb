/*
 * Helpers that build the rejection replies for raw messages. getIdLote reads the lot id from the
 * file name, or delegates to ConversorUtil for lote-*.txt names. gerarRetornoOobj builds a
 * retConsReciNFe reply with the code and motive from the attached ValidacaoException. When
 * configured, adicionarInfProt parses the raw content as enviNFe and adds an infProt entry. That
 * entry carries the access key rebuilt by montarChaveAcesso, plus the series and number.
 */
package br.com.zenmeren.me.retorno.oobj;

import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.ConversorUtil;
import br.com.zenmeren.me.recepcao.exception.IDLoteInvalidoException;
import br.com.zenmeren.me.recepcao.exception.ValidacaoException;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.nfe.ConfigFactoryDelegate;
import br.com.zenmeren.nfe.EnviNFeDocument;
import br.com.zenmeren.nfe.MEConfig;
import br.com.zenmeren.nfe.RetConsReciNFeDocument;
import br.com.zenmeren.nfe.TNFe;
import br.com.zenmeren.nfe.TOrigemResp;
import br.com.zenmeren.nfe.TProtNFe;
import br.com.zenmeren.nfe.TRetConsReciNFe;
import br.com.zenmeren.util.Numero;
import br.com.zenmeren.util.Texto;

import java.io.File;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;

public class GeradorRespostaOobjUtil {
	private static final Logger LOGGER = Logger.getLogger(GeradorRespostaOobjUtil.class);

	/**
	 * Long.MAX_VALUE has 19 digits, so longer ids cannot be parsed as a Long.
	 */
	private static final int IDLOTE_MAX_LENGTH = 19;
	
	/**
	 * Matches control-file names such as lotenfce-ctrl-42; removing "-ctrl" lets the id be read
	 * after the first hyphen like an ordinary lot name.
	 */
	private static final String PATTERN_OOBJ_CTRL = "lotenfce-ctrl-[0-9]{1,15}"; 
	
	private GeradorRespostaOobjUtil() {
	}
	
	/**
	 * Uses the base name up to its first dot and parses the part after its first hyphen as the id.
	 */
	public static Long getIdLote(EMensagemCrua msg) throws IDLoteInvalidoException {
		String nome = msg.getMetaMensagem().getNome();
		// Takes the text between the last separator and the first dot after it. This throws if
		// there is no dot after the last separator.
		int inicioNomeArquivo = nome.lastIndexOf(File.separator) + 1;
		String nomeArquivo = nome.substring(inicioNomeArquivo,
				nome.indexOf('.', inicioNomeArquivo));
		
		// Se for um arquivo de controle
		if (nomeArquivo.matches(PATTERN_OOBJ_CTRL)) {
			nomeArquivo = nomeArquivo.replace("-ctrl", "");
		}
		
		// With no hyphen, indexOf returns -1 and the whole name is kept; lotenfce-ctrl-42 becomes
		// lotenfce-42 above, giving 42.
		String idLote = nomeArquivo.substring(nomeArquivo.indexOf('-') + 1);
		
		// Names ending in lote-*.txt, optionally under directories made of letters, digits,
		// spaces, hyphens or underscores, take the id from ConversorUtil instead of the value
		// computed above.
		if(nome.matches("([a-zA-Z0-9 \\-_]*[\\\\\\/])*" + "lote-[^\\.\\/\\\\]+\\.txt")) {
			return ConversorUtil.getInstance().getIdLote(msg);
		}
		
		// A blank, non-numeric or over-19-character id does not fail; it is logged and handed to
		// Numero.removerNumerosExcedentesAEsquerda with the 19-digit limit.
		if (StringUtils.isBlank(idLote) || !NumberUtils.isNumber(idLote) || idLote.length() > IDLOTE_MAX_LENGTH) {
			LOGGER.warn("ID do lote inválido com valor: " + idLote);
			Long newIdLote = Numero.removerNumerosExcedentesAEsquerda(idLote, IDLOTE_MAX_LENGTH);
			LOGGER.info("Removendo zeros e números excedentes à esquerda. ID do lote no retorno será: " + newIdLote);
			return newIdLote;
		}
		
		return Long.parseLong(idLote);
	}

	/**
	 * Delegates with accented descriptions kept.
	 */
	public static RetConsReciNFeDocument gerarRetornoOobj(EMensagemCrua env, Long id) {
		return gerarRetornoOobj(env, id, true);
	}
	
	/**
	 * When descricaoAcentuada is false, the motive passes through
	 * Texto.substituirCaracteresEspeciais before it is set.
	 */
	public static RetConsReciNFeDocument gerarRetornoOobj(EMensagemCrua env, Long id, boolean descricaoAcentuada) {
		ValidacaoException ex = env.getException();
		Mensagem mensagem;
		String xMotivo;
		
		// Comportamento para erro fora da aplicacao ou que nao
		// estava catalogado (aparece em log). Retorna um erro
		// comum de rejeicao dos arquivos.
		if(ex == null) {
			LOGGER.error("Mensagem crua na fila de resposta sem ValidacaoException");
			mensagem = MensagemBuilder.mensagemRejeicaoErroNaoCatalogadoOobj();
			xMotivo = mensagem.getDescricao();
		}
		else {
			mensagem = ex.getMensagem();
			// For code 5050 the message's own description is used as motive instead of the
			// exception's motive.
			if (mensagem.getCStat().getCodigo().intValue() != 5050) {
				xMotivo = ex.getMotivo();
			} else {
				xMotivo = mensagem.getDescricao();
			}
		}
		
		RetConsReciNFeDocument retDoc = RetConsReciNFeDocument.Factory.newInstance();
		TRetConsReciNFe ret = retDoc.addNewRetConsReciNFe(); 
		// A null id leaves idLote unset rather than failing.
		if (id != null) {
			ret.setIdLote(id.toString());
		}
		ret.setOrigemResp(TOrigemResp.O);
		ret.setCStat(mensagem.getCodigoString());
		ret.setXMotivo(descricaoAcentuada ? xMotivo : Texto.substituirCaracteresEspeciais(xMotivo));
		
		// Adding infProt is switched by configuration. Any failure while parsing or building the
		// key is only logged, so the reply is still returned.
		if (ConfigFactoryDelegate.getInstance().getBoolean(MEConfig.ME_KEYS.GERADOR_RESPOSTA_OOBJ_GERAR_INFPROT_ARQUIVOS_INVALIDOS)) {
			try {
				adicionarInfProt(ret, env);
			} catch (Exception e) {
				LOGGER.error(e.getMessage(), e);
			} 
		}
		return retDoc;
	}
	
	/**
	 * Parsing fails with XmlException when the raw content is not an enviNFe document.
	 */
	private static void adicionarInfProt(TRetConsReciNFe ret, EMensagemCrua env)
			throws XmlException {
		XmlOptions xmlOpts = new XmlOptions();
		xmlOpts.setDocumentType(EnviNFeDocument.type);
		EnviNFeDocument envi = EnviNFeDocument.Factory.parse(env.getConteudo(),
				xmlOpts);
		TNFe.InfNFe.Ide ide = envi.getEnviNFe().getNFe().getInfNFe().getIde();
		String chave = montarChaveAcesso(envi);
		// Eh necessario informar a chave de acesso, o numero da
		// serie e a nota fiscal
		TProtNFe.InfProt infprot = ret.addNewProtNFe().addNewInfProt();
		infprot.setChNFe(chave);
		infprot.setSerie(ide.getSerie());
		infprot.setNNF(ide.getNNF());
	}
	
	/**
	 * Concatenates cUF, emission year and month, issuer document, model, series, number, emission
	 * type, cNF and check digit in access-key order. It throws when the issuer or dhEmi is
	 * missing.
	 */
	private static String montarChaveAcesso(EnviNFeDocument enviDoc) {
		TNFe.InfNFe inf = enviDoc.getEnviNFe().getNFe().getInfNFe();
		TNFe.InfNFe.Ide ide = inf.getIde();

		if (inf.getEmit() != null) {
			
			String cnpjEmi;
			if (inf.getEmit().getCNPJ() != null) {
				cnpjEmi = inf.getEmit().getCNPJ();
			} else {
				// Without a CNPJ, the CPF is left-padded with zeros to the 14 places of a CNPJ.
				cnpjEmi = StringUtils.leftPad(inf.getEmit().getCPF(), 14, "0");
			}
			
			String dataEmissao = ide.getDhEmi();
			
			if(dataEmissao == null) {
				throw new RuntimeException(String.format("A nota %s nao possui os dados de data/hora da emissao preenchidos.", ide.getNNF()));
			}
			
			// Ano e mes da emissao (AAMM)
			dataEmissao = ide.getDhEmi().substring(2, 4)
					+ ide.getDhEmi().substring(5, 7);
			// Characters 2-3 and 5-6 of the ISO date-time are the two-digit year and month.
			StringBuilder sb = new StringBuilder();
			// Model, series and number are zero-padded to 2, 3 and 9 digits, e.g. series 1 becomes
			// 001.
			sb.append(ide.getCUF()).append(dataEmissao)
					.append(cnpjEmi)
					.append(StringUtils.leftPad(ide.getMod() + "", 2, "0"))
					.append(StringUtils.leftPad(ide.getSerie() + "", 3, "0"))
					.append(StringUtils.leftPad(ide.getNNF().toString(), 9, "0"));
			
			// A missing tpEmis is written as 1.
			sb.append(
					enviDoc.getEnviNFe().getTpEmis() != null
							&& enviDoc.getEnviNFe().getTpEmis() != null ? (enviDoc.getEnviNFe().getTpEmis().toString())
							: "1");
			String cnf;
			if (ide.getCNF() != null) {
				cnf = StringUtils.leftPad(ide.getCNF().toString(), 8, "0");
				// A cNF longer than 8 digits keeps only its last 8, e.g. 123456789 becomes
				// 23456789.
				if (cnf.length() > 8) {
					cnf = cnf.substring(cnf.length() - 8);
				}
			} else {
				// A missing cNF becomes eight zeros.
				cnf = StringUtils.leftPad("", 8, "0");
			}
			sb.append(cnf);
			// A missing cDV is written as 0.
			sb.append(ide.getCDV() != null ? ide.getCDV() : "0");
			return sb.toString();
		} else {
			throw new RuntimeException(String.format("A nota %s nao possui os dados do emitente preenchidos.", ide.getNNF()));
		}
	}
	
}
