/*
 * Supplies print settings for the peripheral print mode. The constructor copies flags and folders
 * from the default MTPConfig into the inherited ConfigImpressao properties. Printer settings are
 * built from keyed config entries passed through getKey, which subclasses override to scope each
 * key. Report templates and logos per CNPJ are read, saved and removed through finders on the
 * PerifericoImpressaoConfigContainer singleton, and the *FromModelo methods pick the finder from a
 * MODELO_ME. A missing resource becomes FileNotFoundRuntimeException, except that DAME and
 * sub-DAME lookups first try a file under an older name in the DAME root; unset methods only log
 * IO errors.
 */
package br.com.zenmeren.me.impressao;

import br.com.zenmeren.afp.FactoryUtil;
import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.me.impressao.exception.FileNotFoundRuntimeException;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.me.util.MTPConfig.MTP_KEYS;
import br.com.zenmeren.util.KeyedConfig;
import br.com.zenmeren.util.UCpfCnpj;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Reunie as configurações para o serviço de impressão periférico.
 */
public class PerifericoConfigImpressao extends ConfigImpressao {
    
    private static final Logger LOGGER = Logger.getLogger(PerifericoConfigImpressao.class);
    
	/**
	 * Settings source shared by the constructor and getConfigImpressora; the instance is taken
	 * once when the object is built.
	 */
	protected final MTPConfig config = MTPConfig.getInstancePadrao();

	/**
	 * super() runs first, so these settings overwrite whatever ConfigImpressao sets by default;
	 * they are read once here, so later changes in MTPConfig do not reach an existing instance.
	 */
	protected PerifericoConfigImpressao() {
		super();
		
		setDescartarMensagemSeImpressoraIndisponivel(config.isDescartarMensagemSeImpressoraIndisponivel());
		setImprimirNaImpressoraPadraoSeImpressoraIndisponivel(config.isImprimirImpressoraPadraoCasoImpressoraIndisponivel());
		
		setDirLogos(new File(MTPConfig.getPastaRaiz(), "logo"));
		setLogoPadrao(new File(getDirLogos(), "logo_padrao.jpg"));
		
		// The folder is set from the key's value, but saving is switched on only when the key,
		// read with a null default, holds non-blank text.
		setPastaDame(new File(config.getString(MTPConfig.MTP_KEYS.PASTA_DAME)));
		setSalvarDame(StringUtils.isNotBlank(config.getString(MTPConfig.MTP_KEYS.PASTA_DAME, null)));
		setGerarDanfceReduzida(config.getBoolean(MTPConfig.MTP_KEYS.GERAR_DADFE_REDUZIDA));
	}

	public static PerifericoConfigImpressao getInstance() {
		return FactoryUtil.getFactory().get(PerifericoConfigImpressao.class);
	}

	/**
	 * Each key goes through getKey, so a subclass that overrides getKey reads its own scoped copy
	 * of the same IMPRESSORA_NORMAL_* entries.
	 */
	public ConfigImpressora getImpressoraNormal() {
		return getConfigImpressora(MTP_KEYS.IMPRESSORA_NORMAL,
				MTP_KEYS.IMPRESSORA_NORMAL_COPIAS,
				MTP_KEYS.IMPRESSORA_NORMAL_BANDEJA,
				MTP_KEYS.IMPRESSORA_NORMAL_PAPEL,
				MTP_KEYS.IMPRESSORA_NORMAL_MARCA,
				MTP_KEYS.IMPRESSORA_NORMAL_TIPO_COMUNICACAO,
				MTP_KEYS.IMPRESSORA_NORMAL_ENDERECO_PERSONALIZADO,
				MTP_KEYS.IMPRESSORA_NORMAL_CAMINHO_LOGO_CLIENTE_PERSONALIZADO);
	}
	
	public ConfigImpressora getImpressoraContingencia() {
		return getConfigImpressora(MTP_KEYS.IMPRESSORA_CONTINGENCIA,
				MTP_KEYS.IMPRESSORA_CONTINGENCIA_COPIAS,
				MTP_KEYS.IMPRESSORA_CONTINGENCIA_BANDEJA,
				MTP_KEYS.IMPRESSORA_CONTINGENCIA_PAPEL,
				MTP_KEYS.IMPRESSORA_CONTINGENCIA_MARCA,
				MTP_KEYS.IMPRESSORA_CONTINGENCIA_TIPO_COMUNICACAO,
				MTP_KEYS.IMPRESSORA_CONTINGENCIA_ENDERECO_PERSONALIZADO,
				MTP_KEYS.IMPRESSORA_CONTINGENCIA_CAMINHO_LOGO_CLIENTE_PERSONALIZADO);
	}

