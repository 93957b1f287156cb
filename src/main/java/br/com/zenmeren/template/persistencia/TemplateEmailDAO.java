package br.com.zenmeren.template.persistencia;

import br.com.zenmeren.util.exception.ConsultarException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.utils.core.dao.DaoService;
import org.utils.core.dao.DaoServiceImpl;
import org.utils.core.dao.jpa.jse.JpaDaoImplJse;

/**
 * Modelos de e-mail personalizados, por tipo (TemplateEmail.getCodigo()) e base do CNPJ, na tabela
 * template_email (esquema em META-INF/template_email.hbm.xml).
 */
public final class TemplateEmailDAO {

	private static final String SQL = "select assunto, template from template_email where tipo_template = :tipo and cnpj_base = :cnpj";

	private TemplateEmailDAO() {
	}

	/**
	 * O modelo cadastrado: mapa com "assunto" e "template", ou null quando nao ha.
	 *
	 * @throws ConsultarException falha do banco
	 */
	public static Map<String, String> consultarTemplate(Integer tipoTemplate, String cnpjBase) throws ConsultarException {
		// Both parameters are passed as given; null values are not checked.
		Map<String, Object> parametros = new HashMap<String, Object>();
		parametros.put("tipo", tipoTemplate);
		parametros.put("cnpj", cnpjBase);
		List<?> linhas;
		try {
			DaoService dao = new DaoServiceImpl(new JpaDaoImplJse());
			// Any runtime failure of the DAO becomes ConsultarException.
			linhas = dao.executeNativeQuery(SQL, parametros);
		} catch (RuntimeException e) {
			throw new ConsultarException("Falha ao consultar o template de e-mail " + tipoTemplate + " do CNPJ " + cnpjBase, e);
		}
		if (linhas == null || linhas.isEmpty()) {
			return null;
		}
		// With several matching rows, only the first is used. Each row holds the two selected
		// columns.
		Object[] linha = (Object[]) linhas.get(0);
		Map<String, String> template = new HashMap<String, String>();
		// The map always has both keys; a null column stays null.
		template.put("assunto", linha[0] == null ? null : linha[0].toString());
		template.put("template", linha[1] == null ? null : linha[1].toString());
		return template;
	}
}
