/*
 * Builds one shared set of finders for print templates and logos, created eagerly when the class
 * loads. The constructor first makes sure the logo and doc-auxiliar folders exist under
 * MTPConfig.getPastaRaiz(). It then extracts each default .jasper template from the classpath
 * folder jasper/ into the system temp directory, and copies three extra sub-report templates there
 * under their own names. Each finder pairs the doc-auxiliar root with a name prefix ending in -,
 * the .jasper extension and the extracted default file. The logo finder does the same with the
 * logo folder, logo-, .jpg and logo_padrao.jpg.
 */
package br.com.zenmeren.me.impressao;

import br.com.zenmeren.me.impressao.exception.FileNotFoundRuntimeException;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.util.Arquivo;
import br.com.zenmeren.util.CnpjPastaResourceFinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PerifericoImpressaoConfigContainer {
	
	/**
	 * Must stay above INSTANCE: static fields initialize in textual order, and the constructor's
	 * catch block logs through LOGGER, which would still be null if it were declared later.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(PerifericoImpressaoConfigContainer.class);
	
	/**
	 * Created during class initialization, so a FileNotFoundRuntimeException from the constructor
	 * reaches the first caller wrapped in an ExceptionInInitializerError.
	 */
	private static final PerifericoImpressaoConfigContainer INSTANCE = new PerifericoImpressaoConfigContainer();
	
	public static final String PASTA_LOGO_ORIGEM = "resources/install/logo";
	public static final String PASTA_LOGO_INSTALL = "logo";
	public static final String PASTA_DAME = "doc-auxiliar";
	public static final String PASTA_JASPER = "jasper";
	public static final String PASTA_JASPER_RECEBE = "jasper-recebe";
	public static final String PASTA_JASPER_RECEBE_CTE = "cte";

	public static final String LOGO_PADRAO = "logo_padrao.jpg";
	
	private static final String EXT_JASPER = ".jasper";
	/**
	 * Classpath prefix for bundled templates, as in jasper/subdacfe_pagamento_padrao.jasper.
	 */
	private static final String PATH_JASPER = PASTA_JASPER + "/";
	private static final String TRACO = "-";
	
	/**
	 * These sub-report templates are copied under their exact names into the temp directory, not
	 * to randomly named temp files.
	 */
	private static final String JASPER_SUBDACFE_FISCO = "subdacfe_obsfisco_padrao.jasper";	
	private static final String JASPER_SUBDACFE_PAGAMENTO = "subdacfe_pagamento_padrao.jasper";
	private static final String JASPER_SUB_DADFE_FOOTER_PADRAO = "sub_dadfe_geracao_footer_padrao.jasper";	
	
	/**
	 * Field initializers run before the constructor body, so both folders are already resolved
	 * against the root folder when the constructor ensures they exist.
	 */
	private File raizDame = new File(MTPConfig.getPastaRaiz(), PASTA_DAME);
	private File dirLogo = new File(MTPConfig.getPastaRaiz(), PASTA_LOGO_INSTALL);
	
	/**
	 * Each finder is assigned once in the constructor; each Sub variant uses the sub-report name
	 * of the same DocumentoAuxiliar constant as its main finder.
	 */
	private CnpjPastaResourceFinder finderDanfe;
	private CnpjPastaResourceFinder finderSubdanfe;
	private CnpjPastaResourceFinder finderDacte;
	private CnpjPastaResourceFinder finderSubDacte;
	private CnpjPastaResourceFinder finderDanfce;
	private CnpjPastaResourceFinder finderSubDanfce;
	private CnpjPastaResourceFinder finderDanfse;
	private CnpjPastaResourceFinder finderDadd;
	private CnpjPastaResourceFinder finderDacfe;
	private CnpjPastaResourceFinder finderSubDacfe;
	private CnpjPastaResourceFinder finderDamdfe;
	private CnpjPastaResourceFinder finderSubDamdfe;
	private CnpjPastaResourceFinder finderLogo;
	private CnpjPastaResourceFinder finderDanfceCancelada;
	
	private PerifericoImpressaoConfigContainer() {
		try {
			// Both folders must exist before finders are built over them; an IOException here
			// aborts construction before any template is extracted.
			Arquivo.garantirExistencia(dirLogo, true);
			Arquivo.garantirExistencia(raizDame, true);
		} catch (IOException e) {
			throw new FileNotFoundRuntimeException(e);
		}
		try {			
			// Templates are extracted before the finders are created because each finder receives
			// its extracted file as the default; a template absent from the classpath yields null
			// here.
			File arquivoDame = gerarTemporarioDoJasper(DocumentoAuxiliar.JASPER_DAME.getNomePadraoDameComExtensao());
			File arquivoSubDame = gerarTemporarioDoJasper(DocumentoAuxiliar.JASPER_DAME.getNomePadraoSubdameComExtensao());
			File arquivoDacte = gerarTemporarioDoJasper(DocumentoAuxiliar.JASPER_DACTE.getNomePadraoDameComExtensao());
			File arquivoSubDacte = gerarTemporarioDoJasper(DocumentoAuxiliar.JASPER_DACTE.getNomePadraoSubdameComExtensao());
			File arquivoDanfce = gerarTemporarioDoJasper(DocumentoAuxiliar.JASPER_DANFCE.getNomePadraoDameComExtensao());
            File arquivoSubDanfce = gerarTemporarioDoJasper(DocumentoAuxiliar.JASPER_DANFCE.getNomePadraoSubdameComExtensao());
            File arquivoDacfe = gerarTemporarioDoJasper(DocumentoAuxiliar.JASPER_DACFE.getNomePadraoDameComExtensao());
            File arquivoSubDacfe = gerarTemporarioDoJasper(DocumentoAuxiliar.JASPER_DACFE.getNomePadraoSubdameComExtensao());
			File arquivoDamdfe = gerarTemporarioDoJasper(DocumentoAuxiliar.JASPER_DAMDFE.getNomePadraoDameComExtensao());
			File arquivoSubdamdfe = gerarTemporarioDoJasper(DocumentoAuxiliar.JASPER_DAMDFE.getNomePadraoSubdameComExtensao());
			File arquivoDanfse = gerarTemporarioDoJasper(DocumentoAuxiliar.JASPER_DANFSE.getNomePadraoDameComExtensao());
			File arquivoDadd = gerarTemporarioDoJasper(DocumentoAuxiliar.JASPER_DADD.getNomePadraoDameComExtensao());
			File arquivoDanfceCancelada = gerarTemporarioDoJasper(DocumentoAuxiliar.JASPER_DANFCE_CANCELADA.getNomePadraoDameComExtensao());
			
			// These three sub-reports get no finder; they are only placed in the temp directory
			// under their fixed names.
			copiarArquivoParaTemp(JASPER_SUBDACFE_FISCO);
			copiarArquivoParaTemp(JASPER_SUBDACFE_PAGAMENTO);
			copiarArquivoParaTemp(JASPER_SUB_DADFE_FOOTER_PADRAO);
			
			// The custom-name prefix comes from JASPER_DAME_OLD while the default files come from
			// JASPER_DAME; TRACO is appended, so a prefix value P gives finder names starting with
			// P- and ending with .jasper.
			finderDanfe = new CnpjPastaResourceFinder(raizDame, DocumentoAuxiliar.JASPER_DAME_OLD.getNomeDameCustom() + TRACO, EXT_JASPER, arquivoDame);
			finderSubdanfe = new CnpjPastaResourceFinder(raizDame, DocumentoAuxiliar.JASPER_DAME_OLD.getNomeSubdameCustom() + TRACO, EXT_JASPER, arquivoSubDame);
			
			finderDacte = new CnpjPastaResourceFinder(raizDame, DocumentoAuxiliar.JASPER_DACTE.getNomeDameCustom() + TRACO, EXT_JASPER, arquivoDacte);
			finderSubDacte = new CnpjPastaResourceFinder(raizDame, DocumentoAuxiliar.JASPER_DACTE.getNomeSubdameCustom() + TRACO, EXT_JASPER, arquivoSubDacte);
			
			finderDanfce =  new CnpjPastaResourceFinder(raizDame, DocumentoAuxiliar.JASPER_DANFCE.getNomeDameCustom() + TRACO, EXT_JASPER, arquivoDanfce);
			finderSubDanfce = new CnpjPastaResourceFinder(raizDame, DocumentoAuxiliar.JASPER_DANFCE.getNomeSubdameCustom() + TRACO, EXT_JASPER, arquivoSubDanfce);
			
			finderDacfe = new CnpjPastaResourceFinder(raizDame, DocumentoAuxiliar.JASPER_DACFE.getNomeDameCustom() + TRACO, EXT_JASPER, arquivoDacfe);
			finderSubDacfe = new CnpjPastaResourceFinder(raizDame, DocumentoAuxiliar.JASPER_DACFE.getNomeSubdameCustom() + TRACO, EXT_JASPER, arquivoSubDacfe);
			
			finderDamdfe = new CnpjPastaResourceFinder(raizDame, DocumentoAuxiliar.JASPER_DAMDFE.getNomeDameCustom() + TRACO, EXT_JASPER, arquivoDamdfe);
			finderSubDamdfe = new CnpjPastaResourceFinder(raizDame, DocumentoAuxiliar.JASPER_DAMDFE.getNomeSubdameCustom() + TRACO, EXT_JASPER, arquivoSubdamdfe);
			
			finderDanfse = new CnpjPastaResourceFinder(raizDame, DocumentoAuxiliar.JASPER_DANFSE.getNomeDameCustom() + TRACO, EXT_JASPER, arquivoDanfse);
			
			finderDadd = new CnpjPastaResourceFinder(raizDame, DocumentoAuxiliar.JASPER_DADD.getNomeDameCustom() + TRACO, EXT_JASPER, arquivoDadd);
			finderDanfceCancelada = new CnpjPastaResourceFinder(raizDame, DocumentoAuxiliar.JASPER_DANFCE_CANCELADA.getNomeDameCustom() + TRACO, EXT_JASPER, arquivoDanfceCancelada);
			
			File logoPadrao = new File(dirLogo, LOGO_PADRAO);
			// Logos use the logo folder itself as root; logo_padrao.jpg is not extracted here,
			// only referenced inside that folder.
			finderLogo = new CnpjPastaResourceFinder(dirLogo, "logo-", ".jpg", logoPadrao);
		}catch(IOException e) {
			// Logged, then wrapped as unchecked, so no instance is ever built with some finders
			// left unassigned.
			LOGGER.error("Falha ao carregar arquivo padrao", e);
			throw new FileNotFoundRuntimeException(e);
		}
	}
	
	public static PerifericoImpressaoConfigContainer getInstance() {
		return INSTANCE;
	}
	
	/**
	 * Reuses a file in the temp directory that has exactly this name, as copiarArquivoParaTemp
	 * creates, and schedules it for deletion at JVM exit. Otherwise it copies the classpath
	 * resource jasper/<name> into a new temp file whose name starts with the template name,
	 * continues with a unique part from File.createTempFile and ends in .tmp. Returns null when
	 * the resource is not found.
	 */
	private File gerarTemporarioDoJasper(String arquivoJasper) throws IOException {
		Path path = Paths.get(System.getProperty("java.io.tmpdir"), arquivoJasper);
		if(path.toFile().exists()) {
			path.toFile().deleteOnExit();
			return path.toFile();
		}
		ClassLoader classLoader = this.getClass().getClassLoader();
		InputStream in = classLoader.getResourceAsStream(PATH_JASPER + arquivoJasper);
		if(in != null) {
			File arquivoDame = File.createTempFile(arquivoJasper, ".tmp");
			arquivoDame.deleteOnExit();
			try (FileOutputStream out = new FileOutputStream(arquivoDame)) {
				IOUtils.copy(in, out);
			}
			return arquivoDame;
		}
		return null;		
	}
	
	/**
	 * Copies a bundled template into the temp directory under its exact name, only when no file of
	 * that name exists yet; an existing file is left untouched and not scheduled for deletion, and
	 * a missing resource is skipped without error.
	 */
	private void copiarArquivoParaTemp(String arquivoJasper) throws IOException {
		Path path = Paths.get(System.getProperty("java.io.tmpdir"), arquivoJasper);
		if(!path.toFile().exists()) {
			ClassLoader classLoader = this.getClass().getClassLoader();
			InputStream in = classLoader.getResourceAsStream(PATH_JASPER + arquivoJasper);
			if(in != null) {
				Files.copy(in, path, StandardCopyOption.REPLACE_EXISTING);
				path.toFile().deleteOnExit();
			}
		}		
	}
	
	public File getRaizDame() {
		return raizDame;
	}

	/**
	 * Each getter returns an instance assigned once in the constructor and shared by every caller
	 * of getInstance().
	 */
	public CnpjPastaResourceFinder getFinderDanfe() {
		return finderDanfe;
	}

	public CnpjPastaResourceFinder getFinderSubdanfe() {
		return finderSubdanfe;
	}

	public CnpjPastaResourceFinder getFinderDacte() {
		return finderDacte;
	}

	public CnpjPastaResourceFinder getFinderSubDacte() {
		return finderSubDacte;
	}

	public CnpjPastaResourceFinder getFinderDanfce() {
		return finderDanfce;
	}
	
	public CnpjPastaResourceFinder getFinderSubDanfce() {
        return finderSubDanfce;
    }
	
	public CnpjPastaResourceFinder getFinderDanfse() {
		return finderDanfse;
	}
	
	public CnpjPastaResourceFinder getFinderDadd() {		
		return finderDadd;
	}

	public CnpjPastaResourceFinder getFinderDacfe() {
		return finderDacfe;
	}

	public CnpjPastaResourceFinder getFinderSubDacfe() {
		return finderSubDacfe;
	}

	public CnpjPastaResourceFinder getFinderDamdfe() {
		return finderDamdfe;
	}

	public CnpjPastaResourceFinder getFinderSubDamdfe() {
		return finderSubDamdfe;
	}

	public CnpjPastaResourceFinder getFinderLogo() {
		return finderLogo;
	}
	
	public CnpjPastaResourceFinder getFinderDanfceCancelada() {
        return finderDanfceCancelada;
    }
}