	/**
	 * Default key is the key's plain name; subclasses add a suffix so one key set yields separate
	 * settings per scope.
	 */
	public String getKey(KeyedConfig.ConfigKey key) {
		return key.toString();
	}
	
	public boolean getFilaIdleManagerEnabled() {
		return false;
	}

	public boolean isPeriferico() {
		return true;
	}
	
	/**
	 * The DANFE finder is asked first; only on FileNotFoundException is the older DAME template
	 * name tried in the DAME root, and if that also fails a FileNotFoundRuntimeException is
	 * thrown.
	 */
	public File getDame(UCpfCnpj cnpj) {
	    try {
            return getContainerInstance().getFinderDanfe().getResource(cnpj);
        } catch (FileNotFoundException e) {
            return tryOtherFileIfException(e, DocumentoAuxiliar.JASPER_DAME_OLD.getNomePadraoDameComExtensao());
        }
	}

	    /**
     * {@inheritDoc}
     * 
     * @throws FileNotFoundRuntimeException Se algum IO dá erro ou se o arquivo
     *                 especificado não existe.
     */
	@Override
	public void setDame(UCpfCnpj cnpj, File dame) {
	    try {
            getContainerInstance().getFinderDanfe().saveResource(dame, cnpj);
        } catch (IOException e) {
            throw new FileNotFoundRuntimeException(e);
        }
	}
	
    /**
     * Deletes the CNPJ's current template only when it differs from the finder's default resource,
     * so the default file is never removed. FileNotFoundException is an IOException, so a missing
     * resource is just logged at debug level here, and no fallback to the older file is tried.
     */
    public void unsetDame(UCpfCnpj cnpj) {
        try {
            File dame = getContainerInstance().getFinderDanfe().getResource(cnpj);
            if (dame.equals(getContainerInstance().getFinderDanfe().getResourcePadrao(cnpj))) {
                return;
            }
            Files.delete(dame.toPath());
        } catch (IOException e) {
            LOGGER.debug(e.getMessage(), e);
        }
    }

	/**
	 * Same lookup as getDame, but on the sub-report finder, and the fallback uses the older
	 * sub-report file name.
	 */
	public File getSubdame(UCpfCnpj cnpj) {
	    try {
            return getContainerInstance().getFinderSubdanfe().getResource(cnpj);
        } catch (FileNotFoundException e) {
            return tryOtherFileIfException(e, DocumentoAuxiliar.JASPER_DAME_OLD.getNomePadraoSubdameComExtensao());
        }
	}
	
	/**
     * {@inheritDoc}
     *
     * @throws FileNotFoundRuntimeException Se algum IO dá erro ou se o arquivo
     *                 especificado não existe.
     */
    @Override
    public void setSubdame(UCpfCnpj cnpj, File subdame) {
        try {
            getContainerInstance().getFinderSubdanfe().saveResource(subdame, cnpj);
        } catch (IOException e) {
            throw new FileNotFoundRuntimeException(e);
        }
    }
	
    public void unsetSubdame(UCpfCnpj cnpj) {
        try {
            File subdame = getContainerInstance().getFinderSubdanfe().getResource(cnpj);
            if (subdame.equals(getContainerInstance().getFinderSubdanfe().getResourcePadrao(cnpj))) {
                return;
            }
            Files.delete(subdame.toPath());
        } catch (IOException e) {
            LOGGER.debug(e.getMessage(), e);
        }
    }

	/**
	 * Logos have no fallback file: a missing logo always surfaces as FileNotFoundRuntimeException.
	 */
	public File getLogo(UCpfCnpj cnpj) {
	    try {
            return getContainerInstance().getFinderLogo().getResource(cnpj);
        } catch (FileNotFoundException e) {
            throw new FileNotFoundRuntimeException(e);
        }
	}
	
