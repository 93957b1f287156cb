package br.com.zenmeren.me.retorno.nd;

import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.entidade.ELoteMensagemEletronicaPojo;
import br.com.zenmeren.me.entidade.EMensagemEletronicaPojo;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.negocio.NLoteME;
import br.com.zenmeren.me.recepcao.ReconhecedorPadraoEntrada;
import br.com.zenmeren.me.recepcao.exception.ValidacaoException;
import br.com.zenmeren.me.recepcao.nd.NomeArquivoND;
import br.com.zenmeren.me.retorno.GeradorRespostas;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.nfe.ConfigFactoryDelegate;
import br.com.zenmeren.nfe.MEConfig;
import br.com.zenmeren.util.Data;
import br.com.zenmeren.util.LeitorTextoDelimitado;
import br.com.zenmeren.util.exception.NaoEncontradoException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Gera a resposta ND para mensagens cruas que nao puderam ser processadas,
 * usando o status da ValidacaoException associada.
 */
public class GeradorRespostaCruaND implements GeradorRespostas {

	private static final Logger LOG = Logger.getLogger(GeradorRespostaCruaND.class);
		
	/**
	 * Accepts an optional folder path plus lotend-<1 to 15 digits>.txt, or a 44-digit key with
	 * "55" at positions 21 and 22, date, time and _env or _envi, optionally preceded by nine
	 * digits and an underscore.
	 */
	private static final ReconhecedorPadraoEntrada RECONHECEDOR = new ReconhecedorPadraoEntrada("([a-zA-Z0-9 \\-_]*[\\\\\\/])*" +
			"(lotend-[0-9]{1,15}|([0-9]{9}_)?[0-9]{20}55[0-9]{22}_[0-9]{8}_[0-9]{6}_env(i)?)\\.txt");

	public List<EMensagemCrua> gerarResposta(EMensagemCrua env) {
		ValidacaoException ex = env.getException();
		NomeArquivoND nomend = new NomeArquivoND(env.getMetaMensagem().getNome());
		/* 1º: Determinando a chave de acesso no arquivo */
		ChaveAcesso chNFe;
		if (nomend.isPadraoChaveAcesso()) {
			chNFe = nomend.getChaveAcesso();
		} else {
			/* Como o nome não é padrão, tento pegar a chave de acesso do conteudo */
			String idNFe = null;
			if (env.getConteudo() != null) {
				LeitorTextoDelimitado leitor = new LeitorTextoDelimitado(env.getConteudo(), ";");
				// Takes field 1 of the content under an empty group name; a 47-character value is
				// read as a three-character prefix followed by a 44-digit key.
				idNFe = leitor.getCampo("", 1);
			}
			if (!StringUtils.isBlank(idNFe) 
					&& idNFe.trim().length() == 47 && ChaveAcesso.isValidChaveAcesso(idNFe.trim().substring(3))) {
				/* OK, posso setar uma chave de acesso */
				chNFe = new ChaveAcesso(idNFe.trim().substring(3));
			} else {				
				LOG.error("Nao foi possivel determinar a chave de acesso da mensagem de retorno." +
						" Colocarei um valor padrao: " + ChaveAcesso.CHAVE_ACESSO_DUMMY.getNoMask());
				// With no valid key the reply still goes out, using the dummy key.
				chNFe = ChaveAcesso.CHAVE_ACESSO_DUMMY;
			}
		}
		Mensagem cstat;
		if (ex == null) {
			LOG.error("Mensagem crua na fila de resposta sem ValidacaoException");
			cstat = MensagemBuilder.mensagemRejeicaoErroNaoCatalogadoOobj();
		} else {
			Mensagem mensagem = ex.getMensagem();
			// The status is rebuilt for the key's model, so the dummy key decides the model when
			// no real key was found.
			cstat = MensagemBuilder.mensagem(mensagem.getCodigo(), mensagem.getDescricao(), chNFe.getModelo());
		}
		if (cstat.isRejeicaoSubstituicaoNaoPermitidaOobj()
				&& ConfigFactoryDelegate.getDelegate().hasDatabaseAccess()) {
			try {
				EMensagemEletronicaPojo eme = NLoteME.getInstance().consultarME(chNFe, MEConfig.getInstance().getAmbiente());
				ELoteMensagemEletronicaPojo.STATUS_ME status = eme.getLoteMeVigente().getStatus();
				/* Pode dar erro de subs nao permitida para duas coisas: para duplicidade de milissegundos e para duplicidade
				 * de notas nao autorizada. Precisamos checar que a nota eh uma duplicidade */
				if (status.isStatusAutorizada()) {
					LOG.debug(String.format("ME %s deu erro de substituicao nao permitida que será substituido por duplicidade por estar '%s'.", eme.getChaveAcessoString(), status.getDescricao()));
					cstat = MensagemBuilder.mensagemRejeicaoDuplicidadeDFe();
				}
			} catch (NaoEncontradoException e) {
				/* Não existe registro em banco de dados da NF-e. */
				LOG.trace(e.getMessage(), e);
			} catch (RuntimeException e) {
				/* Falha na consulta ao banco de dados */
				LOG.error(e.getMessage(), e);
			}
		}
		String xMotivo = cstat.getDescricao();
		if (ex != null && StringUtils.isNotBlank(ex.getMessage())) {
			// The exception text is added to the motive only when the Mensagem has a blank
			// description; a null Mensagem throws NullPointerException here.
			if(StringUtils.isBlank(ex.getMensagem().getDescricao())){
				xMotivo += ": " + ex.getMessage();
			}
		}

		/* Monta o retorno */
		List<EMensagemCrua> msgs = new ArrayList<EMensagemCrua>();

		// Field positions are fixed: the first two are empty, then "middleware", key, current
		// date, two empties, code and motive, and two trailing empties.
		StringBuilder sb = new StringBuilder(";;middleware;").append(chNFe.getNoMask()).append(";")
		                               .append(Data.formatarDataXmlRetorno(new Date())).append(";;;")
									   .append(cstat.getCodigoString()).append(";").append(xMotivo).append(";;");
		msgs.add(RespostaNDUtil.gerarMensagemCrua(env.getMetaMensagem().getNome(), sb.toString(), new Date()));

		return msgs;
	}
	
	public boolean reconhece(EMensagemCrua env) {
		// The class must be exactly EMensagemCrua, so subclasses such as typed envelopes never
		// match.
		if (env.getClass().equals(EMensagemCrua.class)) {
			if (RECONHECEDOR.reconhece(env)) {
				return true;
			}
		}
		return false;
	}

}
