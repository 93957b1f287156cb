package br.com.zenmeren.me.reader;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.model.entidades.cfe.CFe;
import br.com.zenmeren.model.entidades.cfe.EventoCFe;
import br.com.zenmeren.model.entidades.cte.CTe;
import br.com.zenmeren.model.entidades.cteos.CTeOS;
import br.com.zenmeren.model.entidades.dfe.EventoDFe;
import br.com.zenmeren.model.entidades.mdfe.MDFe;
import br.com.zenmeren.model.entidades.nfce.NFCe;
import br.com.zenmeren.model.entidades.nfe.EventoNFe;
import br.com.zenmeren.model.entidades.nfe.NFe;
import br.com.zenmeren.model.entidades.nfse.NFSe;

/**
 * As entidades do modelo novo de dados (model.entidades) de cada modelo de documento, cujo nome
 * simples e o nome da entidade nas consultas JPQL. Par de me.entidade.ModeloEntidadeAntigaUtils.
 */
public final class ModeloEntidadeUtils {

	private ModeloEntidadeUtils() {
	}

	/**
	 * The simple class name is what JPQL queries use as the entity name. Null, and any model
	 * without a case here, throws, so a new MODELO_ME constant fails until it gets its own case.
	 */
	public static String getNomeEntidadeFromModelo(MODELO_ME modelo) {
		if (modelo == null) {
			throw new IllegalArgumentException("Modelo não informado.");
		}
		switch (modelo) {
		case NFE:
			return NFe.class.getSimpleName();
		case NFCE:
			return NFCe.class.getSimpleName();
		case CTE:
			return CTe.class.getSimpleName();
		case CTE_OS:
			return CTeOS.class.getSimpleName();
		case MDFE:
			return MDFe.class.getSimpleName();
		case NFSE:
			return NFSe.class.getSimpleName();
		case SAT_CFE:
			return CFe.class.getSimpleName();
		default:
			throw new IllegalArgumentException("Não existe entidade para o modelo: " + modelo);
		}
	}

	/**
	 * NF-e, NFC-e e MDF-e usam a entidade de evento da NF-e, como no modelo antigo.
	 */
	public static Class<? extends EventoDFe> getClasseEventoFromModelo(MODELO_ME modelo) {
		if (modelo == null) {
			throw new IllegalArgumentException("Modelo não informado.");
		}
		// Only NF-e, NFC-e, MDF-e and CF-e SAT have an event class. CT-e, CT-e OS, NFS-e and any
		// other model throw.
		switch (modelo) {
		case NFE:
		case NFCE:
		case MDFE:
			return EventoNFe.class;
		case SAT_CFE:
			return EventoCFe.class;
		default:
			throw new IllegalArgumentException("Não existe implementação de evento para modelo: " + modelo);
		}
	}
}