	public void setLogo(UCpfCnpj cnpj, File logo) {
	    try {
            getContainerInstance().getFinderLogo().saveResource(logo, cnpj);
        } catch (IOException e) {
            throw new FileNotFoundRuntimeException(e);
        }
	}
	
	public void unsetLogo(UCpfCnpj cnpj) {
	    try {
            File logo = getContainerInstance().getFinderLogo().getResource(cnpj);
            if (logo.equals(getContainerInstance().getFinderLogo().getResourcePadrao(cnpj))) {
                return;
            }
            Files.delete(logo.toPath());
        } catch (IOException e) {
            LOGGER.debug(e.getMessage(), e);
        }
	}
    
    /**
     * From here on the getters and setters follow one pattern: the finder's checked exception is
     * wrapped in FileNotFoundRuntimeException, with no fallback file.
     */
    public File getDanfce(UCpfCnpj cnpj) {
        try {
            return getContainerInstance().getFinderDanfce().getResource(cnpj);
        } catch (FileNotFoundException e) {
            throw new FileNotFoundRuntimeException(e);
        }
    }
    
    public void setDanfce(UCpfCnpj cnpj, File dame) {
        try {
            getContainerInstance().getFinderDanfce().saveResource(dame, cnpj);
        } catch (IOException e) {
            throw new FileNotFoundRuntimeException(e);
        }
    }
    
    public void unsetDanfce(UCpfCnpj cnpj) {
        try {
            File dame = getContainerInstance().getFinderDanfce().getResource(cnpj);
            if (dame.equals(getContainerInstance().getFinderDanfce().getResourcePadrao(cnpj))) {
                return;
            }
            Files.delete(dame.toPath());
        } catch (IOException e) {
            LOGGER.debug(e.getMessage(), e);
        }
    }
    
    /**
     * Only a getter exists for the cancelled template; getDameCanceladaFromModelo is its route for
     * NFCE.
     */
    public File getDameCancelada(UCpfCnpj cnpj) {
        try {
            return getContainerInstance().getFinderDanfceCancelada().getResource(cnpj);
        } catch (FileNotFoundException e) {
            throw new FileNotFoundRuntimeException(e);
        }
    }
    
    private File getSubDanfce(UCpfCnpj cnpj) {
        try {
            return getContainerInstance().getFinderSubDanfce().getResource(cnpj);
        } catch (FileNotFoundException e) {
            throw new FileNotFoundRuntimeException(e);
        }
    }
    
    public void setSubDanfce(UCpfCnpj cnpj, File subdame) {
        try {
            getContainerInstance().getFinderSubDanfce().saveResource(subdame, cnpj);
        } catch (IOException e) {
            throw new FileNotFoundRuntimeException(e);
        }
    }
	
    public void unsetSubDanfce(UCpfCnpj cnpj) {
        try {
            File subdame = getContainerInstance().getFinderSubDanfce().getResource(cnpj);
            if (subdame.equals(getContainerInstance().getFinderSubDanfce().getResourcePadrao(cnpj))) {
                return;
            }
            Files.delete(subdame.toPath());
        } catch (IOException e) {
            LOGGER.debug(e.getMessage(), e);
        }
    }
    
    /**
     * The private getters and setters below are reached only through the *FromModelo dispatch
     * methods.
     */
    private void setDanfse(UCpfCnpj cnpj, File dame) {
        try {
            getContainerInstance().getFinderDanfse().saveResource(dame, cnpj);
        } catch (IOException e) {
            throw new FileNotFoundRuntimeException(e);
        }
    }
	
	private File getDanfse(UCpfCnpj cnpj) {
	    try {
            return getContainerInstance().getFinderDanfse().getResource(cnpj);
        } catch (FileNotFoundException e) {
            throw new FileNotFoundRuntimeException(e);
        }
	}

    private File getDadd(UCpfCnpj cnpj) {
        try {
            return getContainerInstance().getFinderDadd().getResource(cnpj);
        } catch (FileNotFoundException e) {
            throw new FileNotFoundRuntimeException(e);
        }
    }

    private File getDacte(UCpfCnpj cnpj) {
        try {
            return getContainerInstance().getFinderDacte().getResource(cnpj);
        } catch (FileNotFoundException e) {
            throw new FileNotFoundRuntimeException(e);
        }
    }

