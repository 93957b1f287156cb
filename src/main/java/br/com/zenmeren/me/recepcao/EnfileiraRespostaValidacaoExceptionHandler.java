/*
 * Records a rejected incoming message and forwards it to a response queue. handle first builds a
 * rejection record from the raw message and its validation exception and stores it through
 * NMensagemRejeitada. It then binds the raw message to XML and enqueues it with a cnpjEmit
 * property; any failure in either step is logged and rethrown as ValidacaoHandlingException. With
 * SUFIXO and a known unit, each message goes to a per-CNPJ queue. Otherwise it goes to one default
 * queue that is created lazily per handler instance, and whose name subclasses can change through
 * isCentral and getSufixoFilaResp.
 */
package br.com.zenmeren.me.recepcao;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.me.entidade.EMensagemRejeitada;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeLote;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.entidade.envelope.xmlbind.MensagemCruaXmlBind;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.me.recepcao.exception.ValidacaoException;
import br.com.zenmeren.me.recepcao.exception.ValidacaoHandlingException;
import br.com.zenmeren.me.util.MotorUtil;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.nfe.negocio.NMensagemRejeitada;
import br.com.zenmeren.util.Texto;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.exception.BindingException;
import br.com.zenmeren.util.fila.Enfileirador;
import br.com.zenmeren.util.fila.EnfileiradorInsistente;
import br.com.zenmeren.util.fila.EnfileiramentoException;
import br.com.zenmeren.util.xmltransform.XmlUtil;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Element;
import org.utils.core.dao.transaction.aop.Transacional;

/** Handler que delega para uma fila do broker JMS o tratamento da rejeição de uma mensagem */

public class EnfileiraRespostaValidacaoExceptionHandler implements ValidacaoExceptionHandler {
	
	// PUBLIC
	
	public static enum METODO_IDENTIFICACAO {
		/* Adota Identificação da Fila como {prefixo}-{cnpj} */
		SUFIXO,
		
		/* Adota a fila padrão, identificando a mensagem pelo atributo "cnpjEmit" */
		ATRIBUTO
	}
	
	public EnfileiraRespostaValidacaoExceptionHandler() {
		// Defaults to per-CNPJ queues (SUFIXO) with a null mecanismo.
		this(METODO_IDENTIFICACAO.SUFIXO, null);
	}
	
	public EnfileiraRespostaValidacaoExceptionHandler(METODO_IDENTIFICACAO metodo, String mecanismo) {
		this.metodo = metodo;
		this.mecanismo = mecanismo;
	}
	
	public EnfileiraRespostaValidacaoExceptionHandler(Element xhandler) {
		// Reads the identification method from the "metodo" arg and passes "mecanismo" through
		// MotorUtil.getArg with null as the fallback argument.
		this(getTipo(xhandler), MotorUtil.getArg(xhandler, "mecanismo", null));
	}
	
	public static METODO_IDENTIFICACAO getTipo(Element xproc) {
		// Every "arg" child is checked. The one named "metodo" sets the method; without it the
		// method stays SUFIXO.
		METODO_IDENTIFICACAO metodo = METODO_IDENTIFICACAO.SUFIXO;
		for (Object o : xproc.elements("arg")) {
			Element arg = (Element) o;
			if ("metodo".equals(arg.attributeValue("name"))) {
				// The loop does not break, so the last "metodo" arg wins; Enum.valueOf throws if
				// the value is not exactly SUFIXO or ATRIBUTO.
				metodo = METODO_IDENTIFICACAO.valueOf(arg.attributeValue("value"));
			}
		}
		return metodo;
	}
	
	// PROTECTED
	
	protected EMensagemRejeitada makeEMensagemRejeitada(EMensagemCrua emsg) {
		// Metadata fields come first; the XML content and then the ConversaoException only fill
		// what is still missing.
		EMensagemRejeitada erej = new EMensagemRejeitada();
		erej.setDataOcorrencia(new Date());
		erej.setNome(emsg.getMetaMensagem().getNome());
		erej.setModelo(emsg.getMetaMensagem().getModelo());
		erej.setCnpjMensagem(emsg.getMetaMensagem().getUnidade());
		
		String conteudo = emsg.getConteudo();
		// Blank content skips all content-derived fields. A failure inside is only logged, so
		// fields set before it are kept and later ones stay unset.
		if (StringUtils.isNotBlank(conteudo)) {
			try {
				// A model already present in the metadata wins; the content is parsed for it only
				// when the model is null.
				if (erej.getModelo() == null) {
					erej.setModelo(MODELO_ME.fromString(XmlUtil.lerModeloXmlQualquer(conteudo)));
				}
				erej.setNumDfe(XmlUtil.obtemNumeroDfeFromXml(conteudo, 255));
				erej.setSerieDfe(XmlUtil.obtemSerieDfeFromXml(conteudo, 255));
				// The hash is taken from the original content, before removeNonUTF8 cleans the
				// stored bytes.
				erej.setHash(DigestUtils.md5Hex(conteudo));
				String conteudoNonUtf8 = Texto.removeNonUTF8(conteudo);
				erej.setConteudo(conteudoNonUtf8.getBytes(StandardCharsets.UTF_8));
			} catch (Exception e) {
				log.warn(e.getMessage());
			}
		}
		
		erej.setTipoMensagem(EMensagemRejeitada.TipoMensagem.ENTRADA_MOTOR);
		
		ValidacaoException ex = emsg.getException();
		// Number, series and model carried by a conversion failure are used only where the content
		// parse left them blank or null.
		if (ex instanceof ConversaoException) {
			String numDfe = ((ConversaoException) ex).getNumDfe();
			Integer serieDfe = ((ConversaoException) ex).getSerieDfe();
			
			if (StringUtils.isBlank(erej.getNumDfe()) && numDfe != null) {
				erej.setNumDfe(numDfe);
			}
			if (StringUtils.isBlank(erej.getSerieDfe()) && serieDfe != null) {
				erej.setSerieDfe(serieDfe.toString());
			}
			if (erej.getModelo() == null) {
				erej.setModeloInt(((ConversaoException) ex).getModelo());
			}
		}
		// The reason is "code - motivo", or empty when there is no exception or no Mensagem.
		erej.setMotivo(getMensagemValida(ex));
		return erej;
	}
	
