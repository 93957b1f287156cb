package br.com.zenmeren.me.recepcao.sefaz;

import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.ReconhecedorPadraoEntrada;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.me.recepcao.oobj.ConversorCancOobjAntigo;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.nfe.CancNFeDocument;
import br.com.zenmeren.nfe.TAmb;
import br.inf.portalfiscal.nfe.TCancNFe;

import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;
import org.dom4j.Element;

/**
 * Conversor de mensagem de cancelamento de NF-e (Notas fiscais)
 */
public class ConversorCancNfeSefazAntigo extends ConversorCancOobjAntigo {
	
	/**
	 * Padrão para reconhecimento de arquivo de cancelamento SEFAZ
	 */
	public static final String PADRAO_MSG_CANC_SEFAZ = "([a-zA-Z0-9 \\-_]*[\\\\\\/])*" + 
							"[0-9]{44}(-|_)canc\\.(xml|XML)";
	
	/**
	 * Reconhecedor padrão SEFAZ
	 */
	private ReconhecedorPadraoEntrada reconhecedorSefaz;
	
	/**
	 * Constroi através de xml de configuração
	 * @param xconv
	 */
	public ConversorCancNfeSefazAntigo(Element xconv) {
		// This recognizer is replaced on the next line; only the one built from the configuration
		// element is kept.
		this.reconhecedorSefaz = new ReconhecedorPadraoEntrada(PADRAO_MSG_CANC_SEFAZ);
		this.reconhecedorSefaz = new ReconhecedorPadraoEntrada(this, xconv);
	}
	
	@Override
	protected CancNFeDocument converterCancDoc(EMensagemCrua msg) throws ConversaoException {
		try {
			// declara variavel de parse
			XmlOptions xmlOpts = new XmlOptions();
			// informa ao parse para qual tipo de documento tentar fazer parse
			xmlOpts.setDocumentType(br.inf.portalfiscal.nfe.CancNFeDocument.type);
			// parse
			br.inf.portalfiscal.nfe.CancNFeDocument docSefaz = br.inf.portalfiscal.nfe.CancNFeDocument.Factory.parse(msg.getConteudo(), xmlOpts);
			// libera espaço
			xmlOpts = null;
			// cria novo documento de cancelamento
			CancNFeDocument docOobj = CancNFeDocument.Factory.newInstance();
			// obtém dados do documento cancelamento SEFAZ
			TCancNFe.InfCanc infs = docSefaz.getCancNFe().getInfCanc();
			// adiciona informacoes no documento de cancelamento OOBJ
			br.com.zenmeren.nfe.TCancNFe.InfCanc info = docOobj.addNewCancNFe().addNewInfCanc();
			// chave acesso nota
			info.setChNFe(infs.getChNFe());
			// ambiente (enum)
			info.setTpAmb(TAmb.Enum.forString(infs.getTpAmb().toString()));
			// justificativa
			info.setXJust(infs.getXJust());
			// retorna documento de cancelamento
			return docOobj;
		} catch (XmlException e) {
			// Any parse failure is reported as a schema rejection, with the original exception
			// kept as the cause.
			throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaSchema(), e);
		}
	}
	
	/**
	 * Lazy singleton without synchronization: two threads can each build an instance, and the
	 * xconv of later calls is ignored.
	 */
	public static ConversorCancNfeSefazAntigo getInstanceSefaz(Element xconv) {
		if(instanceSefaz == null) {
			instanceSefaz = new ConversorCancNfeSefazAntigo(xconv);
		}
		return instanceSefaz;
	}
	private static ConversorCancNfeSefazAntigo instanceSefaz;

	@Override
	public String getPadraoEntradaDefault() {
		return PADRAO_MSG_CANC_SEFAZ;
	}

	@Override
	public boolean reconhece(EMensagemCrua msg) {
		return this.reconhecedorSefaz.reconhece(msg);
	}
	
	public static boolean s_reconhece(EMensagemCrua msg) {
		// Passes null as configuration, so it only works as intended once the instance was created
		// with a real element.
		return getInstanceSefaz(null).reconhece(msg);
	}

	@Override
	public ReconhecedorPadraoEntrada getReconhecedor() {
		return reconhecedorSefaz;
	}

	@Override
	public String getChaveAcesso(String nomeArquivo) {
		// chave acesso
		int offset = nomeArquivo.length() - 53;
		// Assumes the name ends in the 44-digit key, a separator and "canc.xml" (9 chars), as the
		// recognition pattern requires: for a 53-character name the key is chars 0 to 43. Shorter
		// names throw StringIndexOutOfBoundsException.
		return nomeArquivo.substring(offset, offset + ChaveAcesso.TAMANHO);
	}
	
}
