/*
 * Callback that turns each accepted file into a raw message and hands it to a queue deliverer,
 * which zips and enqueues it. The "posprocessadorfilaentrega" config is read once at class load to
 * set a path regex for accept and a queue limit. Each instance builds a FilaEntregadorResposta on
 * the default queue and then replaces its limit settings. processar names and dates the message
 * from the file, adds the issuer's CNPJ when the file name begins with a 44-digit access key, and
 * reports no results.
 */
package br.com.zenmeren.me.retorno;

import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.entidade.envelope.EMetaMensagem;
import br.com.zenmeren.me.internalizacao.EnfileiraProcessadorCallback;
import br.com.zenmeren.util.config.Config;
import br.com.zenmeren.util.config.ConfigPool;
import br.com.zenmeren.util.fila.EnfileiramentoException;

import gov.sefaz.util.pdes.ProcessadorCallback;
import gov.sefaz.util.pdes.RetornoProcessamento;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

public class PosProcessadorRetornoFilaEntrega implements ProcessadorCallback {

	private static final int INTERVALO_ESPERA_SE_FILA_CHEIA_MS = 60 * 1000;// 60 seg

	private static final Logger LOG = Logger.getLogger(PosProcessadorRetornoFilaEntrega.class);
	
	private FilaEntregadorResposta entregador;
	
	
	private static String acceptedRegex;
	private static int maxMensagens = 0;
	
    static {
        // Without this config acceptedRegex stays null, so every file is accepted, and
        // maxMensagens stays 0; a non-numeric maxMensagens throws during class initialization.
        Config config = ConfigPool.getConfig("posprocessadorfilaentrega", true);
        if(config != null) {
        	acceptedRegex = config.getProperty("acceptedRegex");
        	maxMensagens = Integer.parseInt(config.getProperty("maxMensagens", "0"));
        }
    }
	
	public PosProcessadorRetornoFilaEntrega() {
		try {
			this.entregador = new FilaEntregadorResposta();
		} catch (EnfileiramentoException e) {
			throw new RuntimeException(e);
		}
		// Replaces the limit set in FilaEntregadorResposta's constructor (there 0 messages, 30 s
		// wait, 60 s expiry) with the configured count and 60 s for both the wait and the expiry.
		entregador.getEnfileirador().setLimiteMensagens(maxMensagens, INTERVALO_ESPERA_SE_FILA_CHEIA_MS, INTERVALO_ESPERA_SE_FILA_CHEIA_MS);
	}

	public Collection<RetornoProcessamento> processar(String conteudo, File origem, int nivel) throws Exception {
		
		EMensagemCrua emsg = new EMensagemCrua();
		emsg.setConteudo(conteudo);
		
		EMetaMensagem emeta = new EMetaMensagem();
		emeta.setDataCriacao( new Date(origem.lastModified()) );
		emeta.setNome(EnfileiraProcessadorCallback.determinarNomeArquivo(origem, nivel));
		emsg.setMetaMensagem(emeta);
		
		HashMap<String, Object> props = new HashMap<String, Object>();
		// For a name made of 44 digits followed by "_" and anything, the first ChaveAcesso.TAMANHO
		// characters are parsed as the key and the issuer's CNPJ is stored without a mask.
		if(origem.getName().matches("[0-9]{44}_.*")) { // Nome iniciado por chave de acesso: extrai o CNPJ do emitente
			props.put("cnpjEmit", new ChaveAcesso(origem.getName().substring(0, ChaveAcesso.TAMANHO)).getCnpjEmitente().getNoMask());
		}
		List<EMensagemCrua> list = new ArrayList<EMensagemCrua>();
		list.add(emsg);
		
		// Binding or enqueue failures arrive here as EntregaException and propagate to the caller.
		entregador.entregar(list, props);
		
		// Nenhum retorno de processamento é notificado
		return null;
	}

	public boolean accept(File pathname) {
		// Anything other than a regular file is rejected before the regex is tried; String.matches
		// requires the regex to cover the whole absolute path.
		if(!pathname.isFile()) return false;
		boolean aceito;
		if(acceptedRegex == null) aceito = true;
		else aceito = pathname.getAbsolutePath().matches(acceptedRegex);
		
		LOG.debug(MessageFormat.format("Arquivo ''{0}'' aceito? {1}", pathname.getAbsolutePath(), aceito));
		return aceito;
	}

}
