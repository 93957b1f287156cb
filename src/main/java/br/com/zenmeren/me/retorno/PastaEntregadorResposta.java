/*
 * Delivers replies to an output folder through the inherited folder deliverer. It accepts a reply
 * only when one of the recognizers registered in RetornoMain recognizes the incoming message. The
 * recognizer set is taken from RetornoMain in init, and each constructor replaces a still-null set
 * with an empty one.
 */
package br.com.zenmeren.me.retorno;

import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.ReconhecedorMensagemCrua;
import br.com.zenmeren.me.util.PastaEntregadorArquivo;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.dom4j.Element;

public class PastaEntregadorResposta
extends PastaEntregadorArquivo
implements EntregadorResposta {
	
	private Set<ReconhecedorMensagemCrua> reconhecedores;
	
	public PastaEntregadorResposta(File dirSaida,
		String codificacao,
		Map<String, String> padroesRenomeio)
	throws IOException {
		super(dirSaida, codificacao, padroesRenomeio);
		// The field has no initializer, so a set assigned by init during the super call is kept;
		// if it is still null, the empty set makes reconhece return false instead of failing.
		if (reconhecedores == null) {
			reconhecedores = new HashSet<ReconhecedorMensagemCrua>();
		}
	}
	
	public PastaEntregadorResposta(Element xent) throws IOException {
		super(xent);
		if (reconhecedores == null) {
			reconhecedores = new HashSet<ReconhecedorMensagemCrua>();
		}
	}

	/**
	 * Além da inicialização da pasta, carrega os reconhecedores registrados no {@link RetornoMain}.
	 */
	@Override
	protected void init(File dirSaida, String codificacao,
		Map<String, String> padroesRenomeio) throws IOException {
		super.init(dirSaida, codificacao, padroesRenomeio);
		// Holds the same static set object as RetornoMain, so generators registered there later
		// are seen here as well.
		this.reconhecedores = getReconhecedores();
		Logger.getLogger(PastaEntregadorResposta.class).debug(
			"reconhecedores: " + reconhecedores.size());
	}

	
	/**
	 * Only changes the field used by reconhece; getReconhecedores ignores it and returns
	 * RetornoMain's set.
	 */
	public void setReconhecedores(
			Set<ReconhecedorMensagemCrua> reconhecedores) {
		this.reconhecedores = reconhecedores;
	}

	public Set<ReconhecedorMensagemCrua> getReconhecedores() {
		return RetornoMain.getReconhecedores();
	}

	/**
	 * Valido se pelo menos um reconhecedor reconhece a mensagem
	 * 
	 * @param env
	 * @param msgs Nao usado aqui
	 * @return
	 */
	@Override
	public boolean reconhece(EMensagemCrua env, List<EMensagemCrua> msgs) {
		// The first match returns true; an empty set gives false. The list of replies is not
		// consulted.
		for (ReconhecedorMensagemCrua rec : reconhecedores) {
			if (rec.reconhece(env)) {
				return true;
			}
		}
		return false;
	}

}
