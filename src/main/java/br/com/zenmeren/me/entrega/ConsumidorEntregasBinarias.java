/*
 * Binary counterpart of the text delivery consumer: it reads the raw bytes of each message and
 * passes them, with the JMS properties, to EntregaBinariaService without unzipping or parsing
 * them. ObjectMessages must carry a byte array, and BytesMessages are read whole.
 */
package br.com.zenmeren.me.entrega;

import br.com.zenmeren.me.retorno.AbstractConsumidorRetorno;
import br.com.zenmeren.me.retorno.exception.EntregaException;
import br.com.zenmeren.me.util.MotorUtil;
import br.com.zenmeren.util.fila.EnfileiramentoException;
import br.com.zenmeren.util.fila.jms.JMSUtils;

import java.io.Serializable;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.ObjectMessage;

import org.apache.log4j.Logger;

public class ConsumidorEntregasBinarias extends AbstractConsumidorRetorno<EntregaBinariaService> {
	
	private static Logger log = Logger.getLogger(ConsumidorEntregasBinarias.class);
	
	public ConsumidorEntregasBinarias(MotorUtil.FilaInfo[] arrFilaSelector,
							  String mecanismoGeral, EntregaBinariaService service) 
		throws EnfileiramentoException {
		super(arrFilaSelector, mecanismoGeral, service);
	}

	@Override
	public boolean novaMensagem(String fila, Message msg) {
		final byte[] bytes;
		try {
			if (msg instanceof ObjectMessage) {
				ObjectMessage omsg = (ObjectMessage) msg;
				Serializable obj = omsg.getObject();
				if (obj instanceof byte[]) {
					bytes = (byte[]) obj;

				} else {
					throw new RuntimeException(
							"Mensagem com tipo inesperado na fila de entrega: " + 
							obj.getClass().getName());
				}
				
			} else if (msg instanceof BytesMessage) {
				BytesMessage smsg = (BytesMessage) msg;
				// The buffer is sized to the full body length cast to int, so a single readBytes
				// call copies the whole body.
				bytes = new byte[(int) smsg.getBodyLength()];
				smsg.readBytes(bytes);

			} else {
				// Messages of any other type are handed to rejeitarInesperada and reported as
				// handled with true, whatever that call returns.
				rejeitarInesperada(msg);
				return true;
			}
			
			
		} catch (JMSException e) {
			log.error(e.getMessage(), e);
			return false;
		}
		
		try {
			service.entregar(bytes, JMSUtils.getProperties(msg));
			return true;
			
		} catch (EntregaException e) {
			// The log carries no message identifier here because the bytes are never parsed.
			log.error(String.format(
					"Erro no entrega ao ERP. Permanece na fila: %s.", e.getMessage()), e);
			return false;
		}
	}

	@Override
	public String getFilaRejeitos() {
		return "oobj_nfe_rejeitos_entrega";
	}
}
