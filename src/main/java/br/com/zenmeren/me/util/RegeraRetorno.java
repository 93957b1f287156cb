package br.com.zenmeren.me.util;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.entidade.ELoteMensagemEletronicaPojo;
import br.com.zenmeren.me.entidade.ELotePojo;
import br.com.zenmeren.me.entidade.EMensagemEletronicaPojo;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeLote;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.entidade.envelope.EMetaMensagem;
import br.com.zenmeren.me.negocio.NLoteME;
import br.com.zenmeren.me.processamento.ContextoProcessamento;
import br.com.zenmeren.me.processamento.EnfileiraLoteHandlerCallback;
import br.com.zenmeren.me.processamento.exception.LoteHandlingException;
import br.com.zenmeren.util.EsvaziadorFila;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.exception.NaoEncontradoException;

import java.awt.Container;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.utils.core.dao.jpa.jse.JpaDaoImplJse;

/**
 * Regera retornos para o recebe
 * Ao regerar, o recebe deve ver e reprocessar a mensagem. 
 */
public class RegeraRetorno extends JFrame implements ActionListener {

	private static final long serialVersionUID = -7752976586908045654L;
	/**
	 * The logger is registered under the EsvaziadorFila category, so these messages show up under
	 * that name in the logs.
	 */
	private static org.apache.log4j.Logger log = org.apache.log4j.Logger.getLogger(EsvaziadorFila.class);

	private final JTextField txtCnpj;
	private final JTextField txtSerie;
	private final JTextField txtNumero;
	/**
	 * A single static callback is shared by every regeneration call in the JVM.
	 */
	private static EnfileiraLoteHandlerCallback callback = new EnfileiraLoteHandlerCallback();

	public RegeraRetorno() {
		super("Gerador de respostas");

		Container cp = getContentPane();
		cp.setLayout(new GridLayout(5, 2));

		JLabel lblcnpj = new JLabel("Cnpj:");
		cp.add(lblcnpj);
		txtCnpj = new JTextField();
		cp.add(txtCnpj);

		JLabel lblserie = new JLabel("Serie:");
		cp.add(lblserie);
		txtSerie = new JTextField();
		cp.add(txtSerie);

		JLabel lblselector = new JLabel("Numero:");
		cp.add(lblselector);
		txtNumero = new JTextField();
		cp.add(txtNumero);

		JButton btnGerar = new JButton("Gerar");
		cp.add(btnGerar);
		btnGerar.addActionListener(this);

		this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
	}

	/**
	 * Builds an NF-e example object from number, series and issuer and looks up the matching
	 * record. If nothing is found, the null result is logged and skipped by the overload below,
	 * and false is returned.
	 */
	public static boolean regerarRetorno(UCpfCnpj cnpj, int num, int serie) throws LoteHandlingException {
		EMensagemEletronicaPojo eme = EMensagemEletronicaPojo.newMensagemEletronica(MODELO_ME.NFE);

		eme.setNumrDocumentoFiscal(num);
		eme.setSerie(serie);
		eme.setCnpjEmit(cnpj);

		eme = NLoteME.getInstance().getDaoService().consultarObjeto(eme);
		return regerarRetorno(eme);
	}

	/**
	 * Regera o retorno da ME consultada pela chave de acesso parcial no ambiente informado.
	 * 
	 * @param chaveAcesso
	 * @param amb
	 * @throws br.com.zenmeren.me.processamento.exception.LoteHandlingException
	 */
	public static void regerarRetorno(ChaveAcesso chaveAcesso, TIPO_AMBIENTE amb) throws LoteHandlingException, NaoEncontradoException {
		// Only the partial access key is used to look the message up within the given environment.
		EMensagemEletronicaPojo eme = NLoteME.getInstance().consultarME(chaveAcesso.getParcial(), amb);
		regerarRetorno(eme);
	}