	protected void enfileirar(EMensagemCrua emsg) throws EnfileiramentoException, BindingException {
		Map<String, Object> props = new HashMap<>();
		UCpfCnpj cnpj = emsg.getMetaMensagem().getUnidade();
		if (cnpj != null) {
			props.put("cnpjEmit", cnpj.getNoMask());
		}
		// For a lot envelope named *.xml, the content is replaced by the first ME's normalized
		// XML. This mutates emsg, which is why handle builds the rejection record before calling
		// enfileirar.
		if (emsg instanceof EEnvelopeLote && emsg.getMetaMensagem().getNome().endsWith(".xml")) {
			emsg.setConteudo(((EEnvelopeLote) emsg).getLote().getPrimeiraME().getXmlNormalString());
		}
		// The cnpjEmit property is added only when the unit is known, so default-queue messages
		// with no unit carry no identification.
		getFila(emsg).enfileirar(MensagemCruaXmlBind.bind(emsg), props);
	}
	
	@Transacional
	@Override
	public void handle(EMensagemCrua emsg) throws ValidacaoHandlingException {
		try {
			EMensagemRejeitada erej = makeEMensagemRejeitada(emsg);
			// The record is stored before queuing, and from the content as received, because
			// enfileirar may rewrite lot content.
			NMensagemRejeitada.getInstance().incluir(erej);
			
			enfileirar(emsg);
			
		} catch (Exception e) {
			log.warn("Ocorreu um erro ao tratar Mensagem Rejeitada. Motivo: " + e.getMessage(), e);
			throw new ValidacaoHandlingException(e);
		}
	}
	
	private Enfileirador getFila(EMensagemCrua emsg) {
		UCpfCnpj cnpj = emsg.getMetaMensagem().getUnidade();
		// ATRIBUTO, or a message with no unit, always uses the shared default queue.
		if ((this.metodo == METODO_IDENTIFICACAO.ATRIBUTO) || (cnpj == null)) {
			return getFilaPadrao(isCentral());
		}
		// A new enqueuer is built on each call; for example, a unit whose no-mask form is "123"
		// goes to "oobj_nfe_respostas-123".
		return new EnfileiradorInsistente(this.mecanismo, "oobj_nfe_respostas-" + cnpj.getNoMask());
	}
	
	protected boolean isCentral() {
		return true;
	}
	
	protected String getSufixoFilaResp() {
		return "";
	}
	
	private Enfileirador getFilaPadrao(boolean central) {
		// Double-checked locking, so the default queue is created only once per handler.
		if (this.filaPadrao == null) {
			synchronized (this) {
				if (this.filaPadrao == null) {
					// The suffix applies only when central is false; with the base isCentral
					// returning true, the name is plain "oobj_nfe_respostas".
					this.filaPadrao = new EnfileiradorInsistente(this.mecanismo, "oobj_nfe_respostas" + (central ? "" : getSufixoFilaResp()));
				}
			}
		}
		return this.filaPadrao;
	}
	
	private String getMensagemValida(ValidacaoException ex) {
		if (ex != null) {
			Mensagem m = ex.getMensagem();
			if (m != null) {
				return m.getCodigoString() + " - " + ex.getMotivo();
			}
		}
		return "";
	}
	
	// VARIABLES
	
	private static Logger log;
	
	/**
	 * Created lazily by getFilaPadrao and reused for every later default-queue message.
	 */
	private Enfileirador filaPadrao;
	private final METODO_IDENTIFICACAO metodo;
	private String mecanismo;
	
	static {
		log = Logger.getLogger(EnfileiraRespostaValidacaoExceptionHandler.class);
	}
}
