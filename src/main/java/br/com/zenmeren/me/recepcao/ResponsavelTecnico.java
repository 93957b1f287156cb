package br.com.zenmeren.me.recepcao;

import br.com.zenmeren.dfeholder.util.ChaveAcesso;

import java.util.Base64;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Classe utilizada para construir os dados que representam a identificacao do {@literal Responsavel
 * Tecnico} do Manager.
 * <p>
 * As informacoes presentes nessa classe de utilidade, referem-se ao {@literal Responsavel
 * Tecnico} pela aplicacao space://mng.
 * </p>
 * <p>
 * A identificacao da Pessoa Juridica do {@literal Responsavel Tecnico} e referenciada pelo:
 * </p>
 * <ul>
 * <li>CNPJ : {@value #CNPJ_RESPONSAVEL_TECNICO}</li>
 * </ul>
 * <p>
 * A identificacao do(a) Contato no {@literal Responsavel Tecnico} e referenciado pelo(a):
 * </p>
 * <ul>
 * <li>Contato : {@value #CONTATO_RESPONSAVEL_TECNICO}</li>
 * <li>E-Mail : {@value #EMAIL_RESPONSAVEL_TECNICO}</li>
 * <li>Telefone : {@value #TELEFONE_RESPONSAVEL_TECNICO}</li>
 * </ul>
 */
public final class ResponsavelTecnico {

	private static final Logger LOG = LoggerFactory.getLogger(ResponsavelTecnico.class);

	/**
	 * CNPJ do {@literal Responsavel Tecnico} pela aplicacao mng://space:
	 * <p>
	 * Valor = {@value}
	 */
	public static final String CNPJ_RESPONSAVEL_TECNICO = "11222333000181";

	/**
	 * Nome do(a) Contato do {@literal Responsavel Tecnico} pela aplicacao mng://space:
	 * <p>
	 * Valor = {@value}
	 */
	public static final String CONTATO_RESPONSAVEL_TECNICO = "Fulano de Tal Exemplo";

	/**
	 * E-Mail do(a) Contato no {@literal Responsavel Tecnico} pela aplicacao mng://space:
	 * <p>
	 * Valor = {@value}
	 */
	public static final String EMAIL_RESPONSAVEL_TECNICO = "suporte@empresa.example";

	/**
	 * Telefone do(a) Contato no {@literal Responsavel Tecnico} pela aplicacao mng://space:
	 * <p>
	 * Valor = {@value}
	 */
	public static final String TELEFONE_RESPONSAVEL_TECNICO = "6200000000";

	private ResponsavelTecnico() {
		// Classe de utilidade, nao deve ser instanciada
	}

	/**
	 * Metodo que calcula o hash do CSRT.
	 *
	 * @param csrt identificacao do csrt
	 * @param chaveAcesso chave de acesso
	 * @return hash base 64
	 */
	public static String calcularHashCsrtBase64(String csrt, ChaveAcesso chaveAcesso) {
		// A blank CSRT is rejected here instead of silently producing a hash of the key alone.
		if (StringUtils.isBlank(csrt)) {
			throw new IllegalArgumentException("O ID do CSRT nao pode ser em branco ou nulo");
		}
		if (chaveAcesso == null) {
			throw new IllegalArgumentException("A Chave de Acesso nao pode ser nula");
		}

		// The digest input is the CSRT followed by the unmasked access key, with no separator
		// between them.
		String data = csrt + chaveAcesso.getNoMask();
		LOG.info("Gerando hashCSRT para a Chave de Acesso {}", chaveAcesso.getNoMask());

		// SHA-1 always yields 20 bytes, so the Base64 result is always 28 characters long, padding
		// included.
		byte[] sha1 = DigestUtils.sha1(data);
		// The encoder emits only ASCII, so decoding it with the platform charset does not change
		// the text.
		String base64Result = new String(Base64.getEncoder().encode(sha1));

		LOG.info("Resultado do hashCSRT (Base64): {}", base64Result);

		return base64Result;
	}

}