	/**
	 * Regera retornos para o recebe Ao regerar, o recebe deve ver e
	 * reprocessar a mensagem.
	 *
	 * @param eme
	 * @return false when nothing was queued
	 * @throws LoteHandlingException
	 */
	public static boolean regerarRetorno(EMensagemEletronicaPojo eme) throws LoteHandlingException {
		if (eme == null) {
			log.error("Erro inesperado. Nao gerarei retorno: mensagem eletronica veio nula");
			return false;
		}

		// getLoteMeVigente is dereferenced without a null check, so a message with no current
		// batch throws here.
		ELoteMensagemEletronicaPojo.STATUS_ME statusME = eme.getLoteMeVigente().getStatus();
		// Regenerating only makes sense once a response was generated, so any other status is
		// logged and nothing is queued.
		if (!statusME.isStatusRetornoGerado()) {
			log.error("Nao gerarei retorno para ME " + eme.getChaveAcessoString() + " pois seu status eh " + statusME);
			return false;
		}

		ELotePojo lote = eme.getLoteMeVigente().getLote();
		EMetaMensagem meta = new EMetaMensagem();
		meta.setDataCriacao(lote.getDataCriacao());
		meta.setTipoEntrega(ConstantesME.ENTREGA.PASTA_SAIDA);
		meta.setUnidade(eme.getCnpjEmit());

		// The origin id is copied only when it is non-blank, so the meta keeps its own default
		// otherwise.
		if (StringUtils.isNotBlank(eme.getIdOrigem())) {
			meta.setIdOrigem(eme.getIdOrigem());
		}

		// entrega no lugar do nome original. apesar de chamarmos de nome, nao
		// necessariamente eh o nome, pode ser algo como o messageID
		if (StringUtils.isNotBlank(eme.getNomeArquivoEntrada())) {
			// Without the stored input name there is nothing for the response to replace, so
			// regeneration is refused.
			meta.setNome(eme.getNomeArquivoEntrada());

			EEnvelopeLote env = new EEnvelopeLote();
			env.setDirecao(EMensagemCrua.DIRECAO.ENTRADA);
			env.setLote(lote);
			env.setMetaMensagem(meta);

			// The rebuilt envelope goes back through the normal batch handler marked as ENTRADA,
			// so the receiver reprocesses it just like a newly arrived message.
			callback.handleLote(env);
		} else {
			log.error("nome do arquivo de entrada nao esta gravado no banco, portanto nao eh possivel regerar retorno");
			return false;
		}
		return true;
	}

	/**
	 * Regera retornos para o recebe para uma me de cancelamento. Ao regerar, o
	 * sistema da unidade deve ver e reprocessar a mensagem.
	 *
	 * @param eme
	 * @throws LoteHandlingException
	 */
	public static void regerarRetornoCanc(EMensagemEletronicaPojo eme) throws LoteHandlingException {
		// The return value is discarded; only the side effect of this call is relied on before
		// queuing.
		ContextoProcessamento.getEnfileiradorRespostaDefault();

		// Unlike regerarRetorno, there is no null check and no status check here, and the origin
		// id is not copied.
		ELotePojo lote = eme.getLoteMeVigente().getLote();
		EMetaMensagem meta = new EMetaMensagem();
		meta.setDataCriacao(lote.getDataCriacao());
		meta.setTipoEntrega(ConstantesME.ENTREGA.PASTA_SAIDA);
		meta.setUnidade(eme.getCnpjEmit());

		if (StringUtils.isNotBlank(eme.getNomeArquivoEntrada())) {
			meta.setNome(eme.getNomeArquivoEntrada());

			EEnvelopeLote env = new EEnvelopeLote();
			env.setDirecao(EMensagemCrua.DIRECAO.ENTRADA);
			env.setLote(lote);
			env.setMetaMensagem(meta);

			callback.handleLote(env);
		} else {
			log.error("nome do arquivo de entrada nao esta gravado no banco, portanto nao eh possivel regerar retorno");
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {

		String strcnpj = txtCnpj.getText().trim();

		if (!UCpfCnpj.isValidCNPJ(strcnpj)) {
			JOptionPane.showMessageDialog(this, "CNPJ Invalido");
			return;
		}

		// Non-numeric or empty number and series fields throw NumberFormatException, which is not
		// caught here and so reaches the event dispatch thread.
		int num = Integer.parseInt(txtNumero.getText().trim());
		int serie = Integer.parseInt(txtSerie.getText().trim());

		UCpfCnpj cnpj = new UCpfCnpj(strcnpj);

		try {
			if (!RegeraRetorno.regerarRetorno(cnpj, num, serie)) {
				JOptionPane.showMessageDialog(this, "Resposta nao gerada: mensagem nao encontrada, status sem retorno gerado ou nome de entrada nao gravado");
				return;
			}
			JOptionPane.showMessageDialog(this, "Resposta gerada");
		} catch (LoteHandlingException e1) {
			JOptionPane.showMessageDialog(this, e1.getMessage());
			RegeraRetorno.log.error(e1);
		}
	}

	/**
	 * @param args the command line arguments
	 */
	public static void main(String[] args) {

		// The datasource must be bound and the entity manager factory created before any lookup
		// that the button triggers.
		MotorUtil.bindDatasourceJndi(RegeraRetorno.class.getSimpleName());
		JpaDaoImplJse.createEntityManagerFactory("oobj-nfe-motor");

		RegeraRetorno esv = new RegeraRetorno();
		esv.pack();
		esv.setVisible(true);

	}

}
