package br.com.zenmeren.model.dfe;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_EMISSAO;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.model.entidades.dfe.DocumentoDFe;
import br.com.zenmeren.model.entidades.dfe.Origem;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;

import java.util.Date;

/**
 * Documento fiscal gravado que pode ser entregue de novo (reimpressao): o XML vigente e os dados
 * que acompanham a impressao.
 */
public interface IDFeEntregavel {

	/** O documento (XML) mais recente do DF-e; null quando nao ha nenhum. */
	DocumentoDFe getDocumentoVigente();

	String getChaveAcesso();

	UCpfCnpj getDocumentoEmitenteType();

	/**
	 * A plain String, unlike the emitter's document, which comes as UCpfCnpj.
	 */
	String getDocumentoDestinatario();

	MODELO_ME getModeloType();

	UF getUfEmitenteType();

	Integer getSerie();

	/**
	 * A Long. DFeLegacyRepository's lookup takes an Integer numero and widens it to Long before
	 * comparing.
	 */
	Long getNumero();

	TIPO_EMISSAO getTipoEmissaoType();

	Integer getTipoAmbiente();

	Origem getOrigem();

	VERSAO_ME getVersaoType();

	Date getDataProcessamento();

	String getCfop();
}
