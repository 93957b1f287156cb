/*
 * Builds the retInutNFe reply for an inutilização request as XML. gerarResposta picks one of two
 * paths. An EEnvelopeInutilizacao reply carries the processed record's full data. Any other
 * message yields a short error reply taken from its ValidacaoException. Both paths build a dom4j
 * tree, retInutNFe with an infInut child, fill it through criarElemento, add a default namespace
 * with aplicarNamespace, and wrap the text with a file name through RetornoUtil. The protected
 * converterRespostaString overloads are the hooks that subclasses override to change the output
 * format.
 */
package br.com.zenmeren.me.retorno.oobj;

import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.me.entidade.EInutilizacao;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeInutilizacao;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.exception.ValidacaoException;
import br.com.zenmeren.me.recepcao.oobj.ConversorInutNFCeXmlOobj;
import br.com.zenmeren.me.recepcao.oobj.ConversorInutNfeXmlOobj;
import br.com.zenmeren.me.retorno.GeradorRespostas;
import br.com.zenmeren.me.retorno.RetornoUtil;
import br.com.zenmeren.nfe.ConfigFactoryDelegate;
import br.com.zenmeren.util.Data;
import br.com.zenmeren.util.UCpfCnpj;

import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;

public class GeradorRespostaInutNFeXmlOobj implements GeradorRespostas {

	@Override
	public List<EMensagemCrua> gerarResposta(EMensagemCrua msg) {
		// Overloads are chosen at compile time, so without this cast an envelope held as
		// EMensagemCrua would reach the error-reply overload.
		if (msg instanceof EEnvelopeInutilizacao) {
			EEnvelopeInutilizacao env = (EEnvelopeInutilizacao)msg;
			return _gerarResposta(env);
		} else {
			return _gerarResposta(msg);
		}
	}    
    /**
     * Expects msg to carry a ValidacaoException, whose message supplies cStat and xMotivo.
     */
    protected List<EMensagemCrua> _gerarResposta(EMensagemCrua msg) {
		ValidacaoException ve = msg.getException();        
        DocumentFactory factory = DocumentFactory.getInstance();
		Document doc = factory.createDocument();
		Element root = factory.createElement("retInutNFe");
		doc.setRootElement(root);
		Element inf = factory.createElement("infInut");
		root.add(inf);
		// No emitter is known here, so the environment comes from the configuration looked up with
		// a null CNPJ.
		criarElemento(inf, "tpAmb", getAmbienteConfig(null).getValueString());	
		criarElemento(inf, "cStat", ve.getMensagem().getCodigoString());
		criarElemento(inf, "xMotivo", ve.getMensagem().getDescricao());
		// This path serialises and namespaces the XML itself and then calls the String overload,
		// so subclasses receive XML that already has the namespace.
		return RetornoUtil.gerarListMensagemCrua(getNomeArquivoRetorno(msg), converterRespostaString(aplicarNamespace(doc.asXML())));
	}
	protected List<EMensagemCrua> _gerarResposta(EEnvelopeInutilizacao env) {
		EInutilizacao einut = env.getEInut();
		// A record without cStat cannot be answered: the method waits 500 ms and then throws, even
		// if the wait is interrupted.
		if (einut.getCStat() == null) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
			}
			throw new RuntimeException("Erro inesperado: retorno de inutilizacao sem cStat");
		} 
		DocumentFactory factory = DocumentFactory.getInstance();
		Document doc = factory.createDocument();
		Element root = factory.createElement("retInutNFe");
		doc.setRootElement(root);
		Element inf = factory.createElement("infInut");
		root.add(inf);
		String cnpjEmitString = einut.getCnpjEmitString();
		// The record's own tpAmb wins; otherwise the configuration for the emitter's CNPJ supplies
		// it.
		criarElemento(inf, "tpAmb", ((einut.getTpAmb() != null) ? einut.getTpAmb() : getAmbienteConfig(new UCpfCnpj(cnpjEmitString))).getValueString());
		criarElemento(inf, "cStat", einut.getCStat().getCodigoString());
		criarElemento(inf, "xMotivo", einut.getCStat().getDescricao());
		criarElemento(inf, "cUF", einut.getUf().getCodIbgeString());
		criarElemento(inf, "ano", einut.getAnoString());
		criarElemento(inf, "CNPJ", cnpjEmitString);
		criarElemento(inf, "mod", einut.getModString());
		criarElemento(inf, "serie", einut.getSerie().toString());
		criarElemento(inf, "nNFIni", einut.getNIni().toString());
		criarElemento(inf, "nNFFin", einut.getNFim().toString());
		// dhRecbto and nProt are optional and left out when null; children are appended in call
		// order.
		if (einut.getDhRecebimento() != null)
			criarElemento(inf, "dhRecbto", Data.formatarDataXmlRetorno(einut.getDhRecebimento(), einut.getUf()));	
		if (einut.getNProt() != null)
			criarElemento(inf, "nProt", einut.getNProt().toString());
		return RetornoUtil.gerarListMensagemCrua(getNomeArquivoRetorno(env), converterRespostaString(doc, env));
	}
	
	/**
	 * Appends a new child with the given text as the last child of tag.
	 */
	protected void criarElemento(Element tag, String nome, String valor) {
		Element novatag = DocumentFactory.getInstance().createElement(nome);
		novatag.setText(valor);
		tag.add(novatag);
	}
	protected String converterRespostaString(Document retDoc, EEnvelopeInutilizacao env) {
		return aplicarNamespace(retDoc.asXML());
	}
	protected String converterRespostaString(String xml) {
		return aplicarNamespace(xml);
	}
	protected String getNomeArquivoRetorno(EMensagemCrua env) {
		return RetornoUtil.getNomeArquivoRetorno(env);
	}
	/**
	 * Matches only an opening tag with nothing but whitespace before '>', e.g. "<retInutNFe>" or
	 * "<retInutNFe\n>". A tag that already has attributes stays unchanged.
	 */
	protected String aplicarNamespace(String xmlRet) {
		return xmlRet.replaceFirst("<retInutNFe[ \r\n\t]*>", "<retInutNFe xmlns=\"http://www.zenmeren.com.br/nfe\">");
	}
	@Override
	public boolean reconhece(EMensagemCrua env) {
		// True when either the NFe or the NFCe XML converter recognises the message.
		if (ConversorInutNfeXmlOobj.getInstance(null).reconhece(env) || ConversorInutNFCeXmlOobj.getInstance(null).reconhece(env)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Passes true along with the CNPJ to the config factory; null is passed by the error path.
	 */
	protected TIPO_AMBIENTE getAmbienteConfig(UCpfCnpj cnpj) {
		return ConfigFactoryDelegate.getInstance(cnpj, true).getAmbiente();
	}

}
