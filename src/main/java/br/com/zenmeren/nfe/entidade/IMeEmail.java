package br.com.zenmeren.nfe.entidade;

import java.util.Collections;
import java.util.Collections;
import java.util.List;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.nfe.danfe.Duplicata;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;

import org.apache.xmlbeans.XmlObject;

/**
 * Dados de um documento fiscal usados no envio de e-mail (assunto, destinatarios, anexos e
 * modelos de texto).
 *
 * @param <T> tipo XMLBeans do documento
 */
public interface IMeEmail<T extends XmlObject> {

	/** Documento XMLBeans. */
	T getTME();

	MODELO_ME getModelo();

	String getVersao();

	TIPO_AMBIENTE getTipoAmbiente();

	String getChaveAcesso();

	Integer getSerie();

	Long getNumeroNota();

	UF getUf();

	String getMunicipio();

	String getValorTotal();

	UCpfCnpj getCnpjEmit();

	String getRazaoSocialEmit();

	UCpfCnpj getCnpjDest();

	UCpfCnpj getCpfDest();

	/** Identificacao do destinatario estrangeiro; so a NF-e tem. */
	default String getIdEstrangeiro() {
		// Null, not an empty string, is the default, so callers that format the foreign id must
		// check for null first.
		return null;
	}

	String getRazaoSocialDest();

	UCpfCnpj getCnpjTomador();

	UCpfCnpj getCpfTomador();

	String getRazaoSocialTomador();

	/** XML do documento processado (com o protocolo). */
	String getProc();

	/** XML do cancelamento processado. */
	String getProcCanc();

	/** Conteudo customizado que acompanha o documento. */
	String getXmlCustom();

	String getQRCode();

	String getInformacoesPedido();

	/** As duplicatas da cobranca; so a NF-e as tem, os demais documentos dao lista vazia. */
	default List<Duplicata> getDuplicatas() {
		// Collections.emptyList is immutable, so callers must copy the result before adding to it.
		return Collections.emptyList();
	}

}
