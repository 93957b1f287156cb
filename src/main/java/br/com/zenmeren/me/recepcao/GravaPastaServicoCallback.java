/*
 * Writes each incoming raw message to a folder through a PastaEntregadorArquivo configured from
 * the receiver element. It offers no recognizer set and recognizes every message, so any message
 * routed here is delivered.
 */
package br.com.zenmeren.me.recepcao;

import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.exception.DescartarException;
import br.com.zenmeren.me.recepcao.exception.RecepcaoException;
import br.com.zenmeren.me.recepcao.exception.ValidacaoException;
import br.com.zenmeren.me.retorno.exception.EntregaException;
import br.com.zenmeren.me.util.PastaEntregadorArquivo;
import br.com.zenmeren.util.UCpfCnpj;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;

import org.dom4j.Element;

public class GravaPastaServicoCallback implements ServicoCallback {
	public GravaPastaServicoCallback(Element xReceptor) throws IOException {
		this.entregador = new PastaEntregadorArquivo(xReceptor);
	}

	@Override
	public Set<ReconhecedorMensagemCrua> getReconhecedores() {
		// Returns null rather than an empty set; callers must cope with that.
		return null;
	}
	
	@Override
	public void processar(EMensagemCrua msg, UCpfCnpj[] filiaisAcesso) throws RecepcaoException, ValidacaoException, DescartarException {
		ArrayList<EMensagemCrua> list = new ArrayList<>();
		list.add(msg);
		try {
			// Delivery takes a list, so the single message is wrapped in one; the second argument
			// is passed as null.
			this.entregador.entregar(list, null);
		} catch (EntregaException e) {
			// Delivery failures are rethrown as a reception failure.
			throw new RecepcaoException(e);
		}
	}
	
	// PUBLIC
	
	@Override
	public boolean reconhece(EMensagemCrua msg) {
		return true;
	}
	
	// VARIABLES
	
	private PastaEntregadorArquivo entregador;
}