    private void setDacte(UCpfCnpj cnpj, File dame) {
        try {
            getContainerInstance().getFinderDacte().saveResource(dame, cnpj);
        } catch (IOException e) {
            throw new FileNotFoundRuntimeException(e);
        }
    }

    private File getSubDacte(UCpfCnpj cnpj) {
        try {
            return getContainerInstance().getFinderSubDacte().getResource(cnpj);
        } catch (FileNotFoundException e) {
            throw new FileNotFoundRuntimeException(e);
        }
    }

    private void setSubDacte(UCpfCnpj cnpj, File subdame) {
        try {
            getContainerInstance().getFinderSubDacte().saveResource(subdame, cnpj);
        } catch (IOException e) {
            throw new FileNotFoundRuntimeException(e);
        }
    }

    private File getDacfe(UCpfCnpj cnpj) {
        try {
            return getContainerInstance().getFinderDacfe().getResource(cnpj);
        } catch (FileNotFoundException e) {
            throw new FileNotFoundRuntimeException(e);
        }
    }

    private File getSubDacfe(UCpfCnpj cnpj) {
        try {
            return getContainerInstance().getFinderSubDacfe().getResource(cnpj);
        } catch (FileNotFoundException e) {
            throw new FileNotFoundRuntimeException(e);
        }
    }

    private void setDamdfe(UCpfCnpj cnpj, File dame) {
        try {
            getContainerInstance().getFinderDamdfe().saveResource(dame, cnpj);
        } catch (IOException e) {
            throw new FileNotFoundRuntimeException(e);
        }
    }

    private File getDamdfe(UCpfCnpj cnpj) {
        try {
            return getContainerInstance().getFinderDamdfe().getResource(cnpj);
        } catch (FileNotFoundException e) {
            throw new FileNotFoundRuntimeException(e);
        }
    }

    private void setSubDamdfe(UCpfCnpj cnpj, File subdame) {
        try {
            getContainerInstance().getFinderSubDamdfe().saveResource(subdame, cnpj);
        } catch (IOException e) {
            throw new FileNotFoundRuntimeException(e);
        }
    }

    private File getSubDamdfe(UCpfCnpj cnpj) {
        try {
            return getContainerInstance().getFinderSubDamdfe().getResource(cnpj);
        } catch (FileNotFoundException e) {
            throw new FileNotFoundRuntimeException(e);
        }
    }
    
	/**
	 * Builds "<prefixo>-<CNPJ digits>.jasper" in the DAME root, e.g. prefixo "dame" gives
	 * "dame-<digits>.jasper". The result is true only if that file exists and the given File is
	 * equal to it; File.equals compares pathnames, not file contents.
	 */
	public boolean isDameCustomizado(String prefixo, UCpfCnpj cnpj, File jasperTemporario) {
	    
	    Path path = Paths.get(
	            getContainerInstance().getRaizDame().toPath().toString(),
	            String.format("%s-%s.jasper", prefixo, cnpj.getNoMask()));
        return  path.toFile().exists() && path.toFile().equals(jasperTemporario);
	}
	
    /**
     * isDame chooses the main template (true) or the sub-report (false). NFSE and
     * DOCUMENTO_DIVERSO have no sub-report and return null, as does any model without a case. A
     * null modelo makes the switch throw NullPointerException, and a missing file surfaces as
     * FileNotFoundRuntimeException from the getter called.
     */
    public File getDameFromModelo(UCpfCnpj cnpj, MODELO_ME modelo, boolean isDame) {
        switch(modelo) {
            case NFE: {
                return isDame ? getDame(cnpj) : getSubdame(cnpj);
            }
            case NFCE: {
                return isDame ? getDanfce(cnpj) : getSubDanfce(cnpj);
            }
            case NFSE: {
                return isDame ? getDanfse(cnpj) : null;
            }
            case CTE: {
                return isDame ? getDacte(cnpj) : getSubDacte(cnpj);
            }
            case MDFE: {
                return isDame ? getDamdfe(cnpj) : getSubDamdfe(cnpj);
            }
            case SAT_CFE: {
                return isDame ? getDacfe(cnpj) : getSubDacfe(cnpj);
            }
            case DOCUMENTO_DIVERSO: {
                return isDame ? getDadd(cnpj) : null;
            }
            default : {
                return null;
            }
        }
    }
    
