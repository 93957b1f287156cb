/*
 * Recognizes SAT sale and cancellation messages by file name and builds the reply for each. The
 * reply carries the original content when the envelope holds no exception, and otherwise a failure
 * envelope with the error code and text. Before replying, if configuration allows, it unbinds the
 * returned envelope and saves the emitted XML under a base folder. The files are split into
 * authorized, cancelled or rejected subfolders, and optionally by year, month and day. Saving
 * failures are only logged and never stop the reply.
 */
package br.com.zenmeren.me.retorno.sat;

import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.entidade.envelope.sat.COMANDO_SAT;
import br.com.zenmeren.me.entidade.envelope.sat.EEnvelopeRetornoSAT;
import br.com.zenmeren.me.entidade.envelope.xmlbind.sat.EnvelopeRetornoSatXmlBind;
import br.com.zenmeren.me.recepcao.exception.ValidacaoException;
import br.com.zenmeren.me.recepcao.sat.ConversorCFeSatCanc;
import br.com.zenmeren.me.recepcao.sat.ConversorCFeSatEnvio;
import br.com.zenmeren.me.retorno.GeradorRespostas;
import br.com.zenmeren.me.retorno.RetornoUtil;
import br.com.zenmeren.nfe.MEConfig;
import br.com.zenmeren.util.Arquivo;
import br.com.zenmeren.util.exception.BindingException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class GeradorRespostaSAT implements GeradorRespostas {

	private static final Logger LOG = Logger.getLogger( GeradorRespostaSAT.class );

	private static final String NOME_PASTA_PARA_AUTORIZADOS = "autorizados";
	private static final String NOME_PASTA_PARA_REJEITADOS = "rejeitados";
	private static final String NOME_PASTA_PARA_CANCELADOS = "cancelados";

	@Override
	public boolean reconhece(EMensagemCrua msg) {

		// The name is lower-cased before matching, so names in any case match lower-case patterns.
		String filename = msg.getMetaMensagem().getNome().toLowerCase();
		if (!filename.matches( ConversorCFeSatEnvio.PADRAO_MSG ) &&
				!filename.matches( ConversorCFeSatCanc.PADRAO_MSG )) {
			return false;
		}

		return true;
	}

	@Override
	public List<EMensagemCrua> gerarResposta(EMensagemCrua env) {
		// Saving runs before the reply is built, whether or not the message carries an exception,
		// and handles its own binding and IO errors.
		if ( isSalvarEmPastaHabilitado() ) {
			this.salvarCFeNaPasta( env ) ;
		}

		if ( env.getException() == null ) {
			return RetornoUtil.gerarListMensagemCrua( this.getNomeArquivoRetorno( env ), env.getConteudo() ) ;
		} else {
			return RetornoUtil.gerarListMensagemCrua( this.getNomeArquivoRetorno( env ),
					gerarConteudoFalha( env.getException() ) ) ;
		}
	}

	protected void salvarCFeNaPasta( EMensagemCrua env ) {
		String caminhoPasta = MEConfig.getInstance().getString( MEConfig.ME_KEYS.PASTA_BASE_GRAVA_CFE_EMITIDO ) ;
		// A missing or empty folder setting only logs an error; nothing is saved and the reply
		// still goes out.
		if ( StringUtils.isEmpty( caminhoPasta ) ) {
			LOG.error("Salvamento de CFe em pasta habilitado porem a pasta nao foi definida");
		} else {
			try {
				EEnvelopeRetornoSAT retorno = EnvelopeRetornoSatXmlBind.unbind( env.getConteudo() );

				File file = this.obterFileParaSalvamento( env, caminhoPasta, retorno );

				String xmlEmitido = retorno.getConteudoSAT();
				Arquivo.salvarArquivo(file , xmlEmitido);

				LOG.info("Xml de sat salvo na pasta: " + file.getAbsolutePath());
			} catch (BindingException | IOException e) {
				// If the content cannot be unbound or the emitted XML cannot be written, the raw
				// content is saved under the rejected folder with the message's own name.
				LOG.trace( e );

				// Sem envelope valido, salva o conteudo original como rejeitado
				File file = this.obterFileParaSalvamento( env, caminhoPasta, null );

				try {
					Arquivo.salvarArquivo(file, env.getConteudo());

					LOG.info("Xml de sat salvo na pasta: " + file.getAbsolutePath());
				} catch (IOException e1) {
					LOG.error("Falha ao salvar arquivo de CFe na pasta", e1);
				}
			}
		}
	}

	private File obterFileParaSalvamento(EMensagemCrua env, String caminhoPasta, EEnvelopeRetornoSAT retorno) {
		String subpasta;
		String nomeArquivo;

		// A null or unsuccessful envelope goes to rejeitados; a successful envelope whose command
		// is not ENVIAR_VENDA is filed as cancelled.
		if ( retorno != null && retorno.isSucesso() ) {  //Sucesso

			if ( retorno.getComando() == COMANDO_SAT.ENVIAR_VENDA ) {
				subpasta = NOME_PASTA_PARA_AUTORIZADOS;
			} else {
				subpasta = NOME_PASTA_PARA_CANCELADOS;
			}

			nomeArquivo = retorno.getChaveConsulta() + ".xml";
		} else {  // Rejeitados
			subpasta = NOME_PASTA_PARA_REJEITADOS;
			nomeArquivo = env.getMetaMensagem().getNome();
		}

		if ( isSalvarCFeSeparadoPorData() ) {
			Calendar calendar = Calendar.getInstance();
			String ano = Integer.toString( calendar.get( Calendar.YEAR ) );
			// Calendar.MONTH is zero-based, hence the +1. The values are not zero-padded, so the
			// fifth of March gives folders "3" and "5" under the year. The date is taken when the
			// file is saved.
			String mes = Integer.toString( calendar.get( Calendar.MONTH ) + 1 );
			String dia = Integer.toString( calendar.get( Calendar.DAY_OF_MONTH ) );

			return Paths.get(caminhoPasta, subpasta, ano, mes, dia, nomeArquivo).toFile();
		} else {
			return Paths.get( caminhoPasta, subpasta, nomeArquivo ).toFile();
		}
	}

	private boolean isSalvarCFeSeparadoPorData() {
		// Defaults to true when the key is not configured.
		return MEConfig.getInstance().getBoolean( MEConfig.ME_KEYS.SEPARAR_CFE_POR_DATA, true );
	}

	protected boolean isSalvarEmPastaHabilitado() {
		// Defaults to true, so saving is on unless explicitly disabled.
		return MEConfig.getInstance().getBoolean( MEConfig.ME_KEYS.HABILITAR_GRAVAR_CFE_EMITIDO, true ) ;
	}

	private String gerarConteudoFalha( ValidacaoException ex ) {
		EEnvelopeRetornoSAT retorno = new EEnvelopeRetornoSAT() ;

		Integer codigo = ex.getMensagem().getCodigo() ;

		// Joins the catalog description and the exception message with ": ".
		String mensagem = ex.getMensagem().getDescricao() + ": " + ex.getMessage() ;

		retorno.setNumeroSessao( 0L ) ;
		// The code is zero-padded to five digits, so code 42 becomes "00042".
		retorno.setCodOOBJ( String.format("%05d", codigo ) );
		retorno.setObservacaoOOBJ(mensagem);

		return retorno.bind() ;
	}


	protected String getNomeArquivoRetorno( EMensagemCrua env ) {
		// The same name is used for both success and failure replies.
		return RetornoUtil.getNomeArquivoRetorno( env ) ;
	}


}
