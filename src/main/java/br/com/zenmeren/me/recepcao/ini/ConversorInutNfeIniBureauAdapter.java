package br.com.zenmeren.me.recepcao.ini;

import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.me.recepcao.ConversorInut;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.util.UCpfCnpj;

import org.dom4j.Element;

/**
 * Adaptador para transformar inutilizações na sintaxe de arquivo inicial
 * "antiga" em XML no Bureau. Para reutilizar o código existente, apenas
 * o padrão default dessa sintaxe é informado via método {@link #getPadraoEntrada()}.
 */
public class ConversorInutNfeIniBureauAdapter extends ConversorInutNfeIniAntigo implements ConversorInut {
    /**
     * A null conversion element means the base class works without a conversion configuration.
     */
    public ConversorInutNfeIniBureauAdapter() {
        super(null);
    }
    
    public ConversorInutNfeIniBureauAdapter(Element xconv) {
        super(xconv);
    }

    /**
     * The environment is taken from the Bureau configuration for each CNPJ.
     */
    @Override
    protected TIPO_AMBIENTE getAmbienteConfig(UCpfCnpj cnpj) {
        return MTPConfig.getAmbiente(cnpj);  
    }
    
    /**
     * Retorna o padrão de nome de arquivo de inutilização na sintaxe inicial
     * antiga, usado como padrão default deste adaptador.
     */
    public static String getPadraoEntrada() {
        // inutiliza9-99#99999999999999.txt
        return "([a-zA-Z0-9 \\-_]*[\\\\\\/])*inutiliza[0-9]{1,9}\\-[0-9]{1,9}#[0-9]{14}\\.txt";
    }
}
