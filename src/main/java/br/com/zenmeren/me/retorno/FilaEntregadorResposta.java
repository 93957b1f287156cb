package br.com.zenmeren.me.retorno;

import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.entidade.envelope.xmlbind.MensagemCruaXmlBind;
import br.com.zenmeren.me.recepcao.ReconhecedorMensagemCrua;
import br.com.zenmeren.me.retorno.exception.EntregaException;
import br.com.zenmeren.metric.Metric;
import br.com.zenmeren.util.ArquivoCompress;
import br.com.zenmeren.util.exception.BindingException;
import br.com.zenmeren.util.fila.EnfileiradorInsistente;
import br.com.zenmeren.util.fila.EnfileiramentoException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Element;

/**
 * Delivers each response message into a queue, zipped, through an enqueuer that waits when the
 * queue has reached its message limit.
 */
public class FilaEntregadorResposta implements EntregadorResposta {
	
	private static final int INTERVALO_ESPERA_SE_FILA_CHEIA_MS = 30 * 1000; // 30 seg
	private static final int INTERVALO_EXPIRACAO_CONSULTA_QTDE_MSGS_MS = 60 * 1000; // 60 seg
	
	private final String filaEntrega;
	
	private Set<ReconhecedorMensagemCrua> reconhecedores;
	
	private EnfileiradorInsistente enfileirador;
	
	private final String mecanismo;
	
	public FilaEntregadorResposta() throws EnfileiramentoException {
		// With no arguments the default queue name is used, the mechanism is null and maxMensagens
		// is 0.
		this(null, null, 0);
	}
	
	public FilaEntregadorResposta(String nomeFila, String mecanismo, int maxMensagens) throws EnfileiramentoException {
		
		this.mecanismo = mecanismo;
		
		this.filaEntrega = (nomeFila == null) ? "oobj_nfe_entrega" : nomeFila;
		
		this.enfileirador = new EnfileiradorInsistente(this.mecanismo, this.filaEntrega);
		
		// Takes the same set that RetornoMain fills, so generators registered after this
		// constructor runs are still seen.
		this.reconhecedores = getReconhecedores();
		
		// Waits 30 seconds when the queue is full and reuses a queue size count for up to 60
		// seconds.
		this.enfileirador.setLimiteMensagens(maxMensagens,INTERVALO_ESPERA_SE_FILA_CHEIA_MS, INTERVALO_EXPIRACAO_CONSULTA_QTDE_MSGS_MS);
	}

	public Set<ReconhecedorMensagemCrua> getReconhecedores() {
		return RetornoMain.getReconhecedores();
	}
	
	/**
	 * Lê o nome da fila do atributo "nome" do elemento "fila" e os atributos opcionais
	 * "mecanismo" e "maxMensagens" do elemento do entregador.
	 * 
	 * @param xent
	 * @throws EnfileiramentoException 
	 */
	public FilaEntregadorResposta(Element xent) throws EnfileiramentoException {
		
		// The "fila" element and its "nome" attribute are required; without them this throws a
		// NullPointerException. A non-numeric maxMensagens throws NumberFormatException.
		this(
			xent.element("fila").attributeValue("nome").trim(), 
			xent.attributeValue("mecanismo") == null ? null : xent.attributeValue("mecanismo"),
			xent.attributeValue("maxMensagens") == null ? 0 : Integer.parseInt(xent.attributeValue("maxMensagens")));
	}

	/**
	 * <p>Enfileira as mensagens na fila {@link #filaEntrega}, compactadas.<p>
	 * 
	 * <p>Cada mensagem enfileirada recebe a propriedade "nomeDestino" com o nome da mensagem, além das propriedades passadas.</p>
	 * 
	 * @see br.com.zenmeren.me.retorno.EntregadorResposta#entregar(java.util.List, java.util.Map)
	 */
	@Override
	public @Metric(nome="processamento_oobj_nfe_entrega")
	void entregar(List<EMensagemCrua> list, Map<String, ? extends Object> props) throws EntregaException {
		
		for (EMensagemCrua msg : list) {
			
			//passa as propriedades recebidas e o nome do destino para o enfileirador
			HashMap<String, Object> myprops = new HashMap<String, Object>();
			
			myprops.put("nomeDestino", msg.getMetaMensagem().getNome());
			// Added after nomeDestino, so a "nomeDestino" key in props replaces the message name.
			myprops.putAll(props);//copia todo o conteudo passado
			
			try {
				
				String xmlbind = MensagemCruaXmlBind.bind(msg);
				
				enfileirador.enfileirar(ArquivoCompress.zip(xmlbind), myprops);
				
			} catch (EnfileiramentoException | BindingException e) {
				
				// Messages enqueued before the failure stay in the queue; the rest of the list is
				// not delivered.
				throw new EntregaException(e);
			}
		}
	}
	
	@Override
	public boolean reconhece(EMensagemCrua msgProc, List<EMensagemCrua> msgs) {
		// Accepts a message when any generator registered in RetornoMain recognizes it; msgs is
		// not consulted. An empty set rejects everything.
		for (ReconhecedorMensagemCrua rec : reconhecedores) {
			if (rec.reconhece(msgProc)) {
				return true;
			}
		}
		return false;
	}

	public EnfileiradorInsistente getEnfileirador() {
		return enfileirador;
	}
	
}
