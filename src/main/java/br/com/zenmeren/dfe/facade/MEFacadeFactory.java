package br.com.zenmeren.dfe.facade;

import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.TIPO_EMISSAO;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.dfeholder.util.IChaveAcesso;
import br.com.zenmeren.nfe4_00.client.ambiente.NFE4_00AmbienteConfig;
import br.com.zenmeren.util.UF;

/**
 * Escolhe o autorizador dos web services: a UF emitente, a SEFAZ Virtual de Contingencia (SVC) da UF
 * e do modelo na emissao em SVC, ou o Ambiente Nacional (AN).
 */
public class MEFacadeFactory {

	private static final String AMBIENTE_NACIONAL = "AN";

	private MEFacadeFactory() {
	}

	/** A facade da UF. A serie nao muda o autorizador. */
	public static MEFacade<NFE4_00AmbienteConfig> getFacade(VERSAO_ME versao, UF uf, TIPO_AMBIENTE ambiente, Integer serie) {
		return getFacade(versao, uf, ambiente, serie, TIPO_EMISSAO.SEFAZ_NORMAL);
	}

	/** A facade da UF, ou da SVC quando o tipo de emissao e de contingencia SVC. */
	public static MEFacade<NFE4_00AmbienteConfig> getFacade(VERSAO_ME versao, UF uf, TIPO_AMBIENTE ambiente, Integer serie,
			TIPO_EMISSAO tipoEmissao) {
		// forcarSvc is false here, so only the emission type can pick an SVC autorizador.
		return criar(versao, getAutorizador(versao, uf, tipoEmissao, false), ambiente);
	}

	/** A facade da UF emitente da chave. */
	public static MEFacade<NFE4_00AmbienteConfig> getFacade(VERSAO_ME versao, IChaveAcesso chave, TIPO_AMBIENTE ambiente) {
		// serie goes in as null; the choice of autorizador never reads it.
		return getFacade(versao, chave.getUfEmitente(), ambiente, null);
	}

	/**
	 * A facade da UF emitente da chave conforme o tipo de emissao; forcarSvc escolhe a SVC da UF e do
	 * modelo (ex.: EPEC do CT-e) qualquer que seja o tipo.
	 */
	public static MEFacade<NFE4_00AmbienteConfig> getFacade(VERSAO_ME versao, IChaveAcesso chave, TIPO_AMBIENTE ambiente,
			TIPO_EMISSAO tipoEmissao, boolean forcarSvc) {
		return criar(versao, getAutorizador(versao, chave.getUfEmitente(), tipoEmissao, forcarSvc), ambiente);
	}

	/** A facade do Ambiente Nacional (manifestacao do destinatario, EPEC da NF-e, comprovante de entrega). */
	public static MEFacade<NFE4_00AmbienteConfig> getFacadeAmbienteNacional(VERSAO_ME versao, TIPO_AMBIENTE ambiente) {
		return criar(versao, AMBIENTE_NACIONAL, ambiente);
	}

	private static String getAutorizador(VERSAO_ME versao, UF uf, TIPO_EMISSAO tipoEmissao, boolean forcarSvc) {
		TIPO_EMISSAO svc = null;
		// forcarSvc is checked first, so when it is set tipoEmissao is never looked at. The SVC
		// then comes from the UF and the version's model.
		if (forcarSvc) {
			svc = TIPO_EMISSAO.getTipoEmissaoSVCModelo(uf, versao.getModelo());
		} else if (tipoEmissao != null && tipoEmissao.isContingenciaSvc()) {
			// A null tipoEmissao, or one that is not SVC contingency, leaves svc null and keeps
			// the UF.
			svc = tipoEmissao;
		}
		// With SVC the autorizador is the enum constant's name with '_' turned into '-' (a
		// constant named X_Y gives "X-Y"). Otherwise it is the UF's sigla.
		return svc != null ? svc.name().replace('_', '-') : uf.getSigla();
	}

	private static MEFacade<NFE4_00AmbienteConfig> criar(VERSAO_ME versao, String autorizador, TIPO_AMBIENTE ambiente) {
		// Each call builds a new facade and a new config, and nothing is cached between calls.
		return new MEFacade<NFE4_00AmbienteConfig>(versao, new NFE4_00AmbienteConfig(autorizador, ambiente));
	}
}
