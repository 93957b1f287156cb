/*
 * Starts the binary delivery module from a dom4j configuration element. It reads the queues,
 * defaulting to oobj_nfe_respostas, instantiates each configured deliverer by reflection, wraps
 * them in one EntregaBinariaService and creates a single ConsumidorEntregasBinarias over all
 * queues. There is no threads setting here, so exactly one consumer is built.
 */
package br.com.zenmeren.me.entrega;

import br.com.zenmeren.me.retorno.EntregadorRespostaBinaria;
import br.com.zenmeren.me.util.MotorUtil;
import br.com.zenmeren.util.fila.EnfileiramentoException;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Element;

public class EntregaBinariaMain {
	
	private static Logger log = Logger.getLogger(EntregaBinariaMain.class);

	public EntregaBinariaMain() {}
	
	@SuppressWarnings({"unchecked"})
	public void iniciar(Element xentrega) 
		throws EnfileiramentoException {

		log.info("Iniciando Modulo Entrega Binaria");
		
		// Stays null when there is no filas element, so the consumer then receives no general
		// mechanism.
		String mecanismoGeral = null;
		MotorUtil.FilaInfo[] filas;
		Element xfilas = xentrega.element("filas");
		
		if (xfilas != null) {
			filas = MotorUtil.getFilasSelectorMecanismo(xfilas);
			mecanismoGeral = xfilas.attributeValue("mecanismo");
			
		} else {
			filas = new MotorUtil.FilaInfo[]{new MotorUtil.FilaInfo("oobj_nfe_respostas", null, null)};
		}
		
		List<Element> xentregadores =
			xentrega.element("entregadores").elements("entregador");
		
		List<EntregadorRespostaBinaria> entregadores = 
			new ArrayList<EntregadorRespostaBinaria>(xentregadores.size()); 
		
		for (Element xent : xentregadores) {
			try {
				// Each classe attribute must name a class with a public constructor taking an
				// Element, which receives its own entregador element; any reflection failure is
				// rethrown as a RuntimeException and aborts startup.
				Constructor<?> c =
					Class.forName(xent.attributeValue("classe")).getConstructor(Element.class);
				
				entregadores.add((EntregadorRespostaBinaria) c.newInstance(xent));

			} catch (ClassNotFoundException e) {
				throw new RuntimeException(e);
				
			} catch (NoSuchMethodException e) {
				throw new RuntimeException(e);
				
			} catch (InstantiationException e) {
				throw new RuntimeException(e);
				
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
				
			} catch (InvocationTargetException e) {
				throw new RuntimeException(e);
			}
		}
		
		EntregaBinariaService service =
			new EntregaBinariaService(entregadores);
		
		//Dispara as threads das filas
		new ConsumidorEntregasBinarias(filas, mecanismoGeral, service);
		
		log.info("Modulo Entrega inicializado");
	}
}
