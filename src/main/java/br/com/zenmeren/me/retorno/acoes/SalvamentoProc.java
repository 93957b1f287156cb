/*
 * Writes the processed document of a batch envelope to disk when configuration allows it. salvar
 * checks the enabling flag and builds the file name from the first document's access key. It then
 * resolves the folder through getCaminhoArquivo using the emitter's unmasked CNPJ and writes the
 * string returned by montarProcString. The base folder and flags are read from the MEConfig
 * singleton on every call, so a configuration change applies on the next save.
 */
package br.com.zenmeren.me.retorno.acoes;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.util.IChaveAcesso;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeLote;
import br.com.zenmeren.nfe.MEConfig;
import br.com.zenmeren.util.Arquivo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.Calendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SalvamentoProc implements Salvamento {

	private static final Logger LOG = LoggerFactory.getLogger(SalvamentoProc.class);

	private static final String EXTENSAO_PROC = ".xml";

	private static final String SUFIXO_PROC = "proc";

	/**
	 * May be null: the subclasses pass null here and override salvar to read from their own
	 * source.
	 */
	private final EEnvelopeLote eEnvelopeLote;
	
	public SalvamentoProc(final EEnvelopeLote eEnvelopeLote) {
		this.eEnvelopeLote = eEnvelopeLote;
	}
	
	@Override
	public void salvar() {

		// A null envelope makes salvar return without writing or logging anything.
		if(eEnvelopeLote == null) {
			return;
		}
		
		if (isParametroHabilitado()) {
			File caminhoArquivo = getCaminhoArquivo(getNomeArquivo(eEnvelopeLote.getLote().getPrimeiraME().getChaveAcesso()),
					eEnvelopeLote.getLote().getPrimeiraME().getCnpjEmit().getNoMask());
			
			// Null only when the base folder key is not set in configuration.
			if(caminhoArquivo == null) {
				LOG.error("Salvamento de PROC em pasta habilitado porem a pasta nao foi definida");
				return;
			}
			
			try {
				LOG.debug("Salvando proc - {}",caminhoArquivo.getAbsolutePath());
				Arquivo.salvarArquivo(caminhoArquivo,
						eEnvelopeLote.getLote().getPrimeiraME().montarProcString());
			} catch (IOException e) {
				// Only IOException is caught; the failure is logged and not rethrown to the
				// caller.
				LOG.error("Falha ao salvar proc : ", e);
			}
		}

	}


	@Override
	public File getCaminhoArquivo(String nomeArquivo, String cnpj) {
		
		String caminhoPasta = MEConfig.getInstance()
				.getString(MEConfig.ME_KEYS.PASTA_BASE_GRAVAR_PROC);
		
		if (caminhoPasta == null) {
			return null;
		}
		
		File caminhoArquivo;
		
		// With separation on (the default), the path is base/cnpj/year/month/day/name, using the
		// current date.
		if(MEConfig.getInstance().getBoolean(MEConfig.ME_KEYS.SEPARAR_PROC_POR_CNPJ,true)) {
			
			Calendar calendar = Calendar.getInstance();
			String ano = Integer.toString(calendar.get(Calendar.YEAR));
			// Calendar months are zero-based, hence the +1; month and day are not zero-padded, so
			// the fifth of March gives the folders "3" and "5".
			String mes = Integer.toString(calendar.get(Calendar.MONTH)+1);
			String dia = Integer.toString(calendar.get(Calendar.DATE));
			
			caminhoArquivo = Paths.get(caminhoPasta, cnpj, ano, mes, dia, nomeArquivo).toFile();
		}else {
			caminhoArquivo = Paths.get(caminhoPasta, nomeArquivo).toFile();
		}
		
		return caminhoArquivo;
	}

	@Override
	public String getNomeArquivo(IChaveAcesso chaveAcesso) {
		MODELO_ME modelo = chaveAcesso.getModelo();
		// Hyphens are dropped from the model description, so a description "A-B" gives "procAB" +
		// unmasked key + ".xml".
		String modeloDocumento = modelo.getDescricao().replace("-", "");
		return new StringBuilder(SUFIXO_PROC).append(modeloDocumento).append(chaveAcesso.getNoMask()).append(EXTENSAO_PROC)
				.toString();
	}
	

	@Override
	public boolean isParametroHabilitado() {
		return MEConfig.getInstance().getBoolean(MEConfig.ME_KEYS.HABILITAR_GRAVAR_PROC, true);
	}

	@Override
	public boolean isDivisaoPastasHabilitada() {
		return MEConfig.getInstance().getBoolean(MEConfig.ME_KEYS.SEPARAR_PROC_POR_CNPJ, true);
	}
	
}
