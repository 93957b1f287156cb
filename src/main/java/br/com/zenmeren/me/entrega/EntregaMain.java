/*
 * Starts the text delivery module from its dom4j configuration element. It resolves the queues and
 * general mechanism, instantiates each configured EntregadorResposta by reflection and builds one
 * shared EntregaService. It then creates as many ConsumidorEntregas as the threads setting asks
 * for, all over the same queues and service. A failing deliverer class or a non-positive thread
 * count aborts startup with an exception.
 */
package br.com.zenmeren.me.entrega;

import br.com.zenmeren.me.retorno.EntregadorResposta;
import br.com.zenmeren.me.util.MotorUtil;
import br.com.zenmeren.util.fila.EnfileiramentoException;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * modulo de entrega
 */
public class EntregaMain {

	private static Logger log = Logger.getLogger(EntregaMain.class);

	/**
	 * Inicia o modulo de entrega
	 * 
	 * configuração:<pre>
	 * &lt;entrega&gt;
	 *  &lt;filas&gt;
	 *  	&lt;fila nome="oobj_nfe_respostas" /&gt;
	 *  	&lt;fila nome="oobj_nota_respostas" /&gt;
	 *  &lt;/filas&gt;
	 *  
	 *  &lt;entregadores&gt;
	 *  	&lt;entregador classe="br.com.zenmeren.me.entregador.MeuEntregador" /&gt;
	 *  &lt;/entregadores&gt;
	 *  
	 *  &lt;threads&gt;1&lt;/threads&gt;
	 * &lt;/entrega&gt;
	 * </pre>
	 * 
	 * @param xentrega
	 * @throws EnfileiramentoException
	 */
	@SuppressWarnings({"unchecked"})
	public void iniciar(Element xentrega) 
		throws EnfileiramentoException {

		log.info("Iniciando Modulo Entrega");
		
		String mecanismoGeral = null;
		MotorUtil.FilaInfo[] filas;
		Element xfilas = xentrega.element("filas");
		
		// Without a filas element only oobj_nfe_respostas is consumed and mecanismoGeral stays
		// null.
		if (xfilas != null) {
			filas = MotorUtil.getFilasSelectorMecanismo(xfilas);
			mecanismoGeral = xfilas.attributeValue("mecanismo");
			
		} else {
			filas = new MotorUtil.FilaInfo[]{new MotorUtil.FilaInfo("oobj_nfe_respostas", null, null)};
		}

		List<Element> xentregadores =
			xentrega.element("entregadores").elements("entregador");
		
		List<EntregadorResposta> entregadores = 
			new ArrayList<EntregadorResposta>(xentregadores.size()); 
		
		for (Element xent : xentregadores) {
			try {
				// The classe attribute must name a class with a public constructor taking an
				// Element; that constructor receives the entregador element itself.
				Constructor<?> c =
					Class.forName(xent.attributeValue("classe")).getConstructor(Element.class);
				
				entregadores.add((EntregadorResposta) c.newInstance(xent));

			} catch (ClassNotFoundException | NoSuchMethodException | InstantiationException
					| IllegalAccessException | InvocationTargetException e) {
				throw new RuntimeException(e);
			}
		}
		
		EntregaService service =
			new EntregaService(entregadores);
		
		//disparar threads de processamento
		Element xthreads = xentrega.element("threads");
		// Examples: no threads element gives 1; text 'abc' is logged as an error and gives 1; '3'
		// gives 3; '0' or '-2' throw IllegalArgumentException, which the NumberFormatException
		// catch does not intercept.
		int threads = 1;
		if (xthreads != null) {
			try {
				threads = Integer.parseInt(xthreads.getText());
				if (threads <= 0) {
					throw new IllegalArgumentException(
							"O numero de threads do módulo de entrega deve ser maior que zero. " +
							"Para desativar o módulo, remova a tag de entrega das configurações do motor.");
				}
				
			} catch (NumberFormatException e) {
				log.error(String.format(
						"O caracter '%s' presente no atributo 'threads' do módulo 'entrega' " +
						"não é um número válido. Assumindo valor default '1'.", xthreads.getText()));
				threads = 1;
				
			}
		}
		
		if (threads == 1) {
			log.info("Instanciando unica thread para modulo entregador.");
			
		} else {
			log.info("Instanciando " + threads + " threads para modulo entregador.");
		}
		
		// The consumers are not kept in any variable; each one gets the same filas array and the
		// same EntregaService instance.
		for (int i = 0; i < threads; i++) {
			new ConsumidorEntregas(filas, mecanismoGeral, service);
		}
		
		log.info("Modulo Entrega inicializado");
	}
}
