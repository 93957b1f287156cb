/*
 * Builds retEmailCopia XML replies to email-copy requests. For EEnvelopeEmailCopia, the reply
 * reports tpAmb if known, then each access key, then the request's cStat and xMotivo. Any other
 * message is answered with the code and text of its ValidacaoException. Both paths name the file
 * with getNomeArquivoRetorno and pass the document through converterRespostaString, which puts the
 * namespace on the root.
 */
package br.com.zenmeren.me.retorno.oobj;

import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.entidade.EEmailCopiaMEProcessavel;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeEmailCopia;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.exception.ValidacaoException;
import br.com.zenmeren.me.recepcao.oobj.ConversorEnvioEmailXmlOobj;
import br.com.zenmeren.me.retorno.GeradorRespostas;
import br.com.zenmeren.me.retorno.RetornoUtil;

import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;

/**
 * Gerador de respostas sobre o envio de copia de email das notas
 * NF-e no formato XML
 * 
 * 
 */
public class GeradorRespostaEnvioEmailXmlOobj implements GeradorRespostas {

	@Override
	public List<EMensagemCrua> gerarResposta(EMensagemCrua msg) {
		if (msg instanceof EEnvelopeEmailCopia) {
			EEnvelopeEmailCopia env = (EEnvelopeEmailCopia)msg;
			return _gerarResposta(env);
		} else {
			return _gerarResposta(msg);
		}
	}
	
	/**
	 * Gerar uma resposta para problema, como:
	 * a) layout de XML nao reconhecido
	 * b) xml malformatado
	 * 
	 * @param msg
	 * @return
	 */
	protected List<EMensagemCrua> _gerarResposta(EMensagemCrua msg) {
		ValidacaoException ve = msg.getException();
		
		DocumentFactory factory = DocumentFactory.getInstance();
		Document retDoc = factory.createDocument();
		Element root = factory.createElement("retEmailCopia");
		retDoc.setRootElement(root);
		Element xstat = factory.createElement("cStat");
		xstat.setText(ve.getMensagem().getCodigoString());
		root.add(xstat);
		Element xmot = factory.createElement("xMotivo");
		xmot.setText(ve.getMensagem().getDescricao());
		root.add(xmot);
		
		// The reply text comes from gerarRespostaCruaString, which builds the cStat/xMotivo
		// document from the same exception.
		List<EMensagemCrua> msgs = RetornoUtil.gerarListMensagemCrua(
				getNomeArquivoRetorno(msg),
				gerarRespostaCruaString(msg));
		return msgs;
	}
	
	/**
	 * Assumes the message carries a ValidacaoException.
	 */
	protected String gerarRespostaCruaString(EMensagemCrua msg) {
		ValidacaoException ve = msg.getException();
		
		DocumentFactory factory = DocumentFactory.getInstance();
		Document retDoc = factory.createDocument();
		Element root = factory.createElement("retEmailCopia");
		retDoc.setRootElement(root);
		Element xstat = factory.createElement("cStat");
		xstat.setText(ve.getMensagem().getCodigoString());
		root.add(xstat);
		Element xmot = factory.createElement("xMotivo");
		xmot.setText(ve.getMensagem().getDescricao());
		root.add(xmot);
		
		return converterRespostaString(retDoc);
	}
	
	/**
	 * Gerar uma resposta de um processamento ja concluido.
	 * 
	 * @param env
	 * @return
	 */
	protected List<EMensagemCrua> _gerarResposta(EEnvelopeEmailCopia env) {
		List<EMensagemCrua> msgs = RetornoUtil.gerarListMensagemCrua(
				getNomeArquivoRetorno(env),
				gerarRespostaString(env));
		return msgs;
	}
	
	protected String gerarRespostaString(EEnvelopeEmailCopia env) {
		EEmailCopiaMEProcessavel email = env.getEmailCopia();
		DocumentFactory factory = DocumentFactory.getInstance();
		Document retDoc = factory.createDocument();
		Element root = factory.createElement("retEmailCopia");
		retDoc.setRootElement(root);
		
		// Element order is fixed: tpAmb when present, then the chaveAcesso entries, then cStat and
		// xMotivo.
		if (email.getAmbiente() != null) {
			Element xamb = factory.createElement("tpAmb");
			xamb.setText(email.getAmbiente().getValueString());
			root.add(xamb);
		}
		if (email.getChavesAcesso() != null) {
			// One chaveAcesso element per key, written without mask; no keys means no such
			// elements.
			for (ChaveAcesso chave: email.getChavesAcesso()) {
				Element xch = factory.createElement("chaveAcesso");
				xch.setText(chave.getNoMask());
				root.add(xch);
			}
		}
		Element xstat = factory.createElement("cStat");
		xstat.setText(email.getCStat().getCodigoString());
		root.add(xstat);
		Element xmot = factory.createElement("xMotivo");
		xmot.setText(email.getCStat().getDescricao());
		root.add(xmot);
		
		return converterRespostaString(retDoc);
	}

	protected String getNomeArquivoRetorno(EMensagemCrua env) {
		String nome = env.getMetaMensagem().getNome();
		// The name must contain "email-". For example, in "lote-email-1.xml" the offset is 5,
		// inserting "resp" gives "lote-respemail-1.xml", and setting index 9 to 'E' yields
		// "lote-respEmail-1.xml".
		int offset = nome.indexOf("email-");
		StringBuilder sb = new StringBuilder(nome.length() + 4);
		sb.append(nome);
		final String resp="resp";
		sb.insert(offset, resp);
		sb.setCharAt(offset + resp.length(), 'E');
		return sb.toString();
	}
	
	protected String converterRespostaString(Document retDoc) {
		// The elements are created without a namespace, so the first opening root tag, whatever
		// attributes it has, is replaced by one that declares the default namespace on the
		// serialized text.
		return retDoc.asXML().replaceFirst("<retEmailCopia[^>]*>", "<retEmailCopia xmlns=\"http://www.zenmeren.com.br/nfe\">");
	}

	@Override
	public boolean reconhece(EMensagemCrua msg) {
		// Recognition is delegated to the email converter's static check.
		return ConversorEnvioEmailXmlOobj.s_reconhece(msg);
	}

}
