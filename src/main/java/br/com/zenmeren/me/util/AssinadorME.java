/*
 * Signs, or strips signatures from, the XML of each electronic message in a lot, in place. For
 * signing, the issuer's CNPJ selects the client certificate. The current XML is parsed to DOM,
 * signed by an AssinaturaME chosen by the message model, and serialised back as the current XML.
 * Signature, security and I/O failures become UnexpectedConversaoException with the
 * digital-signature rejection message and stop the rest of the lot; parse errors become
 * RuntimeException.
 */
package br.com.zenmeren.me.util;

import br.com.zenmeren.dfe.util.AssinaturaME;
import br.com.zenmeren.me.entidade.ELoteMensagemEletronicaPojo;
import br.com.zenmeren.me.entidade.ELotePojo;
import br.com.zenmeren.me.entidade.EMensagemEletronicaPojo;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.me.recepcao.exception.UnexpectedConversaoException;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.util.DadosCertCliente;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.xml.DOMUtil;

import java.io.IOException;
import java.security.GeneralSecurityException;

import oobj.nfe.util.LocalizadorCertCliente;
import oobj.nfe.util.XmlNFE;
import oobj.nfe.util.exception.CertificadoNaoLocalizadoException;

import org.apache.log4j.Logger;
import org.apache.xml.security.exceptions.XMLSecurityException;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * <p>Utilitario para facilitar a assinatura das Mensagens Eletronicas (ME).</p>
 * 
 */
public final class AssinadorME {
	private static final Logger LOG = Logger.getLogger(AssinadorME.class);
	
	private AssinadorME() {
		super();
	}
	
	/**
	 * <p>Assina o documento de cada ME do lote.
	 * Usa o certificado do emitente da ME; MEs sem certificado configurado nao sao assinadas.</p>
	 * 
	 * <p>O XML assinado e gravado de volta como XML vigente da ME.</p>
	 * 
	 * @throws ConversaoException em caso de falha na assinatura digital.
	 */
	public static void assinarLote(LocalizadorCertCliente locCert, ELotePojo elote) throws ConversaoException {
		// Messages are handled one by one, so a failure partway leaves the earlier ones already
		// signed.
		for (ELoteMensagemEletronicaPojo lme : elote.getListLoteMensagemEletronica()) {
			EMensagemEletronicaPojo eme = lme.getMensagemEletronica();
			UCpfCnpj cnpj = eme.getCnpjEmit();
			
			//localizar certificado
			DadosCertCliente dc;
			try{
				dc = locCert.localizarDadosCert(cnpj);
			}catch(CertificadoNaoLocalizadoException e){
				LOG.debug(new StringBuilder("ME nao sera assinada pois o certificado nao esta configurado: ").append(eme.getChaveAcessoString()).toString());
				continue;
			}
			LOG.debug(new StringBuilder("Assinando com certificado: ").append(dc.toString()).toString());
			
			try{
				eme.ligarAoXml(true);
				
				//assinar
				AssinaturaME assinatura = AssinaturaME.getInstance(eme.getModelo(), dc);
				
				// Parsing happens after ligarAoXml, and the signed DOM replaces the XML only when
				// assinar returns without exception.
				Document doc = DOMUtil.parse(eme.getXmlVigente());
				
				assinatura.setDocument(doc);
				assinatura.assinar();
				
				eme.setXmlVigente(XmlNFE.w3cToString(doc));
			}catch(GeneralSecurityException e){
				throw new UnexpectedConversaoException(MensagemBuilder.mensagemRejeicaoFalhaAssinaturaDigitalOobj(), e);
			}catch(XMLSecurityException e){
				throw new UnexpectedConversaoException(MensagemBuilder.mensagemRejeicaoFalhaAssinaturaDigitalOobj(), e);
			} catch (IOException e) {
				throw new UnexpectedConversaoException(MensagemBuilder.mensagemRejeicaoFalhaAssinaturaDigitalOobj(), e);
			} catch (SAXException e)  {
				throw new RuntimeException("Erro inesperado (parse falhou depois do schema ja validado).", e);
			}
		}
	}
	
	/**
	 * <p>Remove as assinaturas de todos os documentos de todos os ME do lote.</p>
	 *       
	 */
	public static void removerAssinaturasLote(ELotePojo elote) {
		for (ELoteMensagemEletronicaPojo lme : elote.getListLoteMensagemEletronica()) {
			EMensagemEletronicaPojo eme = lme.getMensagemEletronica();
			LOG.debug("Removendo assinatura dos documentos do lote.");
			
			try{
				eme.ligarAoXml(true);
				
				Document doc = DOMUtil.parse(eme.getXmlVigente());
				// Here AssinaturaME is built from the document alone, without certificate data,
				// since only removal is needed.
				AssinaturaME assinatura = AssinaturaME.getInstance(eme.getModelo(), doc);
				assinatura.removerAssinaturas();
				
				// Parsing is the only checked failure caught, so the whole lot is stripped unless
				// a runtime error stops it.
				eme.setXmlVigente(XmlNFE.w3cToString(doc));
			} catch (SAXException e)  {
				throw new RuntimeException("Erro inesperado (parse falhou depois do schema ja validado).", e);
			}
		}
	}
	
}