    /**
     * NFCE is the only model with a cancelled-document template; every other model, and null,
     * gives null.
     */
    public File getDameCanceladaFromModelo(UCpfCnpj cnpj, MODELO_ME modelo) {
        if (MODELO_ME.NFCE.equals(modelo)) {
            return getDameCancelada(cnpj);
        }
        return null;
    }
    
	/**
	 * A null modelo or a model without a case, such as SAT_CFE or DOCUMENTO_DIVERSO, is ignored
	 * without any error. Save failures propagate as FileNotFoundRuntimeException.
	 */
	public void setDameFromModelo(UCpfCnpj cnpj, File dame, MODELO_ME modelo) {
	    if (modelo != null) {
	        switch(modelo) {
	            case NFE: {
	                setDame(cnpj, dame);
	                break;
	            }
	            case NFCE: {
	                setDanfce(cnpj, dame);
	                break;
	            }
	            case NFSE: {
	                setDanfse(cnpj, dame);
	                break;
	            }
	            case CTE: {
	                setDacte(cnpj, dame);
	                break;
	            }
	            case MDFE: {
	                setDamdfe(cnpj, dame);
	                break;
	            }
	            default: break;
	        }
	    }
	}
	
	/**
	 * Only NFE, NFCE, CTE and MDFE store a sub-report; any other model, or null, does nothing.
	 */
	public void setSubdameFromModelo(UCpfCnpj cnpj, File subdame, MODELO_ME modelo) {
	    if (modelo != null) {
    	    switch(modelo) {
                case NFE: {
                    setSubdame(cnpj, subdame);
                    break;
                }
                case NFCE: {
                    setSubDanfce(cnpj, subdame);
                    break;
                }
                case CTE: {
                    setSubDacte(cnpj, subdame);
                    break;
                }
                case MDFE: {
                    setSubDamdfe(cnpj, subdame);
                    break;
                }
                default : break;
    	    }
	    }
	}
	
	// Recorre ao arquivo antigo na raiz dos DAMEs quando o recurso não é encontrado.
	private File tryOtherFileIfException(FileNotFoundException e, String nome) {
	    // Only an existing regular file is accepted, so a directory with that name is rejected;
	    // otherwise the original exception is wrapped, keeping it as the cause.
	    File old = new File(getContainerInstance().getRaizDame(), nome);
	    if (old.exists() && old.isFile()) {
	        return old;
	    }
	    throw new FileNotFoundRuntimeException(e);
	}
	
	/**
	 * The container is looked up on each call rather than kept in a field.
	 */
	private PerifericoImpressaoConfigContainer getContainerInstance() {
	    return PerifericoImpressaoConfigContainer.getInstance();
	}
	
	private ConfigImpressora getConfigImpressora(MTP_KEYS impressora, 
	        MTP_KEYS impressoraCopias, MTP_KEYS impressoraBandeja, MTP_KEYS impressoraPapel, 
	        MTP_KEYS impressoraMarca, MTP_KEYS impressoraTipoComunicacao, 
	        MTP_KEYS impressoraEnderecoPersonalizado, MTP_KEYS impressoraCaminhoLogoClientePersonalizado) {
        // Copies default to 0 when the key is missing. Name, tray, paper, address and logo path
        // are set even when blank or null, while brand and communication type are set only when
        // non-blank, so ConfigImpressora keeps its own defaults for those two.
        ConfigImpressora ci = new ConfigImpressora();
        ci.setNomeImpressora(config.getString(getKey(impressora)));
        ci.setCopias(config.getInt(getKey(impressoraCopias), 0));
        ci.setBandeja(config.getString(getKey(impressoraBandeja)));
        ci.setPapelString(config.getString(getKey(impressoraPapel)));
        if (StringUtils.isNotBlank(config.getString(getKey(impressoraMarca)))) {
            ci.setMarca(config.getString(getKey(impressoraMarca)));
        }
        if (StringUtils.isNotBlank(config.getString(getKey(impressoraTipoComunicacao)))) {
            ci.setTipoComunicacao(config.getString(getKey(impressoraTipoComunicacao)));
        }
        ci.setEnderecoComunicacao(config.getString(getKey(impressoraEnderecoPersonalizado)));
        ci.setCaminhoLogoCliente(config.getString(getKey(impressoraCaminhoLogoClientePersonalizado)));
        return ci;
    }
}
